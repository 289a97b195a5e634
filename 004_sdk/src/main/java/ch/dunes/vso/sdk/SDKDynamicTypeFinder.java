/*
 * Serves one concrete type under a parent SDKDynamicTypesFinder, whose datasource, inventory
 * children and finder relations it takes over when built. The id accessor and property list are
 * asked per type from the plugin adaptor when it implements IDynamicFinder and cached in fields,
 * with failures logged and null returned. getAttributes builds visible attributes from those
 * properties and falls back to the parent's attributes when the plugin gives none. convertToResult
 * produces FinderResults whose type has three parts, "module:type:subtype", the subtype taken from
 * the incoming result, the property bean or the object's class.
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
 * Finder for one specific type of a parent finder that covers more than one type.
 * The parent is the finder declared by the <finder> tag.
 * 
 */
public class SDKDynamicTypeFinder extends SDKFinder {

	protected static final Logger log = LoggerFactory.getLogger(SDKDynamicTypeFinder.class);
	
	/**
	 * Source of the attributes used when the plugin lists no properties for this type.
	 */
	private SDKDynamicTypesFinder parent;
	protected SDKFinderProperty[] sdkFinderProperties;
	protected FinderAttribute[] finderAttributes;

	/**
	 * super is called without a datasource, so it is set from the parent before anything asks the
	 * plugin adaptor through it. Relations are added one at a time to this finder rather than by
	 * assigning the parent's list.
	 */
	public SDKDynamicTypeFinder(SDKDynamicTypesFinder parent, SDKModuleDescription module, String type) {		
		super(module, type);
		
		// The parent finder contains the correct values for Datasource, inventory children
		// and finder relationships
		this.parent = parent;
		setDatasource(parent.getDatasource());
		setInventoryChildren(parent.getInventoryChildren());
		for (SDKFinderRelation rel : parent.getFinderRelations())
			addFinderRelation(rel);
	}

