package com.vmware.o11n.model.support;

import java.io.Serializable;

/**
 * One factory call sent to the remote facade: the method name, its parameter types and the
 * arguments, so the server can find the method and call it.
 */
public class MethodInvocationData implements Serializable {

  private static final long serialVersionUID = 1L;

  private String methodName;

  private Object[] methodParams;

  private Class<?>[] parameterTypes;

  public String getMethodName() {
    return methodName;
  }

  public void setMethodName(String methodName) {
    this.methodName = methodName;
  }

  public Object[] getMethodParams() {
    return methodParams;
  }

  public void setMethodParams(Object[] methodParams) {
    this.methodParams = methodParams;
  }

  public Class<?>[] getParameterTypes() {
    return parameterTypes;
  }

  public void setParameterTypes(Class<?>[] parameterTypes) {
    this.parameterTypes = parameterTypes;
  }
}
