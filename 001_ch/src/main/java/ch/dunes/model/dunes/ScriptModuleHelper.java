/*
 * Builds and parses the XML form of script module parameters, copies script modules together with
 * their version histories, splits dotted names, checks name clashes within a category and collects
 * the composite types a module uses. Loading the class registers server object classes with the
 * shared TypeConverter under their type names, and init() lets callers force that loading.
 * Parameter XML written by getXmlStringForParameters is read back by getXmlParameterFromString
 * through the private ParameterReader, which numbers parameters by their order in the document.
 * All members are static and the class cannot be instantiated.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.task.Task;
import ch.dunes.model.type.Type;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.CollectionCopyHelper;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;
import ch.dunes.util.xml.BasicXmlReader;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Helper class for the dunes model.
 */
public class ScriptModuleHelper
{
	
    // Predefined types
    public static final String TYPE_TASK = "Task";
    public static final String TYPE_POLICY = "Policy";
    public static final String TYPE_WORKFLOW = "Workflow";
    public static final String TYPE_ACTION = "Action";
    public static final String TYPE_MODULE = "Module";
    public static final String TYPE_VOID = "void";    
	
	/**
	 * Runs once, when the class is loaded, and maps each type name to its class for URI
	 * conversion. The block repeats the literals of the TYPE_ constants instead of using them, so
	 * renaming a constant leaves its registration unchanged.
	 */
	static
	{
		// register the server object types for URI conversion
		TypeConverter.getSharedConverter().registerForURIConversion("Task", Task.class);
		TypeConverter.getSharedConverter().registerForURIConversion("Policy", Policy.class);
		TypeConverter.getSharedConverter().registerForURIConversion("Workflow", Workflow.class);
		TypeConverter.getSharedConverter().registerForURIConversion("Module", ScriptModuleCategory.class);
		TypeConverter.getSharedConverter().registerForURIConversion("Action", ScriptModule.class);
		TypeConverter.getSharedConverter().registerForURIConversion("WorkflowCategory", WorkflowCategory.class);
		TypeConverter.getSharedConverter().registerForURIConversion("PolicyTemplate", PolicyTemplate.class);
		TypeConverter.getSharedConverter().registerForURIConversion("PolicyTemplateCategory", PolicyTemplateCategory.class);
		TypeConverter.getSharedConverter().registerForURIConversion("Package", ch.dunes.model.pkg.Package.class);
		TypeConverter.getSharedConverter().registerForURIConversion("WorkflowToken", WorkflowToken.class);
		TypeConverter.getSharedConverter().registerForURIConversion("WorkflowInput", WorkflowInput.class);
		TypeConverter.getSharedConverter().registerForURIConversion("ConfigurationElementCategory", ConfigurationElementCategory.class);
		TypeConverter.getSharedConverter().registerForURIConversion("ConfigurationElement", ConfigurationElement.class);
		TypeConverter.getSharedConverter().registerForURIConversion("ResourceElementCategory", ResourceElementCategory.class);
		TypeConverter.getSharedConverter().registerForURIConversion("ResourceElement", ResourceElement.class);
		TypeConverter.getSharedConverter().registerForURIConversion("AuthorizationElement", AuthorizationElement.class);
		TypeConverter.getSharedConverter().registerForURIConversion("AuthorizationReference", AuthorizationReference.class);
		TypeConverter.getSharedConverter().registerForURIConversion("LogEvent", LogEvent.class);
	}
	
    /**
     * Has no body, but calling any static method makes the JVM initialize the class, so calling
     * init() ensures the registrations above have run.
     */
    public static void init()
    {
    }    
	
    // -------------------
    // Constructor
    // -------------------

	private ScriptModuleHelper()
	{
		// empty constructor
	}
	
	// -------------------
	// Public methods
	// -------------------


    // ---------------------------------------------------------------------------------
    // Get xml using information from a table of parameters
    // ---------------------------------------------------------------------------------	
    /**
     * Return string representing parameters ex:
     * <parameters>
     *  <param n="firstName" t="String">
     *  Description for first parameter. 
     *  </param>
     *  <param n="lastName" t="String">
     *  Description for last parameter. 
     *  </param>
     * </parameters>
     */
    public static String getXmlStringForParameters(final Collection parameters)
    {
        // Each element must be a ScriptModuleParameter or the cast throws ClassCastException. A
        // null collection yields only the empty parameters element. Parameters are written in
        // iteration order, which is the order the reader numbers them 0, 1, 2 and so on.
        StringBuffer buffer=new StringBuffer();
        buffer.append("<parameters>");
        if (parameters!=null)
        {
            Iterator iter=parameters.iterator();
            while(iter.hasNext())
            {
                ScriptModuleParameter p=(ScriptModuleParameter)iter.next();
                buffer.append(getXmlParameter(p));
            }
        }
        buffer.append("</parameters>");
        return(buffer.toString());
    }

