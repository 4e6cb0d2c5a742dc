/*
 * Prepares the host folder, reloads the properties, reads the IMCE values back in plain text and
 * then searches the raw file for parts of them.
 */
package com.sap.businessone.dataconnection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sap.businessone.HostSetup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * dataconnection.properties keeps the IMCE connection data encrypted and gives it back in plain.
 */
class PropertiesObjectTest {

	@Test
	void connectionDataIsStoredEncryptedAndReadBackAfterReload() throws Exception {
		HostSetup.prepareHostFolder();
		PropertiesObject properties = PropertiesObject.getInstance();

		properties.reset();

		assertEquals(HostSetup.IMCE_URL, properties.getIMCE_URL());
		assertEquals(HostSetup.IMCE_PASSWORD, properties.getIMCE_PSSWORD());
		// Read as ISO-8859-1, the encoding Properties files are written in, so every byte maps to
		// one character.
		String file = new String(Files.readAllBytes(new File(System.getProperty("catalina.home"), "conf/dataconnection.properties")
				.toPath()), StandardCharsets.ISO_8859_1);
		// Neither the host name of the URL nor the password appears in the file, which shows both
		// are stored encrypted.
		assertFalse(file.contains("localhost"), file);
		assertFalse(file.contains(HostSetup.IMCE_PASSWORD), file);
	}
}
