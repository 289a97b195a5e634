package ch.dunes.model.sdk;

import java.io.Serializable;

/**
 * <code>FinderAttribute</code> defines the structure of a object attribute
 * of a object type.
 *
 */
public class FinderAttribute implements Serializable
{

	/**
	 * <code>serialVersionUID</code> required for reflection.
	 */
	private static final long serialVersionUID = 3L;

	//defines the attribute type
	//  - attribute type : TYPE_ATTRIBUTE
	//  - relationship type : TYPE_RELATION
	
	public static final int TYPE_ATTRIBUTE = 0;
	public static final int TYPE_RELATION = 1;

	// internal name
	private String m_name;
	// display name
	private String m_displayName;
	// description of this attribute
	private String m_description;
	
	// is this a relation or an attribute
	private int type ;
	// target type of the relation if and only if type==TYPE_RELATION
	private String relationType ;
	/**
	 * Both display flags are stored as given. isShowInTable ignores showInTable unless type is
	 * TYPE_ATTRIBUTE.
	 */
	private boolean showInTable;
	// hide or unhide the field in the attribute table in the applet.
	// This flag is considered only for TYPE_ATTRIBUTE.
	private boolean showInDescription ;
	// Attributes flaged <code>showInDescription</code> will appear at the top 
	// of the screen of the applet sdk.
	
	private String possibleResultType;
	
	
	
	/**
	 * Return description
	 * @return a <code>String</code> representing the description
	 */
	public String getDdescription()
	{
		return m_description;
	}

	/**
	 * Set the value of m_description
	 * @param m_description a <code>String</code> representing the description
	 */
	public void setDescription(String m_description)
	{
		this.m_description = m_description;
	}

	/**
	 * Return the display name
	 * @return a <code>String</code> representing hte display name
	 */
	public String getDisplayName()
	{
		return m_displayName;
	}

	/**
	 * Set the attribute display name
	 * It's used in the UI
	 * @param name a <code>String</code> representing the attribute difplay name
	 */
	public void setDisplayName(String name)
	{
		m_displayName = name;
	}

	/**
	 * @return Returns the m_name.
	 */
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * @param m_name The m_name to set.
	 */
	public void setName(String m_name)
	{
		this.m_name = m_name;
	}
	/**
	 * @return Returns 'true' if this attribute should be showned in the description part of an objet.
	 */
	public boolean isShowInDescription()
	{
		return showInDescription;
	}
	
	/**
	 * @param showInDescription
	 *            use "true" if this information should be shown in the
	 *            description part of an object view.
	 * 
	 * @see FinderAttribute#isShowInDescription()
	 */
	public void setShowInDescription(boolean showInDescription) {
		this.showInDescription = showInDescription;
	}

	/**
	 * @return showInTable if attribute is  'TYPE_ATTRIBUTE', otherwise return false.
	 */
	public boolean isShowInTable()
	{
		// Relations are never shown in the table, so a stored true flag is hidden for
		// TYPE_RELATION.
		if ( type != TYPE_ATTRIBUTE )
		{
			return false;
		}
		
		return showInTable;
	}
	
	/**
	 * Use <code>showInTable</code> to hide the attribute in table view.
	 * Has only an effect for TYPE_ATTRIBUTE.
	 * @param showInTable a <code>boolean</code> 
	 */
	public void setShowInTable(boolean showInTable)
	{
		this.showInTable = showInTable;
	}

	/**
	 * @return Returns the type.
	 */
	public int getType()
	{
		return type;
	}
	
	/**
	 * @param type  The type to set.
	 */
	public void setType(int type)
	{
		this.type = type;
	}
	/**
	 * @return Returns the relationType.
	 */
	public String getRelationType()
	{
		return relationType;
	}
	/**
	 * @param relationType The relationType to set.
	 */
	public void setRelationType(String relationType)
	{
		this.relationType = relationType;
	}
	
	
	public String getPossibleResultType()
	{
		return possibleResultType;
	}

	
	public void setPossibleResultType(String possibleResultType)
	{
		this.possibleResultType = possibleResultType;
	}

}
