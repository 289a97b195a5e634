/*
 * Exposes an authorization element to Rhino scripts as the JavaScript class
 * "AuthorizationElement", wrapping the model object held in m_dbObject. Getters read the name,
 * description, LDAP DN or element, status and references. Setters and the reference functions
 * first check rights through AccessRightsHelper, then change the model object and persist it
 * through getFactory(). Adding a reference runs a duplicate check, builds the reference (resolving
 * a relation's return type from the SDK type description), inserts it through the factory and
 * mirrors it in the element's local collection. Removal deletes through the factory first and then
 * from the local collection, iterating over a Vector copy so the live collection can change inside
 * the loop.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.login.ldap.LdapElement;
import ch.dunes.model.StringRepresentation;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.sdk.SDKNoSuchTypeException;
import ch.dunes.model.sdk.SDKTypeDescription;
import ch.dunes.model.sdk.SDKTypeRelation;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.ObjectCompare;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Vector;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSAuthorizationElement extends JSObject {
  
  private static final long serialVersionUID = 1L;
  public final static String JS_NAME = "AuthorizationElement";
  
  /**
   * Builds the script-side wrapper through the current Rhino Context, so it must run on a thread
   * with an entered Context. Returns null for null input, and turns any creation failure into an
   * EvaluatorException. The model object is passed as the constructor argument and also set
   * explicitly afterwards.
   */
  public static JSObject createInstance(Scriptable scope, Object obj) throws EvaluatorException {
    if (obj == null) return null;
    Context ctx = Context.getCurrentContext();
    JSObject myObject = null;
    try {
      Object[] args = { obj };
      myObject = (JSObject) ctx.newObject(scope, JS_NAME, args);
      myObject.setModelObject(obj);
    } catch (Exception e) {
      throw new EvaluatorException("Cannot create AuthorizationElement object : " + e);
    }
    return myObject;
  }
  
  public String getClassName() {
    return JS_NAME;
  }
  
  /**
   * Every accessor below relies on this cast, so m_dbObject must hold an AuthorizationElement.
   */
  private AuthorizationElement getAuthorizationElement() {
    return (AuthorizationElement) m_dbObject;
  }
  
  public String jsGet_name() {
    return getAuthorizationElement().getName();
  }
  
  /**
   * The name is changed in memory before it is persisted, so if the update fails an
   * EvaluatorException is thrown while the in-memory name stays changed.
   */
  public void jsSet_name(String name) {
    if (!AccessRightsHelper.canEdit(getAuthorizationElement())) {
      throw new EvaluatorException("You have No edit rights for this element");
    }
    try {
      getAuthorizationElement().setName(name);
      getFactory().updateAuthorizationElement(getAuthorizationElement());
    } catch (Exception e) {
      throw new EvaluatorException("Unable to save authorization element, resaon : " + e);
    }
  }
  
  public String jsGet_description() {
    return getAuthorizationElement().getDescription();
  }
  
  public String jsGet_ldapElementDn() {
    String dn = getAuthorizationElement().getLdapDn();
    return dn;
  }
  
  /**
   * The stored DN is resolved through the factory on every read, so the result reflects the
   * current lookup. Any failure surfaces as an EvaluatorException that names the DN.
   */
  public Object jsGet_ldapElement() {
    String dn = getAuthorizationElement().getLdapDn();
    try {
      Object obj = getFactory().getLdapElement(dn);
      return Definitions.newScriptableObject(this, obj);
    } catch (Exception e) {
      throw new EvaluatorException("Unable to get LDAP element '" + dn + "' , reason : " + e.getMessage());
    }
  }
  
  public void jsSet_ldapElement(Object ldapElement) {
    if (!AccessRightsHelper.canEdit(getAuthorizationElement())) {
      throw new EvaluatorException("You have No edit rights for this element");
    }
    // Unwraps the script wrapper so that the instanceof check sees the underlying Java object.
    // Anything that is not an LdapElement is rejected before anything is modified.
    ldapElement = Definitions.toJavaObject(ldapElement);
    if (!(ldapElement instanceof LdapElement)) {
      throw new EvaluatorException("Not an LdapGroup, nor LdapUser");
    }
    try {
      getAuthorizationElement().setLdapElement((LdapElement) ldapElement);
      getFactory().updateAuthorizationElement(getAuthorizationElement());
    } catch (Exception e) {
      throw new EvaluatorException("Unable to set LDAP element, reason : " + e.getMessage());
    }
  }
  
  /**
   * Only status 1 maps to "enable"; every other value, such as 0 or a negative number, reads as
   * "disable".
   */
  public String jsGet_status() {
    int status = getAuthorizationElement().getStatus();
    if (status == 1) {
      return "enable";
    } else {
      return "disable";
    }
  }
  
  /**
   * Needs only inspect rights, not edit rights. The references are copied into a plain array in
   * the collection's iteration order so the script receives an array; an empty collection yields
   * an empty array.
   */
  public Object jsGet_references() {
    if (!AccessRightsHelper.canInspect(getAuthorizationElement())) {
      throw new EvaluatorException("You have No inspect rights for this element");
    }
    Collection<AuthorizationReference> references = getAuthorizationElement().getAuthorizationReferences();
    Object[] returns = new Object[references.size()];
    int i = 0;
    for (AuthorizationReference reference : references) {
      returns[i] = reference;
      i++;
    }
    return Definitions.newScriptableObject(this, returns);
  }
  
  /**
   * The object is required. An undefined or null relation means no relation; otherwise its
   * toString is used. Example: addReference("SomeType") creates a reference whose type and return
   * type are both "SomeType", with an empty string representation.
   */
  public Object jsFunction_addReference(Object object, Object relation) {
    if (!AccessRightsHelper.canEdit(getAuthorizationElement())) {
      throw new EvaluatorException("You have No edit rights for this element");
    }
    if (object == null || object instanceof Undefined) {
      throw new EvaluatorException("First parameter (object) is not optional.");
    }
    String relName = relation != null && !(relation instanceof Undefined) ? relation.toString() : null;
    try {
      Object toCheck = Definitions.toJavaObject(object);
      // The duplicate check runs before anything is built or inserted, so a repeated call changes
      // nothing and throws.
      if (hasDuplicateReference(toCheck, relName)) {
        throw new EvaluatorException("Reference with same object and relation already exist");
      }
      AuthorizationReference ref = addReference(toCheck, relName);
      // Uses the instance returned by the factory, not the locally built one. It is added to the
      // local collection only if it is not already there, so a collection that already holds it is
      // not doubled.
      ref = getFactory().insertAuthorizationReference(ref);
      if (!getAuthorizationElement().getAuthorizationReferences().contains(ref)) {
        getAuthorizationElement().getAuthorizationReferences().add(ref);
      }
      return Definitions.newScriptableObject(this, ref);
    } catch (EvaluatorException e) {
      throw e;
    } catch (Exception e) {
      throw new EvaluatorException("Unable to add reference, reason : " + e.getMessage());
    }
  }

  /**
   * A String argument names a type, and it matches only references with that type, a null or empty
   * string representation, and the same relation name. Any other object is compared with the
   * reference object itself plus the relation name. The edit-rights check repeats the caller's
   * check.
   */
  private boolean hasDuplicateReference(Object object, String relName) {
    if (!AccessRightsHelper.canEdit(getAuthorizationElement())) {
      throw new EvaluatorException("You have No edit rights for this element");
    }
    Collection<AuthorizationReference> references = new Vector<AuthorizationReference>(getAuthorizationElement().getAuthorizationReferences());
    for (AuthorizationReference reference : references) {
      if (object instanceof String) {
        if (ObjectCompare.equals(object, reference.getObjType())
            && (reference.getObjStringRep() == null || "".equals(reference.getObjStringRep()))
            && ObjectCompare.equals(relName, reference.getRelationName())) {
          return true;
        }
      } else {
        if (ObjectCompare.equals(object, reference.getReferenceObject())
            && ObjectCompare.equals(relName, reference.getRelationName())) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Builds an unsaved reference with the id "new" and does not persist it. A String is stored as
   * the type with an empty string representation. For any other object, the type and string value
   * come from StringRepresentation.
   */
  protected AuthorizationReference addReference(Object fr, String relationName) throws UnsupportedTypeException,
      ConvertorException, RemoteException, DunesServerException, SDKNoSuchTypeException {

    AuthorizationReference reference = new AuthorizationReference("new");
    reference.setAuthorizationElement(getAuthorizationElement());
    fr = Definitions.toJavaObject(fr);
    String type = null;
    if (fr instanceof String) {
      type = (String) fr;
      reference.setObjType(type);
      // This value is provisional, because the block below sets the return type again in both
      // branches.
      reference.setReturnType(type);
      reference.setObjStringRep("");
    } else {
      StringRepresentation rep = new StringRepresentation(fr);            
      reference.setObjType(rep.getType());
      reference.setObjStringRep(rep.getStringValue());
      type = rep.getType();
    }

    // Without a relation, the reference returns objects of its own type. With a relation, the
    // return type is the target type of the first relation with that name in the SDK description
    // of the object's type, with one leading "[" stripped; for example "[Foo" becomes "Foo".
    if (relationName == null) {
      reference.setReturnType(type);
    } else {
      String retType = null;
      IVSOFactoryClient factory = (VSOFactoryClient) this.getAuthorizationElement().getFactory();
      SDKTypeDescription sdkTypeDesc = factory.getSDKTypeDescription(type);
      SDKTypeRelation[] relations = sdkTypeDesc.getTypeRelation();
      if (relations != null) {
        for (SDKTypeRelation relation : relations) {
          if (relationName.equals(relation.getRelationName())) {
            retType = relation.getType();
            if (retType.startsWith("[")) {
              retType = retType.substring(1);
            }
            break;
          }
        }
      }
      // An unknown relation name, or a type with no relations at all, is rejected before anything
      // is saved.
      if(retType == null) {
        throw new EvaluatorException("Relation '" + relationName + "' not found");
      }
      reference.setReturnType(retType);
      reference.setRelationName(relationName);
    }
    return reference;
  }
  
  /**
   * Requires admin rights, not just edit rights. Each reference is deleted through the factory and
   * then dropped locally. On a failure the loop stops, and references already deleted stay
   * deleted.
   */
  public void jsFunction_removeAllReferences() {
    if (!AccessRightsHelper.canAdmin(getAuthorizationElement())) {
      throw new EvaluatorException("You have no admin rights for this element");
    }
    Collection<AuthorizationReference> references = new Vector<AuthorizationReference>(getAuthorizationElement().getAuthorizationReferences());
    try {
      for (AuthorizationReference reference : references) {
        getFactory().deleteAuthorizationReference(reference);          
        getAuthorizationElement().getAuthorizationReferences().remove(reference);
      }
    } catch (Exception e) {
      throw new EvaluatorException("Unable to remove authorization reference, reason : " + e.getMessage());
    }
  }
  
  /**
   * Accepts an AuthorizationReference, which is deleted directly, a String naming a type, or any
   * other object; the relation is optional.
   */
  public void jsFunction_removeReference(Object jsObject, Object relation) {
    if(!AccessRightsHelper.canEdit(getAuthorizationElement())) {
      throw new EvaluatorException("You have No edit rights for this element");
    }
    Collection<AuthorizationReference> references = new Vector<AuthorizationReference>(getAuthorizationElement().getAuthorizationReferences());
    Object object = Definitions.toJavaObject(jsObject);
    String rName = null;
    if (relation != null && !(relation instanceof Undefined)) {
      rName = relation.toString();
    }
    try {
      // ****************************************************************
      // If the object is an AuthorizationReference
      // remove it immediately
      // ****************************************************************
      if (object instanceof AuthorizationReference) {
        // Direct deletion ignores the relation argument and returns at once.
        getFactory().deleteAuthorizationReference((AuthorizationReference) object);
        getAuthorizationElement().getAuthorizationReferences().remove(object);
        return;
      } else if (object instanceof String) {
        for (AuthorizationReference reference : references) {
          // Check that the object is a type and not a plugin
          boolean removeit = false;
          
          if ((reference.getObjStringRep() == null || "".equals(reference.getObjStringRep())) == false) {
            // object is a plugin
          } else {
            // Object is a type
            if (((String) object).equals(reference.getObjType())) {
            }
          }
        }
      }
      
      // **************************************************************
      // all other case, need to check if the object is a Type
      // to check the string information or if the object is a plugin
      // to check the object is the same
      // **************************************************************
      for (AuthorizationReference reference : references) {
        boolean removeit = false;
        // pluginOrType is true when the reference has no string representation, meaning it refers
        // to a type rather than to a concrete object.
        boolean pluginOrType = reference.getObjStringRep() == null || "".equals(reference.getObjStringRep());

        // ****************************************************************
        // Special handling for String
        // The String may contain a type or a plugin
        // Check if this AuthorizationReference is a plugin or type
        // ****************************************************************
        if (object instanceof String) {
          // A String matches only references with no string representation whose type is equal to
          // it. The relation is ignored here, so references to that type with any relation are
          // removed.
          if (pluginOrType) {
            if (((String) object).equals(reference.getObjType())) {
              removeit = true;
            }
          }
        } else {
          // ****************************************************************
          // Non String check
          // Base on the equals on the referenceObjects
          // ****************************************************************
          if (pluginOrType == false) {
            // ****************************************************************
            // not a plugin or type
            // If for example an Attribute, then we can check the equals
            // ****************************************************************
            if (ObjectCompare.equals(reference.getReferenceObject(), object)) {
              // ****************************************************************
              // Object seems to be equals
              // So depending on the relationName we decide
              // ****************************************************************
              if(rName != null) {
                // ****************************************************************
                // check that the relationname is not null
                // ****************************************************************
                if ((reference.getRelationName() !=  null) && rName.equals(reference.getRelationName())) {
                  // Given a relation, a reference matches only if its own relation name is equal
                  // to it.
                  removeit = true;
                }
                else { // relation is null
                  // Passing "" selects only references that have no relation. Example:
                  // removeReference(obj, "") removes only the relation-less references to obj,
                  // while omitting the relation removes every reference to obj.
                  if (reference.getRelationName() == null && rName.equals("")) {
                    removeit = true;
                  }
                }
              } else {
                // ****************************************************************
                // The relation name is not specified to the removeReference
                // Method, so we remove it...
                // ****************************************************************
                removeit = true;
              }
            }
          }
        }
        
        // Several references can match, and each one is removed: first through the factory, then
        // from the local collection.
        if (removeit) {
          getFactory().deleteAuthorizationReference(reference);          
          getAuthorizationElement().getAuthorizationReferences().remove(reference);
        }        
      }
    } catch (Exception e) {
      throw new EvaluatorException("Unable to remove authorization reference, reason : " + e.getMessage());
    }
  }
}
