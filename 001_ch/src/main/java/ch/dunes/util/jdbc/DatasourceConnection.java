package ch.dunes.util.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * One JDBC connection to the server's database, opened on first use and kept until closed. Its
 * work is committed or rolled back by the caller.
 */
public interface DatasourceConnection {

	/**
	 * @return the open connection, opening it first if needed
	 */
	Connection getConnection() throws SQLException;

	/**
	 * Closes the connection if it is open; a failure to close is only logged.
	 */
	void close();
}
