package ch.dunes.vso.sdk;

import ch.dunes.log.IgnoredException;
import ch.dunes.scripting.common.ISDKObject;
import ch.dunes.scripting.jsmodel.Definitions;
import ch.dunes.util.IPropertyBean;
import ch.dunes.util.NoSuchPropertyException;
import ch.dunes.util.ObjectCompare;

import com.vmware.o11n.service.metrics.MetricAccess;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A scriptable object that can be instatiated to access javaObject.
 * 
 * Attributes :
 *    - javaObject : an instance of this wrapper's class described by javaClass
 *                   
 *    - javaClass  : a Class instance describing the javaClass
 * 
 * Method invocation and property setting on DynamicWrapper instance is done by plain Java introspection
 * 
 */
public class DynamicWrapper extends ScriptableObject implements Function, Wrapper, ISDKObject {
    
	private static final long serialVersionUID = -641425897152941725L;

    private static final Logger log = LoggerFactory.getLogger(DynamicWrapper.class);
	
	/** The factory supply additional information and features */
	private IWrapperFactory m_factory;
	
	/** This object's classname from scripting */
	private String m_scriptingName;
	
	/** This is the prototype */
	private Scriptable m_prototype;
	
	/**
	 * Associate SDK name to a translator where the key is the script name and the value describes the java name
	 */
	private Properties m_mapping = new Properties();
	
	/** The wrapped object */
	private Object javaObject;
	
	/** The wrapped class */
	private Class<?> javaClass;
	
	/** Indicate if this instance is only a prototype and not an instance */
	private boolean isPrototype = false;

    /** Locking object for getter setter */
    private final Object locking = new Object();
    
	/** Indicate wheter the signature of java class is to be respected or not */
	private boolean m_strict;
	
	/** Indicate whether this wrapper allows for dynamic methodInvocation */
	private boolean dynamicInvocation;
	
	/** Access to the metric collections */
	private MetricAccess metricAccess;

	/**
	 * Create a wrapper for the given class.
	 * The returned value is the prototype of the wrapper
	 * 
	 * @param scope -
	 * 			The scope where the prototype is defined
	 * 
	 * @param name - 
	 * 			The name of the prototype
	 * 
	 * @param clazz - 
	 * 			The class of the wrapped object
	 * 
	 * @param factory -
	 *          The factory used for this wrapper
	 * 
	 * @return The prototype of the dynamic definition of clazz
	 */
	public static DynamicWrapper defineWrapper(Scriptable scope, String name, Class<?> clazz, IWrapperFactory factory) {
		// The wrapper returned here is the class-level prototype; instances are made from it by
		// construct or createInstance and delegate mapping lookups back to it.
		DynamicWrapper dObject = new DynamicWrapper(name);
		dObject.isPrototype = true;
		dObject.javaClass = clazz;
		dObject.m_factory = factory;
		try {
			// Failures while registering are swallowed, so the wrapper is returned even if it was
			// never placed in the scope.
			definePrototype(scope, dObject, true);
		} catch (Exception e) {
			IgnoredException.ignore(e);
		}
		return dObject;
	}
	
	/**
	 * Remove from the prototype form the given scope.
	 * 
	 *@param scope -
	 *         The scope where the prototype is defined
	 *         
	 *@param name - 
	 * 			The name of the prototype to remove
	 */
	public static void undefineWrapper(Scriptable scope, String name) {
		
		try {
			undefinePrototype(scope, name);
			
		} catch (Exception e) {
			IgnoredException.ignore(e);
		}
	}

    /**
     * Construct a new instance
     * @param name name of this object in scope
     */
    private DynamicWrapper(String name) {
        m_scriptingName = name;
    }

	/** 
	 * Set access to the metrics collection.
	 * @param metricAccess access to the metrics system
	 */
	public void setMetricAccess(MetricAccess metricAccess) {
        this.metricAccess = metricAccess;
	}

