package com.sap.businessone.odata4j.jpa;

/**
 * Proxy around a JPA entity.
 *
 */
public interface EntityProxy<T> {
	/**
	 * Gets the wrapped entity.
	 * @return The wrapped entity.
	 */
	public T getEntity();
	/**
	 * Gets the snapshot of the entity taken when the proxy was created.
	 */
	public T getOldEntity();
}
