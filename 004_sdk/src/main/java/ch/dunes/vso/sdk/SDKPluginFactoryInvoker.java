/*
 * Wraps a plugin factory so that each operation (relation fetch, fetch-all query, single-object
 * find, child check, command and invalidation) is called by method name through the IInvoker. The
 * timeout for each operation is read from the SDKInvoker's datasource. The factory and its error
 * state come from the PluginFactoryCreator on every call and are not cached here. The QuerySpec
 * overloads call the four-argument plugin method when the factory implements IQuerySupport and the
 * three-argument one otherwise, so plugins without query support still answer. In the fetch and
 * child-check methods, the plugin's own InvocationTargetException reaches the caller, while
 * contention, timeouts and other errors are logged and replaced by a fallback value.
 */
package ch.dunes.vso.sdk;

import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.api.QueryResult;
import ch.dunes.vso.sdk.api.query.IQuerySupport;
import ch.dunes.vso.sdk.api.query.QuerySpec;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDKPluginFactoryInvoker {
	protected static final Logger log = LoggerFactory
			.getLogger(SDKPluginFactoryInvoker.class);
	private final PluginFactoryCreator pluginFactoryCreator;
	/**
	 * Supplies both the IInvoker used for dispatch and the datasource holding the per-operation
	 * timeouts; every call reads both through this field.
	 */
	private SDKInvoker invoker = null;

	/**
	 * Only the creator is checked for null; the invoker is stored exactly as given.
	 */
	protected SDKPluginFactoryInvoker(
			PluginFactoryCreator pluginFactoryCreator, SDKInvoker invoker) {
		if (pluginFactoryCreator == null)
			throw new IllegalArgumentException(
					"pluginFactoryCreator cannot be null");
		this.pluginFactoryCreator = pluginFactoryCreator;
		this.invoker = invoker;
	}

	/**
	 * Returns null when the creator has no factory, but an empty list when the call fails or the
	 * plugin returns null, so callers can tell "no plugin" apart from "no related objects".
	 */
	public List<Object> fetchRelation(String parentType, String parentId,
			String relationName) throws InvocationTargetException {
		if (getPluginFactory() == null) {
			return null;
		}
		List col = null;
		try {
			col = (List<Object>) getInvoker().invoke(getPluginFactory(),
					"findRelation",
					new Class[] { String.class, String.class, String.class },
					new Object[] { parentType, parentId, relationName },
					invoker.getDatasource().getFetchRelationTimeout());
		} catch (ConcurrentInvocationException e) {
			// Contention is only logged; col stays null and becomes the empty list below.
			log.warn("Concurrent invocation 'fetchRelation' : "
					+ e.getMessage());
		} catch (InvocationTargetException e) {
			// Rethrown so the plugin's own exception reaches the caller; this catch must stay
			// ahead of the generic Exception branch, which would otherwise swallow it.
			throw e;
		} catch (TimeoutException e) {
			log.warn("Timeout on invoker");
		} catch (Exception e) {
			log.warn("Unexpected error on call : " + getPluginFactory()
					+ ".findRelation() reason : " + e, e);
		}
		if (col == null) {
			// A zero-capacity list is the fallback for every swallowed failure and for a null
			// plugin answer.
			col = new ArrayList<Object>(0);
		}
		return col;
	}

	public List<Object> fetchRelation(String parentType, String parentId,
			String relationName, QuerySpec qs)
			throws InvocationTargetException {
		if (getPluginFactory() == null) {
			return null;
		}
		// Decided once per call: a factory implementing IQuerySupport gets
		// findRelation(parentType, parentId, relationName, qs), and any other factory gets the
		// three-argument call, so qs is dropped.
		boolean hasQuerySupport = (getPluginFactory() instanceof IQuerySupport);
		List col = null;
		try {
			if (hasQuerySupport) {
				col = (List<Object>) getInvoker().invoke(
						getPluginFactory(),
						"findRelation",
						new Class[] { String.class, String.class, String.class,
								QuerySpec.class },
						new Object[] { parentType, parentId, relationName, qs },
						invoker.getDatasource().getFetchRelationTimeout());
			} else {
				col = (List<Object>) getInvoker().invoke(
						getPluginFactory(),
						"findRelation",
						new Class[] { String.class, String.class, String.class },
						new Object[] { parentType, parentId, relationName },
						invoker.getDatasource().getFetchRelationTimeout());
			}
		} catch (ConcurrentInvocationException e) {
			log.warn("Concurrent invocation 'fetchRelation' : "
					+ e.getMessage());
		} catch (InvocationTargetException e) {
			throw e;
		} catch (TimeoutException e) {
			log.warn("Timeout on invoker");
		} catch (Exception e) {
			log.warn("Unexpected error on call : " + getPluginFactory()
					+ ".findRelation() reason : " + e, e);
		}
		if (col == null) {
			col = new ArrayList<Object>(0);
		}
		return col;
	}

	/**
	 * Returns null only when there is no factory; a failed or null-returning findAll yields a
	 * QueryResult built with null instead.
	 */
	public QueryResult fetchAll(String type, String query)
			throws InvocationTargetException {
		if (getPluginFactory() == null) {
			return null;
		}
		QueryResult ret = null;
		try {
			ret = (QueryResult) getInvoker().invoke(
					getPluginFactory(),
					"findAll",
					new Class[] { String.class, String.class },
					new Object[] { type, query },
					invoker.getDatasource().getFindAllTimeout());
		} catch (ConcurrentInvocationException e) {
			log.warn("Concurrent invocation 'findAll' : " + e.getMessage());
		} catch (InvocationTargetException e) {
			throw e;
		} catch (TimeoutException e) {
			log.warn("Timeout on invoker");
		} catch (Exception e) {
			log.warn("Unexpected error on call : " + getPluginFactory()
					+ ".findAll() reason : " + e, e);
		}
		if (ret != null) {
			return ret;
		} else {
			return new QueryResult(null);
		}
	}

	public QueryResult fetchAll(String type, String query, QuerySpec qs)
			throws InvocationTargetException {
		if (getPluginFactory() == null) {
			return null;
		}
		// Same IQuerySupport choice as the relation overload: qs is passed only to factories that
		// implement it.
		boolean hasQuerySupport = (getPluginFactory() instanceof IQuerySupport);
		QueryResult ret = null;
		try {
			if (hasQuerySupport) {
				ret = (QueryResult) getInvoker().invoke(
						getPluginFactory(),
						"findAll",
						new Class[] { String.class, String.class,
								QuerySpec.class },
						new Object[] { type, query, qs },
						invoker.getDatasource().getFindAllTimeout());
			} else {
				ret = (QueryResult) getInvoker().invoke(
						getPluginFactory(),
						"findAll",
						new Class[] { String.class, String.class },
						new Object[] { type, query },
						invoker.getDatasource().getFindAllTimeout());
			}
		} catch (ConcurrentInvocationException e) {
			log.warn("Concurrent invocation 'findAll' : " + e.getMessage());
		} catch (InvocationTargetException e) {
			throw e;
		} catch (TimeoutException e) {
			log.warn("Timeout on invoker");
		} catch (Exception e) {
			log.warn("Unexpected error on call : " + getPluginFactory()
					+ ".findAll() reason : " + e, e);
		}
		if (ret != null) {
			return ret;
		} else {
			return new QueryResult(null);
		}
	}

	/**
	 * Unlike the list and query variants, this has no substitute value, so null can mean no
	 * factory, nothing found or a swallowed failure.
	 */
	public Object fetchObject(String type, String id)
			throws InvocationTargetException {
		if (getPluginFactory() == null) {
			return null;
		}
		Object ret = null;
		try {
			ret = getInvoker().invoke(getPluginFactory(), "find",
					new Class[] { String.class, String.class },
					new Object[] { type, id },
					invoker.getDatasource().getFindTimeout());
		} catch (ConcurrentInvocationException e) {
			log.warn("Concurrent invocation 'find' : " + e.getMessage());
		} catch (InvocationTargetException e) {
			throw e;
		} catch (TimeoutException e) {
			log.warn("Timeout on invoker");
		} catch (Exception e) {
			log.warn("Unexpected error on call : " + getPluginFactory()
					+ ".find() reason : " + e, e);
		}
		return ret;
	}

	public Object fetchObject(String type, String id, QuerySpec qs)
			throws InvocationTargetException {
		if (getPluginFactory() == null) {
			return null;
		}
		// With IQuerySupport the call is find(type, id, qs); otherwise it is find(type, id) and qs
		// is ignored.
		boolean hasQuerySupport = (getPluginFactory() instanceof IQuerySupport);
		Object ret = null;
		try {
			if (hasQuerySupport) {
				ret = getInvoker().invoke(
						getPluginFactory(),
						"find",
						new Class[] { String.class, String.class,
								QuerySpec.class },
						new Object[] { type, id, qs },
						invoker.getDatasource().getFindTimeout());
			} else {
				ret = getInvoker().invoke(getPluginFactory(), "find",
						new Class[] { String.class, String.class },
						new Object[] { type, id },
						invoker.getDatasource().getFindTimeout());
			}
		} catch (ConcurrentInvocationException e) {
			log.warn("Concurrent invocation 'find' : " + e.getMessage());
		} catch (InvocationTargetException e) {
			throw e;
		} catch (TimeoutException e) {
			log.warn("Timeout on invoker");
		} catch (Exception e) {
			log.warn("Unexpected error on call : " + getPluginFactory()
					+ ".find() reason : " + e, e);
		}
		return ret;
	}

	/**
	 * Fallbacks depend on the cause: contention or an unexpected error answers No, and a timeout
	 * answers Unknown. A null factory answers null, which is neither value.
	 */
	public HasChildrenResult hasChildrenInRelation(String parentType,
			String parentId, String relationName)
			throws InvocationTargetException {
		if (getPluginFactory() == null) {
			return null;
		}
		HasChildrenResult result = null;
		try {
			result = (HasChildrenResult) getInvoker().invoke(
					getPluginFactory(),
					"hasChildrenInRelation",
					new Class[] { String.class, String.class, String.class },
					new Object[] { parentType, parentId, relationName },
					invoker.getDatasource().getHasChildrenInRelationTimeout());
		} catch (ConcurrentInvocationException e) {
			log.warn("Concurrent invocation 'hasChildrenInRelation' : "
					+ e.getMessage());
			result = HasChildrenResult.No;
		} catch (InvocationTargetException e) {
			throw e;
		} catch (TimeoutException e) {
			log.warn("Timeout on invoker");
			// Unknown rather than No, because a timeout gives no answer about the relation's
			// content.
			result = HasChildrenResult.Unknown;
		} catch (Exception e) {
			log.warn("Unexpected error on call : " + getPluginFactory()
					+ ".hasChildrenInRelation() reason : " + e, e);
			result = HasChildrenResult.No;
		}
		return result;
	}

	/**
	 * Same fallbacks as the three-argument version, with qs passed only when the factory
	 * implements IQuerySupport.
	 */
	public HasChildrenResult hasChildrenInRelation(String parentType,
			String parentId, String relationName, QuerySpec qs)
			throws InvocationTargetException {
		if (getPluginFactory() == null) {
			return null;
		}
		boolean hasQuerySupport = (getPluginFactory() instanceof IQuerySupport);
		HasChildrenResult result = null;
		try {
			if (hasQuerySupport) {
				result = (HasChildrenResult) getInvoker().invoke(getPluginFactory(),
						"hasChildrenInRelation",
						new Class[] { String.class, String.class,
								String.class, QuerySpec.class },
						new Object[] { parentType, parentId, relationName, qs },
						invoker.getDatasource()
								.getHasChildrenInRelationTimeout());
			} else {
				result = (HasChildrenResult) getInvoker().invoke(
						getPluginFactory(),
						"hasChildrenInRelation",
						new Class[] { String.class, String.class, String.class },
						new Object[] { parentType, parentId, relationName },
						invoker.getDatasource()
								.getHasChildrenInRelationTimeout());
			}
		} catch (ConcurrentInvocationException e) {
			log.warn("Concurrent invocation 'hasChildrenInRelation' : "
					+ e.getMessage());
			result = HasChildrenResult.No;
		} catch (InvocationTargetException e) {
			throw e;
		} catch (TimeoutException e) {
			log.warn("Timeout on invoker");
			result = HasChildrenResult.Unknown;
		} catch (Exception e) {
			log.warn("Unexpected error on call : " + getPluginFactory()
					+ ".hasChildrenInRelation() reason : " + e, e);
			result = HasChildrenResult.No;
		}
		return result;
	}
	
	/**
	 * Contention and timeouts are logged and the method returns normally. Every other exception,
	 * including the plugin's own InvocationTargetException, is rewrapped as a
	 * PluginExecutionException that carries only its message.
	 */
	public void executePluginCommand(String cmd)
			throws PluginExecutionException {
		try {
			getInvoker().invoke(
						getPluginFactory(),
						"executePluginCommand",
						new Class[] {String.class },
						new Object[] { cmd },
						invoker.getDatasource()
								.getExecutePluginCommandTimeout());
		} catch (ConcurrentInvocationException e) {
			log.warn("Concurrent invocation 'executePluginCommand' : "
					+ e.getMessage());
		} catch (TimeoutException e) {
			log.warn("Timeout on invoker");
		} catch (Exception e) {
			throw new PluginExecutionException(
					"Cannot perform command '"+cmd+"', reason : "+e.getMessage());
		}

	}


	/**
	 * Uses the creator's current factory rather than getPluginFactory and returns without action
	 * when there is none. It passes -1L as the timeout instead of a datasource value, and every
	 * failure is logged with the type and id, never thrown.
	 */
	public void invalidate(String type, String id) {
		IPluginFactory pluginFactory = getCurrentPluginFactory();
		if (pluginFactory == null)
			return;
		try{
			getInvoker().invoke(pluginFactory, "invalidate", 
					new Class[] { String.class, String.class },
					new Object[] { type, id },
					-1L);
		}catch(ConcurrentInvocationException e){
			log.warn("Concurrent invocation exception on: "
					+ pluginFactory + ".invalidate() for type: "
					+ type + " id: " + id + " reason: " + e.getMessage(), e);
		}catch(TimeoutException e){
			log.warn("Timeout on invoker: "
					+ pluginFactory + ".invalidate() for type: "
					+ type + " id: " + id + " reason: " + e.getMessage(), e);
		}catch(Exception e){
			log.warn("Unexpected error on: "
					+ pluginFactory + ".invalidate() for type: "
					+ type + " id: " + id + " reason: " + e.getMessage(), e);
		}
	}

	/**
	 * Follows the same pattern as invalidate, with empty parameter-type and argument arrays so
	 * that the no-argument invalidateAll is called.
	 */
	public void invalidateAll() {
		IPluginFactory pluginFactory = getCurrentPluginFactory();
		if (pluginFactory == null)
			return;
		try{
			getInvoker().invoke(pluginFactory, "invalidateAll", 
					new Class[] {},
					new Object[] {},
					-1L);
		}catch(ConcurrentInvocationException e){
			log.warn("Concurrent invocation exception on: "
					+ pluginFactory + ".invalidateAll() reason: " + e.getMessage(), e);
		}catch(TimeoutException e){
			log.warn("Timeout on invoker: "
					+ pluginFactory + ".invalidateAll() reason: " + e.getMessage(), e);
		}catch(Exception e){
			log.warn("Unexpected error on call : "
					+ pluginFactory + ".invalidateAll() reason: " + e.getMessage(), e);
		}
	}

	
	/**
	 * The three error accessors pass the creator's state through unchanged.
	 */
	public boolean hasError() {
		return pluginFactoryCreator.hasError();
	}
	
	public String getErrorMessage() {
		return pluginFactoryCreator.getErrorMessage();
	}

	public Exception getException() {
		return pluginFactoryCreator.getException();
	}

	public IPluginFactory getPluginFactory() {
		return pluginFactoryCreator.getPluginFactory();
	}

	/**
	 * Read through the SDKInvoker on every call rather than stored in this class.
	 */
	public IInvoker getInvoker() {
		return invoker.getInvoker();
	}

	public IPluginFactory getCurrentPluginFactory() {
		return pluginFactoryCreator.getCurrentPluginFactory();
	}

}
