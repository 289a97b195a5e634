package ch.dunes.model.task;

import ch.dunes.log.IgnoredException;
import ch.dunes.util.RecurrencePattern;

import java.text.ParseException;
import java.util.Date;

/**
 * Task helper class contains utility methods for the Task class.
 * 
 */
public class TaskHelper {
	
	
	/**
	 * Get the date where the task should be run next time
	 * going from now.
	 * 
	 * @param task
	 * The task that holds the pattern and execution/reference date.
	 * @return
	 * The date where the task should be run next time, or null if there is none
	 */
	public static Date getNextExecutionDateFromNow(Task task)
	{
		// -1 marks "no next execution" and becomes a null result.
		long next = -1;

		//get the pattern and the cycle from the task
		String pat = task.getRecurrencePattern();
		String cycle = task.getRecurrenceCycle();
		
		// if the task is a recurrent task (check for the cycle)
		if (cycle != null && !cycle.equals("one-time")) {
			try {
				//create a RecurrencePattern object to compute the next execution of the task
				RecurrencePattern pattern  = new RecurrencePattern(pat, cycle);
				
				// set the reference date to now
				long refDate = System.currentTimeMillis();
				// if the task has already been run at least one time,
				// set the reference date to the last execution date if this date is after now
				if (task.getLastExecutionDate() != null) {
					// A last execution later than now replaces now as the reference, so the next
					// run follows it.
					if (task.getLastExecutionDate().getTime() > refDate) {
						refDate = task.getLastExecutionDate().getTime();
					}
					// add one second to make sure if we have the exact same date as the last execution date,
					// We will have a different date for the next execution
					refDate += 1000;
				} 				
				// if the execution date is after the reference date (now or last execution date),
				// use it as a reference date
				if (task.getExecutionDate() != null && task.getExecutionDate().getTime() > refDate) {
					// A future execution date takes precedence over both now and the last
					// execution.
					refDate = task.getExecutionDate().getTime();
				}
				// get the next execution
				next = pattern.computeNextExecution(refDate);
				// check that the next execution timestamp is not after the end date
				if (task.getRecurrenceEndDate() != null &&
						new Date(next).after(task.getRecurrenceEndDate())) {
					// Past the end date, so the schedule is over and null is returned.
					next = -1;
				}
			} catch (ParseException e) {
				// an invalid pattern yields no next execution
				IgnoredException.ignore(e);
			}
		} else {
			//means that the task is not recurrent, return the execution date then
			if (task.getExecutionDate() != null && task.getExecutionDate().after(new Date())) {
				// A non-recurrent task has a next run only while its execution date is still in
				// the future.
				next = task.getExecutionDate().getTime();
			} else {
				//means that the task is in the past and no recurrence defined, no next execution.
				next = -1;
			}
		}
		
		if (next != -1) {
			return new Date(next);
		} else {
			return null;
		}
	}
}
