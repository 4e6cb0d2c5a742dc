/*
 * Parses sample licence-server XML with TransportObject.createTransportObject into AllModuleList,
 * UserList and ModuleList objects and checks the values. The shared MODULE fragment holds both a
 * bare & and an escaped &amp;, so the tests also show that escaping leaves already-escaped
 * entities alone. An empty reply must give an empty list, and truncated XML must give a
 * LicenseClientException.
 */
package com.sap.businessone.license.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.license.LicenseClientException;
import com.sap.businessone.license.to.AllModuleList;
import com.sap.businessone.license.to.ModuleList;

import org.junit.jupiter.api.Test;

/**
 * Replies of the licence server are parsed through the core's TransportObject, which escapes bare
 * ampersands before the XML is read, also for the module lists that live with the licence client.
 */
class TransportObjectTest {

	/**
	 * A bare & is not well-formed XML. The expected key description shows both spellings decoded
	 * to a single &.
	 */
	private static final String MODULE = "<Module><InstallNo>0020000001</InstallNo><KeyType>PROFESSIONAL</KeyType>"
			+ "<KeyDesc>Sales & Service &amp; CRM</KeyDesc></Module>";

	@Test
	void parsesModuleStatusWithBareAmpersand() {
		// Here a Module element sits inside another Module element, next to the counts, and
		// getModule of each Modules entry reads that inner element.
		AllModuleList status = TransportObject.createTransportObject(AllModuleList.class,
				"<Modules><Module><TotalLicenses>5</TotalLicenses><Available>2</Available><IsExpired>false</IsExpired>"
						+ MODULE + "</Module></Modules>");

		assertEquals(1, status.getModules().size());
		AllModuleList.Modules modules = status.getModules().get(0);
		assertEquals(5, modules.getTotalLicenses());
		assertEquals(2, modules.getAvailable());
		// If &amp; had been escaped a second time, this text would read &amp; instead of &.
		assertEquals("Sales & Service & CRM", modules.getModule().getKeyDesc());
	}

	@Test
	void parsesUsersWithTheirModules() {
		UserList users = TransportObject.createTransportObject(UserList.class,
				"<Users><User><UserName>manager</UserName><IsConnected>true</IsConnected><Modules>" + MODULE
						+ "</Modules></User></Users>");

		// The user's Modules element maps to a ModuleList whose entries come from the same MODULE
		// fragment.
		ModuleList modules = users.getUser().get(0).getModules();
		assertEquals("manager", users.getUser().get(0).getUserName());
		assertEquals("PROFESSIONAL", modules.getModules().get(0).getKeyType());
		assertEquals("0020000001", modules.getModules().get(0).getInstallNo());
	}

	@Test
	void emptyReplyGivesEmptyListAndBrokenReplyFails() {
		// An empty string is not XML at all, yet it yields an empty list rather than an exception.
		assertTrue(TransportObject.createTransportObject(ModuleList.class, "").getModules().isEmpty());
		assertThrows(LicenseClientException.class,
				() -> TransportObject.createTransportObject(ModuleList.class, "<Modules><Module>"));
	}
}
