/*
 * Client-side ILogFactory that passes log queries, purges and single-event lookups straight to the
 * server factory given at construction. Inserting events, purging by distinct originator and
 * removing logs for an originator are refused with UnsupportedOperationException. Through this
 * class, callers can therefore only read and purge.
 */
package ch.dunes.model.client;

import ch.dunes.model.ILogFactory;
import ch.dunes.model.dunes.LogEvent;

import java.rmi.RemoteException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory implements ILogFactory {

	/** the server object */
	private ILogFactory _proxy;
	
	protected final static Logger log = LoggerFactory.getLogger(LogFactory.class);

	/**
	 * Stores the factory as given; a null factory is accepted here, and every forwarded call would
	 * then throw NullPointerException.
	 */
	public LogFactory(ILogFactory factory) {
		_proxy = factory;
	}
	
	/**
	 * Get proxy (the server).
	 */
	protected ILogFactory getProxy() {
		return _proxy;
	}
	
	
	
	@Override
	public LogQueryResult fetchLogEvents(LogQuery query) throws RemoteException {
		return getProxy().fetchLogEvents(query);
	}

	@Override
	public void purgeLogs(Date fromDate, Date toDate, int severity)
			throws RemoteException {
		getProxy().purgeLogs(fromDate, toDate, severity);
	}

	@Override
	public LogEvent insertLogEvent(final int severity,
			final String shortDescription,
			final String longDescription,
			final String originatorUri,
			final String originatorUserName,
			final String originatorId) throws RemoteException {
		// UnsupportedOperationException is unchecked, so callers catching only the declared
		// RemoteException will not catch it.
		throw new UnsupportedOperationException("insertLogEvent unavailable !");
	}
	
	@Override
	public void purgeLogEventsByDistinctOriginatorId() throws RemoteException {
		throw new UnsupportedOperationException("purgeLogEventsByDistinctOriginatorId unavailable !");
	}

	@Override
	public LogEvent getLogEventForId(String eventId) throws RemoteException {
		return getProxy().getLogEventForId(eventId);
	}
	
	@Override
	public void removeLogForOriginatorId(String originatorId) throws RemoteException {
		throw new UnsupportedOperationException("removeLogForOriginatorId unavailable!!!");
	}
}
