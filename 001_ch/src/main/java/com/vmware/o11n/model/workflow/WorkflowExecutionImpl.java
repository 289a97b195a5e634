/*
 * Drives one workflow run on the server through an IVSOFactory. Nothing is sent until execute()
 * creates an ExecutionThread, which starts the workflow and then polls its token in the
 * background; almost every other method reads that thread's latest token. The wait methods check
 * the thread every 300 ms until it ends or reaches a requested state, with an optional timeout.
 * Output and variable lookups search the token's current attribute stack by name, and output names
 * are also checked against the workflow's declared out parameters. Methods guarded by
 * assertExecuteCalled throw IllegalStateException if execute() has not run yet.
 */
package com.vmware.o11n.model.workflow;

import ch.dunes.model.Attribute;
import ch.dunes.model.IArgument;
import ch.dunes.model.IParameter;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation for the WorkflowExecution interface.
 */
public class WorkflowExecutionImpl implements WorkflowExecution {

    private static Logger log = LoggerFactory.getLogger(WorkflowExecutionImpl.class);
    /**
     * Set only after the execution thread has been started.
     */
    private boolean executeCalled;
    /**
     * Sent when the workflow starts and again by answerInput, which sets it to null afterwards.
     */
    private ArrayList<WorkflowTokenAttribute> inputs;
    private ExecutionThread execution;
    private IVSOFactory factory;
    private UserToken user;
    private Workflow workflow;

    /**
     * Creates a WorkflowExecution out of the given {@link Workflow}.
     *
     * @param iVSOFactory   used for token retrieval
     * @param workflow the Workflow to build an execution for
     * @param inputs   the inputs for the workflow.
     * @param user     user
     */
    public WorkflowExecutionImpl(IVSOFactory iVSOFactory, Workflow workflow, ArrayList<WorkflowTokenAttribute> inputs, UserToken user) {
        // Only stores the arguments; the server is contacted by execute().
        this.factory = iVSOFactory;
        this.workflow = workflow;
        this.user = user;
        this.inputs = inputs;
    }


    @Override
    public WorkflowExecution waitUntilEnd() throws WorkflowExecutionException {
        // A timeout of 0 means waiting with no time limit.
        return waitUntilEnd(0);
    }

    @Override
    public WorkflowExecution waitUntilEnd(long timeout) throws WorkflowExecutionException {
        assertExecuteCalled();
        // A positive timeout sets an absolute deadline, e.g. 5000 at time T gives T+5000;
        // otherwise Long.MAX_VALUE means the deadline is never reached.
        long timeBarrier = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;

        while (execution.isAlive()) {
            if (System.currentTimeMillis() >= timeBarrier) {
                // A timeout is raised as an unchecked RuntimeException, not a
                // WorkflowExecutionException.
                throw new RuntimeException("Timeout waiting for the workflow to finish");
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new WorkflowExecutionException(e);
            }
        }
        // Once the thread has ended, a failure recorded while polling is rethrown wrapped.
        if (execution.getException() != null) {
            throw new WorkflowExecutionException(execution.getException());
        }

        return this;
    }

    @Override
    public WorkflowExecution waitUntilState(State... state) throws WorkflowExecutionException {
        return waitUntilState(0, state);
    }

    @Override
    public WorkflowExecution waitUntilState(long timeout, State... state) throws WorkflowExecutionException {
        assertExecuteCalled();
        List<State> states = Arrays.asList(state);
        long timeBarrier = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;

        // Ends either when a listed state is reached or when the thread has ended, even if no
        // listed state was seen; with no states given it waits for the thread to end. Unlike
        // waitUntilEnd, a recorded polling failure is not rethrown.
        while (execution.isAlive() && !states.contains(getGlobalState())) {
            if (System.currentTimeMillis() >= timeBarrier) {
                throw new RuntimeException(String.format("Timeout waiting for the workflow to one of the states: %s", Arrays.asList(state)));
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new WorkflowExecutionException(e);
            }
        }

        return this;
    }

