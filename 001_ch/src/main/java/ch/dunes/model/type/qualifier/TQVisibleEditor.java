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
 * WF Editor visibility qualifier : if the value of this qualifier resolves to true, 
 * then the field is shown, otherwise it is not.
 */
public class TQVisibleEditor implements TypeQualifier,TypeQualifierLink 
{
	/**
	 * Uses TQGenericEnumeration's class loader to find the shared bundle.
	 */
	private static final Localizator _localizator = new Localizator(TQGenericEnumeration.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");
	
	/**
     * @see TypeQualifier#getDisplayName()
     */
	public String getDisplayName()
	{
		return _localizator.getResourceString("TQVisibleEditor.display");
	}
	
	/**
     * @see TypeQualifier#getName()
     */
	public String getName()
	{
		return "visible";
	}
	
	/**
     * @see TypeQualifier#getDescription()
     */
	public String getDescription()
	{
		return _localizator.getResourceString("TQVisibleEditor.description");
	}    

	/**
     * @see TypeQualifier#getEditorType(String)
     */
    public String getEditorType(String editorType)
    {
    	//we only host boolean values
    	return "boolean";
    }

	/**
     * @see TypeQualifier#getEditorQualifierValues()
     */
    public TypeQualifierValue[] getEditorQualifierValues()
    {
    	//nothing at the moment
		return null;
    }

    /**
     * Never rejects anything. Visibility affects only the editor, not whether a value is valid.
     */
    public void validateObject(TypeQualifierValue tqValue, IParameter param, Object value, IObjectFactory factory, Map<String,?> ognlMap) throws TypeQualifierValidationException
    {
    	//Nothing to do
    }


	/**
	 * Tells whether this type qualifier can be used multiple times with different values.
	 */
    public boolean isValidInArray()
    {
    	// Only one visibility condition per parameter.
    	return false;
    }

	/**
     * @see TypeQualifier#getEditionModeMask()
     */
    public int getEditionModeMask()
    {
    	// Mask 2, like TQSDKRootObject.
    	return 2;
    	
    }

	/**
     * @see TypeQualifier#createDefaultValue()
     */
    public TypeQualifierValue createDefaultValue()
    {
    	// Defaults to visible, so adding this qualifier does not hide the field until its value is
    	// changed.
    	return TypeQualifierValue.createStaticTypeQualifierValue(this, Boolean.TRUE);
    }

	/**
     * @see TypeQualifier#isValidator()
     */
    public boolean isValidator()
    {
    	return false;
    }

    /**
     * The linked type "boolean" must match getEditorType.
     */
    public String getLinkedType()
    {
    	return "boolean";
    }
}
