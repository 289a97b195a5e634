package ch.dunes.workflow.engine.mbean;

import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.type.ArrayConvertor;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.Type;
import ch.dunes.model.type.Type.TypeValueHolder;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeConverter.NotConvertingObjectConvertor;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.workflow.engine.mbean.helper.ExecutionWorkflowTokenAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads the elements of array attribute values without resolving them: each element stays its
 * type and stored string. Used by the foreach runner to hand one element per iteration to the
 * iteration workflow and to collect its results, and by the user interaction runner to read the
 * assignees.
 */
public class ArrayValueExtractor {

	/**
	 * @return the stored strings of the elements of an array value, or the value itself for a
	 *         single value; null elements and null values are left out
	 */
	public List<String> toList(WorkflowTokenAttribute attribute) throws ConvertorException {
		List<String> result = new ArrayList<String>();
		if (!Type.isArray(attribute.getType())) {
			if (attribute.getValue() != null && !TypeConverter.isNull(attribute.getValue())) {
				result.add(attribute.getValue());
			}
			return result;
		}
		try {
			for (TypeValueHolder element : readElements(attribute.getValue())) {
				if (element != null && !TypeConverter.isNull(element.value)) {
					result.add(element.value);
				}
			}
		} catch (UnsupportedTypeException e) {
			throw new ConvertorException(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Builds the inputs of one iteration: an iterator input gives its element at the index, with
	 * the element's own type (a null element takes the type of the iteration workflow's parameter
	 * of the same name); every other input is passed as it is.
	 */
	public ArrayList<ExecutionWorkflowTokenAttribute> populateIterationInputs(
			Collection<ScriptModuleParameter> parameters, Collection<ExecutionWorkflowTokenAttribute> inputs, int index)
			throws UnsupportedTypeException, ConvertorException {
		ArrayList<ExecutionWorkflowTokenAttribute> result = new ArrayList<ExecutionWorkflowTokenAttribute>();
		for (ExecutionWorkflowTokenAttribute input : inputs) {
			ExecutionWorkflowTokenAttribute iterationInput;
			if (input.isIterator()) {
				TypeValueHolder element = readElements(input.getValue()).get(index);
				if (element != null) {
					iterationInput = new ExecutionWorkflowTokenAttribute(input.getName(), element.type, element.value);
				} else {
					iterationInput = new ExecutionWorkflowTokenAttribute(input.getName(),
							parameterType(parameters, input), TypeConverter.NULL_VALUE);
				}
			} else {
				iterationInput = new ExecutionWorkflowTokenAttribute(input.getName(), input.getType(), input.getValue());
			}
			iterationInput.setScope(input.getScope());
			result.add(iterationInput);
		}
		return result;
	}

	/**
	 * Merges the results of one iteration into the outputs of the foreach item: the result of an
	 * iterator output is appended to its array, any other output takes the result's value. Outputs
	 * without a result of the same name are left as they are.
	 * 
	 * @return the outputs
	 */
	public Collection<ExecutionWorkflowTokenAttribute> populateForeachIterationResult(
			Collection<ExecutionWorkflowTokenAttribute> outputs, Collection<ExecutionWorkflowTokenAttribute> results)
			throws UnsupportedTypeException, ConvertorException {
		for (ExecutionWorkflowTokenAttribute output : outputs) {
			WorkflowTokenAttribute result = findByName(results, output.getName());
			if (result == null) {
				continue;
			}
			if (output.isIterator()) {
				List<TypeValueHolder> elements = readElements(output.getValue());
				elements.add(toElement(result));
				StringBuffer buffer = new StringBuffer();
				new ArrayConvertor.ArrayWriter(new NotConvertingObjectConvertor()).write(elements.toArray(), buffer,
						new ConvertorContext(), elements);
				output.setValue(buffer.toString());
			} else {
				output.setValue(result.getValue());
			}
		}
		return outputs;
	}

	/**
	 * An Any value already holds its type; any other value is typed with the attribute's type.
	 */
	private TypeValueHolder toElement(WorkflowTokenAttribute attribute) {
		String value = attribute.getValue() != null ? attribute.getValue() : TypeConverter.NULL_VALUE;
		if (Type.isAny(attribute.getType())) {
			TypeValueHolder typed = Type.fromTypedStringRepresentation(value);
			if (typed != null) {
				return typed;
			}
		}
		return new TypeValueHolder(attribute.getType(), value);
	}

	/**
	 * @return the elements of an array value, null for the null elements; empty for a value that is
	 *         not an array, e.g. null
	 */
	private List<TypeValueHolder> readElements(String arrayValue) throws UnsupportedTypeException,
			ConvertorException {
		List<TypeValueHolder> elements = new ArrayList<TypeValueHolder>();
		Object[] read = (Object[]) new ArrayConvertor.ArrayReader(null, new NotConvertingObjectConvertor()).read(
				arrayValue, new ConvertorContext());
		if (read != null) {
			for (Object element : read) {
				elements.add((TypeValueHolder) element);
			}
		}
		return elements;
	}

	private String parameterType(Collection<ScriptModuleParameter> parameters, WorkflowTokenAttribute input) {
		for (ScriptModuleParameter parameter : parameters) {
			if (parameter.getName().equals(input.getName())) {
				return parameter.getType();
			}
		}
		return Type.getElementType(input.getType());
	}

	private WorkflowTokenAttribute findByName(Collection<? extends WorkflowTokenAttribute> attributes, String name) {
		if (attributes != null) {
			for (WorkflowTokenAttribute attribute : attributes) {
				if (attribute.getName().equals(name)) {
					return attribute;
				}
			}
		}
		return null;
	}
}
