/*
 * Wraps a JPA EntityManager and forwards its EntityManager calls to it unchanged, adding the
 * IRowDataAccessControlEntityManager extras on top. Those extras go into EclipseLink internals:
 * the wrapped manager must be an EclipseLink EntityManagerImpl. From it the code takes the active
 * unit of work to hand out a JDBC connection, and the server session's event manager to hook
 * lifecycle listeners. The single field, set only by the constructor, is the whole state of the
 * wrapper.
 */
package com.sap.odataframework.ac.jpa;

import com.sap.businessone.odata4j.jpa.EntityStateManager;
import com.sap.businessone.odata4j.jpa.LifecycleListener;
import com.sap.businessone.odata4j.jpa.LifecycleType;
import com.sap.businessone.odata4j.jpa.eclipselink.EclipseLinkEntityStateManager;
import com.sap.businessone.odata4j.jpa.eclipselink.SessionEventListenerImpl;

import java.sql.Connection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.LockModeType;
import javax.persistence.criteria.CriteriaQuery;

import org.eclipse.persistence.internal.databaseaccess.Accessor;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.sessions.UnitOfWorkImpl;
import org.eclipse.persistence.jpa.JpaEntityManager;
import org.eclipse.persistence.sessions.SessionEventListener;

/**
 * 此类的任何操作不应用行访问控制，是JPAEntityManager的一层封装
 */