    /**
     * Return string representing one parameter ex:
     *  <param n="firstName" t="String">
     *  Description for parameter. 
     *  </param>
     */
    @Deprecated
    public static String getXmlParameter(final ScriptModuleParameter p) 
    {
        StringBuffer buffer=new StringBuffer();
        // Name and type are escaped for use inside attributes. A null name or type is written as
        // the text null, because escapeXmlAttribute goes through String.valueOf.
        buffer.append("<param n=\""+escapeXmlAttribute(p.getName())+"\" t=\""+escapeXmlAttribute(p.getType())+"\">");
        // A null description writes an empty param element, which ParameterReader reads back as an
        // empty string rather than null.
        if (p.getDescription()!=null)
        {
            // For example, the description a]]>b is written as <![CDATA[a]]]]><![CDATA[>b]]>,
            // which a parser joins back into a]]>b.
            buffer.append("<![CDATA[");
            // split any CDATA end marker so the description cannot close the section
            buffer.append(p.getDescription().replace("]]>", "]]]]><![CDATA[>"));
            buffer.append("]]>");
        }
        buffer.append("</param>");
        return(buffer.toString());
    }

    private static String escapeXmlAttribute(final String value)
    {
        // The ampersand is replaced first, so the & in entities added by the later replacements is
        // not escaped again; for example, a<"b becomes a&lt;&quot;b. Single quotes are left as
        // they are, which is enough because the attributes are written inside double quotes.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    
    // ---------------------------------------------------------------------------------
    // Get a vector with parameters using their xml representation
    // ---------------------------------------------------------------------------------    
    /**
     * Parses the xml representation of parameters.
     * @param xml the xml string
     * @return a Vector where each cell contains a ScriptModuleParameter
     */
    public static Vector getXmlParameterFromString(final String xml)
    {
        // A new reader for each call keeps the instance fields that hold partial parse state from
        // being shared between calls.
        ParameterReader pr=new ParameterReader();
        return(pr.parseString(xml));
    }

    /**
     * The Reader for Data
     */
    private static class ParameterReader extends BasicXmlReader
    {
        /**
         * currentParameter and currentDesc are non-null only between a param start tag and its end
         * tag. currentVector collects the finished parameters, and pos is the index given to the
         * next one.
         */
        ScriptModuleParameter currentParameter;
        Vector currentVector;        
        StringBuffer currentDesc;
        int pos = 0;

        /**
         * Parses the String
         * @param xml string to parse
         * @return a vector with parameters 
         */
        public Vector parseString(final String xml)
        {
            // A null string is rejected with NullPointerException, while an empty string returns
            // an empty vector without invoking the parser.
            if(xml==null)
                throw(new NullPointerException("xml string is null"));
            if(xml.length()==0)
            {
                LoggerFactory.getLogger(ScriptModuleHelper.class).debug("Empty xml String : ScriptModuleHelper.ParameterReader.parseString()");
                return(new Vector());
            }
            
            // The result is the vector that preProcessDocument created and processEndElement
            // filled, so it depends on those callbacks having run during this parse.
            this.parseWithContent(xml);
            return(currentVector);            
        }
        
        protected void processStartElement(final String elm,final Attributes att) throws SAXException
        {
            if (elm.equals("param"))
            {
                // A missing n or t attribute gives a null name or type, because
                // Attributes.getValue returns null for an absent attribute.
                String n=att.getValue("n");
                String t=att.getValue("t");
                // The position is the param's index in the document: the first param gets 0 and
                // the second gets 1. Creating a new description buffer also switches on text
                // collection in characters.
                currentParameter=new ScriptModuleParameter(pos, n, t);               
                currentDesc=new StringBuffer();
            }
        }

        protected void processEndElement(final String elm) throws SAXException 
        {
            if (elm.equals("param"))
            {
                // All text seen since the start tag becomes the description, so a param with no
                // body gets an empty string.
                currentParameter.setDescription(currentDesc.toString());
                currentVector.add(currentParameter);
                // Clearing currentDesc stops characters from collecting the whitespace between
                // param elements.
                currentParameter=null;
                pos++;
                currentDesc=null;
            }
        }

        protected void postProcessDocument() throws SAXException
        {
            currentParameter=null;
        }

        protected void preProcessDocument() throws SAXException 
        {
            // Creates the vector that processEndElement fills and restarts numbering at 0, so
            // every parse begins with an empty result.
            currentVector=new Vector();
            pos=0;
        }

        public void characters(final char[] chars,final int start,final int length) throws SAXException 
        {
            // Text outside any param, including text directly inside the parameters element, is
            // dropped because currentDesc is null there. SAX may deliver one description in
            // several chunks, so the chunks are appended.
            if (currentDesc!=null)
            {
                currentDesc.append(chars,start,length);
            }
        }
    }

    // ---------------------------------------------------------------------------------
    // Clone ScriptModule
    // ---------------------------------------------------------------------------------
    public static ScriptModule cloneScriptModule(final ScriptModule sm, final String newName)
    {		
		// Loads the stored history content through the source's factory first, so the XML copied
		// at the end of the overload below includes those items.
		sm.getVersionHistory().loadItemsContent();
		
        // The clone starts with no factory and no id. It needs its content object created before
        // the overload writes the script into it.
        ScriptModule result = new ScriptModule(null, null);
		result.initScriptModuleContent();
		
        cloneScriptModule(sm, result);
        // The overload also copies the source's name; newName replaces it here.
        result.setName(newName);
        return result;
    }

    public static void cloneScriptModule(final ScriptModule sm, ScriptModule result)
    {
		result.setName(sm.getName());
		result.setDescription(sm.getDescription());

		result.setMode(sm.getMode());
		// Parameters are deep-copied, so edits to the clone's parameters do not reach the source
		// module.
		result.setParameters(CollectionCopyHelper.deepCopy(sm.getParameters()));
		result.setResultType(sm.getResultType());
		
		result.getScriptModuleContent().setObfuscationOwner(sm.getScriptModuleContent().getObfuscationOwner());
		result.getScriptModuleContent().setScript(sm.getScriptModuleContent().getScript());
		
		result.setVersion(sm.getVersion());
		result.setAllowedOperations(sm.getAllowedOperations());
        
		// The history is rebuilt from the source's XML string. This gives the clone its own
		// VersionHistory with separately parsed items.
		VersionHistory vh = VersionHistory.newWithXmlContent(sm.getVersionHistory().getXmlContent());
        result.setVersionHistory(vh);
    }	
	
	// ---------------------------------------------------------------------------------
	// Find ScriptModule
	// ---------------------------------------------------------------------------------
	/**
	 * Find the ScriptModule on the server.
	 */
	public static Object findScriptModule
	(
		IDunesObjectFinder scriptModuleFactory,
		String category,
		String name
	)
		throws RemoteException, DunesServerException
	{
		return scriptModuleFactory.getScriptModule(category, name);
	}
	
	/**
	 * Disassemble object name like 'ch.dunes.m.o' in different parts.
	 * @param fullName as foo.doSomething
	 * @return String[2] containing 'foo' and 'doSomething'
	 */
	public static String[] extractModuleAndAction(final String fullName)
	{
		// Splits at the last dot, so a.b.c gives a.b and c, and foo.doSomething gives foo and
		// doSomething. A name without a dot makes lastIndexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		int index=fullName.lastIndexOf('.');		
		String moduleName=fullName.substring(0,index);
		String actionName=fullName.substring(index+1);
		
		return new String[] {moduleName, actionName};
	}

    // ---------------------------------------------------------------------------------
    // Checks
    // ---------------------------------------------------------------------------------	    
    /**
     * Controls that the name does not already exists within the same category and it different of the ignore sm.
     * @param name the name to test.
     * @param factory the factory to use to search the other action.
     * @param ignore the action to ignore during the search.
     * @return true if another action whith same name exists.
     * @throws RemoteException
     * @throws DunesServerException
     */
    public static boolean nameAlreadyExists(final String name,final IVSOFactory factory,final ScriptModule ignore) throws RemoteException, DunesServerException
    {
        // Searches only the category of ignore, not the factory. With no category there is nothing
        // to clash with, and the result is false.
        ScriptModuleCategory category=ignore.getScriptModuleCategory();
        ScriptModule sm=null;
        if(category!=null)
        {
            sm=category.getScriptModuleWithName(name);
        }
        if(sm!=null)
        {
            if(ignore==null)
                return(true);
            // A match with the same id is ignore itself, so keeping a module's current name does
            // not count as a clash.
            if(!ObjectCompare.equals(sm.getId(),ignore.getId()))
                return(true);
        }
        return(false);
    }
    
    
    public static Collection<String> collectCustomTypes(final ScriptModule module)
    {
        if (module == null)
        {
            // A null module gives an immutable empty list.
            return Collections.emptyList();
        }

        // A set, so a type used by the result and by several parameters appears only once; its
        // iteration order is not defined.
        Collection<String> customTypes = new HashSet<String>();

        // Array types are reduced to their element type first, so an array of a composite type and
        // the type itself count as one entry.
        String resultBaseType = Type.isArray(module.getResultType()) 
                ? Type.getElementType(module.getResultType())
                : module.getResultType();
                        
        if (Type.isCompositeType(resultBaseType))
        {
            customTypes.add(resultBaseType);
        }
        
        // getParameters must not return null here, or the loop throws NullPointerException.
        for (ScriptModuleParameter param : module.getParameters())
        {
            String baseType = Type.isArray(param.getType()) 
                    ? Type.getElementType(param.getType())
                    : param.getType();
                            
            if (Type.isCompositeType(baseType))
            {
                customTypes.add(baseType);
            }
        }
        
        return customTypes;
    }

}
