package ch.dunes.model.type;

import ch.dunes.model.IObjectConvertor;

import java.util.Map;

/**
 * Generic convertor for the custom Composite Types.
 * 
 *
 */
public class CompositeTypeConvertor extends PropertiesConvertor implements Convertor {

	/**
	 * Definition of this composite type. Its field names are passed on when writing.
	 */
	private final CompositeTypeDefinition definition ; 

	/**
	 * Construct a Composite TypeConvertor with the typeName and dunes-specific {@link TypeConverter.SharedObjectConvertor} 
	 * @param type the type associated with the convertor
	 * @see TypeConverter.SharedObjectConvertor
	 */
	public CompositeTypeConvertor(String type) {
		this(type, new TypeConverter.SharedObjectConvertor());
	}

	/**
	 * Construct a Composite TypeConvertor with the specific typeName and {@link IObjectConvertor}
	 * @param type the type of the composite
	 * @param delegate the convertor
	 */
	public CompositeTypeConvertor(String type, IObjectConvertor delegate) {
		// The definition is built from the type name once, at construction.
		this(CompositeTypeDefinition.newInstance(type), delegate);
	}
	
	public CompositeTypeConvertor(CompositeTypeDefinition typeDefinition, IObjectConvertor delegate) {
		super(delegate);
		this.definition = typeDefinition;
	}

	/**
	 * Only maps are written, together with the field names from the definition. Any other value is
	 * rejected. Reading is not overridden here.
	 */
	public void toString(StringBuffer buffer, Object value, ConvertorContext context) throws ConvertorException {
		if (value instanceof Map<?,?>) {
			super.toString(buffer, (Map<?,?>)value, context, definition.getFieldNames());
		} else {
			throw new ConvertorException("Conversion error : " + value + " - " + value.getClass() + " Not a properties");
		}
	}
	
}
