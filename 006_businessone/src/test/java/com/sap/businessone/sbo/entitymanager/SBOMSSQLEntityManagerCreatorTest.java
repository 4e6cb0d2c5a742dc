/*
 * Checks that two entity managers created for the same server and common database share one
 * EntityManagerFactory. Before each test, a persistence.xml declaring unit SBOCommonDB without
 * entities is written to a temporary folder. That folder is served through a URLClassLoader set as
 * the thread's context class loader, which JPA searches for META-INF/persistence.xml. After each
 * test, the previous loader is restored.
 */
package com.sap.businessone.sbo.entitymanager;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.sap.businessone.sld.model.DBServerInstance;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Entity managers on a company's common database, on the SQL Server stand-in (signed in with the
 * operating-system user). The common database's persistence unit is given as the web application's
 * META-INF/persistence.xml names it, without entities.
 */
class SBOMSSQLEntityManagerCreatorTest {
	@TempDir
	Path folder;

	private ClassLoader application;

	@BeforeEach
	void serveTheUnit() throws Exception {
		// This property places the database files in the test's temporary folder.
		System.setProperty("standin.db.dir", folder.resolve("databases").toString());
		Path unit = Files.createDirectories(folder.resolve("unit/META-INF")).resolve("persistence.xml");
		Files.write(unit, ("<persistence xmlns=\"http://java.sun.com/xml/ns/persistence\" version=\"2.0\">"
				+ "<persistence-unit name=\"SBOCommonDB\" transaction-type=\"RESOURCE_LOCAL\">"
				+ "<provider>org.eclipse.persistence.jpa.PersistenceProvider</provider>"
				+ "<exclude-unlisted-classes>true</exclude-unlisted-classes>"
				+ "<properties><property name=\"eclipselink.weaving\" value=\"false\"/></properties>"
				+ "</persistence-unit></persistence>").getBytes("UTF-8"));
		application = Thread.currentThread().getContextClassLoader();
		// The new loader delegates to the previous one, so application classes still load while
		// META-INF/persistence.xml is also found under the unit folder.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {folder.resolve("unit").toUri().toURL()}, application));
	}

	@AfterEach
	void stopServingTheUnit() {
		Thread.currentThread().setContextClassLoader(application);
	}

	@Test
	void managersOfOneDatabaseShareOneFactory() {
		DBServerInstance server = new DBServerInstance();
		server.setName("localhost");
		server.setServerType("MSSQL2016");
		// A trusted connection signs in with the operating-system user, so no user name or
		// password is set.
		server.setIsTrustedConnection(true);
		SBOMSSQLEntityManagerCreator creator = new SBOMSSQLEntityManagerCreator();

		EntityManager first = creator.createEntityManager(SBOEntityProfile.CommonEntityProfile, server, "SBO-COMMON");
		EntityManager second = creator.createEntityManager(SBOEntityProfile.CommonEntityProfile, server, "SBO-COMMON");
		EntityManagerFactory firstFactory = first.getEntityManagerFactory();
		EntityManagerFactory secondFactory = second.getEntityManagerFactory();
		// Managers are closed before factories. If both managers share one factory, closing the
		// first factory already closed it, so the second is closed only while it is still open.
		first.close();
		second.close();
		firstFactory.close();
		if (secondFactory.isOpen()) {
			secondFactory.close();
		}

		// Compared after cleanup so that the factories are released whatever the outcome.
		assertSame(firstFactory, secondFactory);
	}
}
