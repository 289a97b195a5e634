/*
 * Defines the workflow operations that VSOWebControlFactoryClient implements and also expects from
 * the object it obtains through JNDI, so callers can use the client and the remote object
 * interchangeably. Every method takes a server URI as its first argument and may fail with
 * DunesServerException or RemoteException. All methods except echo, echoWorkflow and
 * sendCustomEvent also take a UserToken.
 */
package ch.dunes.model.webcontrol;

import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.rmi.RemoteException;

/**
 * Interface for Remote and Local Factory-Client.
 */
public interface IVSOWebControlFactory {
	String echo(String serverUri, String message) throws DunesServerException, RemoteException;
	WorkflowData echoWorkflow(String serverUri, WorkflowData data) throws DunesServerException, RemoteException;
	void sendCustomEvent(String serverUri, String customType, String customContent) throws DunesServerException, RemoteException;

	WorkflowData[] getAllWorkflows(String serverUri, UserToken input) throws DunesServerException, RemoteException;
	WorkflowData[] getWorkflowsWithName(String serverUri, UserToken input, String name) throws DunesServerException, RemoteException;
	WorkflowData getWorkflowForId(String serverUri, UserToken input, String id) throws DunesServerException, RemoteException;
	WorkflowTokenData getWorkflowTokenForId(String serverUri, UserToken input, String id) throws DunesServerException, RemoteException;
	/**
	 * Takes an array of ids and returns an array of strings; the signature itself does not tie the
	 * result's length or order to the ids passed in.
	 */
	String[] getWorkflowTokenStatus(String serverUri, UserToken input, String[] id) throws DunesServerException, RemoteException;
	void cancelWorkflow(String serverUri, UserToken input, String id) throws DunesServerException, RemoteException;
	/**
	 * Parameters are passed as typed WorkflowTokenAttributeData entries, whereas
	 * simpleExecuteWorkflow below takes them as a single String.
	 */
	WorkflowTokenData executeWorkflow(String serverUri, UserToken input, String workflowId, WorkflowTokenAttributeData[] parameters) throws DunesServerException, RemoteException;
	WorkflowTokenData simpleExecuteWorkflow(String serverUri, UserToken input, String workflowId, String parameters) throws DunesServerException, RemoteException;
	
	/**
	 * Takes a user name and a UserToken separately, plus an int rights value, and answers with a
	 * plain yes or no.
	 */
	boolean hasRights(String serverUri, String user, UserToken input, int rights) throws DunesServerException, RemoteException;
}
