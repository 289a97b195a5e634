package ch.dunes.model.type.qualifier;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValidationException;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.util.Localizator;

import java.util.Map;

/**
 * "Text input" : use the lowest level editor available (usually, a simple text edit)
 */
public class TQTextInput implements TypeQualifier
{
	/**
	 * The bundle is loaded through this class's own class loader.
	 */
	private static final Localizator _localizator = new Localizator(TQTextInput.class.getClassLoader(), "ch.dunes.model.type.qualifier.TypeQualifiers");

	/**
     * @see TypeQualifier#getDisplayName()
     */
	public String getDisplayName()
	{
		return _localizator.getResourceString("TQTextInput.display");
	}
	
	/**
     * @see TypeQualifier#getName()
     */
	public String getName()
	{
		return "textInput";
	}
	
	/**
     * @see TypeQualifier#getDescription()
     */
	public String getDescription()
	{
		return _localizator.getResourceString("TQTextInput.description");
	}  

	/**
     * @see TypeQualifier#getEditorType(String)
     */
    public String getEditorType(String editorType)
    {
    	// The editor type "void" means this qualifier needs no value of its own. Its presence
    	// alone selects the plain editor.
    	return "void";
    	
    }

	/**
     * @see TypeQualifier#getEditorQualifierValues()
     */
    public TypeQualifierValue[] getEditorQualifierValues()
    {
    	return null;
    }
    
	public void validateObject(TypeQualifierValue tqValue, IParameter param, Object value, IObjectFactory factory, Map<String,?> ognlMap) throws TypeQualifierValidationException
    {
		//Nothing to do
    }  
	
	/**
	 * Tells whether this type qualifier can be used multiple times with different values.
	 */
	public boolean isValidInArray()
	{
		return false;
	}
		
	/**
		* @see TypeQualifier#getEditionModeMask()
	*/
    public int getEditionModeMask()
    {
    	// Mask 0, the only zero mask among these qualifiers.
    	return 0;
    }
    
	/**
     * @see TypeQualifier#createDefaultValue()
     */
    public TypeQualifierValue createDefaultValue()
    {
    	// The default holds only the qualifier name, with no static or OGNL value.
    	return new TypeQualifierValue(getName());
    }

	/**
     * @see TypeQualifier#isValidator()
     */
    public boolean isValidator()
    {
    	return false;
    }
}
