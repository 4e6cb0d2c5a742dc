/*
 * Builds one server database per test class through TaskTestSetup, then checks DAO lookups against
 * rows each test stores itself. Class setup clears the web application context so the DAOs fall
 * back to the entity manager put into JPASession, and gives DBConnectionManager connection
 * properties; class teardown resets both. Each test gets a fresh entity manager, registered in the
 * session before the test and removed and closed after it. Some DAOs are handed that manager, or a
 * collaborating DAO, by writing their private fields through reflection, because no application
 * context is set to supply them.
 */
package com.sap.businessone.sld.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.DataAccessAuth;
import com.sap.businessone.sld.model.DeploymentProperty;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.SecurityConfig;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.system.DBConnectionManager;
import com.sap.businessone.sld.taskoperation.TaskTestSetup;
import com.sap.businessone.sld.utils.DBCredentialHelper;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's own database, made on the SQL Server stand-in from the tables script and then by
 * EclipseLink from every entity of the server core, and the DAO queries the tenant, user and
 * extension jobs rest on, including the plain SQL that must match the tables.
 */
class ServerDatabaseQueriesTest {
	/**
	 * Connection settings that DBConnectionManager receives in createTheServerDatabase and loses
	 * again in closeTheServerDatabase.
	 */
	private static final String DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	private static final String URL = "jdbc:sqlserver://localhost:1433;databaseName=SLDData";

	/**
	 * Static so the BeforeAll method can use it; one folder serves the whole class.
	 */
	@TempDir
	static Path databases;

	/**
	 * Shared by every test, so rows stored by one test stay in the database for later ones; the
	 * tests give their rows ids that do not overlap.
	 */
	private static EntityManagerFactory emf;
	/**
	 * The current test's manager; DAOs reach it either through JPASession or through the field
	 * written by withEntityManager.
	 */
	private EntityManager em;

	@BeforeAll
	static void createTheServerDatabase() {
		// no web application: the DAOs take the entity manager of the test's session
		WebContext.setApplicationContext(null);
		// Builds the schema using the class's temporary folder and returns the factory every test
		// opens its manager from.
		emf = TaskTestSetup.serverDatabase(databases);

		// Set through a static setter, so these settings hold for every test until
		// closeTheServerDatabase replaces them.
		Properties jdbc = new Properties();
		jdbc.setProperty(DBConnectionManager.PROP_DRIVERCLASSNAME, DRIVER);
		jdbc.setProperty(DBConnectionManager.PROP_URL, URL);
		jdbc.setProperty(DBConnectionManager.PROP_USERNAME, "sa");
		jdbc.setProperty(DBConnectionManager.PROP_PASSWORD, "secret");
		DBConnectionManager.setConnectionProperties(jdbc);
	}

	@AfterAll
	static void closeTheServerDatabase() {
		// An empty set replaces the settings so later classes in the same JVM do not start with
		// these connection properties.
		DBConnectionManager.setConnectionProperties(new Properties());
		emf.close();
	}

	@BeforeEach
	void openSession() {
		// A new manager per test keeps one test's persistence context from handing cached entities
		// to the next.
		em = emf.createEntityManager();
		// Registered before the test body runs, so DAOs created inside it find this manager
		// through the session.
		JPASession.putEntityManager(em);
	}

	@AfterEach
	void closeSession() {
		// Removed from the session before closing so nothing there still points at a closed
		// manager.
		JPASession.putEntityManager(null);
		em.close();
	}

	/**
	 * Persists all given entities in one transaction, in argument order; callers pass referenced
	 * rows first, such as the server instance before its company.
	 */
	private void store(Object... entities) {
		em.getTransaction().begin();
		for (Object entity : entities) {
			em.persist(entity);
		}
		em.getTransaction().commit();
	}

