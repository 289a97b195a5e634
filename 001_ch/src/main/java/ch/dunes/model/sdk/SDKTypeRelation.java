package ch.dunes.model.sdk;

import java.io.Serializable;

/**
 * <code>SDKTypeRelation</code> is a named relation from an SDK type to the
 * objects of another type. A target type starting with "[" marks a
 * to-many relation (an array of that type).
 */
public class SDKTypeRelation implements Serializable
{
	private static final long serialVersionUID = 1L;

	// relation name, as passed to findRelation
	private final String m_relationName;
	// target type, "module:type" or "[module:type"
	private String m_type;
	// display name
	private final String m_displayName;

	public SDKTypeRelation(String relationName, String type, String displayName)
	{
		m_relationName = relationName;
		m_type = type;
		m_displayName = displayName;
	}

	public String getRelationName()
	{
		return m_relationName;
	}

	public String getType()
	{
		return m_type;
	}

	public void setType(String type)
	{
		m_type = type;
	}

	public String getDisplayName()
	{
		return m_displayName;
	}
}
