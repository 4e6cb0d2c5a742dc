/*
 * Runs DBIdGenerator against a database chosen per test through the connection properties that
 * DBConnectionManager holds. A one-time class setup loads IdGenerator under a short-lived Spring
 * context. Each test then creates its table or sequence over plain JDBC and registers the same
 * connection properties with DBConnectionManager, and the generator reads them when asked for ids.
 * The after-each hook replaces those properties with an empty set, so no test runs on the
 * connection an earlier test left behind.
 */
package com.sap.businessone.sld.jpa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.system.DBConnectionManager;
import com.sap.sbo.common.config.PropertiesResources;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

/**
 * DBIdGenerator reserves ids in the server's own database, in the way the kind of database (read
 * from the JDBC URL of the connection) allows: an identity table on SQL Server, a sequence on
 * HANA. The databases are the H2-backed stand-ins.
 */
class DBIdGeneratorTest {
	@TempDir
	Path databases;

	/**
	 * IdGenerator reads the server's settings (bean "odataProperties", here without any setting)
	 * when it is first loaded.
	 */
	@BeforeAll
	static void loadTheIdGenerator() {
		// The bean is registered with an empty PropertiesResources, and refresh() must run before
		// the context can hand out beans.
		GenericApplicationContext settings = new GenericApplicationContext();
		settings.registerBean("odataProperties", PropertiesResources.class, () -> new PropertiesResources());
		settings.refresh();
		WebContext.setApplicationContext(settings);
		// The context is cleared in finally, so later code never sees this temporary context, even
		// when loading IdGenerator throws.
		try {
			IdGenerator.getIdGenerator();
		} finally {
			WebContext.setApplicationContext(null);
		}
	}

	@BeforeEach
	void useTheStandIns() {
		// @TempDir gives each test a new directory, so the property is set again before every
		// test, not once for the class.
		System.setProperty("standin.db.dir", databases.toString());
	}

	@AfterEach
	void forgetTheConnection() {
		DBConnectionManager.setConnectionProperties(new Properties());
	}

	/**
	 * The schema statements run on a direct JDBC connection before DBConnectionManager gets the
	 * properties, so the generator finds its table or sequence already in place. Class.forName
	 * loads the driver so that DriverManager can resolve the URL.
	 */
	private static void connectTo(String driver, String url, String... schema) throws Exception {
		Properties props = new Properties();
		props.setProperty(DBConnectionManager.PROP_DRIVERCLASSNAME, driver);
		props.setProperty(DBConnectionManager.PROP_URL, url);
		props.setProperty(DBConnectionManager.PROP_USERNAME, "sa");
		props.setProperty(DBConnectionManager.PROP_PASSWORD, "secret");
		Class.forName(driver);
		try (Connection conn = DriverManager.getConnection(url, "sa", "secret"); Statement stmt = conn.createStatement()) {
			for (String sql : schema) {
				stmt.execute(sql);
			}
		}
		DBConnectionManager.setConnectionProperties(props);
	}

	@Test
	void sqlServerIdsComeFromTheIdentityTable() throws Exception {
		connectTo("com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://localhost:1433;databaseName=SLDData",
				"CREATE TABLE IDTable (ID INT IDENTITY(1,1) PRIMARY KEY)");
		DBIdGenerator generator = new DBIdGenerator();

		// IDENTITY(1,1) starts at 1 and steps by 1, so a batch of three gives 1, 2, 3. The
		// single-id call then continues at 4, which shows both calls share one counter whatever
		// the entity.
		assertArrayEquals(new Integer[] {1, 2, 3}, generator.getNextIds("Task", 3));
		assertEquals(Integer.valueOf(4), generator.getNextId(Grp.class));
	}

	@Test
	void hanaIdsComeFromTheSequence() throws Exception {
		connectTo("com.sap.db.jdbc.Driver", "jdbc:sap://localhost:30015?databaseName=SLDData",
				"CREATE SEQUENCE SEQ_ID_GENERATOR START WITH 100");

		// START WITH 100 makes a batch of two come out as 100 and 101.
		assertArrayEquals(new Integer[] {100, 101}, new DBIdGenerator().getNextIds("Task", 2));
	}

	@Test
	void anotherKindOfDatabaseIsRefused() throws Exception {
		// An H2 URL matches neither the SQL Server nor the HANA form, and no schema is created.
		connectTo("org.h2.Driver", "jdbc:h2:" + databases.resolve("other"));

		assertThrows(RuntimeException.class, () -> new DBIdGenerator().getNextIds("Task", 1));
	}

	@Test
	void onlyOneToTenIdsAreReservedAtOnce() {
		DBIdGenerator generator = new DBIdGenerator();

		// 11 and 0 lie just outside the accepted range of 1 to 10, so this checks both bounds; no
		// connection is configured in this test.
		assertThrows(IllegalArgumentException.class, () -> generator.getNextIds("Task", 11));
		assertThrows(IllegalArgumentException.class, () -> generator.getNextIds("Task", 0));
	}

	/** Any entity class: the generator does not use the name. */
	private static final class Grp {
	}
}
