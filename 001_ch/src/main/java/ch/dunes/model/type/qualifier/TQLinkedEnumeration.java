/*
 * Provides a type qualifier built on the generic enumeration qualifier. Its label and description
 * come from the shared TypeQualifiers resource bundle, and a new instance starts from an OGNL-kind
 * value typed as string.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

public class TQLinkedEnumeration extends TQGenericEnumeration
{
	private static final Localizator _localizator = 
		new Localizator(TQLinkedEnumeration.class.getClassLoader(),
			"ch.dunes.model.type.qualifier.TypeQualifiers");

	public String getDisplayName()
	{
		return _localizator.getResourceString("TQLinkedEnumeration.display");
	}

		public String getName()
		{
			return "linkedEnumeration";
		}

		public String getDescription()
		{
			return _localizator.getResourceString("TQLinkedEnumeration.description");
		}

		public TypeQualifierValue[] getEditorQualifierValues()
		{
			return null;
		}

		/**
		 * Accepts every input: the body is empty, so no TypeQualifierValidationException is ever
		 * thrown.
		 */
		public void validateObject(final TypeQualifierValue value,
											final IParameter parameter, final String inputString)
		throws TypeQualifierValidationException
		{
		}

		public boolean isValidInArray()
		{
			return true;
		}

		public int getEditionModeMask()
		{
			return 2; 
		}
		

		/**
		 * Unlike the static defaults used by the other qualifiers here, this one starts from an
		 * OGNL-kind value.
		 */
		public TypeQualifierValue createDefaultValue()
		{
			return TypeQualifierValue.createOgnlTypeQualifierValue(this, "string", "");
		}
}
