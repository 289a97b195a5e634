package ch.dunes.vso.sdk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls plug-in methods in the calling thread, with the plug-in's class loader as context class
 * loader during the call; the time-out is not applied.
 */
public class DirectInvoker implements IInvoker {

	private final ClassLoader classLoader;

	public DirectInvoker(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	@Override
	public Object invoke(Object target, String methodName, Class<?>[] parameterTypes, Object[] args, long timeout)
			throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
		Method method = target.getClass().getMethod(methodName, parameterTypes);
		// A public method of a plug-in class that is not public itself is called too.
		method.trySetAccessible();
		Thread thread = Thread.currentThread();
		ClassLoader callerClassLoader = thread.getContextClassLoader();
		thread.setContextClassLoader(classLoader);
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// the plug-in's own exception, its reason the message that callers report
			throw new InvocationTargetException(e.getTargetException(), e.getTargetException().getMessage());
		} finally {
			thread.setContextClassLoader(callerClassLoader);
		}
	}
}
