package ch.dunes.vso.sdk.scripting;

/**
 * A parameter of a scripting constructor or method: its scripting type and name.
 */
public class SDKParameter
{
	private final String m_type;
	private final String m_name;
	private String m_description;

	public SDKParameter(String type, String name)
	{
		m_type = type;
		m_name = name;
	}

	public String getType()
	{
		return m_type;
	}

	public String getName()
	{
		return m_name;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}
}
