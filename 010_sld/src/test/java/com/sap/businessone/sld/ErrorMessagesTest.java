/*
 * Loads ErrorProperties at most once through its non-public constructor, then builds
 * ODataServiceException instances directly and inspects their messages. Both tests call the loader
 * first, so either can run alone or first.
 */
package com.sap.businessone.sld;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sap.businessone.odata4j.config.ErrorProperties;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.sbo.common.config.PropertiesResources;

import java.lang.reflect.Constructor;

import org.junit.jupiter.api.Test;

/**
 * The server's messages (META-INF/error.properties, read as applicationContext.xml does) for codes
 * whose throw sites pass no argument, as an answer shows them (ODataServiceException's localized
 * message): no placeholder may stay, and each code has a message; arguments fill the message itself.
 */
class ErrorMessagesTest {

	@Test
	void codesThrownWithoutArgumentsShowNoPlaceholder() throws Exception {
		errorProperties();
		// Each code is built with no argument, the same way its throw sites raise it.
		for (int code : new int[] {0, 101, 302, 502, 506, 806, 1024, 4200, 8024, 20003}) {
			String message = new ODataServiceException(code).getLocalizedMessage();
			// Any "{" counts as an unfilled placeholder, and the failure text names the code and
			// the message.
			assertFalse(message.contains("{"), code + ": " + message);
		}
	}

	/** A code thrown with arguments: its message (kept as a task's result) is filled in, an id without separators. */
	@Test
	void argumentsFillTheMessage() throws Exception {
		errorProperties();
		ODataServiceException exception = new ODataServiceException(8201, 10034);
		assertEquals("No tenant with company database 10034.", exception.getMessage());
		// For this code the localized message and the plain message must be identical.
		assertEquals(exception.getMessage(), exception.getLocalizedMessage());
	}

	static void errorProperties() throws Exception {
		// The check makes a second call, from the other test, skip construction and keep the
		// instance already loaded.
		if (ErrorProperties.getInstance() == null) {
			Constructor<ErrorProperties> constructor = ErrorProperties.class.getDeclaredConstructor(PropertiesResources.class);
			constructor.setAccessible(true);
			// The new instance is not kept here; the tests rely on the constructor making it what
			// getInstance returns. setAccessible is needed because the constructor is not public.
			constructor.newInstance(new PropertiesResources("classpath:META-INF/odata4j.properties"));
		}
	}
}
