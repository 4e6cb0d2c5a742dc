/*
 * Checks that IDPMetadata.getInstance reports a missing configuration file as a RuntimeException
 * whose cause is FileNotFoundException.
 */
package com.sap.businessone.saml2.sp;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The IDP described by the local configuration file (ConfFile), as LoginRequiredFilter loads it
 * when no IDPAddress is configured.
 */
class IDPMetadataTest {

	@TempDir
	Path dir;

	@Test
	void aMissingConfigurationFileIsReportedInsteadOfGivingAnInstanceWithoutAddress() {
		String confFile = new File(dir.toFile(), "b1-local-machine.xml").getAbsolutePath();
		// The proxy ServletContext answers only getInitParameter("ConfFile"), returning a path in
		// the temporary folder where no file is ever created. Every other call returns null.
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServletContext.class },
				(proxy, method, args) -> "getInitParameter".equals(method.getName()) && "ConfFile".equals(args[0]) ? confFile : null);

		RuntimeException thrown = assertThrows(RuntimeException.class, () -> IDPMetadata.getInstance(context));
		assertInstanceOf(FileNotFoundException.class, thrown.getCause());
	}
}
