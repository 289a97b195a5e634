/*
 * Holds one JDBC connection per instance, shared by every caller of getConnection until close
 * drops it. Both methods are synchronized on the instance, so two threads never open two
 * connections at once or close the one the other is opening. After close, the next getConnection
 * call opens a new connection from the same settings.
 */
package ch.dunes.util.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection to the database named in the datasource settings file (see
 * {@link DatasourceConnectionUtil}). The connection is opened on first use, without auto-commit,
 * and opened again if it was closed.
 */
public class DatasourceConnectionFromXmlFile implements DatasourceConnection {

	private static final Logger log = LoggerFactory.getLogger(DatasourceConnectionFromXmlFile.class);

	private final DatasourceInformation m_information;

	private Connection m_connection;

	public DatasourceConnectionFromXmlFile(DatasourceInformation information) {
		if (information == null) {
			throw new IllegalArgumentException("No datasource settings");
		}
		m_information = information;
	}

	@Override
	public synchronized Connection getConnection() throws SQLException {
		if (m_connection == null || m_connection.isClosed()) {
			// With a null driver nothing is loaded, and DriverManager must find a registered
			// driver that accepts the URL.
			if (m_information.getDriver() != null) {
				try {
					Class.forName(m_information.getDriver());
				} catch (ClassNotFoundException e) {
					throw new SQLException("JDBC driver not found : " + m_information.getDriver(), e);
				}
			}
			m_connection = DriverManager.getConnection(m_information.getUrl(), m_information.getUser(),
					m_information.getPassword());
			// Nothing in this class commits, so callers must commit or roll back their own work on
			// the returned connection.
			m_connection.setAutoCommit(false);
		}
		return m_connection;
	}

	@Override
	public synchronized void close() {
		if (m_connection != null) {
			try {
				m_connection.close();
			} catch (SQLException e) {
				log.warn("Unable to close the connection to " + m_information.getUrl() + " : " + e);
			}
			// Cleared even when close threw, so the next getConnection opens a new connection
			// instead of handing back this one.
			m_connection = null;
		}
	}
}
