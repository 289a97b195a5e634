/*
 * Builds finder output for a type whose id accessor and property list are asked, at run time, from
 * the datasource's plugin adaptor when it implements IDynamicFinder. getIdAccessor and
 * getProperties fetch once through the _get helpers and cache the answer in fields, logging
 * failures and returning null. getAttributes turns the plugin properties into display attributes,
 * dropping those that the properties in m_finderProperties flag as hidden. convertToResult maps a
 * plugin object to a FinderResult typed "module:type". It takes a ready FinderResult, an
 * IPropertyBean, or a plain bean read through getters, declared fields and compiled accessor
 * expressions.
 */
package ch.dunes.vso.sdk;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.reflection.Reflector;
import ch.dunes.reflection.ReflectorException;
import ch.dunes.reflection.ReflectorNullException;
import ch.dunes.util.IPropertyBean;
import ch.dunes.util.NoSuchPropertyException;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.sdk.api.IDynamicFinder;
import ch.dunes.vso.sdk.api.SDKFinderProperty;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SDK Plugin API Dynamic Finder
 * 
 */
public class SDKDynamicFinder extends SDKFinder {

	protected static Logger log = LoggerFactory.getLogger(SDKDynamicFinder.class);
	
	/**
	 * Plugin properties cached by getProperties; they stay null, and so are asked again on the
	 * next call, when the adaptor gives none or the call fails.
	 */
	protected SDKFinderProperty[] sdkFinderProperties;
	/**
	 * Attributes built once by getAttributes; an empty array is cached too, so a type with no
	 * visible properties is not rebuilt.
	 */
	protected FinderAttribute[] finderAttributes;

	public SDKDynamicFinder(SDKModuleDescription module, String type, SDKDatasource datasource) {		
		super(module, type, datasource);
	}
	
	protected SDKDynamicFinder(SDKModuleDescription module, String type) {		
		super(module, type);
	}

	/**
	 * Asks the plugin only while idAccessor is null, so a null answer (adaptor not an
	 * IDynamicFinder) is asked again on every call. A failure is logged and null returned instead
	 * of thrown, so callers such as convertToResult must cope with a null accessor.
	 */
	@Override
	public String getIdAccessor() {
		try {
			if(idAccessor == null) {
				setIdAccessor(_getIdAccessor(getType()));
			}
			return idAccessor;
		} catch (SDKFinderException e) {
			log.error("getIdAccessor() --> ", e);
			return null;
		}
	}
	
	/**
	 * The cache keeps whatever the first call returned: after getProperties("A") fills it,
	 * getProperties("B") still returns the array for A.
	 */
	public SDKFinderProperty[] getProperties(String type) {
		try {
			if(sdkFinderProperties == null) {
				sdkFinderProperties = _getProperties(type);			
			}
			return sdkFinderProperties;
		} catch (SDKFinderException e) {
			log.error("getProperties() --> ", e);
			return null;
		}
	}
	
	@Override
	public FinderAttribute[] getAttributes() {
		try {
			if(finderAttributes == null) {			
				Vector<FinderAttribute> attributes = new Vector<FinderAttribute>();
				// Calls the plugin directly rather than through getProperties, so the
				// sdkFinderProperties cache is neither read nor filled here.
				SDKFinderProperty[] sdkFinderProperties = _getProperties(getType());
				
				// The plugin may provide no dynamic properties for this type
				if (sdkFinderProperties != null) {
					for (SDKFinderProperty property : sdkFinderProperties) {
						
						// Find if this properite has been defined as 'hidden' in the xml plugin
						boolean xmlPropertyHidden = false;
						// The loop does not stop at the first match: if two XML properties share
						// this name, the hidden flag of the last one decides. Plugin properties
						// with no XML counterpart stay visible.
						for (SDKFinderProperty xmlProperty : m_finderProperties) {
							if(property.getAttributeName().equals(xmlProperty.getAttributeName())) {
								xmlPropertyHidden = xmlProperty.isHidden();
							}
						}
						
						// If the property has not been flagged as hidden
						if(!xmlPropertyHidden) {
							FinderAttribute finderAtt = new FinderAttribute();
							finderAtt.setName(property.getAttributeName());
							finderAtt.setDisplayName(StringUtil.toTitleCase(property.getDisplayName()));
							finderAtt.setDescription(property.getDescription());
							finderAtt.setShowInDescription(property.isShowInDescription());
							finderAtt.setShowInTable(property.isShowInColumn());
							// Each attribute built here gets type 0.
							finderAtt.setType(0);
							if (property.getPossibleResultType() != null) {
								// A short type that the module has a finder for is replaced by
								// that finder's full type; an unknown type is passed through as
								// written.
								SDKFinder finder = this.getModule().getFinderWithType(
										property.getPossibleResultType());
								if (finder != null) {
									finderAtt.setPossibleResultType(finder
											.getFullType());
								} else {
									finderAtt.setPossibleResultType(property
											.getPossibleResultType());
								}
							}
							attributes.add(finderAtt);
						}
					}
				}
				// With no plugin properties, or all of them hidden, this is an empty array, not
				// null.
				finderAttributes = new FinderAttribute[attributes.size()];
				attributes.toArray(finderAttributes);
			}
			return finderAttributes;		
		} catch (SDKFinderException e) {
			log.error("getAttributes() --> ", e);
			return null;
		}
	}
	
