/*
 * Exports the configuration of each component attached to a service unit: its integration server,
 * mailer and license server when assigned, and the extension of each deployment on its common
 * database. The service unit and an optional tenant come from task properties, and a tenant
 * switches the export type from service-unit to tenant configuration. Every export gets the same
 * data map, which carries the root task's id as TransactionID and, when present, the tenant id.
 * Success or failure is written to the task in a task transaction and then sent to the event log.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.components.config.Component;
import com.sap.businessone.sld.components.config.ConfigurationManagerFactory;
import com.sap.businessone.sld.components.config.ConfigurationType;
import com.sap.businessone.sld.model.B1iServer;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.MailerService;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportConfigurations extends TaskOperation {
	private static final Logger logger = LoggerFactory.getLogger(ExportConfigurations.class);
	
	/**
	 * Resolved once in the constructor from the bean factory, then asked for one configuration
	 * manager per component kind.
	 */
	private ConfigurationManagerFactory configManagerFactory;
	
	public ExportConfigurations() {
		configManagerFactory = WebContext.getBeanFactory().getBean(ConfigurationManagerFactory.class);
	}
	
	@Override
	public void execute() {
		logger.info("execute ExportConfigurations task.");
		
		EntityManager em = getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());
		task.setStartTime(new Date());
		
		try {
			// Follows parent links to the topmost task. For example, task 7 with parent 5, whose
			// parent 2 has no parent, yields TransactionID "2", so every subtask of one root
			// exports under the same id.
			Task rootTask = task;
			Task temp = task.getParentTask();
			while (temp != null) {
				rootTask = temp;
				temp = temp.getParentTask();
			}
			Map<String, String> data = new HashMap<String, String>();
			data.put("TransactionID", String.valueOf(rootTask.getId()));
			// Default export type, replaced by TenantConfig only when a TenantID property is
			// present.
			ConfigurationType type = ConfigurationType.ServiceUnitConfig;

			// ServiceUnitID is required: absent gives 8112, an unknown id gives 8113, and a
			// non-numeric value throws NumberFormatException, which the catch block below records
			// like any other failure.
			TaskProperty tp = TaskUtil.findTaskProperty(task, "ServiceUnitID");
			if (tp == null) {
				logger.error("No ServiceUnitID property");
				throw new ODataServiceException(8112);
			}
			int serviceUnitId = Integer.parseInt(tp.getValue());
			SUnit sunit = getBOEntityManager().find(SUnit.class, serviceUnitId);
			if (sunit == null) {
				logger.error("SUnit " + serviceUnitId + " does not exist.");
				throw new ODataServiceException(8113);
			}
			
			// TenantID is optional. Absent keeps the service-unit export, while present but
			// unknown fails with 3009.
			tp = TaskUtil.findTaskProperty(task, "TenantID");
			if (tp != null) {
				int tenantId = Integer.parseInt(tp.getValue());
				Tenant tenant = getBOEntityManager().find(Tenant.class, tenantId);
				if (tenant == null) {
					logger.error("Tenant " + tenantId + " does not exist.");
					throw new ODataServiceException(3009, tenantId);
				}
				type = ConfigurationType.TenantConfig;
				data.put("TenantID", String.valueOf(tenantId));
			}
			
			// Exports run in this order: integration, mailer, license, extensions. An exception
			// from any of them skips the rest and goes to the catch block, and exports that
			// already ran are not reverted here.
			B1iServer b1i = sunit.getB1iServer();
			if (b1i != null) {
				configManagerFactory.getConfigurationManager(Component.IntegrationComponent).exportConfig(Component.IntegrationComponent, b1i.getId(), type, data);
			}
			
			MailerService mailer =  sunit.getMailerService();
			if (mailer != null) {
				configManagerFactory.getConfigurationManager(Component.Mailer).exportConfig(Component.Mailer, mailer.getId(), type, data);
			}
			
			LicenseServer license = sunit.getLicenseServer();
			if (license != null) {
				configManagerFactory.getConfigurationManager(Component.LicenseServer).exportConfig(Component.LicenseServer, license.getId(), type, data);
			}
			
			// One export per deployment, keyed by the deployed extension's id.
			List<ExtensionDeployment> extDeploys = sunit.getCommonDB().getExtensionDeployments();
			for (ExtensionDeployment extDeploy : extDeploys) {
				Extension ext = extDeploy.getExtension();
				configManagerFactory.getConfigurationManager(Component.Extension).exportConfig(Component.Extension, ext.getId(), type, data);
			}
			
			// The task is marked successful only after every export call has returned.
			beginTaskTransaction();
			task.setErrorCode("0");
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			commitTaskTransaction();
			
			logger.info("execute ExportConfigurations task successful.");
			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
		} catch(Throwable e) {
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();
			logger.error(LogUtils.getCurMethod() + "execute ExportConfigurations task failed", e);
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
		}
	}
}
