/*
 * Wraps a JPA EntityManager so that reads go through row-level access control for the current
 * user. JPQL and named queries are rewritten by the IJpqlEnhancer using the user's groups.
 * Criteria queries are turned into a query string and rewritten the same way. find checks the
 * AuthorizationServiceImpl and yields null when access is denied. Every check is skipped when the
 * ICurrentUserIdentityManager says to pass over enhancement. Native SQL is refused unless the
 * odata4j.devMode setting is true, and all remaining calls, including writes, go straight to the
 * wrapped manager.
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

public class EclipseLinkRdaEntityManagerProxy implements IRowDataAccessControlEntityManager {

	/**
	 * Set only by the one-argument constructor; with the no-argument constructor it stays null,
	 * while every delegating method dereferences it.
	 */
	private EntityManager originalEM;
	/**
	 * Supplies the current user's groups and the pass-over flag; this default, like the enhancer
	 * and authorization service below, can be replaced through the setters at the end of the
	 * class.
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
		originalEM.clear();
	}

	@Override
	public void close() {
		originalEM.close();
	}

	@Override
	public boolean contains(Object entity) {
		return originalEM.contains(entity);
	}

	@Override
	public <T> TypedQuery<T> createNamedQuery(String queryName,
			Class<T> resultClass) {
		String enhancedQuery = queryName;
		// The pass-over flag is asked for on every call rather than stored, so whatever the
		// identity manager reports at that moment decides whether the query is rewritten.
		if (!this.passOverEnhancement()) {
			enhancedQuery = enhancer.enhanceJpql(queryName,
					this.currentUserGroups());
		}
		return originalEM.createNamedQuery(enhancedQuery, resultClass);
	}

	private UserGroup[] currentUserGroups() {
		// Copies the group collection into an array for the UserGroup varargs taken by the
		// enhancer and authorization service; the zero-length argument lets toArray size the
		// result.
		return userManager.getCurrentUserGroups().toArray(new UserGroup[0]);
	}

	private boolean passOverEnhancement() {
		return userManager.shouldPassOverEnhancement();
	}

	@Override
	public Query createNamedQuery(String queryName) {
		String enhancedQuery = queryName;
		if (!this.passOverEnhancement()) {
			enhancedQuery = enhancer.enhanceJpql(queryName,
					this.currentUserGroups());
		}
		return originalEM.createNamedQuery(enhancedQuery);
	}

	@Override
	public Query createNativeQuery(String sqlString, Class resultClass) {

		// Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
		// different odata4j.devMode value means the query is refused with AuthorizationException.
		boolean devMode = Boolean.parseBoolean(Settings.get("odata4j.devMode"));
		if (devMode) {
			return originalEM.createNativeQuery(sqlString, resultClass);
		}
		throw new AuthorizationException("Please use other query types");
	}

	@Override
	public Query createNativeQuery(String sqlString, String resultSetMapping) {
		boolean devMode = Boolean.parseBoolean(Settings.get("odata4j.devMode"));
		if (devMode) {
			return originalEM.createNativeQuery(sqlString, resultSetMapping);
		}
		throw new AuthorizationException("Please use other query types");
	}

	@Override
	public Query createNativeQuery(String sqlString) {
		boolean devMode = Boolean.parseBoolean(Settings.get("odata4j.devMode"));
		if (devMode) {
			return originalEM.createNativeQuery(sqlString);
		}

		throw new AuthorizationException("Please use other query types");
	}

	@Override
	public <T> TypedQuery<T> createQuery(CriteriaQuery<T> criteriaQuery) {
		// Under pass-over, the criteria query is created once and returned untouched, skipping the
		// preparation below.
		if (passOverEnhancement()) {
			return originalEM.createQuery(criteriaQuery);
		}

		TypedQuery<T> query = originalEM.createQuery(criteriaQuery);

		Session session = originalEM.unwrap(JpaEntityManager.class)
				.getActiveSession();

		// The cast to EJBQueryImpl ties this path to EclipseLink; prepareCall against the active
		// session with an empty DatabaseRecord is what gives getSQLString text to return.
		DatabaseQuery databaseQuery = ((EJBQueryImpl) query)
				.getDatabaseQuery();
		databaseQuery.prepareCall(session, new DatabaseRecord());

		String queryString = databaseQuery.getSQLString();
		// The prepared string is passed with the criteria result type, so the class-aware enhancer
		// returns it untouched when that type has no authorization model. A new query is then
		// built from the returned text, and the first query object is not used further.
		String enhanceJpql = enhancer.enhanceJpql(queryString,
				criteriaQuery.getResultType(), this.currentUserGroups());

		return originalEM.createQuery(enhanceJpql, criteriaQuery.getResultType());

	}

	@Override
	public <T> TypedQuery<T> createQuery(String jpql, Class<T> resultClass) {
		String enhancedQuery = jpql;
		if (!this.passOverEnhancement()) {
			enhancedQuery = enhancer.enhanceJpql(jpql, resultClass,
					this.currentUserGroups());
		}
		return originalEM.createQuery(enhancedQuery, resultClass);
	}

	@Override
	public Query createQuery(String jpql) {
		String enhancedQuery = jpql;
		if (!this.passOverEnhancement()) {
			enhancedQuery = enhancer.enhanceJpql(jpql, this.currentUserGroups());
		}
		return originalEM.createQuery(enhancedQuery);
	}

	@Override
	public void detach(Object entity) {
		originalEM.detach(entity);
	}

	@Override
	public <T> T find(Class<T> entityClass, Object primaryKey,
			LockModeType lockMode, Map<String, Object> properties) {
		if (passOverEnhancement()) {
			return originalEM.find(entityClass, primaryKey, lockMode,
					properties);
		}
		// Authorization is checked by class and key before loading, so the entity is not read at
		// all when access is denied. A denied lookup returns null, which callers cannot tell apart
		// from a missing row.
		if (auth.hasAuthorization(entityClass, primaryKey,
				this.currentUserGroups())) {
			return originalEM
					.find(entityClass, primaryKey, lockMode, properties);
		}
		return null;
	}

	@Override
	public <T> T find(Class<T> entityClass, Object primaryKey,
			LockModeType lockMode) {
		if (passOverEnhancement()) {
			return originalEM.find(entityClass, primaryKey, lockMode);
		}
		if (auth.hasAuthorization(entityClass, primaryKey,
				this.currentUserGroups())) {
			return originalEM.find(entityClass, primaryKey, lockMode);
		}
		return null;
	}

	@Override
	public <T> T find(Class<T> entityClass, Object primaryKey,
			Map<String, Object> properties) {
		if (passOverEnhancement()) {
			return originalEM.find(entityClass, primaryKey, properties);
		}
		if (auth.hasAuthorization(entityClass, primaryKey,
				this.currentUserGroups())) {
			return originalEM.find(entityClass, primaryKey, properties);
		}
		return null;
	}

	@Override
	public <T> T find(Class<T> entityClass, Object primaryKey) {
		// Unlike the other find overloads, this one always loads the entity first and then checks
		// authorization on the loaded instance.
		T found = originalEM.find(entityClass, primaryKey);
		if (passOverEnhancement()) {
			return found;
		}
		if (auth.hasAuthorization(found, this.currentUserGroups())) {
			return found;
		}
		return null;
	}

	@Override
	public void flush() {
		originalEM.flush();
	}

	@Override
	public CriteriaBuilder getCriteriaBuilder() {
		return originalEM.getCriteriaBuilder();
	}

	@Override
	public Object getDelegate() {
		return originalEM.getDelegate();
	}

	@Override
	public EntityManagerFactory getEntityManagerFactory() {
		return originalEM.getEntityManagerFactory();
	}

	@Override
	public FlushModeType getFlushMode() {
		return originalEM.getFlushMode();
	}

	@Override
	public LockModeType getLockMode(Object entity) {
		return originalEM.getLockMode(entity);
	}

	@Override
	public Metamodel getMetamodel() {
		return originalEM.getMetamodel();
	}

	@Override
	public Map<String, Object> getProperties() {
		return originalEM.getProperties();
	}

	/**
	 * getReference, like the write, lock and refresh methods below, passes through without any
	 * access check.
	 */
	@Override
	public <T> T getReference(Class<T> entityClass, Object primaryKey) {
		return originalEM.getReference(entityClass, primaryKey);
	}

	@Override
	public EntityTransaction getTransaction() {
		return originalEM.getTransaction();
	}

	@Override
	public boolean isOpen() {
		return originalEM.isOpen();
	}

	@Override
	public void joinTransaction() {
		originalEM.joinTransaction();
	}

	@Override
	public void lock(Object entity, LockModeType lockMode,
			Map<String, Object> properties) {
		originalEM.lock(entity, lockMode, properties);
	}

	@Override
	public void lock(Object entity, LockModeType lockMode) {
		originalEM.lock(entity, lockMode);
	}

	@Override
	public <T> T merge(T entity) {
		return originalEM.merge(entity);
	}

	@Override
	public void persist(Object entity) {
		originalEM.persist(entity);
	}

	@Override
	public void refresh(Object entity, LockModeType lockMode,
			Map<String, Object> properties) {
		originalEM.refresh(entity, lockMode, properties);
	}

	@Override
	public void refresh(Object entity, LockModeType lockMode) {
		originalEM.refresh(entity, lockMode);
	}

	@Override
	public void refresh(Object entity, Map<String, Object> properties) {
		originalEM.refresh(entity, properties);
	}

	@Override
	public void refresh(Object entity) {
		originalEM.refresh(entity);
	}

	@Override
	public void remove(Object entity) {
		originalEM.remove(entity);
	}

	@Override
	public void setFlushMode(FlushModeType flushMode) {
		originalEM.setFlushMode(flushMode);
	}

	@Override
	public void setProperty(String name, Object value) {
		originalEM.setProperty(name, value);
	}

	@Override
	public <T> T unwrap(Class<T> cls) {
		return originalEM.unwrap(cls);
	}

	public void setCurrentUserIdentityManager(
			ICurrentUserIdentityManager manager) {
		userManager = manager;
	}

	public void setJpqlEnhancer(IJpqlEnhancer enhancer) {
		this.enhancer = enhancer;
	}

	public void setAuthorizationFilter(AuthorizationServiceImpl filter) {
		this.auth = filter;
	}

	@Override
	public EntityManager getTargetEntityManager() {
		return originalEM;
	}

	/**
	 * Reaches the JDBC connection of the current unit of work. The casts require originalEM to be
	 * an EclipseLink EntityManagerImpl whose delegate's active session is a UnitOfWorkImpl. The
	 * unit of work's transaction is begun early, and the connection is then read from its
	 * accessor.
	 */
	public Connection getConnection() {
		EntityManagerImpl entityManager = (EntityManagerImpl) originalEM;
		UnitOfWorkImpl unitOfWork = (UnitOfWorkImpl) ((JpaEntityManager) entityManager
				.getDelegate()).getActiveSession();
		unitOfWork.beginEarlyTransaction();
		Accessor accessor = unitOfWork.getAccessor();
		accessor.incrementCallCount(unitOfWork.getParent());
		accessor.decrementCallCount();
		Connection connection = accessor.getConnection();
		return connection;
	}

	/**
	 * Only the four commit and rollback lifecycle types are registered, wrapped in a
	 * SessionEventListenerImpl on the server session's event manager; listeners of any other type
	 * are silently ignored.
	 */
	public void addLifecycleListener(LifecycleListener listener) {
		if (listener.getLifecycleType() == LifecycleType.PreCommitTran
				|| listener.getLifecycleType() == LifecycleType.AfterCommitTran
				|| listener.getLifecycleType() == LifecycleType.PreRollback
				|| listener.getLifecycleType() == LifecycleType.AfterRollback) {
			((EntityManagerImpl) originalEM).getServerSession().getEventManager()
					.addListener(new SessionEventListenerImpl(listener));
		}
	}

	/**
	 * Builds a new EclipseLinkEntityStateManager over the wrapped manager on every call; nothing
	 * is cached.
	 */
	public EntityStateManager getEntityStateManager() {
		return new EclipseLinkEntityStateManager(originalEM);
	}
}
