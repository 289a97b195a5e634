/*
 * Starts the server once for the class and runs each script through ScriptServerObjectsTest.run,
 * passing it a path in a temporary folder as a named value and comparing the returned result
 * string. The folder is made under the JVM's temporary directory, the one place scripts may write.
 * Files the scripts leave there are then read back from Java. The server and the folder are
 * removed after all tests.
 */
package com.vmware.o11n.service.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file, zip, URL, properties and MIME attachment objects of scripts: what scripts may touch
 * of the local files is the temporary folder of the JVM.
 */
public class ScriptFileObjectsTest {

	/**
	 * Flat folder shared by all tests: after the class only its direct files are deleted, then the
	 * folder itself.
	 */
	private static File folder;

	@BeforeClass
	public static void start() throws Exception {
		RunningServer.start();
		folder = Files.createTempDirectory("script-files").toFile();
	}

	@AfterClass
	public static void stop() throws Exception {
		RunningServer.stop();
		for (File file : folder.listFiles()) {
			file.delete();
		}
		folder.delete();
	}

	@Test
	public void filesAreWrittenReadAndZipped() throws Exception {
		// Worked values: writeLine('one') then write('two') leave "one\ntwo", so readLine gives
		// "one", readAll gives "two" and the length is 3+1+3 = 7. list('.txt') counts 1 because
		// c.txt is written only afterwards.
		assertEquals("one|two|1|7|text/plain sea", ScriptServerObjectsTest.run("var writer = new FileWriter(dir + '/a.txt');"
				+ "writer.open(); writer.writeLine('one'); writer.write('two'); writer.close();"
				+ "var reader = new FileReader(dir + '/a.txt'); reader.open();"
				+ "result = reader.readLine() + '|' + reader.readAll(); reader.close();"
				+ "result += '|' + new File(dir).list('.txt').length + '|' + new File(dir + '/a.txt').length;"
				+ "var note = new MimeAttachment(); note.name = 'c.txt'; note.mimeType = 'text/plain'; note.content = 'sea';"
				+ "note.write(dir, null); var read = new MimeAttachment(dir + '/c.txt');"
				+ "result += '|' + read.mimeType + ' ' + read.content;"
				+ "var zip = new ZipWriter(dir + '/x.zip'); zip.addContent('a.txt', 'hello', 'UTF-8');"
				+ "zip.addMimeAttachment(read); zip.writeZip();", "dir", folder.getPath()));

		List<String> entries = new ArrayList<String>();
		// Reads the zip with the JDK, entry by entry in stored order, to check the names and
		// contents written by addContent and by the attachment.
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(folder, "x.zip").toPath()))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				entries.add(entry.getName() + "=" + new String(zip.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		assertEquals("[a.txt=hello, c.txt=sea]", entries.toString());
	}

	@Test
	public void filesOutsideTheTemporaryFolderAreRefused() throws Exception {
		// the user's home: outside the temporary folder also where the project is checked out in it
		File outside = new File(System.getProperty("user.home"), "script-refused-" + System.nanoTime() + ".txt");
		// Writing, opening and zipping outside the folder must fail with "Permission denied", and
		// so must loading properties from a path or a File. canRead on a file outside only answers
		// false rather than throwing.
		assertEquals("write refused|open refused|zip refused|read false|load refused|load file refused", ScriptServerObjectsTest.run(
				"function tryIt(name, f) { try { f(); return name + ' done'; } catch (e) {"
						+ " return name + (String(e).indexOf('Permission denied') >= 0 ? ' refused' : ' failed: ' + e); } }"
						+ "result = tryIt('write', function() { new File(path).write('x'); })"
						+ " + '|' + tryIt('open', function() { new FileWriter(path).open(); })"
						+ " + '|' + tryIt('zip', function() { var z = new ZipWriter(path); z.addContent('a', 'b', null); z.writeZip(); })"
						+ " + '|read ' + new File('/etc/hostname').canRead()"
						+ " + '|' + tryIt('load', function() { new Properties().load('/etc/passwd'); })"
						+ " + '|' + tryIt('load file', function() { new Properties().load(new File('/etc/passwd')); });",
				"path", outside.getPath()));
		// A refused write must not have created the file either.
		assertFalse(outside.exists());
	}

	@Test
	public void urlGetsAndPostsToAnHttpServerAndReadsAFile() throws Exception {
		// Port 0 lets the system choose a free port, read back below through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The handler runs on the server's thread, not the test's, so bodies are gathered in a
		// synchronized buffer.
		StringBuffer posted = new StringBuffer();
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(body);
			}
			// Each request adds its body and '|'. The GET has an empty body, so the buffer starts
			// with "|".
			posted.append(body.toString(StandardCharsets.UTF_8)).append('|');
			// Echoes method, URI and body. The GET of /hello with name 'a b' arrives form-encoded
			// as "name=a+b", giving "GET /hello?name=a+b " with the body empty.
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		Files.write(new File(folder, "u.txt").toPath(), "line".getBytes(StandardCharsets.UTF_8));
		try {
			String base = "http://localhost:" + server.getAddress().getPort();
			assertEquals("GET /hello?name=a+b \n|POST /echo data=1\n|line\n", ScriptServerObjectsTest.run(
					"var get = new URL(base + '/hello'); get.addParameter('name', 'a b');"
							+ "var post = new URL(base + '/echo'); post.requestType = 'POST';"
							+ "result = get.getContent() + '|' + post.postContent('data=1') + '|' + new URL('file://' + file).getContent();"
							+ "post.postContent('caf\\u00e9');",
					"base", base, "file", new File(folder, "u.txt").getPath()));
			// The last post, made after result is set, shows only here: "café" reaches the server
			// as UTF-8.
			assertEquals("|data=1|caf\u00e9|", posted.toString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void propertiesHoldValuesAndLoadThemFromAFile() throws Exception {
		Files.write(new File(folder, "p.properties").toPath(), "a=1\nb=two\n".getBytes(StandardCharsets.UTF_8));
		// Trace: after removing 'a' and adding 'c' the keys are b and c (2), and get('a') is null.
		// The file then supplies a=1 and b=two.
		assertEquals("two 2 null 1 two", ScriptServerObjectsTest.run("var p = new Properties(); p.put('a', 1); p.put('b', 'two');"
				+ "p.remove('a'); p.put('c', 3); result = p.get('b') + ' ' + p.keys.length + ' ' + p.get('a');"
				+ "var loaded = new Properties(); loaded.load(new File(file)); result += ' ' + loaded.get('a') + ' ' + loaded.get('b');",
				"file", new File(folder, "p.properties").getPath()));
	}
}
