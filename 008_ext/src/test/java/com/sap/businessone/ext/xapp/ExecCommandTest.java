/*
 * Runs seq 1 40000 and checks, within ten seconds, that executeCommand returns its whole output
 * with exit code 0 and no error text, although the output is far larger than a typical 64 KiB pipe
 * buffer.
 */
package com.sap.businessone.ext.xapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ExecCommandTest {

	@Test
	@Timeout(10)
	void outputLargerThanThePipeBufferIsReadWhileTheCommandRuns() {
		ExecCommand.CommandResult result = ExecCommand.executeCommand(null, null, "seq", "1", "40000");

		assertEquals(0, result.getExitCode());
		// Each number plus its newline: 9×2 + 90×3 + 900×4 + 9000×5 + 30001×6 = 18 + 270 + 3600 +
		// 45000 + 180006 = 228894 characters.
		assertEquals(228894, result.getOutput().length());
		assertTrue(result.getOutput().endsWith("\n39999\n40000\n"));
		assertEquals("", result.getErrorMsg());
	}
}
