/*
 * Turns an extension-upgrade request into one persisted task. The static create method packs the
 * extension and deployment ids as strings, tagged with this provider's class name. newExecutorTask
 * later receives those same properties and builds a Task entity bound to
 * CreateExtensionUpgradeOperation. It then returns a leaf task that wraps the new entity's id.
 */
package com.sap.businessone.ext.taskprovider;

import com.sap.businessone.ext.businessmodel.ExtensionUpgradeParam;
import com.sap.businessone.ext.taskoperation.CreateExtensionUpgradeOperation;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

public final class CreateExtensionUpgradeTaskProvider extends ExecutorTaskProvider {
	public static ExecutorTask create(final ExtensionUpgradeParam upgradeParam,
			final Integer userId) {
		Map<String, String> properties = new HashMap<String, String>();
		// Both getters must return non-null values, since toString is called on them directly, and
		// these key names must match the ones newExecutorTask reads.
		properties.put("ExtensionId", upgradeParam.getExtensionId().toString());
		properties.put("ExtensionDeploymentId", upgradeParam.getExtensionDeploymentId().toString());
		// The provider is identified by its fully qualified class name, so moving or renaming the
		// class changes that identifier.
		return ExecutorTask.newInstance(CreateExtensionUpgradeTaskProvider.class.getName(), properties,
				userId);
	}

	@Override
	public ExecutorTask newExecutorTask(final Map<String, String> taskProperties, final Integer userId) {
		EntityManager em = getEntityManager();
		TaskEntityBuilder teb = new TaskEntityBuilder(em, "CreateExtUpgrade", taskProperties, userId);
		teb.description("CreateExtUpgrade");
		teb.executeType("InternalOperationType");
		teb.taskOperationName(CreateExtensionUpgradeOperation.class.getName());
		// The string written in create is parsed back here, so "42" gives resource id 42; a
		// missing or non-numeric value makes parseInt throw NumberFormatException.
		teb.resourceID(Integer.parseInt(taskProperties.get("ExtensionId")));
		teb.resourceType(Extension.class.getSimpleName());
		final Task registerEntityTask = teb.build();
		// Only the built entity's id is passed on, so the leaf task refers to the persisted Task
		// by id.
		return new LeafExecutorTask(registerEntityTask.getId());
	}

}
