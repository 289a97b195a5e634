package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

/**
 * Type qualifier named "sdkRootObject", taking an OGNL value and accepting any parameter value,
 * since it never rejects anything.
 */
public class TQSDKRootObject implements TypeQualifier
{
	/**
	 * Strings come from the shared TypeQualifiers bundle, loaded through TQDefaultValue's class
	 * loader, which must be able to see that bundle.
	 */
	private static final Localizator _localizator = new Localizator(TQDefaultValue.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");

	/**
     * @see TypeQualifier#getDisplayName()
     */
	public String getDisplayName()
	{
		return _localizator.getResourceString("TQSDKRootObject.display");
	}
	
	/**
     * @see TypeQualifier#getName()
     */
	public String getName()
	{
		return "sdkRootObject";
	}
	
	/**
     * @see TypeQualifier#getDescription()
     */
	public String getDescription()
	{
		return _localizator.getResourceString("TQSDKRootObject.description");
	}    

	/**
     * @see TypeQualifier#getEditorType(String)
     */
    public String getEditorType(String editorType)
    {
    	// Any editor type is mapped to "any", whatever the caller passes in.
    	return "any";
    }

	/**
     * @see TypeQualifier#getEditorQualifierValues()
     */
    public TypeQualifierValue[] getEditorQualifierValues()
    {
		return null;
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
    	return true;
    }

	/**
     * @see TypeQualifier#getEditionModeMask()
     */
    public int getEditionModeMask()
    {
    	// Edition mode mask 2, a narrower mask than the 3 used by most other qualifiers here.
    	return 2;
    	
    }

	/**
     * @see TypeQualifier#createDefaultValue()
     */
    public TypeQualifierValue createDefaultValue()
    {
    	// The default is an OGNL value of type "string" with an empty expression.
    	return TypeQualifierValue.createOgnlTypeQualifierValue(this,"string","");
    }

	/**
     * @see TypeQualifier#isValidator()
     */
    public boolean isValidator()
    {
    	return false;
    }    
}
