/*
 * JBoss proxy interceptor that passes each invocation down the chain, then hands the invocation
 * and its result to an optional adaptor; if the next interceptor throws, the adaptor is not
 * called.
 */
package ch.dunes.model.client;

import org.apache.log4j.Logger;
import org.jboss.invocation.Invocation;

public class VMOInterceptor extends org.jboss.proxy.Interceptor 
{
  public VMOInterceptor ()
  {
    String key = System.getProperty("com.vmware.jboss.interceptor-adaptor-class");
    if (key != null)
    {
      try
      {
        redirect = (InterceptorAdaptor)Class.forName(key).newInstance();
      }
      catch (Exception e)
      {
        // A failed load only logs, leaving redirect null so results pass through untouched.
        Logger.getLogger(getClass()).error("Unable to create interceptor adaptor class '"+key+"' ",e);
      }
    }
  }
  public Object invoke (Invocation inv) throws Throwable 
  {
    Object result = getNext().invoke(inv);
    if (redirect != null)
    {
      redirect.didInvokeWithResult(inv,result);
    }
    return result;
  }

  public InterceptorAdaptor redirect;  
}
