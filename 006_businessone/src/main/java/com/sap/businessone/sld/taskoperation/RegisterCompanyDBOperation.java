/*
 * Registers a company database as a background task. It collects the task properties in one pass,
 * looks up the DB server instance, service unit and tenant, and fills a blank version or
 * localization through the company helper. In one BO transaction it persists the company DB, links
 * it to the tenant, drops the DB accounts derived from an old company name, and adds credentials.
 * Which credential is added depends on the trusted-connection flag and the service unit's version.
 * After that commit, a separate task transaction marks the task successful. On any Throwable the
 * task is reloaded and the error is recorded on it and logged as an event.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.dao.impl.CompanyDBCredentialDAOImpl;
import com.sap.businessone.sld.function.DBLoginService;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.DBCredentialHelper;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.VersionHelper;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterCompanyDBOperation extends TaskOperation {
	private final Logger logger = LoggerFactory.getLogger(RegisterCompanyDBOperation.class);
	/**
	 * The helper and service beans are fetched from the bean factory each time an instance is
	 * constructed.
	 */
	private CompanyDBOperationHelper companyhelper = WebContext.getBeanFactory().getBean(CompanyDBOperationHelper.class);
	private DBLoginService dbLoginService = WebContext.getBeanFactory().getBean(DBLoginService.class);
	private CompanyDBCredentialDAOImpl credentialDAOImpl = WebContext.getBeanFactory().getBean(CompanyDBCredentialDAOImpl.class);
	@Override
	public void execute() {
		try {
			EntityManager em = getTaskEntityManager();
			Task task = em.find(Task.class, getTaskId());

			task.setStartTime(new Date());

			logger.info("Executing: " + task.getTaskType());
			List<TaskProperty> taskProperties = task.getTaskProperties();
			CompanyDB companyDB = new CompanyDB();
			// CompanyDBId is required: a missing property or a non-numeric value throws, and the
			// outer catch records it as the task error.
			companyDB.setId(Integer.valueOf(TaskUtil.findTaskProperty(task, "CompanyDBId").getValue()));

			String tenantID = null;
			String serverID = null;
			String serviceUnitId = null;
			String oldCompanyName = null;
			// Property names match case-insensitively and unknown names are ignored. If a name
			// appears twice, the later value wins.
			for (TaskProperty tp : taskProperties) {
				if (tp.getName().equalsIgnoreCase("TenantID")) {
					tenantID = tp.getValue();
				} else if (tp.getName().equalsIgnoreCase("CompanyName")) {
				    companyDB.setCompanyName(tp.getValue());
				} else if (tp.getName().equalsIgnoreCase("CompanyDBName")) {
					companyDB.setName(tp.getValue());
				} else if (tp.getName().equalsIgnoreCase("DBServerInstanceID")) {
					serverID = tp.getValue();
				} else if (tp.getName().equalsIgnoreCase("Localization")) {
					companyDB.setLocalization(tp.getValue());
				} else if (tp.getName().equalsIgnoreCase("IsTrustedConnection")) {
					companyDB.setIsTrustedConnection(Boolean.parseBoolean(tp.getValue()));
				} else if (tp.getName().equalsIgnoreCase("ServiceUnitID")) {
					serviceUnitId = tp.getValue();
				} else if(tp.getName().equalsIgnoreCase("OldCompanyDBName")) {
				    oldCompanyName = tp.getValue();
				}
			}
			// Integer.valueOf throws NumberFormatException on a missing server or service unit ID,
			// so both must be present and numeric. An unknown service unit only yields null here.
			DBServerInstance dbsvr = getBOEntityManager().find(DBServerInstance.class, Integer.valueOf(serverID));
			SUnit serviceUnit = getBOEntityManager().find(SUnit.class, Integer.valueOf(serviceUnitId));
			if (dbsvr == null) {
				throw new ODataServiceException(2002);
			}

			companyDB.setDbSvrInstance(dbsvr);

			// The blank checks mean helper lookups run only when no value was supplied; for
			// localization that means no Localization property or a blank one.
			if (companyDB.getVersion() == null || companyDB.getVersion().trim().length() == 0) {
				companyDB.setVersion(companyhelper.retrieveCompanyDBVersion(companyDB));
			}

			if (companyDB.getLocalization() == null || companyDB.getLocalization().trim().length() == 0) {
				companyDB.setLocalization(companyhelper.getCompanyDBLocation(companyDB));
			}

			TaskProperty tp = TaskUtil.findTaskProperty(task, "TrialPeriod");
			if(tp != null) {
				companyhelper.setTrialPeriod(companyDB, Integer.parseInt(tp.getValue()));
			}

			// TenantID must also be numeric. An unknown tenant is found as null, and the company
			// DB is then saved without a tenant link.
			Tenant tenant = getBOEntityManager().find(Tenant.class, Integer.valueOf(tenantID));
			beginBOTransaction();
			getBOEntityManager().persist(companyDB);

			if(tenant != null)
			{
				tenant.setCompanyDB(companyDB);
				getBOEntityManager().merge(tenant);
			}

			// Credentials already stored under this company DB id are loaded. The last read-only
			// one found is kept for reuse in the read-only branch below.
			List<CompanyDBCredential> companyDBCredentialList = getBOEntityManager()
																	 .createQuery("SELECT c FROM CompanyDBCredential c WHERE c.companyDB.id=:id ",CompanyDBCredential.class)
																	 .setParameter("id", companyDB.getId())
																	 .getResultList();
			CompanyDBCredential roCredential = null;
			for(CompanyDBCredential obj : companyDBCredentialList){
			    if(obj.getReadonly()){
			        roCredential = obj;
			    }
			}
			// remove the DB accounts of the old company name
            if(null!= oldCompanyName && !oldCompanyName.equals("")){
				String companyRWUserName = DBCredentialHelper.generateDBUsername(oldCompanyName, false);
				String companyROUserName = DBCredentialHelper.generateDBUsername(oldCompanyName, true);
				dbLoginService.removeDBAccount(companyDB.getName(),companyDB.getDbSvrInstance(), companyRWUserName,true);
				dbLoginService.removeDBAccount(companyDB.getName(),companyDB.getDbSvrInstance(), companyROUserName,true);
			}
			// companyDB became managed by persist above, so this level is still written when the
			// BO transaction commits.
			companyDB.setCredentialLevel(1);
			// add the company DB credentials
			if(!companyDB.getIsTrustedConnection()&&serviceUnit!=null&&VersionHelper.compare(serviceUnit.getVersion(), "882.073.00") > 0){
					dbLoginService.addCompanyDBCredential(companyDB, companyDB.getDbSvrInstance(),serviceUnit.getCommonDB().getName(),getBOEntityManager());
			}
			else if (serviceUnit != null && VersionHelper.compare(serviceUnit.getVersion(), "882.073.00") > 0) {
				dbLoginService.addROCompanyDBCredential(companyDB, companyDB.getDbSvrInstance(), serviceUnit.getCommonDB().getName(), getBOEntityManager(), roCredential);
			}
			commitBOTransaction();

			beginTaskTransaction();
			task.setStatus("Successful");

			task.setEndTime(new Date());
			task.setProgressPercentage(100);

			em.merge(task);

			commitTaskTransaction();
			logger.info("Finished: " + task.getTaskType());

			// Write Log Event
			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null,null);
		} catch (Throwable e) {
			logger.error("RegisterCompanyDBOperation.execute failed.", e);

			// The try block's task variable is out of scope here, so the task is found again
			// before the error is written in its own task transaction.
			EntityManager em = getTaskEntityManager();
			Task task = em.find(Task.class, getTaskId());

			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();

			// Write Log Event
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message,null);
			logger.error(LogUtils.getCurMethod() + "execute RegisterCompanyDBOperation task failed::", e);
		}
	}
}
