package ch.dunes.vso.sdk;

import static org.junit.Assert.assertEquals;

import ch.dunes.vso.sdk.api.IPluginAdaptor;
import ch.dunes.vso.sdk.api.PluginTrigger;
import ch.dunes.vso.sdk.api.PluginWatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Builds a plug-in archive for the tests: a ".dar" holding "VSO-INF/vso.xml", "lib/test.jar" and
 * "resources/", whose classes (package "testplugin") are compiled here against the plug-in API,
 * so that only the plug-in's class loader sees them.
 * <p>
 * The test plug-in "test" ({@link #writeTestPlugin(File, File)}, files in "src/test/plugin") has
 * the inventory type "test:Item" (items "1", "2", "3"; relation "children" from "1"), the script
 * object "TestItem" and the singleton "TestManager", whose {@code createTrigger(timeout)} makes a
 * trigger of the plug-in for a waiting workflow item and {@code fireWatchers()} fires the watchers
 * of the waits on such triggers (as the plug-in command "fire-watchers" does).
 */
public class PluginArchive {

	/** the test plug-in's files, relative to the module folder the tests run in */
	private static final File TEST_PLUGIN = new File("src/test/plugin");

	/**
	 * @param sources
	 *            pairs of simple class name and source text, each class in package "testplugin"
	 * @param work
	 *            an empty folder for the sources and classes
	 */
	public static void write(File dar, String vsoXml, String[][] sources, File work) throws Exception {
		write(dar, vsoXml, sources, null, work);
	}

	/**
	 * Writes the test plug-in "test" into the folder.
	 *
	 * @param work
	 *            an empty folder for the sources and classes
	 * @return the archive, "test.dar"
	 */
	public static File writeTestPlugin(File folder, File work) throws Exception {
		File dar = new File(folder, "test.dar");
		writeTestPlugin(dar, testPluginXml(), work);
		return dar;
	}

	/**
	 * Writes the classes and resources of the test plug-in under another description (for a
	 * plug-in of another name, its script objects left out or renamed).
	 */
	public static void writeTestPlugin(File dar, String vsoXml, File work) throws Exception {
		List<String[]> sources = new ArrayList<String[]>();
		for (File file : new File(TEST_PLUGIN, "testplugin").listFiles()) {
			sources.add(new String[] { file.getName().replace(".java", ""),
					new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) });
		}
		write(dar, vsoXml, sources.toArray(new String[0][]), new File(TEST_PLUGIN, "resources"), work);
	}

	/**
	 * @return the description of the test plug-in, "VSO-INF/vso.xml"
	 */
	public static String testPluginXml() throws Exception {
		return new String(Files.readAllBytes(new File(TEST_PLUGIN, "VSO-INF/vso.xml").toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File dar, String vsoXml, String[][] sources, File resources, File work) throws Exception {
		File src = new File(work, "src");
		File classes = new File(work, "classes");
		src.mkdirs();
		classes.mkdirs();
		String[] args = new String[sources.length + 4];
		args[0] = "-d";
		args[1] = classes.getPath();
		args[2] = "-cp";
		args[3] = location(IPluginAdaptor.class) + File.pathSeparator + location(PluginWatcher.class) + File.pathSeparator
				+ location(PluginTrigger.class);
		for (int i = 0; i < sources.length; i++) {
			File file = new File(src, sources[i][0] + ".java");
			Files.write(file.toPath(), sources[i][1].getBytes(StandardCharsets.UTF_8));
			args[i + 4] = file.getPath();
		}
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		assertEquals("plug-in classes do not compile", 0, compiler.run(null, null, null, args));

		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(jar)) {
			for (File file : new File(classes, "testplugin").listFiles()) {
				out.putNextEntry(new ZipEntry("testplugin/" + file.getName()));
				out.write(Files.readAllBytes(file.toPath()));
			}
		}
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dar))) {
			out.putNextEntry(new ZipEntry("VSO-INF/"));
			out.putNextEntry(new ZipEntry("VSO-INF/vso.xml"));
			out.write(vsoXml.getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("lib/"));
			out.putNextEntry(new ZipEntry("lib/test.jar"));
			out.write(jar.toByteArray());
			if (resources != null) {
				try (Stream<Path> files = Files.walk(resources.toPath())) {
					for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
						out.putNextEntry(new ZipEntry("resources/" + resources.toPath().relativize(file).toString().replace('\\', '/')));
						out.write(Files.readAllBytes(file));
					}
				}
			}
		}
	}

	private static String location(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}
}
