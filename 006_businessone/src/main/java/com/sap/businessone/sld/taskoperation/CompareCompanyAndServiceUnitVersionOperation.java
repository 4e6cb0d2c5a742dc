/*
 * Checks that a company database's version fits the service unit it belongs to, and drops the
 * database when it does not. It loads the service unit and server instance named by the task
 * properties, then reads the database version through the company helper. The version is checked
 * against a fixed minimum and then against the service unit's version, with a rule that depends on
 * the IsDuplicate and isFromBackup flags. When a license is given with a localization other than
 * "WW", the company's location must match it. A service exception from these checks deletes the
 * database before being rethrown, and the outer catch records every failure on the task.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.DBMgrService;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.LicenseFile;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.ValueChecker;
import com.sap.businessone.sld.utils.VersionHelper;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompareCompanyAndServiceUnitVersionOperation extends TaskOperation {

	private final Logger logger = LoggerFactory.getLogger(CompareCompanyAndServiceUnitVersionOperation.class);
	/**
	 * Both helpers come from the WebContext bean factory when the operation is constructed, not on
	 * each execute call.
	 */
	private CompanyDBOperationHelper companyhelper = WebContext.getBeanFactory().getBean(CompanyDBOperationHelper.class);
	private DBMgrService dbMgr = WebContext.getBeanFactory().getBean(DBMgrService.class);
	@Override
	public void execute() {
		
		EntityManager em = getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());
		task.setStartTime(new Date());
		logger.info("Executing: " + task.getTaskType());
		List<TaskProperty> taskProperties = task.getTaskProperties();
		String hostingUnitID = null;
		String DBServerInstanceID = null;
		String dbName = null;
		String licenseID = null;
		String isDuplicate = null;
		String isFromBackup = null;
		for(TaskProperty tp : taskProperties){
			if(tp.getName().equalsIgnoreCase("ServiceUnitID")){
				hostingUnitID = tp.getValue();
            }
            else if (tp.getName().equalsIgnoreCase("DBName")) {
            	dbName = tp.getValue();
            }
            else if (tp.getName().equalsIgnoreCase("DBServerInstanceID")) {
            	DBServerInstanceID = tp.getValue();
            }
            else if (tp.getName().equalsIgnoreCase("LicenseFileID")) {
            	licenseID = tp.getValue();
            }
            else if(tp.getName().equalsIgnoreCase("IsDuplicate"))
            {
            	isDuplicate = tp.getValue();
            }
            else if(tp.getName().equalsIgnoreCase("isFromBackup"))
            {
            	isFromBackup = tp.getValue();
            }
        }
		// This logs before validation, so any missing property appears as "null".
		logger.info("ServiceUnitID=" + hostingUnitID + ",dbName=" + dbName + ",DBServerInstanceID=" + DBServerInstanceID);
		
		try
		{
			if(!ValueChecker.checkDatabaseName(dbName))
			{
				throw new ODataServiceException(810,new Object[]{dbName});
			}
			SUnit  hu = getBOEntityManager().find(SUnit.class, Integer.parseInt(hostingUnitID));
			if(null == hu)
			{
				throw new ODataServiceException(8006, new Object[]{hostingUnitID});
			}
			// The dots are stripped before comparing, so a unit version of "1.2.3" is passed as
			// "123".
			String hostingUnitVersion = hu.getVersion().replace(".", "");
			
			DBServerInstance dbinst = getBOEntityManager().find(DBServerInstance.class, Integer.parseInt(DBServerInstanceID));
			
			
			if(null == dbinst)
			{
				throw new ODataServiceException(520, new Object[]{DBServerInstanceID});
			}
			
			// A transient CompanyDB carries only the name and instance to the helper calls; this
			// method never persists it.
			CompanyDB companyDB = new CompanyDB();
			companyDB.setName(dbName);
			companyDB.setDbSvrInstance(dbinst);
	
			String dbVersion = companyhelper.retrieveCompanyDBVersion(companyDB);
			logger.info("Compare version");
			// Only an ODataServiceException thrown in this block triggers deletion. A
			// NumberFormatException from a bad license ID, or any failure before this point,
			// reaches the outer catch and leaves the database in place.
			try
			{
				int compareResult = VersionHelper.compareCompanyHostingUnit(dbVersion, "882.064.03");
				// reject company databases older than the minimum supported version
				if(compareResult < 0)
				{
					throw new ODataServiceException(2303);
				}
				
				compareResult = VersionHelper.compareCompanyHostingUnit(dbVersion, hostingUnitVersion);
				

				// For a duplicate, only a database newer than the unit is rejected. Otherwise a
				// plain import needs an exact match, while one from backup also accepts an older
				// database. For example, with compareResult -1 a duplicate or backup import
				// passes, but a plain import fails. A null isFromBackup counts as false.
				if(null != isDuplicate && Boolean.valueOf(isDuplicate))
				{
					if (compareResult > 0) {
						throw new ODataServiceException(3318);
					}
				}
				else if((!Boolean.valueOf(isFromBackup) && compareResult!=0) || (Boolean.valueOf(isFromBackup) && compareResult > 0))
				{
					throw new ODataServiceException(2106);
				}
					
				// The localization check runs only when a license ID is given.
				if(licenseID != null)
				{
					LicenseFile license = getBOEntityManager().find(LicenseFile.class, Integer.parseInt(licenseID));
					if(null == license)
					{
						throw new ODataServiceException(1001);
					}
					String localization = license.getLocalization();
					// A "WW" license skips the location check. Otherwise the version is set first
					// so the helper can read the location, and a null location counts as a
					// mismatch.
					if(!"WW".equals(localization))
					{
						companyDB.setVersion(dbVersion);
						String companyLocal = companyhelper.getCompanyDBLocation(companyDB);
						
						if(companyLocal == null || !companyLocal.equals(localization))
						{
							throw new ODataServiceException(3305);
						}
					}
				}
			}
			catch (ODataServiceException e) {
				// When the drop fails, only a warning is logged, and the original exception is
				// still rethrown.
				if (!dbMgr.deleteDatabase(dbinst, dbName)) {
					logger.error(LogUtils.getCurMethod() + "delete database " + dbName + " on " + dbinst.getName() + " failed::", e);
					EventLogger.logEventDetail(EventLogger.Level.Warn, getEventId(), task.getDescription(), "delete database " + dbName + " on " + dbinst.getName() + " failed", null);
				}
				throw e;
			}
			beginTaskTransaction();
			task.setEndTime(new Date());
			task.setStatus("Successful");
			// merge writes the start time, end time and status onto the managed task inside the
			// transaction.
			em.merge(task);
			commitTaskTransaction();
			logger.info("Finished: " + task.getTaskType());
			
		} catch (Throwable e) {
			// The error details TaskUtil writes onto the task are committed in their own
			// transaction before the error event is logged.
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
            commitTaskTransaction();
            logger.error(LogUtils.getCurMethod() + "execute CompareCompanyAndServiceUnitVersionOperation task failed::", e);
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
		}
	}

}
