/*
 * Lets OGNL expressions run a server action through a DunesActionCall target. callMethod takes the
 * factory client stored under "__vsoFactory" in the OGNL context and wraps each argument in a
 * StringRepresentation. It asks the factory to execute the script module named by the target's
 * category and name, then converts the returned representation back into an object. Only the
 * method name "call" is handled; other names, a missing factory or any failure during execution
 * end in a MethodFailedException, and static calls always fail.
 */
package ch.dunes.model.ognl;

import ch.dunes.model.StringRepresentation;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;

import java.util.Map;
import java.util.Vector;

import ognl.MethodAccessor;
import ognl.MethodFailedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DunesActionCall_ognl implements MethodAccessor {

    protected static final Logger log = LoggerFactory.getLogger(DunesActionCall_ognl.class);

    public Object callMethod(Map context, Object target, String methodName, Object[] args) throws MethodFailedException {
        IVSOFactoryClient factory = null;
        final Object contextFactory = (context != null) ? context.get("__vsoFactory" ) : null ;
        if ( contextFactory instanceof IVSOFactoryClient ) {
            factory = (IVSOFactoryClient)contextFactory ;
            // The target must be a DunesActionCall, as built by RootOgnlContext for GetAction; the
            // cast sits outside the try, so another target type raises a ClassCastException that
            // is not wrapped.
            ScriptModule module= ((DunesActionCall)target).getScriptModule() ;

            if ("call".equals(methodName)) {
                try {
                    final StringRepresentation[] newArgs = extractStringRepresentation(args, 0);
                    StringRepresentation rep = null;
                    // The category name and module name identify the action on the server,
                    // matching the module and action pair given to GetAction.
                    rep = factory.executeServerAction(
                            module.getScriptModuleCategory().getName(), 
                            module.getName(), 
                            newArgs, 
                            -1, 
                            false
                    );
                    if (rep == null) {
                        return null;
                    }
                    // The result is converted in Remote mode through the same factory that ran the
                    // action.
                    return rep.fetchObjectValue(factory, new ConvertorContext(ConvertorContext.Mode.Remote));
                } catch (Exception e) {
                    // Any exception, including a conversion error while wrapping the arguments, is
                    // rethrown under the method name "call" with the original as its cause.
                    final MethodFailedException newEx = new MethodFailedException(", " + e.getMessage(), "call", e);
                    throw newEx ;
                }
            }
            // Any method name other than "call" ends here.
            throw new MethodFailedException(", Static method '" + methodName + "' not found", methodName, null);
        } 

        throw new MethodFailedException(", Property '__vsoFactory' not set in the context, unable to get a VSOFactory", "ROOT" , null);
    }

    public Object callStaticMethod(Map context, Class targetClass, String methodName, Object[] args)
    throws MethodFailedException {
        throw new MethodFailedException(this, "No static method", null);
    }

    /**
     * Wraps args from offset to the end in order, so two arguments with offset 0 give a
     * two-element array; null args give an empty array.
     */
    private StringRepresentation[] extractStringRepresentation(final Object[] args, final int offset)
    throws UnsupportedTypeException, ConvertorException {
        final Vector<StringRepresentation> result = new Vector<StringRepresentation>();
        if (args != null) {
            for (int i = offset; i < args.length; i++) {
                StringRepresentation rep = new StringRepresentation(args[i]);
                result.add(rep);
            }
        }

        StringRepresentation[] toReturn = new StringRepresentation[result.size()];
        result.toArray(toReturn);
        return toReturn;
    }
}
