/*
 * Builds a root deployment task for a common database and adds one extension deployment child per
 * extension. Each child is created by ExtensionDeploymentTaskProvider.create from the extension's
 * id, name, vendor, type and version. Each child's Task entity is then switched to fail mode
 * Continue and merged back, matching the root's own fail mode.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

public class MultiExtensionDeploymentTask extends ExecutorTaskProvider {


	public static ExecutorTask create(Integer CommonDatabaseID,
			List<Extension> extensions, Integer userId) {
		// Both arguments are required, and either being null ends in ParameterNotFound. An empty
		// list still produces a persisted root with no children.
		if(CommonDatabaseID!= null && extensions != null){
			EntityManager em = JPASession.currentEntityManager();
			Task deployRoot = new TaskEntityBuilder(em, "MultiExtensionDeploymentTask", new HashMap<String, String>(), userId)
					.description("Deploy Extensions").build();
			deployRoot.setResourceType("CommonDatabase");
			deployRoot.setResourceID(CommonDatabaseID);
			deployRoot.setFailMode("Continue");
			deployRoot.setExecuteType("InternalOperationType");
			em.persist(deployRoot);
			// Flushing writes the root row before its id is given to the composite.
			em.flush();
			CompositeExecutorTask ptask = new CompositeExecutorTask(deployRoot.getId());
			for(Extension ext:extensions){
				Map<String, String> params = new HashMap<String, String>();
				params.put("CommonDatabase", CommonDatabaseID.toString());
				params.put("Extension", String.valueOf(ext.getId()));
				params.put("ExtensionName", ext.getName());
				params.put("ExtensionVendor", ext.getVendor());
				params.put("ExtensionType", ext.getType());
				params.put("ExtensionVersion", ext.getVersion());
				ExecutorTask exetask = ExtensionDeploymentTaskProvider.create(params, userId);
				Task task = exetask.getTaskEntity();
				// The child's entity is taken from its executor task, its fail mode is overridden,
				// and it is merged and flushed before the child joins the composite, so the stored
				// row carries the new mode.
				task.setFailMode("Continue");
				em.merge(task);
				em.flush();
				ptask.addExecutorTask(exetask);
			}
			return ptask;
		} else{
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
	}

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		return null;
	}

}
