/*
 * References a script module by its fully qualified name rather than by a query id. It resolves
 * the module by splitting that name into two qualifiers and passing them to the factory's
 * getScriptModule. Remote errors, server errors and IllegalArgumentException from parsing or
 * lookup are logged as warnings and give null.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;
import java.text.MessageFormat;

public class ScriptModuleReferenceElement extends ReferenceElement<ScriptModule>
{

	private static final long serialVersionUID = 1L;

	public ScriptModuleReferenceElement(String fullyQualifiedName)
	{
		super(fullyQualifiedName);
	}
	
	/**
	 * Stores the module's full action name as the referenced id, which getReferencedElement later
	 * splits with parseFullyQualifiedName.
	 */
	public ScriptModuleReferenceElement(ScriptModule scriptModule)
	{
		super(scriptModule.getActionFullName());
	}

	@Override
	public ScriptModule getReferencedElement(IVSOFactory factoryClient)
	{
		if(factoryClient == null)
		{
			return null;
		}
		try
		{
			String[] scriptModuleQualifiers = ScriptModule.parseFullyQualifiedName(getReferencedId());
			
			// The assertion runs only when assertions are enabled. Without them, an array shorter
			// than two fails at the index below with an exception that none of these catch blocks
			// handles.
			assert scriptModuleQualifiers.length == 2 : "Script module FQN should consist of 2 parts - category name and script module name.";
			
			return factoryClient.getScriptModule(scriptModuleQualifiers[0], scriptModuleQualifiers[1]);
		}
		catch (RemoteException e)
		{
			log.warn(MessageFormat.format("Cannot load referenced element of type {0} and id {1}", getReferencedType(), getReferencedId()), e);
		}
		catch (DunesServerException e)
		{
			log.warn(MessageFormat.format("Cannot load referenced element of type {0} and id {1}", getReferencedType(), getReferencedId()), e);
		}
		catch(IllegalArgumentException e)
		{
			log.warn(MessageFormat.format("Cannot load referenced element of type {0} and id {1}", getReferencedType(), getReferencedId()), e);			
		}
		return null;
	}

	@Override
	public String getReferencedType()
	{
		// Equals the key this class is registered under in ReferenceElement's table, and also
		// appears in the warning messages and toString.
		return "ScriptModule";
	}

}
