/*
 * On the after-rollback lifecycle event, discards the change logs staged for the current thread
 * without posting them, so nothing from a rolled-back transaction reaches the agent.
 */
package com.sap.businessone.sld.changelog;

import com.sap.businessone.odata4j.jpa.LifecycleType;
import com.sap.businessone.sld.model.ChangeLog;

import java.util.List;

/**
 * This listener class is to listen the event <i>AfterRollback</i>
 * 
 */
public class RollbackTransactionListener extends AbstractTransactionListener {

	@Override
	public LifecycleType getLifecycleType() {
		return LifecycleType.AfterRollback;
	}

	public void triggerListener(Object event) {
		synchronized (AbstractTransactionListener.stagingChangeLogs) {
			List<ChangeLog> changeLogList = AbstractTransactionListener.stagingChangeLogs.get();
			if (changeLogList != null) {
				changeLogList.clear();
				// A null value makes the next saveChangeLog on this thread create a new list.
				AbstractTransactionListener.stagingChangeLogs.set(null);
			}
		}
	}
}
