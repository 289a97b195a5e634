/*
 * Looks up the server's workflow with the element's id and compares its version with the element's
 * version. Deployment goes ahead only when the comparison allows it or the caller forces an
 * override; otherwise nothing happens.
 */
package com.vmware.o11n.model.loader.deploy;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.VersionUtil;

import java.rmi.RemoteException;

public class Workflow_Deployer implements IElementDeployer<Workflow> {

	@Override
	public Workflow deployToServer(Workflow element, IVSOFactory factory, boolean overrideNewerVersions) throws RemoteException, DunesServerException {

		final String id = element.getId();

		Workflow old = factory.getWorkflowForId(id);

		final String oldVersion = old == null ? "" : old.getVersion();
		final String newVersion = element.getVersion();

		final int cmp = VersionUtil.compareVersions(oldVersion, newVersion);

		// Proceeds when cmp is below zero or overrideNewerVersions is set. Every other case
		// returns null, so callers must treat null as nothing deployed.
		if (cmp < 0 || overrideNewerVersions) {

		} else {
			// do nothing - the server has the same / newer version of the
			// object
			return null;
		}

		// TODO : add realy deploy logic here ...

		throw new RuntimeException("Function not implemented / and not tested :) ...");
	}
}
