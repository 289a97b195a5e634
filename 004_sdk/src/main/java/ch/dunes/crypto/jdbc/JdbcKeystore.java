package ch.dunes.crypto.jdbc;

import ch.dunes.crypto.KeyStoreDatasource;
import ch.dunes.util.jdbc.DatasourceConnection;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps keystores in the database table VMO_Keystore, one row per keystore:
 * <pre>
 * CREATE TABLE VMO_Keystore( id VARCHAR(255) PRIMARY KEY, name VARCHAR(255), content BYTEA )
 * </pre>
 * The first element of the selector is the row id, the second (if not empty) the keystore name.
 * Each change is committed on its own; a failed statement is rolled back and rethrown as an
 * IOException.
 */
public class JdbcKeystore implements KeyStoreDatasource {

	private static final String SELECT_QUERY = "SELECT name, content FROM VMO_Keystore WHERE id = ?";
	private static final String SELECT_NAME_QUERY = "SELECT id FROM VMO_Keystore WHERE name = ?";
	private static final String SELECT_ALL_QUERY = "SELECT id, name FROM VMO_Keystore";
	private static final String UPDATE_QUERY = "UPDATE VMO_Keystore SET name = ?, content = ? WHERE id = ?";
	private static final String INSERT_QUERY = "INSERT INTO VMO_Keystore( name, content, id ) VALUES( ?, ?, ? )";
	private static final String DELETE_QUERY = "DELETE FROM VMO_Keystore WHERE id = ?";

	private final DatasourceConnection dsConnection;
	private String id;
	private String name;

	public JdbcKeystore(DatasourceConnection dsConnection) {
		this.dsConnection = dsConnection;
	}

	/**
	 * @param selector the keystore id, then optionally its name
	 */
	@Override
	public void setSelector(String... selector) {
		id = selector[0];
		name = selector.length > 1 && selector[1] != null && selector[1].length() > 0 ? selector[1] : null;
	}

	/**
	 * @return the name given by the selector, else the name saved with the keystore, else its id
	 */
	@Override
	public String getKeyStoreName() throws IOException {
		if (name != null) {
			return name;
		}
		String saved = (String) readRow()[0];
		return saved != null ? saved : id;
	}

	@Override
	public boolean keyStoreExists() throws IOException {
		return readRow()[1] != null;
	}

	@Override
	public boolean keystoreNameExists() throws IOException {
		String keystoreName = getKeyStoreName();
		try (PreparedStatement stat = connection().prepareStatement(SELECT_NAME_QUERY)) {
			stat.setString(1, keystoreName);
			try (ResultSet rs = stat.executeQuery()) {
				return rs.next();
			}
		} catch (SQLException e) {
			throw failure("Unable to look up keystore name " + keystoreName, e);
		}
	}

	@Override
	public List<Metadata> listKeystores() throws IOException {
		List<Metadata> result = new ArrayList<Metadata>();
		try (PreparedStatement stat = connection().prepareStatement(SELECT_ALL_QUERY); ResultSet rs = stat.executeQuery()) {
			while (rs.next()) {
				result.add(new Metadata(rs.getString(1), rs.getString(2)));
			}
		} catch (SQLException e) {
			throw failure("Unable to list keystores", e);
		}
		return result;
	}

	@Override
	public byte[] loadKeyStore() throws IOException {
		return (byte[]) readRow()[1];
	}

	/**
	 * Updates the row of the selected keystore, or inserts it if there is none.
	 */
	@Override
	public void saveKeyStore(byte[] data) throws IOException {
		String keystoreName = getKeyStoreName();
		try {
			Connection connection = connection();
			int count;
			try (PreparedStatement stat = connection.prepareStatement(UPDATE_QUERY)) {
				stat.setString(1, keystoreName);
				stat.setBytes(2, data);
				stat.setString(3, id);
				count = stat.executeUpdate();
			}
			if (count == 0) {
				try (PreparedStatement stat = connection.prepareStatement(INSERT_QUERY)) {
					stat.setString(1, keystoreName);
					stat.setBytes(2, data);
					stat.setString(3, id);
					stat.executeUpdate();
				}
			}
			connection.commit();
		} catch (SQLException e) {
			throw failure("Unable to save keystore " + id, e);
		}
	}

	@Override
	public void deleteKeystore() throws IOException {
		try {
			Connection connection = connection();
			try (PreparedStatement stat = connection.prepareStatement(DELETE_QUERY)) {
				stat.setString(1, id);
				stat.executeUpdate();
			}
			connection.commit();
		} catch (SQLException e) {
			throw failure("Unable to delete keystore " + id, e);
		}
	}

	/**
	 * @return name and content of the selected keystore, both null if it has no row
	 */
	private Object[] readRow() throws IOException {
		try (PreparedStatement stat = connection().prepareStatement(SELECT_QUERY)) {
			stat.setString(1, id);
			try (ResultSet rs = stat.executeQuery()) {
				return rs.next() ? new Object[] { rs.getString(1), rs.getBytes(2) } : new Object[2];
			}
		} catch (SQLException e) {
			throw failure("Unable to read keystore " + id, e);
		}
	}

	private Connection connection() throws SQLException {
		return dsConnection.getConnection();
	}

	/**
	 * Rolls back the failed work, so that the shared connection takes further statements.
	 */
	private IOException failure(String message, SQLException e) {
		try {
			dsConnection.getConnection().rollback();
		} catch (SQLException rollbackError) {
			e.addSuppressed(rollbackError);
		}
		return new IOException(message, e);
	}
}