	@Override
	/**
	 * Return the classname representing the object
	 * According to the scripting semantics
	 */
	public String getClassName() {
		return m_scriptingName;
	}
	
	@Override
	public String getTypeOf() {
		return "function";
	}
	
	/**
	 * @return wheter methods with undeclared parameters are allowed
	 */
	public boolean isDynamicInvocation() {
		return dynamicInvocation;
	}
	
	/**
	 * Sets wheter methods with undeclared parameters are allowed
	 */
	public void setDynamicInvocation(boolean dynamicInvocation) {
		this.dynamicInvocation = dynamicInvocation;
	}

	
	@Override
	public Object get(String inputName, Scriptable start) {
	    // The result is unused; the call only looks up the Context bound to the current thread.
	    Context.getCurrentContext();
        
        DynamicWrapperTranslator signature = this.getLocalName(inputName);
        
		Object result = null;
		boolean found = false;

		// Property, method and static lookups on one wrapper are serialized on this lock so get,
		// has and put never interleave on the wrapped object.
		synchronized (locking) {
		    
            // handle properties
            if (javaObject instanceof IPropertyBean) {
                try {
                    // An IPropertyBean answers first; NoSuchPropertyException only means the name
                    // is not a bean property, and lookup falls through to getters and methods.
                    result = ((IPropertyBean)javaObject).getProperty(inputName);
                    found = true;
                } catch (NoSuchPropertyException e) {
                    found = false;
                }
            }
            // This name is served only when the factory is an SDKModuleDescription and the bean
            // did not already supply it.
            if (!found && "_finderResultAttribute".equals(inputName) && m_factory instanceof SDKModuleDescription) {
                return new ToFinderResultAttributeMethod(this);
            }
            // property access failed, try methods and static attributes as a fall back            
            if (!found) {
                try {
                    result = DynamicWrapperHelper.dynamicGet(this, signature.getJavaName(), signature.getPreferedResultType(), inputName);
                } catch (InvocationTargetException e) {
                    log.warn("Unable to get property '" + inputName + "' on object " + getClassName(), e);
                    // A failing getter is logged and treated as absent, so the lookup still tries
                    // to resolve the name as a method.
                    result = DynamicWrapperHelper.NOT_FOUND_OBJECT;
                }

                // access method/property failed, maybe it is a method?
                if (result == DynamicWrapperHelper.NOT_FOUND_OBJECT) {
                    // findMatchingMethod never returns null, so only methodExists decides whether
                    // the name resolves to a callable method.
                    WrappedJavaMethod njm = this.findMatchingMethod(signature, start, inputName);
                    if (njm != null) {
                        
                        // Ensure that this can actually be invoked with those parameters...
                        if (njm.methodExists(this)) {
                            result = njm;
                            found = true;
                        } else {
                            log.warn("Property '{}' not found on object: {}", inputName, getClassName());
                        }
                        
                    }
                } else {
                    found = true;
                }

            }
        }

		// Scriptable.NOT_FOUND lets Rhino fall back to the prototype chain instead of yielding
		// undefined.
		if (!found) {
			return Scriptable.NOT_FOUND;
		} else {
			// The conversion to a script value happens outside the lock.
			return DynamicWrapperHelper.javaToJS(this, result);			
		}
	}

	/**
	 * Create a method wrapper for the given signature on the wrapped object
	 */
	public WrappedJavaMethod findMatchingMethod(DynamicWrapperTranslator sign, Scriptable start,
			String scriptingName) {
		WrappedJavaMethod njm = new WrappedJavaMethod(m_factory, sign, scriptingName, this);
		njm.setMetricAccess(metricAccess);
		njm.setParentScope(this);
		return njm;
	}
	
	@Override
	public Object get(int index, Scriptable start) {
		return null;
	}
	
