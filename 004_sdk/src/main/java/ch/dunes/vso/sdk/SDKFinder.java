/*
 * Resolves plugin objects of one type for an SDK module, by id, by query or through a named
 * relation. Each lookup gets the session's plugin factory invoker from the datasource, checks it
 * for a recorded error, calls the plugin and wraps failures in SDKFinderException. Results are
 * registered with the module under this finder, or under the relation's target finder, and for
 * Remote convertor contexts convertToResult turns them into FinderResult objects built from the id
 * expression and the declared finder properties. The pseudo relation CHILDREN fans out over the
 * relations listed in the inventory children. setMetricAccess must run before the timed lookups,
 * and a datasource must be present before any lookup.
 */
package ch.dunes.vso.sdk;

import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.sdk.FinderEvent;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKInitializationException;
import ch.dunes.model.sdk.SDKInventoryTab;
import ch.dunes.model.sdk.SDKRichFinderRuntimeException;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.reflection.Reflector;
import ch.dunes.reflection.ReflectorException;
import ch.dunes.reflection.ReflectorNullException;
import ch.dunes.util.IPropertyBean;
import ch.dunes.util.NoSuchPropertyException;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.api.QueryResult;
import ch.dunes.vso.sdk.api.SDKFinderProperty;
import ch.dunes.vso.sdk.api.query.QuerySpec;
import ch.dunes.vso.sdk.policy.SDKFinderEvent;
import ch.dunes.vso.sdk.xml.AlreadyExistsException;
import ch.dunes.vso.sdk.xml.SDKInventoryChildren;

import com.codahale.metrics.Timer;
import com.vmware.o11n.service.metrics.MetricAccess;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Represents an SDK Finder.
 *  
 */
public class SDKFinder {
	
    private static final Logger log = LoggerFactory.getLogger(SDKFinder.class); 

	/**
	 * Shared empty argument array, passed to the reflective no-argument getter calls in
	 * convertToResult.
	 */
	final protected static Object[] noArgs = new Object[0];
	/**
	 * Declared finder properties in insertion order. convertToResult fills FinderResult attributes
	 * in this order and getAttributes lists them the same way. addFinderProperty keeps attribute
	 * names unique.
	 */
	protected final List<SDKFinderProperty> m_finderProperties = new ArrayList<SDKFinderProperty>();
    /**
     * Declared relations. addFinderRelation does not check for duplicates, so getRelationWithName
     * returns the first case-insensitive match.
     */
    protected final List<SDKFinderRelation> m_finderRelations = new ArrayList<SDKFinderRelation>();
	private final SDKModuleDescription m_module;
	/**
	 * Notification events, exposed as model FinderEvent objects by getEvents and as the live list
	 * by getFinderEvents.
	 */
	private final List<SDKFinderEvent> m_events = new ArrayList<SDKFinderEvent>();
	private final List<SDKFinderSorting> m_defaultSortings = new ArrayList<SDKFinderSorting>();
	private final List<SDKInventoryTab> m_inventoryTabs = new ArrayList<SDKInventoryTab>();

	/**
	 * Supplies the per-session plugin factory invokers and the SDK invoker used to read bean
	 * properties. The two-argument constructor leaves it null until setDatasource is called.
	 */
	protected SDKDatasource datasource;

	/**
	 * Expression for reading an object's id. For IPropertyBean objects it is used as a plain
	 * property name; for other objects it is compiled into idAccessorTree.
	 */
	protected String idAccessor;
	/**
	 * fetchObject and findRelation start timers on this without a null check, so setMetricAccess
	 * must be called before either of them.
	 */
	private MetricAccess metricAccess;
	/**
	 * Metric name built lazily and cached by finderName.
	 */
	private String metricFinderName;

	/**
	 * Parsed form of idAccessor, built by compileIdAccessorTree. While it is null, converting
	 * plain objects fails with an SDKFinderException.
	 */
	protected Object idAccessorTree;

	private String dynamicParent;

	/**
	 * Builds a finder that is bound from the start to the datasource supplying its plugin
	 * invokers.
	 */
	public SDKFinder(SDKModuleDescription module, String type, SDKDatasource datasource) {
		m_module = module;
		m_type = type;
		this.datasource = datasource;
	}

	/**
	 * For subclasses that assign the datasource later through setDatasource. Until then, lookups
	 * and finderName have no datasource to use.
	 */
	protected SDKFinder(SDKModuleDescription module, String type) {
		m_module = module;
		m_type = type;
	}

	/**
	 * No-op hook in the base class; subclasses may override it.
	 */
	public void initialize() throws SDKInitializationException {
		
	}
	
	/**
	 * Empty in the base class; subclasses may override it.
	 */
	public synchronized void uninitailize() {
		
	}

	/**
	 * Returns the module.
	 * 
	 * @return SDKModuleDescription
	 */
	public SDKModuleDescription getModule() {
		return m_module;
	}
	
	/**
	 * Returns the type.
	 * 
	 * @return String
	 */
	public String getType() {
		return m_type;
	}
	
	/**
	 * Type name within the module. It is combined with the module name as module:type for full
	 * types, result ids and metric names.
	 */
	private final String m_type;

	/**
	 * @param desc
	 */
	public void setDescription(String desc) {
		m_description = desc;
	}

	/**
	 * @return String
	 */
	public String getIdAccessor() {
		return idAccessor;
	}

	/**
	 * @param idAccessor
	 */
	public void setIdAccessor(String idAccessor) {
		// Compiling here means convertToResult never parses the expression per object. A null
		// accessor skips compilation and leaves any earlier tree in place.
		this.idAccessor = idAccessor;
		if (idAccessor != null) {
			compileIdAccessorTree();
		}
	}

	public void setMetricAccess(MetricAccess metricAccess) {
		this.metricAccess = metricAccess;
	}
	
	/**
	 * A parse failure is only logged. idAccessorTree keeps its previous value, or null if there
	 * was none, and the problem surfaces later when convertToResult needs the id.
	 */
	protected void compileIdAccessorTree() {
		try {
			idAccessorTree = Reflector.parseExpression(idAccessor);
		} catch (ReflectorException e) {
			String error = "compileIdAccessorTree() --> Finder '" + getFullType() + "' id '" + idAccessor + "', unable to parse the expression";
			log.warn(error, e);
		}
	}
	
