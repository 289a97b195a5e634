package ch.dunes.vso.sdk;

import ch.dunes.vso.sdk.api.PluginWatcher;

import java.lang.reflect.InvocationTargetException;

/**
 * The invoker of a datasource, shared by its sessions and finders, and the calls it makes on the
 * datasource's adaptor.
 */
public class SDKInvoker {

	private final SDKDatasource datasource;
	private final IInvoker invoker;

	public SDKInvoker(SDKDatasource datasource, IInvoker invoker) {
		this.datasource = datasource;
		this.invoker = invoker;
	}

	public IInvoker getInvoker() {
		return invoker;
	}

	public SDKDatasource getDatasource() {
		return datasource;
	}

	/**
	 * Hands the watcher to the adaptor, which fires it when its trigger happens.
	 */
	public void addWatcher(PluginWatcher watcher) {
		invokeAdaptor("addWatcher", PluginWatcher.class, watcher);
	}

	public void removeWatcher(String watcherId) {
		invokeAdaptor("removeWatcher", String.class, watcherId);
	}

	/**
	 * Failures, those of the adaptor included, are thrown as IllegalStateException.
	 */
	private void invokeAdaptor(String methodName, Class<?> parameterType, Object arg) {
		try {
			invoker.invoke(datasource.getPluginAdaptor(), methodName, new Class<?>[] { parameterType }, new Object[] { arg }, 0L);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Adaptor call '" + methodName + "' failed : " + e.getTargetException(), e.getTargetException());
		} catch (Exception e) {
			throw new IllegalStateException("Adaptor call '" + methodName + "' failed : " + e, e);
		}
	}
}
