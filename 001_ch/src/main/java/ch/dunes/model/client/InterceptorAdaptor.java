/*
 * Declares one callback that receives a JBoss invocation and its result.
 */
package ch.dunes.model.client;

import org.jboss.invocation.Invocation;

public interface InterceptorAdaptor {
	
	public void didInvokeWithResult(Invocation invocation, Object result);
}
