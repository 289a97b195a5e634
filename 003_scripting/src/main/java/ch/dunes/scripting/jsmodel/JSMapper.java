/*
 * Maps Java model and JDK objects to Rhino scriptable wrapper classes and makes those wrappers
 * available to scripts. loadMapper fills a table from Java class to wrapper class, plus a list of
 * standalone wrapper classes. defineInScope, also reached through defineTypesInScope, registers
 * every wrapper class in a Rhino scope. wrapObjectInScope finds the wrapper for an object's exact
 * class and builds an instance through that wrapper's static createInstance method. The table is
 * empty until loadMapper runs, so before then lookups return null and nothing is defined;
 * unloadMapper empties it again.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.login.ldap.LdapGroup;
import ch.dunes.login.ldap.LdapUser;
import ch.dunes.model.Attribute;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.client.LogQuery;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.dunes.ActionResult;
import ch.dunes.model.dunes.EncryptedString;
import ch.dunes.model.dunes.LogEvent;
import ch.dunes.model.dunes.Policy;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.tagging.TagQuery;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemCustomCondition;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemGenericCondition;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.workflow.WorkflowItemLink;
import ch.dunes.model.workflow.WorkflowItemSubElements;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.WorkflowItemWaitingEvent;
import ch.dunes.model.workflow.WorkflowItemWaitingTimer;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.scripting.event.JSEvent;
import ch.dunes.scripting.event.JSEventGauge;
import ch.dunes.scripting.event.JSEventSchedule;
import ch.dunes.scripting.event.JSEventTrigger;
import ch.dunes.scripting.event.PolicyEvent;
import ch.dunes.scripting.event.PolicyEventGauge;
import ch.dunes.scripting.event.PolicyEventSchedule;
import ch.dunes.scripting.event.PolicyEventTrigger;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.PluginTrigger;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSMapper
	implements ScriptingMapper
{
	/**
	 * Key is the Java class seen at runtime and value is the wrapper class defined in the scope.
	 * Hashtable rejects null keys and values, and put replaces an existing entry, so calling init
	 * again keeps one entry per key.
	 */
	private Hashtable<Class, Class> m_classTable = new Hashtable<Class, Class>();
	/**
	 * Wrapper classes that are defined in the scope but are never chosen for an existing Java
	 * object, because no Java class maps to them here.
	 */
	private Vector<Class> m_standAloneObjects = new Vector<Class>();
	protected Logger log = LoggerFactory.getLogger(getClass());

		// Private
	//
	private void init()
	{
		// Lookup uses the exact class name, so each concrete type that must be wrapped needs its
		// own entry; a subclass of a listed class is not matched through its parent.
		m_classTable.put(Policy.class, JSPolicy.class);
		m_classTable.put(PolicyTemplate.class, JSPolicyTemplate.class);
		m_classTable.put(PolicyTemplateCategory.class, JSPolicyTemplateCategory.class);

		m_classTable.put(WorkflowToken.class, JSWorkflowToken.class);
		m_classTable.put(WorkflowInput.class, JSWorkflowInput.class);
		m_classTable.put(Workflow.class, JSWorkflow.class);
		m_classTable.put(WorkflowCategory.class, JSWorkflowCategory.class);
		m_classTable.put(WorkflowItem.class, JSWorkflowItem.class);
		m_classTable.put(WorkflowItemTask.class, JSWorkflowItemTask.class);
		m_classTable.put(WorkflowItemCustomCondition.class, JSWorkflowItemCustomCondition.class);
		m_classTable.put(WorkflowItemGenericCondition.class, JSWorkflowItemGenericCondition.class);
		m_classTable.put(WorkflowItemEnd.class, JSWorkflowItemEnd.class);
		m_classTable.put(WorkflowItemLink.class, JSWorkflowItemLink.class);
		m_classTable.put(WorkflowItemSubElements.class, JSWorkflowItemSubElements.class);
		m_classTable.put(WorkflowItemInput.class,JSWorkflowItemInput.class);
		
		m_classTable.put(Task.class, JSTask.class);
		m_classTable.put(ScriptModule.class, JSScriptModule.class);
		m_classTable.put(ScriptModuleParameter.class, JSParameter.class);
		m_classTable.put(VersionHistoryItem.class, JSVersionHistoryItem.class);
		
		m_classTable.put(Attribute.class, JSAttribute.class);
		m_classTable.put(MimeAttachment.class, JSMimeAttachment.class);
		m_classTable.put(StringRepresentation.class, JSStringRepresentation.class);
		
		m_classTable.put(ConfigurationElement.class, JSConfigurationElement.class);
		m_classTable.put(ConfigurationElementCategory.class, JSConfigurationElementCategory.class);
		m_classTable.put(ResourceElement.class, JSResourceElement.class);
		m_classTable.put(ResourceElementCategory.class, JSResourceElementCategory.class);
		
		m_classTable.put(AuthorizationReference.class, JSAuthorizationReference.class);
		m_classTable.put(AuthorizationElement.class, JSAuthorizationElement.class);
		m_classTable.put(ch.dunes.model.pkg.Package.class, JSPackage.class);
		
		m_classTable.put(LogEvent.class, JSLogEvent.class);

		m_classTable.put(ActionResult.class, JSActionResult.class);
		m_classTable.put(ModuleInfo.class, JSSDKModuleDescription.class);
		m_classTable.put(SDKTypeDescription.class, JSSDKTypeDescription.class);
		
		m_classTable.put(TagQuery.class, JSTagQuery.class);

		m_classTable.put(File.class, JSFile.class);
		m_classTable.put(URL.class, JSUrl.class);
		m_classTable.put(Process.class, JSCommand.class);
		
		m_classTable.put(FileReader.class, JSFileReader.class);
		m_classTable.put(FileWriter.class, JSFileWriter.class);

		// Appended to a Vector, which keeps duplicates: unloadMapper does not clear this list, so
		// every later loadMapper adds the same three classes again.
		m_standAloneObjects.add(JSLogFileWriter.class);

		m_classTable.put(Iterator.class, JSIterator.class);

		// Two keys share JSProperties, so the values iterated in defineInScope contain it twice
		// and defineClass is called for it once per key.
		m_classTable.put(HashMap.class, JSProperties.class);
		m_classTable.put(Hashtable.class, JSProperties.class);
		
		m_classTable.put(UserToken.class, JSCredential.class);
		m_classTable.put(LdapGroup.class, JSLdapGroup.class);
		m_classTable.put(LdapUser.class, JSLdapUser.class);
		
		m_classTable.put(DunesQueryResult.class, JSQueryResult.class);
		m_classTable.put(LogQuery.class, JSLogQuery.class);
		
		m_classTable.put(FinderResult.class, JSFinderResult.class);
		m_classTable.put(NotFoundObject.class, JSNotFound.class);
		
		m_classTable.put(PolicyEvent.class, JSEvent.class);
		m_classTable.put(PolicyEventSchedule.class, JSEventSchedule.class);
		m_classTable.put(PolicyEventTrigger.class, JSEventTrigger.class);
		m_classTable.put(PolicyEventGauge.class, JSEventGauge.class);
		m_classTable.put(PluginTrigger.class, JSTrigger.class);
		
		m_classTable.put(EncryptedString.class, JSEncryptedString.class);
		
		m_standAloneObjects.add(JSFileHelper.class);
		m_standAloneObjects.add(JSZipWriter.class);
		
		m_classTable.put(WorkflowItemWaitingEvent.class, JSWorkflowItemWaitingEvent.class);
		m_classTable.put(WorkflowItemWaitingTimer.class, JSWorkflowItemWaitingTimer.class);
		
	}
	// Public
	//
	public Class scriptableClassForClass(Class javaClass)
	{
		Enumeration<Class>		keys;
		Class					clazz;

		keys = m_classTable.keys();

		while (keys.hasMoreElements())
		{
			clazz = keys.nextElement();
			if (clazz.getName().equals(javaClass.getName()))
			{
				return m_classTable.get(clazz);
			}
		}
		return null;
	}

	@Override
	public void defineTypesInScope(Scriptable scope)
	{
		// Types and instances are not kept apart here: both the mapped wrappers and the standalone
		// ones are registered by this call.
		defineInScope(scope);
	}

	@Override
	public void defineSingletonsInScope(Scriptable scope)
	{

	}

	@Override
	public void defineContributedObjectsInScope(Scriptable scope)
	{

	}

	@Override
	public void defineInScope(Scriptable scope)
	{
		Iterator<Class> 		keys;
		Class					clazz = null;
		Class standAlone;
		try
		{
			// Mapped wrappers are defined first and standalone ones after them; the order matters
			// only in that a failure stops the rest.
			keys = m_classTable.values().iterator();
			while (keys.hasNext())
			{
				clazz = keys.next();
				// The last argument seals the defined prototype and constructor, so scripts cannot
				// change them afterwards.
				ScriptableObject.defineClass(scope, clazz, true);
			}
			Iterator<Class> standAloneList=m_standAloneObjects.iterator();
			while (standAloneList.hasNext()){
				standAlone=standAloneList.next();
				ScriptableObject.defineClass(scope, standAlone, true);
			}
			
		} 
		catch (Exception ex)
		{
			log.error("Init JS Object ERROR : '" + clazz + "'");
			log.error("Cannot initialize", ex);
		}
	}

	@Override
	public void undefineInScope(Scriptable scope)
	{

	}

	@Override
	public Scriptable wrapObjectInScope(Scriptable scope, Object source)
	{
		// A null source throws a NullPointerException here, before any lookup.
		Class clazz = scriptableClassForClass(source.getClass());
		if (clazz != null)
		{
			ScriptableObject result = null;
			try
			{
				Class[] 	params = {Scriptable.class, Object.class};
				// Each wrapper is expected to declare a public createInstance taking a scope and
				// the wrapped object. Invoking with a null target works only if that method is
				// static.
				Method		method = clazz.getMethod("createInstance", params);
				Object[]	args = {scope, source};
				
				// Any failure here is logged and turned into a null return: no such method, an
				// instance method, an exception inside createInstance, or a result that is not a
				// ScriptableObject. Callers therefore get null both for an unmapped class and for
				// a failed wrap.
				result = (ScriptableObject) method.invoke(null, args);
				
			} 
			catch (Exception e)
			{
				log.error("ERROR : " + clazz,e);
				result = null;
			}
			return result;
		}
		return null;
	}

	@Override
	public void loadMapper()
	{
		log.info("Initialize Standard Scripting Objects");
		// Must run before defineInScope or wrapObjectInScope, because until then the table is
		// empty.
		init();
	}

	@Override
	public void unloadMapper()
	{
		log.info("Un-Initialize Standard Scripting Objects");
		// Only the class table is cleared; the standalone list keeps its entries, so defineInScope
		// after this still defines those classes.
		m_classTable.clear();
	}

}
