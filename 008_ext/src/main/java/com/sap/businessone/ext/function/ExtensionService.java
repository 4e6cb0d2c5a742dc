/*
 * Exposes extension operations as OData function imports through the @WebMethod and @WebInvoke
 * annotations. Each create or delete method ending in Aync reads the current user's id and passes
 * it with the request parameter to a task provider, which builds an ExecutorTask. The method
 * submits that task to the TaskManager singleton and returns the task's entity, not the created or
 * deleted object. GetExtensionProxy wraps a stored Extension found by id. GetExtensionProperty and
 * SetExtensionProperty read or write one named property for an extension in a company database,
 * and the stage number chooses between assignment-level and deployment-level properties.
 */
package com.sap.businessone.ext.function;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.ext.businessmodel.ExtensionAssignmentParam;
import com.sap.businessone.ext.businessmodel.ExtensionDeleteParam;
import com.sap.businessone.ext.businessmodel.ExtensionDeploymentParam;
import com.sap.businessone.ext.businessmodel.ExtensionProxy;
import com.sap.businessone.ext.repository.AssignmentPropertyRepository;
import com.sap.businessone.ext.repository.DeploymentPropertyRepository;
import com.sap.businessone.ext.repository.ExtensionDataRepository;
import com.sap.businessone.ext.repository.ExtensionPropertyRepository;
import com.sap.businessone.ext.service.ExtensionAssignmentService;
import com.sap.businessone.ext.service.ExtensionDeploymentService;
import com.sap.businessone.ext.taskprovider.CreateExtensionAssignmentTaskProvider;
import com.sap.businessone.ext.taskprovider.CreateExtensionDeploymentTaskProvider;
import com.sap.businessone.ext.taskprovider.DeleteExtensionAssignmentTaskProvider;
import com.sap.businessone.ext.taskprovider.DeleteExtensionDeploymentTaskProvider;
import com.sap.businessone.extension.PropertyValueHelper;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.AssignmentProperty;
import com.sap.businessone.sld.model.DeploymentProperty;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.lang.reflect.InvocationTargetException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("ExtensionService")
public class ExtensionService {

	@Autowired
	private ExtensionDeploymentService deploymentService;
	@Autowired
	private ExtensionAssignmentService assignmentService;
	@Autowired
	private ExtensionDataRepository extensionDataRepository;
	/**
	 * Source of stage 1 properties in the get and set property methods.
	 */
	@Autowired
	private AssignmentPropertyRepository assignmentPropRepo;
	@Autowired
	private ExtensionPropertyRepository extensionPropRepo; 
	/**
	 * Source of stage 2 properties in the get and set property methods.
	 */
	@Autowired
	private DeploymentPropertyRepository deploymentPropRepo;

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CreateExtensionDeployment", parameters = "ExtensionDeploymentParameter")
	public ExtensionDeployment createExtensionDeployment(
			ExtensionDeploymentParam deploymentParam) {
		return null;
	}

