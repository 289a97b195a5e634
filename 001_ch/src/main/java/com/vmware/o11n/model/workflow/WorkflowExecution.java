package com.vmware.o11n.model.workflow;

import ch.dunes.model.IArgument;

import java.util.Collection;

/**
 * <p>A VMware vCenter Orchestrator Workflow execution interface</p>
 * <p>An example a synchronous workflow execution:</p>
 * <pre>
 <code>
WorkflowExecution execution = new WorkflowExecutionBuilder(workflowFactory, user, "wfTestId")
        .addInput("input1", "string", "TEST")
        .build()
        .execute()
        .waitUntilEnd();
 if (execution.getGlobalState() == WorkflowExecution.State.COMPLETED) {
 Object val =
 execution.getOutputTypeFor("aString");
 System.out.println(val);
 }
 </code>
 </pre>
 */
public interface WorkflowExecution {

    /**
     * Mirrors the global state strings reported by the server; valueFor maps those strings back to
     * constants.
     */
    public enum State {

        /**
         * The string values must match the server's wording exactly, because valueFor compares
         * with equals and ExecutionThread tests the same literals.
         */
        RUNNING("running"), COMPLETED("completed"), FAILED("failed"), CANCELED("canceled"), WAITING("waiting"), SUSPENDED("suspended"),
        WAITING_ON_SIGNAL("waiting-signal");
        private String stateValue;

        State(String value) {
            stateValue = value;
        }


        /**
         * Throws rather than returning null for an unknown or null string, so an unlisted server
         * state surfaces as IllegalArgumentException.
         */
        public static State valueFor(String globalState) {
            for (State s : values()) {
                if (s.stateValue.equals(globalState))
                    return s;
            }
            // Reached for every string with no matching constant, including null.
            throw new IllegalArgumentException("Cannot find a State for string: " + globalState);
        }
    }

    /**
     * Executes this workflow
     *
     * @return this workflow execution, with the workflow running
     * @throws WorkflowExecutionException if the workflow can't be executed
     */
    WorkflowExecution execute() throws WorkflowExecutionException;

    /**
     * Cancels the VMware vCenter Orchestrator workflow
     *
     * @return this instance so it can be chained with methods like execute() or waitFor()
     * @throws WorkflowExecutionException if the workflow can't be cancelled
     */
    WorkflowExecution cancel() throws WorkflowExecutionException;

    /**
     * Answer a workflow input with the parameters received
     *
     * @throws WorkflowExecutionException if the workflow is not waiting for any input
     */
    WorkflowExecution answerInput() throws WorkflowExecutionException;

    /**
     * Wait for the workflow to be completed
     * It will throw an exception if polling the workflow state has failed
     *
     * @return the current WorkflowExecution instance, so it can be chained with other method like getOutputValueFor(..)
     * @throws WorkflowExecutionException if the code wasn't executed successfully
     */
    WorkflowExecution waitUntilEnd() throws WorkflowExecutionException;

    /**
     * Wait for the workflow to be completed
     * It will throw an exception if polling the workflow state has failed
     *
     * @param timeout timeout in milliseconds. A value of 0 or less will be interpreted as no timeout.
     * @return the current WorkflowExecution instance, so it can be chained with other method like getOutputValueFor(..)
     * @throws WorkflowExecutionException if the code wasn't executed successfully
     */
    WorkflowExecution waitUntilEnd(long timeout) throws WorkflowExecutionException;

    /**
     * Wait for the workflow execution to reach any of the given states.
     *
     * @param states the states to wait for
     * @return the current WorkflowExecution instance, so it can be chained with other method like getOutputValueFor(..)
     * @throws WorkflowExecutionException if the waiting was interrupted
     */
    WorkflowExecution waitUntilState(State... states) throws WorkflowExecutionException;

    /**
     * Wait for the workflow execution to reach any of the given states.
     *
     * @param timeout timeout in milliseconds. A value of 0 or less will be interpreted as no timeout.
     * @param states  the states to wait for
     * @return the current WorkflowExecution instance, so it can be chained with other method like getOutputValueFor(..)
     * @throws WorkflowExecutionException if the waiting was interrupted
     */
    WorkflowExecution waitUntilState(long timeout, State... states) throws WorkflowExecutionException;

    /**
     * Get the workflow execution state
     *
     * @return one of the workflow execution state
     * @throws IllegalArgumentException if the value retrieved from the server is not defined in the State enum
     */
    State getGlobalState();

    /**
     * Get the workflow execution error message
     *
     * @return the error message of the workflow token
     */
    String getErrorMessage();

    /**
     * Get the business state of the workflow token as a String object
     */
    String getBusinessState();

    /**
     * @param outputParameterName the output parameter name to check
     * @return <code>true</code> if this workflow execution has an output parameter with the given name
     * @throws WorkflowExecutionException if the workflow has no output parameter with the given name
     */
    boolean hasOutput(String outputParameterName) throws WorkflowExecutionException;

    /**
     * @param parameterName the output parameter name to check
     * @return the VMware vCenter Orchestrator Data type for the given output parameter name. ex: <code>string</code>.
     * @throws WorkflowExecutionException if the output parameter cannot be found
     */
    String getOutputTypeFor(String parameterName) throws WorkflowExecutionException;

    /**
     * @param workflowVariableName the workflow variable name to check
     * @return the VMware vCenter Orchestrator Data type for the given variable name. Example <code>string</code>.
     * @throws WorkflowExecutionException if the workflow variable cannot be found
     */
    Object getWorkflowVariableTypeFor(String workflowVariableName) throws WorkflowExecutionException;

    /**
     * @param outputParameterName the output parameter name to get
     * @return the value of the output parameter.
     * @throws WorkflowExecutionException if the output parameter is unknown or its value cannot be converted
     */
    Object getOutputValueFor(String outputParameterName) throws WorkflowExecutionException;

    /**
     * <p>Retrieve a workflow variable value base on the workflow variable name.</p>
     *
     * @param workflowVariableName the workflow variable name to get.
     * @return the value of the workflow variable.
     * @throws WorkflowExecutionException if the value cannot be converted
     */
    Object getWorkflowVariableValueFor(String workflowVariableName) throws WorkflowExecutionException;

    /**
     * @return the name of the current vCO box (step in the vCO workflow) that is waiting to be completed.
     */
    String getCurrentBoxName();

    /**
     * @return the name of the workflow that this {@link WorkflowExecutionImpl} holds information about.
     */
    String getWorkflowName();

    /**
     * @return the execution workflow stack as it is returned from the vCenter Orchestrator server.
     */
    String getExecutionStack();

    /**
     * @return all output parameters of this workflow execution
     */
    Collection<IArgument> getOutputParameters();

    /**
     * tokenId is the VMware vCenter Orchestrator-specific execution ID
     *
     * @return the token ID returned from the underlying vCenter Orchestrator implementation, uniquely identifying this workflow's execution
     */
    String getTokenID();

}
