/*
 * Gives scripts a read-only view of an authorization reference: its relation name, return type,
 * object type, string representation, the referenced object and the objects it authorizes. Each
 * getter reads the model object held in m_dbObject, and object-valued results are wrapped for
 * scripts through Definitions.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.type.ConvertorContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSAuthorizationReference extends JSObject implements Scriptable {
  
  private static final long serialVersionUID = 1L;
  public final static String JS_NAME = "AuthorizationReference";
  
  /**
   * Creates the wrapper through the script constructor registered as JS_NAME, passing the model
   * object, then attaches it. A null input gives null.
   */
  public static JSObject createInstance(Scriptable scope, Object vh) throws EvaluatorException {
    if (vh == null) return null;
    Context ctx = Context.getCurrentContext();
    JSObject myObject = null;
    try {
      Object[] args = { vh };
      myObject = (JSObject) ctx.newObject(scope, JS_NAME, args);
      myObject.setModelObject(vh);
    } catch (Exception e) {
      throw new EvaluatorException("Cannot create AuthorizationReference object : " + e);
    }
    return myObject;
  }
  
  private AuthorizationReference getAuthorizationReference() {
    return (AuthorizationReference) m_dbObject;
  }
  
  public String jsGet_relationName() {
    return getAuthorizationReference().getRelationName();
  }
  
  public String jsGet_returnType() {
    return getAuthorizationReference().getReturnType();
  }
  
  public String jsGet_type() {
    return getAuthorizationReference().getObjType();
  }
  
  public Object jsGet_value() {
    Object obj;
    try {
      // Failures while resolving the referenced object are logged at debug level and rethrown as
      // an EvaluatorException.
      obj = getAuthorizationReference().getReferenceObject();
      return Definitions.newScriptableObject(this, obj);
    } catch (Exception e) {
      log.debug("Unable to get AuthorizationReference value", e);
      throw new EvaluatorException("Unable to get AuthorizationReference value : " + e.getMessage());
    }
  }
  
  public Object jsGet_authorizedObjects() {
    Object obj;
    try {
      IVSOFactory factory = (IVSOFactory) getAuthorizationReference().getFactory();
      // An object type ending in ":" yields null without any fetch.
      if (getAuthorizationReference().getObjType().endsWith(":")) return null;
      // Fetches the authorized objects through the reference's own factory, in the server
      // convertor context.
      obj = getAuthorizationReference().fetchAuthorizedObjects(factory, ConvertorContext.SERVER_CONTEXT);
      return Definitions.newScriptableObject(this, obj);
    } catch (Exception e) {
      log.debug("Unable to get AuthorizationReference value", e);
      throw new EvaluatorException("Unable to get AuthorizationReference value : " + e.getMessage());
    }
  }
  
  public Object jsGet_stringRepresentation() {
    return getAuthorizationReference().getObjStringRep();
  }
  
  @Override
  public String getClassName() {
    return JS_NAME;
  }
  
}
