/*
 * Records one extension synchronization run at a time as a persisted log with per-extension detail
 * rows, through a single process-wide instance. start creates the log with zero counters and marks
 * the run as started. addExtSyncLogDetail stores a detail row and raises the success or failure
 * count, but only while a run is started. end stamps the end time and status and allows a new
 * start. Each call gets its entity manager from JPASession.currentEntityManager.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionSynchronizationLog;
import com.sap.businessone.sld.model.ExtensionSynchronizationLogDetail;

import java.util.Date;

import javax.persistence.EntityManager;

public final class ExtensionSynchronizationLogContext {

  private ExtensionSynchronizationLog log;
  private boolean                     started;
  private int                         taskId;

  private ExtensionSynchronizationLogContext() {
  }

  private static ExtensionSynchronizationLogContext instance = null;

  /**
   * The instance is checked twice, once outside and once inside the lock, so at most one instance
   * is created even when several threads call this at the same time.
   */
  public static ExtensionSynchronizationLogContext getInstance() {
    if (instance == null) {
      synchronized (ExtensionSynchronizationLogContext.class) {
        if (instance == null) {
          instance = new ExtensionSynchronizationLogContext();
        }
      }
    }
    return instance;
  }

  /**
   * Returns false without changes while a run is already started. The second check inside the lock
   * stops two callers from both creating a log.
   */
  public boolean start(String userName, String type, int taskId) {
    if (!started) {
      synchronized (this) {
        if (!started) {
          EntityManager em = JPASession.currentEntityManager();
          log = new ExtensionSynchronizationLog();
          log.setStartTime(new Date());
          log.setStatus("Processing");
          log.setUserName(userName);
          log.setType(type);
          log.setSuccessCount(0);
          log.setFailureCount(0);

          this.taskId = taskId;
          em.persist(log);
          started = true;
          return true;
        }
      }
    }
    return false;
  }

  public void addExtSyncLogDetail(Extension extension, String status, String errorMsg, String details) {
    EntityManager em = JPASession.currentEntityManager();
    if (started) {
      ExtensionSynchronizationLogDetail extSyncLogDetail = new ExtensionSynchronizationLogDetail();
      extSyncLogDetail.setExtensionSynchronizationLog(log);
      if (extension != null) {
        extSyncLogDetail.setExtensionName(extension.getName());
        extSyncLogDetail.setExtensionProvider(extension.getVendor());
        extSyncLogDetail.setExtensionType(extension.getType());
        extSyncLogDetail.setExtensionVersion(extension.getVersion());
      }
      extSyncLogDetail.setStatus(status);
      extSyncLogDetail.setErrorMessage(errorMsg);
      extSyncLogDetail.setDetails(details);
      extSyncLogDetail.setDateTime(new Date());
      em.persist(extSyncLogDetail);

      // Reloads the log before changing the counts, so each increment builds on the stored values.
      em.refresh(log);

      // Only "Failed" and "Successful" change a counter; any other status is stored in the detail
      // row alone.
      if (status.equals("Failed")) {
        log.setFailureCount(log.getFailureCount() + 1);
      }
      if (status.equals("Successful")) {
        log.setSuccessCount(log.getSuccessCount() + 1);
      }
      em.merge(log);

    }

  }

  /**
   * Returns false when no run is started or no log exists. The log stays readable through
   * currentLog until cleanOldLog clears it.
   */
  public boolean end(String status) {
    if (started) {
      synchronized (this) {
        if (started) {
          EntityManager em = JPASession.currentEntityManager();
          if (log != null) {
            em.refresh(log);
            log.setEndTime(new Date());
            log.setStatus(status);

            em.merge(log);

            started = false;

            return true;
          }

        }
      }
    }

    return false;
  }

  public void cleanOldLog() {
    log = null;
  }

  public ExtensionSynchronizationLog currentLog() {
    return log;
  }

  public int getTaskId() {
    return taskId;
  }

}
