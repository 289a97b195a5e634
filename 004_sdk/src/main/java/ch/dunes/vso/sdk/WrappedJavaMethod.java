/*
 * Lets a script call a Java method through a script function object, with the method chosen by a
 * translator for each call. `call` times the call, then resolves the method for the script's
 * `this` and converts the script arguments to Java values. For non-static methods it finds the
 * Java receiver by unwrapping objects along the prototype chain. It then invokes the method under
 * the wrapper's class loader and converts the result back to a script value. Failures are turned
 * into script runtime errors. `setMetricAccess` must be called before `call`, because `call` uses
 * the metric access without a null check.
 */
package ch.dunes.vso.sdk;

import ch.dunes.vso.sdk.api.PluginOperationException;

import com.codahale.metrics.Timer;
import com.vmware.o11n.service.metrics.MetricAccess;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class representing a java method accessed to/from a javascript script. The
 * code calling it is javascript based.
 * 
 */
public class WrappedJavaMethod extends BaseFunction {
    private static final long serialVersionUID = 1L;

    /** A logging instance. */
    protected static Logger log = LoggerFactory.getLogger(WrappedJavaMethod.class);

    /**
     * Supplies the wrapper name used in error messages and the class loader installed on the
     * thread while the Java method runs.
     */
    private IWrapperFactory m_factory;

    /**
     * Used as the metric key, as the second argument to dynamic invocations, and in the
     * `getDefaultValue` error message.
     */
    private String methodName;
    /**
     * Asked again on every `call` and `methodExists` to resolve the Method for the given `this`
     * object; nothing is cached here.
     */
    private DynamicWrapperTranslator m_translator;
    /**
     * Read only by `getDefaultValue`, for the class name in its error message.
     */
    private DynamicWrapper owner;

    /**
     * Stays null until `setMetricAccess` is called, and `call` dereferences it first thing.
     */
    private MetricAccess metricAccess;

    /**
     * Method constructor.
     * 
     * @param translator
     *            The translator used to locate the appropriate java method
     *            depending on parameters.
     */
    public WrappedJavaMethod(IWrapperFactory factory, DynamicWrapperTranslator translator, String name,
            DynamicWrapper owner) {
        m_translator = translator;
        m_factory = factory;
        methodName = name;
        this.owner = owner;
    }

    /**
     * Must run before the first `call`; no default metric access is created in this class.
     */
    public void setMetricAccess(MetricAccess metricAccess) {
        this.metricAccess = metricAccess;
    }

    /**
     * Tells whether the translator finds a java method matching the given
     * scriptable object.
     */
    public boolean methodExists(Scriptable thisObj) {
        // Uses the same lookup as `call`, so true means `call` passes its first check, but `call`
        // can still fail later when searching for a Java receiver.
        Method matchingMethod = m_translator.findMethodForScritable(thisObj);
        if (matchingMethod == null) {
            return false;
        } else {
            return true;
        }
    }

