/*
 * Turns arbitrary objects into short display strings through a shared registry that maps classes
 * to Displayer strategies. The private constructor fills the registry once, and getSharedInfo is
 * the way to reach it; lookups pick a Displayer whose registered class is the object's class or a
 * supertype of it, and fall back to toString when none matches. Three Displayer kinds exist: one
 * calls a named no-argument method by reflection, one evaluates an expression through Reflector,
 * and one returns fixed text.
 */
package ch.dunes.model;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.dunes.PolicyGeneric;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.fileattachment.FileAttachment;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.ModuleInfo;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowItemCondition;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.reflection.Reflector;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The ModelObjectInfo class.
 * 
 */
public class ModelObjectInfo
{

    private static ModelObjectInfo s_shared;
    /**
     * Maps Class keys to Displayer values; it is public, so entries can be added from outside as
     * well as by the constructor's defaults.
     */
    public Hashtable m_map = new Hashtable();

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static ModelObjectInfo getSharedInfo()
    {
        if( s_shared == null )
        {
            s_shared = new ModelObjectInfo();
        }
        return s_shared;
    }

    private ModelObjectInfo()
    {
        // Most types show the result of getName; the rest use getTitle, getCommonName,
        // getDisplayName or getModuleName, and the two workflow item types prefix their text with
        // Condition or Item.
        registerDefaultDisplayerInfo( PolicyGeneric.class, new InvokationDisplayer( "getName" ) );
        registerDefaultDisplayerInfo( Workflow.class, new InvokationDisplayer( "getName" ) );
        registerDefaultDisplayerInfo( ch.dunes.model.pkg.Package.class, new InvokationDisplayer( "getName" ) );
        registerDefaultDisplayerInfo( Task.class, new InvokationDisplayer( "getName" ) );
        registerDefaultDisplayerInfo( WorkflowToken.class, new InvokationDisplayer( "getTitle" ) );
        registerDefaultDisplayerInfo( LdapElement.class, new InvokationDisplayer( "getCommonName" ) );
        registerDefaultDisplayerInfo( ScriptModule.class, new InvokationDisplayer( "getName" ) );
        registerDefaultDisplayerInfo( ScriptModuleCategory.class, new InvokationDisplayer( "getName" ) );
        registerDefaultDisplayerInfo( WorkflowItemCondition.class, new InvokationDisplayer(
            "getDisplayName", "Condition" ) );
        registerDefaultDisplayerInfo( WorkflowItemTask.class, new InvokationDisplayer(
            "getDisplayName", "Item" ) );
        registerDefaultDisplayerInfo( PolicyTemplateCategory.class, new InvokationDisplayer( "getName" ) );
        registerDefaultDisplayerInfo( WorkflowCategory.class, new InvokationDisplayer( "getName" ) );
        registerDefaultDisplayerInfo( ServerDunesObject.class, new InvokationDisplayer( "getDisplayName" ) );
        registerDefaultDisplayerInfo( ModuleInfo.class, new InvokationDisplayer( "getModuleName" ) );
        registerDefaultDisplayerInfo( FinderResult.class, new InvokationDisplayer( "getDisplayName" ) );
        registerDefaultDisplayerInfo( FileAttachment.class, new InvokationDisplayer( "getName" ) );
        registerDefaultDisplayerInfo( ConfigurationElementCategory.class, new InvokationDisplayer( "getName" ) );
        registerDefaultDisplayerInfo( ConfigurationElement.class, new InvokationDisplayer( "getName" ) );
        registerDefaultDisplayerInfo( ResourceElementCategory.class, new InvokationDisplayer( "getName" ) );
        registerDefaultDisplayerInfo( ResourceElement.class, new InvokationDisplayer( "getName" ) );
        registerDefaultDisplayerInfo( AuthorizationElement.class, new InvokationDisplayer( "getName" ) );
        registerDefaultDisplayerInfo( AuthorizationReference.class, new InvokationDisplayer( "getName" ) );
        // NullObject ignores its instance and always shows the fixed text Null element.
        registerDefaultDisplayerInfo( TypeConverter.NullObject.class, new StaticDisplayer( "Null element" ) );
    }

