package com.sap.businessone.sld.taskoperation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.businessone.odata4j.config.ErrorProperties;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.CommandService;
import com.sap.businessone.sld.function.SBOClientService;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.odataframework.spring.EntityManagerReleaser;
import com.sap.odataframework.spring.StackedEntityManagerHolder;
import com.sap.sbo.common.config.PropertiesResources;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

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
		JPASession.putEntityManager(null);
		WebContext.setApplicationContext(null);
		if (emf != null) {
			emf.close();
		}
	}

	private static EntityManager serverDatabase() {
		System.setProperty("standin.db.dir", dir.toString());
		Map<String, String> unit = new HashMap<>();
		unit.put("javax.persistence.jdbc.driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		unit.put("javax.persistence.jdbc.url", "jdbc:sqlserver://localhost:1433;databaseName=SLDData");
		unit.put("javax.persistence.jdbc.user", "sa");
		unit.put("javax.persistence.jdbc.password", "secret");
		unit.put("eclipselink.target-database", "org.eclipse.persistence.platform.database.H2Platform");
		unit.put("javax.persistence.schema-generation.database.action", "create");
		unit.put("javax.persistence.schema-generation.create-source", "script-then-metadata");
		unit.put("javax.persistence.schema-generation.create-script-source", "META-INF/sldservice-tables.sql");
		unit.put("eclipselink.weaving", "false");
		emf = Persistence.createEntityManagerFactory("sldservice-test", unit);
		return emf.createEntityManager();
	}

	/** The server's messages (010's META-INF/error.properties), as its start reads them. */
	private static void errorMessages() throws Exception {
		if (ErrorProperties.getInstance() == null) {
			Path settings = Files.write(dir.resolve("odata4j.properties"), ("error.path="
					+ Paths.get("../010_sld/src/main/resources/META-INF/error.properties").toUri()).getBytes(StandardCharsets.UTF_8));
			Constructor<ErrorProperties> constructor = ErrorProperties.class.getDeclaredConstructor(PropertiesResources.class);
			constructor.setAccessible(true);
			constructor.newInstance(new PropertiesResources(settings.toUri().toString()));
		}
	}

	private static TaskProperty property(int id, Task task, String name, String value) {
		TaskProperty property = new TaskProperty();
		property.setId(id);
		property.setTask(task);
		property.setName(name);
		property.setValue(value);
		task.getTaskProperties().add(property);
		return property;
	}

	/** A destination folder given without the client's bitness fails the task as no installable version (1130). */
	@Test
	void destinationWithoutBitnessFailsAsNoInstallableVersion() throws Exception {
		errorMessages();
		EntityManager em = serverDatabase();
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(CommandService.class);
		context.registerBean(SBOClientService.class);
		context.registerBean(StackedEntityManagerHolder.class, () -> new StackedEntityManagerHolder() {
			@Override
			public EntityManager wrapWithStackProxy(EntityManager entityManager) {
				return entityManager;
			}

			@Override
			public EntityManager peekStackEntityManager() {
				return null;
			}

			@Override
			public EntityManagerReleaser with(EntityManager entityManager) {
				throw new UnsupportedOperationException();
			}
		});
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
			em.persist(property(id + 1, task, "MachineID", "1"));
			em.persist(property(id + 2, task, "InstallerPath", "\\\\fileserver\\B1_SHR\\Packages.x64\\Client"));
			em.persist(property(id + 3, task, "LicenseServerName", "licsrv"));
			em.persist(property(id + 4, task, "DestPath", "D:\\SAP\\SAP Business One"));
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