    /** Invokes the matching java method with the script arguments converted to java. */
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) throws JavaScriptException {
        Object returnValue;
        // The timer starts before the method lookup, so failed lookups are timed too. It is keyed
        // by the script class name and `methodName` and closed in the outer finally.
        Timer.Context context = metricAccess.timeAttributeAccess(thisObj.getClassName(), methodName).time();
        try {
            Object result = null;
            Method matchingMethod = m_translator.findMethodForScritable(thisObj);
            if (matchingMethod == null) {
                StringBuilder message = new StringBuilder();
                message.append("Method not found : ");
                // `thisObj` is cast to `DynamicWrapper` here and below, so `call` expects a
                // `DynamicWrapper` as `this`. The error is thrown before the inner try, so no
                // catch clause rewrites it; only the timer's finally runs.
                message.append(String.format("sdk-function : %s:%s.%s", m_factory.getWrapperName(),
                        ((DynamicWrapper) thisObj).getClassName(), m_translator.getDescription()));

                throw new EvaluatorException(message.toString());
            }
            /*
             * We are going to work with non-static java methods. We need to
             * pass the 'real' this. Finding the real this, keep
             * ascending the prototype chain until the object is the right
             * kind.
             */
            Object javaObject = null; // null for static methods.
            ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
            // Code in the target method that uses the thread context class loader then resolves
            // classes through the wrapper. The previous loader is put back in the inner finally on
            // every path.
            Thread.currentThread().setContextClassLoader(m_factory.getWrapperClassLoader());
            try {
                // Extra arguments are tolerated
                if (args.length > matchingMethod.getParameterTypes().length)
                {
                }

                Object[] newArgs = null;
                // Dynamic invocation sizes the argument array from the script arguments. Otherwise
                // it is sized from the Java parameter count, so extra script arguments are dropped
                // and missing ones are padded below.
                boolean isDynamicInvocation = ((DynamicWrapper) thisObj).isDynamicInvocation();
                if (isDynamicInvocation)
                {
                    newArgs = new Object[args.length];
                }
                else
                {
                    newArgs = new Object[matchingMethod.getParameterTypes().length];
                }
                // If it's a dynamic module we don't know how to map untyped arguments
                // specifically
                // So we pass them all 'as is' in an Object[] array
                if (isDynamicInvocation) {
                    // Each argument is converted with `Object` as the target, which leaves the
                    // choice of Java type to the helper.
                    for (int i = 0; i < args.length; i++) {
                        Class<?> target = Object.class;
                        newArgs[i] = DynamicWrapperHelper.convertArgument(args[i], target);
                    }
                } else {
                    Class<?>[] argTypes = matchingMethod.getParameterTypes();
                    // Example: for a Java method `(String, int, String[])` called from script with
                    // one argument, index 0 is converted to `String`, index 1 becomes `Integer` 0
                    // and index 2 becomes an empty `String[]`.
                    for (int i = 0; i < newArgs.length; i++) {
                        if (i < args.length) {
                            newArgs[i] = DynamicWrapperHelper.convertArgument(args[i], argTypes[i]);
                        } else {
                            /*
                             * All parameters are optional from the script
                             * side. If we try to invoke a java method in
                             * JavaScript and the script doesn't bother
                             * passing enough arguments, we just do what
                             * JavaScript would do, and emit 'undefined'
                             * values. Since there's no real undefined
                             * Java object, we just output nulls()
                             * 
                             * But! that won't work for primitive types so
                             * we convert those to (primitive) zeros This
                             * is a bug in the caller - whether it should
                             * be passing more arguments or the Java method
                             * shouldn't use primitive types... but we're
                             * being generous.
                             */
                            Class<?> optionalParameterType = matchingMethod
                                    .getParameterTypes()[i];
                            // Arrays get an empty array of the component type instead of null, so
                            // the method can iterate them without a null check.
                            if (optionalParameterType.isArray()) {
                                newArgs[i] = Array.newInstance(
                                        optionalParameterType.getComponentType(), 0);
                            } else if (optionalParameterType.isPrimitive()) {
                                if (optionalParameterType == Byte.TYPE)
                                    newArgs[i] = Byte.valueOf((byte) 0);
                                else if (optionalParameterType == Short.TYPE)
                                    newArgs[i] = Short.valueOf((short) 0);
                                else if (optionalParameterType == Integer.TYPE)
                                    newArgs[i] = Integer.valueOf(0);
                                else if (optionalParameterType == Long.TYPE)
                                    newArgs[i] = Long.valueOf(0);
                                else if (optionalParameterType == Float.TYPE)
                                    newArgs[i] = Float.valueOf(0);
                                else if (optionalParameterType == Double.TYPE)
                                    newArgs[i] = Double.valueOf(0);
                                else if (optionalParameterType == Character.TYPE)
                                    newArgs[i] = Character.valueOf((char) 0);
                                else if (optionalParameterType == Boolean.TYPE)
                                    newArgs[i] = Boolean.FALSE;
                            } else
                                newArgs[i] = null;
                        }
                    }
                }

                // Searches from `thisObj` down the prototype chain. At each `Wrapper` it unwraps
                // and stops at the first Java object that is an instance of the method's declaring
                // class. Reaching the end of the chain raises a not-found error.
                if (!Modifier.isStatic(matchingMethod.getModifiers())) {
                    Scriptable current = thisObj;
                    Class<?> declaringClass = matchingMethod.getDeclaringClass();
                    while (true) {
                        if (current == null) {
                            StringBuilder message = new StringBuilder();
                            message.append("Method not found : ");
                            message.append(String.format("sdk-function : %s/%s/%s", m_factory.getWrapperName(),
                                    ((DynamicWrapper) thisObj).getClassName(), getFunctionName()));

                            // This `EvaluatorException` is inside the inner try. The matching
                            // catch clause rethrows it unchanged, so the script sees this message
                            // rather than a rewritten one.
                            throw new EvaluatorException(message.toString());
                        }
                        if (current instanceof Wrapper) {
                            javaObject = ((Wrapper) current).unwrap();
                            if (declaringClass.isInstance(javaObject)) {
                                break;
                            }
                        }
                        current = current.getPrototype();
                    }
                }
                log.debug("Calling method : {}", matchingMethod);
                // Makes non-public methods callable by reflection; without this, such a method
                // would fail with an `IllegalAccessException`, which the generic catch reports.
                matchingMethod.setAccessible(true);
                if (isDynamicInvocation) {
                    // Need to use wrapper if dynamic invocation
                    Object[] dynArgs = new Object[] { thisObj, methodName, Arrays.copyOf(newArgs, args.length) };
                    result = invoke(matchingMethod, javaObject, dynArgs);
                } else {
                    // Goes through `invoke`, which can retry once with `Hashtable` arguments.
                    result = invoke(matchingMethod, javaObject, newArgs);
                }
                
                if (result != null) {
                    log.debug("Pre-Result : {} - {}", result.getClass(), result);
                } else {
                    log.debug("Pre-Result : NULL");
                }

                // The result, including null, is passed to the helper, which gives the script-side
                // value in the given scope.
                result = DynamicWrapperHelper
                        .javaToJS(scope, result);
                log.debug("Post-Result : {}", result);
                returnValue = result;

            } catch (WrappedException ex) {
                // re-throw any exceptions thrown in the guest VM

                StringBuilder message = new StringBuilder();
                // The Rhino-wrapped exception's message is extended with the wrapper name, the
                // script class name and the function name before it becomes a script runtime
                // error.
                message.append("VSO-SDK Module error : ");
                message.append(ex.getMessage());
                message.append(String.format("\n sdk-function : %s/%s/%s\n", m_factory.getWrapperName(),
                        ((DynamicWrapper) thisObj).getClassName(), getFunctionName()));

                throw Context.reportRuntimeError(message.toString());

            } catch (EvaluatorException ex) {
                // re-throw any exceptions thrown in the guest VM
                throw ex;
            } catch (InvocationTargetException ex) {
                // This is the most likely case (Invocation + judicious casting)
                log.debug("Invocation exception during '{}' call on object '{}'", new Object[] { matchingMethod,
                        javaObject, ex });
                // The target method threw an exception itself. Its message becomes the script
                // error, or its `toString` when the message is null or empty.
                Throwable nativeException = ex.getTargetException();
                String message = nativeException.getMessage();
                if (message != null && message.length() != 0) {
                    throw Context.reportRuntimeError(message);
                } else {
                    throw Context.reportRuntimeError(nativeException.toString());
                }
            } catch (IllegalArgumentException ex) {
                // invalid arguments to method?
                String exceptionMessage = (ex.getMessage() != null) ? ex.getMessage() : ex.getClass().getName();
                // Raised by reflection when the converted arguments do not fit the parameter
                // types. The message names the declaring class and the method, and falls back to
                // the exception's class name when there is no message.
                String message = String.format("Unable to call java method name '%s.%s()', reason: %s", matchingMethod
                        .getDeclaringClass().getName(), matchingMethod.getName(), exceptionMessage);
                throw Context.reportRuntimeError(message);
            } catch (PluginOperationException ex) {
                // Plugin operation failures reach the script with their own message and no extra
                // context.
                String message = ex.getMessage();
                throw Context.reportRuntimeError(message);
            } catch (Exception ex) {
                // Catches the remaining checked and runtime exceptions, such as
                // `IllegalAccessException` from `invoke`, and reports them in the same format with
                // a plugin-error prefix.
                String exceptionMessage = (ex.getMessage() != null) ? ex.getMessage() : ex.getClass().getName();
                String message = String.format(
                        "Plugin error in calling java method name '%s.%s()', reason: %s",
                        matchingMethod.getDeclaringClass().getName(), matchingMethod.getName(), exceptionMessage);
                throw Context.reportRuntimeError(message);
            } finally {
                // Runs on success and on every exception, so the thread never keeps the wrapper's
                // class loader after the call.
                Thread.currentThread().setContextClassLoader(oldClassLoader);
            }
        } finally {
            // Closes the timer on every path, including the not-found error thrown before the
            // inner try.
            context.close();
        }
        return returnValue;
    }

    /**
     * Invokes the method and retries once, but only when the target threw a `ClassCastException`
     * whose message contains "Hashtable". Each argument whose parameter type is assignable to
     * `Map`, and that has an index inside the array, is converted to a `Hashtable` in place.
     * Example: for `(String, Map)`, only index 1 is converted. If no parameter qualified, the
     * first exception is rethrown. A failure on the retry propagates to `call` without another
     * attempt.
     */
    private Object invoke(Method matchingMethod, Object javaObject, Object[] dynArgs) throws IllegalAccessException,
            InvocationTargetException {
        try {
            return matchingMethod.invoke(javaObject, dynArgs);
        } catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof ClassCastException
                    && e.getTargetException().getMessage().contains("Hashtable")) {
                int index = 0;
                boolean convertedInputs = false;
                for (Class inputClazz : matchingMethod.getParameterTypes() ) {                 
                    if ( Map.class.isAssignableFrom(inputClazz) && index < dynArgs.length) {
                        dynArgs[index] = DynamicWrapperHelper.convertArgument(dynArgs[index], Hashtable.class);                  
                        convertedInputs = true;
                    }
                    index++;
                }
                if (convertedInputs) {
                    // Retry
                    log.warn("Method[" + matchingMethod.getName() + "]"
                            + " invocation threw ClassCastException: " + e.getTargetException().getMessage() + "."
                            + " Trying to recover by invoking again the method with Hashtable inputs.");
                    // Exceptions from this second attempt go straight to the caller's catch
                    // clauses.
                    return matchingMethod.invoke(javaObject, dynArgs);
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    /** Replaced by throwing immediately an error */
    @Override
    public Object getDefaultValue(Class<?> typeHint) {
        // Any request from the script engine for this function's default value fails with an
        // `EvaluatorException`. The error names `methodName` and the owner's class as a missing
        // property.
        StringBuilder message = new StringBuilder();
        message.append("Property named '");
        message.append(methodName);
        message.append("' not found for object : ");
        message.append(this.owner.getClassName());

        throw new EvaluatorException(message.toString());
    }
}
