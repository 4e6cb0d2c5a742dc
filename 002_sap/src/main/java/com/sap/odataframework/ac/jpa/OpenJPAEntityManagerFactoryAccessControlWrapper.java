/*
 * Decorates an EntityManagerFactory so that all four createEntityManager variants pass each new
 * manager through wrap. The wrapper class is set after construction and read on every create, so
 * managers created before setEntityManagerWrapperClass stay unwrapped. All other methods, close
 * included, go straight to the raw factory.
 */
package com.sap.odataframework.ac.jpa;

import java.lang.reflect.Constructor;
import java.util.Map;

import javax.persistence.Cache;
import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.Query;
import javax.persistence.SynchronizationType;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.metamodel.Metamodel;

/**
 * The persistence unit's factory with row data access control: every entity manager it creates
 * is wrapped in an instance of the configured class (built with its (EntityManager)
 * constructor). Everything else is the wrapped factory's.
 */
public class OpenJPAEntityManagerFactoryAccessControlWrapper implements EntityManagerFactory {

	/**
	 * The factory that builds the real managers. It is fixed at construction.
	 */
	private final EntityManagerFactory raw;
	/**
	 * Read on every create; null means no wrapping.
	 */
	private Class<IRowDataAccessControlEntityManager> entityManagerWrapperClass;

	public OpenJPAEntityManagerFactoryAccessControlWrapper(EntityManagerFactory raw) {
		this.raw = raw;
	}

	/**
	 * With no class (null), the created entity managers are returned unwrapped.
	 */
	public void setEntityManagerWrapperClass(Class<IRowDataAccessControlEntityManager> entityManagerWrapperClass) {
		this.entityManagerWrapperClass = entityManagerWrapperClass;
	}

	private EntityManager wrap(EntityManager em) {
		if (entityManagerWrapperClass == null) {
			return em;
		}
		try {
			// The constructor is looked up on each call. It must be public and take exactly one
			// EntityManager parameter.
			Constructor<IRowDataAccessControlEntityManager> ctor = entityManagerWrapperClass
					.getConstructor(EntityManager.class);
			// The wrapper receives the raw manager that the raw factory just built.
			return ctor.newInstance(em);
		} catch (Exception e) {
			// The raw manager is closed before the failure is reported, so a failed wrap does not
			// leave it open. The cause is kept, whether a missing constructor, an abstract class
			// or an exception thrown by the constructor.
			em.close();
			throw new PersistenceException("Cannot wrap the entity manager in " + entityManagerWrapperClass.getName(), e);
		}
	}

	@Override
	public EntityManager createEntityManager() {
		// Every create wraps a newly built manager; none is reused.
		return wrap(raw.createEntityManager());
	}

	@Override
	public EntityManager createEntityManager(@SuppressWarnings("rawtypes") Map map) {
		return wrap(raw.createEntityManager(map));
	}

	@Override
	public EntityManager createEntityManager(SynchronizationType synchronizationType) {
		return wrap(raw.createEntityManager(synchronizationType));
	}

	@Override
	public EntityManager createEntityManager(SynchronizationType synchronizationType,
			@SuppressWarnings("rawtypes") Map map) {
		// The synchronization type and properties reach the raw factory unchanged; only the result
		// is wrapped.
		return wrap(raw.createEntityManager(synchronizationType, map));
	}

	@Override
	public CriteriaBuilder getCriteriaBuilder() {
		return raw.getCriteriaBuilder();
	}

	@Override
	public Metamodel getMetamodel() {
		return raw.getMetamodel();
	}

	@Override
	public boolean isOpen() {
		return raw.isOpen();
	}

	@Override
	public void close() {
		// Closes the raw factory. Managers already handed out are not tracked here.
		raw.close();
	}

	@Override
	public Map<String, Object> getProperties() {
		return raw.getProperties();
	}

	@Override
	public Cache getCache() {
		return raw.getCache();
	}

	@Override
	public PersistenceUnitUtil getPersistenceUnitUtil() {
		return raw.getPersistenceUnitUtil();
	}

	@Override
	public void addNamedQuery(String name, Query query) {
		raw.addNamedQuery(name, query);
	}

	@Override
	public <T> T unwrap(Class<T> cls) {
		// Unwrapping is answered by the raw factory alone.
		return raw.unwrap(cls);
	}

	@Override
	public <T> void addNamedEntityGraph(String graphName, EntityGraph<T> entityGraph) {
		raw.addNamedEntityGraph(graphName, entityGraph);
	}
}