    public String getDisplayableTitle( Object obj )
    {
        if( obj == null )
        {
            return "Not set";
        }
        // Unlike getDisplayableName, this method does not special-case a NotFoundObject; it sends
        // it through the displayer lookup.
        Displayer d = getBestMatchingDisplayer( obj.getClass() );
        // A ScriptModule always gets a new expression displayer built from its category name and
        // its own name joined by a slash, which replaces whatever the registry matched.
        if( obj instanceof ScriptModule )
        {
            d = new OGNLDisplayer( "getScriptModuleCategory().getName()+\" / \"+getName()" );
        }
        if( d != null )
        {
            return d.getDisplayableName( obj );
        }
        return obj.toString();
    }

    public String getDisplayableName( Object obj )
    {
        if( obj == null )
        {
            return "Not set";
        }

        // check, if obj is a NotFoundObject
        if( obj instanceof NotFoundObject )
        {
            return "Not found";
        }

        Displayer d = getBestMatchingDisplayer( obj.getClass() );
        if( d != null )
        {
            return d.getDisplayableName( obj );
        }
        return obj.toString();
    }

    /**
     * Returns the first key, in the Hashtable's enumeration order, that is the given class or a
     * supertype of it; hashing sets that order, not registration, so this code does not decide
     * which displayer wins when several registered types match.
     */
    private Displayer getBestMatchingDisplayer( Class clazz )
    {
        Enumeration keys = m_map.keys();
        Class cl;
        while( keys.hasMoreElements() )
        {
            cl = (Class)keys.nextElement();
            if( cl.isAssignableFrom( clazz ) )
            {
                return (Displayer)m_map.get( cl );
            }
        }
        return null;
    }

    /**
     * A later registration for the same class replaces the earlier displayer.
     */
    private void registerDefaultDisplayerInfo( Class clazz, Displayer displayer )
    {
        m_map.put( clazz, displayer );
    }

    public interface Displayer
    {
        String getDisplayableName( Object obj );
    }

    /**
     * This is an inner, non-static class, so each instance belongs to a ModelObjectInfo and is
     * created through one, as the constructor and getDisplayableTitle do.
     */
    public class OGNLDisplayer
        implements Displayer
    {
        public String ognlString;

        public OGNLDisplayer( String expression )
        {
            ognlString = expression;
        }

        public String getDisplayableName( Object obj )
        {
            // __NULL__ covers a null argument; the public lookups never pass null, because they
            // answer Not set first.
            if( obj == null )
            {
                return "__NULL__";
            }
            String text = "";
            try
            {
                // If evaluation throws, or yields null so that toString fails, the caught
                // exception's text is returned instead of a name.
                text = Reflector.invokeExpressionOnTarget( ognlString, obj ).toString();
            }
            catch( Exception ex )
            {
                text = "" + ex.toString();
            }
            return text;
        }
    }

    public class InvokationDisplayer
        implements Displayer
    {
        public String methodName;
        public String base;

        public InvokationDisplayer( String methodName )
        {
            this.methodName = methodName;
        }

        public InvokationDisplayer( String methodName, String base )
        {
            this.methodName = methodName;
            this.base = base;
        }

        public String getDisplayableName( Object obj )
        {
            if( obj == null )
            {
                return "__NULL__";
            }
            String text = "";
            try
            {
                // getMethod finds only public no-parameter methods, inherited ones included; a
                // missing or failing method leaves the exception's text as the name.
                Method m = obj.getClass().getMethod( methodName, new Class[] {} );
                Object ret = m.invoke( obj, new Object[] {} );
                // A null return leaves the text empty rather than the string null.
                if( ret != null )
                {
                    text = ret.toString();
                }
            }
            catch( Exception ex )
            {
                text = "" + ex.toString();
            }
            // With a base, the result is base, colon, text: a condition whose getDisplayName
            // returns check shows as Condition:check, and a null name gives Condition:.
            if( base != null )
            {
                return base + ":" + text;
            }
            return text;
        }
    }

    public class StaticDisplayer
        implements Displayer
    {
        private String txt;

        public StaticDisplayer( String text )
        {
            txt = text;
        }

        /**
         * Returns the same text for every object, null included.
         */
        public String getDisplayableName( Object obj )
        {
            return txt;
        }
    }

}
