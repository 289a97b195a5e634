package ch.dunes.util.jdbc;

/**
 * The settings of the server's database: JDBC driver class, URL and account.
 */
public class DatasourceInformation {

	private final String m_driver;

	private final String m_url;

	private final String m_user;

	private final String m_password;

	public DatasourceInformation(String driver, String url, String user, String password) {
		m_driver = driver;
		m_url = url;
		m_user = user;
		m_password = password;
	}

	/**
	 * @return the JDBC driver class, or null to rely on the drivers the JVM finds itself
	 */
	public String getDriver() {
		return m_driver;
	}

	public String getUrl() {
		return m_url;
	}

	public String getUser() {
		return m_user;
	}

	public String getPassword() {
		return m_password;
	}
}
