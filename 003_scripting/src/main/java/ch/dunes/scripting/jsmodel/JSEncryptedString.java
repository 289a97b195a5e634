package ch.dunes.scripting.jsmodel;

import ch.dunes.model.dunes.EncryptedString;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/**
 * Java script model for Encrypted string
 */
public class JSEncryptedString extends JSObject {

       public static final String JS_NAME = "EncryptedString";
       private static final long serialVersionUID = 1L;

       /**
        * Public static constructor for JSEncryptedString object.
        *
        * @param scope top javascript scope object
        * @param plainText  the string to be encrypted
        * @return instance of a new JSEncryptedString object
        * @throws EvaluatorException if instance cannot be created
        */
       public static JSObject createInstance(Scriptable scope, Object plainText)
               throws EvaluatorException {
           if (plainText == null) {
               return null;
           }
           Context ctx =Context.getCurrentContext();
           JSObject myObject = null;

           try {
               Object[] args = {plainText};
               // As with other wrappers, the constructor must be registered in the scope, and the
               // raw argument is then stored as the model object.
               myObject = (JSObject)ctx.newObject(scope, "EncryptedString", args);
               myObject.setModelObject(plainText);
           } catch (Exception e) {
               throw new EvaluatorException("Cannot create EncryptedString object : " + e);
           }
           return myObject;
       }

       /**
        * Return the name of the class. Used interally by java script engine.
        *
        * @return The name of the class.
        */
       public String getClassName() {
           return "EncryptedString";
       }


       /**
        * Returns the plain text of the encrypted string
        *
        * @return The plain text.
        */
       public String getPlainText() {
           // This cast requires the model object to be an EncryptedString.
           return ((EncryptedString)getDatabaseObject()).getPlainText();
       }


       /**
        * String representation of the object.
        *
        * @return The Encrypted string has always the same representation <b>**********</b>.
        */
       public String toString() {
           // Fixed mask, so the plain text never reaches logs or string concatenation.
           return "**********";
       }

}
