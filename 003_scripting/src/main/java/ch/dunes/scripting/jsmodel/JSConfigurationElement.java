/*
 * Gives scripts access to a stored configuration element: its name, description, version, version
 * history, category and keyed attributes. Reads that depend on content first call loadContent on
 * the model object held in m_dbObject. Attribute changes are made on the loaded attribute
 * collection and persisted with saveContent. reload discards the cached content through invalidate
 * and loads it again. A private helper writes just the configuration status through the factory
 * when it differs.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.Attribute;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSConfigurationElement extends JSObject {
  
  private static final long serialVersionUID = 1L;
  public final static String JS_NAME = "ConfigurationElement";
  
  /**
   * Creates the wrapper through the script constructor registered as JS_NAME with the model object
   * as its argument, then attaches it. A null input gives null.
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
      throw new EvaluatorException("Cannot create ConfigurationElement object : " + e);
    }
    return myObject;
  }
  
  @Override
  public String getClassName() {
    return JS_NAME;
  }
  
  private ConfigurationElement getConfigurationElement() {
    return (ConfigurationElement) m_dbObject;
  }
  
  public String jsGet_name() {
    return getConfigurationElement().getName();
  }
  
  public String jsGet_description() {
    return getConfigurationElement().getDescription();
  }
  
  public String jsGet_version() {
    return getConfigurationElement().getVersion();
  }
  
  public Object jsGet_versionHistoryItems() {
    // Loads the content so the version history is available, then wraps each item individually
    // before wrapping the array.
    getConfigurationElement().loadContent();
    Collection<VersionHistoryItem> all = getConfigurationElement().getVersionHistory().getVersionHistoryItems();
    JSVersionHistoryItem[] result = new JSVersionHistoryItem[all.size()];
    int i = 0;
    VersionHistoryItem vhi;
    for (Iterator<VersionHistoryItem> iter = all.iterator(); iter.hasNext();) {
      vhi = iter.next();
      result[i] = (JSVersionHistoryItem) Definitions.newScriptableObject(this, vhi);
      i++;
    }
    return Definitions.newScriptableObject(this, result);
  }
  
  public Object jsGet_attributes() {
    getConfigurationElement().loadContent();
    Collection<Attribute> atts = getConfigurationElement().getAttributes();
    JSAttribute[] result = null;
    // A null or empty attribute collection leaves result null rather than an empty array, and that
    // null is what gets wrapped.
    if (atts != null && atts.size() > 0) {
      int ii = 0;
      result = new JSAttribute[atts.size()];
      for (Attribute att : atts) {
        result[ii] = (JSAttribute) Definitions.newScriptableObject(this, att);
        // Each attribute wrapper is given the element's factory.
        result[ii].setFactory((IVSOFactory) getConfigurationElement().getFactory());
        ii++;
      }
    }
    return Definitions.newScriptableObject(this, result);
  }
  
  /**
   * Returns null when no attribute has the key. A found attribute is wrapped and given this
   * wrapper's factory.
   */
  public Object jsFunction_getAttributeWithKey(String key) {
    getConfigurationElement().loadContent();
    JSAttribute result = null;
    Attribute att = getConfigurationElement().getAttributeWithKey(key);
    if (att != null) {
      result = (JSAttribute) Definitions.newScriptableObject(this, att);
      result.setFactory(getFactory());
    }
    return result;
  }
  
  public void jsFunction_setAttributeWithKey(String key, Object value) {
    try {
      getConfigurationElement().loadContent();
      boolean attributeExists = false;
      // Status 1 is set on the model before the search, so it is part of whatever saveContent
      // writes.
      getConfigurationElement().setConfigStatus(1);
      for (Attribute att : getConfigurationElement().getAttributes()) {
        // Only the first attribute with the key is updated.
        if (!key.equals(att.getName())) continue;
        attributeExists = true;
        att.setValue(Definitions.toJavaObject(value));
        getConfigurationElement().saveContent();
        this.setConfigStatus(1);
        break;
      }
      if (!attributeExists) {
        Object attValue = Definitions.toJavaObject(value);
        // A new attribute takes the type that the shared TypeConverter finds best for the
        // unwrapped value.
        Attribute att = new Attribute(key, TypeConverter.getSharedConverter().getBestMatchingTypeForObject(attValue));
        att.setValue(attValue);
        getConfigurationElement().getAttributes().add(att);
        getConfigurationElement().saveContent();
      }
    } catch (EvaluatorException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new EvaluatorException("Cannot set attribute" + ex.getMessage());
    }
  }
  
  public void jsFunction_reload() {
    // invalidate comes first so that the following loadContent reads fresh content instead of the
    // cached state.
    getConfigurationElement().invalidate();
    getConfigurationElement().loadContent();
  }
  
  public void jsFunction_removeAttributeWithKey(String key) {
    try {
      getConfigurationElement().loadContent();
      boolean attributeExists = false;
      Attribute attToDelete = null;
      for (Attribute att : getConfigurationElement().getAttributes()) {
        // Only the first attribute with the key is removed. A missing key raises an
        // EvaluatorException, which is rethrown as is.
        if (key.equals(att.getName())) {
          attributeExists = true;
          attToDelete = att;
          break;
        }
      }
      if (attributeExists) {
        this.getConfigurationElement().getAttributes().remove(attToDelete);
        this.getConfigurationElement().saveContent();
      } else {
        throw new EvaluatorException("Attribute '" + key + "' doesn't exist");
      }
    } catch (EvaluatorException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new EvaluatorException("Cannot set attribute" + ex.getMessage());
    }
  }
  
  /**
   * Sets the status of the configuration element. This method does an update in the database without reloading all attributes, etc.
   * 
   * @param value
   *          the new status
   * @throws RemoteException
   *           if something remote went wrong
   * @throws DunesServerException
   *           if something serverish went wrong
   */
  private void setConfigStatus(int value) throws RemoteException, DunesServerException {
    // Writes only when the new status differs from the current one.
    if (value != this.getConfigurationElement().getConfigStatus()) {
      this.getConfigurationElement().setConfigStatus(value);
      this.getFactory().updateConfigurationElementOnly(getConfigurationElement());
    }
  }
  
  public Object jsGet_configurationElementCategory() {
    // Loads content before reading the category, which is then wrapped for scripts.
    getConfigurationElement().loadContent();
    ConfigurationElementCategory c = getConfigurationElement().getConfigurationElementCategory();
    return Definitions.newScriptableObject(this, c);
  }
  
}
