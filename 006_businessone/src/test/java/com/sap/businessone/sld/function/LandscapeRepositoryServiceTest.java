package com.sap.businessone.sld.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.taskoperation.TaskTestSetup;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LandscapeRepositoryServiceTest {

	@TempDir
	static Path dir;

	/**
	 * A central log folder added before the start's background mounting has made the repository manager (none runs
	 * here) is still tried: a share of a machine that is not here cannot be mounted (904).
	 */
	@Test
	void logFolderAddedBeforeInitializationIsTried() throws Exception {
		TaskTestSetup.errorMessages(dir);
		ODataServiceException refused = assertThrows(ODataServiceException.class,
				() -> new LandscapeRepositoryService().addCentralLogFolder("\\\\nohost.invalid\\b1_logs", "alice", "Passw0rd"));
		assertEquals(904, refused.getErrorCode());
	}
}
