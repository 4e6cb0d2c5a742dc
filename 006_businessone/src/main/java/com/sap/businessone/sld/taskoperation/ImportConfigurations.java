/*
 * Imports component configuration into a target service unit, using configuration exported from an
 * original service unit, and coordinates with other tasks through properties on the root task. It
 * finds the root task by walking parent links, then checks the ServiceUnitID and
 * OriginalServiceUnitID properties and an optional TenantID property. Next it waits for the source
 * export of each component, starts an import for each target component that has export data, and
 * waits for a "__DONE" flag from each import it started. Missing data, timeouts and results other
 * than "Success" only produce warnings. Any throwable is recorded on the task as a failure.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.JPASession;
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
import com.sap.businessone.sld.utils.EventLogger.Level;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportConfigurations extends TaskOperation {

	private static final Logger logger = LoggerFactory.getLogger(ImportConfigurations.class);
	private ConfigurationManagerFactory configManagerFactory = WebContext.getBeanFactory().getBean(ConfigurationManagerFactory.class);
	/**
	 * Topmost ancestor of the executing task, set in execute before any waitTaskProperty call;
	 * export data and completion flags are read from its properties, keyed by component name plus
	 * id.
	 */
	private Task rootTask;

	@Override
	public void execute() {
		logger.info("execute ImportConfigurations task.");

		EntityManager em = getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());

		task.setStartTime(new Date());

		// Walks parent links to the top: task 7 whose parent is 5, whose parent is 2 with no
		// parent, gives rootTask 2, and "2" becomes the TransactionID passed to every import.
		rootTask = task;
		Task temp = task.getParentTask();
		while (temp != null) {
			rootTask = temp;
			temp = temp.getParentTask();
		}

		try {
			Map<String, String> data = new HashMap<>();
			data.put("TransactionID", String.valueOf(rootTask.getId()));
			// Service-unit level is the default; it switches to tenant level only when a TenantID
			// property is present and that tenant exists.
			ConfigurationType type = ConfigurationType.ServiceUnitConfig;

			TaskProperty tp = TaskUtil.findTaskProperty(task, "ServiceUnitID");
			if (tp == null) {
				logger.error("No ServiceUnitID property");
				throw new ODataServiceException(8112);
			}
			// A non-numeric value throws NumberFormatException, which the Throwable handler
			// records as a task failure.
			int serviceUnitId = Integer.parseInt(tp.getValue());
			SUnit sunit = getBOEntityManager().find(SUnit.class, serviceUnitId);
			if (sunit == null) {
				logger.error("SUnit " + serviceUnitId + " does not exist.");
				throw new ODataServiceException(8113);
			}
			
			tp = TaskUtil.findTaskProperty(task, "OriginalServiceUnitID");
			if (tp == null) {
				logger.error("No ServiceUnitID property");
				throw new ODataServiceException(8112);
			}
			int orgServiceUnitId = Integer.parseInt(tp.getValue());
			SUnit orgSunit = getBOEntityManager().find(SUnit.class, orgServiceUnitId);
			if (orgSunit == null) {
				logger.error("SUnit " + orgServiceUnitId + " does not exist.");
				throw new ODataServiceException(8113);
			}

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
			
			// wait for exports, make sure that source export has been done.
			B1iServer b1i = orgSunit.getB1iServer();
			if (b1i != null) {
				// The key is the enum name followed by the id, so an IntegrationComponent with id
				// 3 gives "IntegrationComponent3". The same key is looked up on rootTask below to
				// fetch the exported configuration.
				String key = Component.IntegrationComponent.name() + b1i.getId();
				waitTaskProperty(key, configManagerFactory.getExportTimeout(Component.IntegrationComponent));
			}

			// A target component read as null here is never imported, and no completion flag is
			// awaited for it.
			B1iServer newb1i = sunit.getB1iServer();

			MailerService mailer = orgSunit.getMailerService();
			if (mailer != null) {
				String key = Component.Mailer.name() + mailer.getId();
				waitTaskProperty(key, configManagerFactory.getExportTimeout(Component.Mailer));
			}

			MailerService newmailer = sunit.getMailerService();

			LicenseServer license = orgSunit.getLicenseServer();
			if (license != null) {
				String key = Component.LicenseServer.name() + license.getId();
				waitTaskProperty(key, configManagerFactory.getExportTimeout(Component.LicenseServer));
			}

			LicenseServer newlicense = sunit.getLicenseServer();

			// Waits on every extension deployed on the source common DB, each with the extension
			// export timeout, so the total wait grows with the number of extensions.
			List<ExtensionDeployment> extDeploys = orgSunit.getCommonDB().getExtensionDeployments();
			for (ExtensionDeployment extDeploy : extDeploys) {
				Extension ext = extDeploy.getExtension();
				String key = Component.Extension.name() + ext.getId();
				waitTaskProperty(key, configManagerFactory.getExportTimeout(Component.Extension));
			}

			List<ExtensionDeployment> newextDeploys = sunit.getCommonDB().getExtensionDeployments();

			if (newb1i != null) {
				// the original service unit may have no such component, so there is no export data
				String key = b1i == null ? null : Component.IntegrationComponent.name() + b1i.getId();
				tp = key == null ? null : TaskUtil.findTaskProperty(rootTask, key);
				if (tp == null) {
					EventLogger.logEventDetail(Level.Warn, getEventId(), task.getDescription(), "no IntegrationComponent export configuration data", null);
					newb1i = null;
				} else {
					// One data map is shared by all imports. Configuration is overwritten for each
					// component, while TransactionID and the optional TenantID stay the same.
					data.put("Configuration", tp.getValue());
					configManagerFactory.getConfigurationManager(Component.IntegrationComponent).importConfig(Component.IntegrationComponent, newb1i.getId(), type, data);

				}
			}

			if (newmailer != null) {
				String key = mailer == null ? null : Component.Mailer.name() + mailer.getId();
				tp = key == null ? null : TaskUtil.findTaskProperty(rootTask, key);
				if (tp == null) {
					EventLogger.logEventDetail(Level.Warn, getEventId(), task.getDescription(), "no Mailer export configuration data", null);
					newmailer = null;
				} else {
					data.put("Configuration", tp.getValue());
					configManagerFactory.getConfigurationManager(Component.Mailer).importConfig(Component.Mailer, newmailer.getId(), type, data);
				}
			}

			if (newlicense != null) {
				String key = license == null ? null : Component.LicenseServer.name() + license.getId();
				tp = key == null ? null : TaskUtil.findTaskProperty(rootTask, key);
				if (tp == null) {
					EventLogger.logEventDetail(Level.Warn, getEventId(), task.getDescription(), "no LicenseServer export configuration data", null);
					newlicense = null;
				} else {
					data.put("Configuration", tp.getValue());
					configManagerFactory.getConfigurationManager(Component.LicenseServer).importConfig(Component.LicenseServer, newlicense.getId(), type, data);
				}
			}

			// Holds only the extensions whose import was actually started, so the completion loop
			// below waits on those alone.
			List<Extension> imported = new ArrayList<>();
			for (ExtensionDeployment extDeploy : newextDeploys) {
				Extension ext = extDeploy.getExtension();
				// Unlike the other components, this key is built from the target deployment's
				// extension id. Export data is found only if the source exported the same
				// extension id.
				String key = Component.Extension.name() + ext.getId();
				tp = TaskUtil.findTaskProperty(rootTask, key);
				if (tp == null) {
					EventLogger.logEventDetail(Level.Warn, getEventId(), task.getDescription(), "no Extension " + ext.getId() + " export configuration data", null);

				} else {
					data.put("Configuration", tp.getValue());
					configManagerFactory.getConfigurationManager(Component.Extension).importConfig(Component.Extension, ext.getId(), type, data);
					imported.add(ext);
				}
			}

			if (newb1i != null) {
				// The completion flag appends "__DONE" to the target component key, e.g.
				// "IntegrationComponent5__DONE". A flag still absent after the wait counts as a
				// timeout, and any value other than "Success" is logged as the import result.
				String key = Component.IntegrationComponent.name() + newb1i.getId() + "__DONE";
				waitTaskProperty(key, configManagerFactory.getImportTimeout(Component.IntegrationComponent));

				tp = TaskUtil.findTaskProperty(rootTask, key);
				if (tp == null) {
					EventLogger.logEventDetail(Level.Warn, getEventId(), task.getDescription(), "import IntegrationComponent configuration timeout", null);
				} else {
					if (!"Success".equals(tp.getValue())) {
						EventLogger.logEventDetail(Level.Warn, getEventId(), task.getDescription(), "import IntegrationComponent configuration result: " + tp.getValue(), null);
					}
				}
			}

			if (newmailer != null) {
				String key = Component.Mailer.name() + newmailer.getId() + "__DONE";
				waitTaskProperty(key, configManagerFactory.getImportTimeout(Component.Mailer));
				tp = TaskUtil.findTaskProperty(rootTask, key);
				if (tp == null) {
					EventLogger.logEventDetail(Level.Warn, getEventId(), task.getDescription(), "import Mailer configuration timeout", null);
				} else {
					if (!"Success".equals(tp.getValue())) {
						EventLogger.logEventDetail(Level.Warn, getEventId(), task.getDescription(), "import Mailer configuration result: " + tp.getValue(), null);
					}
				}
			}

			if (newlicense != null) {
				String key = Component.LicenseServer.name() + newlicense.getId() + "__DONE";
				waitTaskProperty(key, configManagerFactory.getImportTimeout(Component.LicenseServer));
				tp = TaskUtil.findTaskProperty(rootTask, key);
				if (tp == null) {
					EventLogger.logEventDetail(Level.Warn, getEventId(), task.getDescription(), "import LicenseServer configuration timeout", null);
				} else {
					if (!"Success".equals(tp.getValue())) {
						EventLogger.logEventDetail(Level.Warn, getEventId(), task.getDescription(), "import LicenseServer configuration result: " + tp.getValue(), null);
					}
				}
			}

			for (Extension ext : imported) {
				String key = Component.Extension.name() + ext.getId() + "__DONE";
				waitTaskProperty(key, configManagerFactory.getImportTimeout(Component.Extension));

				tp = TaskUtil.findTaskProperty(rootTask, key);
				if (tp == null) {
					EventLogger.logEventDetail(Level.Warn, getEventId(), task.getDescription(), "import Extension " + ext.getId() + " configuration timeout", null);
				} else {
					if (!"Success".equals(tp.getValue())) {
						EventLogger.logEventDetail(Level.Warn, getEventId(), task.getDescription(), "import Extension " + ext.getId() + " configuration result: " + tp.getValue(), null);
					}
				}
			}

			// This runs even when some imports timed out or reported failure, because those cases
			// only log warnings; the task is still marked Successful with error code "0".
			beginTaskTransaction();
			task.setErrorCode("0");
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			commitTaskTransaction();

			logger.info("execute ImportConfigurations task successful.");
			EventLogger.logEventDetail(Level.Info, getEventId(), task.getDescription(), null, null);

		} catch (Throwable e) {

			// Validation failures, parse errors and import exceptions all land here.
			// TaskUtil.logError records the error on the task inside a task transaction and
			// returns the message used for the event log.
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();

			logger.error(LogUtils.getCurMethod() + "execute ImportConfigurations task failed::", e);
			EventLogger.logEventDetail(Level.Error, getEventId(), task.getDescription(), message, null);
		}
	}

	/**
	 * Returns at once if rootTask already has the property. Otherwise a thread polls for it and
	 * the caller blocks for at most timeout ms. Nothing is returned, so callers must look the
	 * property up again.
	 */
	private void waitTaskProperty(final String key, final long timeout) {
		// Lock shared by the caller and the polling thread; the poller notifies on it once the
		// property appears.
		final Object sync = new Object();

		TaskProperty tp = TaskUtil.findTaskProperty(rootTask, key);
		if (tp == null) {
			// Only the id is passed to the thread, which loads its own Task through
			// JPASession.currentEntityManager() instead of using rootTask.
			final int id = rootTask.getId();
			Thread thread = new Thread() {
				@Override
				public void run() {
					Task t = JPASession.currentEntityManager().find(Task.class, id);
					TaskProperty tp = TaskUtil.findTaskProperty(t, key);
					long start = System.currentTimeMillis();
					while (tp == null) {
						try {
							Thread.sleep(5000);
							// The timeout is checked only after each 5-second sleep, so the poller
							// may run up to 5 s past it. On timeout it returns without notifying,
							// and the caller relies on its own wait(timeout).
							if (System.currentTimeMillis() - start > timeout)
								return;
						} catch (InterruptedException e) {
							logger.error(LogUtils.getCurMethod() + "thread sleep interrupted::", e);
						}
						JPASession.currentEntityManager().refresh(t);
						tp = TaskUtil.findTaskProperty(t, key);
					}
					synchronized (sync) {
						sync.notify();
					}
				}
			};
			thread.start();
			synchronized (sync) {
				try {
					// Resumes on notify or after timeout ms, whichever comes first.
					sync.wait(timeout);
				} catch (InterruptedException e) {
					logger.error(LogUtils.getCurMethod() + "sync wait interrupted::", e);
				}
			}
			// refresh
			JPASession.currentEntityManager().refresh(rootTask);
		}
	}

}
