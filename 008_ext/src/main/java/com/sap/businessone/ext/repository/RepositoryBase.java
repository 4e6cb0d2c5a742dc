/*
 * Generic JPA base class: each subclass passes its entity class, and all share the injected
 * EntityManager for lookups, merges, removals and inserts.
 */
package com.sap.businessone.ext.repository;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RepositoryBase<T> {
	private static final Logger logger = LoggerFactory.getLogger(RepositoryBase.class);
	
	/**
	 * Kept because the generic type T is erased at runtime, and find needs the concrete class.
	 */
	private final Class<T> entityType;

	@PersistenceContext
	private EntityManager entityManager;

	protected RepositoryBase(Class<T> entityType) {
		this.entityType = entityType;
	}

	protected EntityManager entityManager() {
		return entityManager;
	}

	public T find(Object entityId) {
		return entityManager().find(entityType, entityId);
	}
	
	/**
	 * merge returns the managed instance, which may differ from the argument; later changes should
	 * go to the returned object.
	 */
	public T update(T entity) {
		return entityManager().merge(entity);
	}
	
	public void delete(Object entity) {
		entityManager().remove(entity);
	}

	public void persist(Object entity) {
		// The guard skips building the message and calling toString when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Persisting " + entity.toString());
		}
		entityManager().persist(entity);
	}
}