	/**
	 * Writes the private em field declared on GenericDAOImpl, so it works for any subclass; if
	 * that field is renamed, getDeclaredField throws NoSuchFieldException.
	 */
	private static <T extends GenericDAOImpl<?>> T withEntityManager(T dao, EntityManager em) throws Exception {
		Field field = GenericDAOImpl.class.getDeclaredField("em");
		field.setAccessible(true);
		field.set(dao, em);
		return dao;
	}

	/**
	 * Builds an unsaved company with a non-trusted server instance that shares its id, so id 1
	 * gives server DBSERVER1; callers must store the server as well.
	 */
	private static CompanyDB company(int id, String name, String companyName) {
		DBServerInstance server = new DBServerInstance();
		server.setId(id);
		server.setName("DBSERVER" + id);
		server.setServerType("MSSQL2016");
		server.setIsTrustedConnection(false);
		CompanyDB company = new CompanyDB();
		company.setId(id);
		company.setName(name);
		company.setCompanyName(companyName);
		company.setDbSvrInstance(server);
		return company;
	}

	/**
	 * The username comes from DBCredentialHelper using the readonly flag, so both credentials of
	 * one company are named by the same rule; lastupdate is the current time.
	 */
	private static CompanyDBCredential credential(int id, CompanyDB company, boolean readonly, String password) {
		CompanyDBCredential credential = new CompanyDBCredential();
		credential.setId(id);
		credential.setCompanyDB(company);
		credential.setUsername(DBCredentialHelper.generateDBUsername(company, null, readonly));
		credential.setPassword(password);
		credential.setReadonly(readonly);
		credential.setLastupdate(new Date());
		return credential;
	}

	@Test
	void companyLoginIsReadWithThePlainSqlOfTheCredentialDao() throws Exception {
		CompanyDB company = company(1, "SBODEMOUS", "OEC Computers");
		company.setCredentialLevel(1);
		// Expiration period setting with the value 0; the assertions below expect the passwords
		// Write-1 and Read-1 back unchanged.
		SecurityConfig noExpiry = new SecurityConfig();
		noExpiry.setId(1);
		noExpiry.setName("db_password_expiration_period");
		noExpiry.setValue("0");
		store(company.getDbSvrInstance(), company, noExpiry, credential(7, company, false, "Write-1"),
				credential(8, company, true, "Read-1"));

		CompanyDBCredentialDAOImpl dao = new CompanyDBCredentialDAOImpl();
		// configDAO is private and nothing injects it here, so it is written by reflection;
		// otherwise it stays unset.
		Field configDAO = CompanyDBCredentialDAOImpl.class.getDeclaredField("configDAO");
		configDAO.setAccessible(true);
		configDAO.set(dao, new SecurityConfigDAOImpl());

		// Same company and user name, differing only in the readonly flag, which must pick row 7
		// for writing and row 8 for reading.
		CompanyDBCredential write = dao.getAndUpdateCredentialByCredentialLevel(company, "manager", false);
		CompanyDBCredential read = dao.getAndUpdateCredentialByCredentialLevel(company, "manager", true);

		assertEquals(7, write.getId());
		assertEquals("Write-1", write.getPassword());
		assertFalse(write.getReadonly());
		assertEquals(8, read.getId());
		assertEquals("Read-1", read.getPassword());
		assertTrue(read.getReadonly());
	}

	@Test
	void operatingSystemAccountFindsItsUserUnlessTheUserIsDeleted() throws Exception {
		User jane = new User();
		jane.setId(11);
		jane.setDeleted(false);
		User gone = new User();
		gone.setId(12);
		gone.setDeleted(true);
		store(jane, gone, binding(21, "Jane", "CORP", jane), binding(22, "old", "CORP", gone));

		// This DAO reads the em field directly, so it is handed the test's manager.
		OSUserBindingDaoImpl dao = withEntityManager(new OSUserBindingDaoImpl(), em);

		// The lookup ignores case: corp and JANE find the binding stored as CORP and Jane.
		assertEquals(Integer.valueOf(11), dao.get("corp", "JANE").getUser().getId());
		// The binding exists, but its user is marked deleted, so there is no result.
		assertNull(dao.get("CORP", "old"));
		// The same user name under another domain finds nothing.
		assertNull(dao.get("OTHER", "Jane"));
	}