	/**
	 * Returns null when the adaptor does not implement IDynamicFinder. Any exception, including
	 * one from getPluginAdaptor, becomes an SDKFinderException carrying only its text, not the
	 * exception as cause.
	 */
	public String _getIdAccessor(String type) throws SDKFinderException {
		try {
			if (!(datasource.getPluginAdaptor() instanceof IDynamicFinder)) {
				return null;
			}
			
			return ((IDynamicFinder) datasource.getPluginAdaptor()).getIdAccessor(type);
			
		} catch (Exception ex) {
			throw new SDKFinderException("Unable to execute 'getIdAccessor' for type : " + getType() + " : " + ex);
		}
	}
	
	/**
	 * Same contract as _getIdAccessor; a null list from the plugin gives null, and a non-null list
	 * is copied into a new array of the same size.
	 */
	public SDKFinderProperty[] _getProperties(String type) throws SDKFinderException {
		try {
			if (!(datasource.getPluginAdaptor() instanceof IDynamicFinder))
				return null;
			
			List<SDKFinderProperty> result = ((IDynamicFinder) datasource.getPluginAdaptor()).getProperties(type);
			if (result == null)
				return null;

			return result.toArray(new SDKFinderProperty[result.size()]); 
			
		} catch (Exception ex) {
			throw new SDKFinderException("Unable to execute 'getProperties' for type : " + getType() + " : " + ex);
		}
	}
		
