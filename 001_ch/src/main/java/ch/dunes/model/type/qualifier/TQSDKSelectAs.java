package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierLink;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

/**
 * Depending on this qualifier's value, the editor of this parameter
 * shows its selection as a tree, a list or a drop-down.
 */
public class TQSDKSelectAs implements TypeQualifier,TypeQualifierLink
{
	/**
	 * Uses TQGenericEnumeration's class loader to find the shared TypeQualifiers bundle.
	 */
	private static final Localizator _localizator = new Localizator(TQGenericEnumeration.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");
	
	/**
	 * Shared static array that every caller receives as it is. An enumeration limits the editor to
	 * "tree", "list" and "drop-down", so any other value can't be chosen there.
	 */
	private static TypeQualifierValue[] QUALIFIERS = {TypeQualifierValue.createStaticTypeQualifierValue(new TQGenericEnumeration(), new String[]{"tree","list","drop-down"})};

	/**
     * @see TypeQualifier#getDisplayName()
     */
	public String getDisplayName()
	{
		return _localizator.getResourceString("TQSDKSelectAs.display");
	}
	
	/**
     * @see TypeQualifier#getName()
     */
	public String getName()
	{
		return "show-select-as";
	}
	
	/**
     * @see TypeQualifier#getDescription()
     */
	public String getDescription()
	{
		return _localizator.getResourceString("TQSDKSelectAs.description");
	}    

	/**
     * @see TypeQualifier#getEditorType(String)
     */
    public String getEditorType(String editorType)
    {
    	return "string";
    }

	/**
     * @see TypeQualifier#getEditorQualifierValues()
     */
    public TypeQualifierValue[] getEditorQualifierValues()
    {
		return QUALIFIERS;
    }

	/**
     * @see TypeQualifier#validateObject(TypeQualifierValue, IParameter, Object, IObjectFactory, Map)
     */
    public void validateObject(TypeQualifierValue tqValue, IParameter param, Object value, IObjectFactory factory, Map<String,?> variables) throws TypeQualifierValidationException
    {
    	//Nothing to do. Nothing is invalid in this tq
    }


	/**
	 * Tells whether this type qualifier can be used multiple times with different values.
	 */
    public boolean isValidInArray()
    {
    	// May be used several times with different values, even though each value is a single
    	// display mode.
    	return true;
    }

	/**
		* @see TypeQualifier#getEditionModeMask()
		*/
  public int getEditionModeMask()
    {
    	// Edition mode mask 3, the same as most other qualifiers in this package.
    	return 3;
    }

	/**
     * @see TypeQualifier#createDefaultValue()
     */
    public TypeQualifierValue createDefaultValue()
    {
    	// Defaults to "list", which must stay one of the three enumeration values in QUALIFIERS.
    	return TypeQualifierValue.createStaticTypeQualifierValue(this,"list");
    }

	/**
     * @see TypeQualifier#isValidator()
     */
    public boolean isValidator()
    {
    	return false;
    }

    /**
     * The linked type "string" matches getEditorType, so the linked value and the editor agree on
     * type.
     */
    public String getLinkedType()
    {
    	return "string";
    }
}
