/*
 * Defines a boolean qualifier named notVisible that is also a TypeQualifierLink with a linked type
 * of boolean. It never rejects input, is not valid in arrays, is not a validator, and defaults to
 * a static true value. Its display name and description come from the shared TypeQualifiers
 * bundle.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierLink;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

public class TQNotVisibleEditor implements TypeQualifier, TypeQualifierLink
{
	private static final Localizator _localizator = 
		new Localizator(TQNotVisibleEditor.class.getClassLoader(),
			"ch.dunes.model.type.qualifier.TypeQualifiers");

	public String getDisplayName()
	{
		return _localizator.getResourceString("TQNotVisibleEditor.display");
	}

	public String getName()
	{
		return "notVisible";
	}

	public String getDescription()
	{
		return _localizator.getResourceString("TQNotVisibleEditor.description");
	}

	/**
	 * Returns boolean regardless of the type argument.
	 */
	public String getEditorType(final String type)
	{
		return "boolean";
	}

	public TypeQualifierValue[] getEditorQualifierValues()
	{
		return null;
	}

	/**
	 * Empty body: whatever the input, no TypeQualifierValidationException is raised.
	 */
	public void validateObject(final TypeQualifierValue value,
											final IParameter parameter, final Object inputString, 
											final IObjectFactory model, final Map<String, ?> context)
		throws TypeQualifierValidationException
	{
	}

	public boolean isValidInArray()
	{
		return false;
	}

	public int getEditionModeMask()
	{
		return 2; 
	}

	public TypeQualifierValue createDefaultValue()
	{
		return TypeQualifierValue.createStaticTypeQualifierValue(this, Boolean.TRUE);
	}

	public boolean isValidator()
	{
		return false;
	}

	/**
	 * Matches getEditorType, so the linked value and its editor both use boolean.
	 */
	public String getLinkedType()
	{
		return "boolean";
	}
}
