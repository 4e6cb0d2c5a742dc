package com.sap.businessone.sld.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.taskoperation.TaskTestSetup;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericTaskTest {

	@TempDir
	static Path dir;

	/** No SLD agent has registered from this machine: the task is refused with the agent's error, no task is made. */
	@Test
	void refusesTaskWithoutAgentOnThisMachine() throws Exception {
		TaskTestSetup.errorMessages(dir);
		ODataServiceException refused = assertThrows(ODataServiceException.class, () -> new GenericTask().runGenericTask());
		assertEquals(1120, refused.getErrorCode());
	}
}
