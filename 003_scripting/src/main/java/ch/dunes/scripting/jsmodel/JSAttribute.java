/*
 * Exposes an Attribute model object to scripts, with read-only name, description, type and value
 * properties. The value is resolved through the factory set by setFactory, and if no factory was
 * set, null is passed. createInstance gives the attribute to the scope's Attribute constructor and
 * also attaches it as the model object.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.Attribute;
import ch.dunes.model.IVSOFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

public class JSAttribute extends JSObject implements Scriptable {
	
	private static final long serialVersionUID = 1L;
	
	public final static String JS_NAME = "Attribute";
	
	private transient IVSOFactory factory;	

	public static JSObject createInstance(Scriptable scope, Object vh) throws EvaluatorException {
		if (vh == null) {
			return null;
		}
		Context ctx = Context.getCurrentContext();
		JSObject myObject = null;
		try {
			Object args[] = { vh };
			myObject = (JSObject)ctx.newObject(scope, JS_NAME, args);
			myObject.setModelObject(vh);
			return myObject;
		} catch (Exception e) {
			throw new EvaluatorException("Cannot create Attribute object : " + e);
		}
	}

	private Attribute getParameter() {
		return (Attribute)m_dbObject;
	}

	public String jsGet_name() {
		return getParameter().getName();
	}
	
	public String jsGet_description() {
		return getParameter().getDescription();
	}

	public String jsGet_type() {
		return getParameter().getType();
	}

	/**
	 * The raw value is converted through Definitions.newScriptableObject, which loads pending
	 * mappers before wrapping, and any failure becomes an EvaluatorException.
	 */
	public Object jsGet_value() {
		try {
			Object obj = getParameter().getValue(factory);
			return Definitions.newScriptableObject(this, obj);
		} catch (Exception e) {
			log.debug("Unable to get attribute value", e);
			throw new EvaluatorException("Unable to get attribute value : " + e.getMessage());
		} 
	}

	@Override
	public String getClassName() {
		return JS_NAME;
	}

	@Override
	public IVSOFactory getFactory() {
		return factory;
	}

	public void setFactory(IVSOFactory factory) {
		this.factory = factory;
	}

	
}
