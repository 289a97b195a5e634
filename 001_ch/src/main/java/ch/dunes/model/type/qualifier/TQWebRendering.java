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
 * This type qualifier provides informations on how to best display the execution
 * informations of an operation.
 */
public class TQWebRendering implements TypeQualifier,TypeQualifierLink
{
	/**
	 * Uses TQGenericEnumeration's class loader to find the shared bundle.
	 */
	private static final Localizator _localizator = new Localizator(TQGenericEnumeration.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");

    // list of possible qualifiers set
    private static TypeQualifierValue[] QUALIFIERS = { TypeQualifierValue.createStaticTypeQualifierValue(new TQGenericEnumeration(), new String[]{"wizard","tabs"}) };

	/**
     * @see TypeQualifier#getDisplayName()
     */
	public String getDisplayName()
	{
		return _localizator.getResourceString("TQWebRendering.display");
	}
	
	/**
     * @see TypeQualifier#getName()
     */
	public String getName()
	{
		//NotTranslatable
		return "web-rendering";
	}
	
	/**
     * @see TypeQualifier#getDescription()
     */
	public String getDescription()
	{
		return _localizator.getResourceString("TQWebRendering.description");
	}    

	/**
     * @see TypeQualifier#getEditorType(String)
     */
    public String getEditorType(String editorType)
    {
    	// The value is stored as a string chosen from the enumeration in QUALIFIERS.
    	return "string";
    }

	/**
     * @see TypeQualifier#getEditorQualifierValues()
     */
    public TypeQualifierValue[] getEditorQualifierValues()
    {
		// Static array shared by all callers, so only "wizard" and "tabs" can be chosen.
		return QUALIFIERS;
    }

	/**
     * @see TypeQualifier#validateObject(TypeQualifierValue, IParameter, Object, IObjectFactory, Map)
     */
    public void validateObject(TypeQualifierValue tqValue, IParameter param, Object entetredValue, IObjectFactory objectFactory, Map<String,?> ognlMap) throws TypeQualifierValidationException
    {
    	//Nothing to do
    }

    /**
     * The linked type "string" matches getEditorType.
     */
    public String getLinkedType()
    {
    	return "string";
    }

	/**
	 * Tells whether this type qualifier can be used multiple times with different values.
	 */
    public boolean isValidInArray()
    {
    	// Only one rendering mode per operation.
    	return false;
    }

	/**
     * @see TypeQualifier#getEditionModeMask()
     */
    public int getEditionModeMask()
    {
    	return 3;
    	
    }

	/**
     * @see TypeQualifier#createDefaultValue()
     */
    public TypeQualifierValue createDefaultValue()
    {
    	// Defaults to "tabs", which must stay one of the values in QUALIFIERS.
    	return TypeQualifierValue.createStaticTypeQualifierValue(this,"tabs");
    }

	/**
     * @see TypeQualifier#isValidator()
     */
    public boolean isValidator()
    {
    	return false;
    }
}
