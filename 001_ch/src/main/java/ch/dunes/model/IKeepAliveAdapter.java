package ch.dunes.model;

import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

/**
 * Types whish implements this interface have to implements all methods to allow keep alive.
 * 
 */

public interface IKeepAliveAdapter {

	/**
	 * The "Keep Alive" service keep alive all exported resources not used on server side.
	 * @throws RemoteException
	 */
	public void keepAlive() throws RemoteException, DunesServerException ;
}