	private static OSUserBinding binding(int id, String osUser, String domain, User user) {
		OSUserBinding binding = new OSUserBinding();
		binding.setId(id);
		binding.setOsUser(osUser);
		binding.setDomain(domain);
		binding.setUser(user);
		return binding;
	}

	@Test
	void groupGrantsOnResourcesAreFoundAndDroppedWithTheGroup() {
		// Used without withEntityManager; it relies on the manager registered in JPASession.
		DataAccessAuthDaoImpl dao = new DataAccessAuthDaoImpl();
		em.getTransaction().begin();
		// Three grants: group 100 on resources 5 and 6, and group 200 on resource 6.
		dao.persist(grant("Customer", 5, 100));
		dao.persist(grant("Customer", 6, 100));
		dao.persist(grant("Customer", 6, 200));
		em.getTransaction().commit();

		assertNotNull(dao.findBy("Customer", 5, 100));
		assertNull(dao.findBy("Customer", 5, 200));
		// The two-argument form matches on group only: resources 5 and 6 both carry a grant for
		// group 100.
		assertEquals(2, dao.findBy("Customer", 100).size());
		// Resource 6 has grants from groups 100 and 200, and the lookup is expected to return
		// group 100's.
		assertEquals(Integer.valueOf(100), dao.findById("Customer", 6).getGrp_Id());

		em.getTransaction().begin();
		dao.removeAllByGrpId(100);
		em.getTransaction().commit();
		// Clearing the context makes the lookups below read what the removal left in the database,
		// not entities still held in memory.
		em.clear();

		assertTrue(dao.findBy("Customer", 100).isEmpty());
		// Removal goes by group only, so resource 6's grant for group 200 stays.
		assertNotNull(dao.findBy("Customer", 6, 200));
	}

	/**
	 * Every grant is marked as owner and stamped with the current time; only type, resource and
	 * group vary.
	 */
	private static DataAccessAuth grant(String resourceType, int resourceId, int grpId) {
		DataAccessAuth grant = new DataAccessAuth();
		grant.setResourceType(resourceType);
		grant.setResourceId(resourceId);
		grant.setGrp_Id(grpId);
		grant.setIsOwner(true);
		grant.setUpdateTime(new Date());
		return grant;
	}

	@Test
	void deploymentPropertyOfATenantComesFromTheDeploymentAssignedToItsCompany() throws Exception {
		// Two deployments of one extension each carry a Port property with a different value, and
		// only the deployment assigned to Tenant A's company may answer.
		Extension extension = new Extension();
		extension.setId(31);
		extension.setName("Reporter");
		ExtensionDeployment assigned = new ExtensionDeployment();
		assigned.setExtension(extension);
		ExtensionDeployment other = new ExtensionDeployment();
		other.setExtension(extension);
		CompanyDB company = company(2, "SBODEMODE", "Tenant A");
		ExtensionAssignment assignment = new ExtensionAssignment();
		assignment.setId(41);
		assignment.setCompanyDatabase(company);
		assignment.setExtensionDeployment(assigned);
		store(extension, assigned, other, company.getDbSvrInstance(), company, assignment,
				new DeploymentProperty("Port", "8080", true, "port", null, assigned),
				new DeploymentProperty("Port", "9090", true, "port", null, other));

		DeploymentPropertyDaoImpl dao = withEntityManager(new DeploymentPropertyDaoImpl(), em);

		// Extension 31 and the company name Tenant A lead through assignment 41 to the assigned
		// deployment, whose Port is 8080, not the other deployment's 9090.
		assertEquals("8080", dao.getDeploymentProperty(31, "Tenant A", "Port").getValue());
		// No company is named Tenant B, so there is no property.
		assertNull(dao.getDeploymentProperty(31, "Tenant B", "Port"));
	}
}
