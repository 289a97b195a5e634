/*
 * Declares remote operations on log events: querying with a LogQuery, inserting one event from
 * status, target and text fields, fetching one event by id, and several purges. No method here
 * carries a VSOMethodId or VSOAllowedServerMode annotation.
 */
package ch.dunes.model;

import ch.dunes.model.client.LogQuery;
import ch.dunes.model.client.LogQueryResult;
import ch.dunes.model.dunes.LogEvent;

import java.rmi.RemoteException;
import java.util.Date;

public interface ILogFactory
{
    LogQueryResult fetchLogEvents(LogQuery query) 
        throws RemoteException;

    void purgeLogs(Date targetDate, Date subtypeDate, int targetObjectsCount) 
        throws RemoteException;

    LogEvent insertLogEvent(int status, String targetId, String targetName, String type, String text, String details) 
        throws RemoteException;

    void purgeLogEventsByDistinctOriginatorId() 
        throws RemoteException;

    void removeLogForOriginatorId(String objectId) 
        throws RemoteException;
    
    LogEvent getLogEventForId(String id) 
        throws RemoteException;

}
