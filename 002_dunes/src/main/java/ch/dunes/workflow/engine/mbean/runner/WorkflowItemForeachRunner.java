/*
 * Drives a foreach loop item as a series of sub-workflow calls, one per array index. The loop
 * counter lives in a number attribute named _iterator on the token's current attribute stack, so
 * it survives between calls. Each execute validates the iterator-flagged input arrays and advances
 * the counter. It then either returns a CallWorkflowResult for that index or, once past the end,
 * removes the counter. resume merges each call's results into the foreach outputs. Every failure
 * path also removes the counter, so a later run starts again at index 0.
 */
package ch.dunes.workflow.engine.mbean.runner;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.Type;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.workflow.ExceptionContext;
import ch.dunes.model.workflow.TransitionType;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemForeach;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.workflow.engine.mbean.ArrayValueExtractor;
import ch.dunes.workflow.engine.mbean.ScriptExecutionException;
import ch.dunes.workflow.engine.mbean.helper.ExecutionWorkflowTokenAttribute;

import com.vmware.o11n.service.workflow.runtime.IExecutionContext;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;

public class WorkflowItemForeachRunner extends AbstractWorkflowItemRunner<WorkflowItemForeach> {

    private final ArrayValueExtractor arrayValueExtractor = new ArrayValueExtractor();

    public WorkflowItemForeachRunner(IVSOFactory workflowFactory) {
        super(workflowFactory);
    }

    @Override
    public ActivityResult execute(ActivityContext context, WorkflowToken token, WorkflowItemForeach item,
                                            Collection<ExecutionWorkflowTokenAttribute> inputs,
                                            Collection<ExecutionWorkflowTokenAttribute> outputs) {

        ActivityResult result = new ActivityResult();

        try {

            int iterationLength;
            try {
                // Validation runs on every pass, not only the first. Any failure, including a
                // missing iterator binding, yields exceptionInLoopInitializer with the message
                // wrapped in a ScriptExecutionException.
                iterationLength = validateAndReturnIterableAttributesLength(inputs, context.getFactory(), item.getDisplayName());
            } catch (Exception e) {
                // The counter is removed before returning so that a retried loop starts at index
                // 0.
                cleanUpIteratorState(token);
                result.setResultTransition(TransitionType.exceptionInLoopInitializer);
                result.setException(new ScriptExecutionException(e.toString()),
						ExceptionContext.create(token, item));
                return result;
            }

            /*
			There are two cases we need to handle:
				1. First execution, currentIteration = -1 --> set currentIteration to 0
				2. Following executions, currentIteration >= 0 --> increment currentIteration by 1
			 */
            int currentIteration = updateIteratorState(token);

            // For example, with 3-element arrays the passes produce indices 0, 1 and 2 and each
            // calls the sub-workflow. The fourth pass computes 3, fails this test and ends the
            // loop.
            if (currentIteration >= 0 && currentIteration < iterationLength) {
                // The sub-workflow is loaded through the runner's own factory. The call context
                // below reports the same referenced id.
                Workflow currWorkflow = getWorkflowFactory().getWorkflowForId(item.getIterationElement().getReferencedId());

                // Load the workflow items while the workflow is in memory:
                currWorkflow.getWorkflowItems();

                /*

                  for i = 0 to N_elements -1
					callWorkflow(iteration_workflow, inAttributeFirst[i], inAttributeSecond[i], ...);

                 */
				final ArrayList<ExecutionWorkflowTokenAttribute> subInputs = arrayValueExtractor.populateIterationInputs(currWorkflow.getParameters(), inputs, currentIteration);
                // Arguments for this index are built before the context is created and captured as
                // the final subInputs, so getArguments returns exactly the values for
                // currentIteration.
                return new CallWorkflowResult(new IExecutionContext() {

					private static final long serialVersionUID = 1L;

					public boolean isCheckpointingEnabled() {
						return true;
					}

					/**
					 * Workflow id of the workflow to be called
					 */
					@Override
					public String getWorkflowId() {
						return item.getIterationElement().getReferencedId();
					}

					@Override
					public String getPrincipalSessionId() {
						return context.getPrincipalSessionId();
					}

					@Override
					public String getPrincipal() {
						return context.getPrincipal();
					}

					@Override
					public String getExecutionIdentifier() {
						return token.getId();
					}

					@Override
					public Collection<? extends WorkflowTokenAttribute> getArguments() {
						return subInputs;
					}

					@Override
					public String getTenantId() {
						return context.getTenantId();
					}

					@Override
					public String getAncestorIdentifier() {
						return context.getAncestorTokenId();
					}

					@Override
					public String getTraceId() {
						return context.getTraceId();
					}
				});
            } else {
				// all loop iterations are done:
            	cleanUpIteratorState(token);
            }
        } catch (Exception e) {
            // Failures after validation, such as errors while advancing the counter or loading the
            // sub-workflow, use the plain exception transition rather than the loop-initializer
            // one.
            result.setResultTransition(TransitionType.exception);
            result.setException(e, ExceptionContext.create(token, item));
            cleanUpIteratorState(token);
        }
        
        // After the last iteration no transition or attributes are set here. After a caught
        // exception the result carries the exception transition.
        return result;

    }
	
