package ch.dunes.vso.sdk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeoutException;

import org.springframework.util.ClassUtils;

/**
 * Calls a method of a plug-in object (adaptor, factory, found object) by name.
 */
public interface IInvoker {

	/**
	 * Calls the public method of the target's class with the given name and parameter types.
	 *
	 * @param timeout time allowed for the call in milliseconds; zero or less allows any time
	 * @return the method's result
	 * @throws InvocationTargetException when the method itself throws
	 * @throws TimeoutException when the call did not end in time
	 * @throws ConcurrentInvocationException when the call is refused because another runs
	 */
	Object invoke(Object target, String methodName, Class<?>[] parameterTypes, Object[] args, long timeout)
			throws ConcurrentInvocationException, InvocationTargetException, TimeoutException, NoSuchMethodException,
			IllegalAccessException, InterruptedException;

	/**
	 * Same as the other form, for the first public method of the target's class with that name
	 * that takes the arguments (as many parameters, each argument null or of the parameter's
	 * type).
	 */
	default Object invoke(Object target, String methodName, Object[] args, long timeout)
			throws ConcurrentInvocationException, InvocationTargetException, TimeoutException, NoSuchMethodException,
			IllegalAccessException, InterruptedException {
		for (Method method : target.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(methodName) && types.length == args.length) {
				boolean matches = true;
				for (int i = 0; i < args.length && matches; i++) {
					matches = ClassUtils.isAssignableValue(types[i], args[i]);
				}
				if (matches) {
					return invoke(target, methodName, types, args, timeout);
				}
			}
		}
		throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
	}
}
