/*
 * Tests licence storage and licence checks against a real database table built from the shipped
 * schema file. The table sits in a schema of its own, which is created once per class, dropped
 * afterwards and emptied before each test, so no test sees another test's rows. One connection
 * with manual commits is shared by the warden and by every statement, and its close does nothing,
 * so the warden cannot close it between calls. The tests drive LicenseHelper, Neo, the licence
 * files and the warden, and expect every check to end in a LicenseException whose message contains
 * a given text.
 */
package ch.dunes.model.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.model.license.jdbc.JdbcLicenseWarden;
import ch.dunes.util.LicenseException;
import ch.dunes.util.jdbc.DatasourceConnection;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence read from the licence table (made from the shipped schema file, in a schema of its
 * own in the server's PostgreSQL database so the server's table is left alone) and from licence
 * files. Every path ends refused: the licence library stand-in accepts no serial number.
 */
public class LicenseHelperTest {

	/**
	 * Used both in the connection URL and in the DDL, so the table is created and dropped only
	 * inside this schema.
	 */
	private static final String SCHEMA = "license_test";

	private static Connection s_connection;

	private static JdbcLicenseWarden s_warden;

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@BeforeClass
	public static void createTable() throws Exception {
		// The currentSchema parameter makes unqualified names such as VMO_LicenseItem resolve
		// inside the test schema.
		s_connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/vmo?currentSchema=" + SCHEMA, "vmo", "vmo");
		// With autocommit off, each group of statements below is committed explicitly.
		s_connection.setAutoCommit(false);
		try (Statement st = s_connection.createStatement();
				InputStream in = LicenseHelperTest.class.getResourceAsStream("/ch/dunes/model/license/jdbc/VMO_LicenseItem.sql")) {
			// The schema must exist before the script runs; IF NOT EXISTS and the DROP TABLE let
			// setup go on when a schema or table is left over.
			st.execute("CREATE SCHEMA IF NOT EXISTS " + SCHEMA);
			st.execute("DROP TABLE IF EXISTS VMO_LicenseItem");
			// Runs the whole schema script as a single statement.
			st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		s_connection.commit();
		// The warden gets the shared connection on every call; its close does nothing, so the
		// connection stays open for later calls and for cleanup.
		s_warden = new JdbcLicenseWarden(new DatasourceConnection() {
			@Override
			public Connection getConnection() {
				return s_connection;
			}

			@Override
			public void close() {
			}
		});
	}

	@AfterClass
	public static void dropSchema() throws Exception {
		try (Statement st = s_connection.createStatement()) {
			// CASCADE removes the table together with the schema.
			st.execute("DROP SCHEMA " + SCHEMA + " CASCADE");
		}
		s_connection.commit();
		s_connection.close();
	}

	@Before
	public void emptyTable() throws Exception {
		try (Statement st = s_connection.createStatement()) {
			st.execute("DELETE FROM VMO_LicenseItem");
		}
		s_connection.commit();
	}

	@Test
	public void emptyTableHasNoLicence() throws Exception {
		assertTrue(s_warden.getAllLicenseElements().isEmpty());
		LicenseHelper helper = new LicenseHelper(s_warden, m_folder.getRoot().getPath());
		// With no rows, both LicenseHelper entry points refuse with the same message.
		assertRefused(helper::checkLicense, "No vCO License available");
		assertRefused(helper::getLicensedServerTypes, "No vCO License available");
		Neo neo = new Neo(s_warden);
		assertRefused(neo::checkLicense, "No VMO server license found");
		// When nothing is stored, Neo's getLicensedServerTypes returns an empty result instead of
		// throwing, unlike its checkLicense.
		assertTrue(neo.getLicensedServerTypes().isEmpty());
	}

	@Test
	public void licenceItemsInTableAreRefusedByTheCheck() throws Exception {
		assertTrue(s_warden.insertLicenseElement(element("vCO server", "Owner's", "first")));
		// A second licence for the same target replaces the first.
		assertTrue(s_warden.insertLicenseElement(element("vCO server", "Owner's", "ABCDE-12345-FGHIJ")));
		// Only one row is left for this owner, and it holds the second serial number.
		Collection<LicenseElement> items = s_warden.getLicenseElementsForOwner("Owner's");
		assertEquals(1, items.size());
		assertEquals("ABCDE-12345-FGHIJ", items.iterator().next().getLicenseString());

		LicenseHelper helper = new LicenseHelper(s_warden, m_folder.getRoot().getPath());
		assertRefused(helper::checkLicense, "No valid licence");
		assertRefused(helper::getLicensedServerTypes, "No valid licence");

		// The older check reads its own target and cannot decode a serial number either.
		assertTrue(s_warden.insertLicenseElement(element("VMO server", "other", "KLMNO-67890-PQRST")));
		Neo neo = new Neo(s_warden);
		// An empty expected text matches any message, so only the exception type is checked here.
		assertRefused(neo::checkLicense, "");
		assertRefused(neo::getLicensedServerTypes, "");

		// Deleting the remaining row for the first target leaves only the row for the other
		// target.
		s_warden.deleteLicenseElement(items.iterator().next());
		assertTrue(s_warden.getLicenseElementsForTarget("vCO server").isEmpty());
		assertEquals(1, s_warden.getLicenseElementsNotForTarget("vCO server").size());
	}

	@Test
	public void licenceFilesAreReadAndTheirSerialRefused() throws Exception {
		String install = m_folder.getRoot().getPath();
		// The config file's path is derived from the install directory; before that file exists,
		// isLicenseFromVcServer reports false.
		LicenseConfigFile config = new LicenseConfigFile(install);
		assertFalse(config.isLicenseFromVcServer());
		File configFile = new File(config.getLicenseFilePath());
		// Parent directories are created because the path lies below the temporary folder.
		configFile.getParentFile().mkdirs();
		Files.writeString(configFile.toPath(), "<license><vc-license>true</vc-license><url>https://localhost/sdk</url>"
				+ "<administrator-username>admin</administrator-username></license>");
		// The same object now reports true, so the answer is not fixed when the object is
		// constructed.
		assertTrue(config.isLicenseFromVcServer());
		assertEquals("admin", config.getLicenseXmlLoader().getUsername());

		// A licences file holding a plain serial number, stored in the table, then checked
		File file = m_folder.newFile("licenses.xml");
		// The &amp; entity must be unescaped and the ü kept; the file is written as UTF-8.
		Files.writeString(file.toPath(), "<licenses-file><license><license-owner>Z\u00fcrich &amp; Co</license-owner>"
				+ "<target-plugin>vCO server</target-plugin><license-string>ABCDE-12345-FGHIJ</license-string>"
				+ "</license></licenses-file>", StandardCharsets.UTF_8);
		XmlLicenseFileReader reader = new XmlLicenseFileReader();
		// parseWithPath returns 0 for a file it accepts and -1 for one it refuses, as shown
		// further down.
		assertEquals(0, reader.parseWithPath(file.getPath()));
		LicenseElement read = reader.getLicenseElements().iterator().next();
		assertEquals("Z\u00fcrich & Co", read.getOwner());
		assertTrue(s_warden.insertLicenseElement(read));
		// The owner name, with its ü and &, survives a round trip through the table.
		assertEquals("Z\u00fcrich & Co", s_warden.getLicenseElementsForTarget("vCO server").iterator().next().getOwner());
		assertRefused(new LicenseHelper(s_warden, install)::checkLicense, "No valid licence");

		// A written file marks its serial number as an encoded licence, which this one is not.
		new XmlLicenseFileWriter(read).saveToFile(file);
		reader = new XmlLicenseFileReader();
		// The rewritten file is refused with -1 and yields no elements.
		assertEquals(-1, reader.parseWithPath(file.getPath()));
		assertTrue(reader.getLicenseElements().isEmpty());
	}

	private static LicenseElement element(String target, String owner, String serial) {
		LicenseElement element = new LicenseElement();
		element.setPluginTarget(target);
		element.setOwner(owner);
		element.setLicenseString(serial);
		return element;
	}

	/**
	 * Lets method references that throw checked exceptions be passed to assertRefused.
	 */
	private interface Check {
		void run() throws Exception;
	}

	/**
	 * Passes only if check throws a LicenseException whose message contains the given text; any
	 * other exception propagates and fails the test, and a normal return reaches fail.
	 */
	private static void assertRefused(Check check, String message) throws Exception {
		try {
			check.run();
			fail("licence accepted");
		} catch (LicenseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
