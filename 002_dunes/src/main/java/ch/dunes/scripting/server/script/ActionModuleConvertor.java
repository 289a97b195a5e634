/*
 * Converts between URI strings and script module categories in both directions. On reading, the
 * service name is checked, the finder-capable factory looks the category up by the URI's "name"
 * query value, and a miss yields a NotFoundObject. On writing, that placeholder is echoed back
 * unchanged, so an unresolved reference survives a read-write round trip. Action modules are
 * written as the URI of their own category.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.dunes.IDunesObjectFinder;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.URIConvertor;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionModuleConvertor extends URIConvertor {
    protected Logger log = LoggerFactory.getLogger(getClass());
    
    /**
     * A null value gives null. A malformed URI is logged and also gives null rather than an
     * exception.
     */
    public Object toObject(String value, IObjectFactory factory, ConvertorContext context)
            throws ConvertorException {
        if ( value == null )
            return null;
        try {
            URI objectUri = new URI(value);
            String serviceName = objectUri.getServiceName();
            String type = objectUri.getDunesObjectName();

            // Both the action module name and the literal "ScriptModuleCategory" are accepted, but
            // toString only ever writes the action module name.
            if(ActionModule.JS_NAME.equals(serviceName)
            || "ScriptModuleCategory".equals(serviceName)) {
                if(factory instanceof IDunesObjectFinder) {
                    // Only the "name" query value drives the lookup; the "id" written by toString
                    // is not used here.
                    String categoryName = objectUri.getQuery().get("name");
                    ScriptModuleCategory smc = ((IDunesObjectFinder) factory).getScriptModuleCategoryForName(categoryName);
                    if (smc != null) {
                        return smc;
                    } else {
                        log.warn("Object not found for : {}", value);
                        // The raw input string is kept so toString can reproduce it exactly.
                        return new NotFoundObject(type, value);
                    }
                } else {
                    log.warn("Unexpected factory type: {}", factory);
                    throw new ConvertorException("Cannot fetch object from URI: "+value);
                }
            } else {
                log.warn("Unexpected object type: {}, expected: {}, {}", new String[]{ serviceName, "ScriptModuleCategory", ActionModule.JS_NAME});
                throw new ConvertorException("Cannot fetch object from URI: "+value);
            }
        } catch (MalformedURIException e) {
            log.error("Unable to get object from: "+value, e);
            return null;
        } catch (Exception e1) {
            log.error("Unable to convert URI: "+value, e1);
            throw new ConvertorException("Cannot convert URI : "+value);
        }
    }

    /**
     * Writes nothing for null; any type other than the three handled ones raises a
     * ConvertorException.
     */
    public void toString(StringBuffer buffer, Object value, ConvertorContext context)
            throws ConvertorException {
        if(value == null) {return;}

        ScriptModuleCategory category = null;
        if(value instanceof NotFoundObject) {
            buffer.append(((NotFoundObject)value).getOriginalStringRepresentation());
            return;
        } else if(value instanceof ActionModule) {
            category = ((ActionModule)value).getScriptModuleCategory();
        } else if(value instanceof ScriptModuleCategory) {
            category = (ScriptModuleCategory) value;
        } else {
            log.warn("Unexpected object type for ActionModuleConvertor: {}",value);
            throw new ConvertorException("Cannot convert object to URI: "+value);
        }
        // For example, a category with id 7 and name "util" gives the base URI plus id, dunesName
        // and name attributes, in that order.
        buffer.append("dunes://service.dunes.ch/").append(ActionModule.JS_NAME);
        URIGenerator.appendAttribute(buffer, "id", category.getId());
        URIGenerator.appendAttribute(buffer, "dunesName", ActionModule.JS_NAME);
        URIGenerator.appendAttribute(buffer, "name", category.getName());
    }
}
