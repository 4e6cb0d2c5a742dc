/*
 * Keeps one status for the extension repository and starts its long-running work as background
 * tasks. updatePath and synchronize check that the status is NORMAL, validate their input, and
 * build an ExecutorTask from string properties. They then log an event that carries the task id
 * and submit the task to TaskManager. The status changes only through setSatus, which other code
 * calls; this class only reads it. A Timer, guarded by a lock, runs scheduled synchronizations
 * using the start time and period from ExtensionSynchronizationSettingManager. The repository
 * entity is looked up on demand and persisted first if none exists.
 */
package com.sap.businessone.sld.businesslogic;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.ExtensionRepository;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.taskprovider.SynchronizeExtensionRepositoryTask;
import com.sap.businessone.sld.taskprovider.UpdateExtensionRepositoryTask;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.ExtensionSynchronizationLogContext;
import com.sap.businessone.sld.utils.FileUtil;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionRepositoryManager {

	private static final Logger logger = LoggerFactory.getLogger(ExtensionRepositoryManager.class);
	
	/**
	 * NORMAL means idle; each of the other two values blocks new work of either kind until the
	 * status is set back to NORMAL.
	 */
	public enum StatusType {
		NORMAL, UPDATING, SYNCHRONIZING
	};

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static ExtensionRepositoryManager instance = new ExtensionRepositoryManager();
	/**
	 * Guards only creating and cancelling the timer; the status field is guarded by this object's
	 * monitor through the synchronized methods instead.
	 */
	private ReentrantLock lock = new ReentrantLock();
	private StatusType status;
	private Timer timer;

	private ExtensionRepositoryManager() {
		status = StatusType.NORMAL;
	}
	
	public static ExtensionRepositoryManager getInstance() {
		return instance;
	}

	public synchronized boolean isUpdating() {
		return status == StatusType.UPDATING;
	}

	public synchronized boolean isSynchronizing() {
		return status == StatusType.SYNCHRONIZING;
	}

	/**
	 * NORMAL is always accepted, and a busy state is accepted only from NORMAL. For example,
	 * UPDATING to SYNCHRONIZING, or UPDATING to UPDATING again, throws 9108 with "UPDATING" as its
	 * argument.
	 */
	public synchronized void setSatus(StatusType status) {
		if (null == status) {
			throw new IllegalArgumentException("extension repository status type can not be setted as null.'");
		}
		if (status == StatusType.NORMAL) {
			this.status = status;
		} else if (this.status != StatusType.NORMAL) { //other status changed to each other is not allowed
			throw new ODataServiceException(9108, new Object[]{this.status.name()});
		} else {
			this.status = status;
		}
	}

	/**
	 * Returns the id of the submitted update task, or null if opening or checking the folder
	 * throws IOException. Every failed check throws ODataServiceException, and the handler is
	 * closed in all cases.
	 */
	public Integer updatePath(String newPath, String userUame, String userPassword) {
		if (logger.isDebugEnabled()) {
			logger.debug("update extension repository path to new path:" + newPath);
		}

		this.checkStatus();

		SharedFolderDestination folder = new SharedFolderDestination();
		folder.setURI(newPath);
		folder.setLoginUserName(userUame);
		folder.setLoginUserPassword(userPassword);
		SharedFolderHandler fileHandler = null;

		try {
			fileHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(folder);
			fileHandler.open();

			File file = null;
			// The folder checks use the handler built from the original string; only the stored
			// and compared path is stripped. For example, "repo.." becomes "repo", and "..." keeps
			// its first character and becomes ".".
			if (newPath != null) {
				// strip trailing dots from the new path
				int position = newPath.length() - 1;
				while (position > 0 && newPath.charAt(position) == '.') {
					position--;
				}
				file = new File(newPath.substring(0, position + 1));
				newPath = file.getPath();
			}

			// 514 means the path does not exist and 536 means it is not a directory.
			if (fileHandler == null || !fileHandler.exists()) {
				throw new ODataServiceException(514);
			} else if (!fileHandler.isDirectory()) {
				throw new ODataServiceException(536);
			}

			ExtensionRepository repository = getExtensionRepository();
			// check old path not the same with the new one
			if (FileUtil.isFilePathSame(newPath, repository.getPath())) {
				throw new ODataServiceException(9104);
			}

			// The new location must be empty, so a folder holding even one entry is rejected with
			// 9015.
			File[] files = fileHandler.listFiles();
			if (files != null && files.length > 0) {
				throw new ODataServiceException(9015);
			}

			if (!fileHandler.canRead() || !fileHandler.canWrite()) {
				throw new ODataServiceException(537, new Object[]{newPath});
			}

			Map<String, String> taskProperties = new HashMap<>();
			taskProperties.put("NewPath", newPath);
			taskProperties.put("ExtensionRepositoryId", repository.getId().toString());

			BaseUser user = getSessionUser();
			ExecutorTask executorTask = ExecutorTask.newInstance(
					UpdateExtensionRepositoryTask.class.getName(),
					taskProperties, user.getId());

			// The event is logged with the task id and attached to the task before submission, so
			// the task carries its event id when it starts.
			Integer eventId = EventLogger.logEvent(ExtensionRepository.class, repository.getId(),
					EventLogger.Category.Others, "Update Extension Repository Path.", user.getId(),
					executorTask.getTaskId());
			executorTask.setEventId(eventId);
			TaskManager.INSTANCE.submitExecutorTask(executorTask);
			return executorTask.getTaskId();
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return null;			
		} finally {
			if (fileHandler != null) {
				fileHandler.close();
			}
		}	
	}

	/**
	 * synType "OnSchedule" runs as the repository's schedule user under the name "System"; any
	 * other value runs as the session user. Hashtable rejects null values, so a null synType or
	 * user name throws NullPointerException.
	 */
	public Integer synchronize(String synType) {

		if (logger.isDebugEnabled()) {
			logger.debug("Synchronize extension repository with mode:" + synType);
		}
		this.checkStatus();

		Map<String, String> taskProperties = new Hashtable<>();
		ExtensionRepository repository = getExtensionRepository();
		taskProperties.put("ExtensionRepositoryId", repository.getId().toString());
		taskProperties.put("SynchronizationType", synType);

		BaseUser user = null;
		if ("OnSchedule".equals(synType)) { //On schedule
			user = new BaseUser();
			user.setId(repository.getScheduleUser());
			taskProperties.put("UserName", "System");
		} else {
			user = getSessionUser();
			taskProperties.put("UserName", user.getName());
		}
		ExecutorTask executorTask = ExecutorTask.newInstance(
				SynchronizeExtensionRepositoryTask.class.getName(), taskProperties, user.getId());

		Integer eventId = EventLogger.logEvent(ExtensionRepository.class, repository.getId(),
				EventLogger.Category.Others, "Synchronize Extension Repository.", user.getId(),
				executorTask.getTaskId());

		executorTask.setEventId(eventId);

		logger.info("clearing old synchronization logs");
		// Old synchronization logs are cleared before the new task is submitted.
		ExtensionSynchronizationLogContext.getInstance().cleanOldLog();
		TaskManager.INSTANCE.submitExecutorTask(executorTask);
		return executorTask.getTaskId();

	}

	/**
	 * Returns at once when scheduling is off, leaving any existing timer in place. Otherwise it
	 * replaces the timer under the lock. The first run is at the computed start time, and later
	 * runs repeat every interval hours; 24 hours gives a period of 86,400,000 ms.
	 */
	public void startScheduledSynTimer() {
		if (!ExtensionSynchronizationSettingManager.isScheduled()) {
			return;
		}

		lock.lock();
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
				logger.info("Extension repository synchronization timer is canceled.");
			}

			// new Timer() creates a non-daemon thread that keeps running until cancel is called.
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// The schedule flag is checked again on every tick, so disabling it takes
					// effect without cancelling the timer. Ticks that come before TaskManager is
					// initialized, or while an update or synchronization is running, are skipped and
					// not retried. The timer thread runs outside any request, so it begins and
					// commits its own transaction here, and rolls it back if the tick fails.
					if (ExtensionSynchronizationSettingManager.isScheduled() && isPrepared()
							&& !isUpdating() && !isSynchronizing()) {
						JPASession.beginTransaction();
						try {
							synchronize("OnSchedule");
							JPASession.commitTransaction();
						} catch (RuntimeException e) {
							logger.error("Scheduled extension repository synchronization failed.", e);
							JPASession.rollbackTransaction();
						}
					}
				}
			},
					ExtensionSynchronizationSettingManager.getSynchronizationStartTime(),
					ExtensionSynchronizationSettingManager.getSynchronizationInterval() * 60L * 60 * 1000);
			logger.info("Extension repository synchronization timer is started.");
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Condition that the timered synchronization should satisfied
	 * @return true if all prerequest are satisfied, otherwise false
	 */
	private boolean isPrepared() {
		return TaskManager.INSTANCE.isInitialized();
	}

	/**
	 * Safe to call when no timer exists; the cancel runs under the same lock as the start, so the
	 * two never interleave.
	 */
	public void endScheduledSynTimer() {
		lock.lock();
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
				logger.info("Extension repository synchronization timer is canceled.");
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Reports whether a timer object exists, not the stored schedule flag. After the flag is
	 * turned off, this still returns true until endScheduledSynTimer runs.
	 */
	public boolean isOnSchedule() {
		return timer != null;
	}

	/**
	 * Casts the current user info, so it throws ClassCastException if that info is not a BaseUser.
	 */
	private BaseUser getSessionUser() {
		return (BaseUser) UserInfoHelper.getUserInfo();
	}

	public String getPath() {
		return getExtensionRepository().getPath();
	}

	/**
	 * return current extension repository. If it is not created, created one.
	 */
	public ExtensionRepository getExtensionRepository() {
		ExtensionRepository extrepo = ExtensionQueryUtil.getExtensionRepository();

		if (extrepo == null) {
			extrepo = createExtensionRepository();
		}
		return extrepo;
	}

	private ExtensionRepository createExtensionRepository() {
		ExtensionRepository repo = new ExtensionRepository();
		JPASession.currentEntityManager().persist(repo);
		return repo;
	}

	/**
	 * Fails with 9106 while an update runs and with 9107 while a synchronization runs.
	 */
	private void checkStatus() {
		if (this.isUpdating()) {
			throw new ODataServiceException(9106);
		}
		if (this.isSynchronizing()) {
			throw new ODataServiceException(9107);
		}
	}
}
