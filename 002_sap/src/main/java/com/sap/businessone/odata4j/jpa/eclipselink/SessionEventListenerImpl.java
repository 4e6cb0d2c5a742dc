/*
 * Adapts EclipseLink session events to the one LifecycleListener supplied at construction. Every
 * callback is empty except two, which forward the raw SessionEvent only when the listener's
 * lifecycle type matches. Releasing a unit of work drives AfterCommitTran listeners, and a
 * finished rollback drives AfterRollback listeners. Listeners of any other lifecycle type receive
 * nothing from this class, and the type is read again on each event.
 */
package com.sap.businessone.odata4j.jpa.eclipselink;

import com.sap.businessone.odata4j.jpa.LifecycleListener;
import com.sap.businessone.odata4j.jpa.LifecycleType;

import org.eclipse.persistence.sessions.SessionEvent;
import org.eclipse.persistence.sessions.SessionEventListener;

public class SessionEventListenerImpl implements SessionEventListener {
	/**
	 * Set once by the constructor; a null listener would make the two forwarding callbacks throw
	 * NullPointerException.
	 */
	private LifecycleListener listener;
	
	public SessionEventListenerImpl(LifecycleListener listener) {
		super();
		
		this.listener = listener;
	}

	/**
	 * This and the other empty callbacks ignore their event; adding a triggerListener call to one
	 * of them would widen which lifecycle moments reach the listener.
	 */
	@Override
	public void missingDescriptor(SessionEvent event) {
	}

	@Override
	public void moreRowsDetected(SessionEvent event) {
	}

	@Override
	public void noRowsModified(SessionEvent event) {
	}

	@Override
	public void outputParametersDetected(SessionEvent event) {
	}

	@Override
	public void postAcquireClientSession(SessionEvent event) {
	}

	@Override
	public void postAcquireConnection(SessionEvent event) {
	}

	@Override
	public void postAcquireExclusiveConnection(SessionEvent event) {
	}

	@Override
	public void postAcquireUnitOfWork(SessionEvent event) {
	}

	@Override
	public void postBeginTransaction(SessionEvent event) {
	}

	@Override
	public void postCalculateUnitOfWorkChangeSet(SessionEvent event) {
	}

	@Override
	public void postCommitTransaction(SessionEvent event) {
	}

	@Override
	public void postCommitUnitOfWork(SessionEvent event) {
	}

	@Override
	public void postConnect(SessionEvent event) {
	}

	@Override
	public void postExecuteQuery(SessionEvent event) {
	}

	@Override
	public void postReleaseClientSession(SessionEvent event) {
	}

	@Override
	public void postReleaseUnitOfWork(SessionEvent event) {
		// AfterCommitTran listeners are driven from this release callback, not from
		// postCommitTransaction, which is left empty.
		if (listener.getLifecycleType() == LifecycleType.AfterCommitTran) {
			listener.triggerListener(event);
		}
	}

	@Override
	public void postResumeUnitOfWork(SessionEvent event) {
	}

	@Override
	public void postRollbackTransaction(SessionEvent event) {
		// Only the post-rollback callback forwards, and preRollbackTransaction stays empty, so
		// listeners see the event after the rollback has run.
		if (listener.getLifecycleType() == LifecycleType.AfterRollback) {
			listener.triggerListener(event);
		}
	}

	@Override
	public void postDistributedMergeUnitOfWorkChangeSet(SessionEvent event) {
	}

	@Override
	public void postMergeUnitOfWorkChangeSet(SessionEvent event) {
	}

	@Override
	public void preBeginTransaction(SessionEvent event) {
	}

	@Override
	public void preCalculateUnitOfWorkChangeSet(SessionEvent event) {
	}

	@Override
	public void preCommitTransaction(SessionEvent event) {
	}

	@Override
	public void preCommitUnitOfWork(SessionEvent event) {
	}

	@Override
	public void preExecuteQuery(SessionEvent event) {
	}

	@Override
	public void prepareUnitOfWork(SessionEvent event) {

	}

	@Override
	public void preReleaseClientSession(SessionEvent event) {

	}

	@Override
	public void preReleaseConnection(SessionEvent event) {

	}

	@Override
	public void preReleaseExclusiveConnection(SessionEvent event) {

	}

	@Override
	public void preReleaseUnitOfWork(SessionEvent event) {

	}

	@Override
	public void preRollbackTransaction(SessionEvent event) {

	}

	@Override
	public void preDistributedMergeUnitOfWorkChangeSet(SessionEvent event) {

	}

	@Override
	public void preMergeUnitOfWorkChangeSet(SessionEvent event) {

	}

	@Override
	public void preLogin(SessionEvent event) {

	}

	@Override
	public void postLogin(SessionEvent event) {

	}

	@Override
	public void preLogout(SessionEvent event) {

	}

	@Override
	public void postLogout(SessionEvent event) {

	}

}
