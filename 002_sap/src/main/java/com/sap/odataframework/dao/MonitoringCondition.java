/*
 * Predicate the DAO monitoring loops test after each poll.
 */
package com.sap.odataframework.dao;

public interface MonitoringCondition<T1> {
	boolean isMet(T1 t1);
}
