package ch.dunes.model.presentation;

import ch.dunes.model.Attribute;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.DynamicLinkedParameter;
import ch.dunes.model.type.OgnlInvoker;

import java.util.Collection;
import java.util.Map;

/**
 * Resolves the values of a parameter linked to another one, for the older linked parameter form.
 */
public class LinkedPresentationParameterHelper {

	private LinkedPresentationParameterHelper() {
	}

	/**
	 * Evaluates the link against the entered inputs and returns the result as an array: a null
	 * result gives an empty array, a collection its elements and any other value a one-element
	 * array.
	 * 
	 * @throws IllegalArgumentException
	 *             if the link cannot be evaluated.
	 */
	public static Object getLinkedValueAsArray(DynamicLinkedParameter parameter, IObjectFactory factory, Map<String, Attribute> inputs) {
		Object value;
		try {
			value = OgnlInvoker.getValue(parameter.getOgnlInvocation(), factory, inputs, false, new ConvertorContext(ConvertorContext.Mode.Remote));
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot evaluate linked parameter '" + parameter.getOgnlInvocation() + "' : " + e.getMessage(), e);
		}
		if (value == null) {
			return new Object[0];
		} else if (value instanceof Object[]) {
			return value;
		} else if (value instanceof Collection) {
			return ((Collection<?>) value).toArray();
		}
		return new Object[] { value };
	}
}
