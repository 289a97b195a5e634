package ch.dunes.vso.sdk.scripting;

import java.util.List;
import java.util.Vector;

/**
 * Maps a scripting member of an object onto its Java counterpart: an attribute (type
 * {@link #ATTRIBUTE}) read and written through the Java bean property, or a method (type
 * {@link #METHOD}) calling the Java method of that name.
 */
public class SDKMapping
{
	public static final int ATTRIBUTE = 0;
	public static final int METHOD = 1;

	private final int m_type;
	private final String m_scriptingName;
	private final String m_javaName;
	private String m_returnType;
	private String m_description;
	private boolean m_readonly;
	private boolean m_showInApi = true;
	private final Vector<SDKParameter> m_parameters = new Vector<SDKParameter>();

	public SDKMapping(int type, String scriptingName, String javaName)
	{
		m_type = type;
		m_scriptingName = scriptingName;
		m_javaName = javaName;
	}

	/**
	 * @return {@link #ATTRIBUTE} or {@link #METHOD}
	 */
	public int getType()
	{
		return m_type;
	}

	public String getScriptingName()
	{
		return m_scriptingName;
	}

	public String getJavaName()
	{
		return m_javaName;
	}

	/**
	 * @return the scripting type of the attribute or of the method's result ("[T" for an array of
	 *         T), or null when unknown
	 */
	public String getReturnType()
	{
		return m_returnType;
	}

	public void setReturnType(String returnType)
	{
		m_returnType = returnType;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public boolean isReadonly()
	{
		return m_readonly;
	}

	public void setReadonly(boolean readonly)
	{
		m_readonly = readonly;
	}

	/**
	 * @return whether the member is listed in the scripting API documentation (true unless set)
	 */
	public boolean isShowInApi()
	{
		return m_showInApi;
	}

	public void setShowInApi(boolean showInApi)
	{
		m_showInApi = showInApi;
	}

	public void addSDKParameter(SDKParameter parameter)
	{
		m_parameters.add(parameter);
	}

	public List<SDKParameter> getSDKParameters()
	{
		return m_parameters;
	}
}
