/*
 * Holds the id of a referenced model element and resolves it on demand through a factory client,
 * with each subclass supplying the type name used for the lookup. createReference turns a type
 * name into a subclass instance by looking it up in a static table and calling that class's String
 * constructor reflectively. getReferencedElement queries the factory for that type with an id
 * equality expression and returns the single match. It returns null when the client is null, when
 * the match count is not exactly one, or after logging a remote or server error as a warning.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IVSOFactory;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.util.DunesServerException;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReferenceElement<T> implements Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

	/**
	 * Maps the type names accepted by createReference to subclasses. A name missing here makes
	 * createReference throw IllegalArgumentException, and each listed class needs a public
	 * constructor taking one String.
	 */
	private static final Map<String, Class<? extends ReferenceElement<?>>> mappings = new HashMap<String, Class<? extends ReferenceElement<?>>>()
	{
		private static final long serialVersionUID = 1L;
	{
		put("Workflow", WorkflowReferenceElement.class);
		put("ScriptModule", ScriptModuleReferenceElement.class);
	}};
	
	protected static final Logger log = LoggerFactory.getLogger(ReferenceElement.class); 
	
	private String referencedId;

	protected ReferenceElement(String id)
	{
		// A null id fails at construction, so the lookup query and toString always have an id to
		// use.
		if(id == null)
		{
			throw new NullPointerException();
		}
		this.referencedId = id;
	}

	public String getReferencedId()
	{
		return referencedId;
	}

	abstract public String getReferencedType();

	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public T getReferencedElement(IVSOFactory factoryClient)
	{
		if(factoryClient == null)
			return null;
		
		try
		{
			DunesQueryResult result = factoryClient.findForQuery(getReferencedType(), new DunesQuery(new QueryExpressionEqual("id", getReferencedId())));
			// Both zero and several matches yield null, so only an id that matches exactly one
			// element resolves.
			if(result.getTotalCount() != 1)
				return null;
			return (T)result.getElements().get(0);
		}
		catch (RemoteException e)
		{
			log.warn(MessageFormat.format("Cannot load referenced element of type {0} and id {1}", getReferencedType(), getReferencedId()), e);
		}
		catch (DunesServerException e)
		{
			log.warn(MessageFormat.format("Cannot load referenced element of type {0} and id {1}", getReferencedType(), getReferencedId()), e);
		}
		return null;
	}
	
	public static ReferenceElement<?> createReference(String type, String id)
	{
		Class<? extends ReferenceElement<?>> referenceClass = mappings.get(type);
		if(referenceClass == null)
		{
			throw new IllegalArgumentException("Unrecognized reference type: " + type);
		}
		try
		{
			// getConstructor finds public constructors only. Any reflective failure, including an
			// exception thrown inside the constructor such as the one for a null id, comes back
			// wrapped in a RuntimeException.
			Constructor<? extends ReferenceElement<?>> c = referenceClass.getConstructor(String.class);
			return c.newInstance(id);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Cannot load reference type constructor", e);
		}
	}
	
	@Override
	public String toString()
	{
		// Type and id are joined with a colon, so type "ScriptModule" and id "m1" give
		// "ScriptModule:m1".
		return getReferencedType() + ":" + getReferencedId();
	}
}
