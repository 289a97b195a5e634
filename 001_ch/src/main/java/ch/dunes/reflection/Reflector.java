package ch.dunes.reflection;

import ognl.Ognl;
import ognl.OgnlException;

/**
 * Reads values from objects through OGNL expressions such as "name" or "parent.id".
 */
public final class Reflector {

	private Reflector() {
	}

	/**
	 * Parses an expression once, for repeated use with {@link #invokeExpressionOnTarget}.
	 */
	public static Object parseExpression(String expression) throws ReflectorException {
		try {
			return Ognl.parseExpression(expression);
		} catch (OgnlException e) {
			ognlExceptionHandler(e);
			return null;
		}
	}

	/**
	 * Evaluates the expression, given as text or as parsed by {@link #parseExpression}, on the
	 * target.
	 * 
	 * @throws ReflectorNullException when a null is met along the expression's path
	 */
	public static Object invokeExpressionOnTarget(Object expression, Object target) throws ReflectorException {
		try {
			Object tree = expression instanceof String ? Ognl.parseExpression((String) expression) : expression;
			return Ognl.getValue(tree, target);
		} catch (OgnlException e) {
			ognlExceptionHandler(e);
			return null;
		}
	}

	/**
	 * Always throws: a {@link ReflectorNullException} when the OGNL failure comes from a null met
	 * along the path, else a {@link ReflectorException}.
	 */
	public static void ognlExceptionHandler(OgnlException exception) throws ReflectorException {
		String message = exception.getMessage();
		if (exception.getReason() instanceof NullPointerException
				|| (message != null && message.startsWith("source is null"))) {
			throw new ReflectorNullException(message, exception);
		}
		throw new ReflectorException(message, exception);
	}
}
