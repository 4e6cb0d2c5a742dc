/*
 * Runs the installer's command-line jobs end to end: each test starts InstallWizard.main in a
 * fresh JVM through InstallerRun, using its own temporary work folder. Every test first checks the
 * exit code against a ReturnCode value, then the merged console output or the text of install.log.
 * Each assertion passes that text as its message, so a failure shows what the installer printed.
 * Parameter files either come from the class path under /installer/ or are written into the work
 * folder before the run.
 */
package com.sap.businessone.installer.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer's command-line jobs, each through InstallWizard.main in its own JVM. This machine
 * has neither rpm nor installation media, so runs that need them end on the installer's own
 * validation path (exit code of ReturnCode.ERROR_VALIDATION).
 */
class InstallWizardTest {

	/**
	 * Log text expected once a run reaches the point that needs installable components; with no
	 * media at hand, the verification and silent installation runs stop here.
	 */
	private static final String NO_COMPONENT = "No component is available for the selected operation.";

	/**
	 * JUnit makes a new empty folder for each test, so runs never see each other's folders or
	 * logs.
	 */
	@TempDir
	Path work;

	/**
	 * Turns a class-path resource into a path string for the -f argument. Paths.get on the URI
	 * works only while test resources sit in a folder, not inside a jar, and a missing resource
	 * fails with NullPointerException.
	 */
	private static String resource(final String name) throws Exception {
		return Paths.get(InstallWizardTest.class.getResource("/installer/" + name).toURI()).toString();
	}

	@Test
	void templateListsParametersWithTheirValidValues() throws Exception {
		// The template path is only named here; the installer creates the file, and reading it
		// below fails if it was not written.
		final Path template = work.resolve("template.properties");

		final InstallerRun run = InstallerRun.wizard(work, "--configuration", "linux-default-install", "-t", template.toString());

		assertEquals(ReturnCode.NO_ERROR.getCode(), run.exitCode, run.out);
		final String text = new String(Files.readAllBytes(template), StandardCharsets.UTF_8);
		// Each parameter is written as a comment with its description, then NAME= with a blank
		// value. A parameter with fixed choices lists them in brackets, and an XML-valued one
		// shows its empty element skeleton.
		assertTrue(text.contains("# Installation folder\nINSTALLATION_FOLDER= \n"), text);
		assertTrue(text.contains("LANDSCAPE_INSTALL_ACTION=[create, connect]\n"), text);
		assertTrue(text.contains("BCKP_HANA_SERVERS=<servers><server><system><address></address><user></user><password></password>"
				+ "</system><database><port></port><user></user><password></password></database></server></servers>"), text);
	}

	@Test
	void validationReportsInvalidValueAndRunsUntilComponentsAreNeeded() throws Exception {
		// -va silent selects verification. The resource gives one flag the invalid value maybe and
		// also sets a database server; the test expects both the invalid-value message and the
		// server being set, so a bad value does not end the run before components are needed.
		final InstallerRun run = InstallerRun.wizard(work, "--configuration", "linux-default-modify", "-va", "silent", "-f",
				resource("verify-mistake.properties"));

		assertEquals(ReturnCode.ERROR_VALIDATION.getCode(), run.exitCode, run.out);
		assertTrue(run.log.contains("Wizard Purpose: VERIFICATION"), run.log);
		assertTrue(run.log.contains("Parameter <INST_FOLDER_CORRECT_PERMISSIONS>: Value {maybe} is invalid!"), run.log);
		assertTrue(run.log.contains("Parameter <HANA_DATABASE_SERVER>.setValue(hana.example.test)"), run.log);
		assertTrue(run.log.contains(NO_COMPONENT), run.log);
	}

	@Test
	void missingParameterFileEndsWithItsReturnCode() throws Exception {
		// The path lies in the empty work folder and is never created, so the parameter file check
		// fails.
		final InstallerRun run = InstallerRun.wizard(work, "--configuration", "linux-default-modify", "-va", "silent", "-f",
				work.resolve("absent.properties").toString());

		assertEquals(ReturnCode.ERROR_PROPERTY_FILE.getCode(), run.exitCode, run.out);
		assertTrue(run.out.contains("The parameter file does not exist or cannot be read."), run.out);
	}

