package ch.dunes.vso.sdk.scripting;

import java.util.List;
import java.util.Vector;

/**
 * A constructor of a scripting object, as documented: its parameters in order.
 */
public class SDKConstructor
{
	private final Vector<SDKParameter> m_parameters = new Vector<SDKParameter>();
	private String m_description;

	public void addSDKParameter(SDKParameter parameter)
	{
		m_parameters.add(parameter);
	}

	public List<SDKParameter> getSDKParameters()
	{
		return m_parameters;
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
