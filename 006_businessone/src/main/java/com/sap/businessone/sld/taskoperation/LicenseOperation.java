/*
 * Moves license module assignments on a license server. execute first removes the recede entries
 * and then assigns the assign entries; undo reverses this by removing the assigned entries and
 * then re-assigning the receded ones. Both lists come from JSON task properties read as LicRecedes
 * and LicAssigns, and each is converted to user-code and module-type records with a single install
 * number per list. getLicenseManager resolves the LicenseServerId property to a manager, which
 * both methods disconnect in finally. execute records success or the error on the task, while undo
 * only logs a failure.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.license.enums.Enums;
import com.sap.businessone.license.manager.LicenseManager;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.LicenseAssignment;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.LicAssign;
import com.sap.businessone.sld.taskframework.util.LicAssigns;
import com.sap.businessone.sld.taskframework.util.LicRecede;
import com.sap.businessone.sld.taskframework.util.LicRecedes;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.EventLogger.Level;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseOperation extends TaskOperation {

	private static final Logger logger = LoggerFactory.getLogger(LicenseOperation.class);

	/**
	 * Exceptions are logged and swallowed. If the removal step throws, the re-assignment of
	 * receded entries is skipped and the task record is left unchanged.
	 */
	@Override
	public void undo() {
		LicenseManager licMgr = null;

		try {
			EntityManager em = getTaskEntityManager();
			Task task = em.find(Task.class, getTaskId());
			logger.info("Rollback: " + task.getDescription());

			licMgr = getLicenseManager();

			LicAssigns licAssigns = TaskUtil.findTaskJsonProperty(task, LicAssigns.class);
			String installNo = getInstallNoForAssign(licAssigns.getLicAssign());
			List<LicenseAssignment> laAssignList = toLicenseAssignmentForAssign(licAssigns.getLicAssign());
			licMgr.assignLicenseModule(laAssignList, installNo, Enums.OP_TYPE.REMOVE);

			LicRecedes licRecedes = TaskUtil.findTaskJsonProperty(task, LicRecedes.class);
			installNo = getInstallNoForRecede(licRecedes.getLicRecede());
			List<LicenseAssignment> laRecedeList = toLicenseAssignmentForRecede(licRecedes.getLicRecede());
			licMgr.assignLicenseModule(laRecedeList, installNo, Enums.OP_TYPE.ASSIGN);

		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "undoing LicenseOperation task failed::", e);
			return;
		} finally {
			if (licMgr != null) {
				licMgr.disconnect();
			}
		}
	}

	@Override
	public void execute() {
		// Captured before any license call so that both the success and the failure path record
		// the same start time.
		Date startTime = new Date();
		LicenseManager licMgr = null;

		try {
			Task task = getTaskEntityManager().find(Task.class, getTaskId());
			logger.info("Executing: " + task.getDescription());

			licMgr = getLicenseManager();

			LicRecedes licRecedes = TaskUtil.findTaskJsonProperty(task, LicRecedes.class);
			String installNo = getInstallNoForRecede(licRecedes.getLicRecede());
			List<LicenseAssignment> laRecedeList = toLicenseAssignmentForRecede(licRecedes.getLicRecede());
			// If this removal succeeds but the assignment below throws, the removal is not
			// reverted here; the error is only recorded on the task.
			licMgr.assignLicenseModule(laRecedeList, installNo, Enums.OP_TYPE.REMOVE);

			LicAssigns licAssigns = TaskUtil.findTaskJsonProperty(task, LicAssigns.class);
			installNo = getInstallNoForAssign(licAssigns.getLicAssign());
			List<LicenseAssignment> laAssignList = toLicenseAssignmentForAssign(licAssigns.getLicAssign());
			licMgr.assignLicenseModule(laAssignList, installNo, Enums.OP_TYPE.ASSIGN);

			beginTaskTransaction();
			task.setStartTime(startTime);
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			getTaskEntityManager().merge(task);
			commitTaskTransaction();

			EventLogger.logEventDetail(Level.Info, getEventId(), task.getDescription(), null, null);

		} catch (Throwable e) {
			// The task is looked up again because the try-block variable is out of scope here. Its
			// start time is set before logError records the failure.
			Task task = getTaskEntityManager().find(Task.class, getTaskId());
			task.setStartTime(startTime);

			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();

			EventLogger.logEventDetail(Level.Error, getEventId(), task.getDescription(), message, null);
			logger.error(LogUtils.getCurMethod() + "executing LicenseOperation task failed::", e);
			return;
		} finally {
			if (licMgr != null) {
				licMgr.disconnect();
			}
		}
	}

	/**
	 * Copies only the user code and license type name; per-entry install numbers are dropped
	 * because one install number is passed for the whole list.
	 */
	private List<LicenseAssignment> toLicenseAssignmentForAssign(List<LicAssign> list) {
		List<LicenseAssignment> laAssignList = new ArrayList<LicenseAssignment>();
		for (LicAssign licAssign : list) {
			LicenseAssignment la = new LicenseAssignment();
			la.setB1UserName(licAssign.getSboUserCode());
			la.setModuleType(licAssign.getLicenseTypeName());
			laAssignList.add(la);
		}
		return laAssignList;
	}

	/**
	 * Returns the first non-null install number, so entries with null, "A" and "B" give "A".
	 * Returns "" for an empty list or when all are null.
	 */
	private String getInstallNoForAssign(List<LicAssign> list) {
		for (LicAssign licAssign : list) {
			if (licAssign.getInstallNo() != null) {
				return licAssign.getInstallNo();
			}
		}
		return "";
	}

	private List<LicenseAssignment> toLicenseAssignmentForRecede(List<LicRecede> list) {
		List<LicenseAssignment> laAssignList = new ArrayList<LicenseAssignment>();
		for (LicRecede licRecede : list) {
			LicenseAssignment la = new LicenseAssignment();
			la.setB1UserName(licRecede.getSboUserCode());
			la.setModuleType(licRecede.getLicenseTypeName());
			laAssignList.add(la);
		}
		return laAssignList;
	}

	private String getInstallNoForRecede(List<LicRecede> list) {
		for (LicRecede licRecede : list) {
			if (licRecede.getInstallNo() != null) {
				return licRecede.getInstallNo();
			}
		}
		return "";
	}

	/**
	 * Throws ODataServiceException(1000) if the LicenseServerId property or its value is missing,
	 * if the id is 0, or if no server has that id. A non-numeric value throws
	 * NumberFormatException from Integer.valueOf.
	 */
	private LicenseManager getLicenseManager() {
		Task task = getTaskEntityManager().find(Task.class, getTaskId());
		TaskProperty propForLicServer = TaskUtil.findTaskProperty(task, "LicenseServerId");
		if (propForLicServer == null || propForLicServer.getValue() == null) {
			throw new ODataServiceException(1000);
		}

		Integer licServerId = Integer.valueOf(propForLicServer.getValue());
		if (licServerId == null || licServerId == 0) {
			throw new ODataServiceException(1000);
		}

		LicenseServer licServer = getTaskEntityManager().find(LicenseServer.class, licServerId);
		if (licServer == null) {
			throw new ODataServiceException(1000);
		}

		return LicenseManager.getLicenseManager(licServer);
	}
}
