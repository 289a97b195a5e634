package com.vmware.o11n.model.workflow;

/**
 * The {@link WorkflowInputBuilder} interface is implemented
 * by {@link WorkflowExecutionBuilder}.
 */
public interface WorkflowInputBuilder<E extends WorkflowInputBuilder<?>> {

	/**
	 * Returns the concrete builder type E so calls can be chained without casts.
	 */
	E addInput(String name, String type, Object defaultTypeVal) throws WorkflowExecutionBuilderException;
	
	E addInputUsingStringValue(String name, String type, String stringValue) throws WorkflowExecutionBuilderException;
}
