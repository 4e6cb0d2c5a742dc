package com.sap.businessone.odata4j.jpa;

/**
 * Values returned by EntityStateManager.getEntityState to classify an entity object.
 */
public enum EntityState{
	Persist,
	Delete,
	Merge,
	Retrieve
};
