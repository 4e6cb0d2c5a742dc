/*
 * Runs ServiceUnitMonitor.checkMonitoringStatus without cache on one online unit that has one
 * workflow server, and expects exactly one component status: the workflow server's, with id 7 and
 * message code 12080. Persistence is a set of dynamic proxies. The entity manager returns the
 * workflow server from find and a do-nothing transaction, and the factory returns that manager.
 * Child monitors receive the proxy factory through their emf field and are put into
 * ServiceUnitMonitor's fields by matching field type to monitor class.
 */
package com.sap.businessone.sld.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sap.businessone.odata4j.config.ErrorProperties;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.WorkflowServer;
import com.sap.sbo.common.config.PropertiesResources;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceUnitMonitorTest {

	@TempDir
	Path folder;

	@Test
	void checksTheUnitsWorkflowServerWithTheWorkflowServerMonitor() throws Exception {
		// the texts the monitors give here, as the server's error.properties has them
		if (ErrorProperties.getInstance() == null) {
			// Each entry maps a code to a text; code 12080 is the workflow server text that the
			// last assertion expects.
			Path errors = Files.write(folder.resolve("error.properties"), Arrays.asList("E12050=E200 Available",
					"E12080=E200 The workflow server is available.", "E12600=E200 The service unit is available."));
			// The settings file only names the texts file, through error.path given as a URI.
			Path settings = Files.write(folder.resolve("odata4j.properties"), Arrays.asList("error.path=" + errors.toUri()));
			// The constructor is not accessible, so it is opened by reflection; the new instance
			// is not kept here.
			Constructor<ErrorProperties> constructor = ErrorProperties.class.getDeclaredConstructor(PropertiesResources.class);
			constructor.setAccessible(true);
			constructor.newInstance(new PropertiesResources(settings.toUri().toString()));
		}
		WorkflowServer workflow = new WorkflowServer();
		workflow.setId(Integer.valueOf(7));
		workflow.setName("workflow1");
		SUnit unit = new SUnit();
		unit.setId(Integer.valueOf(1));
		unit.setName("unit");
		unit.setStatus("Online");
		unit.setCommonDB(new CommonDB());
		unit.setWorkflowServers(Arrays.asList(workflow));

		// the server's database as the monitors see it: it holds the workflow server and stores
		// what they write
		EntityTransaction transaction = stub(EntityTransaction.class, null);
		// find answers every lookup with the workflow server, whatever class or key is asked for;
		// all other calls except getTransaction return null.
		EntityManager em = stub(EntityManager.class, (name, args) -> {
			return "find".equals(name) ? workflow : "getTransaction".equals(name) ? transaction : null;
		});
		// Every factory method returns the same manager.
		EntityManagerFactory emf = stub(EntityManagerFactory.class, (name, args) -> em);
		// the monitors the server would wire into the unit's monitor, by type
		ServiceUnitMonitor unitMonitor = new ServiceUnitMonitor();
		// A MobileMonitor is wired as well, yet the assertions expect only one component in the
		// result.
		List<AbstractMonitor> monitors = new ArrayList<AbstractMonitor>();
		monitors.add(new MobileMonitor());
		monitors.add(new WorkflowServerMonitor());
		for (AbstractMonitor monitor : monitors) {
			monitor.emf = emf;
			// A field is set only when its declared type is exactly the monitor's class, not a
			// supertype; a monitor with no such field is not wired.
			for (Field field : ServiceUnitMonitor.class.getDeclaredFields()) {
				if (field.getType() == monitor.getClass()) {
					field.setAccessible(true);
					field.set(unitMonitor, monitor);
				}
			}
		}

		List<MonitoringStatusParam> components = unitMonitor.checkMonitoringStatus(unit, MonitoringCacheMode.NO_CACHE)
				.getComponentStatusList();

		assertEquals(1, components.size());
		assertEquals(Integer.valueOf(7), components.get(0).getId());
		assertEquals("WorkflowServer", components.get(0).getComponentType());
		assertEquals(Integer.valueOf(12080), components.get(0).getMessages().get(0).getCode());
	}

	private interface Answer {
		Object answer(String method, Object[] args);
	}

	/**
	 * Passes only the method name and arguments to the answer; with a null answer every call
	 * returns null.
	 */
	private static <T> T stub(Class<T> type, Answer answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> answer == null ? null : answer.answer(method.getName(), args)));
	}
}
