/*
 * Builds what the server's start would otherwise provide for task operation tests: the error
 * message catalogue, a JPA persistence unit whose tables come from a SQL script and then from
 * entity mappings, a Spring entity manager holder that passes managers through, and task
 * properties linked to their task. A test calls errorMessages and serverDatabase before building
 * its application context, and closeServerDatabase afterwards, which clears the static JPASession
 * and WebContext state the test set.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.config.ErrorProperties;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.odataframework.spring.EntityManagerReleaser;
import com.sap.odataframework.spring.StackedEntityManagerHolder;
import com.sap.sbo.common.config.PropertiesResources;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/** What the tests of the server's services and task operations set up as the server's start does. */
public final class TaskTestSetup {

	private TaskTestSetup() {
	}

	/** The server's messages (010's META-INF/error.properties), as its start reads them. */
	public static void errorMessages(Path dir) throws Exception {
		// The catalogue is process-wide, so nothing is written or built while getInstance already
		// returns one; a later call with another dir keeps the first catalogue.
		if (ErrorProperties.getInstance() == null) {
			// error.path is the file URI of the server module's error.properties, resolved against
			// the working directory, so the tests must run from a sibling module directory for the
			// relative path to reach it.
			Path settings = Files.write(dir.resolve("odata4j.properties"), ("error.path="
					+ Paths.get("../010_sld/src/main/resources/META-INF/error.properties").toUri()).getBytes(StandardCharsets.UTF_8));
			// Reflection with setAccessible reaches the PropertiesResources constructor from
			// outside its package; the new instance itself is not kept here.
			Constructor<ErrorProperties> constructor = ErrorProperties.class.getDeclaredConstructor(PropertiesResources.class);
			constructor.setAccessible(true);
			constructor.newInstance(new PropertiesResources(settings.toUri().toString()));
		}
	}

	/** The server's database, made on the SQL Server stand-in in dir. */
	public static EntityManagerFactory serverDatabase(Path dir) {
		// Set before the factory is created, so anything reading standin.db.dir when connections
		// open finds this test's folder.
		System.setProperty("standin.db.dir", dir.toString());
		Map<String, String> unit = new HashMap<>();
		unit.put("javax.persistence.jdbc.driver", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
		unit.put("javax.persistence.jdbc.url", "jdbc:sqlserver://localhost:1433;databaseName=SLDData");
		unit.put("javax.persistence.jdbc.user", "sa");
		unit.put("javax.persistence.jdbc.password", "secret");
		// The URL and driver are SQL Server's, but EclipseLink writes its SQL in H2's dialect
		// because of this platform setting.
		unit.put("eclipselink.target-database", "org.eclipse.persistence.platform.database.H2Platform");
		unit.put("javax.persistence.schema-generation.database.action", "create");
		// The table script runs first, then tables the script lacks are generated from the entity
		// mappings.
		unit.put("javax.persistence.schema-generation.create-source", "script-then-metadata");
		unit.put("javax.persistence.schema-generation.create-script-source", "META-INF/sldservice-tables.sql");
		unit.put("eclipselink.weaving", "false");
		return Persistence.createEntityManagerFactory("sldservice-test", unit);
	}

	/** Ends what a test set up: the entity manager handed on, the services and the server's database. */
	static void closeServerDatabase(EntityManagerFactory emf) {
		// Clearing both statics keeps the next test class from seeing this test's entity manager
		// or beans.
		JPASession.putEntityManager(null);
		WebContext.setApplicationContext(null);
		if (emf != null) {
			emf.close();
		}
	}

	/** The holder that hands the operation's entity manager on as it is. */
	static StackedEntityManagerHolder entityManagerHolder() {
		// Only wrapWithStackProxy is usable: it returns the given manager unchanged,
		// peekStackEntityManager returns null, and with throws, so code that calls with fails the
		// test.
		return new StackedEntityManagerHolder() {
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
		};
	}

	/**
	 * The property is added to the task's list, so the task must already hold a mutable list;
	 * persisting it stays the caller's job.
	 */
	static TaskProperty property(int id, Task task, String name, String value) {
		TaskProperty property = new TaskProperty();
		property.setId(id);
		property.setTask(task);
		property.setName(name);
		property.setValue(value);
		task.getTaskProperties().add(property);
		return property;
	}
}
