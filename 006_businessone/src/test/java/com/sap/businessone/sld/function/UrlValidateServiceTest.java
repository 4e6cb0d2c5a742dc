/*
 * Checks that UrlValidateService refuses a share path given without an account, with error 514,
 * when every security setting lookup returns null. A Spring context holding that DAO is published
 * through WebContext for the test and cleared after the class.
 */
package com.sap.businessone.sld.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.dao.impl.SecurityConfigDAOImpl;
import com.sap.businessone.sld.model.SecurityConfig;
import com.sap.businessone.sld.taskoperation.TaskTestSetup;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

class UrlValidateServiceTest {

	@TempDir
	static Path dir;

	@AfterAll
	static void noWebApplication() {
		// The context is static state; clearing it keeps later classes from picking up the DAO
		// that answers null.
		WebContext.setApplicationContext(null);
	}

	/**
	 * A share given without an account, on a server with no service account of its own (Linux: no GSS SPN stored)
	 * to reach it with, is not accessible (514).
	 */
	@Test
	void shareWithoutAccountToReachItIsNotAccessible() throws Exception {
		TaskTestSetup.errorMessages(dir);
		GenericApplicationContext context = new GenericApplicationContext();
		// Every ConfigOption lookup returns null, so no stored setting is found.
		context.registerBean(SecurityConfigDAOImpl.class, () -> new SecurityConfigDAOImpl() {
			@Override
			public SecurityConfig get(ConfigOption option) {
				return null;
			}
		});
		// The context must be refreshed before it is published; an unrefreshed context refuses
		// bean lookups.
		context.refresh();
		WebContext.setApplicationContext(context);

		ODataServiceException refused = assertThrows(ODataServiceException.class,
				() -> new UrlValidateService().checkFileExist("\\\\fileserver\\b1_shr", null, null));
		assertEquals(514, refused.getErrorCode());
	}
}
