package com.sap.businessone.odata4j.jpa;

/**
 * Registration point for LifecycleListener instances, each naming its own LifecycleType.
 */
public interface LifecycleManager{
	public void addLifecycleListener(LifecycleListener listener);
}
