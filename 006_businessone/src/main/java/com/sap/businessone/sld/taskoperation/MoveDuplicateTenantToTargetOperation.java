/*
 * Copies a duplicated tenant's files from the source tenant's locations to the target tenant's
 * locations, with both tenants named by task properties. The copy runs in two independent steps.
 * The first copies the SBO shared folder, then points the target company DB at the new folder. The
 * second copies the tenant storage folder. A failed copy is caught, logged as a warning event, and
 * never stops the task. The task is still recorded as Successful. Only other exceptions, such as
 * an unknown tenant ID, end in the outer catch that records an error on the task.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.model.B1SharedFolder;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.TenantsStorage;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.FileUtil;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this task only copy the duplicate tenant folder to new position that user
 * specify.
 * 
 */
public class MoveDuplicateTenantToTargetOperation extends TaskOperation {

	private static final Logger logger = LoggerFactory
			.getLogger(MoveDuplicateTenantToTargetOperation.class);

	private CompanyDBOperationHelper companyhelper = WebContext
			.getBeanFactory().getBean(CompanyDBOperationHelper.class);

	@Override
	public void execute() {

		logger.info("execute MoveDuplicateTenantToTarget task.");
		EntityManager em = this.getTaskEntityManager();
		EntityManager boem = this.getBOEntityManager();

		// The start time is set before the try block, so a failure to load the task itself is not
		// recorded on any task.
		Task task = em.find(Task.class,
				Integer.valueOf(this.getTaskId()));
		task.setStartTime(new Date());

		try {
			// The source and target tenant IDs are integer strings; a non-numeric value throws
			// NumberFormatException, which the outer catch records as a task error.
			TaskProperty tp = TaskUtil.findTaskProperty(task,
					"SourceTenantID");
			Tenant sourceTenant = boem.find(Tenant.class,
					Integer.valueOf(tp.getValue()));

			tp = TaskUtil.findTaskProperty(task,
					"TargetTenantID");
			Tenant targetTenant = boem.find(Tenant.class,
					Integer.valueOf(tp.getValue()));
			//1.move SBO shared folder
			B1SharedFolder b1SharedFolder = targetTenant.getB1SharedFolder();
			String uri = b1SharedFolder.getUri().trim();
			// The Java literal is two backslashes, so a URI such as \\host\share is skipped, while
			// a relative name such as B1Shared is appended to the target hosting unit's shared
			// folder root.
			if (!uri.startsWith("\\\\")) { // if UNC path, won't do the copy
				try {
					// The source folder is named after the source company DB, but the destination
					// uses the target's B1SharedFolder URI. The two can therefore differ even when
					// both hosting units share one root.
					String src = sourceTenant.getHostingUnit().getSharedFolder()
							.getUri()
							+ File.separator + sourceTenant.getCompanyDB().getName();
					String dest = targetTenant.getHostingUnit()
							.getSharedFolder().getUri()
							+ File.separator + uri;
					// Identical paths mean source and destination are the same folder, so copying
					// and syncing are skipped.
					if (!src.equals(dest)) {
						SharedFolderDestination srcDest = new SharedFolderDestination();
						srcDest.setURI(src);
						SharedFolderHandler srcHandler = null;
						SharedFolderDestination descDest = new SharedFolderDestination();
						descDest.setURI(dest);
						SharedFolderHandler destHandler = null;

						try {
							// Both handlers are opened and mkdirs is called before the copy, so
							// both reachable paths exist when copyDirectory runs. An IOException
							// is logged with both paths and rethrown, which sends it to the
							// warning catch below.
							srcHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(srcDest);
													
							srcHandler.open();
							srcHandler.mkdirs();
							destHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(descDest);
							destHandler.open();
							destHandler.mkdirs();
						} catch (IOException e) {
							logger.error("src: " + src + "dest: " + dest + e);
							throw new IOException(e);
						}
						FileUtil.copyDirectory(new File(srcHandler.getReachablePathBySLDOS()), new File(
								destHandler.getReachablePathBySLDOS()));
						// The target company DB is synced to the destination path only after the
						// files have been copied.
						this.companyhelper.syncSBOSharedFolderTo(
								targetTenant.getCompanyDB(), dest);

						srcHandler.close();
						destHandler.close();
					}
				}

				 catch (IOException e) {
						// Only this step is abandoned; the tenant storage copy below still runs.
						EventLogger.logEventDetail(EventLogger.Level.Warn,
								this.getEventId(), "Copy SBO shared folder failed.",
								e.toString(), null);
					logger.error(LogUtils.getCurMethod()
							+ "copying SBO shared folder failed for folder: "
							+ (uri == null ? "" : uri + "::"), e);
				}
			}
			try {
			//2.copy tenant storage	
				TenantsStorage sourceStorage = sourceTenant.getHostingUnit().getTenantsStorage();
				TenantsStorage targetStorage = targetTenant.getHostingUnit().getTenantsStorage();
				// If either hosting unit has no tenants storage, the copy is cancelled with a
				// warning instead of failing.
				if (sourceStorage != null && targetStorage != null) {
					String dbName = targetTenant.getCompanyDB().getName();
					// A copy is needed when the storages differ or the DB names differ. For
					// example, storage 5 for both tenants with SBODEMO and SBODEMO_COPY copies
					// storage/SBODEMO to storage/SBODEMO_COPY. The same storage and the same name
					// would be a self-copy, so it is skipped.
					if (sourceStorage.getId().intValue() != targetStorage.getId().intValue() ||
							!dbName.equals(sourceTenant.getCompanyDB().getName())) {
						String sourcePath = sourceStorage.getUri() + File.separator + sourceTenant.getCompanyDB().getName();
						String targetPath = targetStorage.getUri() + File.separator + dbName;
						SharedFolderDestination srcDest = new SharedFolderDestination();
						srcDest.setURI(sourcePath);
						SharedFolderHandler srcHandler = null;
						SharedFolderDestination descDest = new SharedFolderDestination();
						descDest.setURI(targetPath);
						SharedFolderHandler destHandler = null;

						try {
							srcHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(srcDest);
							srcHandler.open();
							srcHandler.mkdirs();
							destHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(descDest);
							destHandler.open();
							destHandler.mkdirs();
							FileUtil.copyDirectory(new File(srcHandler.getReachablePathBySLDOS()), new File(
									destHandler.getReachablePathBySLDOS()));
						} catch (IOException e) {
							logger.error("src: " + sourcePath + "dest: " + targetPath + e);
							throw new IOException(e);
						} finally {
							// The finally block closes only the handlers that were created, so a
							// failure in the first createSharedFolderHandler call leaves nothing
							// to close.
							if (srcHandler != null) {
								srcHandler.close();
							}
							if (destHandler != null) {
								destHandler.close();
							}
						}
					}
				} else {
					EventLogger.logEventDetail(EventLogger.Level.Warn,
							this.getEventId(), "Copy Tenants storage Cancelled.",
							"some service unit(s) has no tenants storage", null);
				}
			} catch (IOException e) {
				EventLogger.logEventDetail(EventLogger.Level.Warn,
						this.getEventId(), "Copy Tenants storage failed.", e.toString(), null);
				logger.error(LogUtils.getCurMethod() + "copying tenant folders failed::", e);
			}
			// This is reached even if one or both copy steps failed, because their IOExceptions
			// were caught above.
			this.beginTaskTransaction();
			task.setErrorCode("0");
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			this.commitTaskTransaction();
			logger.info("execute MoveDuplicateTenantToTarget task successful.");
			EventLogger.logEventDetail(EventLogger.Level.Info, this.getEventId(), task.getDescription(), null, null);
		} catch (Exception e) {
			// The failure is written to the task inside its own task transaction before the error
			// event is logged.
			this.beginTaskTransaction();
			String message = TaskUtil.logError(e, task);
			this.commitTaskTransaction();
			logger.error("executing MoveDuplicateTenantToTarget task failed",
					e);
			EventLogger.logEventDetail(EventLogger.Level.Error,this.getEventId(), task.getDescription(), message, null);
		}

	}

}
