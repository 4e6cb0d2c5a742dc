package com.sap.businessone.odata4j.jpa;

import javax.persistence.EntityManager;

/**
 * EntityManager that also hands out its wrapped target manager and its entity state manager.
 */
public interface EntityManagerProxy extends EntityManager{
	public EntityManager getTargetEntityManager();
	public EntityStateManager getEntityStateManager(); 
}
