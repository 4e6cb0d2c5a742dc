/*
 * Installs a minimal home and launches command-line tools in child JVMs, returning their exit code
 * and merged output. install must run first: it copies the server.xml resource and sets
 * standin.db.dir. run then forwards that property along with lps.dir, so parent and child read the
 * same keys and database. attribute reads a value back out of the edited XML for assertions.
 */
package com.sap.businessone.sld.tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs a tool's main in its own JVM, as the installer does (the tools end with System.exit). The
 * tools find conf/server.xml beside the first folder of their class path, so that folder is
 * <home>/lib/. Both JVMs share the protected-storage key folder and the database stand-in's folder.
 */
public final class ToolRunner {
	/**
	 * Absolute, so child JVMs resolve the same folder whatever their working folder.
	 */
	public static final Path WORK = Paths.get("target", "tool-runs").toAbsolutePath();

	static {
		// Set when the class loads and forwarded to every child by run, so keys a child writes can
		// be read in this JVM.
		System.setProperty("lps.dir", WORK.resolve("lps").toString());
	}

	public static final class Result {
		public final int exitCode;
		/**
		 * Standard output and standard error together, decoded as UTF-8.
		 */
		public final String out;

		Result(int exitCode, String out) {
			this.exitCode = exitCode;
			this.out = out;
		}
	}

	private ToolRunner() {
	}

	/** Makes <home>/lib and <home>/conf/server.xml (from the test resource) and points the database stand-in at <home>/db. */
	public static Path install(Path home) throws Exception {
		Files.createDirectories(home.resolve("lib"));
		Files.createDirectories(home.resolve("conf"));
		try (InputStream in = ToolRunner.class.getResourceAsStream("/server.xml")) {
			Files.copy(in, home.resolve("conf/server.xml"));
		}
		// A system property of this JVM, which run passes to each child as -D.
		System.setProperty("standin.db.dir", home.resolve("db").toString());
		return home.resolve("conf/server.xml");
	}

	public static Result run(Path home, String mainClass, String... args) throws Exception {
		return run(home, null, mainClass, args);
	}

	public static Result run(Path home, Map<String, String> env, String mainClass, String... args) throws Exception {
		// -Duser.language=en pins the child's language. For a home of /tmp/h on Linux, the class
		// path begins with /tmp/h/lib/: followed by this JVM's class path, so lib comes first and
		// the tool classes still load.
		List<String> command = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.language=en", "-Dlps.dir=" + System.getProperty("lps.dir"),
				"-Dstandin.db.dir=" + System.getProperty("standin.db.dir"),
				"-cp", home.resolve("lib") + File.separator + File.pathSeparator + System.getProperty("java.class.path"),
				mainClass));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (env != null) {
			// These variables are added on top of the inherited environment, for example DISPLAY
			// for the Swing form.
			builder.environment().putAll(env);
		}
		Process process = builder.start();
		// The whole output is read before waiting, so a child that writes more than the pipe holds
		// cannot stall. The 120 s limit counts from when the output ends.
		byte[] out = readAll(process.getInputStream());
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			// A child still running after 120 s is killed and the call fails.
			process.destroyForcibly();
			throw new IllegalStateException(mainClass + " did not end");
		}
		return new Result(process.exitValue(), new String(out, StandardCharsets.UTF_8));
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/** Value of an attribute (null when absent) of the first element of that tag whose key attribute has the given value. */
	public static String attribute(Path xml, String tag, String key, String value, String attribute) throws Exception {
		// Parses the file again on every call, so it sees what a child just wrote.
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile()).getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			if (value.equals(element.getAttribute(key))) {
				// getAttribute returns an empty string for a missing attribute, so hasAttribute is
				// what tells absent (null) from blank ("").
				return element.hasAttribute(attribute) ? element.getAttribute(attribute) : null;
			}
		}
		// A missing element throws instead of returning null, so a wrong key fails the test.
		throw new IllegalArgumentException("No " + tag + " with " + key + "=" + value);
	}
}
