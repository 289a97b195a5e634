/*
 * Holds serializable criteria for searching logs: a fetch limit, a date range, an originator id, a
 * target URI, a severity threshold and free user input. hasCriteria reports whether any filter is
 * set.
 */
package ch.dunes.model.client;

import ch.dunes.util.URI;

import java.io.Serializable;
import java.util.Date;

public class LogQuery implements Serializable 
{
    /**
     * Changing this value stops instances saved with the old value from being deserialized.
     */
    private static final long serialVersionUID = 3L;
    /**
     * hasCriteria ignores this field, so a query that sets only a limit reports no criteria.
     */
    private int fetchLimit;
    private Date fromDate;
    private Date toDate;
    private String originatorId;
    private URI targetUri;
    /**
     * -1 means no severity filter, because hasCriteria counts only values above -1, so 0 is a real
     * threshold.
     */
    private int severityThreshold = -1;
    private String userInputString;
    public int getFetchLimit() {
        return fetchLimit;
    }
    public void setFetchLimit(int fetchLimit) {
        this.fetchLimit = fetchLimit;
    }
    public Date getFromDate() {
        return fromDate;
    }
    public void setFromDate(Date date) {
        fromDate = date;
    }
    public Date getToDate() {
        return toDate;
    }
    public void setToDate(Date endDate) {
        toDate = endDate;
    }
    public String getOriginatorId() {
        return originatorId;
    }
    public void setOriginatorId(String originatorId) {
        this.originatorId = originatorId;
    }
    public URI getTargetUri() {
		return targetUri;
	}
	public void setTargetUri(URI targetUri) {
		this.targetUri = targetUri;
	}
	public int getSeverityThreshold() {
        return severityThreshold;
    }
    public void setSeverityThreshold(int severityThreshold) {
        this.severityThreshold = severityThreshold;
    }
    /**
     * Returns true when any filter field is non-null or the severity is above -1. For example, a
     * new query returns false, and setting the severity to 0 makes it return true.
     */
    public boolean hasCriteria()
    {
        if((fromDate !=null ) || (toDate !=null ) || (severityThreshold > -1) || (originatorId != null) || (userInputString != null) || (targetUri != null))
        {
            return true;
        }
        return false;
    }
    public String getUserInputString()
    {
        return userInputString;
    }
    public void setUserInputString(String userInputString)
    {
        this.userInputString = userInputString;
    }
}