	/**
	 * The user id is read before the task is built and is handed to the provider together with the
	 * parameter, so the task is created with the id of the calling user.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CreateExtensionDeploymentAync", parameters = "ExtensionDeploymentParameter")
	public Task createExtensionDeploymentAync(
			ExtensionDeploymentParam deploymentParam) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		UserInfo currentUser = UserInfoHelper.getUserInfo();
		Integer userId = currentUser.getId();
		ExecutorTask task = CreateExtensionDeploymentTaskProvider.create(deploymentParam, userId);
		// Submission happens before the entity is returned, so the Task handed back already
		// belongs to a task known to the TaskManager.
		TaskManager.INSTANCE.submitExecutorTask(task);
		return task.getTaskEntity();
	}
	
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CreateExtensionAssignment", parameters = "ExtensionAssignmentParameter")
	public ExtensionAssignment createExtensionAssignment(ExtensionAssignmentParam assignmentParam) {
		return null;
	}
	
	/**
	 * Same submit-and-return-task sequence as the deployment variant, with the task built by the
	 * assignment task provider.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CreateExtensionAssignmentAync", parameters = "ExtensionAssignmentParameter")
	public Task createExtensionAssignmentAync(ExtensionAssignmentParam assignmentParam) {
		UserInfo currentUser = UserInfoHelper.getUserInfo();
		Integer userId = currentUser.getId();
		ExecutorTask task = CreateExtensionAssignmentTaskProvider.create(assignmentParam, userId);
		TaskManager.INSTANCE.submitExecutorTask(task);
		return task.getTaskEntity();
	}
	
	/**
	 * Deletion follows the same sequence, with ExtensionDeleteParam passed to the assignment
	 * delete provider.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "DeleteExtensionAssignmentAync", parameters = "ExtensionDeleteParameter")
	public Task deleteExtensionAssignmentAync(ExtensionDeleteParam deleteParam) {
		UserInfo currentUserInfo = UserInfoHelper.getUserInfo();
		Integer userId = currentUserInfo.getId();
		ExecutorTask task = DeleteExtensionAssignmentTaskProvider.create(deleteParam, userId);
		TaskManager.INSTANCE.submitExecutorTask(task);
		return task.getTaskEntity();
	}
	
	/**
	 * Same as the assignment deletion, but the task comes from the deployment delete provider.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "DeleteExtensionDeploymentAync", parameters = "ExtensionDeleteParameter")
	public Task deleteExtensionDeploymentAync(ExtensionDeleteParam deleteParam) {
		UserInfo currentUserInfo = UserInfoHelper.getUserInfo();
		Integer userId = currentUserInfo.getId();
		ExecutorTask task = DeleteExtensionDeploymentTaskProvider.create(deleteParam, userId);
		TaskManager.INSTANCE.submitExecutorTask(task);
		return task.getTaskEntity();
	}
	
	/**
	 * Looks the extension up by primary key through RepositoryBase.find. EntityManager.find yields
	 * null for an unknown id, and that null becomes ODataServiceException 500. Any entity that is
	 * found is wrapped in a new ExtensionProxy.
	 */
	@WebInvoke(method = HttpMethod.GET)
	@WebMethod(name = "GetExtensionProxy", parameters = "ExtensionID")
	public ExtensionProxy getExtensionProxy(Integer extensionId) {
		Extension ext = extensionDataRepository.find(extensionId);
		if (ext == null) {
			throw new ODataServiceException(500);
		} else {
			return new ExtensionProxy(ext);
		}
	}
	
	/**
	 * Returns the stored value string of one property. Stage 1 searches assignment properties and
	 * stage 2 searches deployment properties, each matched by extension id, company database name
	 * and property name. For example, stage 3 reaches the default branch and throws code 90010. A
	 * stage 1 request for a name with no row gets null from the repository and throws the same
	 * code.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetExtensionProperty", parameters = {
			"ExtensionId", 
			"CompanyDBName", 
			"Stage",
			"Name"})
	public String getExtensionProperty(int extensionId, String companyDBName, int stage, String name) {
		
		switch (stage) {
		case 1:
			AssignmentProperty ap = assignmentPropRepo.getAssignmentProperty(extensionId, companyDBName, name);
			if (ap != null) {
				return ap.getValue();
			} else {
				throw new ODataServiceException(90010);
			}
			
		case 2:
			DeploymentProperty dp = deploymentPropRepo.getDeploymentProperty(extensionId, companyDBName, name);
			if (dp != null) {
				return dp.getValue();
			} else {
				throw new ODataServiceException(90010);
			}
		default:
			throw new ODataServiceException(90010);
		}
	}
	
	
	/**
	 * Writes a property value after PropertyValueHelper.isInValidValueList checks it against the
	 * property's valid values info. A rejected value throws 90011, and an absent property or
	 * unknown stage throws 90010.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "SetExtensionProperty", parameters = {
			"ExtensionId", 
			"CompanyDBName", 
			"Stage",
			"Name",
			"Value"
			})
	public void setExtensionProperty(int extensionId, String companyDBName, int stage, String name, String value) {
		
		switch (stage) {
		case 1:{
			AssignmentProperty ap = assignmentPropRepo.getAssignmentProperty(extensionId, companyDBName, name);
			if (ap != null) {
				// The check runs before setValue, so a rejected value never touches the loaded
				// entity.
				if (PropertyValueHelper.isInValidValueList(value, ap.getValidValuesInfo())) {
					ap.setValue(value);
					assignmentPropRepo.update(ap);
				} else {
					throw new ODataServiceException(90011);
				}
			} else {
				throw new ODataServiceException(90010);
			}
			// Without this break, control would fall into case 2 and also look up and write a
			// deployment property of the same name.
			break;
		}
			
		case 2: {
			DeploymentProperty dp = deploymentPropRepo.getDeploymentProperty(extensionId, companyDBName, name);
			if (dp != null) {
				if (PropertyValueHelper.isInValidValueList(value, dp.getValidValuesInfo())) {
					dp.setValue(value);
					deploymentPropRepo.update(dp);
				} else {
					throw new ODataServiceException(90011);
				}
				
			} else {
				throw new ODataServiceException(90010);
			}
			// Without this break, a successful write would fall into the default branch and still
			// throw 90010.
			break;
		}
			
		default:
			throw new ODataServiceException(90010);
		}
	}
}