	/**
	 * Cached in idAccessor; while the plugin answers null the adaptor is asked again on each call.
	 * Errors are logged and give null, not an exception.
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
	 * The first call fills the cache for the type passed then; later calls return that array for
	 * any type.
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
	
	// Falls back to the parent's attributes when the plugin
	// provides no properties for this type
	@Override
	public FinderAttribute[] getAttributes() {
		
		// A cached array, even an empty one, is returned at once; null means not built yet or an
		// earlier failure.
		if (finderAttributes != null)
			return finderAttributes;
		
		try {
			
			Vector<FinderAttribute> attributes = new Vector<FinderAttribute>();
			// Goes to the plugin directly, bypassing the sdkFinderProperties cache.
			SDKFinderProperty[] sdkFinderProperties = _getProperties(getType());
			
			// The parent's attributes become this finder's cache; if the parent returns null the
			// cache stays null and the next call tries again.
			if (sdkFinderProperties == null)
				return finderAttributes = parent.getAttributes();
			
			for (SDKFinderProperty property : sdkFinderProperties) {
				
				// Find if this properite has been defined as 'hidden' in the xml plugin
				boolean xmlPropertyHidden = false;
				// No break: when several XML properties share the name, the last one's hidden flag
				// wins; names missing from the XML stay visible.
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
						// A type known to the module becomes that finder's full type; otherwise
						// the string is kept as the plugin gave it.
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
			// If every property is hidden this is an empty array, which is cached.
			finderAttributes = new FinderAttribute[attributes.size()];
			attributes.toArray(finderAttributes);
		} catch (SDKFinderException e) {
			// Only _getProperties throws here, before finderAttributes is set, so the method then
			// returns null and the next call retries.
			log.error("getAttributes() --> ", e);
		}
		return finderAttributes;		
	}

	@Override
	public FinderResult convertToResult(Object obj) throws SDKFinderException
	{
		// A null object gives a null result instead of an error.
		if (obj == null)
			return null;

		if(obj instanceof FinderResult) {
			FinderResult other = (FinderResult)obj;
			// The third part is the incoming result's own type; module "M", type "Vm" and result
			// type "Linux" give "M:Vm:Linux".
			String fullType = getModule().getModuleName() + ":" + getType() + ":" + other.getType();
			FinderResult result = new FinderResult(fullType, other.getId());
			result.getProperties().putAll(other.getProperties());
			return result;
		}
		
		// "PropertyBean" objects are also accepted
		// in our result
		if(obj instanceof IPropertyBean) {
			IPropertyBean propertyBean	= (IPropertyBean)obj;
			// Here the third part is the bean's getType value.
			String fullType 			= getModule().getModuleName() + ":" + getType() + ":" + propertyBean.getType();
			FinderResult result;
			
			try {
				// The id is read as a bean property named by the accessor string, not by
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
				// Set values are skipped, null values become an empty string and others their
				// toString text.
				if(!(value instanceof Set)){
					result.getProperties().setProperty(key, value != null ? value.toString() : "");
				}
			}
			
			return result;
		}
		
		try {
			// For a plain object the third part is the class's simple name: an instance of a class
			// named Disk under module "M" and type "Vm" gives "M:Vm:Disk".
			String fullType = getModule().getModuleName() + ":" + getType() + ":" + obj.getClass().getSimpleName();
			BeanInfo beanInfo = Introspector.getBeanInfo(obj.getClass());
			Object id = null;
			
			try {
				// idAccessorTree, kept by the parent class, is the compiled id accessor; without
				// it the id cannot be read.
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
			for (int j = 0; sdkFinderProperties != null && j < sdkFinderProperties.length; j++) {
				SDKFinderProperty finderProperty = sdkFinderProperties[j];
				String beanProperty = finderProperty.getBeanProperty();
				String propertyAccessor = finderProperty.getPropertyAccessor();
				boolean found = false;
				Object returned = null;

				/* First try to find the bean property attribute: */
				if (beanProperty != null && !beanProperty.equals("")) {

					PropertyDescriptor[] pDescs = beanInfo.getPropertyDescriptors();
					// Stops at the first descriptor with the wanted name and a read method; a
					// property with no getter falls through to the field lookup.
					for (int i2 = 0; i2 < pDescs.length && !found; i2++) {
						PropertyDescriptor pDesc = pDescs[i2];
						if (pDesc.getName().equals(beanProperty) && pDesc.getReadMethod() != null) {
							found = true;
							
							// Invoke the method pDesc.getReadMethod()
							try {
								// The getter runs by name through the datasource's SDKInvoker,
								// with no arguments and the module's class loader, not by calling
								// the Method directly.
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
							// Only fields declared on obj's own class are searched, and field.get
							// fails if the field is not accessible here, ending the conversion.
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
				
					// Neither a getter nor a declared field matched, so the property cannot be
					// read.
					if (!found) {
						String error = "convertToResult() --> Finder '"
						+ getFullType() + "' : unable to find a getter method/attribute for property : '" + beanProperty + "'";
						log.warn(error);
						throw new SDKFinderException(error);
					}
				
				// else try to find the property accessor string
				} else if (propertyAccessor != null && !propertyAccessor.equals("")) {

					try {
						// The accessor is compiled per property outside this method; null means it
						// could not be compiled.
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
						// is left out rather than failing.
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

				// Null values leave no key in the result.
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

	/**
	 * Null when the adaptor is not an IDynamicFinder; any exception becomes an SDKFinderException
	 * holding only its text, with no cause attached.
	 */
	private String _getIdAccessor(String type) throws SDKFinderException {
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
	 * Copies the plugin's list into an array; null when the adaptor is not an IDynamicFinder or
	 * the plugin returns null, with errors wrapped as in _getIdAccessor.
	 */
	private SDKFinderProperty[] _getProperties(String type) throws SDKFinderException {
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

}
