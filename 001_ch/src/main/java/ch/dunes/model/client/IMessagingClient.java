/*
 * Messaging link for a VSOFactoryClient: it is set up by init from properties and subscribed by
 * connectTopics. Disconnecting can run in the caller's thread or asynchronously.
 */
package ch.dunes.model.client;

import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.jms.Connection;

public interface IMessagingClient {

	public void init(VSOFactoryClient client, Properties props) throws RemoteException;

	public void connectTopics() throws DunesServerException;

	public void disconnect();

	public void disconnectAsync();

	public Connection createConnection() throws DunesServerException;

}
