package ch.dunes.util;

import ch.dunes.vso.sdk.api.IUsernamePasswordToken;

/**
 * User name and password credentials.
 */
public class UserToken implements IUsernamePasswordToken {

	private static final long serialVersionUID = 1L;

	private final String m_userName;
	private final char[] m_password;

	public UserToken(String userName, String password) {
		this(userName, password == null ? null : password.toCharArray());
	}

	public UserToken(String userName, char[] password) {
		m_userName = userName;
		m_password = password;
	}

	@Override
	public String getUserName() {
		return m_userName;
	}

	@Override
	public char[] getPassword() {
		return m_password;
	}

	/**
	 * @return the user name
	 */
	@Override
	public Object getPrincipal() {
		return m_userName;
	}

	/**
	 * @return the user name as a "user-token" element; the password is left out
	 */
	@Override
	public String toXml() {
		String name = String.valueOf(m_userName).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
		return "<user-token name=\"" + name + "\"/>";
	}
}
