/*
 * Defines the "dataBinding" qualifier. It keeps the parameter's base editor type and supplies no
 * editor qualifier values of its own. It is not allowed on array types and does not act as a
 * validator. Its default is an OGNL-kind qualifier value holding an empty expression, and
 * validateObject accepts every input.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

public class TQDataBinding implements TypeQualifier {

	private static final Localizator _localizator = new Localizator(TQDefaultValue.class.getClassLoader(),"ch.dunes.model.type.qualifier.TypeQualifiers");

	public String getDisplayName() {
		return _localizator.getResourceString("TQDataBinding.display");
	}

	public String getName() {
		return "dataBinding";
	}

	public String getDescription() {
		return _localizator.getResourceString("TQDataBinding.description");
	}

	public String getEditorType(String base) {
		return base;
	}

	public TypeQualifierValue[] getEditorQualifierValues() {
		return null;
	}

	public void validateObject(TypeQualifierValue value, IParameter parameter, Object enteredValue, IObjectFactory factory, Map<String, ?> ognlMap) throws TypeQualifierValidationException {
	}

	public boolean isValidInArray() {
		return false;
	}

	public int getEditionModeMask() {
		// Mask value 2, whereas TQEditableEditor and TQGenericEnumeration return 3.
		return 2;
	}

	public TypeQualifierValue createDefaultValue() {
		// getEditorType returns its argument unchanged, so the type handed to the OGNL value here
		// is null.
		return TypeQualifierValue.createOgnlTypeQualifierValue(this, getEditorType(null), "");
	}

	public boolean isValidator() {
		return false;
	}

}
