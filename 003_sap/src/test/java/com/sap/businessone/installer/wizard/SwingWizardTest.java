/*
 * Starts one Xvfb server for the whole class and reads its display number. Each test runs the
 * installer in a JVM of its own through InstallerRun with DISPLAY set to that server, and hands
 * SwingWizardWalker a script of actions followed by the installer's arguments. The walker's output
 * is then filtered to its SCREEN, DIALOG or FIELD lines and compared with the expected walk.
 */
package com.sap.businessone.installer.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Swing wizard on a virtual screen (Xvfb, Debian package xvfb), started through
 * InstallWizard.main and driven by SwingWizardWalker in its own JVM.
 */
class SwingWizardTest {

	private static Process xvfb;
	private static String display;

	@TempDir
	Path work;

	@BeforeAll
	static void startXvfb() throws Exception {
		// With -displayfd 1, Xvfb picks a free display and writes its number to standard output
		// once it accepts clients. -nolisten tcp keeps it off the network.
		xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp", "-screen", "0", "1024x768x24").start();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(xvfb.getInputStream(), StandardCharsets.UTF_8));
		// Reading the first line waits until the server is ready; a number such as 99 becomes the
		// DISPLAY value ":99".
		display = ":" + reader.readLine().trim();
	}

	@AfterAll
	static void stopXvfb() {
		// The one server is shared by all tests and ends after the last of them.
		xvfb.destroy();
	}

	@Test
	void firstScreensOfTheInstallationCanBeWalked() throws Exception {
		// Script: Next to the folder step, Next again, which brings up the permission warning;
		// tick the correction check box; Next brings up the warning that no component is
		// available. After each dialog the step stays, which is why Installation Folder appears
		// again after each DIALOG line.
		final InstallerRun run = InstallerRun.run(work, Collections.singletonMap("DISPLAY", display),
				SwingWizardWalker.class.getName(), "next;next;tick=Correct the permissions of the folder;next",
				"--configuration", "linux-default-install");

		assertEquals(0, run.exitCode, run.out);
		final String walk = Arrays.stream(run.out.split("\n"))
				.filter(line -> line.startsWith("SCREEN: ") || line.startsWith("DIALOG: "))
				.collect(Collectors.joining("\n"));
		assertEquals(String.join("\n",
				"SCREEN: Welcome",
				"SCREEN: Installation Folder",
				"DIALOG: Warning: The installation folder has insufficient permissions.",
				"SCREEN: Installation Folder",
				"DIALOG: Warning: No component is available for the selected operation.",
				"SCREEN: Installation Folder"), walk, run.out);
	}

	@Test
	void installationFolderShowsTheFolderAlreadySet() throws Exception {
		// The launcher's INSTALL_DIR (here work/install) is the folder that the step sets.
		final InstallerRun run = InstallerRun.run(work, Collections.singletonMap("DISPLAY", display),
				SwingWizardWalker.class.getName(), "next;field", "--configuration", "linux-default-install");

		assertEquals(0, run.exitCode, run.out);
		// The "field" action prints the step's first text field, which must already hold the
		// install folder below work.
		assertEquals("FIELD: " + work.resolve("install"), Arrays.stream(run.out.split("\n"))
				.filter(line -> line.startsWith("FIELD: ")).collect(Collectors.joining("\n")), run.out);
	}
}
