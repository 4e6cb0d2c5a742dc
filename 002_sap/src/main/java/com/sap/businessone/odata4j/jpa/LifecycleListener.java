package com.sap.businessone.odata4j.jpa;

/**
 * Interface for listening life phases on transaction life cycle.
 *
 */
public interface LifecycleListener {
	public LifecycleType getLifecycleType();
	/**
	 * Receives the object for the phase returned by getLifecycleType.
	 */
	public void triggerListener(Object object);
}
