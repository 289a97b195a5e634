/*
 * Carries the inputs for starting a workflow run: the workflow id, trace and token identifiers, a
 * triggering task id, two flags and the attribute collection. A caller starts from the static
 * workflowId method and chains builder setters that write straight into one private instance. It
 * then calls build to get that same instance back, so setter calls made after build still change
 * it. Reads go through the plain accessor methods.
 */
package com.vmware.o11n.model.support;

import ch.dunes.model.workflow.WorkflowTokenAttribute;

import java.io.Serializable;
import java.util.Collection;

public class WorkflowExecutionParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private String workflowId;
    private String traceId;
    private String ancestorTokenId;
    private String newWorkflowTokenId;
    private String triggerdByTaskId;
    private boolean skipInputValidation;
    private Boolean profilerEnabled;

    private Collection<WorkflowTokenAttribute> parameters;

    /**
     * Private, so outside code gets instances only through workflowId and the builder.
     */
    private WorkflowExecutionParameters() {}

    public static ParametersBuilder workflowId(String workflowId) {
        return new ParametersBuilder(workflowId, new WorkflowExecutionParameters());
    }

    public static class ParametersBuilder implements Serializable {
        private static final long serialVersionUID = 1L;

        private WorkflowExecutionParameters parameters;

        /**
         * Sets workflowId on the given instance at once, so every later setter works on that same
         * object.
         */
        public ParametersBuilder(String workflowId, WorkflowExecutionParameters parameters) {
            this.parameters = parameters;
            this.parameters.workflowId = workflowId;
        }

        public ParametersBuilder traceId(String traceId) {
            parameters.traceId = traceId;
            return this;
        }

        public ParametersBuilder ancestorTokenId(String ancestorTokenId) {
            parameters.ancestorTokenId = ancestorTokenId;
            return this;
        }

        public ParametersBuilder newWorkflowTokenId(String newWorkflowTokenId) {
            parameters.newWorkflowTokenId = newWorkflowTokenId;
            return this;
        }

        public ParametersBuilder triggerdByTaskId(String triggerdByTaskId) {
            parameters.triggerdByTaskId = triggerdByTaskId;
            return this;
        }

        public ParametersBuilder skipInputValidation(boolean skipInputValidation) {
            parameters.skipInputValidation = skipInputValidation;
            return this;
        }

        /**
         * The raw Collection is stored as Collection<WorkflowTokenAttribute> with no check, so a
         * wrong element type shows up only when a reader uses an element.
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        public ParametersBuilder parameters(Collection parameters) {
            this.parameters.parameters = parameters;
            return this;
        }

        /**
         * Sets whether the profiler is enabled for this workflow execution.
         */
        public ParametersBuilder profiler(Boolean enable) {
            parameters.profilerEnabled = enable;
            return this;
        }

        /**
         * Returns the object the setters filled, not a copy.
         */
        public WorkflowExecutionParameters build() {
            return parameters;
        }

    }

    public String workflowId() {
        return workflowId;
    }

    public String traceId() {
        return traceId;
    }

    public String ancestorTokenId() {
        return ancestorTokenId;
    }

    public boolean skipInputValidation() {
        return skipInputValidation;
    }

    public String newWorkflowTokenId() {
        return newWorkflowTokenId;
    }

    public String triggerdByTaskId() {
        return triggerdByTaskId;
    }

    public Collection<WorkflowTokenAttribute> parameters() {
        return parameters;
    }

    /**
     * Boxed, so this is null when profiler was never called, unlike skipInputValidation, which
     * defaults to false.
     */
    public Boolean isProfilerEnabled() {
        return profilerEnabled;
    }
}
