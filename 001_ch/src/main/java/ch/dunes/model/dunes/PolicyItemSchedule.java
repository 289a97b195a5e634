/*
 * Represents a scheduled policy item whose timing comes from a RecurrencePattern built from cycle,
 * pattern and timezone strings. tryExecute is the polling entry point. Under executionLock it
 * computes the next run time on demand, and once that time has passed it advances it and tells the
 * caller whether to run and reschedule or run once. The setters replace or edit the pattern and
 * mark the policy touched, but they do not reset m_nextExecution.
 */
package ch.dunes.model.dunes;

import ch.dunes.util.RecurrencePattern;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class PolicyItemSchedule extends PolicyItem {

    public static final int EXECUTE_AND_RESCHEDULE = 1;
    public static final int EXECUTE_SINGLE = -1;
    public static final int EXECUTE_NO = 0;

    RecurrencePattern recurrencePattern;

    /**
     * Fixed at -1, so computeNextExecution always starts from the current time.
     */
    private static final long m_lastExecution = -1;
    /**
     * A value of -1 means not yet computed; tryExecute or getNextExecutionTime fills it on demand.
     */
    private long m_nextExecution = -1;
    private final Object executionLock = new Object();

    public PolicyItemSchedule(String tag, String cycle, String pattern, String timezone) throws ParseException {
        super(tag);
        recurrencePattern = new RecurrencePattern(pattern, cycle, timezone);
    }

    public int tryExecute() {
        synchronized (executionLock) {
            if (m_nextExecution == -1) {
                computeNextExecution();
            }
            // The item is due when the stored time is at or before now. Recomputing before
            // returning replaces the due time with one calculated from now plus one second.
            if (getNextExecutionTime() <= System.currentTimeMillis()) {
                computeNextExecution();
                // Mode 0 is the one-time cycle and gives EXECUTE_SINGLE, as does any negative
                // mode; positive recurring modes give EXECUTE_AND_RESCHEDULE.
                if (recurrencePattern.getMode() > 0) {
                    return EXECUTE_AND_RESCHEDULE;
                } else {
                    return EXECUTE_SINGLE;
                }
            }
            return EXECUTE_NO;
        }
    }

    private void computeNextExecution() {
        synchronized (executionLock) {
            long fromDate = m_lastExecution;
            if (fromDate == -1) {
                fromDate = new Date().getTime();
            }

            // The one-second offset moves the search start ahead; for example, at 12:00:00.500 the
            // pattern is asked for a time from 12:00:01.500.
            fromDate += 1000;
            m_nextExecution = recurrencePattern.computeNextExecution(fromDate);
        }
    }

    public long getNextExecutionTime() {
        if (m_nextExecution == -1) {
            computeNextExecution();
        }
        return m_nextExecution;
    }
    
    public long getLastExecutionTime() {
        return -1;
    }

    /**
     * Maps numeric cycle modes to labels: 0 is one time, 1 minutes, 2 hours, 3 days, 4 weeks and 5
     * months; any other value gives "unknown".
     */
    public static String getModeAsString(int mode) {
        if (mode == 0) {
            return "One time";
        }
        if (mode == 3) {
            return "Every days";
        }
        if (mode == 2) {
            return "Every hours";
        }
        if (mode == 1) {
            return "Every minutes";
        }
        if (mode == 4) {
            return "Every weeks";
        }
        if (mode == 5) {
            return "Every months";
        }
        return "unknown";
    }

    public String getModeAsString() {
        return recurrencePattern.getCycleAsString();
    }

    public String getModeForXml() {
        return recurrencePattern.getCycleAsString();
    }

    public String getItemName() {
        return getTag() + " - Scheduled - " + getModeAsString();
    }
    
    public String getTimezoneID() {
        return recurrencePattern.getTimezoneID();
    }

    public void setRecurrentPattern(int mode, String when) throws ParseException {
        // The pattern reports whether it changed, so setting the same mode and value leaves the
        // policy untouched.
        if (recurrencePattern.setRecurrencePattern(mode, when)) {
            setPolicyTouched(true);
        }
    }

    public void setRecurrentPattern(RecurrencePattern pattern) throws ParseException {
        this.recurrencePattern = pattern;
        setPolicyTouched(true);
    }

    public int getMode() {
        return recurrencePattern.getMode();
    }

    public String getPattern() {
        return recurrencePattern.getPattern();
    }

    public String getDisplayName() {
        return getTag();
    }
    
    public static PolicyItemSchedule createPolicyItemScheduledEveryDay(String tag) throws ParseException
    {
        Calendar cal = Calendar.getInstance();
        // HOUR_OF_DAY is the 24-hour field, so any clock time becomes 00:00:00.000, that is
        // midnight.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        
        // 3 is the every-days mode
        String pattern = RecurrencePattern.formatPattern(Collections.singletonList(cal), 3);
        
        return new PolicyItemSchedule(tag, "every-days", pattern, "GMT");
    }
}
