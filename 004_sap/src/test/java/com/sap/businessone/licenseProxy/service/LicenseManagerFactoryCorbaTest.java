/*
 * Exercises LicenseManagerFactory.init with Properties built the way a caller builds them. With
 * address, port, the OP_Simple deployment model and SKIP_PERSISTENT set, the refused handshake
 * must leave the factory uninitialised. Without an address, init must fail as well. reset runs
 * after each test, so factory state left by one test does not carry into the next.
 */
package com.sap.businessone.licenseProxy.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.HostSetup;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.licenseserver.LicenseServerStandIn;

/**
 * LicenseManagerFactory on its CORBA-only path (deployment model OP_Simple) against the licence
 * server stand-in: the licence server refuses the handshake, so the factory does not come up.
 */
class LicenseManagerFactoryCorbaTest {

	@AfterEach
	void reset() {
		LicenseManagerFactory.reset();
	}

	@Test
	void corbaOnlyInitializationIsRefused() throws Exception {
		LicenseServerStandIn server = HostSetup.licenseServer();
		// Read before init, so the later comparison shows the handshake actually reached the
		// server.
		int refusalsBefore = server.refusals();
		Properties props = new Properties();
		props.setProperty(LicenseManagerFactory.SERVER_ADDRESS, "localhost");
		props.setProperty(LicenseManagerFactory.SERVER_PORT, String.valueOf(HostSetup.licensePort()));
		props.setProperty(LicenseManagerFactory.DEPLOYMENT_MODEL, Context.DeploymentModel.OP_Simple.name());
		props.setProperty(LicenseManagerFactory.SKIP_PERSISTENT, "true");

		assertThrows(LicenseManagerException.class, () -> LicenseManagerFactory.init(props));

		assertFalse(LicenseManagerFactory.isInitialized());
		assertTrue(server.refusals() > refusalsBefore);
	}

	@Test
	void missingAddressIsRejectedBeforeAnyConnection() {
		Properties props = new Properties();
		// Only a port is set, with no SERVER_ADDRESS; init must throw and isInitialized must stay
		// false.
		props.setProperty(LicenseManagerFactory.SERVER_PORT, "30000");

		assertThrows(LicenseManagerException.class, () -> LicenseManagerFactory.init(props));
		assertFalse(LicenseManagerFactory.isInitialized());
	}
}
