package com.sap.businessone.sld.taskoperation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.CommandService;
import com.sap.businessone.sld.function.SBOClientService;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.odataframework.spring.StackedEntityManagerHolder;

import java.nio.file.Path;
import java.util.ArrayList;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The deployment of a browser access server's client as its task operation runs it, on the server's database made
 * on the SQL Server stand-in; the agent is never reached. The SBO client's deployment takes the same step.
 */
class DeployBASClientOperationTest {

	@TempDir
	static Path dir;

	private static EntityManagerFactory emf;

	@AfterAll
	static void closeTheServerDatabase() {
		TaskTestSetup.closeServerDatabase(emf);
	}

	/** A destination folder given without the client's bitness fails the task as no installable version (1130). */
	@Test
	void destinationWithoutBitnessFailsAsNoInstallableVersion() throws Exception {
		TaskTestSetup.errorMessages(dir);
		emf = TaskTestSetup.serverDatabase(dir);
		EntityManager em = emf.createEntityManager();
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(CommandService.class);
		context.registerBean(SBOClientService.class);
		context.registerBean(StackedEntityManagerHolder.class, TaskTestSetup::entityManagerHolder);
		context.refresh();
		WebContext.setApplicationContext(context);
		JPASession.putEntityManager(em);

		LogicalMachine machine = new LogicalMachine();
		machine.setId(1);
		machine.setHostname("pc01");
		machine.setStatus("Online");
		em.getTransaction().begin();
		em.persist(machine);
		em.getTransaction().commit();
		// the same step of the SBO client's deployment
		for (TaskOperation operation : new TaskOperation[] {new DeployBASClientOperation(), new DeploySBOClientOperation()}) {
			int id = operation instanceof DeployBASClientOperation ? 10 : 20;
			Task task = new Task();
			task.setId(id);
			task.setTaskType(operation instanceof DeployBASClientOperation ? "DeployBASClient" : "DeploySBOClient");
			task.setStatus("Processing");
			task.setProgressPercentage(0);
			task.setArchived(false);
			task.setQueueID(0);
			task.setDependentTaskID(0);
			task.setTaskProperties(new ArrayList<>());
			em.getTransaction().begin();
			em.persist(task);
			em.persist(TaskTestSetup.property(id + 1, task, "MachineID", "1"));
			em.persist(TaskTestSetup.property(id + 2, task, "InstallerPath", "\\\\fileserver\\B1_SHR\\Packages.x64\\Client"));
			em.persist(TaskTestSetup.property(id + 3, task, "LicenseServerName", "licsrv"));
			em.persist(TaskTestSetup.property(id + 4, task, "DestPath", "D:\\SAP\\SAP Business One"));
			em.getTransaction().commit();
			// a list whose stream() sees the properties, as the server's StreamableCollectionsCustomizer (010) makes them
			task.setTaskProperties(new ArrayList<>(task.getTaskProperties()));

			operation.setTaskId(id);
			operation.setBOEntityManager(em);
			operation.execute();

			assertEquals("Failed", task.getStatus());
			assertEquals("1130", task.getErrorCode());
		}
	}
}
