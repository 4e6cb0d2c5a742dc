/*
 * Runs LicenseServerAdapter against a LicenseServerStandIn on a free local port that refuses every
 * request. It checks that handShake, connect and getVersion each fail with the expected exception
 * type. The finally block disconnects the adapter and stops the server even when an assertion
 * fails.
 */
package com.sap.businessone.license.server;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.license.LicenseClientException;
import com.sap.businessone.license.LicenseServerInfo;
import com.sap.businessone.license.exception.LicenseServerException;

import java.net.ServerSocket;
import java.util.Date;

import org.junit.jupiter.api.Test;

import standin.licenseserver.LicenseServerStandIn;

/**
 * The server core reaches the licence server over CORBA; the licence server stand-in on this
 * machine refuses every request, and the core must not get past that.
 */
class LicenseServerAdapterTest {

	@Test
	void licenceServerRefusalStopsTheCore() throws Exception {
		int port;
		// Binding port 0 makes the system pick a free port. The socket is closed at once so that
		// LicenseServerStandIn can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		LicenseServerStandIn standIn = LicenseServerStandIn.start(port);
		LicenseServerAdapter adapter = new LicenseServerAdapter(new LicenseServerInfo("localhost", port));
		try {
			LicenseService service = adapter.getLicenseService();

			assertThrows(LicenseServerException.class, service::handShake);
			// without the session key of a handshake nothing can be sent
			assertThrows(LicenseClientException.class,
					() -> service.connect("manager", "SBODEMO", "PC01", new Date(), "0020000001"));
			// Any RuntimeException passes here; no specific licence exception type is required.
			assertThrows(RuntimeException.class, service::getVersion);
			// At least two refusals, from handShake and getVersion. connect fails before anything
			// is sent, so a count of three is not required.
			assertTrue(standIn.refusals() >= 2);
		} finally {
			adapter.disconnect();
			standIn.stop();
		}
	}
}