    @Override
    public State getGlobalState() {
        assertExecuteCalled();
        // Maps the token's state string to a State value.
        return State.valueFor(execution.getToken().getGlobalState());

    }

    @Override
    public String getErrorMessage() {
        return execution.getToken().getException();
    }

    @Override
    public String getBusinessState() {
        assertExecuteCalled();
        return execution.getToken().getBusinessState();
    }

    @Override
    public WorkflowExecution execute() throws WorkflowExecutionException {
        // The ExecutionThread constructor starts the workflow synchronously, so a start failure is
        // thrown from here before any thread runs.
        execution = new ExecutionThread(factory, workflow, inputs, user);
        execution.start();
        executeCalled = true;
        // Invalidates the token the thread now holds.
        execution.clearState();
        return this;
    }

    private void assertExecuteCalled() {
        if (!executeCalled) {
            throw new IllegalStateException("execute() method must be called before executing this method.");
        }
    }

    @Override
    public boolean hasOutput(String outputParameterName) throws WorkflowExecutionException {
        assertExecuteCalled();
        // Returns false when the output is declared but not yet on the token's attribute stack,
        // and throws when the name is not declared at all.
        return getOutputParameter(outputParameterName) != null;
    }


    @Override
    public String getOutputTypeFor(String parameterName) throws WorkflowExecutionException {
        assertExecuteCalled();
        return getExistingOutputParameter(parameterName).getType();
    }

    @Override
    public Object getWorkflowVariableTypeFor(String workflowVariableName) throws WorkflowExecutionException {
        // Any attribute on the stack is matched here, not only declared outputs.
        return getExistingParameter(workflowVariableName).getType();
    }

    @Override
    public Object getOutputValueFor(String outputParameterName) throws WorkflowExecutionException {
        assertExecuteCalled();
        Attribute a = getExistingOutputParameter(outputParameterName).toAttribute();
        try {
            // Converts the stored attribute to a value through the factory; conversion errors are
            // wrapped.
            Object o = a.getValue(factory);
            return o;
        } catch (ConvertorException e) {
            throw new WorkflowExecutionException(e);
        }
    }

    @Override
    public Object getWorkflowVariableValueFor(String workflowVariableName) throws WorkflowExecutionException {
        Attribute a = getExistingParameter(workflowVariableName).toAttribute();
        try {
            Object o = a.getValue(factory);
            return o;
        } catch (ConvertorException e) {
            throw new WorkflowExecutionException(e);
        }
    }


    private WorkflowTokenAttribute getExistingOutputParameter(String parameterName) throws WorkflowExecutionException {
        WorkflowTokenAttribute attr = getOutputParameter(parameterName);
        if (attr == null)
            throw new WorkflowExecutionException(String.format("Cannot find a workflow output parameter with name: '%s' in this execution.", parameterName));
        return attr;
    }

    private WorkflowTokenAttribute getExistingParameter(String workflowVariableName) throws WorkflowExecutionException {
        WorkflowTokenAttribute attr = getParameter(workflowVariableName);
        if (attr == null)
            throw new WorkflowExecutionException(String.format("Cannot find a workflow variable with name: '%s' in this execution.", workflowVariableName));
        return attr;
    }

    @SuppressWarnings("unchecked")
    private WorkflowTokenAttribute getOutputParameter(String outputParameterName) throws WorkflowExecutionException {
        // The stack lookup runs first, so an unknown name still fails the execute() check or the
        // null check before the declaration check below.
        WorkflowTokenAttribute attribute = getParameter(outputParameterName);
        boolean foundInWorkflowDefinition = false;
        for (ScriptModuleParameter attr : workflow.getOutParameters()) {
            if (outputParameterName.equals(attr.getName())) {
                foundInWorkflowDefinition = true;
                break;
            }
        }
        // Only names declared as out parameters of the workflow are accepted; a declared name
        // absent from the stack yields null.
        if (!foundInWorkflowDefinition)
            throw new WorkflowExecutionException("This workflow has no outputParameter with name: " + outputParameterName);
        return attribute;
    }