public class EclipseLinkFakeRowAccessControlProxy implements
		IRowDataAccessControlEntityManager {

	/**
	 * Target of all delegation; it has no setter, so it stays as the constructor left it for the
	 * life of the proxy.
	 */
	private EntityManager originalEM = null;

	/**
	 * Leaves the target null, and every method except getTargetEntityManager dereferences it, so
	 * those calls throw NullPointerException on an instance built this way.
	 */
	public EclipseLinkFakeRowAccessControlProxy() {
	}

	public EclipseLinkFakeRowAccessControlProxy(EntityManager original) {
		originalEM = original;
	}

	public void clear() {
		originalEM.clear();
	}

	public void close() {
		originalEM.close();
	}

	public boolean contains(Object entity) {
		return originalEM.contains(entity);
	}

    public <T> javax.persistence.TypedQuery<T> createNamedQuery(String name,
                                    java.lang.Class<T> resultClass) {
	    return originalEM.createNamedQuery(name, resultClass);
    }

	public javax.persistence.Query createNamedQuery(String sqlString) {
	    return originalEM.createNamedQuery(sqlString);
    }

	public javax.persistence.Query createNativeQuery(String sqlString,
			java.lang.Class resultClass) {
	    return originalEM.createNativeQuery(sqlString, resultClass);
    }

	public javax.persistence.Query createNativeQuery(String sqlString,
			String resultSetMapping) {
	    return originalEM.createNativeQuery(sqlString, resultSetMapping);
    }

	public javax.persistence.Query createNativeQuery(String sqlString) {
	    return originalEM.createNativeQuery(sqlString);
    }

	public <T> javax.persistence.TypedQuery<T> createQuery(
			CriteriaQuery<T> criteriaQuery) {
	    return originalEM.createQuery(criteriaQuery);
    }

	public <T> javax.persistence.TypedQuery<T> createQuery(String qlString,
			java.lang.Class<T> resultClass) {
	    return originalEM.createQuery(qlString, resultClass);
    }

	public javax.persistence.Query createQuery(String qlString) {
	    return originalEM.createQuery(qlString);
    }

	public void detach(Object entity) {
		originalEM.detach(entity);
	}

	@SuppressWarnings("unchecked")
	public <T> T find(java.lang.Class<T> entityClass, Object primaryKey,
			LockModeType lockMode, java.util.Map<String, Object> properties) {
		return originalEM.find(entityClass, primaryKey, lockMode, properties);
	}

	@SuppressWarnings("unchecked")
	public <T> T find(java.lang.Class<T> entityClass, Object primaryKey,
			LockModeType lockMode) {
		return originalEM.find(entityClass, primaryKey, lockMode);
	}

	@SuppressWarnings("unchecked")
	public <T> T find(java.lang.Class<T> entityClass, Object primaryKey,
			java.util.Map<String, Object> properties) {
		return originalEM.find(entityClass, primaryKey, properties);
	}

	@SuppressWarnings("unchecked")
	public <T> T find(java.lang.Class<T> entityClass, Object primaryKey) {
		return originalEM.find(entityClass, primaryKey);
	}

	public void flush() {
		originalEM.flush();
	}

	public javax.persistence.criteria.CriteriaBuilder getCriteriaBuilder() {
		return originalEM.getCriteriaBuilder();
	}

	/**
	 * Returns the wrapped manager's provider delegate, not this proxy, so code that unwraps
	 * through it works on the underlying session directly.
	 */
	public Object getDelegate() {
		return originalEM.getDelegate();
	}

	public javax.persistence.FlushModeType getFlushMode() {
		return originalEM.getFlushMode();
	}

	public LockModeType getLockMode(Object entity) {
		return originalEM.getLockMode(entity);
	}

	public javax.persistence.metamodel.Metamodel getMetamodel() {
		return originalEM.getMetamodel();
	}

	public java.util.Map<String, Object> getProperties() {
		return originalEM.getProperties();
	}

	@SuppressWarnings("unchecked")
	public <T> T getReference(java.lang.Class<T> entityClass, Object primaryKey) {
		return originalEM.getReference(entityClass, primaryKey);
	}

	/**
	 * Transactions begun through the returned object run on the wrapped manager; commit and
	 * rollback listeners fire via the server session events registered below.
	 */
	public EntityTransaction getTransaction() {
		return originalEM.getTransaction();
	}

	public boolean isOpen() {
		return originalEM.isOpen();
	}

	public void joinTransaction() {
		originalEM.joinTransaction();
	}

	public void lock(Object entity, LockModeType lockMode,
			java.util.Map<String, Object> properties) {
		originalEM.lock(entity, lockMode, properties);
	}

	public void lock(Object entity, LockModeType lockMode) {
		originalEM.lock(entity, lockMode);
	}

	@SuppressWarnings("unchecked")
	public <T> T merge(T entity) {
		return originalEM.merge(entity);
	}

	public void persist(Object entity) {
		originalEM.persist(entity);
	}

	public void refresh(Object entity, LockModeType lockMode,
			java.util.Map<String, Object> properties) {
		originalEM.refresh(entity, lockMode, properties);
	}

	public void refresh(Object entity, LockModeType lockMode) {
		originalEM.refresh(entity, lockMode);
	}

	public void refresh(Object entity, java.util.Map<String, Object> properties) {
		originalEM.refresh(entity, properties);
	}

	public void refresh(Object entity) {
		originalEM.refresh(entity);
	}

	public void remove(Object entity) {
		originalEM.remove(entity);
	}

	public void setFlushMode(javax.persistence.FlushModeType flushMode) {
		originalEM.setFlushMode(flushMode);
	}

	public void setProperty(String propertyName, Object value) {
		originalEM.setProperty(propertyName, value);
	}

    @SuppressWarnings("unchecked")
    public <T> T unwrap(java.lang.Class<T> cls) {
	    return originalEM.unwrap(cls);
    }

	/**
	 * Gives callers the raw wrapped manager.
	 */
	public EntityManager getTargetEntityManager() {
		return originalEM;
	}

	@Override
	public EntityManagerFactory getEntityManagerFactory() {
		return originalEM.getEntityManagerFactory();
	}

	@Override
	public Connection getConnection() {
	    // Throws ClassCastException if the wrapped manager is not EclipseLink's EntityManagerImpl;
	    // the same cast precondition holds for the listener methods below.
	    EntityManagerImpl _em = (EntityManagerImpl)originalEM;
		UnitOfWorkImpl unitOfWork = (UnitOfWorkImpl)((JpaEntityManager)_em.getDelegate()).getActiveSession();
	    // Starts the database transaction now instead of at flush or commit, so the unit of work
	    // holds an accessor with a live connection before it is read below.
	    unitOfWork.beginEarlyTransaction();
	    Accessor accessor = unitOfWork.getAccessor();
	    // The increment, passed the parent session, is immediately matched by a decrement, so the
	    // accessor's call count ends where it started.
	    accessor.incrementCallCount(unitOfWork.getParent());
	    accessor.decrementCallCount();
	    // The connection belongs to the unit of work's current transaction; statements run on it
	    // share that transaction with the JPA operations.
	    return accessor.getConnection();
	}

	@Override
	public void addLifecycleListener(LifecycleListener listener) {
		// Only the four commit and rollback lifecycle types are registered; a listener of any
		// other type is silently ignored and never called. Registration goes on the server
		// session's event manager, wrapped in a SessionEventListenerImpl, not on this manager's
		// unit of work.
		if(listener.getLifecycleType() == LifecycleType.PreCommitTran 
				|| listener.getLifecycleType() == LifecycleType.AfterCommitTran
				|| listener.getLifecycleType() == LifecycleType.PreRollback
				|| listener.getLifecycleType() == LifecycleType.AfterRollback){

		    ((EntityManagerImpl)originalEM).getServerSession().getEventManager().addListener(new SessionEventListenerImpl(listener));
		}
	}

	@Override
	public void removeLifecycleListeners() {
		// Fetches the complete listener list of the server session's event manager, not just the
		// listeners added through addLifecycleListener.
		List<SessionEventListener> listeners = ((EntityManagerImpl)originalEM).getServerSession().getEventManager().getListeners();
		
		// Each listener found is removed, including ones registered on that event manager by other
		// code.
		for(SessionEventListener listener : listeners){
			((EntityManagerImpl)originalEM).getServerSession().getEventManager().removeListener(listener);
		}
	}

	@Override
	public EntityStateManager getEntityStateManager() {

		// Builds a new state manager over the wrapped manager on every call; nothing is cached in
		// this proxy.
		return new EclipseLinkEntityStateManager(originalEM);
	}
}
