/*
 * Pushes tenant data into a company database: its users' role flags, license information and
 * shared folder path. It resolves the CompanyDB from the CompanyDBID property. The tenant comes
 * from TenantID or, when that property is absent, from the first tenant bound to the company
 * database. The sync steps run in a fixed order through CompanyDBOperationHelper, and each step
 * runs only if the earlier ones succeeded. A step that returns false marks the task Failed with a
 * step-specific message. An exception is recorded instead through TaskUtil.logError.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.SBOSharedFolderUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncDataToCompanyDB extends TaskOperation {
	private static final Logger logger = LoggerFactory.getLogger(SyncDataToCompanyDB.class);

	private CompanyDBOperationHelper companyhelper = WebContext.getBeanFactory().getBean(CompanyDBOperationHelper.class);

	@Override
	public void execute() {
		logger.info("execute SyncDataToCompanyDB task.");
		EntityManager em = getTaskEntityManager();

		Task task = em.find(Task.class, getTaskId());
		task.setStartTime(new Date());
		try {
			TaskProperty tp = TaskUtil.findTaskProperty(task, "CompanyDBID");
			if (tp == null) {
				logger.error("No CompanyDBID property");
				throw new ODataServiceException(8122);
			}

			// A non-numeric value throws NumberFormatException, which the catch records on the
			// task.
			int companyDBId = Integer.parseInt(tp.getValue());

			CompanyDB companyDB = getBOEntityManager().find(CompanyDB.class, companyDBId);
			if (companyDB == null) {
				logger.error("CompanyDB " + companyDBId + " does not exist.");
				throw new ODataServiceException(2002);
			}

			Tenant tenant = null;
			tp = TaskUtil.findTaskProperty(task, "TenantID");
			if (tp == null) {
				// The query has no ORDER BY, so when several tenants share this company database
				// the one taken depends on the order the database returns them in.
				List<Tenant> tenants = getBOEntityManager().createQuery("select tenant from Tenant tenant where tenant.companyDB.id = :id", Tenant.class).setParameter("id", companyDBId).getResultList();
				if (tenants == null || tenants.isEmpty()) {
					logger.error("Tenant with CompanyDB " + companyDBId + " does not exist.");
					throw new ODataServiceException(8201, new Object[] { companyDBId });
				}
				tenant = tenants.get(0);
			} else {
				int tenantId = Integer.parseInt(tp.getValue());
				tenant = getBOEntityManager().find(Tenant.class, tenantId);
				if (tenant == null) {
					logger.error("tenant " + tenantId + " does not exist.");
					throw new ODataServiceException(8005, new Object[] { tenantId });
				}
			}

			// Every user binding attached to this company database is synced, whichever tenant was
			// chosen.
			List<B1UserBinding> b1users = getBOEntityManager().createQuery("select b1user from B1UserBinding b1user where b1user.companydb.id = :id", B1UserBinding.class).setParameter("id", companyDBId).getResultList();

			// The copies carry only the user name and the two role flags, so the persistent
			// bindings are never modified by this method.
			List<B1UserBinding> tmpb1users = new ArrayList<B1UserBinding>();
			if (b1users != null && !b1users.isEmpty()) {
				for (B1UserBinding b1user : b1users) {
					B1UserBinding tmpb1user = new B1UserBinding();
					String b1Username = b1user.getB1UserName();
					tmpb1user.setB1UserName(b1Username);
					// Each user's flags come from a task property named after that user. Without
					// such a property the user is sent as neither super nor power user.
					tp = TaskUtil.findTaskProperty(task, b1Username);
					if (tp == null) {
						tmpb1user.setIsSuperUser(false);
						tmpb1user.setIsPowerUser(false);
					} else {
						// property value has the form "<isSuperUser>_<isPowerUser>"
						int index = tp.getValue().indexOf("_");
						// For "true_false", index is 4, giving super user true and power user
						// false. Boolean.parseBoolean treats anything other than "true" in any
						// case as false. A value without "_" gives index -1, so substring throws
						// and the catch handles it.
						tmpb1user.setIsSuperUser(Boolean.parseBoolean(tp.getValue().substring(0, index)));
						tmpb1user.setIsPowerUser(Boolean.parseBoolean(tp.getValue().substring(index + 1)));
					}
					tmpb1users.add(tmpb1user);
				}
			}

			// failed and error carry the first failing step forward, so each later guarded step is
			// skipped and error keeps that step's message.
			String error = null;
			boolean failed = false;
			if (!companyhelper.syncUsersTo(companyDB, tmpb1users)) {
				failed = true;
				error = "Synchronization of user information with company database failed";
			}

			if (!failed) {
				// With an installation number, a Trial tenant sends "-1" and any other tenant
				// sends the number. Without one, only a Trial tenant sends "-1", and other tenants
				// skip the license step without failing.
				if (StringUtils.isNotBlank(tenant.getCustomer().getInstallationNumber())) {
					if (!companyhelper.syncLicenseTo(companyDB, tenant.getPurpose().equals("Trial") ? "-1" : tenant.getCustomer().getInstallationNumber())) {
						failed = true;
						error = "Synchronization of license information with company database failed";
					}
				} else {
					if (tenant.getPurpose().equals("Trial") && !companyhelper.syncLicenseTo(companyDB, "-1")) {
						failed = true;
						error = "Synchronization of license information with company database failed";
					}
				}
			}

			if (!failed) {
				// The shared folder is sent as the full path that SBOSharedFolderUtil resolves
				// from the tenant's shared folder.
				if (!companyhelper.syncSBOSharedFolderTo(companyDB, SBOSharedFolderUtil.getFullPath(getBOEntityManager(), tenant.getB1SharedFolder()))) {
					failed = true;
					error = "Synchronization of shared folder information with company database failed";
				}
			}

			if (!failed) {
				tp = TaskUtil.findTaskProperty(task, "CompanyDBAlreadyExists");
				// When CompanyDBAlreadyExists is "true" in any case, the company name stored on
				// the CompanyDB is written back to the database. Its result is not checked, so it
				// cannot mark the task failed.
				if (tp != null && tp.getValue().equalsIgnoreCase("true")) {
					companyhelper.setCompanyName(companyDB, companyDB.getCompanyName());
				}
			}

			if (failed) {
				// The failure path sets status and description but leaves the error code and
				// progress unset, unlike the success path.
				beginTaskTransaction();
				task.setEndTime(new Date());
				task.setStatus("Failed");
				task.setResultDescription(error);
				commitTaskTransaction();

				logger.info("execute SyncDataToCompanyDB task failed.");
				EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), task.getResultDescription(), null);
			} else {
				beginTaskTransaction();
				task.setErrorCode("0");
				task.setEndTime(new Date());
				task.setProgressPercentage(100);
				task.setStatus("Successful");
				commitTaskTransaction();

				logger.info("execute SyncDataToCompanyDB task successful.");
				EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
			}

		} catch (Throwable e) {
			// Exceptions from lookups, parsing or the helper end up here, and TaskUtil.logError
			// records them on the task inside a transaction.
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();

			logger.error(LogUtils.getCurMethod() + "executing SyncDataToCompanyDB task failed::", e);
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
		}
	}

}
