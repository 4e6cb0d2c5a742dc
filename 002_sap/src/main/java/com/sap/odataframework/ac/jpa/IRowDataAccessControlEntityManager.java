/*
 * Joins the proxy, connection and lifecycle contracts into one entity manager type for row data
 * access control. Implementations hold the wrapped manager and supply getTargetEntityManager. The
 * default methods here pass each criteria update or delete, stored procedure, transaction-join and
 * entity graph call to that manager unchanged. These defaults add no row access control of their
 * own; an implementation that needs control on these calls must override them.
 */
package com.sap.odataframework.ac.jpa;

import com.sap.businessone.odata4j.jpa.EntityManagerConnection;
import com.sap.businessone.odata4j.jpa.EntityManagerProxy;
import com.sap.businessone.odata4j.jpa.LifecycleManager;

import java.util.List;

import javax.persistence.EntityGraph;
import javax.persistence.Query;
import javax.persistence.StoredProcedureQuery;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaUpdate;

/**
 * An entity manager that wraps the provider's one (getTargetEntityManager) and applies row data
 * access control; it also gives the JDBC connection and transaction lifecycle listeners.
 * The JPA 2.1 operations go straight to the wrapped manager unless an implementation says
 * otherwise.
 */
public interface IRowDataAccessControlEntityManager extends EntityManagerProxy, EntityManagerConnection, LifecycleManager {

	/**
	 * Removes every transaction lifecycle listener of the persistence session.
	 */
	void removeLifecycleListeners();

	@Override
	default Query createQuery(@SuppressWarnings("rawtypes") CriteriaUpdate updateQuery) {
		// The bulk update query is built by the wrapped manager, so it also runs there when
		// executed.
		return getTargetEntityManager().createQuery(updateQuery);
	}

	@Override
	default Query createQuery(@SuppressWarnings("rawtypes") CriteriaDelete deleteQuery) {
		// Bulk delete queries are likewise built and run by the wrapped manager, and the wrapper
		// adds no condition.
		return getTargetEntityManager().createQuery(deleteQuery);
	}

	@Override
	default StoredProcedureQuery createNamedStoredProcedureQuery(String name) {
		// The procedure name is resolved by the wrapped manager's persistence unit.
		return getTargetEntityManager().createNamedStoredProcedureQuery(name);
	}

	@Override
	default StoredProcedureQuery createStoredProcedureQuery(String procedureName) {
		return getTargetEntityManager().createStoredProcedureQuery(procedureName);
	}

	@Override
	default StoredProcedureQuery createStoredProcedureQuery(String procedureName,
			@SuppressWarnings("rawtypes") Class... resultClasses) {
		// resultClasses is passed on as the same varargs array, so a call with no classes reaches
		// the target with none.
		return getTargetEntityManager().createStoredProcedureQuery(procedureName, resultClasses);
	}

	@Override
	default StoredProcedureQuery createStoredProcedureQuery(String procedureName, String... resultSetMappings) {
		return getTargetEntityManager().createStoredProcedureQuery(procedureName, resultSetMappings);
	}

	@Override
	default boolean isJoinedToTransaction() {
		// The answer is the wrapped manager's transaction state; these defaults keep no state of
		// their own.
		return getTargetEntityManager().isJoinedToTransaction();
	}

	@Override
	default <T> EntityGraph<T> createEntityGraph(Class<T> rootType) {
		// The graph comes from the wrapped manager, so it fits that manager's own find and query
		// hints.
		return getTargetEntityManager().createEntityGraph(rootType);
	}

	@Override
	default EntityGraph<?> createEntityGraph(String graphName) {
		return getTargetEntityManager().createEntityGraph(graphName);
	}

	@Override
	default EntityGraph<?> getEntityGraph(String graphName) {
		// Named graphs are looked up only in the wrapped manager's persistence unit.
		return getTargetEntityManager().getEntityGraph(graphName);
	}

	@Override
	default <T> List<EntityGraph<? super T>> getEntityGraphs(Class<T> entityClass) {
		return getTargetEntityManager().getEntityGraphs(entityClass);
	}
}
