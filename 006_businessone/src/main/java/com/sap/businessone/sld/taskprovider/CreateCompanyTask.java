/*
 * Turns the parameters of a company-creation step into one remote Task that runs the
 * CreateCompanyDB operation, persists it, and returns its id as a leaf of the task tree.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.core.LeafExecutorTask;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.CreateCompanyDB;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.Map;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateCompanyTask extends ExecutorTaskProvider {
	private static final Logger logger = LoggerFactory.getLogger(CreateCompanyTask.class);

	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId) {

		EntityManager em = getEntityManager();

		Task createCompany = new TaskEntityBuilder(em, "CreateCompany", taskProperties, userId).description("Create Company DB").taskOperationName(CreateCompanyDB.class.getName()).build();
		createCompany.setResourceType("CompanyDB");
		// If CompanyDBId is missing or not a number, the parse error is only logged, and the task
		// is still persisted without a resource ID.
		try {
			createCompany.setResourceID(Integer.parseInt(taskProperties.get("CompanyDBId")));
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "parsing common db id failed::", e);
		}

		// This step uses fail mode FailAll and is marked remote, whereas the folder and domain
		// group steps use Continue and run internally.
		createCompany.setFailMode("FailAll");
		createCompany.setExecuteType("RemoteOperationType");
		createCompany.setRemote(true);
		em.persist(createCompany);
		return new LeafExecutorTask(createCompany.getId());
	}
}