	/**
	 * Tries three input shapes in order: an existing FinderResult, an IPropertyBean, then any
	 * other object read as a bean.
	 */
	@Override
	public FinderResult convertToResult(Object obj) throws SDKFinderException {
				
		if(obj instanceof FinderResult) {
			FinderResult other = (FinderResult)obj;
			// The incoming result keeps its id and properties but is retyped; with module "M" and
			// type "Host" the new type is "M:Host".
			String fullType = getModule().getModuleName() + ":" + getType();
			FinderResult result = new FinderResult(fullType, other.getId());
			result.getProperties().putAll(other.getProperties());
			return result;
		}
		
		// "PropertyBean" objects are also accepted
		// in our result
		if(obj instanceof IPropertyBean) {
			IPropertyBean propertyBean	= (IPropertyBean)obj;
			String fullType 			= getModule().getModuleName() + ":" + getType();
			FinderResult result;
			
			try {
				// The id is looked up with the accessor string as a property key, not by
				// evaluating a compiled expression.
				Object id = propertyBean.getProperty(getIdAccessor());
				if (id != null) {
					result = new FinderResult(fullType, id.toString());
				} else {
					String error = "convertToResult() --> Finder '"
							+ getFullType() + "' property ID '"
							+ getIdAccessor() + "' is null for the IPropertyBean '"
							+ propertyBean + "'";
					log.warn(error);
					throw new SDKFinderException(error);
				}
			} catch (NoSuchPropertyException e) {
				String error = "convertToResult() --> Finder '"
						+ getFullType() + "' unable to find the ID property '"
						+ getIdAccessor() + "' for the IPropertyBean '"
						+ propertyBean + "'";
				log.warn(error);
				throw new SDKFinderException(error);
			}
			
			// Add the IProperty Bean values to the Finder Result
			for (String key : propertyBean.getProperties().keySet()) {
				Object value = propertyBean.getProperties().get(key);
				// Set values are left out; a null value is stored as an empty string and anything
				// else as its toString text.
				if(!(value instanceof Set)){
					result.getProperties().setProperty(key, value != null ? value.toString() : "");
				}
			}
			
			return result;
		}
		
		try {
			String fullType = getModule().getModuleName() + ":" + getType();
			// A null obj fails here with a NullPointerException, which the outer catch turns into
			// an SDKFinderException.
			BeanInfo beanInfo = Introspector.getBeanInfo(obj.getClass());
			Object id = null;
			
			try {
				// idAccessorTree is the compiled id accessor kept by the parent class; without it
				// no id can be read, so conversion stops.
				if (idAccessorTree == null) {
					String error = "convertToResult() --> Finder '"
							+ getFullType() + "' id '" + getIdAccessor()
							+ "', unable to compile the expression";
					log.warn(error);
					throw new SDKFinderException(error);
				}

				id = Reflector.invokeExpressionOnTarget(
						idAccessorTree, obj);

				// Ensure we got a value from the Reflector
				if (id == null) {
					String error = "convertToResult() --> Finder '"
							+ getFullType() + "' id '" + getIdAccessor()
							+ "' is null for the Finder object '" + obj
							+ "'";
					log.warn(error);
					throw new SDKFinderException(error);
				}
			} catch (ReflectorException e) {
				String error = "convertToResult() --> Finder '"
						+ getFullType() + "' unable to invoke expression '"
						+ getIdAccessor() + "' on Finder object '" + obj
						+ "', reason '" + e.getMessage() + "'";
				log.warn(error);
				throw new SDKFinderException(error);
			}

			/* Error Checking ends here */

			FinderResult finderResult = new FinderResult(fullType, id.toString());

			// Now store all the SDKFinderProperties out
			SDKFinderProperty[] sdkFinderProperties = this.getProperties(getType());
			// If getProperties returned null there are no dynamic properties to store.
			for (int i = 0; sdkFinderProperties != null && i < sdkFinderProperties.length; i++) {
				SDKFinderProperty finderProperty = sdkFinderProperties[i];
				String beanProperty = finderProperty.getBeanProperty();
				String propertyAccessor = finderProperty.getPropertyAccessor();
				boolean found = false;
				Object returned = null;

				/* First try to find the bean property attribute: */
				if (beanProperty != null && !beanProperty.equals("")) {

					// Only a descriptor with the matching name and a read method counts; a
					// property with no getter falls through to the field lookup.
					PropertyDescriptor[] pDescs = beanInfo.getPropertyDescriptors();
					for (int i2 = 0; i2 < pDescs.length && !found; i2++) {
						PropertyDescriptor pDesc = pDescs[i2];
						if (pDesc.getName().equals(beanProperty) && pDesc.getReadMethod() != null) {
							found = true;
							
							// Invoke the method pDesc.getReadMethod()
							try {
								// The getter is called by name through the datasource's
								// SDKInvoker, with no arguments and the module's class loader,
								// rather than by invoking the Method directly.
								SDKInvoker sdkInvoker = datasource.getSDKInvoker(datasource, datasource.getInvokerMode().isDirectInvoker(), getModule().getClassLoader());
								returned = sdkInvoker.getInvoker().invoke(obj, pDesc.getReadMethod().getName(), noArgs, 0L);
							} catch (Exception e) {
								String error = "convertToResult() --> Finder '"
								+ getFullType() + "' : unable to invoke read method : '" + beanProperty + "'";
								log.warn(error);
								throw new SDKFinderException(error);
							}
						}
					}

					if (!found) {
						// This assumes the bean is a DUNES bean and that
						// the field
						// is not hidden beind a "_getXX()" method etc.
						try {
							// getDeclaredField searches only obj's own class, not its
							// superclasses, and field.get throws when the field is not accessible
							// from here, which ends the conversion with an error.
							Field field = obj.getClass().getDeclaredField(beanProperty);
							if (field != null) {
								found = true;
								try {
									returned = field.get(obj);
								} catch (Exception e) {
									String error = "convertToResult() --> Finder '"
										+ getFullType() + "' : unable to get field : '" + beanProperty + "'";
									log.warn(error);
									throw new SDKFinderException(error);
								}
							}
						} catch (NoSuchFieldException e) {
							// Nothing to do if the Field is not found
							IgnoredException.ignore(e);
						}
					}
				
					if (!found) {
						String error = "convertToResult() --> Finder '"
						+ getFullType() + "' : unable to find a getter method/attribute for property : '" + beanProperty + "'";
						log.warn(error);
						throw new SDKFinderException(error);
					}
				
				// else try to find the property accessor string
				} else if (propertyAccessor != null && !propertyAccessor.equals("")) {

					try {
						// The accessor tree is compiled per property outside this method; a null
						// tree means the expression could not be compiled.
						Object propertyAccessorTree = finderProperty.getPropertyAccessorTree();
						if (propertyAccessorTree == null) {
							String error = "convertToResult() --> Finder '"
									+ getFullType() + "' property-accessor '"
									+ propertyAccessor + "', unable to compile the expression";
							log.warn(error);
							throw new SDKFinderException(error);
						}

						// Invoke the value on the object.
						returned = Reflector.invokeExpressionOnTarget(propertyAccessorTree, obj);

					} catch (ReflectorException e) {

						// A ReflectorNullException is treated as an absent value, so the property
						// is simply left out instead of failing the conversion.
						if (e instanceof ReflectorNullException) {
							returned = null;
						} else {
							String error = "convertToResult() --> Finder '"
								+ getFullType() + "' : unable to invoke '" + propertyAccessor + "'";
							log.warn(error);
							throw new SDKFinderException(error);
						}
					}
				} else {

					String error = "convertToResult() --> Finder '"
							+ getFullType() + "' : no 'property-bean' or 'property-accessor' defined for finder property name : " + finderProperty.getAttributeName();
					log.warn(error);
					throw new SDKFinderException(error);
				}

				// Null values are not stored, so the result holds no key for them.
				if (returned != null) {
					String value = returned.toString();
					String key = finderProperty.getAttributeName();					
					finderResult.put(key, value);
				}
			}
			
			return finderResult;

		} catch (Exception e) {			
			String error = "convertToResult() --> Finder '"
				+ getFullType() + "' : unexpected error '" + e + "'";
			log.warn(error, e);
			throw new SDKFinderException(error);
		}
	}
	
}