	@Test
	void componentDetectionPrintsNothingWhereNoPackageIsInstalled() throws Exception {
		// With no installed package found, detection still succeeds and its output step
		// initializes, but no Component element is printed.
		final InstallerRun run = InstallerRun.wizard(work, "--configuration", "linux-default-install", "--detect-components", "silent");

		assertEquals(ReturnCode.NO_ERROR.getCode(), run.exitCode, run.out);
		assertTrue(run.log.contains("Step [installer-step-detection-of-features-output] Initializing"), run.log);
		assertFalse(run.out.contains("<Component>"), run.out);
	}

	@Test
	void silentInstallationRunsItsStepsUntilTheMediaIsNeeded() throws Exception {
		final InstallerRun run = InstallerRun.wizard(work, "--configuration", "linux-default-install", "-i", "silent", "-f",
				resource("install.properties"));

		assertEquals(ReturnCode.ERROR_VALIDATION.getCode(), run.exitCode, run.out);
		assertTrue(run.log.contains("Wizard Purpose: INSTALLATION"), run.log);
		// The expected folder is the install folder InstallerRun makes under the work folder, so
		// the check holds for any temporary path.
		assertTrue(run.log.contains("Parameter <INSTALLATION_FOLDER>.setValue(" + work.resolve("install") + ")"), run.log);
		assertTrue(run.log.contains("Running command [read_available_version 'B1ServerToolsSLD' (/WizardUtils_component.sh)]"), run.log);
		assertTrue(run.log.contains(NO_COMPONENT), run.log);
	}

	@Test
	void onDemandSilentInstallationReportsItsDependencyStep() throws Exception {
		final Path parameters = work.resolve("ondemand.properties");
		// Only two parameters: the folder permissions flag and one selected feature. The run is
		// expected to stop at the dependency step, because that feature's dependencies are not met
		// on this machine.
		Files.write(parameters, "INST_FOLDER_CORRECT_PERMISSIONS=true\nSELECTED_FEATURES=BODSLDAgent\n".getBytes(StandardCharsets.UTF_8));

		final InstallerRun run = InstallerRun.wizard(work, "--configuration", "linux-ondemand-install", "-i", "silent", "-f",
				parameters.toString());

		assertEquals(ReturnCode.ERROR_VALIDATION.getCode(), run.exitCode, run.out);
		assertTrue(run.log.contains("[installer-step-feature-dependencies][DependenciesValidator] Dependencies of the selected components are not met"),
				run.log);
	}

	@Test
	void silentInstallationWithoutParameterFileIsRefused() throws Exception {
		// -i silent with no -f: the exit code is the one for a missing silent parameter file, not
		// ERROR_PROPERTY_FILE, which the absent-file test gets for a file that cannot be read.
		final InstallerRun run = InstallerRun.wizard(work, "--configuration", "linux-default-install", "-i", "silent");

		assertEquals(ReturnCode.ERROR_SILENT_PROPERTY_FILE.getCode(), run.exitCode, run.out);
		assertTrue(run.out.contains("Silent mode needs a parameter file."), run.out);
	}

	@Test
	void unknownOrRepeatedArgumentIsRefused() throws Exception {
		// An unknown option, and the same option given twice (once as -i, once as --install), both
		// end with the argument-processing code. The second run reuses the work folder, which
		// works because InstallerRun deletes the earlier log first.
		assertEquals(ReturnCode.ERROR_ARGUMENT_PROCESSING.getCode(), InstallerRun.wizard(work, "--unknown").exitCode);
		assertEquals(ReturnCode.ERROR_ARGUMENT_PROCESSING.getCode(),
				InstallerRun.wizard(work, "-i", "silent", "--install", "silent").exitCode);
	}
}
