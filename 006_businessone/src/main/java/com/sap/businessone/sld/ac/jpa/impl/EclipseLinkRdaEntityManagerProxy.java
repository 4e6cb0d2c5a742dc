/*
 * Wraps an EntityManager so that reads obey row-level access control for the current user's
 * groups. JPQL, named and criteria queries are rewritten by an IJpqlEnhancer. The find overloads
 * return null when AuthorizationServiceImpl denies access. Native queries are only allowed when
 * the odata4j.devMode setting is true. Each check first asks the ICurrentUserIdentityManager
 * whether enhancement should be skipped, and if so the call goes straight to the wrapped manager.
 * Writes, locking, transactions and the remaining methods are forwarded unchanged, and a few
 * EclipseLink-specific helpers expose the JDBC connection and session event listeners.
 */
package com.sap.businessone.sld.ac.jpa.impl;

import com.sap.businessone.base.UserGroup;
import com.sap.businessone.odata4j.jpa.EntityStateManager;
import com.sap.businessone.odata4j.jpa.LifecycleListener;
import com.sap.businessone.odata4j.jpa.LifecycleType;
import com.sap.businessone.odata4j.jpa.eclipselink.EclipseLinkEntityStateManager;
import com.sap.businessone.odata4j.jpa.eclipselink.SessionEventListenerImpl;
import com.sap.businessone.sld.ac.AuthorizationException;
import com.sap.businessone.sld.ac.auth.ICurrentUserIdentityManager;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.ac.auth.impl.CurrentUserIdentityManager;
import com.sap.businessone.sld.ac.jpa.IJpqlEnhancer;
import com.sap.odataframework.Settings;
import com.sap.odataframework.ac.jpa.IRowDataAccessControlEntityManager;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.metamodel.Metamodel;

import org.eclipse.persistence.internal.databaseaccess.Accessor;
import org.eclipse.persistence.internal.jpa.EJBQueryImpl;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.sessions.UnitOfWorkImpl;
import org.eclipse.persistence.jpa.JpaEntityManager;
import org.eclipse.persistence.queries.DatabaseQuery;
import org.eclipse.persistence.sessions.DatabaseRecord;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.SessionEventListener;

public class EclipseLinkRdaEntityManagerProxy implements IRowDataAccessControlEntityManager {

	/**
	 * Underlying manager that receives every call once the access checks pass.
	 */
	private EntityManager originalEM;
	/**
	 * Default collaborators; the setters near the end of the class replace them, and the new ones
	 * are used from the next call on.
	 */
	private ICurrentUserIdentityManager userManager = new CurrentUserIdentityManager();
	private IJpqlEnhancer enhancer = new JpqlEnhancer();
	private AuthorizationServiceImpl auth = new AuthorizationServiceImpl();
	
	public EclipseLinkRdaEntityManagerProxy() {
		
	}
	
	public EclipseLinkRdaEntityManagerProxy(EntityManager original) {
		this.originalEM = original;
	}
	
	@Override
	public void clear() {
		this.originalEM.clear();
	}

	@Override
	public void close() {
		this.originalEM.close();
	}

	@Override
	public boolean contains(Object entity) {
		return this.originalEM.contains(entity);
	}

	@Override
	public <T> TypedQuery<T> createNamedQuery(String name, Class<T> resultClass) {
		String enhancedQuery = name;
		if (!this.passOverEnhancement()) {
			enhancedQuery = this.enhancer.enhanceJpql(name, this.currentUserGroups());
		}
		
		return this.originalEM.createNamedQuery(enhancedQuery, resultClass);
	}

	/**
	 * Converts the current groups (act-as groups when acting as someone) into the array form taken
	 * by the enhancer and the authorization service.
	 */
	private UserGroup[] currentUserGroups() {
		return this.userManager.getCurrentUserGroups().toArray(new UserGroup[0]);
	}
	
	private boolean passOverEnhancement() {
		return this.userManager.shouldPassOverEnhancement();
	}

	@Override
	public Query createNamedQuery(String name) {
		String enhancedQuery = name;
		if (!this.passOverEnhancement()) {
			enhancedQuery = this.enhancer.enhanceJpql(name, this.currentUserGroups());
		}

		return this.originalEM.createNamedQuery(enhancedQuery);
	}

	@Override
	public Query createNativeQuery(String sql, @SuppressWarnings("rawtypes") Class resultClass) {
		// Boolean.parseBoolean treats a missing or non-"true" setting as false, so in that case
		// the native query is refused.
		boolean devMode = Boolean.parseBoolean(Settings.get("odata4j.devMode"));
		if (devMode) {
			return this.originalEM.createNativeQuery(sql, resultClass);
		} else {
			throw new AuthorizationException("Please use other query types");
		}
	}

