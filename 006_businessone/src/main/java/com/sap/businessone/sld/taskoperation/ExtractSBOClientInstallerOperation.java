/*
 * Extracts the SAP Business One client installer of a requested bitness from a service unit's
 * common database into the installation package repository, and records the task outcome. Before
 * extracting, it switches the selected servers to Maintenance/Deploying. These are the first
 * presentation server on MachineID, the servers listed in PresentationServerIDs and the browser
 * access servers listed in BrowserAccessServerIDs. Each switch is made under the server class's
 * lock, only for servers that are Online and Running, and is committed in its own BO transaction.
 * undo sets the lifecycle of the same servers back to Running.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dboperation.CommonDBOperationHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractSBOClientInstallerOperation extends TaskOperation {
	
	private static final Logger logger = LoggerFactory.getLogger(ExtractSBOClientInstallerOperation.class);
	/**
	 * Used as the file name of the blob to extract, chosen by ClientBitness.
	 */
	private static final String B1_CLIENT_ARCHIVE_NAME_32 = "SCABApplCabSCAB0";
	private static final String B1_CLIENT_ARCHIVE_NAME_64 = "SCABApplCab64SCAB0";
	
	/**
	 * Fetched once from the bean factory and used to perform the extraction.
	 */
	private CommonDBOperationHelper commonhelper;
	
	public ExtractSBOClientInstallerOperation() {
		commonhelper = WebContext.getBeanFactory().getBean(CommonDBOperationHelper.class);
	}
	
	@Override
	public void execute() {
		logger.info("execute ExtractSBOClientInstaller task.");
		
		EntityManager em = getTaskEntityManager();
		EntityManager boem = getBOEntityManager();
		Task task = em.find(Task.class, getTaskId());
		task.setStartTime(new Date());
		
		try {
			// MachineID is optional. An unknown machine fails with 1110, and only the first
			// presentation server found on the machine is switched.
			TaskProperty tp = TaskUtil.findTaskProperty(task, "MachineID");
			if (tp != null) {
				int machineID = Integer.parseInt(tp.getValue());
				LogicalMachine machine = boem.find(LogicalMachine.class, machineID);
				if (machine == null) {
					logger.error("Machine " + machineID + " does not exist.");
					throw new ODataServiceException(1110, machineID);
				} else {
					List<PresentationServer> pses = boem.createQuery("select ps from PresentationServer ps where ps.logicalMachine.id=:id", PresentationServer.class)
						.setParameter("id", machineID).getResultList();
					if(CollectionUtils.isNotEmpty(pses)){
						PresentationServer ps = pses.get(0);
						// Holding the shared class-level lock across both the check and the update
						// makes them atomic against other code in this process that locks the same
						// object.
						synchronized (PresentationServer.LOCK) {
							if ("Online".equalsIgnoreCase(ps.getStatus())
								&& "Running".equalsIgnoreCase(ps.getLifeCycleStatus())) {
								// Each server is committed on its own, so servers switched before
								// a later failure stay in Maintenance/Deploying.
								beginBOTransaction();
								ps.setStatus("Maintenance");
								ps.setLifeCycleStatus("Deploying");
								boem.merge(ps);
								commitBOTransaction();
							}
						}
					}
				}
			}

			tp = TaskUtil.findTaskProperty(task, "PresentationServerIDs");
			if (tp != null) {
				// Values are split on commas without trimming. For example, "3,4" gives ids 3 and
				// 4, but "3, 4" makes Integer.valueOf throw. An id with no row makes find return
				// null and the dereference throw; either way the task fails.
				String[] ids = tp.getValue().split(",");
				for (String id : ids) {
					PresentationServer ps = boem.find(PresentationServer.class, Integer.valueOf(id));
					synchronized (PresentationServer.LOCK) {
						if ("Online".equalsIgnoreCase(ps.getStatus())
							&& "Running".equalsIgnoreCase(ps.getLifeCycleStatus())) {
							beginBOTransaction();
							ps.setStatus("Maintenance");
							ps.setLifeCycleStatus("Deploying");
							boem.merge(ps);
							commitBOTransaction();
						}
					}
				}
			}
			
			tp = TaskUtil.findTaskProperty(task, "BrowserAccessServerIDs");
			if (tp != null) {
				String[] ids = tp.getValue().split(",");
				for (String id : ids) {
					B1WebServer bas = boem.find(B1WebServer.class, Integer.valueOf(id));
					synchronized (B1WebServer.LOCK) {
						if ("Online".equalsIgnoreCase(bas.getStatus())
							&& "Running".equalsIgnoreCase(bas.getLifeCycleStatus())) {
							beginBOTransaction();
							bas.setStatus("Maintenance");
							bas.setLifeCycleStatus("Deploying");
							boem.merge(bas);
							commitBOTransaction();
						}
					}
				}
			}
			
			tp = TaskUtil.findTaskProperty(task, "ServiceUnitID");
			if (tp == null) {
				logger.error("No ServiceUnitID property");
				throw new ODataServiceException(8112);
			}
			// ServiceUnitID is required (8112). The service unit's repository root is the base for
			// both paths below.
			SUnit sunit = boem.find(SUnit.class, Integer.valueOf(tp.getValue()));
			B1InstallationPackageRepository b1r = sunit.getInstallationPackageRepository();
			String softwareFolder = b1r.getRootURI();
			// A trailing separator is added when missing, so "/repo" becomes "/repo/" where the
			// separator is "/".
			if (!softwareFolder.endsWith(File.separator)) {
				softwareFolder += File.separator;
			}
			String folder;
			String archiveName = null;
			// ClientBitness must be exactly "32" or "64". 32 selects the SBOClientInstaller folder
			// and the 32-bit archive, 64 selects SBOClientInstaller64 and the 64-bit archive, and
			// anything else throws.
			TaskProperty bitnessTP = TaskUtil.findTaskProperty(task, "ClientBitness");
			if (bitnessTP == null) {
				throw new IllegalStateException("Bitness of client couldnt be resolved during extraction from archive" +
						" - task property is null");
			}
			if ("32".equals(bitnessTP.getValue())) {
				folder = softwareFolder + "SBOClientInstaller";  
				archiveName = B1_CLIENT_ARCHIVE_NAME_32;
			} else if ("64".equals(bitnessTP.getValue())) {
				folder = softwareFolder + "SBOClientInstaller64";  
				archiveName = B1_CLIENT_ARCHIVE_NAME_64;
			} else {
				throw new IllegalStateException("Incorrect value of bitness was provided to extract operation");
			}
			// For 64-bit this builds <root>UpgradeCD/Wizard/Upgrader
			// Common/Queries/Blob/SCABApplCab64SCAB0. It is passed to the helper together with the
			// common database and the destination folder.
			String otherFileName = softwareFolder + "UpgradeCD" + File.separator + "Wizard" + File.separator + 
					"Upgrader Common" + File.separator + "Queries" + File.separator + "Blob" + File.separator + archiveName;
			this.commonhelper.extractSBOClientInstaller(sunit.getCommonDB(), folder, otherFileName);
			
			// Success is recorded only after extraction returns. This method does not return the
			// servers switched above to Running; only undo touches them again.
			beginTaskTransaction();
			task.setErrorCode("0");
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			commitTaskTransaction();
			
			logger.info("execute ExtractSBOClientInstaller task successful.");
			
			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
		} catch(Throwable e) { // NOPMD
			// Any Throwable is recorded on the task and in the event log and is not rethrown.
			// Server states are left as they are.
			beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			commitTaskTransaction();
			logger.error(LogUtils.getCurMethod() + "execute ExtractSBOClientInstaller task failed::", e);
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
		}
	}
	
	/**
	 * Uses the same three properties to find the same servers, then sets LifeCycleStatus to
	 * Running unconditionally and without the lock, leaving status unchanged. An unknown MachineID
	 * returns early and skips both ID lists. Exceptions are not caught here.
	 */
	@Override
	public void undo(){
		EntityManager em = getTaskEntityManager();
		EntityManager boem = getBOEntityManager();
		Task task = em.find(Task.class, getTaskId());
		
		
		TaskProperty tp = TaskUtil.findTaskProperty(task, "MachineID");
		if (tp != null) {
			int machineID = Integer.parseInt(tp.getValue());
			LogicalMachine machine = boem.find(LogicalMachine.class, machineID);
			if (machine == null) {
				return;
			} else {
				List<PresentationServer> pses = boem.createQuery("select ps from PresentationServer ps where ps.logicalMachine.id=:id", PresentationServer.class)
						.setParameter("id", machineID).getResultList();
				// As in execute, only the first presentation server on the machine is reset.
				if(CollectionUtils.isNotEmpty(pses)){
					PresentationServer ps = pses.get(0);
					beginBOTransaction();
					ps.setLifeCycleStatus("Running");
					boem.merge(ps);
					commitBOTransaction();
				}
			}
		}

		tp = TaskUtil.findTaskProperty(task, "PresentationServerIDs");
		if (tp != null) {
			// The same parsing rules as in execute apply, so a malformed or unknown id throws out
			// of undo.
			String[] ids = tp.getValue().split(",");
			for (String id : ids) {
				PresentationServer ps = boem.find(PresentationServer.class, Integer.valueOf(id));
				beginBOTransaction();
				ps.setLifeCycleStatus("Running");
				boem.merge(ps);
				commitBOTransaction();
			}
		}
		
		tp = TaskUtil.findTaskProperty(task, "BrowserAccessServerIDs");
		if (tp != null) {
			String[] ids = tp.getValue().split(",");
			for (String id : ids) {
				B1WebServer bas = boem.find(B1WebServer.class, Integer.valueOf(id));
				beginBOTransaction();
				bas.setLifeCycleStatus("Running");
				boem.merge(bas);
				commitBOTransaction();
			}
		}
	}
}
