/*
 * Marks a parameter as required. For each call, the qualifier's value is resolved to a boolean,
 * and when it is true, validation rejects a missing or empty input. Labels come from the shared
 * TypeQualifiers bundle through one static Localizator. A new instance defaults to static true, so
 * attaching it makes the field required until that value is changed.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

public class TQMandatory implements TypeQualifier 
{
	public static final String tqName="mandatory";
	
	private static final Localizator _localizator = 
		new Localizator(TQMandatory.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");

	public String getDisplayName() 
	{
		return _localizator.getResourceString("TQMandatory.display");
	}

	public String getName() 
	{
		return tqName;
	}

	/**
	 * Returns boolean whatever type is passed in.
	 */
	public String getEditorType(String type)
	{
		return "boolean";
	}

	public TypeQualifierValue[] getEditorQualifierValues() {
		return null;
	}

	public String getDescription() 
	{
		return _localizator.getResourceString("TQMandatory.display");
	}

	/**
	 * Throws when mandatory is true, param is non-null and value is null,
	 * TypeConverter.NULL_OBJECT or a zero-length String. For example, with mandatory true, ""
	 * fails while " " passes, because its length is 1.
	 */
	public void validateObject(final TypeQualifierValue tqValue, final IParameter param, final Object value, 
			final IObjectFactory model, final Map<String, ?> context)
		throws TypeQualifierValidationException 
	{
		try
		{
			final boolean mandatory = tqValue.getBooleanValue(model, context);
			if(param!=null && mandatory && (value==null || TypeConverter.NULL_OBJECT.equals(value))){
				throw new TypeQualifierValidationException("This field is required.", "Mandatory field not set", param.getName());
			}	
			if(param!=null && mandatory && (value instanceof String) && ((String)value).length()==0){				
				throw new TypeQualifierValidationException("This field is required.", "Mandatory field not set", param.getName());
			}			
		}
		catch (TypeQualifierValidationException e)
		{
			// Rethrown unchanged so that the generic catch below does not rewrap the
			// required-field error as an OGNL error.
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure, such as resolving the boolean value, is reported as an OGNL error
			// tied to the parameter name.
			throw new TypeQualifierValidationException(
					"OGNL invocation error : " + e.getMessage(), 
					"OGNL error : " + e.getMessage(), param.getName());
		}
	}

	public boolean isValidInArray()
	{
		return false;
	}

	public int getEditionModeMask()
	{
		return 3;
	}

	public TypeQualifierValue createDefaultValue()
	{
		return TypeQualifierValue.createStaticTypeQualifierValue(this, Boolean.TRUE);
	}

	public boolean isValidator()
	{
		return false;
	}
}
