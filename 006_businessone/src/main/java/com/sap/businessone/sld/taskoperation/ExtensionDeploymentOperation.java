/*
 * Deploys an extension to a common database as a task, using the CommonDatabase, Extension and
 * optional Properties task properties. After ExtensionManager validation it builds a new
 * ExtensionDeployment. Within one BO transaction it then replaces an earlier deployment with the
 * same vendor and name (except for LIGHT_WEIGHT_MV extensions), carries a status over, and moves
 * that deployment's installations to upgrade or installed. Next the XApp service is notified and
 * the BO transaction commits. Only after that is the task marked successful in a separate task
 * transaction. On any failure, a BO transaction this operation owns is rolled back and the error
 * is recorded on the task.
 */
package com.sap.businessone.sld.taskoperation;

import com.google.gson.reflect.TypeToken;
import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.businesslogic.ExtensionDeploymentService;
import com.sap.businessone.sld.businesslogic.ExtensionManager;
import com.sap.businessone.sld.businessmodel.Property;
import com.sap.businessone.sld.constants.ExtensionStatus;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.DeploymentProperty;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionInstallation;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.JSONUtils;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.xapp.XAppService;
import com.sap.businessone.sld.xapp.XAppServiceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionDeploymentOperation extends TaskOperation {
	
	private final Logger logger = LoggerFactory.getLogger(ExtensionDeploymentOperation.class);
	private ExtensionManager extensionManager = WebContext.getBeanFactory().getBean(ExtensionManager.class);
	/**
	 * Created directly rather than from the bean factory. It is called inside the open BO
	 * transaction and is given this operation.
	 */
	private XAppService xappService = new XAppServiceImpl();
	
	@Override
	public void execute() {
		ExtensionDeployment deployment = null;
		try {
			Task task = getTaskEntityManager().find(Task.class, getTaskId());
			task.setStartTime(new Date());
			
			logger.info("Executing: " + task.getDescription());
			
			deployment = new ExtensionDeployment();
			// CommonDatabase and Extension are required. If either is absent, prop is null and the
			// dereference throws, which the catch block records as a task failure.
			TaskProperty prop =  TaskUtil.findTaskProperty(task, "CommonDatabase");
			String value = prop.getValue();
			Integer commonDatabaseId = Integer.valueOf(value);
			
			prop =  TaskUtil.findTaskProperty(task, "Extension");
			value = prop.getValue();
			Integer extensionId = Integer.valueOf(value);
			
			// Validation runs before any BO transaction is opened, so a rejection leaves nothing
			// to roll back.
			this.extensionManager.validateDeployment(extensionId.toString(), commonDatabaseId.intValue());
			
			// getReference returns proxies without loading rows. A missing row therefore surfaces
			// only when state is first read (getExtensionType below) or at flush.
			CommonDB commonDatabase = getBOEntityManager().getReference(CommonDB.class,commonDatabaseId);
			Extension extension = getBOEntityManager().getReference(Extension.class,extensionId);
			
			deployment.setExtension(extension);
			deployment.setCommonDatabase(commonDatabase);
			
			// Properties are optional. Absent gives an empty list, and so does a JSON value that
			// parses to null. A JSON list with two entries yields two DeploymentProperty objects.
			prop =  TaskUtil.findTaskProperty(task, "Properties");
			if (prop == null) {
				deployment.setProperties(new ArrayList<DeploymentProperty>());
			} else {
				value = prop.getValue();
				List<Property> properties = JSONUtils.fromJson(value, new TypeToken<List<Property>>(){}.getType());
				List<DeploymentProperty> deploymentProperties = new ArrayList<DeploymentProperty>();
				deployment.setProperties(deploymentProperties);
				if (properties != null) {
					for (Property property : properties) {
						DeploymentProperty dp = new DeploymentProperty();
						// The back reference ties each property to the new deployment so they are
						// stored together with it.
						dp.setDeployment(deployment);
						dp.setName(property.getName());
						dp.setValue(property.getValue());
						deploymentProperties.add(dp);
					}
				}
			}
			
			// Everything up to commitBOTransaction is one unit: removing the old deployment,
			// persisting the new one, updating installations and the XApp hook.
			beginBOTransaction();
		
			// LIGHT_WEIGHT_MV extensions skip the lookup of an earlier deployment and are
			// persisted as they are.
			if(deployment.getExtension().getExtensionType() != ExtensionType.LIGHT_WEIGHT_MV){
				// Matching is by vendor and name, not by id, so another Extension row with the
				// same vendor and name on this common database counts as the existing deployment.
				TypedQuery<ExtensionDeployment> query = getBOEntityManager().createQuery("select ed from ExtensionDeployment ed where ed.extension.vendor = :vendor and ed.extension.name = :name and ed.commonDatabase = :commonDatabase",ExtensionDeployment.class);
				Extension deployingExtension = deployment.getExtension();
				query.setParameter("vendor", deployingExtension.getVendor());
				query.setParameter("name", deployingExtension.getName());
				query.setParameter("commonDatabase", deployment.getCommonDatabase());
				
				List<ExtensionDeployment> deployments = query.getResultList();
				if (!deployments.isEmpty()) {
					// Only the first match is checked and replaced, and getResultList gives no
					// defined order.
					ExtensionDeployment ed = deployments.get(0);
					
					// Replacement is refused (9059) while the old deployment still has
					// assignments.
					if (!ed.getAssignments().isEmpty()) {
						throw new ODataServiceException(9059);
					}
					
					ExtensionDeploymentService deploymentService = WebContext.getBeanFactory().getBean(ExtensionDeploymentService.class);
					// Each in-progress or failed state has its own code from 9066 to 9071. Any
					// other status lets the replacement go ahead.
					ExtensionStatus status = deploymentService.getStatus(ed);
					
					if (status == ExtensionStatus.INSTALLING) {
						throw new ODataServiceException(9066);
					}
					
					if (status == ExtensionStatus.UPGRADING) {
						throw new ODataServiceException(9067);
					}
					
					if (status == ExtensionStatus.UNINSTALLING) {
						throw new ODataServiceException(9068);
					}
					
					if (status == ExtensionStatus.INSTALLATION_FAILED) {
						throw new ODataServiceException(9069);
					}
					
					if (status == ExtensionStatus.UPGRADE_FAILED) {
						throw new ODataServiceException(9070);
					}
					
					if (status == ExtensionStatus.UNINSTALLATION_FAILED) {
						throw new ODataServiceException(9071);
					}
					
					// The new status is derived from the old one. For non-XAPP types, TO_INSTALL
					// stays TO_INSTALL and anything else, such as INSTALLED, becomes TO_UPGRADE.
					// XAPP always becomes INSTALLED. With no earlier deployment, no status is set
					// here.
					getBOEntityManager().remove(ed);
					
					if(deployment.getExtension().getExtensionType() != ExtensionType.XAPP ){
						if (status == ExtensionStatus.TO_INSTALL) {
							deployment.setStatus(ExtensionStatus.TO_INSTALL.VALUE);
						} else {
							deployment.setStatus(ExtensionStatus.TO_UPGRADE.VALUE);
						}
					}else{
						deployment.setStatus(ExtensionStatus.INSTALLED.VALUE);
					}
				}
				
				getBOEntityManager().persist(deployment);
			
				// Installations are looked up by the replaced deployment. ADD_ON types leave them
				// untouched. For non-XAPP types each installation not in TO_INSTALL becomes
				// TO_UPGRADE, and for XAPP types every installation becomes INSTALLED.
				if (!deployments.isEmpty()) {
					TypedQuery<ExtensionInstallation> instsQuery = getBOEntityManager().createQuery("select ei from ExtensionInstallation ei where ei.extensionDeployment = :deployment",ExtensionInstallation.class);
					instsQuery.setParameter("deployment", deployments.get(0));
					List<ExtensionInstallation> installations = instsQuery.getResultList();
					
					if (installations != null && deployment.getExtension().getExtensionType() != ExtensionType.ADD_ON) {
						for (ExtensionInstallation ei : installations) {
							if(deployment.getExtension().getExtensionType() != ExtensionType.XAPP ){
								ExtensionStatus installationStatus = ExtensionStatus.parse(ei.getStatus());
								if (installationStatus != ExtensionStatus.TO_INSTALL) {
									ei.setStatus(ExtensionStatus.TO_UPGRADE.VALUE);
									getBOEntityManager().merge(ei);
								}
							}else{
								ei.setStatus(ExtensionStatus.INSTALLED.VALUE);
								getBOEntityManager().merge(ei);
							}
						}
					}
				}
			}else{
				getBOEntityManager().persist(deployment);
			}
			
			// Called before the BO commit, so an exception here reaches the catch block with the
			// deployment changes still uncommitted.
			this.xappService.onExtensionDeployed(extension, deployment, this);
			
			commitBOTransaction();
			
			// The task record is updated only after the BO work has been committed.
			beginTaskTransaction();
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			getTaskEntityManager().merge(task);
			commitTaskTransaction();
			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(),null, null);
		} catch (Throwable e) {
			// An injected BO manager's transaction belongs to the code that set it.
			if (!isInBOTransaction() && getBOEntityManager().getTransaction().isActive()) {
				getBOEntityManager().getTransaction().rollback();
			}
			// The task is loaded again because the variable from the try block is out of scope
			// here.
			EntityManager em = getTaskEntityManager();
			Task task = em.find(Task.class, getTaskId());
			beginTaskTransaction();
			// The failure is recorded on the task and in the event log, and the Throwable is not
			// rethrown.
			String message = TaskUtil.logError(e, task);
			logger.error(LogUtils.getCurMethod() + "execute ExtensionDeploymentOperation task failed", e);
			commitTaskTransaction();
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(),message, null);
		}
	}
	
}
