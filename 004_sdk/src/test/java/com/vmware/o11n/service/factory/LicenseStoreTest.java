package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.model.client.VSOClientFactoryClient;
import ch.dunes.model.license.LicenseElement;
import ch.dunes.model.license.jdbc.JdbcLicenseWarden;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.LicenseException;
import ch.dunes.util.jdbc.DatasourceConnectionFromXmlFile;
import ch.dunes.util.jdbc.DatasourceConnectionUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 14 from a remote client: the licensed server types read through the repository from the
 * server's licence table, and the server modes of a factory method, are refused with the table as it
 * is (empty, or holding licences that are not valid) and with a licence added.
 */
public class LicenseStoreTest {

	@BeforeClass
	public static void start() throws Exception {
		RunningServer.start();
	}

	@AfterClass
	public static void stop() {
		RunningServer.stop();
	}

	@Test
	public void licensedServerTypesAreRefused() throws Exception {
		DatasourceConnectionFromXmlFile connection = new DatasourceConnectionFromXmlFile(
				DatasourceConnectionUtil.getDatasourceInformation());
		JdbcLicenseWarden warden = new JdbcLicenseWarden(connection);
		LicenseElement licence = new LicenseElement();
		licence.setPluginTarget("vCO server");
		licence.setOwner("LicenseStoreTest");
		licence.setLicenseString("ABCDE-12345-FGHIJ");
		// refused either way: a server licence already in the table is no more valid than this one
		String refusal = warden.getLicenseElementsForTarget(licence.getPluginTarget()).isEmpty() ? "No vCO License available"
				: "No valid licence";
		VSOClientFactoryClient client = RunningServer.connect();
		try {
			refused(client::getLicensedServerTypes, refusal);
			refused(() -> client.checkIfMethodAllowed("getTopicJndiName"), refusal);
			refused(() -> client.checkIfMethodAllowed("noSuchMethod"), "No factory method");

			assertTrue(warden.insertLicenseElement(licence));
			try {
				refused(client::getLicensedServerTypes, "No valid licence");
			} finally {
				warden.deleteLicenseElement(licence);
			}
		} finally {
			client.disconnect();
			connection.close();
		}
	}

	private interface Call {
		void run() throws Exception;
	}

	private static void refused(Call call, String message) throws Exception {
		try {
			call.run();
			fail("licence accepted");
		} catch (DunesServerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
			assertTrue(message.startsWith("No factory") || e.getCause() instanceof LicenseException);
		}
	}
}
