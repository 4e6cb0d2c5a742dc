/*
 * Hands out JPA entity managers for the calling thread and wraps their transactions.
 * createEntityManagerFactory builds a factory once per persistence unit, passes it through the row
 * access control when one is set, and caches it. The first factory built also becomes the static
 * default that newEntityManager draws from. currentEntityManager takes the top of Spring's stacked
 * holder first, then the thread's own manager, and otherwise opens a new one and binds it to the
 * thread. The transaction helpers all act on that current manager, and closeSession and clear undo
 * the binding and close the cached factories.
 */
package com.sap.businessone.odata4j.enhance;

import com.sap.businessone.odata4j.enhance.changelog.IChangeLogPersistence;
import com.sap.odataframework.ac.IRowAccessControlFactory;
import com.sap.odataframework.spring.StackedEntityManagerHolder;
import com.sap.sbo.common.config.PropertiesResources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;

import org.springframework.beans.factory.BeanFactory;

/**
 * Thread-bound JPA entity manager and transaction handling.
 */
public class JPASession {

	/**
	 * Set by newEntityManager or putEntityManager and removed only by closeSession; without that
	 * call, the manager stays bound to the thread for its next use.
	 */
	private static final ThreadLocal<EntityManager> sessionThread = new ThreadLocal<EntityManager>();
	/**
	 * Default factory shared by all threads; once non-null, createEntityManagerFactory returns it
	 * for every unit name, and newEntityManager uses it.
	 */
	private static EntityManagerFactory entityManagerFactory = null;
	private static PropertiesResources props;

	private static IRowAccessControlFactory rowAccessControl;

	/**
	 * Instance setter writing a static field, so one configured bean sets it for every caller; it
	 * only affects factories built after it is set.
	 */
	public void setRowAccessControl(IRowAccessControlFactory rowAccessControl) {
		JPASession.rowAccessControl = rowAccessControl;
	}

	public void setProps(PropertiesResources props) {
		JPASession.props = props;
	}

	public void setEntityManagerFactory(
			EntityManagerFactory entityManagerFactory) {
		JPASession.entityManagerFactory = entityManagerFactory;
	}

	/**
	 * Factories keyed by persistence unit name; emptied only by clear.
	 */
	private final static Map<String, EntityManagerFactory> jpaFactoryObjects = new ConcurrentHashMap<String, EntityManagerFactory>();
	private static IChangeLogPersistence changeLogPersistence;

	/**
	 * A set default wins outright: once a factory for unit "A" exists, a later call for "B" gets
	 * A's factory and no "B" entry is made.
	 */
	public static synchronized EntityManagerFactory createEntityManagerFactory(
			String persistenceUnitName) {
		if (entityManagerFactory != null) {
			return entityManagerFactory;
		}

		if (jpaFactoryObjects.containsKey(persistenceUnitName)) {
			return jpaFactoryObjects.get(persistenceUnitName);
		}

		entityManagerFactory = createNamedEMF(persistenceUnitName);
		jpaFactoryObjects.put(persistenceUnitName, entityManagerFactory);
		return entityManagerFactory;
	}

	/**
	 * The unit's factory from its persistence.xml, handed to the row access control (which may
	 * wrap it) when one is set.
	 */
	private static EntityManagerFactory createNamedEMF(String pu) {
		EntityManagerFactory emf = Persistence.createEntityManagerFactory(pu);
		return rowAccessControl == null ? emf : rowAccessControl.getEntityManagerFactory(emf);
	}

	public static synchronized EntityManagerFactory getEntityManagerFactory() {
		// The unit name comes from the odata4j.jpa.persistenceUnitName property, so props must be
		// set first.
		return createEntityManagerFactory(props.getString(
				"odata4j.jpa.persistenceUnitName", new Object[0]));
	}

	/**
	 * Lookup only: returns null rather than building a factory for a unit that was never created.
	 */
	public static synchronized EntityManagerFactory getEntityManagerFactory(
			String persistenceUnitName) {
		if (jpaFactoryObjects.containsKey(persistenceUnitName)) {
			return jpaFactoryObjects.get(persistenceUnitName);
		}
		return null;
	}

	public static boolean isEntityManagerFactoryOpen() {
		if (entityManagerFactory == null) {
			return false;
		} else {
			return entityManagerFactory.isOpen();
		}
	}

	public static boolean isEntityManagerFactoryOpen(String persistenceUnitName) {
		EntityManagerFactory emf = jpaFactoryObjects.get(persistenceUnitName);
		if (emf == null) {
			return false;
		} else {
			return emf.isOpen();
		}
	}

	public static EntityManager currentEntityManager() {
		EntityManager em = null;

		/* Spring Bean Factory */
		final BeanFactory beanFactory = WebContext.getBeanFactory();
		// The Spring holder is asked first, so a manager pushed there by surrounding code takes
		// precedence over the one bound to the thread.
		if (beanFactory != null) {
			final StackedEntityManagerHolder holder = beanFactory
					.getBean(StackedEntityManagerHolder.class);
			em = holder.peekStackEntityManager();
		}

		if (em == null) {
			em = sessionThread.get();
		}

		// Neither source had one, so a new manager is created and bound to the thread, and later
		// calls on this thread reuse it.
		if (em == null) {
			em = newEntityManager();
		}

		return em;
	}

	public static void putEntityManager(EntityManager entityManager) {
		sessionThread.set(entityManager);
	}

	public static EntityManager getEntityManager() {
		return sessionThread.get();
	}

	public static EntityManager newEntityManager() {
		EntityManager em = entityManagerFactory.createEntityManager();

		sessionThread.set(em);
		return em;
	}

	public static EntityTransaction beginTransaction() {
		EntityTransaction tx = JPASession.currentEntityManager().getTransaction();
		// Beginning only when inactive lets nested callers join the running transaction instead of
		// starting a second one.
		if (!tx.isActive()) {
			tx.begin();
		}

		return tx;
	}

	public static boolean isTransactionActive() {
		return JPASession.currentEntityManager().getTransaction().isActive();
	}

	public static void commitTransaction() {
		EntityTransaction tx = JPASession.currentEntityManager().getTransaction();
		// Commit, like rollback below, does nothing when no transaction is active.
		if (tx.isActive()) {
			tx.commit();
		}
	}

	public static void rollbackTransaction() {
		EntityTransaction tx = JPASession.currentEntityManager().getTransaction();
		if (tx.isActive()) {
			tx.rollback();
		}
	}

	public static void closeSession() {
		EntityManager s = sessionThread.get();
		// The thread is unbound before the rollback and close, so it is left without a manager
		// even if either of them throws.
		sessionThread.set(null);
		if (s != null) {
			EntityTransaction tx = s.getTransaction();
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}

			s.close();
		}
	}

	public static void clear() {
		// The thread's manager is closed before the factories that created it.
		closeSession();

		for (EntityManagerFactory emf : jpaFactoryObjects.values()) {
			if (emf != null && emf.isOpen()) {
				emf.close();
			}
		}
		jpaFactoryObjects.clear();
		// The default is always forgotten, but it is closed only if it was also cached in the map.
		entityManagerFactory = null;
	}

	public static void setChangeLogPersistence(IChangeLogPersistence obj) {
		changeLogPersistence = obj;
	}

	public static IChangeLogPersistence getChangeLogPersistence() {
		return changeLogPersistence;
	}
}
