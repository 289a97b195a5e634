/*
 * Deploys one packageable element through an IVSOFactory, with a flag to override newer versions
 * on the server.
 */
package com.vmware.o11n.model.loader.deploy;

import ch.dunes.model.IPackageable;
import ch.dunes.model.IVSOFactory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

public interface IElementDeployer<T extends IPackageable> {

	T deployToServer(T element, final IVSOFactory factory, final boolean overrideNewerVersions) throws RemoteException, DunesServerException;

}
