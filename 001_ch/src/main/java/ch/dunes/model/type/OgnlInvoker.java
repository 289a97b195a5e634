package ch.dunes.model.type;

import ch.dunes.model.Attribute;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ognl.RootOgnlContext;
import ch.dunes.model.sdk.query.FinderResultComparison;
import ch.dunes.model.sdk.query.OgnlPropertyAccessorForFinderResult;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Map;

import ognl.Ognl;
import ognl.OgnlException;

/**
 * Evaluates OGNL expressions in which the named values are the variables ("#name") and the root
 * offers GetAction, GetDate and VSO.
 */
public class OgnlInvoker {

	static {
		// the accessors of the root, of the finder results and of the action calls
		FinderResultComparison.loadMapping();
	}

	private OgnlInvoker() {
	}

	/**
	 * @param expression
	 *            the expression text, or a tree already parsed by Ognl.parseExpression.
	 * @param factory
	 *            the factory the accessors use, put in the context as "__vsoFactory".
	 * @param values
	 *            the variables; may be null.
	 * @param keepAttributes
	 *            when false, an {@link Attribute} in the values is replaced by its value, converted
	 *            with the factory and context; when true it is passed as it is.
	 * @param context
	 *            the conversion context for the attribute values.
	 * @return the result of the expression.
	 * @throws OgnlException
	 *             if the expression does not parse or fails, or an attribute value cannot be
	 *             converted.
	 * @throws RemoteException
	 *             if the expression failed on a remote call to the factory.
	 * @throws DunesServerException
	 *             if the expression failed on an error of the server.
	 */
	public static Object getValue(Object expression, IObjectFactory factory, Map<String, ? extends Object> values, boolean keepAttributes,
			ConvertorContext context) throws OgnlException, RemoteException, DunesServerException {
		Object root = new RootOgnlContext();
		@SuppressWarnings("unchecked")
		Map<Object, Object> ognlContext = Ognl.createDefaultContext(root);
		if (values != null) {
			for (Map.Entry<String, ? extends Object> entry : values.entrySet()) {
				Object value = entry.getValue();
				if (!keepAttributes && value instanceof Attribute) {
					try {
						value = ((Attribute) value).fetchValue(factory, context);
					} catch (ConvertorException e) {
						throw new OgnlException("Cannot get value of '" + entry.getKey() + "'", e);
					}
					// The converter's null marker is read as null, so "#name == null" holds.
					if (value instanceof TypeConverter.NullObject) {
						value = null;
					}
				}
				ognlContext.put(entry.getKey(), value);
			}
		}
		// Set last, so a value with the same name cannot hide the factory from the accessors.
		ognlContext.put(OgnlPropertyAccessorForFinderResult.SDK_FACTORY_NAME, factory);
		Object tree = expression instanceof String ? Ognl.parseExpression((String) expression) : expression;
		try {
			return Ognl.getValue(tree, ognlContext, root);
		} catch (OgnlException e) {
			// A failure of the factory behind a call is passed on as itself, so callers can tell it
			// from an error in the expression.
			if (e.getReason() instanceof RemoteException) {
				throw (RemoteException) e.getReason();
			}
			if (e.getReason() instanceof DunesServerException) {
				throw (DunesServerException) e.getReason();
			}
			throw e;
		}
	}
}
