/*
 * Calls LicenseManager against the licence server HostSetup provides and checks three failure
 * paths. A site-user logon must fail with a NotAuthenticated LicenseServerException somewhere in
 * its cause chain. A company-user check must answer false instead of throwing. A port with nothing
 * expected to listen must fail with a TimeoutException in the chain.
 */
package com.sap.businessone.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.HostSetup;
import com.sap.businessone.license.api.LicenseManager;
import com.sap.businessone.license.api.LicenseManagerException;

import org.junit.jupiter.api.Test;

import standin.licenseserver.LicenseServerStandIn;

/**
 * The licence client as the host calls it (license.api.LicenseManager), against the licence server
 * stand-in, which refuses.
 */
class LicenseClientTest {

	@Test
	void siteUserLogonIsRefusedByTheLicenceServer() throws Exception {
		LicenseServerStandIn server = HostSetup.licenseServer();
		// Read before the call, so the comparison afterwards proves this logon reached the server,
		// however many refusals earlier tests caused.
		int refusalsBefore = server.refusals();
		LicenseManager manager = LicenseManager.getLicenseManager("localhost", HostSetup.licensePort());

		LicenseManagerException e = assertThrows(LicenseManagerException.class,
				() -> manager.authSiteUser("manager", "secret"));

		// The refusal may be wrapped more than one level deep inside the LicenseManagerException,
		// so findCause walks the whole chain instead of checking getCause once.
		LicenseServerException refusal = findCause(e, LicenseServerException.class);
		assertEquals(LicenseServerException.ServerExceptionType.NotAuthenticated, refusal.getExceptionType());
		assertTrue(server.refusals() > refusalsBefore);
	}

	@Test
	void companyUserLookupFailureMeansNotAuthenticated() throws Exception {
		LicenseManager manager = LicenseManager.getLicenseManager("localhost", HostSetup.licensePort());

		assertFalse(manager.authCompanyUser("sqlhost", "MSSQL_2012", "manager", "secret", "SBODEMOUS"));
	}

	@Test
	void unreachableLicenceServerIsGivenUpAfterTheConnectionTimeout() throws Exception {
		// Uses a port from HostSetup.freePort instead of the licence port. The test expects the
		// client to give up with a TimeoutException in the cause chain.
		LicenseManager manager = LicenseManager.getLicenseManager("localhost", HostSetup.freePort());

		LicenseManagerException e = assertThrows(LicenseManagerException.class,
				() -> manager.authSiteUser("manager", "secret"));

		assertTrue(findCause(e, java.util.concurrent.TimeoutException.class) != null);
	}

	/**
	 * Walks from t through getCause, t itself included, until it finds a throwable of the given
	 * type. When the chain ends without one, it fails the test with an AssertionError naming the
	 * type and t. It never returns null, so the != null check at its caller always holds once it
	 * returns.
	 */
	private static <T extends Throwable> T findCause(Throwable t, Class<T> type) {
		for (Throwable cause = t; cause != null; cause = cause.getCause()) {
			if (type.isInstance(cause)) {
				return type.cast(cause);
			}
		}
		throw new AssertionError("No " + type.getSimpleName() + " in " + t);
	}
}