	@Override
	public Query createNativeQuery(String sql, String resultSetMapping) {
		boolean devMode = Boolean.parseBoolean(Settings.get("odata4j.devMode"));
		if (devMode) {
			return this.originalEM.createNativeQuery(sql, resultSetMapping);
		} else {
			throw new AuthorizationException("Please use other query types");
		}
	}

	@Override
	public Query createNativeQuery(String sql) {
		boolean devMode = Boolean.parseBoolean(Settings.get("odata4j.devMode"));
		if (devMode) {
			return this.originalEM.createNativeQuery(sql);
		} else {
			throw new AuthorizationException("Please use other query types");
		}
	}

	@Override
	public <T> TypedQuery<T> createQuery(CriteriaQuery<T> criteriaQuery) {
		if (this.passOverEnhancement()) {
			return this.originalEM.createQuery(criteriaQuery);
		}
		
		// A criteria query cannot be rewritten as text directly. It is built normally, then
		// prepared against the active session with an empty record so its generated string can be
		// read. That string is enhanced and recreated as a query of the same result type. The cast
		// relies on the wrapped manager being EclipseLink's.
		TypedQuery<T> query = this.originalEM.createQuery(criteriaQuery);
		Session session = this.originalEM.unwrap(JpaEntityManager.class).getActiveSession();
		DatabaseQuery databaseQuery = ((EJBQueryImpl<T>)query).getDatabaseQuery();
		databaseQuery.prepareCall(session, new DatabaseRecord());
		String queryString = databaseQuery.getSQLString();
		String enhanceJpql = this.enhancer.enhanceJpql(queryString, criteriaQuery.getResultType(), this.currentUserGroups());
		return originalEM.createQuery(enhanceJpql, criteriaQuery.getResultType());
	}

	@Override
	public <T> TypedQuery<T> createQuery(String jpql, Class<T> resultClass) {
		String enhancedQuery = jpql;
		
		if (!this.passOverEnhancement()) {
			// Passing resultClass lets the enhancer return the query unchanged when that class has
			// no authorization model.
			enhancedQuery = this.enhancer.enhanceJpql(jpql, resultClass, this.currentUserGroups());
		}
		
		return this.originalEM.createQuery(enhancedQuery, resultClass);
	}

	@Override
	public Query createQuery(String jpql) {
		String enhancedQuery = jpql;
		
		if (!this.passOverEnhancement()) {
			enhancedQuery = this.enhancer.enhanceJpql(jpql, this.currentUserGroups());
		}
		
		return this.originalEM.createQuery(enhancedQuery);
	}

	@Override
	public void detach(Object entity) {
		this.originalEM.detach(entity);
	}

	@Override
	public <T> T find(Class<T> entityClass, Object primaryKey, LockModeType lockMode, Map<String, Object> properties) {
		if (this.passOverEnhancement()) {
			return this.originalEM.find(entityClass, primaryKey, lockMode, properties);
		}
		
		// Access is decided from class and key before loading, so a denied entity is never
		// fetched. Denial returns null, the same as a missing row.
		if (this.auth.hasAuthorization(entityClass, primaryKey, this.currentUserGroups())) {
			return this.originalEM.find(entityClass, primaryKey, lockMode, properties);
		}
		
		return null;
	}

	@Override
	public <T> T find(Class<T> entityClass, Object primaryKey, LockModeType lockMode) {
		if (this.passOverEnhancement()) {
			return this.originalEM.find(entityClass, primaryKey, lockMode);
		}
		
		if (this.auth.hasAuthorization(entityClass, primaryKey, this.currentUserGroups())) {
			return this.originalEM.find(entityClass, primaryKey, lockMode);
		}
		
		return null;
	}

	@Override
	public <T> T find(Class<T> entityClass, Object primaryKey, Map<String, Object> properties) {
		if (this.passOverEnhancement()) {
			return this.originalEM.find(entityClass, primaryKey, properties);
		}
		
		if (this.auth.hasAuthorization(entityClass, primaryKey, this.currentUserGroups())) {
			return this.originalEM.find(entityClass, primaryKey, properties);
		}
		
		return null;
	}

	@Override
	public <T> T find(Class<T> entityClass, Object primaryKey) {
		// Unlike the other overloads, this one loads the entity first and passes the loaded
		// instance, which may be null, to hasAuthorization.
		T find = this.originalEM.find(entityClass, primaryKey);
		
		
		if (this.passOverEnhancement()) {
			return find;
		}
		
		if (this.auth.hasAuthorization(find, this.currentUserGroups())) {
			return find;
		}
		
		return null;
	}

	@Override
	public void flush() {
		this.originalEM.flush();
	}

	@Override
	public CriteriaBuilder getCriteriaBuilder() {
		return this.originalEM.getCriteriaBuilder();
	}

	@Override
	public Object getDelegate() {
		return this.originalEM.getDelegate();
	}

	@Override
	public EntityManagerFactory getEntityManagerFactory() {
		return this.originalEM.getEntityManagerFactory();
	}

