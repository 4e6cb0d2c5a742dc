/*
 * On the after-commit lifecycle event, hands every change log staged for the current thread to the
 * shared agent, then drops that thread's staging list.
 */
package com.sap.businessone.sld.changelog;

import com.sap.businessone.odata4j.jpa.LifecycleType;
import com.sap.businessone.sld.model.ChangeLog;

import java.util.List;

/**
 * This listener class is to listen the event <i>AfterCommitTran</i>
 * 
 */
public class CompleteTransactionListener extends AbstractTransactionListener {

	@Override
	public LifecycleType getLifecycleType() {
		return LifecycleType.AfterCommitTran;
	}

	public void triggerListener(Object event) {
		// Locks the same ThreadLocal object that saveChangeLog locks, so staging and flushing use
		// one monitor.
		synchronized (AbstractTransactionListener.stagingChangeLogs) {
			List<ChangeLog> changeLogList = AbstractTransactionListener.stagingChangeLogs.get();
			if (changeLogList != null) {
				for (ChangeLog log : changeLogList) {
					ChangeLogAgent.getInstance().post(log);
				}
				changeLogList.clear();
				// With the value reset to null, the next transaction on this thread starts a fresh
				// list.
				AbstractTransactionListener.stagingChangeLogs.set(null);
			}
		}
	}
}
