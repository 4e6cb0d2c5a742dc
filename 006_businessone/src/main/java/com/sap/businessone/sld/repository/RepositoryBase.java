/*
 * Generic base for the repositories: it holds the container-injected JPA EntityManager, which
 * subclasses reach through entityManager(), and provides merge-based update and remove-based
 * delete.
 */
package com.sap.businessone.sld.repository;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public abstract class RepositoryBase<T> {

	@PersistenceContext
	private EntityManager entityManager;

	protected EntityManager entityManager() {
		return this.entityManager;
	}

	public void update(T t) {
		entityManager().merge(t);
	}

	public void delete(T t) {
		entityManager().remove(t);
	}

}
