/*
 * Reads and writes the scheduling settings kept on the extension repository entity and turns them
 * into the first run time and the period used by the synchronization timer. A missing scheduled
 * time counts as now, and the interval is at least one hour.
 */
package com.sap.businessone.sld.businesslogic;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.businessmodel.ExtensionSynchronizationSettingObj;
import com.sap.businessone.sld.model.ExtensionRepository;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.util.Date;

import javax.persistence.EntityManager;

public class ExtensionSynchronizationSettingManager {

	public static Date getSynchronizationStartTime() {
		Date scheduledTime = getSynchronizationScheduledTime();
		return getNextStartTime(scheduledTime, getSynchronizationInterval());
	}

	public static Date getSynchronizationScheduledTime() {
		ExtensionRepository extRepo = ExtensionRepositoryManager.getInstance().getExtensionRepository();
		Date scheduledTime = extRepo.getScheduledTime();
		if (scheduledTime == null) {
			scheduledTime = new Date();
		}
		return scheduledTime;
	}

	/**
	 * Moves a past scheduled time forward by whole intervals to the first time after now; a future
	 * time is returned unchanged. For example, with a 2 h interval and a time 5 h ago, c = 2, so 6
	 * h are added and the run is 1 h from now.
	 */
	private static Date getNextStartTime(Date scheduledTime, int intervalHours) {
		Date now = new Date();
		long interval = intervalHours * 60L * 60 * 1000;
		long scheduled = scheduledTime.getTime();

		if (scheduled < now.getTime()) {
			long gap = now.getTime() - scheduled;
			if (gap <= interval) { //scheduled time is in one interval
				scheduled += interval;
			} else {
				long c = gap / interval;
				scheduled += interval * (c + 1);
			}
		}
		return new Date(scheduled);
	}

	public static Boolean isScheduled() {
		ExtensionRepository extRepo = ExtensionRepositoryManager.getInstance().getExtensionRepository();
		return extRepo.isScheduled();
	}

	public static int getSynchronizationInterval() {
		ExtensionRepository extRepo = ExtensionRepositoryManager.getInstance().getExtensionRepository();
		int interval = extRepo.getScheduledInterval();
		// Zero or negative values also become 1, so the period is never shorter than one hour.
		if (interval <= 1)
			interval = 1;
		return interval;
	}

	public static void updateSynchronizationSetting(ExtensionSynchronizationSettingObj setting) {
		EntityManager em = JPASession.currentEntityManager();
		UserInfo user = UserInfoHelper.getUserInfo();
		
		ExtensionRepository extRepo = ExtensionRepositoryManager.getInstance().getExtensionRepository();
		extRepo.setScheduled(setting.getEnableSchedule());
		extRepo.setScheduledTime(setting.getStartTime());
		extRepo.setScheduledInterval(setting.getInterval());
		// The session user saved here is the user that scheduled runs later execute as.
		extRepo.setScheduleUser(user.getId()); // set the right user
		extRepo.setCompatibilityCheckSwitch(setting.getEnableCompatibilityCheck());  // set compatibility check switch
		em.merge(extRepo);
		em.flush();
	}

}
