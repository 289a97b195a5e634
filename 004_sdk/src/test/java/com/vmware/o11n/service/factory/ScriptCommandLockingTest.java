package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local commands of scripts, which run only where the system property allows them.
 */
public class ScriptCommandLockingTest {

	private static final String ALLOW = "com.vmware.js.allow-local-process";

	@BeforeClass
	public static void start() throws Exception {
		RunningServer.start();
	}

	@AfterClass
	public static void stop() {
		RunningServer.stop();
	}

	@Test
	public void commandRunsOnlyWhenTheSystemPropertyAllowsIt() throws Exception {
		String script = "var echo = System.exec('echo hi'); var cat = new Command(['cat']); cat.input = 'piped';"
				+ "try { result = echo.execute(true) + ' ' + echo.output + cat.execute(true) + ' ' + cat.output; }"
				+ "catch (e) { result = String(e).indexOf(\"'" + ALLOW + "' to true\") >= 0 ? 'refused' : 'failed: ' + e; }";
		assertEquals("refused", ScriptServerObjectsTest.run(script));
		System.setProperty(ALLOW, "true");
		try {
			assertEquals("0 hi\n0 piped", ScriptServerObjectsTest.run(script));
		} finally {
			System.clearProperty(ALLOW);
		}
	}
}
