/*
 * Checks that the TaskManager singleton refuses to create, query or cancel tasks before it is
 * initialized, and that ExecutorTask.newInstance rejects a provider class name it cannot find.
 */
package com.sap.businessone.sld.taskframework.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class TaskManagerTest {

	@Test
	void refusesWorkUntilTheServerStartedIt() {
		TaskManager manager = TaskManager.getInstance();

		// The instance is shared, so this holds only while nothing else in the same JVM has
		// initialized it.
		assertFalse(manager.isInitialized());
		assertThrows(RuntimeException.class, () -> manager.createTaskContext("CreateTenant", 1));
		assertThrows(RuntimeException.class, () -> manager.getTaskOperationStatus(1));
		assertThrows(RuntimeException.class, () -> manager.cancelTask(1));
	}

	@Test
	void refusesTaskOfUnknownProvider() {
		assertThrows(IllegalArgumentException.class,
				() -> ExecutorTask.newInstance("com.sap.businessone.sld.taskprovider.NoSuchTask", new HashMap<String, String>(), 1));
	}
}