	/**
	 * Reads the counter, treating an absent one as -1, and stores the next index. An absent
	 * counter becomes the literal "0"; otherwise n becomes n+1, converted to a number string by
	 * the shared TypeConverter. Returns the index just stored.
	 */
	private int updateIteratorState(WorkflowToken token) throws UnsupportedTypeException, ConvertorException {
		int currentIteration = getIteratorValue(token);

		if (currentIteration == -1) {
			// we are at the start of the loop:
			currentIteration = 0;
			setAttributeValue("_iterator", "0", token);
		} else {
			// increment the iterator:

			TypeConverter sharedConverter = TypeConverter.getSharedConverter();
			currentIteration = currentIteration + 1;
			setAttributeValue("_iterator",
					sharedConverter.toString("number", Integer.valueOf(currentIteration)), token);
		}
		return currentIteration;
	}

	private void cleanUpIteratorState(WorkflowToken token) {
		// Removing the attribute is what makes the next execute read -1 and restart at index 0.
		undefineAttribute("_iterator", token);
	}

	/**
     * Updates the outputs with the result of the current iteration and returns {@link TransitionType#iterate}
     * to signal that another round is needed.
     *
     * @param context the script execution context
     * @param item the current workflow item
     */
    @Override
    public ActivityResult resume(ActivityResult innerResult, ActivityContext context, WorkflowToken token, WorkflowItemForeach item, Collection<ExecutionWorkflowTokenAttribute> outputs) {

		// The inner call's result attributes are combined with the foreach outputs to form this
		// step's result attributes.
		Collection<ExecutionWorkflowTokenAttribute> resultAttr = innerResult.getResultAttributes();

		ActivityResult result = new ActivityResult();

        try {
            result.setResultAttributes(arrayValueExtractor.populateForeachIterationResult(outputs, resultAttr));
		} catch (UnsupportedTypeException e) {
			cleanUpIteratorState(token);
			return new ActivityResult(TransitionType.exception, e, ExceptionContext.create(token, item));
		} catch (ConvertorException e) {
			cleanUpIteratorState(token);
			return new ActivityResult(TransitionType.exception, e, ExceptionContext.create(token, item));
		} catch (Exception e) {
			cleanUpIteratorState(token);
			throw new RuntimeException(e);
		}

		result.setResultTransition(TransitionType.iterate);
        return result;
    }

	@Override
	public void cleanUpAfterException(WorkflowToken token) {
		cleanUpIteratorState(token);
	}

