package ch.dunes.vso.sdk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Calls plug-in methods on a worker thread and gives up waiting once the time-out has passed: the
 * caller gets a TimeoutException and the worker is interrupted. The worker runs with the caller's
 * context class loader.
 */
public class TimeoutedInvoker implements IInvoker {

	private static final AtomicInteger threadCount = new AtomicInteger();

	/**
	 * Shared by all plug-ins; its threads are daemons, so a call that never returns does not keep
	 * the server from stopping.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "plugin-invoker-" + threadCount.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	});

	@Override
	public Object invoke(Object target, String methodName, Class<?>[] parameterTypes, Object[] args, long timeout)
			throws InvocationTargetException, TimeoutException, NoSuchMethodException, IllegalAccessException,
			InterruptedException {
		Method method = target.getClass().getMethod(methodName, parameterTypes);
		method.trySetAccessible();
		ClassLoader callerClassLoader = Thread.currentThread().getContextClassLoader();
		Future<Object> future = executor.submit(() -> {
			Thread.currentThread().setContextClassLoader(callerClassLoader);
			return method.invoke(target, args);
		});
		try {
			if (timeout > 0) {
				return future.get(timeout, TimeUnit.MILLISECONDS);
			}
			return future.get();
		} catch (TimeoutException e) {
			future.cancel(true);
			throw e;
		} catch (InterruptedException e) {
			future.cancel(true);
			throw e;
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof InvocationTargetException) {
				throw (InvocationTargetException) cause;
			} else if (cause instanceof IllegalAccessException) {
				throw (IllegalAccessException) cause;
			} else if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new InvocationTargetException(cause);
		}
	}
}
