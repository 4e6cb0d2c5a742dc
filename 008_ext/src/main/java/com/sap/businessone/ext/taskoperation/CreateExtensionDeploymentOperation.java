/*
 * Runs a task that deploys an extension to a common database. It takes the extension id, the
 * common database id and optional JSON property overrides from the task. It rejects a pairing
 * whose database type conflicts with the server type, then builds deployment properties from the
 * extension's deployment-layer properties merged with the overrides. After a duplicate check the
 * deployment is persisted in the business-object store and the xapp service is notified. The task
 * is then marked successful with the new deployment id; any exception is recorded on the task and
 * logged as an error event.
 */
package com.sap.businessone.ext.taskoperation;

import com.google.gson.reflect.TypeToken;
import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.ext.service.ExtensionValidationService;
import com.sap.businessone.ext.xapp.XAppService;
import com.sap.businessone.ext.xapp.XAppServiceImpl;
import com.sap.businessone.extension.DatabaseType;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.DeploymentProperty;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionProperty;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CreateExtensionDeploymentOperation extends TaskOperation {
	private final Logger logger = LoggerFactory
			.getLogger(CreateExtensionDeploymentOperation.class);

	private XAppService xappService = new XAppServiceImpl();

	@Override
	public void execute() {
		ExtensionDeployment extensionDeployment = new ExtensionDeployment();
		try {
			// Get task
			Task task = getTaskEntityManager().find(Task.class, getTaskId());
			task.setStartTime(new Date());
			logger.info("Executing: " + task.getTaskType());

			// Get task properties
			List<TaskProperty> taskProperties = task.getTaskProperties();
			// An id stays 0 when its property is absent. Names are matched ignoring case, a later
			// duplicate wins, and a non-numeric value throws into the catch block.
			int extId = 0;
			int commonDatabaseId = 0;
			List<com.sap.businessone.sld.businessmodel.Property> properties = null;
			for (TaskProperty taskProperty : taskProperties) {
				if (taskProperty.getName().equalsIgnoreCase("ExtensionId")) {
					extId = Integer.valueOf(taskProperty.getValue());
				} else if (taskProperty.getName().equalsIgnoreCase(
						"CommonDatabaseId")) {
					commonDatabaseId = Integer.valueOf(taskProperty.getValue());
				} else if (taskProperty.getName().equalsIgnoreCase(
						"ExtensionProperties")) {
					properties = JSONUtils.fromJson(taskProperty.getValue(),
							new TypeToken<List<com.sap.businessone.sld.businessmodel.Property>>() {
							}.getType());
				}
			}

			// Get referenced entities
			Extension extension = getBOEntityManager().getReference(
					Extension.class, extId);
			// Both are lazy references. Reading the extension's database type just below is the
			// first access, so an unknown extension id can fail there rather than here.
			CommonDB commonDatabase = getBOEntityManager().getReference(
					CommonDB.class, commonDatabaseId);

			// Check database type
			DatabaseType dbType = extension.getExtensionDatabaseType();
			// Extensions declared for both database kinds skip the server type check.
			if (DatabaseType.dst_BOTH != dbType) {
				DBMServerType type = DBMServerType.get(commonDatabase
						.getDbSvrInstance().getServerType());
				// isHana is true when the server resolves to HANA or when the extension type's
				// value equals HANA's server type number. Once it is true, error 90013 is raised
				// unless the server is HANA and the extension type is dst_HANA. For example, a
				// HANA server with an extension type other than dst_BOTH or dst_HANA is rejected.
				// When neither condition holds, nothing is checked.
				boolean isHana = DBMServerType.HANA == type
						|| DBMServerType.HANA.getTypeNum() == dbType.getValue();
				if (isHana
						&& ((DBMServerType.HANA != type) || (DatabaseType.dst_HANA != dbType))) {
					throw new ODataServiceException(
							90013,
							"Extension database type is not consistent with server type");
				}
			}

			// Bind these entities to extension deployment
			extensionDeployment.setExtension(extension);
			extensionDeployment.setCommonDatabase(commonDatabase);

			// Create deployment properties from extension properties
			List<DeploymentProperty> deploymentProperties = new ArrayList<DeploymentProperty>();
			for (ExtensionProperty extProp : extension.getProperties()) {
				// Only properties whose layer is exactly "Deployment" are copied, along with their
				// description, configurable flag and valid values information.
				if (!"Deployment".equals(extProp.getLayer())) {
					// Only deployment-layer properties are converted
					continue;
				}

				// create new Deployment Property
				DeploymentProperty dp = new DeploymentProperty();
				dp.setDeployment(extensionDeployment);
				dp.setName(extProp.getName());
				dp.setValue(extProp.getValue());
				dp.setDescription(extProp.getDescription());
				dp.setConfigurable(extProp.getConfigurable());
				dp.setValidValuesInfo(extProp.getValidValuesInfo());
				deploymentProperties.add(dp);
			}
			// Merge the deployment properties from request if any
			if (null != properties) {
				// Request overrides replace the value of the first deployment property with the
				// same case-sensitive name, keeping its description and flags. An unmatched name
				// becomes a new property with only a name and value. For example, Port=80 and
				// Host=x with request Port=8080 and Mode=a give Port=8080, Host=x and a new
				// Mode=a.
				boolean mergeFlag = false;
				for (com.sap.businessone.sld.businessmodel.Property prop : properties) {
					mergeFlag = false;
					String propName = prop.getName();
					for (DeploymentProperty deployProp : deploymentProperties) {
						if (deployProp.getName().equals(propName)) {
							deployProp.setValue(prop.getValue());
							mergeFlag = true;
							break;
						}
					}
					// Appended properties can be matched by later request entries, so a name
					// repeated in the request ends with the value of its last occurrence.
					if (!mergeFlag) {
						// no property matches, create new Deployment Property
						DeploymentProperty dp = new DeploymentProperty();
						dp.setDeployment(extensionDeployment);
						dp.setName(propName);
						dp.setValue(prop.getValue());
						deploymentProperties.add(dp);
					}
				}
			}
			// Each entry in the list already points back to this deployment through setDeployment.
			extensionDeployment.setProperties(deploymentProperties);

			// Validate the extension deployment
			ExtensionValidationService
					.validateExtensionDeployment(extensionDeployment);

			// Persist extension deployment
			beginBOTransaction();
			// The duplicate count has already run outside the transaction. The flush before commit
			// writes the row, so getId() has a value when the task is updated.
			getBOEntityManager().persist(extensionDeployment);
			getBOEntityManager().flush();
			commitBOTransaction();

			// Trigger the xapp's deployment notification
			xappService.onExtensionDeployed(extension, extensionDeployment,
					this);

			// The task is updated in its own transaction only after the deployment commit and the
			// xapp notification. A failing notification leaves the deployment committed while the
			// catch block marks the task failed.
			beginTaskTransaction();
			// Update task
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			task.setResourceType(ExtensionDeployment.class.getSimpleName());
			task.setResourceID(extensionDeployment.getId());
			getTaskEntityManager().merge(task);
			commitTaskTransaction();

			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(),
					task.getDescription(), null, null);
		} catch (Exception e) {
			// The catch re-reads the task by id because the try-block variable is out of scope. It
			// then passes the task to logError inside a task transaction, and the returned message
			// goes into the error event.
			EntityManager em = getTaskEntityManager();
			Task task = em.find(Task.class, getTaskId());
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(),
					task.getDescription(), message, null);
		}
	}

}
