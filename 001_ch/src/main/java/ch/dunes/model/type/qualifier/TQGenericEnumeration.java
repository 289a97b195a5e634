/*
 * Defines the "genericEnumeration" qualifier. It turns a parameter's editor into an array of its
 * base type, so the user can list allowed values. TQAbstractObjectFilter wraps its possible values
 * in an instance of this class. It is valid on arrays and its default is a static value holding
 * null. validateObject accepts any input.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifierFilter;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

public class TQGenericEnumeration implements TypeQualifierFilter {

	protected static final Localizator _localizator = new Localizator(TQGenericEnumeration.class.getClassLoader(),"ch.dunes.model.type.qualifier.TypeQualifiers");

	/**
	 * Exposed as a constant so callers can match this qualifier by name; getName returns it.
	 */
	public static final String NAME = "genericEnumeration";

	public String getDisplayName() {
		return _localizator.getResourceString("TQGenericEnumeration.display");
	}

	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return _localizator.getResourceString("TQGenericEnumeration.description");
	}

	public String getEditorType(String base) {
		// For example, a base of "string" yields "Array/string". A null base becomes "Array/null"
		// through string concatenation.
		String type = "Array/" + base;
		return type;
	}

	public TypeQualifierValue[] getEditorQualifierValues() {
		return null;
	}


	public void validateObject(TypeQualifierValue value, IParameter parameter, Object enteredValue, IObjectFactory factory, Map<String, ?> ognlMap) throws TypeQualifierValidationException {
	}

	public boolean isValidInArray() {
		return true;
	}

	public int getEditionModeMask() {
		return 3;
	}


	public TypeQualifierValue createDefaultValue() {
		// The default carries no entries until values are supplied.
		return TypeQualifierValue.createStaticTypeQualifierValue(this, null);
	}

	public boolean isValidator() {
		return false;
	}
}
