/*
 * Creates or replaces a deployment of an extension on a common database as a background task. It
 * reads the common database id, the extension id and an optional JSON property list from the task,
 * validates them through the provider, and builds an ExtensionDeployment with DeploymentProperty
 * children. For every type except LIGHT_WEIGHT_MV, an existing deployment with the same vendor and
 * name on that database is replaced, turning the request into an install or an upgrade. All BO
 * work shares one transaction. On any Throwable, a BO transaction this operation opened is rolled
 * back and the error is recorded on the task.
 */
package com.sap.businessone.ext.taskoperation;

import com.google.gson.reflect.TypeToken;
import com.sap.businessone.ext.businesslogic.ExtensionDeploymentProvider;
import com.sap.businessone.sld.businessmodel.Property;
import com.sap.businessone.ext.dao.ExtensionStatus;
import com.sap.businessone.ext.service.ExtensionDeploymentService;
import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.DeploymentProperty;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionDeployment;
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
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionDeploymentOperation extends TaskOperation {

	private final Logger logger = LoggerFactory.getLogger(ExtensionDeploymentOperation.class);

	/**
	 * Taken from the WebContext bean factory when the operation is constructed, so that factory
	 * must be ready before instantiation.
	 */
	private final ExtensionDeploymentProvider extensionDeploymentProvider = WebContext.getBeanFactory().getBean(
			ExtensionDeploymentProvider.class);

	@Override
	public void execute() {
		ExtensionDeployment deployment = null;
		try {
			Task task = getTaskEntityManager().find(Task.class, getTaskId());
			task.setStartTime(new Date());
			logger.info("Executing: " + task.getDescription());

			deployment = new ExtensionDeployment();

			// CommonDatabase and Extension are parsed straight to integers. A non-numeric value
			// throws NumberFormatException and ends in the catch.
			TaskProperty prop = TaskUtil.findTaskProperty(task, "CommonDatabase");
			String value = prop.getValue();
			final Integer commonDatabaseId = Integer.valueOf(value);

			prop = TaskUtil.findTaskProperty(task, "Extension");
			value = prop.getValue();
			final Integer extensionId = Integer.valueOf(value);

			// Validation runs before any entity is loaded or transaction opened, so a rejection
			// leaves the BO database untouched.
			extensionDeploymentProvider.validateDeployment(extensionId, commonDatabaseId);

			CommonDB commonDatabase = getBOEntityManager().getReference(CommonDB.class, commonDatabaseId);
			Extension extension = getBOEntityManager().getReference(Extension.class, extensionId);

			deployment.setExtension(extension);
			deployment.setCommonDatabase(commonDatabase);

			// Properties is optional, and an absent property gives an empty list. A JSON array of
			// two Property entries yields two DeploymentProperty rows, each linked back to the
			// deployment. JSON that parses to null also leaves the list empty.
			prop = TaskUtil.findTaskProperty(task, "Properties");
			if (prop != null) {
				value = prop.getValue();
				final List<Property> properties = JSONUtils.fromJson(value, new TypeToken<List<Property>>() {
				}.getType());
				List<DeploymentProperty> deploymentProperties = new ArrayList<>();
				deployment.setProperties(deploymentProperties);
				if (properties != null) {
					for (Property property : properties) {
						DeploymentProperty dp = new DeploymentProperty();
						dp.setDeployment(deployment);
						dp.setName(property.getName());
						dp.setValue(property.getValue());
						deploymentProperties.add(dp);
					}
				}
			} else {
				deployment.setProperties(new ArrayList<DeploymentProperty>());
			}

			beginBOTransaction();
			// LIGHT_WEIGHT_MV extensions skip the duplicate lookup and are simply persisted.
			if (deployment.getExtension().getExtensionType() != ExtensionType.LIGHT_WEIGHT_MV) {
				// Matching by vendor and name rather than by id makes an earlier version of the
				// same extension on the same database count as the existing deployment.
				TypedQuery<ExtensionDeployment> query = getBOEntityManager()
						.createQuery(
								"select ed from ExtensionDeployment ed where ed.extension.vendor = :vendor and ed.extension.name = :name and ed.commonDatabase = :commonDatabase",
								ExtensionDeployment.class);
				Extension deployingExtension = deployment.getExtension();
				query.setParameter("vendor", deployingExtension.getVendor());
				query.setParameter("name", deployingExtension.getName());
				query.setParameter("commonDatabase", deployment.getCommonDatabase());
				List<ExtensionDeployment> deployments = query.getResultList();
				if (!deployments.isEmpty()) {
					// Only the first match is examined.
					ExtensionDeployment ed = deployments.get(0);
					// A deployment still assigned to tenants blocks replacement with error 9059.
					if (!ed.getAssignments().isEmpty()) {
						throw new ODataServiceException(9059, "Upgrade is not possible; extension is assigned to one or more tenants");
					} else {
						ExtensionDeploymentService deploymentService = WebContext.getBeanFactory().getBean(
								ExtensionDeploymentService.class);
						// Any in-progress or failed status aborts with its own error code, from
						// 9066 to 9071. The exception reaches the catch, which rolls back the
						// transaction.
						ExtensionStatus status = deploymentService.getStatus(ed);
						if (status == ExtensionStatus.INSTALLING) {
							throw new ODataServiceException(9066);
						} else if (status == ExtensionStatus.UPGRADING) {
							throw new ODataServiceException(9067);
						} else if (status == ExtensionStatus.UNINSTALLING) {
							throw new ODataServiceException(9068);
						} else if (status == ExtensionStatus.INSTALLATION_FAILED) {
							throw new ODataServiceException(9069);
						} else if (status == ExtensionStatus.UPGRADE_FAILED) {
							throw new ODataServiceException(9070);
						} else if (status == ExtensionStatus.UNINSTALLATION_FAILED) {
							throw new ODataServiceException(9071);
						}
						// The old deployment is removed in the same transaction that persists the
						// new one. It keeps TO_INSTALL if the old one was still waiting to
						// install; any other status reaching here gives TO_UPGRADE.
						getBOEntityManager().remove(ed);
						if (status == ExtensionStatus.TO_INSTALL) {
							deployment.setStatus(ExtensionStatus.TO_INSTALL.VALUE);
						} else {
							deployment.setStatus(ExtensionStatus.TO_UPGRADE.VALUE);
						}
					}
				}
				getBOEntityManager().persist(deployment);
				if (!deployments.isEmpty()) {
					// Called only when a previous deployment was found, and it receives the whole
					// result list.
					extensionDeploymentProvider.deploy(deployment, deployments);
				}
			} else {
				getBOEntityManager().persist(deployment);
			}
			commitBOTransaction();

			beginTaskTransaction();

			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			getTaskEntityManager().merge(task);

			commitTaskTransaction();

			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
		} catch (Throwable e) {
			// An injected BO manager's transaction belongs to the code that set it.
			if (!isInBOTransaction() && getBOEntityManager().getTransaction().isActive()) {
				// Undoes both the removal of the old deployment and the persist of the new one, so
				// a failed upgrade leaves the previous deployment as it was.
				getBOEntityManager().getTransaction().rollback();
			}
			EntityManager em = getTaskEntityManager();
			Task task = em.find(Task.class, getTaskId());

			// The error is saved on the task in its own task transaction, independent of the
			// rolled-back BO work.
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();

			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
		}
	}

}