	@Override
	public FlushModeType getFlushMode() {
		return this.originalEM.getFlushMode();
	}

	@Override
	public LockModeType getLockMode(Object entity) {
		return this.originalEM.getLockMode(entity);
	}

	@Override
	public Metamodel getMetamodel() {
		return this.originalEM.getMetamodel();
	}

	@Override
	public Map<String, Object> getProperties() {
		return this.originalEM.getProperties();
	}

	@Override
	public <T> T getReference(Class<T> entityClass, Object primaryKey) {
		return this.originalEM.getReference(entityClass, primaryKey);
	}

	@Override
	public EntityTransaction getTransaction() {
		return this.originalEM.getTransaction();
	}

	@Override
	public boolean isOpen() {
		return this.originalEM.isOpen();
	}

	@Override
	public void joinTransaction() {
		this.originalEM.joinTransaction();
	}

	@Override
	public void lock(Object entity, LockModeType lockMode, Map<String, Object> properties) {
		this.originalEM.lock(entity, lockMode, properties);
	}

	@Override
	public void lock(Object entity, LockModeType lockMode) {
		this.originalEM.lock(entity, lockMode);
	}

	@Override
	public <T> T merge(T entity) {
		return this.originalEM.merge(entity);
	}

	@Override
	public void persist(Object entity) {
		this.originalEM.persist(entity);
	}

	@Override
	public void refresh(Object entity, LockModeType lockMode, Map<String, Object> properties) {
		this.originalEM.refresh(entity, lockMode, properties);
	}

	@Override
	public void refresh(Object entity, LockModeType lockMode) {
		this.originalEM.refresh(entity, lockMode);
	}

	@Override
	public void refresh(Object entity, Map<String, Object> properties) {
		this.originalEM.refresh(entity, properties);
	}

	@Override
	public void refresh(Object entity) {
		this.originalEM.refresh(entity);
	}

	@Override
	public void remove(Object entity) {
		this.originalEM.remove(entity);
	}

	@Override
	public void setFlushMode(FlushModeType flushMode) {
		this.originalEM.setFlushMode(flushMode);
	}

	@Override
	public void setProperty(String name, Object value) {
		this.originalEM.setProperty(name, value);
	}

	@Override
	public <T> T unwrap(Class<T> type) {
		return this.originalEM.unwrap(type);
	}
	
	public void setCurrentUserIdentityManager(ICurrentUserIdentityManager manager) {
		this.userManager = manager;
	}
	
	public void setJpqlEnhancer(IJpqlEnhancer enhancer) {
		this.enhancer = enhancer;
	}
	
	public void setAuthorizationFilter(AuthorizationServiceImpl filter) {
		this.auth = filter;
	}

	@Override
	public EntityManager getTargetEntityManager() {
		return this.originalEM;
	}

    public Connection getConnection() {
    	// These casts require the wrapped manager to be EclipseLink's EntityManagerImpl; any other
    	// implementation fails with ClassCastException.
    	EntityManagerImpl entityManagerImpl = (EntityManagerImpl) this.originalEM;
		UnitOfWorkImpl unitOfWork = (UnitOfWorkImpl) ((JpaEntityManager)entityManagerImpl.getDelegate()).getActiveSession();
		// Beginning the transaction early makes the unit of work hold its database accessor before
		// the connection is read from it.
		unitOfWork.beginEarlyTransaction();
        Accessor accessor = unitOfWork.getAccessor();
        accessor.incrementCallCount(unitOfWork.getParent());
        accessor.decrementCallCount();
        return accessor.getConnection();
    }

	public void addLifecycleListener(LifecycleListener listener) {
		// Only the four commit and rollback lifecycle types are registered, each wrapped as a
		// listener on the shared server session. Any other type is ignored without error.
		if (listener.getLifecycleType() == LifecycleType.PreCommitTran || listener.getLifecycleType() == LifecycleType.AfterCommitTran ||
			listener.getLifecycleType() == LifecycleType.PreRollback || listener.getLifecycleType() == LifecycleType.AfterRollback) 
			((EntityManagerImpl) this.originalEM).getServerSession().getEventManager().addListener(new SessionEventListenerImpl(listener));
	}

	public void removeLifecycleListeners() {
		// Every listener on the server session's event manager is removed, not only those added
		// through addLifecycleListener.
		List <SessionEventListener> eventListeners = ((EntityManagerImpl) this.originalEM).getServerSession().getEventManager().getListeners();
		for (SessionEventListener listener: eventListeners) {
			((EntityManagerImpl) this.originalEM).getServerSession().getEventManager().removeListener(listener);
		}
	}

	@Override
	public EntityStateManager getEntityStateManager() {
		// A new state manager over the wrapped manager is created on each call.
		return new EclipseLinkEntityStateManager(this.originalEM);
	}
}