	/**
	 * Returns -1 when no _iterator attribute exists. Otherwise the stored string is converted as a
	 * number and truncated to int.
	 */
	private int getIteratorValue(WorkflowToken token) throws UnsupportedTypeException, ConvertorException {
		String value = getCurrentAttributeValue("_iterator", token);
		if (value == null) {
			return -1;
		}

		return ((Number) TypeConverter.getSharedConverter().toObject("number", value, null)).intValue();
	}

	/**
     * Validates the iterable inputs.
     *
     * @param inputs the script inputs
     * @return the size of the first iterable array argument element. This length must be equal to the length of all other attributes.
     */
    private int validateAndReturnIterableAttributesLength(final Collection<ExecutionWorkflowTokenAttribute> inputs, IVSOFactoryClient factory, String itemName)
                                                                                                        throws UnsupportedTypeException,
                                                                                                               ConvertorException, ScriptExecutionException {

        // The value -1 means no iterator-flagged input has been seen yet. Any real array length,
        // including 0, replaces it.
        int expectedIterableLength = -1;

        for (final ExecutionWorkflowTokenAttribute iterableAttr : inputs) {
			if (iterableAttr.isIterator()) {
				if (!Type.isArray(iterableAttr.getType())) {
					throw new IllegalArgumentException("Iteration over non-array attributes is not supported: " + iterableAttr.getName());
				}

				// Each iterator value is converted to its declared array type so that its length
				// can be read by reflection.
				final Object iterableObject = TypeConverter.getSharedConverter().toObject(iterableAttr.getType(), iterableAttr.getValue(), factory);
				if (iterableObject == TypeConverter.NULL_OBJECT) {
					throw new IllegalArgumentException("Cannot iterate over null objects: " + iterableAttr.getName());
				}

				// The first array fixes the expected length, and every later iterator array must
				// match it exactly. For example, lengths 3 and 4 are rejected.
				if (expectedIterableLength != -1) {
					if (Array.getLength(iterableObject) != expectedIterableLength) {
						throw new IllegalArgumentException(
								"Iteration over multiple arrays requires that they have the same length: " + iterableAttr.getName());
					}
				} else {
					expectedIterableLength = Array.getLength(iterableObject);
				}
			}
		}

        // Non-iterator inputs are ignored, so this throws when none is flagged. An empty array
        // returns 0, and execute then ends the loop at once.
        if (expectedIterableLength == -1) {
			throw new ScriptExecutionException(String.format("Workflow foreach item %s doesn't have any iterator binding",itemName));
        }

        return expectedIterableLength;
    }

	private String getCurrentAttributeValue(String attributeName, WorkflowToken workflowToken) {
		final WorkflowTokenAttribute attr = getCurrentAttribute(attributeName, workflowToken.getCurrentAttributeStack());
		return attr != null ? attr.getStringValue() : null;
	}

	private WorkflowTokenAttribute getCurrentAttribute(String attributeName, Collection<WorkflowTokenAttribute> attributeStack) {
		for (WorkflowTokenAttribute tokenAttr : attributeStack) {
			if (tokenAttr.getName().equals(attributeName)) {
				return tokenAttr;
			}
		}
		return null;
	}

	private void setAttributeValue(String attributeName, String value, WorkflowToken workflowToken) {
		final WorkflowTokenAttribute attr = getCurrentAttribute(attributeName, workflowToken.getCurrentAttributeStack());
		if (attr == null) {
			// A missing attribute is created with type number and appended to the stack. An
			// existing one is updated in place, so repeated calls keep a single _iterator.
			WorkflowTokenAttribute newAttr = new WorkflowTokenAttribute(attributeName, "number");
			newAttr.setValue(value);
			workflowToken.getCurrentAttributeStack().add(newAttr);
		} else {
			attr.setValue(value);
		}
	}

	private void undefineAttribute(String attributeName, WorkflowToken workflowToken) {
		final WorkflowTokenAttribute attr = getCurrentAttribute(attributeName, workflowToken.getCurrentAttributeStack());
		if (attr != null) {
			workflowToken.getCurrentAttributeStack().remove(attr);
		}
	}

}
