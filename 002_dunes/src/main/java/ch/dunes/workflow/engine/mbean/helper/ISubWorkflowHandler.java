package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.util.ITerminate;

/**
 * Runnable in charge of running subworkflow. The run method will be called just after being instantiated and again
 * after resume.
 */
public interface ISubWorkflowHandler extends Runnable, ITerminate {

}
