/*
 * Declares a single remote query that maps string keys to Long profiler counts for the given mop
 * argument.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsFiltered;

import java.rmi.RemoteException;
import java.util.Map;

public interface IProfilerStatisticsFactory {

	/**
	 * The server-mode annotation has no arguments, and results are filtered by View rights with
	 * allowAll set.
	 */
	@VSOMethodId("getProfilerStatistics")
	@VSOAllowedServerMode
	@AccessRightsFiltered(value = AccessRightsActions.View, allowAll = true)
	public Map<String,Long> getProfilerStatistics(String mop) throws RemoteException, DunesServerException;

}
