package com.sap.businessone.odata4j.jpa;

/**
 * Transaction phases before and after commit and rollback that a listener targets.
 */
public enum LifecycleType{
	PreCommitTran,
	AfterCommitTran,
	PreRollback,
	AfterRollback
}
