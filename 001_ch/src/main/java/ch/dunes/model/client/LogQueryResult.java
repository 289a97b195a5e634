/*
 * Exposes the elements inherited from the query result as a typed list of log events. getCount
 * returns the size of that same list.
 */
package ch.dunes.model.client;

import ch.dunes.model.dunes.LogEvent;
import ch.dunes.query.DunesQueryResult;

import java.io.Serializable;
import java.util.List;

/**
 * Contruct a DunesQueryResult which contain LogEvent
 * 
 *
 */
public class LogQueryResult extends DunesQueryResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public LogQueryResult() 
    {
    	super();
    }

    public List<LogEvent> getLogEvents() 
    {
        return getElements();
    }

    public int getCount() 
    {
        return getElements().size();
    }
}
