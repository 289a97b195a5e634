package ch.dunes.scripting.jsmodel;

import ch.dunes.util.ObjectCompare;
import ch.dunes.util.UserToken;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Credential (username/pwd) object used in Java to JavaScript connectivity.
 *
 */
public class JSCredential extends JSObject {


    public static final String JS_NAME = "Credential";
    private static final long serialVersionUID = 1L;


    /** Logger instance. */
    private Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Constant that holds the string that is shown when trying to read the password from JavaScript.
     */
    private static final String HIDDEN_PASSWORD = "******";

    /**
     * Public static constructor for JSCredential object.
     * @param scope top javascript scope object
     * @param ut java object to be associated with the new JS model object
     * @return instance of a new JSCredential object
     * @throws EvaluatorException if instance cannot be created
     */
    public static JSCredential createInstance(Scriptable scope, Object ut)
            throws EvaluatorException {
        if (ut == null) {
            return null;
        }
        Context ctx =Context.getCurrentContext();
        JSCredential myObject = null;

        try {
            // The password char array is copied into a String so it can be passed as a constructor
            // argument.
            Object[] args = {((UserToken)ut).getUserName(), new String(((UserToken) ut).getPassword())};
            myObject = (JSCredential)ctx.newObject(scope, "Credential", args);
        } catch (Exception e) {
            // Any failure, including a ClassCastException when the argument is not a UserToken,
            // surfaces as an EvaluatorException.
            throw new EvaluatorException("Cannot create Crendential object : " + e);
        }
        return myObject;
    }

    /**
     * Return the name of the class. Used internally by java script engine.
     *
     * @return The name of the class.
     */
    public String getClassName() {
        return "Credential";
    }
    /**
     * JavaScript constructor for JSCredential object.
     * @param username usernam of the new object
     * @param password password of the new object
     */
    public void jsConstructor(String username, String password) {
        // Throws a NullPointerException if a script passes null for either argument.
        setModelObject(new UserToken(username.toString(), password.toString()));
    }

    /**
     * Return the username of this object - JavaScript getter.
     *
     * @return The username of this object.
     */
    public String jsGet_username() {
        if (getUserToken()==null) {
            return null;
        }
        return getUserToken().getUserName();
    }

    /**
     * Return a masked placeholder instead of the password - JavaScript getter.
     *
     * @return The masked password.
     */
    public String jsGet_password() {
        if (getUserToken() == null) {
            return null;
        }
        // Scripts never receive the real password: every read is logged and returns the fixed
        // mask.
        this.log.warn("Passwords are not available in scripting.");
        return new String(HIDDEN_PASSWORD);
    }

    /**
     * checks a second password against the password of this credential - JavaScript function.
     *
     * @return if the password is correct.
     */
    public boolean jsFunction_checkPassword(String otherPassword) {
        // Comparison is the only way a script can test the password. It throws if no token is set.
        return ObjectCompare.equals(otherPassword, new String(getUserToken().getPassword()));
    }

    /**
     * Returns string identification for this user.
     *
     * @return String representation of the user.
     */
    public String toString() {
        return "User:" + jsGet_username();
    }

    public UserToken getUserToken() {
        return (UserToken)getDatabaseObject();
    }

}
