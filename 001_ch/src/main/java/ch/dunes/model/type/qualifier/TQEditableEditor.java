/*
 * Defines the "editable" qualifier, whose setting is a boolean attached to a parameter. Because it
 * also implements TypeQualifierLink, it reports "boolean" as the type its own value is edited
 * with. The parameter's editor type stays the base type, and there are no nested qualifier values.
 * Its default is a static value of true, and validateObject imposes no check.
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

public class TQEditableEditor implements TypeQualifier, TypeQualifierLink {


	private static final Localizator _localizator = new Localizator(TQGenericEnumeration.class.getClassLoader(),"ch.dunes.model.type.qualifier.TypeQualifiers");

	public String getDisplayName() {
		return _localizator.getResourceString("TQEditableEditor.display");
	}

	public String getName() {
		return "editable";
	}

	public String getDescription() {
		return _localizator.getResourceString("TQEditableEditor.description");
	}

	/**
	 * The base type passes through unchanged; the boolean type of this qualifier's own value comes
	 * from getLinkedType instead.
	 */
	public String getEditorType(String base) {
		return base;
	}

	public TypeQualifierValue[] getEditorQualifierValues() {
		return null;
	}

	public void validateObject(TypeQualifierValue value, IParameter parameter, Object enteredValue, IObjectFactory factory, Map<String, ?> ognlMap) throws TypeQualifierValidationException {
	}

	public String getLinkedType() {
		return "boolean";
	}

	public boolean isValidInArray() {
		return false;
	}

	public int getEditionModeMask() {
		return 3;
	}

	public TypeQualifierValue createDefaultValue() {
		// Parameters start out editable unless the user changes this static value.
		return TypeQualifierValue.createStaticTypeQualifierValue(this, Boolean.TRUE);
	}

	public boolean isValidator() {
		return false;
	}

}