	@Override
	public boolean has(String inputName, Scriptable start) {
	    DynamicWrapperTranslator signature = this.getLocalName(inputName);
	    // getLocalName always returns a translator, so this branch is never taken.
	    if (signature == null) {
	        return false;
	    } else {
	        boolean result = false;

	        synchronized (locking) {
	            
	            // first look for a property
                if (javaObject instanceof IPropertyBean) {
                    try {
                        ((IPropertyBean) javaObject).getProperty(inputName);
                        // A bean decides alone: when the wrapped object is an IPropertyBean,
                        // getters and methods are never consulted.
                        return true;
                    } catch (NoSuchPropertyException e) {
                        return false;
                    }
                }
                
                if ("_finderResultAttribute".equals(inputName)) {
                    return true;
                }
	            
	            // look for a simple getter property
	            result = DynamicWrapperHelper.dynamicHas(this, signature.getJavaName());

	            if (!result) {
	                // The method wrapper is always created, so has() is true for every name that
	                // is not a plain getter; only get() checks that a method exists.
	                WrappedJavaMethod njm = this.findMatchingMethod(signature, start, inputName);
	                
	                if (njm != null) {
	                    result = true;
	                }
	                
	            }
	        }

	        return result;
	    }
	}
	
	@Override
	public boolean has(int index, Scriptable start) {
		return false;
	}

	@Override
	public void put(String inputName, Scriptable start, Object value) {
		
	    DynamicWrapperTranslator signature = this.getLocalName(inputName);
		
		boolean found = false;
		
		synchronized (locking) {
            
            // handle properties
            if (javaObject instanceof IPropertyBean) {
                try {
                    // Script values are converted to Java objects before reaching the bean; the
                    // getter and setter path gets the raw value.
                    value = Definitions.toJavaObject(value);
                    ((IPropertyBean)javaObject).setProperty(inputName, value);
                    found = true;
                } catch (NoSuchPropertyException e) {
                    found = false;
                }
            }
            
	        // look for a simple property
			if (!found) {
				try {
					found = DynamicWrapperHelper.dynamicSet(this, signature.getJavaName(), value, inputName);
				} catch(SecurityException se) {
					found = false;
				} catch(IllegalArgumentException ae) {
					throw new IllegalArgumentException("setter value type mismatch " + getClassName() + "." + signature.getJavaName() + " = " + value + 
							  " [" + ((value != null) ? value.getClass() : null) + "] ");
				} catch (InvocationTargetException e) {
					// The message of the setter's own exception is reported, not the reflection
					// wrapper's.
					throw new EvaluatorException("Unable to set property '" + inputName + "' on object " + getClassName() + " : " + e.getCause().getMessage());
				}
			}
			
		}
		// Assigning "constructor" must not fail, because definePrototype stores it on every
		// prototype and Rhino may write it as well.
		if (!inputName.equals("constructor") && !found) {
			throw new EvaluatorException("Property or method '" + inputName + "' not found on object " + getClassName());
		}
	}

	@Override
	public void put(int index, Scriptable start, Object value) {
	}

	@Override
	public void delete(String name) {
	}
	
	@Override
    public void delete(int index) {
    }

	@Override
	public Scriptable getPrototype() {
		return m_prototype;
	}
	
	@Override
	public void setPrototype(Scriptable prototype) {
		m_prototype = prototype;
	}

    @Override
	public Scriptable getParentScope() {
        return super.getParentScope();
    }
    
	@Override
    public void setParentScope(Scriptable parent) {
        super.setParentScope(parent);
    }

	@Override
	public Object[] getIds() {
		return DynamicWrapperHelper.dynamicIds(this);
	}

	@Override
	public Object getDefaultValue(Class<?> hint) {
		// A String hint and no hint both return the description; other hints, such as Number,
		// return null.
		if ( hint == String.class) {
			return _description();
		} else if ( hint == null) { 
			return _description();
		}
		return null;
	}
	
