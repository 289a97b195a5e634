package ch.dunes.model;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IDunesObjectFinder;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.ScriptModuleHelper;
import ch.dunes.model.fileattachment.FileAttachment;
import ch.dunes.model.fileattachment.IFileAttachmentFactory;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.task.ITaskFactory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.workflow.IWorkflowFactory;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and the class keeps no mutable state, so callers can use the methods from
 * any context without creating an instance.
 */
@SuppressWarnings("unchecked")
public class URIGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(URIGenerator.class);
    
	
	/** The protocol. */
	public static final String PROTOCOL = "dunes";

	/** The dunes provider host */
	public static final String DUNES_PROVIDER = "service.dunes.ch";

	/** The vmware.com provider host */
	public static final String VMWARE_PROVIDER = "service.vmware.com";

	/** The microsoft.com provider host */
	public static final String MICROSOFT_PROVIDER = "service.micrososft.com";
	
	/** The custom sdk object name */
	public static final String SDK_OBJECT = "CustomSDKObject";

	/**
	 * Creates the uri for a custom sdk object.
	 * 
	 * @param customType
	 *            the custom type
	 * @param id
	 *            the id
	 * @return the uRI
	 */
	public static URI toUri(String customType, String id) {
		StringBuffer uri = new StringBuffer(PROTOCOL + "://");
		uri.append(DUNES_PROVIDER + "/" + SDK_OBJECT);
		appendAttribute(uri, "id", id);
		appendAttribute(uri, "dunesName", customType);
		// If parsing fails, the exception is logged and null is returned instead of thrown, so
		// callers must handle a null URI.
		URI result = null;
		try {
			result = new URI(uri.toString());
		} catch (MalformedURIException e) {
			LOGGER.error(e.getMessage(), e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Creates the uri for script module.
	 * 
	 * @param id
	 *            the id
	 * @param scriptModuleName
	 *            the script module name
	 * @param scriptModuleCategoryName
	 *            the script module category name
	 * @return the uRI
	 */
	public static URI createUriForScriptModule(String id, String scriptModuleName, String scriptModuleCategoryName) {
		// Uses the path name "Action" rather than "ScriptModule", and fromUri accepts both names;
		// the category name is stored so the module can later be looked up by category plus name.
		StringBuffer uri = new StringBuffer(PROTOCOL + "://");
		uri.append(DUNES_PROVIDER + "/" + "Action");
		URIGenerator.appendAttribute(uri, "id", id);
		URIGenerator.appendAttribute(uri, "dunesName", "Action");
		URIGenerator.appendAttribute(uri, "name", scriptModuleName);
		URIGenerator.appendAttribute(uri, "category", scriptModuleCategoryName);

		URI result = null;
		try {
			result = new URI(uri.toString());
		} catch (MalformedURIException e) {
			LOGGER.error(e.getMessage(), e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uri object name to dunes name.
	 * 
	 * @param uriObjectName
	 *            the uri object name
	 * @return the string
	 */
	public static String uriObjectNameToDunesName(String uriObjectName) {

		// Only these two aliases are translated and any other name is returned unchanged; a null
		// argument throws NullPointerException.
		if (uriObjectName.equals("Action"))
			return "ScriptModule";
		if (uriObjectName.equals("Module"))
			return "ScriptModuleCategory";
		return uriObjectName;
	}

	
	/**
	 * To uri.
	 * 
	 * @param obj
	 *            the obj
	 * @return the uRI
	 * @throws UnsupportedEncodingException
	 *             the unsupported encoding exception
	 */
	public static URI toUri(Object obj) throws UnsupportedEncodingException {
		StringBuffer uri = new StringBuffer(PROTOCOL + "://");
		// Script modules are delegated, and that call dereferences getScriptModuleCategory(), so a
		// module without a category throws NullPointerException here.
		if (obj instanceof ScriptModule) {
			return createUriForScriptModule(((ScriptModule) obj).getId(), ((ScriptModule) obj).getName(), ((ScriptModule) obj).getScriptModuleCategory().getName());
		} else if (obj instanceof ch.dunes.model.pkg.Package)  {
			uri.append(DUNES_PROVIDER + "/" + ((ch.dunes.model.pkg.Package) obj).getDunesObjectName());
			URIGenerator.appendAttribute(uri, "id", ((ch.dunes.model.pkg.Package) obj).getId());
			URIGenerator.appendAttribute(uri, "dunesName", ((ch.dunes.model.pkg.Package) obj).getDunesObjectName());
			URIGenerator.appendAttribute(uri, "name", ((ch.dunes.model.pkg.Package) obj).getName());
		} else if (obj instanceof ScriptModuleCategory) {
			// Categories are written with the alias "Module" in both the path and dunesName,
			// matching the name fromUri accepts.
			uri.append(DUNES_PROVIDER + "/" + "Module");
			URIGenerator.appendAttribute(uri, "id", ((ScriptModuleCategory) obj).getId());
			URIGenerator.appendAttribute(uri, "dunesName", "Module");
			URIGenerator.appendAttribute(uri, "name", ((ScriptModuleCategory) obj).getName());
		} else if (obj instanceof FinderResult) {
			// Finder results share the CustomSDKObject path, and their type goes into dunesName;
			// fromUri reads it back through getDunesObjectName for the SDK lookup.
			uri.append(DUNES_PROVIDER + "/" + SDK_OBJECT);
			URIGenerator.appendAttribute(uri, "id", ((FinderResult) obj).getId());
			URIGenerator.appendAttribute(uri, "dunesName", ((FinderResult) obj).getType());
		} else if (obj instanceof FileAttachment)  {
			uri.append(DUNES_PROVIDER + "/" + ((FileAttachment) obj).getDunesObjectName());
			URIGenerator.appendAttribute(uri, "id", ((FileAttachment) obj).getId());
			URIGenerator.appendAttribute(uri, "mimetype", ((FileAttachment) obj).getMimeType());
			URIGenerator.appendAttribute(uri, "name", ((FileAttachment) obj).getName());
		} else if (obj instanceof ch.dunes.model.dunes.DunesObject)  {
			uri.append(DUNES_PROVIDER + "/" + ((ch.dunes.model.dunes.DunesObject) obj).getDunesObjectName());
			URIGenerator.appendAttribute(uri, "id", ((ch.dunes.model.dunes.DunesObject) obj).getId());
			URIGenerator.appendAttribute(uri, "dunesName", ((ch.dunes.model.dunes.DunesObject) obj).getDunesObjectName());
		} else if (obj == null) {
			return null;
		} else {
			// Any unrecognised, non-null type is rejected with this checked exception.
			throw new UnsupportedEncodingException("Cannot create URI");
		}

		URI result = null;
		try {
			result = new URI(uri.toString());
		} catch (MalformedURIException e) {
			LOGGER.error(e.getMessage(), e);
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * From uri.
	 * 
	 * @param uri
	 *            the uri
	 * @param factory
	 *            the factory
	 * @param context
	 *            the convertor context
	 * @return the object
	 * @throws RemoteException
	 *             the remote exception
	 * @throws DunesServerException
	 *             the dunes server exception
	 */
	public static Object fromUri(URI uri, IObjectFactory factory, ConvertorContext context) throws RemoteException, DunesServerException {

		// The id is read before the factory check, so a null uri throws NullPointerException
		// before the factory is validated.
		String id = uri.getId();
		
		if (factory == null) {
			throw new NullPointerException("Factory is null");
		}

		// Each branch returns only when the factory implements the needed interface; otherwise
		// control falls through to the DunesServerException at the end.
		if (uri.getServiceName().equals("Task")) {
			String provider = uri.getURI().getHost();
			// Tasks are resolved only when the host is the dunes provider; a Task URI with any
			// other host reaches the final exception.
			if (provider.equals(DUNES_PROVIDER) && factory instanceof ITaskFactory) {
				return ((ITaskFactory) factory).getTaskForId(id);
			}

		} else if (uri.getServiceName().equals("Policy")) {
			if (factory instanceof IDunesObjectFinder) {
				return ((IDunesObjectFinder) factory).getPolicyForId(id);
			}

		} else if (uri.getServiceName().equals("PolicyTemplate")) {
			if (factory instanceof IDunesObjectFinder) {
				return ((IDunesObjectFinder) factory).getPolicyTemplateForId(id);
			}

		} else if (uri.getServiceName().equals("ScriptModule") || uri.getServiceName().equals("Action")) {
			if (factory instanceof IDunesObjectFinder) {
				String name = uri.getQuery().get("name");
				String categoryName = uri.getQuery().get("category");
				ScriptModule sm = (ScriptModule) ScriptModuleHelper.findScriptModule((IDunesObjectFinder) factory, categoryName, name);
				return sm;
			}

		} else if (uri.getServiceName().equals("Package")) {
			// Packages are looked up by their name attribute alone.
			if (factory instanceof IDunesObjectFinder) {
				String name = uri.getQuery().get("name");
				ch.dunes.model.pkg.Package pkg = ((IDunesObjectFinder) factory).getPackageForName(name);
				return pkg;
			}

		} else if (uri.getServiceName().equals("ScriptModuleCategory") || uri.getServiceName().equals("Module")) {
			// Categories are resolved by the query's name attribute, matching what toUri writes
			// for them.
			if (factory instanceof IDunesObjectFinder) {
				String categoryName = uri.getQuery().get("name");
				ScriptModuleCategory category = ((IDunesObjectFinder) factory).getScriptModuleCategoryForName(categoryName);
				return category;
			}

		} else if (uri.getServiceName().equals("Workflow")) {
			if (factory instanceof IDunesObjectFinder) {
				return ((IDunesObjectFinder) factory).getWorkflowForId(id);
			}

		} else if (uri.getServiceName().equals("WorkflowToken")) {
			if (factory instanceof IDunesObjectFinder) {
				return ((IDunesObjectFinder) factory).getWorkflowTokenForId(id);
			}

		} else if (uri.getServiceName().equals("WorkflowInput") && factory instanceof IWorkflowFactory) {
			return ((IWorkflowFactory) factory).getWorkflowInputForId(id);
		} else if (uri.getServiceName().equals("ResourceElement")) {
			if (factory instanceof IDunesObjectFinder) {
				return ((IDunesObjectFinder) factory).getResourceElementForId(id);
			}
		
		} else if (uri.getServiceName().equals("ConfigurationElement")) {
				if (factory instanceof IDunesObjectFinder) {
					return ((IDunesObjectFinder) factory).getConfigurationElementForId(id);
				}
			
		} else if (uri.getServiceName().equals("LogEvent")) {
			if (factory instanceof VSOFactoryClient) {
				return ((VSOFactoryClient) factory).getLogFactory().getLogEventForId(id);
			}

		} else if (uri.getServiceName().equals(SDK_OBJECT)) {
			// Both SDK exceptions are rethrown as DunesServerException with a message, and the
			// original is passed to IgnoredException rather than chained as the cause.
			if (factory instanceof IDunesObjectFinder) {
				
				String type = uri.getDunesObjectName();
				try {
					return ((IDunesObjectFinder) factory).findForId(type, id, context);
				} catch (SDKNoSuchTypeException e) {
					IgnoredException.ignore("Chained exception", e);
					throw new DunesServerException("Unknown type : " + type);
				} catch (SDKFinderException e) {
					IgnoredException.ignore("Chained exception", e);
					throw new DunesServerException("Unable to find object : " + e.getMessage());
				}
			}
			
				
		} else if (uri.getServiceName().equals("FileAttachment")) {
			if (factory instanceof IFileAttachmentFactory) {
				return ((IFileAttachmentFactory) factory).getFileAttachment(id);
			}
			

		} else {
			// This is the fallback for any other service name: it queries that type for an equal
			// id, with a limit of 1. A result is returned only when the total count is exactly 1,
			// so zero or several matches yield null rather than an exception.
			if (factory instanceof IDunesObjectFinder) {
				DunesQuery query = new DunesQuery(new QueryExpressionEqual("id", id), 1);
				DunesQueryResult result = ((IDunesObjectFinder) factory).findForQuery(uri.getServiceName(), query);
				if (result != null && result.getTotalCount() == 1) {
					return result.getElements().get(0);
				}
				return null;
			}
		}

		throw new DunesServerException("Cannot fetch object from uri : " + uri);

	}

	/**
	 * Append attribute to the uri base.
	 * 
	 * @param base
	 *            the base
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public static void appendAttribute(StringBuffer base, String key, String value) {
		// "%" must be escaped first; otherwise the "%" introduced by later replacements would be
		// escaped again. For example, "a b%" becomes "a b%25" and then "a%20b%25", whereas running
		// this step last would turn "%20" into "%2520". A null value throws NullPointerException.
		value = value.replaceAll("%", "%25");
		value = value.replaceAll(" ", "%20");
		value = value.replaceAll("=", "%3D");
		value = value.replaceAll(",", "%2C");

		value = value.replaceAll("&", "%26");
		value = value.replaceAll("<", "%3C");
		value = value.replaceAll(">", "%3E");
		// The patterns are regular expressions, so metacharacters such as backslash, braces, pipe,
		// caret, brackets and dollar are escaped in the pattern. None of the replacement strings
		// contains "$" or "\", so each is inserted literally.
		value = value.replaceAll("\\\\", "%5C");
		value = value.replaceAll("#", "%23");
		value = value.replaceAll("\\{", "%7B");
		value = value.replaceAll("\\}", "%7D");
		value = value.replaceAll("\\|", "%7C");
		value = value.replaceAll("\\^", "%5E");
		value = value.replaceAll("~", "%7E");
		value = value.replaceAll("\\[", "%5B");
		value = value.replaceAll("\\]", "%5D");
		value = value.replaceAll("`", "%60");
		value = value.replaceAll(";", "%3B");
		value = value.replaceAll("\\$", "%24");

		// The first attribute opens the query with "?" and later ones use "&"; each value is
		// wrapped in single quotes. The check covers the whole buffer, so a "?" already in the
		// base also switches to "&".
		if (base.indexOf("?") == -1) {
			base.append("?" + key + "='" + value + "'");
		} else {
			base.append("&" + key + "='" + value + "'");
		}
	}

	/**
	 * Prints the URI for a sample custom SDK type and id, exercising toUri(String, String) and
	 * appendAttribute.
	 */
	public static void main(String[] args){
		System.out.println("URI : " + toUri("T-System:OS", "win2003"));
	}
}
