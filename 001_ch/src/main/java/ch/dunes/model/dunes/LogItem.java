package ch.dunes.model.dunes;

import ch.dunes.model.IObjectFactory;

import java.util.Calendar;

/**
 * Log entry tied to a policy by id, with public fields and a millisecond timestamp.
 */
public class LogItem extends DunesObject {

    private static final long serialVersionUID = 2L;
    public static final int SEVERITY_DEBUG = -1;
    public static final int SEVERITY_INFO = 0;
    public static final int SEVERITY_WARNING = 1;
    public static final int SEVERITY_ERROR = 2;
    public int severity = 0;
    public String text;
    public String policyId;
    public String targetUri;
    public long timestampe;
    /**
     * Transient, so the resolved owner and its loaded flag are not serialized.
     */
    private transient Policy policyOwner;
    private transient boolean ownerLoaded = false;


    public LogItem(IObjectFactory factory, String id) {
        super(factory, id);
    }

    @Override
    public String getDunesObjectName() {
        return "LogItem";
    }

    @Override
    public void invalidate() {
    }

    /**
     * The owning policy is not resolved here, so this returns whatever
     * policyOwner currently holds.
     *
     * @return the policy
     */
    public Policy getPolicy() {
        // After the first call ownerLoaded stays true, so later calls return policyOwner without
        // looking again.
        if (ownerLoaded == false) {
            if (policyId != null) {
            }
            ownerLoaded = true;
        }
        return policyOwner;
    }

    /**
     * @return the policyId
     */
    public String getPolicyId() {
        return policyId;
    }

    /**
     * @return the severity
     */
    public int getSeverity() {
        return severity;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @return the timestampe
     */
    public long getTimestampe() {
        return timestampe;
    }

    /**
     * @param policyUri the policyId to set
     */
    public void setPolicyId(String policyUri) {
        this.policyId = policyUri;
    }

    /**
     * @param severity the severity to set
     */
    public void setSeverity(int severity) {
        this.severity = severity;
    }

    /**
     * @param text the text to set
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * @param timestampe the timestampe to set
     */
    public void setTimestampe(long timestampe) {
        this.timestampe = timestampe;
    }

    /**
     * Builds a new Calendar in the default time zone from the millisecond timestamp on each call.
     */
    public Calendar getWhen() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(this.getTimestampe());
        return cal;
    }
}
