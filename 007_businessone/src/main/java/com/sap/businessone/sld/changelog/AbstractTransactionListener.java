package com.sap.businessone.sld.changelog;

import com.sap.businessone.odata4j.jpa.LifecycleListener;
import com.sap.businessone.sld.model.ChangeLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A base class for all transaction listener classes in order to trace all modify operation for entitiy in one tansaction. These
 * modify operations will be cached in one entity log list before the transaction commits or rolls back.
 * 
 */
public abstract class AbstractTransactionListener implements LifecycleListener {

	/**
	 * Each thread keeps its own staging list, so only the thread that wrote a transaction's logs
	 * sees them. The commit and rollback listeners clear the list afterwards.
	 */
	protected final static ThreadLocal<List<ChangeLog>> stagingChangeLogs = new ThreadLocal<List<ChangeLog>>();

	/**
	 * If the operation should be logged, saving logs to cache.
	 * 
	 * @param log
	 */
	public static void saveChangeLog(ChangeLog log) {
		if (log != null) {
			synchronized (stagingChangeLogs) {
				List<ChangeLog> changeLogList = stagingChangeLogs.get();

				if (changeLogList == null) {
					changeLogList = new ArrayList<ChangeLog>();
					stagingChangeLogs.set(changeLogList);
				}
				// Duplicates are matched by id only. A log with a null id is never treated as a
				// duplicate, so it is always added.
				if (!contains(changeLogList, log)) {
					changeLogList.add(log);
				}
			}
		}
	}

	private static boolean contains(List<ChangeLog> changeLogList, ChangeLog newLog) {
		for (ChangeLog log : changeLogList) {
			if (log.getId() != null && newLog.getId() != null && log.getId().equals(newLog.getId()))
				return true;
		}
		return false;
	}
}
