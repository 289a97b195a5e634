/*
 * Base class for type qualifiers that narrow a collection to the elements a subclass accepts, and
 * offer a fixed set of choices in the editor. Subclasses supply the choices through
 * getPossibleValues and the test through isObjectValide. The choices are wrapped once in a
 * TQGenericEnumeration static value and cached. filterCollection then removes in place every
 * element that the test rejects.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifierFilter;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Collection;
import java.util.Iterator;

public abstract class TQAbstractObjectFilter implements TypeQualifierFilter {

	/**
	 * Shared with subclasses so they can look up their own display strings in the same
	 * TypeQualifiers bundle.
	 */
	protected static final Localizator _localizator = new Localizator(TQAbstractObjectFilter.class.getClassLoader(),"ch.dunes.model.type.qualifier.TypeQualifiers");

	/**
	 * Lazily built single-entry array; stays null until getQualifiers first runs.
	 */
	private TypeQualifierValue[] qualifiers;

	public abstract String[] getPossibleValues();
	public abstract boolean isObjectValide(TypeQualifierValue tqv, Object o);

	
	protected TypeQualifierValue[] getQualifiers() {
		// getPossibleValues is consulted only on this first call, so the values seen then are kept
		// for the lifetime of the instance.
		if (qualifiers == null) qualifiers = new TypeQualifierValue[]{TypeQualifierValue.createStaticTypeQualifierValue(new TQGenericEnumeration(), getPossibleValues())};
		return qualifiers;
	}
	

	public String getEditorType() {
		String type = "String";
		return type;
	}



	public TypeQualifierValue[] getEditorQualifierValues() {
		return getQualifiers();
	}



	public void validateObject(TypeQualifierValue value, IParameter parameter, String inputString) throws TypeQualifierValidationException {
	}


	/**
	 * A null collection is left alone; otherwise the collection is changed in place, so it must
	 * support removal.
	 */
	public void filterCollection(TypeQualifierValue tqv, Collection collection) {
		if (collection != null) {
			Iterator iter = collection.iterator();
			while (iter.hasNext()) {
				Object o = iter.next();
				// Removing through the iterator rather than the collection lets the loop continue
				// without a ConcurrentModificationException.
				if ( ! isObjectValide(tqv,o)) iter.remove();
			}
		}
	}
	




}
