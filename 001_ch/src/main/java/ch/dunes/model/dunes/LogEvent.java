/*
 * Holds one log record: a severity, a time stamp, short and long descriptions, and the
 * originator's URI, user name, id and type. The setters for the descriptions and the user name
 * shorten overlong text, and the time stamp setter stores a copy of the date it is given.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;

import java.util.Date;

public class LogEvent extends DunesObject {

    private static final long serialVersionUID = 2L;

    /**
     * Severity codes run from debug at -1 up to error at 2; setSeverity accepts any int, not only
     * these.
     */
    public static final int SEVERITY_DEBUG = -1;
    public static final int SEVERITY_INFO = 0;
    public static final int SEVERITY_WARNING = 1;
    public static final int SEVERITY_ERROR = 2;

    private String id;
    private int severity;
    private Date logTimeStamp;
    private String shortDescription;
    private String longDescription;
    private String originatorUri;
    private String originatorUserName;
    private String originatorId;
    private String originatorType;

    public LogEvent(String id) {
        super(id);
    }

    public LogEvent(IObjectFactory factory, String id) {
        super(factory, id);
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int i) {
        severity = i;
    }

    /**
     * Returns the stored Date itself, so a caller that changes it changes this event's time stamp.
     */
    public Date getLogTimeStamp() {
        return logTimeStamp;
    }

    /**
     * Stores a copy of the given time stamp; a null value is ignored.
     */
    public void setLogTimeStamp(Date timeStamp) {
        if (timeStamp != null)
            this.logTimeStamp = (Date) timeStamp.clone();
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String s) {
        // Text over 255 characters keeps only its first 254, so 300 characters become 254, while
        // exactly 255 is kept whole; null is stored as null.
        if (s != null && s.length() > 255) {
            this.shortDescription = s.substring(0, 254);
        } else {
            this.shortDescription = s;
        }
    }

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String x) {
        // Text over 1024 characters keeps its first 1023; null and shorter text are stored as
        // given.
        if (x != null && x.length() > 1024) {
            this.longDescription = x.substring(0, 1023);
        } else {
            this.longDescription = x;
        }
    }

    public String getOriginatorUri() {
        return originatorUri;
    }

    public void setOriginatorUri(String trace) {
        this.originatorUri = trace;
    }

    public String getOriginatorUserName() {
        return originatorUserName;
    }

    public void setOriginatorUserName(String userName) {
        // Names over 32 characters keep their first 31, so a 40-character name becomes 31
        // characters long.
        if (userName != null && userName.length() > 32) {
            this.originatorUserName = userName.substring(0, 31);
        } else {
            this.originatorUserName = userName;
        }
    }

    public String getOriginatorId() {
        return originatorId;
    }

    public void setOriginatorId(String originatorId) {
        this.originatorId = originatorId;
    }

    public String getOriginatorType() {
        return originatorType;
    }

    public void setOriginatorType(String originatorType) {
        this.originatorType = originatorType;
    }

    @Override
    public String getDunesObjectName() {
        // Returns the same fixed type name for every instance.
        return "LogEvent";
    }

    /**
     * Overridden with an empty body, so invalidating a log event leaves every field unchanged.
     */
    @Override
    public void invalidate() {
    }

}
