/*
 * Starts a main class in a child JVM with this JVM's java binary and class path, and points the
 * launcher's environment variables into one work folder. run creates the folders, removes any
 * earlier install.log and starts the process with standard error merged into standard output. It
 * then reads that output to its end, waits up to 120 seconds for the exit and reads the log.
 * wizard is run for InstallWizard with no extra variables, and the result keeps exit code, output
 * and log text together for assertions.
 */
package com.sap.businessone.installer.wizard;

import java.io.ByteArrayOutputStream;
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

/**
 * Runs a main class of the installer in its own JVM, as its launcher does: the launcher's
 * environment variables point at folders under one work folder. The media and script folders
 * stay empty, as no installation media is at hand.
 */
final class InstallerRun {

	final int exitCode;
	/**
	 * Standard output and standard error together, in the order the child wrote them to the one
	 * pipe.
	 */
	final String out;
	/**
	 * Contents of work/log/install.log, or empty text when the child wrote no log.
	 */
	final String log;

	private InstallerRun(final int exitCode, final String out, final String log) {
		this.exitCode = exitCode;
		this.out = out;
		this.log = log;
	}

	static InstallerRun run(final Path work, final Map<String, String> extraEnv, final String mainClass, final String... args)
			throws Exception {
		// The folders must exist before the child starts because the variables below name them.
		// createDirectories leaves existing folders alone, so one work folder can serve several
		// runs.
		for (final String folder : Arrays.asList("media", "scripts", "install", "temp", "log")) {
			Files.createDirectories(work.resolve(folder));
		}
		final Path logFile = work.resolve("log").resolve("install.log");
		// Without this, a run that writes no log would be credited with the previous run's log
		// from the same work folder.
		Files.deleteIfExists(logFile);
		// Because the child gets the whole test class path, test classes such as SwingWizardWalker
		// can serve as main classes. lps.dir points at work/lps, which is not created here.
		final List<String> command = new ArrayList<>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dlps.dir=" + work.resolve("lps"), "-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		// Merging standard error leaves one pipe to drain, so the child cannot stall on a full,
		// unread error pipe.
		final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// The map starts as a copy of this JVM's environment; the entries below apply only to the
		// child.
		final Map<String, String> env = builder.environment();
		env.put("ORIG_PATH", work.resolve("media").toString());
		env.put("INSTALL_SCRIPT_TEMP_DIR", work.resolve("scripts").toString());
		env.put("INSTALL_TEMP_DIR", work.resolve("temp").toString());
		env.put("TEMP_DIR", work.resolve("temp").toString());
		env.put("INSTALL_DIR", work.resolve("install").toString());
		env.put("DEFAULT_LOG_DIR", work.resolve("log").toString());
		env.put("LOG_FILE_NAME", "install.log");
		env.put("DEFAULT_LOG_FILE", logFile.toString());
		env.put("JAVA_BIN", Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		// Extra variables go in last, so a caller such as the Swing test can add DISPLAY or
		// replace any variable set above.
		env.putAll(extraEnv);
		final Process process = builder.start();
		// The output is read to its end before waitFor: the read returns once the child closes its
		// output, and waiting first could leave the child blocked on a full pipe.
		final String out = read(process.getInputStream());
		// On timeout the child is killed and the run fails instead of returning a partial result.
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new IllegalStateException(mainClass + " did not end");
		}
		final String log = Files.exists(logFile) ? new String(Files.readAllBytes(logFile), StandardCharsets.UTF_8) : "";
		return new InstallerRun(process.exitValue(), out, log);
	}

	static InstallerRun wizard(final Path work, final String... args) throws Exception {
		return run(work, java.util.Collections.emptyMap(), InstallWizard.class.getName(), args);
	}

	/**
	 * All bytes are collected before decoding, so a UTF-8 character split between two 8192-byte
	 * reads is still decoded whole.
	 */
	private static String read(final InputStream in) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
