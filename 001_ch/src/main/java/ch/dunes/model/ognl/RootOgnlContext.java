/*
 * Serves as the root accessor for OGNL expressions. Method calls on the root are resolved here:
 * GetAction looks up a script module through the factory client stored under "__vsoFactory" in the
 * context and returns a DunesActionCall, whose "call" method DunesActionCall_ognl then handles,
 * and GetDate parses a natural-language date. Reading the property "VSO" returns an accessor built
 * by FinderResultComparison. Every method call fails when that context entry is missing or is not
 * an IVSOFactoryClient, other method names yield null, and setting any property is rejected.
 */
package ch.dunes.model.ognl;

import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.sdk.query.FinderResultComparison;
import ch.dunes.util.DateHelper;

import java.util.Date;
import java.util.Map;

import ognl.MethodAccessor;
import ognl.MethodFailedException;
import ognl.OgnlException;
import ognl.PropertyAccessor;

public class RootOgnlContext implements MethodAccessor, PropertyAccessor {
    public Object callMethod(Map context, Object target, String methodName, Object[] args) throws MethodFailedException {

        IVSOFactoryClient factory = null;
        final Object contextFactory = (context != null) ? context.get("__vsoFactory" ) : null ;
        if ( contextFactory instanceof IVSOFactoryClient ) {
            factory = (IVSOFactoryClient)contextFactory ;

            if (DunesActionCall.OGNL_NAME.equals(methodName)) {
                // Requires exactly the module name and the action name, as in
                // GetAction("ch.dunes.module","myAction"); each is taken through toString, and a
                // null argument fails inside the try and is wrapped there.
                if (args.length != 2) {
                    throw new MethodFailedException(this, DunesActionCall.OGNL_NAME + " should have 2 parameters ( module + action )", null);
                }
                ScriptModule scriptModule = null ;
                try {
                    String moduleName = args[0].toString();
                    String name = args[1].toString();
                    scriptModule = factory.getScriptModule(moduleName, name);
                } catch (Exception e) {
                    final MethodFailedException newEx = new MethodFailedException(", Unable to get Action on server", DunesActionCall.OGNL_NAME, e);
                    throw newEx ;
                }
                // The factory answered without error but found nothing; the message names the path
                // as module plus "." plus action, for example "Missing Action
                // 'ch.dunes.module.myAction' on server".
                if (scriptModule == null) {
                    String modulePath = "";
                    if (args.length == 1) {
                        modulePath = args[0].toString();
                    } else if (args.length == 2) {
                        modulePath = args[0].toString();
                        modulePath += "." + args[1].toString();
                    }
                    final MethodFailedException newEx = new MethodFailedException(", Missing Action '" + modulePath + "' on server", DunesActionCall.OGNL_NAME, null);
                    throw newEx ;
                }

                return new DunesActionCall(scriptModule);
            }

            // With no arguments the current date is returned. Otherwise the first argument's text
            // is handed to DateHelper.naturalInputDate, and a second argument serves as the
            // reference date only when it is a Date; in every other case the reference is null.
            if ("GetDate".equals(methodName)) {

                // action.properties["input Date"] = action.GetDate('in 10 days')
                if (args.length == 0) {
                    return new Date();
                }

                Object input = args[0];
                Date refDate = null;
                if ((args.length > 1) && (args[1] instanceof Date)) {
                    refDate = (Date)args[1];
                }

                String strInput = (input != null) ? input.toString() : null;
                return DateHelper.naturalInputDate(strInput, refDate);
            }


            // Method names other than GetAction and GetDate give null instead of an error.
            return null;
        } else {
            throw new MethodFailedException(this, "Property '__vsoFactory' not set in the context, unable to get a VSOFactory", null);
        }
    }

    public Object callStaticMethod(Map context, Class targetClass, String methodName, Object[] args)
    throws MethodFailedException {
        // Static calls on the root always yield null.
        return null;
    }

    /**
     * Only "VSO" resolves; any other property reads as null.
     */
    public Object getProperty(Map context, Object target, Object property) throws OgnlException {
        if ("VSO".equals(property)) {
            return FinderResultComparison.createDunesActionCallAccessor();
        }
        return null;
    }

    public void setProperty(Map context, Object target, Object property, Object value) throws OgnlException {
        // Writes to any root property are rejected.
        throw new OgnlException("Property '" + property + "' does not exists for Root context"); //$NON-NLS-1$
    }

    public void test() {
        System.out.println("test");
    }

}
