/*
 * Contract for a per-thread EntityManager stack behind one proxy; with pushes a manager and
 * returns a releaser that pops it.
 */
package com.sap.odataframework.spring;

import javax.persistence.EntityManager;

public interface StackedEntityManagerHolder {
	EntityManager wrapWithStackProxy(EntityManager entityManager);
	EntityManager peekStackEntityManager();
	EntityManagerReleaser with(EntityManager em);
}
