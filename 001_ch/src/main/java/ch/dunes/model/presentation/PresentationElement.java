package ch.dunes.model.presentation;

import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifierValue;

import java.io.Serializable;
import java.util.Vector;

/**
 * Base of every node of a presentation tree: it holds the type qualifier values (visibility,
 * defaults, validators, ...) that apply to the node.
 */
public abstract class PresentationElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private Vector<TypeQualifierValue> typeQualifierValues = new Vector<TypeQualifierValue>();

	public abstract String getTitle();

	public abstract String getDescription();

	public abstract void setDescription(String description);

	/**
	 * Returns the type used to find the qualifiers this element accepts, see
	 * TypeConverter.getAvailableTypeQualifierForType.
	 */
	public abstract String getPresentationType();

	/**
	 * Called when a parameter of the presentation is renamed or changes its type.
	 */
	public abstract void parameterHasChanged(IParameter oldValue, IParameter parameter);

	/**
	 * Returns the live list, so changes through it change this element.
	 */
	public Vector<TypeQualifierValue> getTypeQualifierValues() {
		return typeQualifierValues;
	}

	/**
	 * Stores the given list itself; null is kept as an empty list.
	 */
	public void setTypeQualifierValues(Vector<TypeQualifierValue> values) {
		typeQualifierValues = values != null ? values : new Vector<TypeQualifierValue>();
	}

	public TypeQualifierValue[] getTypeQualifierValuesAsArray() {
		return typeQualifierValues.toArray(new TypeQualifierValue[typeQualifierValues.size()]);
	}

	public void addTypeQualifierValue(TypeQualifierValue value) {
		typeQualifierValues.add(value);
	}

	/**
	 * Replaces the qualifier values of this element by copies of those of the other element.
	 */
	protected void copyQualifierFrom(PresentationElement other) {
		Vector<TypeQualifierValue> copy = new Vector<TypeQualifierValue>();
		for (TypeQualifierValue value : other.getTypeQualifierValues()) {
			copy.add((TypeQualifierValue) value.clone());
		}
		typeQualifierValues = copy;
	}
}