	/**
	 * @param id
	 * @return Object
	 */
	public Object findForId(SDKSession session, String id, ConvertorContext context) throws SDKFinderException {
		// Conversion happens before registration, so in Remote mode the registered class is that
		// of the converted FinderResult, not the plugin object's class. A null fetch returns null
		// without registering anything.
		Object obj = fetchObject(session, id);
		if (obj != null) {
			if (context.getMode() == ConvertorContext.Mode.Remote) {
				obj = convertToResult(obj);
			}
			getModule().registerCachedFinderForClass(obj.getClass(), this);
		}
		return obj;
	}

	public Object fetchObject(SDKSession session, String id) throws SDKFinderException {
		// The timer opens before any check and closes in the finally block, so failed lookups are
		// timed too.
		Timer.Context c = metricAccess.timeFinder(finderName()).time();
		try {
			SDKPluginFactoryInvoker ref = getPluginFactoryInvoker(session);
			// A missing invoker means the datasource has no plugin factory for the session. A
			// present invoker may still carry an initialization error, which is reported with its
			// original exception as cause.
			if (ref == null) {
				throw new SDKFinderException("SDK session '" + session + "' doesn't exists or was destroyed !");
			} else {
				if (ref.hasError()) {
					throw new SDKFinderException("Unable to perform operation 'find('" + m_type + "', '" + id + "')' on plugin '" + m_module.getModuleName() + "' reason : '" + ref.getErrorMessage() + "'", ref.getException());
				}
				try {
					return ref.fetchObject(m_type, id);
				} catch (InvocationTargetException ex) {
					Throwable ex2 = ex.getTargetException();
					String error = "Unable to perform operation 'find('" + m_type + "', '" + id + "')' on plugin '" + m_module.getModuleName() + "'" + " : " + ex2;
					logAndThrow(error, ex);
					return null;
				} catch (Exception e) {
					String error = "Unable to perform operation 'find('" + m_type + "', '" + id + "')' on plugin '" + m_module.getModuleName() + "'" + " : " + e;
					logAndThrow(error, e);
					return null;
				}
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Builds module[datasource]:type once and caches it, and the main datasource adds no bracket
	 * part. For module VC, datasource extra and type Host this gives VC[extra]:Host; with
	 * main-datasource it gives VC:Host.
	 */
	private String finderName() {
		if (metricFinderName == null) {
			String ds = datasource.getName();
			if ("main-datasource".equals(ds)) {
				ds = "";
			} else {
				ds = "[" + ds + "]";
			}

			metricFinderName = m_module.getModuleName() + ds + ":" + m_type;
		}
		return metricFinderName;
	}

	/**
	 * Fetches all objects matching the query, converting them for remote callers.
	 * 
	 * @param session
	 * @param query
	 * @param context
	 * @return QueryResult
	 */
	public QueryResult findAll(SDKSession session, String query, ConvertorContext context) throws SDKFinderException {

		QueryResult result = null;
		// A null result from the plugin becomes an empty QueryResult with a count of 0, so callers
		// never receive null.
		QueryResult primaryResult = fetchAll(session, query);

		if (primaryResult != null) {
			List elements = primaryResult.getElements();
			Vector newElements = new Vector();
			// A null element list is left untouched. Otherwise it is replaced by a new Vector
			// holding the elements in the same order, converted when the mode is Remote.
			if (elements != null) {
				for (Object element : elements) {
					// Unlike findForId, each element is registered under its plugin class before
					// it is converted.
					getModule().registerCachedFinderForClass(element.getClass(), this);
					if (context.getMode() == ConvertorContext.Mode.Remote) {
						element = convertToResult(element);
					}
					newElements.add(element);
				}
				primaryResult.setElements(newElements);
			}
			return primaryResult;
		} else {
			result = new QueryResult(new Vector(), 0L);
			return result;
		}
	}

	/**
	 * The SDKFinderExceptions thrown inside the try for a missing or failing invoker are also
	 * caught by the generic handler below and rethrown wrapped in a new SDKFinderException.
	 */
	public QueryResult fetchAll(SDKSession session, String query) throws SDKFinderException {
		try {
			SDKPluginFactoryInvoker ref = getPluginFactoryInvoker(session);
			if (ref == null) {
				throw new SDKFinderException("SDK session '" + session + "' doesn't exists, was destroyed, or is an internal user connection !");
			} else {
				if (ref.hasError()) {
					throw new SDKFinderException("Unable to perform operation 'fetchAll' on finder '" + getType() + "' reason : " + ref.getErrorMessage(), ref.getException());
				}
				return ref.fetchAll(m_type, query);
			}
		} catch (InvocationTargetException ex) {
			// Here the plugin's own exception, not the InvocationTargetException, becomes the
			// cause.
			Throwable ex2 = ex.getTargetException();
			String error = "Unable to execute 'fetchAll' for type : " + m_type + " : '" + ex2 + "'";
			logAndThrow(error, ex2);
			return null;
		} catch (Exception ex) {
			String error = "Unable to execute 'fetchAll' for type : " + m_type + " : '" + ex + "'";
			logAndThrow(error, ex);
			return null;
		}
	}

	/**
	 * @param session
	 * @param parentId
	 * @param relationName
	 * @param context 
	 * @return List
	 */
	public List findRelation(SDKSession session, String parentId, String relationName, ConvertorContext context) throws SDKFinderException {
		// Timed per finder and relation name. A CHILDREN fan-out counts as one measurement.
		Timer.Context c = metricAccess.timeFindRelation(finderName(), relationName).time();
		try {

			// special treatment for CHILDREN
			Vector result;
			// CHILDREN is matched case-sensitively here, while named relations are looked up
			// case-insensitively. Without inventory children the result is null, not an empty
			// list.
			if (relationName.equals("CHILDREN")) {
				if (inventoryChildren == null) {
					return null;
				} else {
					result = new Vector();

					Vector<String> relationNames = inventoryChildren.getRlinkedRelations();
					// Results of the linked relations are appended in the listed order, and
					// relations answering null are skipped. With linked relations a returning 2
					// items and b returning null, the result holds the 2 items of a.
					for (String rel : relationNames) {
						Vector tmp = _findRelation(session, parentId, rel, context);
						if (tmp != null) {
							result.addAll(tmp);
						}
					}
				}
			} else {
				result = _findRelation(session, parentId, relationName, context);
			}
			return result;
		} finally {
			c.close();
		}
	}

	/**
	 * For CHILDREN the linked relations are combined. Any Yes answers Yes at once; otherwise any
	 * Unknown gives Unknown, else No. An empty list or missing inventory children give No, and the
	 * answers No, Unknown, No combine to Unknown.
	 */
	public HasChildrenResult hasChildrenInRelation(SDKSession session, String parentId, String relationName ) throws SDKFinderException {
		HasChildrenResult result = HasChildrenResult.Unknown;
		boolean dunno = false;
		if ("CHILDREN".equals(relationName)){
			if (inventoryChildren == null) {
				return HasChildrenResult.No;
			} else {
				Vector<String> relationNames = inventoryChildren.getRlinkedRelations();
				for (String rel : relationNames) {
					HasChildrenResult partial = _hasChildrenInRelation(session, parentId, rel );
					if (partial == HasChildrenResult.Yes) {
						return HasChildrenResult.Yes;
					}

					if (partial == HasChildrenResult.Unknown) {
						dunno = true;
					}
				}

				return dunno ? HasChildrenResult.Unknown : HasChildrenResult.No;
			}
		} else {
			return _hasChildrenInRelation(session, parentId, relationName);
		}
	}

	/**
	 * Asks the plugin about a single relation. Session and invoker errors are caught by the
	 * generic handler and rethrown wrapped.
	 */
	public HasChildrenResult _hasChildrenInRelation(SDKSession session, String parentId, String relationName) throws SDKFinderException {
		try {
			SDKPluginFactoryInvoker ref = getPluginFactoryInvoker(session);
			if (ref == null) {
				throw new SDKFinderException("SDK session '" + session + "' doesn't exists or was destroyed !");
			} else {
				if (ref.hasError()) {
					throw new SDKFinderException("Unable to perform operation 'hasChildrenInRelation' on finder '" + getType() + "' reason : " + ref.getErrorMessage(), ref.getException());
				}
				return ref.hasChildrenInRelation(m_type, parentId, relationName);
			}
		} catch (InvocationTargetException ex) {
			Throwable ex2 = ex.getTargetException();
			String error = "Unable to execute 'hasChildrenInRelation' for type : " + m_type + " : " + ex2;
			logAndThrow(error, ex);
			return null;
		} catch (Exception ex) {
			String error = "Unable to execute 'hasChildrenInRelation' for type : " + m_type + " : " + ex;
			logAndThrow(error, ex);
			return null;
		}
	}

	/**
	 * Returning null for CHILDREN keeps a linked relation named CHILDREN from recursing, and
	 * findRelation skips the null.
	 */
	public Vector _findRelation(SDKSession session, String parentId, String relationName, ConvertorContext context) throws SDKFinderException {
		if (relationName.equals("CHILDREN")) { 
			return null;
		}
		// Fails before calling the plugin when the relation is not declared or when its target
		// type has no finder in the module.
		SDKFinderRelation finderRelation = getRelationWithName(relationName);
		if (finderRelation == null) {
			throw new SDKFinderException("Finder '" + getType() + "' no relation named '" + relationName + "' defined !");
		}
		String relationType = finderRelation.getType();
		SDKFinder relationFinder = m_module.getFinderWithType(relationType);
		if (relationFinder == null) {
			throw new SDKFinderException("Finder '" + getType() + ", unable to find relation finder '" + relationType + "' for relation named '" + relationName + "' defined !");
		}
		Vector result = null;
		List<Object> all = fetchRelation(session, parentId, relationName);
		if (all != null) {
			result = new Vector(all.size());
			// Elements belong to the relation's target type, so relationFinder registers and
			// converts them, not this finder. A single null element aborts the whole call.
			for (Object element : all) {
				if (element == null) {
					throw new SDKFinderException("_findRelation() --> Plugin return null objects");
				}
				getModule().registerCachedFinderForClass(element.getClass(), relationFinder);
				if (context.getMode() == ConvertorContext.Mode.Remote) {
					element = relationFinder.convertToResult(element);
				}
				result.add(element);
			}
		}
		return result;
	}

	/**
	 * Called on the source finder, so the plugin receives this finder's type as the parent type.
	 */
	public List<Object> fetchRelation(SDKSession session, String parentId, String relationName) throws SDKFinderException {
		try {
			SDKPluginFactoryInvoker ref = getPluginFactoryInvoker(session);
			if (ref == null) {
				throw new SDKFinderException("SDK session '" + session + "' doesn't exists or was destroyed !");
			} else {
				if (ref.hasError()) {
					throw new SDKFinderException("Unable to perform operation 'fetchRelation' on finder '" + getType() + "' reason : " + ref.getErrorMessage(), ref.getException());
				}
				return ref.fetchRelation(m_type, parentId, relationName);
			}
		} catch (InvocationTargetException ex) {
			Throwable ex2 = ex.getTargetException();
			// A rich runtime exception from the plugin is converted by its dedicated constructor
			// without being logged.
			if (ex2 instanceof SDKRichFinderRuntimeException) {
				throw new SDKFinderException((SDKRichFinderRuntimeException) ex2);
			}
			String error = "Unable to execute 'fetchRelation' for type : " + m_type + " : " + ex2;
			logAndThrow(error, ex);
			return null;
		} catch (SDKFinderException ex){
			throw ex;
		} catch (Exception ex) {
			String error = "Unable to execute 'fetchRelation' for type : " + m_type + " : " + ex;
			logAndThrow(error, ex);
			return null;
		}
	}

	/**
	 * @param obj
	 * @return FinderResult
	 */
	public FinderResult convertToResult(Object obj) throws SDKFinderException {
		// Three cases decide the conversion. An existing FinderResult is re-typed; an
		// IPropertyBean is read through its property map; any other object is read through the
		// compiled id expression and the declared finder properties. Null converts to null.
		if (obj == null) {
			return null;
		} else if (obj instanceof FinderResult) {
			FinderResult other = (FinderResult) obj;
			// The copy carries this finder's full type, so a result produced elsewhere keeps its
			// id and properties but reports this finder's module:type.
			String fullType = m_module.getModuleName() + ":" + m_type;
			FinderResult result = new FinderResult(fullType, other.getId());
			result.getProperties().putAll(other.getProperties());
			return result;
		} else if (obj instanceof IPropertyBean) {

			IPropertyBean propertyBean = (IPropertyBean) obj;
			String fullType = m_module.getModuleName() + ":" + m_type;
			FinderResult result;
			try {
				// The id accessor is used here as a plain property name, not as a compiled
				// expression.
				Object id = propertyBean.getProperty(getIdAccessor());
				if (id == null) {
					String error = "convertToResult() --> Finder '" + getFullType() + "' property ID '" + getIdAccessor() + "' is null for the IPropertyBean '" + propertyBean + "'";
					log.warn(error);
					throw new SDKFinderException(error);
				}
				result = new FinderResult(fullType, id.toString());
			} catch (NoSuchPropertyException e) {
				String error = "convertToResult() --> Finder '" + getFullType() + "' unable to find the ID property '" + getIdAccessor() + "' for the IPropertyBean '" + propertyBean + "'";
				log.warn(error);
				log.debug(error, e);
				throw new SDKFinderException(error);
			}
			// add properties
			for (Iterator i = ((IPropertyBean) obj).getProperties().keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				Object value = ((IPropertyBean) obj).getProperties().get(key);
				if (!(value instanceof Set)) {
					result.getProperties().setProperty(key, value != null ? value.toString() : "");
				}
			}
			return result;
		} else {
			try {
				String fullType = m_module.getModuleName() + ":" + m_type;
				// Bean introspection runs once per object and is reused for every declared
				// property.
				BeanInfo beanInfo = Introspector.getBeanInfo(obj.getClass());

				// get ID
				Object id = null;
				try {
					// Everything thrown in this branch, including these SDKFinderExceptions,
					// reaches the outer catch and is rethrown wrapped with an unexpected-error
					// message.
					if (idAccessorTree == null) {
						String error = "convertToResult() --> Finder '" + getFullType() + "' id '" + getIdAccessor() + "', unable to compile the expression";
						log.warn(error);
						throw new SDKFinderException(error);
					}
					id = Reflector.invokeExpressionOnTarget(idAccessorTree, obj);
					if (id == null) {
						String error = "convertToResult() --> Finder '" + getFullType() + "' id '" + getIdAccessor() + "' is null for the Finder object '" + obj + "'";
						log.warn(error);
						throw new SDKFinderException(error);
					}
				} catch (ReflectorException e) {
					String error = "convertToResult() --> Finder '" + getFullType() + "' unable to invoke expression '" + getIdAccessor() + "' on Finder object '" + obj + "', reason '" + e.getMessage()
							+ "'";
					log.warn(error, e);
					throw new SDKFinderException(error);
				}

				// create object
				FinderResult finderResult = new FinderResult(fullType, id.toString());

				// add properties
				Iterator iter = m_finderProperties.iterator();
				// Each declared property is resolved either from property-bean (a getter first,
				// then a declared field) or from property-accessor (a compiled expression).
				// property-bean wins when both are set.
				while (iter.hasNext()) {
					SDKFinderProperty finderProperty = (SDKFinderProperty) iter.next();
					String beanProperty = finderProperty.getBeanProperty();
					String propertyAccessor = finderProperty.getPropertyAccessor();
					boolean found = false;
					Object returned = null;

					// property-bean
					if (beanProperty != null && !beanProperty.equals("")) {
						// find an accessor for this bean property
						PropertyDescriptor[] pDescs = beanInfo.getPropertyDescriptors();
						// The loop stops at the first descriptor with the right name and a read
						// method. A write-only property falls through to the field lookup.
						for (int i = 0; i < pDescs.length && !found; i++) {
							PropertyDescriptor pDesc = pDescs[i];
							if (pDesc.getName().equals(beanProperty) && pDesc.getReadMethod() != null) {
								found = true;

								try {
									// The getter is called through the datasource's SDK invoker
									// with the module class loader, in the datasource's invoker
									// mode, rather than directly.
									SDKInvoker sdkInvoker = datasource.getSDKInvoker(datasource, datasource.getInvokerMode().isDirectInvoker(), getModule().getClassLoader());
									returned = sdkInvoker.getInvoker().invoke(obj, pDesc.getReadMethod().getName(), noArgs, 0L);
								} catch (Exception e) {
									if (e instanceof SDKRichFinderRuntimeException) {
										throw new SDKFinderException((SDKRichFinderRuntimeException) e);
									}

									String error = "convertToResult() --> Finder '" + getFullType() + "' : unable to invoke read method : '" + beanProperty + "'";
									logAndThrow(error, e);
								}
							}
						}

						// try a property
						if (!found) {
							try {
								// getDeclaredField throws NoSuchFieldException instead of
								// returning null, and it only sees fields declared on the object's
								// own class. Inherited fields therefore land in the catch below
								// and leave found false.
								Field field = obj.getClass().getDeclaredField(beanProperty);
								if (field != null) {
									found = true;
									try {
										// field.get throws IllegalAccessException unless the field
										// is accessible from this class. That failure is rethrown
										// rather than treated as not found.
										returned = field.get(obj);
									} catch (Exception e) {
										String error = "convertToResult() --> Finder '" + getFullType() + "' : unable to get field : '" + beanProperty + "'";
										logAndThrow(error, e);
									}
								}
							} catch (Exception e) {
								// any error here means that no such field are
								// found. So nothing to do here
								// just report it to log
								log.warn(e.getMessage(), e);
							}
						}

						// not found, throw an exception
						if (!found) {
							String error = "convertToResult() --> Finder '" + getFullType() + "' : unable to find a getter method/attribute for property : '" + beanProperty + "'";
							log.warn(error);
							throw new SDKFinderException(error);
						}
					} else {
						// property-accessor
						if (propertyAccessor == null || propertyAccessor.equals("")) {
							String error = "convertToResult() --> Finder '" + getFullType() + "' : no 'property-bean' or 'property-accessor' defined for finder property name : " + finderProperty.getAttributeName();
							log.warn(error);
							throw new SDKFinderException(error);
						}

						// execute the expression
						try {
							Object propertyAccessorTree = finderProperty.getPropertyAccessorTree();
							if (propertyAccessorTree == null) {
								String error = "convertToResult() --> Finder '" + getFullType() + "' property-accessor '" + propertyAccessor + "', unable to compile the expression";
								log.warn(error);
								throw new SDKFinderException(error);
							}
							returned = Reflector.invokeExpressionOnTarget(propertyAccessorTree, obj);
						} catch (ReflectorException e) {
							// A ReflectorNullException is treated as a null value, so the property
							// is left out. Other reflection errors fail the conversion.
							if (e instanceof ReflectorNullException) {
								returned = null;
							} else {
								String error = "convertToResult() --> Finder '" + getFullType() + "' : unable to invoke '" + propertyAccessor + "'";
								logAndThrow(error, e);
							}
						}
					}

					// record the property
					if (returned != null) {
						String value = formatAttributeValue(returned);
						String key = finderProperty.getAttributeName();
						finderResult.put(key, value);
					}
				}

				// return
				return finderResult;
			} catch (Exception e) {
				String error = "convertToResult() --> Finder '" + getFullType() + "' : unexpected error '" + e + "'";
				logAndThrow(error, e);
				return null;
			}
		}
	}

	/**
	 * Calendar values are written through Date.toString, and every other value uses its own
	 * toString. The only caller passes non-null values.
	 */
	private String formatAttributeValue(Object value) {
		if (value instanceof Calendar) {
			return ((Calendar) value).getTime().toString();
		} else {
			return value.toString();
		}
	}

	/**
	 * @return String
	 */
	public String getDescription() {
		return m_description;
	}

	/**
	 * @param description
	 */
	public void setMescription(String description) {
		m_description = description;
	}

	/**
	 * @return String
	 */
	public String getDisplayName() {
		return m_displayName;
	}

	/**
	 * @param name
	 */
	public void setDisplayName(String name) {
		m_displayName = name;
	}

	/**
	 * @param name
	 * @return SDKFinderProperty
	 */
	public SDKFinderProperty getSDKPropertyWithName(String name) {
		// Exact, case-sensitive match on the attribute name; null when no such property is
		// declared.
		Iterator iter = m_finderProperties.iterator();
		while (iter.hasNext()) {
			SDKFinderProperty fa = (SDKFinderProperty) iter.next();
			if (fa.getAttributeName().equals(name)) {
				return fa;
			}
		}
		return null;
	}

	/**
	 * @param property
	 */
	public void addFinderProperty(SDKFinderProperty property) throws AlreadyExistsException {
		// Rejects a second property with the same attribute name, which keeps
		// getSDKPropertyWithName unambiguous.
		SDKFinderProperty already = getSDKPropertyWithName(property.getAttributeName());
		if (already == null) {
			m_finderProperties.add(property);
		} else {
			throw new AlreadyExistsException(property.getAttributeName());
		}
	}

	/**
	 * @return Collection
	 */
	public Collection<SDKFinderProperty> getFinderProperties() {
		// Returns the live internal list, so changes made through it affect the finder.
		return m_finderProperties;
	}

	/**
	 * Method getAttributes.
	 * @return FinderAttribute[]
	 */
	public FinderAttribute[] getAttributes() {
		// Hidden properties are left out, but every relation is listed. Properties come first with
		// type 0, relations follow with type 1.
		Vector<FinderAttribute> attributes = new Vector<FinderAttribute>();
		int i = 0;

		// properties
		Iterator iter = m_finderProperties.iterator();
		while (iter.hasNext()) {
			SDKFinderProperty sdkFa = (SDKFinderProperty) iter.next();
			if (!sdkFa.isHidden()) {
				FinderAttribute fa = new FinderAttribute();
				fa.setName(sdkFa.getAttributeName());
				fa.setDisplayName(sdkFa.getDisplayName());
				fa.setDescription(sdkFa.getDescription());
				fa.setShowInDescription(sdkFa.isShowInDescription());
				fa.setShowInTable(sdkFa.isShowInColumn());
				fa.setType(0);
				// A possible result type that names a finder of this module becomes that finder's
				// full module:type; otherwise the raw value is kept.
				if (sdkFa.getPossibleResultType() != null) {
					SDKFinder finder = m_module.getFinderWithType(sdkFa.getPossibleResultType());
					if (finder != null) {
						fa.setPossibleResultType(finder.getFullType());
					} else {
						fa.setPossibleResultType(sdkFa.getPossibleResultType());
					}
				}
				attributes.add(fa);
			}
			i++;
		}

		// relations
		iter = m_finderRelations.iterator();
		while (iter.hasNext()) {
			SDKFinderRelation sdkFr = (SDKFinderRelation) iter.next();
			FinderAttribute fa = new FinderAttribute();
			fa.setName(sdkFr.getName());
			fa.setDisplayName(sdkFr.getDisplayName());
			// Relation types are qualified with this module's name without checking that a finder
			// exists for them.
			fa.setRelationType(m_module.getModuleName() + ":" + sdkFr.getType());
			fa.setShowInDescription(sdkFr.isShowInDescription());
			fa.setType(1);
			attributes.add(fa);
			i++;
		}

		// return
		FinderAttribute[] result = new FinderAttribute[attributes.size()];
		return attributes.toArray(result);
	}

	private String m_description;
	/**
	 * @param img
	 */
	public void setImageResourceName(String img) {
		m_imageResourceName = img;
	}

	private String m_displayName;
	private String m_imageResourceName;
	/**
	 * @return byte[]
	 */
	public byte[] getImageData() {
		// Dynamic finders first try the module's resource element data and fall back to ordinary
		// resource data when that is null. Without an image name the result is null.
		if (m_imageResourceName != null) {
			if (isDynamic()) {
				byte[] resourceElementData = m_module.getResourceElementData(m_imageResourceName);	
				
				if (resourceElementData != null) {
					return resourceElementData;
				}
			}
			
			return m_module.getResourceData(m_imageResourceName);
		} else {
			return null;
		}
	}

	/**
	 * Returns the linkedScriptClass.
	 * 
	 * @return String
	 */
	public String getLinkedScriptClass() {
		return m_linkedScriptClass;
	}

	/**
	 * Sets the linkedScriptClass.
	 * 
	 * @param scriptClass
	 *            The linkedScriptClass to set
	 */
	public void setLinkedScriptClass(String scriptClass) {
		m_linkedScriptClass = scriptClass;
	}

	/**
	 * Creates a plugin notification handler for the given session.
	 * 
	 * @param session
	 * @return IPluginNotificationHandler
	 */
	protected IPluginNotificationHandler createPluginNotificationHandler(SDKSession session) {
		// The module creates the notification handler for the session; this method only delegates.
		return m_module.createPluginNotificationHandler(session);
	}

	private String m_linkedScriptClass;

	/**
	 * @param elm
	 * @param att
	 * @throws SAXException
	 *             Override this method in order to add your own XML Data.
	 */
	public void processStartElement(String elm, Attributes att) throws SAXException {
	}

	/**
	 * @param elm
	 * @throws SAXException
	 *             Override this method in order to add your own XML Data.
	 */
	public void processEndElement(String elm) throws SAXException {
	}

	/**
	 * @param parm1
	 * @param parm2
	 * @param parm3
	 * @throws SAXException
	 *             Override this method in order to add your own XML Data.
	 */
	public void characters(char[] parm1, int parm2, int parm3) throws SAXException {
	}

	/**
	 * @return String
	 */
	public String getKind() {
		// Base finders report the kind Object.
		return "Object";
	}

	/**
	 * @param session
	 * @return SDKPluginFactoryInvoker
	 */
	protected SDKPluginFactoryInvoker getPluginFactoryInvoker(SDKSession session) {
		// Every plugin call in this class obtains its invoker here. Null means the datasource has
		// no plugin factory for the session.
		return datasource.getPluginFactoryInvoker(session);
	}

	// ///////////////////// RELATIONS
	protected void setDatasource(SDKDatasource datasource) {
		this.datasource = datasource;
	}

	protected SDKDatasource getDatasource() {
		return this.datasource;
	}

	/**
	 * @param relation
	 */
	public void addFinderRelation(SDKFinderRelation relation) {
		m_finderRelations.add(relation);
	}

	/**
	 * @param name
	 * @return SDKFinderRelation
	 */
	public SDKFinderRelation getRelationWithName(String name) {
		// Case-insensitive match; the first declared relation with the name wins.
		for (SDKFinderRelation fr : m_finderRelations) {
			if (fr.getName().equalsIgnoreCase(name)) {
				return fr;
			}
		}
		return null;
	}

	/**
	 * @return Collection
	 */
	public Collection<SDKFinderRelation> getFinderRelations() {
		return m_finderRelations;
	}

	/**
	 * Method getRelations.
	 * @return SDKTypeRelation[]
	 */
	public SDKTypeRelation[] getRelations() {
		// Lists every relation with its unqualified type, whereas getAttributes prefixes relation
		// types with the module name.
		Vector<SDKTypeRelation> relations = new Vector<SDKTypeRelation>();
		int i = 0;
		Iterator<SDKFinderRelation> iter = m_finderRelations.iterator();
		while (iter.hasNext()) {
			SDKFinderRelation sdkRelation = iter.next();
			SDKTypeRelation rel = new SDKTypeRelation(sdkRelation.getName(), sdkRelation.getType(), sdkRelation.getDisplayName());
			relations.add(rel);
			i++;
		}
		SDKTypeRelation[] result = new SDKTypeRelation[relations.size()];
		return relations.toArray(result);
	}

	public String getFullType() {
		// The same module:type form used in FinderResult ids and in error messages.
		return m_module.getModuleName() + ":" + getType();
	}

	/**
	 * Names the relations whose results make up the CHILDREN pseudo relation; when null, CHILDREN
	 * yields null or No.
	 */
	private SDKInventoryChildren inventoryChildren;

	public SDKInventoryChildren getInventoryChildren() {
		return inventoryChildren;
	}

	public void setInventoryChildren(SDKInventoryChildren inventoryChildren) {
		this.inventoryChildren = inventoryChildren;
	}

	private String associatedJavaClassName;

	public String getAssociatedJavaClassName() {
		return this.associatedJavaClassName;
	}

	public void setAssociatedJavaClassName(String associatedJavaClassName) {
		this.associatedJavaClassName = associatedJavaClassName;
	}

	// --------------------- EVENTS (for notifications)
	/**
	 * @param finderEvent
	 */
	public void addEvent(SDKFinderEvent finderEvent) {
		m_events.add(finderEvent);
	}

	/**
	 * Method getFinderEvents.
	 * @return List
	 */
	public List<SDKFinderEvent> getFinderEvents() {
		return m_events;
	}

	/**
	 * Method getEvents.
	 * @return FinderEvent[]
	 */
	public FinderEvent[] getEvents() {
		// Builds a fresh FinderEvent from each registered event, in order.
		Vector<FinderEvent> events = new Vector<FinderEvent>();
		int i = 0;
		Iterator iter = m_events.iterator();
		while (iter.hasNext()) {
			SDKFinderEvent sdkEvent = (SDKFinderEvent) iter.next();
			FinderEvent fe = sdkEvent.createFinderEvent();
			events.add(fe);
			i++;
		}
		FinderEvent[] result = new FinderEvent[events.size()];
		return events.toArray(result);
	}

	/**
	 * Method executePluginCommand.
	 * @param session
	 * @param cmd
	 * @throws SDKFinderException
	 * @throws PluginExecutionException 
	 */
	public void executePluginCommand(SDKSession session, String cmd) throws SDKFinderException, PluginExecutionException {
		// A PluginExecutionException from the plugin command propagates unwrapped. Only a missing
		// invoker or one with a recorded error becomes an SDKFinderException.
		SDKPluginFactoryInvoker ref = getPluginFactoryInvoker(session);
		if (ref != null) {
			if (ref.hasError()) {
				throw new SDKFinderException("Unable to perform operation 'executePluginCommand' on finder '" + getType() + "' reason : " + ref.getErrorMessage(), ref.getException());
			} else {
				ref.executePluginCommand(cmd);
			}
		} else {
			throw new SDKFinderException("SDK session '" + session + "' doesn't exists or was destroyed !");
		}
	}

	/**
	 * Returns null instead of throwing when the session has no invoker. The invoker's recorded
	 * error is not checked here.
	 */
	public IPluginFactory getPluginFactoryForSession(SDKSession session) {
		SDKPluginFactoryInvoker ref = getPluginFactoryInvoker(session);
		if (ref != null) {
			return ref.getPluginFactory();
		}
		return null;
	}

	// ----------------------- Hidden Finder
	private boolean m_hidden;

	public void setHidden(boolean hidden) {
		m_hidden = hidden;
	}

	public boolean isHidden() {
		return m_hidden;
	}

	// ------------------ Default sortings
	/**
	 * @param sorting
	 */
	public void addFinderSorting(SDKFinderSorting sorting) {
		m_defaultSortings.add(sorting);
	}

	/**
	 * @return List
	 */
	public List<SDKFinderSorting> getDefaultSortings() {
		return m_defaultSortings;
	}

	// ------------------- Inventory Tabs
	/**
	 * @param tab
	 */
	public void addInventoryTab(SDKInventoryTab tab) {
		m_inventoryTabs.add(tab);
	}

	/**
	 * @return List
	 */
	public List<SDKInventoryTab> getInventoryTabs() {
		return m_inventoryTabs;
	}

	/**
	 * Unlike the lookups, a missing session is only logged as a warning and the call returns
	 * normally.
	 */
	public void invalidateForId(SDKSession session, String id) throws SDKFinderException {
		SDKPluginFactoryInvoker ref = getPluginFactoryInvoker(session);
		if (ref != null) {
			if (ref.hasError()) {
				throw new SDKFinderException("Unable to perform operation 'invalidateForId('" + m_type + "', '" + id + "')' on plugin '" + m_module.getModuleName() + "' reason : '" + ref.getErrorMessage() + "'", ref.getException());
			} else {
				try {
					ref.invalidate(m_type, id);
				} catch (Exception e) {
					String error = "Unable to perform operation 'invalidateForId('" + m_type + "', '" + id + "')' on plugin '" + m_module.getModuleName() + "' reason : '" + e.getMessage() + "'";
					logAndThrow(error, e);
				}
			}
		} else {
			log.warn("Trying to invalidateForId on non-existing SDK Session. SDK session with id:[" + session + "], doesn't exists or was destroyed !");
		}
	}

	/**
	 * As in invalidateForId, a missing session only logs a warning. Runtime exceptions from
	 * invalidateAll itself propagate without wrapping.
	 */
	public void invalidateAll(SDKSession session) throws SDKFinderException {
		SDKPluginFactoryInvoker ref = getPluginFactoryInvoker(session);
		if (ref != null) {
			if (ref.hasError()) {
				throw new SDKFinderException("Unable to perform operation 'invalidateAll' on finder '" + getType() + "' reason : " + ref.getErrorMessage(), ref.getException());
			} else {
				ref.invalidateAll();
			}
		} else {
			log.warn("Trying to invalidateAll on non-existing SDK Session. SDK session with id:[" + session + "], doesn't exists or was destroyed !");
		}
	}

	private String externalUrl;

	public String getExternalUrl() {
		return externalUrl;
	}

	public void setExternalUrl(String externalUrl) {
		this.externalUrl = externalUrl;
	}

	// Converts every element of the list to a FinderResult, in place
	public List convertToResults(List result) throws SDKFinderException {
		// The list is locked while it is converted, so code synchronizing on the same list never
		// sees it half converted. Elements are replaced by index, so the list must support set. A
		// null list is returned as null.
		if (result != null) {
			synchronized (result) {
				for (int i = 0; i < result.size(); i++) {
					Object fr = convertToResult(result.get(i));
					result.set(i, fr);
				}
			}
		}
		return result;
	}

	// ////////////////////////// intermediary interfaces
	public boolean acceptsType(String type) {
		// Case-insensitive, like getRelationWithName.
		return m_type.equalsIgnoreCase(type);
	}

	public SDKFinder getByType(String type) {
		// The base finder serves one type, so it returns itself for any requested type.
		return this;
	}

	public void setDynamicParent(String parentType) {
		this.dynamicParent = parentType;
	}

	public String getDynamicParent() {
		return this.dynamicParent;
	}

	private boolean dynamic;

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	/**
	 * Package-private; getImageData uses it to choose where the image comes from.
	 */
	boolean isDynamic() {
		return dynamic;
	}

	/**
	 * Removes every relation whose name matches exactly, case-sensitively, unlike the
	 * case-insensitive lookup in getRelationWithName.
	 */
	public void removeRelation(String relName) {
		Iterator<SDKFinderRelation> iterator = m_finderRelations.iterator();
		while (iterator.hasNext()) {
			SDKFinderRelation rel = iterator.next();
			if (rel.getName().equals(relName)) {
				iterator.remove();
			}
		}
	}

	/**
	 * Always throws after logging, so the trailing return null statements in callers are never
	 * reached.
	 */
	private void logAndThrow(String error, Throwable e) throws SDKFinderException {
		log.warn(error, e);
		throw new SDKFinderException(error, e);
	}

	/**
	 * Same as the three-argument findForId, but passes the query spec to the plugin and goes
	 * through the untimed fetchObject overload.
	 */
	public Object findForId(SDKSession session, String id, QuerySpec qs, ConvertorContext context) throws SDKFinderException {
		Object obj = fetchObject(session, id, qs);
		if (obj != null) {
			if (context.getMode() == ConvertorContext.Mode.Remote) {
				obj = convertToResult(obj);
			}
			getModule().registerCachedFinderForClass(obj.getClass(), this);
		}
		return obj;
	}

	/**
	 * Same checks as fetchObject, but without a metric timer. The invoker checks sit outside the
	 * try, so their exceptions are not wrapped.
	 */
	public Object fetchObject(SDKSession session, String id, QuerySpec qs) throws SDKFinderException {
		SDKPluginFactoryInvoker ref = getPluginFactoryInvoker(session);
		if (ref != null) {
			if (ref.hasError()) {
				throw new SDKFinderException("Unable to perform operation 'find('" + m_type + "', '" + id + "')' on plugin '" + m_module.getModuleName() + "' reason : '" + ref.getErrorMessage() + "'", ref.getException());
			}
			try {
				return ref.fetchObject(m_type, id, qs);
			} catch (InvocationTargetException ex) {
				Throwable ex2 = ex.getTargetException();
				String error = "Unable to perform operation 'find('" + m_type + "', '" + id + "')' on plugin '" + m_module.getModuleName() + "'" + " : " + ex2;
				logAndThrow(error, ex);
				return null;
			} catch (Exception e) {
				String error = "Unable to perform operation 'find('" + m_type + "', '" + id + "')' on plugin '" + m_module.getModuleName() + "'" + " : " + e;
				logAndThrow(error, e);
				return null;
			}
		} else {
			throw new SDKFinderException("SDK session '" + session + "' doesn't exists or was destroyed !");
		}
	}

	/**
	 * Same flow as findAll, with the query spec passed on to fetchAll. A null plugin result still
	 * becomes an empty QueryResult with count 0.
	 */
	public QueryResult findAll(SDKSession session, String query, QuerySpec qs, ConvertorContext context) throws SDKFinderException {

		QueryResult result = null;
		QueryResult primaryResult = fetchAll(session, query, qs);

		if (primaryResult != null) {
			List elements = primaryResult.getElements();
			Vector newElements = new Vector();
			if (elements != null) {
				for (Object element : elements) {
					getModule().registerCachedFinderForClass(element.getClass(), this);
					if (context.getMode() == ConvertorContext.Mode.Remote) {
						element = convertToResult(element);
					}
					newElements.add(element);
				}
				primaryResult.setElements(newElements);
			}
			return primaryResult;
		} else {
			result = new QueryResult(new Vector(), 0L);
			return result;
		}
	}

	/**
	 * Mirrors the fetchAll overload without a query spec, including attaching the plugin's own
	 * exception as cause for reflective failures.
	 */
	public QueryResult fetchAll(SDKSession session, String query, QuerySpec qs) throws SDKFinderException {
		try {
			SDKPluginFactoryInvoker ref = getPluginFactoryInvoker(session);
			if (ref == null) {
				throw new SDKFinderException("SDK session '" + session + "' doesn't exists, was destroyed, or is an internal user connection !");
			} else {
				if (ref.hasError()) {
					throw new SDKFinderException("Unable to perform operation 'fetchAll' on finder '" + getType() + "' reason : " + ref.getErrorMessage(), ref.getException());
				}
				return ref.fetchAll(m_type, query, qs);
			}
		} catch (InvocationTargetException ex) {
			Throwable ex2 = ex.getTargetException();
			String error = "Unable to execute 'fetchAll' for type : " + m_type + " : " + ex2;
			logAndThrow(error, ex2);
			return null;
		} catch (Exception ex) {
			String error = "Unable to execute 'fetchAll' for type : " + m_type + " : " + ex;
			logAndThrow(error, ex);
			return null;
		}
	}
	
	/**
	 * Applies the same combination rule as the overload without a query spec: Yes wins, then
	 * Unknown, else No.
	 */
	public HasChildrenResult hasChildrenInRelation(SDKSession session, String parentId, String relationName, QuerySpec qs) throws SDKFinderException {
		HasChildrenResult result = HasChildrenResult.Unknown;
		boolean dunno = false;
		if ("CHILDREN".equals(relationName)){
			if (inventoryChildren == null) {
				return HasChildrenResult.No;
			} else {
				Vector<String> relationNames = inventoryChildren.getRlinkedRelations();
				for (String rel : relationNames) {
					HasChildrenResult partial = _hasChildrenInRelation(session, parentId, rel, qs );
					if (partial == HasChildrenResult.Yes) {
						return HasChildrenResult.Yes;
					}

					if (partial == HasChildrenResult.Unknown) {
						dunno = true;
					}
				}

				return dunno ? HasChildrenResult.Unknown : HasChildrenResult.No;
			}
		} else {
			return _hasChildrenInRelation(session, parentId, relationName, qs);
		}
	}

	public HasChildrenResult _hasChildrenInRelation(SDKSession session, String parentId, String relationName, QuerySpec qs) throws SDKFinderException {
		try {
			SDKPluginFactoryInvoker ref = getPluginFactoryInvoker(session);
			if (ref == null) {
				throw new SDKFinderException("SDK session '" + session + "' doesn't exists or was destroyed !");
			} else {
				if (ref.hasError()) {
					throw new SDKFinderException("Unable to perform operation 'hasChildrenInRelation' on finder '" + getType() + "' reason : " + ref.getErrorMessage(), ref.getException());
				}
				return ref.hasChildrenInRelation(m_type, parentId, relationName, qs);
			}
		} catch (InvocationTargetException ex) {
			Throwable ex2 = ex.getTargetException();
			String error = "Unable to execute 'hasChildrenInRelation' for type : " + m_type + " : " + ex2;
			logAndThrow(error, ex);
			return null;
		} catch (Exception ex) {
			String error = "Unable to execute 'hasChildrenInRelation' for type : " + m_type + " : " + ex;
			logAndThrow(error, ex);
			return null;
		}
	}

	/**
	 * Unlike the overload without a query spec, this path starts no metric timer.
	 */
	public List findRelation(SDKSession session, String parentId, String relationName, QuerySpec qs, ConvertorContext context) throws SDKFinderException {
		// special treatment for CHILDREN
		Vector result;
		if (relationName.equals("CHILDREN")) {
			if (inventoryChildren == null) {
				return null;
			} else {
				result = new Vector();

				Vector<String> relationNames = inventoryChildren.getRlinkedRelations();
				for (String rel : relationNames) {
					Vector tmp = _findRelation(session, parentId, rel, qs, context);
					if (tmp != null) {
						result.addAll(tmp);
					}
				}
			}
		} else {
			result = _findRelation(session, parentId, relationName, qs, context);
		}
		return result;
	}

	/**
	 * Mirrors _findRelation, passing the query spec on to fetchRelation.
	 */
	public Vector _findRelation(SDKSession session, String parentId, String relationName, QuerySpec qs, ConvertorContext context) throws SDKFinderException {
		if (relationName.equals("CHILDREN")) { 
			return null;
		}
		SDKFinderRelation finderRelation = getRelationWithName(relationName);
		if (finderRelation == null) {
			throw new SDKFinderException("Finder '" + getType() + "' no relation named '" + relationName + "' defined !");
		}
		String relationType = finderRelation.getType();
		SDKFinder relationFinder = m_module.getFinderWithType(relationType);
		if (relationFinder == null) {
			throw new SDKFinderException("Finder '" + getType() + ", unable to find relation finder '" + relationType + "' for relation named '" + relationName + "' defined !");
		}
		Vector result = null;
		List<Object> all = fetchRelation(session, parentId, relationName, qs);
		if (all != null) {
			result = new Vector(all.size());
			for (Object element : all) {
				if (element == null) {
					throw new SDKFinderException("_findRelation() --> Plugin return null objects");
				}
				getModule().registerCachedFinderForClass(element.getClass(), relationFinder);
				if (context.getMode() == ConvertorContext.Mode.Remote) {
					element = relationFinder.convertToResult(element);
				}
				result.add(element);
			}
		}
		return result;
	}

	/**
	 * Mirrors fetchRelation, passing the query spec through to the plugin.
	 */
	public List<Object> fetchRelation(SDKSession session, String parentId, String relationName, QuerySpec qs) throws SDKFinderException {
		try {
			SDKPluginFactoryInvoker ref = getPluginFactoryInvoker(session);
			if (ref == null) {
				throw new SDKFinderException("SDK session '" + session + "' doesn't exists or was destroyed !");
			} else {
				if (ref.hasError()) {
					throw new SDKFinderException("Unable to perform operation 'fetchRelation' on finder '" + getType() + "' reason : " + ref.getErrorMessage(), ref.getException());
				}
				return ref.fetchRelation(m_type, parentId, relationName, qs);
			}
		} catch (InvocationTargetException ex) {
			Throwable ex2 = ex.getTargetException();
			if (ex2 instanceof SDKRichFinderRuntimeException) {
				throw new SDKFinderException((SDKRichFinderRuntimeException) ex2);
			}
			String error = "Unable to execute 'fetchRelation' for type : " + m_type + " : " + ex2;
			logAndThrow(error, ex);
			return null;
		} catch (SDKFinderException ex){
			throw ex;
		} catch (Exception ex) {
			String error = "Unable to execute 'fetchRelation' for type : " + m_type + " : " + ex;
			logAndThrow(error, ex);
			return null;
		}
	}
}
