package com.vmware.o11n.service.factory;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerMode;
import ch.dunes.model.license.LicenseHelper;
import ch.dunes.model.license.jdbc.JdbcLicenseWarden;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.LicenseException;
import ch.dunes.util.jdbc.DatasourceConnectionFromXmlFile;
import ch.dunes.util.jdbc.DatasourceConnectionUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * The licence of the server: the licence table of the database of the datasource settings file,
 * checked against the licence files of the server's home ("licenses"). The server modes a factory
 * method is allowed in ({@link VSOAllowedServerMode}) are those of the licensed server types.
 */
public class LicenseStore {

	private final String m_installPath;

	/**
	 * @param installPath
	 *            the server's home
	 */
	public LicenseStore(String installPath) {
		m_installPath = installPath;
	}

	/**
	 * @throws DunesServerException
	 *             when there is no valid licence
	 */
	public Set<String> getLicensedServerTypes() throws DunesServerException {
		DatasourceConnectionFromXmlFile connection;
		try {
			connection = new DatasourceConnectionFromXmlFile(DatasourceConnectionUtil.getDatasourceInformation());
		} catch (IOException e) {
			throw new DunesServerException("Unable to read the datasource settings : " + e.getMessage(), e);
		}
		try {
			return new LicenseHelper(new JdbcLicenseWarden(connection), m_installPath).getLicensedServerTypes();
		} catch (LicenseException e) {
			throw new DunesServerException(e.getMessage(), e);
		} finally {
			connection.close();
		}
	}

	/**
	 * @throws DunesServerException
	 *             when no factory method has the id, when the licensed server types allow none of
	 *             its server modes, or when there is no valid licence
	 */
	public void checkIfMethodAllowed(String methodId) throws DunesServerException {
		for (Method method : IVSOFactory.class.getMethods()) {
			VSOMethodId id = method.getAnnotation(VSOMethodId.class);
			if (id != null && id.value().equals(methodId)) {
				VSOAllowedServerMode allowed = method.getAnnotation(VSOAllowedServerMode.class);
				Set<String> types = getLicensedServerTypes();
				for (VSOServerMode mode : allowed == null ? VSOServerMode.values() : allowed.value()) {
					if (types.contains(mode.getDisplayName())) {
						return;
					}
				}
				throw new DunesServerException("'" + methodId + "' is not allowed for the licensed server types " + types);
			}
		}
		throw new DunesServerException("No factory method of id '" + methodId + "'");
	}
}
