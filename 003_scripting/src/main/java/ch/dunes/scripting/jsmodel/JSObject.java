/*
 * Base for the script wrappers. It holds the Java model object and returns it to Rhino through
 * unwrap when a script passes the wrapper to Java. It gives every wrapper an id, comparison by
 * that id, a className property and a factory lookup.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.model.IModelObject;
import ch.dunes.model.IVSOFactory;
import ch.dunes.util.IDHolder;
import ch.dunes.util.ObjectCompare;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JSObject
	extends ScriptableObject
	implements Wrapper
{
	private static final long serialVersionUID = 1L;
	protected Object m_dbObject = null;
	protected Logger log = LoggerFactory.getLogger(getClass());

	protected void setModelObject(Object modelObject)
	{
		m_dbObject = modelObject;
	}

	// Public
	//
	public Object getDatabaseObject()
	{
		return m_dbObject;
	}

	// JSPropertyDeclaration
	//
	public String jsGet_id()
	{
		return (getID());
	}

	/**
	 * An IDHolder model supplies its id. Any other model, or none, falls back to the wrapper's
	 * hashCode in decimal, so two wrappers of one such model need not share an id.
	 */
	protected String getID()
	{
		if (m_dbObject instanceof IDHolder)
		{
			return ((IDHolder) m_dbObject).getId();
		}
		return (hashCode() + "");
	}

	// JSFunction
	//
	public boolean jsFunction_isSame(Object other)
	{
		if (other instanceof JSObject)
		{
			String thisId = getID();
			String otherId = ((JSObject)other).getID();
			return ObjectCompare.equals(thisId, otherId);
		}
		return super.equals(other);
	}

	public IVSOFactory getFactory()
	{
		IVSOFactory result;
		
		if (m_dbObject instanceof IModelObject)
		{
			return (IVSOFactory) ((IModelObject)m_dbObject).getFactory();
		}

		// Without a model factory, walks up the parent scopes to the first IScriptingRoot and asks
		// it for the client factory; returns null when no scope in the chain is one.
		Scriptable root = this;
		while(root != null)
		{
			if (root instanceof IScriptingRoot)
			{
				result = ((IScriptingRoot)root).getVSOFactoryClient();
				return result;
			}

			root = root.getParentScope();
		}

		return null;
	}

	@Override
	public Object getDefaultValue(Class typeHint) {
		return this.getClassName() + ":"+this.toString();
	}

	/**
	 * Rhino consults this for == between scriptable objects; two wrappers are equal when their ids
	 * match, and any other value gets Rhino's default answer.
	 */
	protected Object
	equivalentValues(Object   value)
	{
		if (value instanceof JSObject) {
			if (ObjectCompare.equals(((JSObject)value).getID(),this.getID()))
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}
		return super.equivalentValues(value);
	}

	@Override
	public Object unwrap() {
		return this.getDatabaseObject();
	}

	/**
	 * instanceof is true for any object whose class name matches, before falling back to Rhino's
	 * prototype-chain check.
	 */
	@Override
	public boolean hasInstance(Scriptable instance) {
		if (instance.getClassName().equals(this.getClassName()))
			return true;
		return super.hasInstance(instance);
	}

	@Override
	public Object get(String name, Scriptable start) {
		// className is answered before normal property lookup, so a script property of that name
		// is never returned.
		if (name.equals("className")){
			return this.getClassName();
		}
		return super.get(name, start);
	}
}
