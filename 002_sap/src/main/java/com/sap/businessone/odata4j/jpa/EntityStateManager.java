package com.sap.businessone.odata4j.jpa;

/**
 * Reports which of the four EntityState values applies to a given entity.
 */
public interface EntityStateManager{
	EntityState getEntityState(Object entity);
}
