/*
 * Builds the task for granting storage permissions. change folds a list of permission items into
 * one parameter map, and create takes a ready map; both call ExecutorTask.newInstance with this
 * provider's class name. newExecutorTask turns the parameters into one persisted remote Task
 * entity for GrantPermissionForStoragesOperation and wraps its id as a leaf executor task.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.permission.PermissionItemPara;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.GrantPermissionForStoragesOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

public class GrantPermissionForStoragesProvider extends ExecutorTaskProvider {

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		EntityManager em = getEntityManager();
		// A transaction is begun only when none is active, so a caller's open transaction is
		// reused rather than begun a second time.
		if (!em.getTransaction().isActive()) {
			em.getTransaction().begin();
		}

		Task grantPermission = new TaskEntityBuilder(em, "GrantPermission",
				taskProperties, userId)
				.description("Grant Storage Permission")
				.taskOperationName(GrantPermissionForStoragesOperation.class.getName())
				.build();
		grantPermission.setResourceType("Storages");
		grantPermission.setFailMode("FailAll");
		grantPermission.setExecuteType("RemoteOperationType");
		grantPermission.setRemote(true);
		// The entity is persisted before its id is read for the leaf task.
		em.persist(grantPermission);
		return new LeafExecutorTask(grantPermission.getId());
	}
	
	public static ExecutorTask create(Map<String,String> params, Integer userId){
		return ExecutorTask.newInstance(GrantPermissionForStoragesProvider.class.getName(), params, userId);
	}


	/**
	 * Joins the fields of all permission items into "|"-separated task parameters.
	 */
	public static ExecutorTask change(List<PermissionItemPara> permissionItemList,
			Integer userId) {
		// An empty list is rejected with ParameterNotFound before any parameter is built, and a
		// null list fails already on size().
		if (permissionItemList.size() == 0){
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		String path = "";
		String user = "";
		String command = "";
		String group="";
		String permission = "";
		String inheritance = "";
		// Each field's value is appended with a trailing "|", so an item keeps the same position
		// in all six strings. For example, items with paths "a" and "b" give path "a|b|", and a
		// null field is written as "null|".
		for (PermissionItemPara item : permissionItemList) {
			path+=(item.getPath() + "|");
			user+=(item.getUser()+ "|");
			command+=(item.getCommand()+ "|");
			group+=(item.getGroup()+ "|");
			permission+=(item.getPermission()+ "|");
			inheritance+=(item.getInheritance()+ "|");
		}
		Map<String, String> params = new HashMap<>();
		params.put("path", path);
		params.put("user", user);
		params.put("command", command);
		params.put("group", group);
		params.put("permission", permission);
		params.put("inheritance", inheritance);

		return ExecutorTask.newInstance(
				GrantPermissionForStoragesProvider.class.getName(), params, userId);
	}
}