    @SuppressWarnings("unchecked")
    private WorkflowTokenAttribute getParameter(String parameterName) throws WorkflowExecutionException {
        assertExecuteCalled();
        if (parameterName == null) throw new IllegalArgumentException("parameterName parameter is null");

        // Gives the token's untyped attribute stack a typed view; the loop returns the first
        // attribute with a matching name, or null.
        Collection<WorkflowTokenAttribute> attributes = Collections.checkedCollection(execution.getToken().
                getCurrentAttributeStack(), WorkflowTokenAttribute.class);
        for (WorkflowTokenAttribute a : attributes) {
            if (parameterName.equals(a.getName())) {
                return a;
            }
        }
        return null;
    }

    @Override
    public String getCurrentBoxName() {
        assertExecuteCalled();
        return execution.getToken().getCurrentItemName();
    }

    @Override
    public WorkflowExecution answerInput() throws WorkflowExecutionException {
        WorkflowInput wfInput;
        try {
            // The pending user input is found by the current token's id.
            wfInput = factory.getWorkflowInputForWorkflowTokenId(execution.getToken().getId());
        } catch (RemoteException e) {
            throw new WorkflowExecutionException(e);
        } catch (DunesServerException e) {
            throw new WorkflowExecutionException(e);
        }
        if (wfInput == null) {
            throw new WorkflowExecutionException("Can't find WorkflowInput for token '" + execution.getToken().getId() + "'");
        }
        try {
            // Answers with the stored inputs, the same list used to start the workflow unless it
            // has already been cleared.
            factory.answerWorkflowInput(wfInput.getId(), inputs);
        } catch (RemoteException e) {
            throw new WorkflowExecutionException(e);
        } catch (DunesServerException e) {
            throw new WorkflowExecutionException(e);
        }
        // Clears the inputs, so a second answerInput call sends null.
        inputs = null;
        execution.clearState();
        try {
            // Pauses one second before returning; an interrupt is wrapped.
            Thread.sleep(1000);
            return this;
        } catch (InterruptedException e) {
            throw new WorkflowExecutionException(e);
        }
    }

    @Override
    public String getWorkflowName() {
        return workflow.getName();
    }

    @Override
    public String getExecutionStack() {
        assertExecuteCalled();
        return execution.getToken().getExecutionStack().getStack();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Collection<IArgument> getOutputParameters() {
        Collection<IArgument> result = new Vector<IArgument>();
        // The workflow content is loaded before its out parameters are read.
        workflow.loadContent();

        Collection<? extends IParameter> neededParameters = workflow.getOutParameters();
        Vector<String> neededParametersNames = new Vector<String>();
        for (IParameter parameter : neededParameters) {
            neededParametersNames.add(parameter.getName());
        }
        Collection<WorkflowTokenAttribute> tokenAttributes = execution.getToken().getCurrentAttributeStack();
        // Each attribute is added once for every declared name it matches; e.g. declared a and b
        // with stack attributes a and c gives one result. Attributes sharing a declared name are
        // all added.
        for (WorkflowTokenAttribute attr : tokenAttributes) {
            for (String name : neededParametersNames) {
                if (name.equals(attr.getName())) {
                    result.add(attr);
                }
            }
        }
        return result;
    }

    @Override
    public WorkflowExecution cancel() throws WorkflowExecutionException {
        assertExecuteCalled();
        try {
            // After the cancel request the token is invalidated; the polling thread ends once it
            // sees the canceled state.
            factory.cancelWorkflow(execution.getToken(), user);
            execution.clearState();
            return this;
        } catch (RemoteException e) {
            throw new WorkflowExecutionException(e);
        } catch (DunesServerException e) {
            throw new WorkflowExecutionException(e);
        }
    }

    @Override
    public String getTokenID() {
        return execution.getToken().getId();
    }

}
