/*
 * Builds a composite task that adds every user of a tenant to one domain group. create builds a
 * parent Task with no properties, then adds one child request per user for
 * AddUserToDomainGroupTask, which creates each leaf later.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.complextype.UserParam;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.uiadapter.binding.TenantParam;
import com.sap.businessone.sld.userManagement.PrivilegeAccount;
import com.sap.businessone.sld.utils.SecurityUtils;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;

public class AddTenantUsersToDomainGroupTask extends ExecutorTaskProvider {

	/**
	 * this is a composite task
	 */
	public static ExecutorTask create(TenantParam tenant, String domainGroupName, Integer currentUserId,
			PrivilegeAccount privAccount) {
		EntityManager em = JPASession.currentEntityManager();
		Task task = new TaskEntityBuilder(em, "AddTenantUsersToDomainGroupTask", new HashMap<String, String>(),
				currentUserId).description("Parent task:AddTenantUsersToDomainGroupTask").build();
		CompositeExecutorTask addTenantUsersToDomainGroupTask = new CompositeExecutorTask(task.getId());
		// A tenant with no users yields a parent with no children.
		for (UserParam u : tenant.getUsers()) {
			Map<String, String> map = new HashMap<String, String>();
			// The privileged account's credentials are encrypted before being stored as task
			// properties and are left out entirely when no account is given.
			if (privAccount != null) {
				map.put("Param1", SecurityUtils.encrypt(privAccount.getAccount())); // domain
																				// admin
				map.put("Param2", SecurityUtils.encrypt(privAccount.getPassword())); // domain
																				// admin
																				// pwd
			}
			// isBlank covers null, empty and whitespace, so Domain is set only when it holds text.
			if (!StringUtils.isBlank(u.getDomain())) {
				map.put("Domain", u.getDomain());
			}
			map.put("UserName", u.getSystemUsername());
			map.put("DomainGroup", domainGroupName);
			addTenantUsersToDomainGroupTask.addExecutorTask(ExecutorTask.newInstance(
					AddUserToDomainGroupTask.class.getName(), map, currentUserId));
		}
		return addTenantUsersToDomainGroupTask;
	}

	/**
	 * Nothing is built here; this provider is used only through create.
	 */
	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {
		return null;
	}

}
