package ch.dunes.model.type.qualifier;

/**
* This type qualifier hosts an enumeration, like TQGenericEnumeration,
* under its own name.
*/
public class TQSudgeredEnumeration extends TQGenericEnumeration
{
	/**
     * @see TypeQualifier#getDisplayName()
     */
	public String getDisplayName()
	{
		// Only the name and the strings differ. The enumeration behaviour and _localizator come
		// from TQGenericEnumeration.
		return _localizator.getResourceString("TQSudgeredEnumeration.display");
	}
	
	/**
     * @see TypeQualifier#getName()
     */
	public String getName()
	{
		return "sudgeredEnumeration";
	}
	
	/**
     * @see TypeQualifier#getDescription()
     */
	public String getDescription()
	{
		return _localizator.getResourceString("TQSudgeredEnumeration.description");
	}
}
