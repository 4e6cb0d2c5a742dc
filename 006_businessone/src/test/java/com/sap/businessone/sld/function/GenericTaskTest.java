package com.sap.businessone.sld.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.businessone.odata4j.config.ErrorProperties;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.sbo.common.config.PropertiesResources;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericTaskTest {

	@TempDir
	static Path dir;

	/** No SLD agent has registered from this machine: the task is refused with the agent's error, no task is made. */
	@Test
	void refusesTaskWithoutAgentOnThisMachine() throws Exception {
		errorMessages(dir);
		ODataServiceException refused = assertThrows(ODataServiceException.class, () -> new GenericTask().runGenericTask());
		assertEquals(1120, refused.getErrorCode());
	}

	/** The server's messages (010's META-INF/error.properties), as its start reads them. */
	static void errorMessages(Path dir) throws Exception {
		if (ErrorProperties.getInstance() == null) {
			Path settings = Files.write(dir.resolve("odata4j.properties"), ("error.path="
					+ Paths.get("../010_sld/src/main/resources/META-INF/error.properties").toUri()).getBytes(StandardCharsets.UTF_8));
			Constructor<ErrorProperties> constructor = ErrorProperties.class.getDeclaredConstructor(PropertiesResources.class);
			constructor.setAccessible(true);
			constructor.newInstance(new PropertiesResources(settings.toUri().toString()));
		}
	}
}
