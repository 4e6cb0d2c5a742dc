package com.sap.businessone.installer.machine.access.shell.local;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sap.businessone.installer.Constants;
import com.sap.businessone.installer.machine.access.shell.ShellFunction;
import com.sap.businessone.installer.utils.logging.LoggingContext;

/**
 * A function of a script in INSTALL_SCRIPT_TEMP_DIR, run locally through bash: a function given
 * a timeout is ended when it runs longer, with the timeout's code.
 */
class LocalLinuxShellAccessTest {

	@TempDir
	Path scripts;

	@Test
	void functionRunningLongerThanItsTimeoutIsEnded() throws Exception {
		Files.write(scripts.resolve("Wait.sh"), "wait_a_while() { sleep 5; }\n".getBytes(StandardCharsets.UTF_8));
		final LocalLinuxShellAccess shell = new LocalLinuxShellAccess(LoggingContext.DEFAULT);
		shell.setEnv("INSTALL_SCRIPT_TEMP_DIR", scripts.toString());

		assertEquals(Constants.ERROR_TIMEOUT_EXCEEDED,
				shell.execute(new ShellFunction("/Wait.sh", "wait_a_while", 500)).getCode());
	}
}
