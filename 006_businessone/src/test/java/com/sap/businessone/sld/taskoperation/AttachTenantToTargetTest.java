/*
 * Runs AttachTenantToTarget for task 10 on a freshly built server database and expects the task to
 * end Failed with error 4000. The test persists an operator and a user without an OS binding who
 * belongs to the tenant's group. It also persists two units on two database servers, whose common
 * databases refer to the task, plus the tenant's company and shared folder, and the task's
 * TenantID and TargetServiceUnitID properties. Services come from a Spring context published
 * through WebContext, in which switching to multi-user mode always succeeds. The operation gets a
 * second manager from the same factory, while the assertions read the Task instance the test
 * persisted through the session's manager.
 */
package com.sap.businessone.sld.taskoperation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.dao.impl.CompanyDBCredentialDAOImpl;
import com.sap.businessone.sld.dao.impl.GrpDAOImpl;
import com.sap.businessone.sld.function.DBLoginService;
import com.sap.businessone.sld.function.DBMgrService;
import com.sap.businessone.sld.model.B1SharedFolder;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.utils.UserManager;
import com.sap.odataframework.spring.StackedEntityManagerHolder;
import com.sap.sbo.common.config.PropertiesResources;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The attach step of a tenant's move as its task operation runs it, on the server's database made on the SQL Server
 * stand-in; the database servers' own work (multi-user mode) is left out.
 */
class AttachTenantToTargetTest {

	/**
	 * One folder serves both errorMessages and serverDatabase in the single test.
	 */
	@TempDir
	static Path dir;

	/**
	 * Set inside the test but static, so closeTheServerDatabase can reach it after the test.
	 */
	private static EntityManagerFactory emf;

	@AfterAll
	static void closeTheServerDatabase() {
		// Closing runs after the class even when the test fails partway.
		TaskTestSetup.closeServerDatabase(emf);
	}

	/**
	 * Builds the context the operation and its services look up; odataProperties is registered by
	 * name, the other beans by type.
	 */
	private static void services() {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean("odataProperties", PropertiesResources.class, () -> new PropertiesResources());
		context.registerBean(CompanyDBOperationHelper.class);
		// setMultiUser always reports success without reaching a database server.
		context.registerBean(DBMgrService.class, () -> new DBMgrService() {
			@Override
			public boolean setMultiUser(DBServerInstance dbInst, String dbName) {
				return true;
			}
		});
		context.registerBean(UserManager.class);
		context.registerBean(DBLoginService.class);
		context.registerBean(CompanyDBCredentialDAOImpl.class);
		context.registerBean(GrpDAOImpl.class);
		// The holder comes from TaskTestSetup.entityManagerHolder instead of a default
		// constructor.
		context.registerBean(StackedEntityManagerHolder.class, TaskTestSetup::entityManagerHolder);
		context.refresh();
		WebContext.setApplicationContext(context);
	}

	/**
	 * Builds a trusted-connection MSSQL2016 server instance with the given id and name.
	 */
	private static DBServerInstance server(int id, String name) {
		DBServerInstance server = new DBServerInstance();
		server.setId(id);
		server.setName(name);
		server.setServerType("MSSQL2016");
		server.setIsTrustedConnection(true);
		return server;
	}

	/**
	 * The common database shares the unit's id, and the task is written into its private taskId
	 * field by reflection.
	 */
	private static SUnit unit(int id, String name, DBServerInstance server, Task task) throws Exception {
		CommonDB common = new CommonDB();
		common.setId(id);
		common.setName("SBO-COMMON");
		common.setDbSvrInstance(server);
		Field commonTask = CommonDB.class.getDeclaredField("taskId");
		commonTask.setAccessible(true);
		commonTask.set(common, task);
		SUnit unit = new SUnit();
		unit.setId(id);
		unit.setName(name);
		unit.setVersion("930.110.00");
		unit.setCommonDB(common);
		return unit;
	}

	/**
	 * A user of the tenant whose logins cannot be moved to the target server (the user has no OS binding) fails the
	 * attach step (4000), so the move is rolled back instead of ending successfully without the user's logins.
	 */
	@Test
	void loginsThatCannotBeMovedFailTheAttach() throws Exception {
		TaskTestSetup.errorMessages(dir);
		emf = TaskTestSetup.serverDatabase(dir);
		services();
		// Registered in JPASession before persisting, so services that use the session see the
		// same manager and the same rows.
		EntityManager em = emf.createEntityManager();
		JPASession.putEntityManager(em);

		User operator = new User();
		operator.setId(1);
		User unbound = new User();
		unbound.setId(2);
		Task task = new Task();
		task.setId(10);
		task.setTaskType("AttachTenantToTarget");
		task.setStatus("Processing");
		task.setProgressPercentage(0);
		task.setArchived(false);
		task.setQueueID(0);
		task.setDependentTaskID(0);
		task.setCreatedBy(operator);
		task.setTaskProperties(new ArrayList<>());
		DBServerInstance source = server(20, "DBSRC");
		DBServerInstance target = server(21, "DBDEST");
		SUnit from = unit(30, "Unit A", source, task);
		SUnit to = unit(31, "Unit B", target, task);
		CompanyDB company = new CompanyDB();
		company.setId(40);
		company.setName("SBOACME");
		company.setDbSvrInstance(source);
		company.setIsTrustedConnection(true);
		Grp group = new Grp();
		group.setId(50);
		group.setName("B1T_Acme");
		// User 2 is the group's only member, and no binding is stored for any user.
		group.setUsers(new ArrayList<>(Arrays.asList(unbound)));
		B1SharedFolder folder = new B1SharedFolder();
		folder.setId(60);
		folder.setUri("\\\\fileserver\\SBOACME");
		Tenant tenant = new Tenant();
		tenant.setId(70);
		tenant.setHostingUnit(from);
		tenant.setCompanyDB(company);
		tenant.setGrp(group);
		tenant.setB1SharedFolder(folder);
		// One transaction, with entities in reference order: users and task first, then servers,
		// common databases before their units, and company, group and folder before the tenant.
		em.getTransaction().begin();
		for (Object entity : new Object[] { operator, unbound, task, source, target, from.getCommonDB(), to.getCommonDB(), from,
				to, company, group, folder, tenant }) {
			em.persist(entity);
		}
		// Task properties by name: tenant 70 and target unit 31, both matching ids persisted
		// above.
		em.persist(TaskTestSetup.property(11, task, "TenantID", "70"));
		em.persist(TaskTestSetup.property(12, task, "TargetServiceUnitID", "31"));
		em.getTransaction().commit();
		// a list whose stream() sees the properties, as the server's StreamableCollectionsCustomizer (010) makes them
		task.setTaskProperties(new ArrayList<>(task.getTaskProperties()));

		AttachTenantToTarget operation = new AttachTenantToTarget();
		operation.setTaskId(10);
		// A second manager from the same factory, separate from the one in the session.
		operation.setBOEntityManager(emf.createEntityManager());
		// execute must not throw here; the failure has to be recorded on the task for the
		// assertions below to pass.
		operation.execute();

		// Checks the in-memory Task persisted above, so the operation's status change has to reach
		// this same instance.
		assertEquals("Failed", task.getStatus());
		assertEquals("4000", task.getErrorCode());
	}
}