	private String _description() {
		return "DynamicWrapper " + (isPrototype ? "(Class)" : "(Instance)") + " : [" + m_scriptingName + "]-[" + javaClass + "]" 
		                + " -- VALUE : " + javaObject;
	}

	@Override
	public boolean hasInstance(Scriptable instance) {
		// Instances are recognized by the script class name of their prototype, so two prototypes
		// registered under the same name match each other's instances.
		if (instance.getPrototype() instanceof DynamicWrapper) {
			
			DynamicWrapper wraperPrototype = (DynamicWrapper) instance.getPrototype();
			
			String prototypeClassname = wraperPrototype.getClassName();
			
			String thisClassname = this.getClassName();
			
			if (prototypeClassname.equals(thisClassname)) {
				return true;
			}
		}
		
		return super.hasInstance(instance);
	}
	
	/**
	 * In JS this represent a method invocation of <code>this(args)</code>.
	 * This is unsupported and returns null. 
	 */
	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) throws JavaScriptException {
		return null;
	}

	@Override
	public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
		DynamicWrapper object;		
		try {
			object = createInstance(args);
            
			// The factory is assumed to be an SDKModuleDescription; any other factory causes a
			// ClassCastException here.
			object.setMetricAccess(((SDKModuleDescription)m_factory).getMetricAccess());
			
		} catch (InstantiationException e) {
			
			log.debug("construct-ERROR", e);
			
			throw new EvaluatorException("Unable to create object : " + m_scriptingName + " : " + e.getMessage());
		
		} catch (IllegalAccessException e) {
			
			log.debug("construct-ERROR", e);
			
			throw new EvaluatorException("Unable to create object : " + m_scriptingName + " : " + e.getMessage());
		
		} catch (SecurityException e) {
			
			log.debug("construct-ERROR", e);
			
			throw new EvaluatorException("Unable to create object : " + m_scriptingName + " : " + e.getMessage());
		
		} catch (IllegalArgumentException e) {
			
			log.debug("construct-ERROR", e);
			
			throw new EvaluatorException("Unable to create object, illegal arguments : " + m_scriptingName);
		
		} catch (InvocationTargetException e) {
			
			log.debug("construct-ERROR", e);
			
			throw new EvaluatorException("Unable to create object : " + m_scriptingName + " : " + e.getMessage());
		
		}
		
		return object;
	}

	public static void definePrototype(Scriptable scope, Scriptable proto, boolean sealed) throws IllegalAccessException, InstantiationException, InvocationTargetException {
		// The object prototype comes from the scope, so plain JavaScript object members are found
		// after the mapped names.
		proto.setPrototype(getObjectPrototype(scope));
		// The prototype points to itself as constructor, so "new Name(...)" reaches construct on
		// this same wrapper.
		proto.put("constructor", scope, proto);
		String className = proto.getClassName();
		scope.put(className, scope, proto);

		// The prototype's parent scope is the scope it is defined in
		proto.setParentScope(scope);
	}

	public static void undefinePrototype(Scriptable scope, String name) throws IllegalAccessException, InstantiationException, InvocationTargetException {
		scope.delete(name);
	}
	
	/**
	 * Create an instance of this wrapper prototype.
	 * 
	 * The returned object has this wrapper as prototype and a 
	 * javaClass which is the same as the prototype.
	 * 
	 * @return The instance created
	 */
	@SuppressWarnings("unchecked")
    private DynamicWrapper createInstance(Object[] args) throws InstantiationException, SecurityException, IllegalArgumentException, IllegalAccessException, 
										InvocationTargetException {

		DynamicWrapper object = new DynamicWrapper(m_scriptingName);
		object.javaClass = javaClass;
		object.javaObject = null;
		object.m_factory = m_factory;
		object.dynamicInvocation = dynamicInvocation;
		object.setParentScope(this);
		
		// Collect the argument classes for the jsConstructor lookup.
		// Null arguments get a null class.
		Class<?>[] params = null;
		if (args != null && args.length > 0) {
			params = new Class[args.length];
			for (int i = 0; i < args.length; i++) {
				Object arg = args[i];
				if (arg != null) {
					params[i] = arg.getClass();
				}
				else {
					params[i] = null;
				}
			}
		}

		// Try to find a corresponding constructor -
		Constructor<?>[] constructs = javaClass.getConstructors();
		List<Constructor<?>> goodOnes = new ArrayList<Constructor<?>>();
		int needed = 0;
		if (args != null) {
    		needed = args.length;
		}

		for (Constructor<?> constructor : constructs) {
            // With dynamic invocation the constructor takes one more parameter than the script
            // passes, e.g. 2 script arguments need a 3-parameter constructor.
            int realNeeded = needed + (dynamicInvocation ? 1 : 0);
			if (constructor.getParameterTypes().length == realNeeded) {
				goodOnes.add(constructor);
			}
		}

		boolean found = false;
		for (Constructor<?> goodOne : goodOnes) {
			Object[] realArgs = null;
			if (needed > 0) {
				realArgs = new Object [ needed ];
				try {
					Class<?>[] parameterTypes = goodOne.getParameterTypes();
					for (int i=0; i<needed; i++) {
						Class<?> desired = parameterTypes[i];
						Object arg = args[i];
						// A failed conversion rejects this constructor only; the loop goes on to
						// the next one with the same number of parameters.
						realArgs[i] = DynamicWrapperHelper.convertArgument(arg, desired);
					}
				}
				catch (Exception e) {
					// There was an error while converting the argument. Don't seem to be the right constructor. Try the next one...
					log.debug("Unable to convert argument for constructor. Continue with the next one...", e);
					continue;
				}
			}
			// With dynamic invocation the class name is passed as an extra last argument
			if (dynamicInvocation) {
			    // For example, args (a, b) become (a', b', className) after conversion; with no
			    // args only the class name is passed.
			    if (realArgs == null) {
			        realArgs = new Object [ 1 ];
			        realArgs[0] = getClassName();
			    }
			    else {
			        Object[] args0 = new Object [ realArgs.length + 1];
			        System.arraycopy(realArgs, 0, args0, 0, realArgs.length);			        
		            args0[realArgs.length] = getClassName();
			        realArgs = args0;
			    }
			}

			object.javaObject = goodOne.newInstance(realArgs);
			if (object.javaObject != null) {
			    found = true;
			    break;
			}
		}
		
		if (!found) {
			// When no constructor matched, the public no-arg constructor is used. Without one this
			// throws InstantiationException, reported by construct as a failure.
			object.javaObject = javaClass.newInstance();
		}
		
		if (!found) {
			// If the default has not been found, try to find a jsConstructor method
			// With the same argument
			try {
				// jsConstructor is looked up only after the no-arg fallback and receives the raw
				// script arguments, not converted ones.
				Method m = javaClass.getMethod("jsConstructor", params);
				found = true;				
				m.invoke(object.javaObject, args);
			} catch (NoSuchMethodException e) {
				IgnoredException.ignore(e);
			}
		}
		
		// The instance takes this wrapper as its prototype, which is how getLocalName and
		// addMapping reach the shared mapping table.
		object.setPrototype(this);
		
		return object;
	}
	
	/**
	 * Add a method/attribute mapping. 
	 */
	public void addMapping(String scriptName, String className, String preferedResult) {
	    DynamicWrapper wraper = this;
		
		// Mappings live only on the prototype; calls made on an instance are forwarded to it.
		if (wraper.isPrototype) {
			// A duplicate script name is logged and ignored, so the first mapping registered wins.
			if (m_mapping.get(scriptName) == null) {
				m_mapping.put(scriptName, new DynamicWrapperTranslator(className, preferedResult, false));			
			}
			else {
				log.error("DynamicWrapper.addMapping in SDK added a method or attribute with the same name twice: {}", scriptName);
			}
		}
		else {
			((DynamicWrapper) getPrototype()).addMapping(scriptName, className, preferedResult);
		}
	}
	
	private DynamicWrapperTranslator getLocalName(String scriptName) {
	    DynamicWrapper wraper = this;
		
		DynamicWrapperTranslator result = null;
		
		if (wraper.isPrototype) {
			result = (DynamicWrapperTranslator) m_mapping.get(scriptName);
		}
		else {
			// Instances hold no mappings of their own and always ask their prototype.
			result = ((DynamicWrapper) getPrototype()).getLocalName(scriptName);
		}

		if (result == null) {
			// Unmapped names are translated to the same Java name, using this wrapper's strict
			// flag.
			result = new DynamicWrapperTranslator(scriptName, null, isStrict());
		}
		
		return result;
	}

	@Override
	public Object unwrap() {
		return javaObject;
	}

	/**
	 * Set the javaObject wrapped by this wrapper.
	 */
	public void setJavaObject(Object original) {
		this.javaObject = original;
	}
	
	/**
	 * Get the Java object wrapped by this DynamicWrapper
	 */
	public Object getJavaObject() {
		return javaObject;
	}

	public void setStrict(boolean b) {
		m_strict = b;
	}
	
	public boolean isStrict() {
		return m_strict;
	}
	
	/**
	 * @return The class of the object wrapped by this wrapper ...
	 */
	public Class<?> getWrappedClass() {
		return javaClass;
	}

	/**
	 * @return whether this wrapper is a prototype and not an instance
	 */
	public boolean isPrototype() {
		return isPrototype;
	}
	
	@Override
	protected Object equivalentValues(Object value) {
		if (value instanceof DynamicWrapper) {
			DynamicWrapper other = (DynamicWrapper) value;
			if (isPrototype()) {
				// Two prototypes are equivalent when they share the same parent prototype, and two
				// instances when their wrapped Java objects are equal; a prototype never equals an
				// instance.
				return other.isPrototype() && ObjectCompare.equals(getPrototype(), other.getPrototype());
			} else {
				return !other.isPrototype() && ObjectCompare.equals(getJavaObject(), other.getJavaObject());
			}
		} else {
			return super.equivalentValues(value);
		}
	}
		
	/**
	 * Create an instance based on a prototype.
	 * The prototype must have been declared in the given scope's top-level scope
	 * 
	 * @return The created instance
	 */
	public static DynamicWrapper createInstance( Scriptable scope, String typeName) {
		
		// Look up the prototype in the top-level scope
		Scriptable root = ScriptableObject.getTopLevelScope(scope);
		
		Object obj = ScriptableObject.getProperty(root, typeName);
		if (obj instanceof DynamicWrapper) {
			DynamicWrapper dw = (DynamicWrapper) obj;
			// This instance has no wrapped object yet; the caller is expected to supply it through
			// setJavaObject.
			DynamicWrapper result =	new DynamicWrapper(typeName);

			result.javaClass = dw.javaClass;
			result.isPrototype = false;
			result.m_factory = dw.m_factory;
			result.dynamicInvocation = dw.dynamicInvocation;
			result.setParentScope(scope);
			result.setPrototype(dw);
			
			return result;
		}
		
		// Returns null when the name is missing from the top-level scope or is bound to something
		// other than a DynamicWrapper.
		return null;
	}

	/**
	 * Appends the wrapper description to the default string representation
	 */
	@Override
	public String toString() {
		return super.toString() + " / " + _description();
	}

	/**
	 * Get the plugin name for this object
	 */
	public String getPluginName() {
		// Wrappers with no factory are reported as belonging to "Server".
		String name = "Server";
		if (m_factory != null) {
			name = m_factory.getWrapperName();
		}
		return name;
	}
	
	/**
	 * @return the factory used to wrap this object
	 */
	protected IWrapperFactory getWrappedFactory() {
		return m_factory;
	}
	
}
