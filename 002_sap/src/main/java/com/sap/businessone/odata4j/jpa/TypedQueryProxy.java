package com.sap.businessone.odata4j.jpa;

import javax.persistence.TypedQuery;

/**
 * Is used to access internal query instance.
 */
public interface TypedQueryProxy<T>{
	/**
	 * Returns the typed query that the proxy forwards calls to.
	 */
	public TypedQuery<T> getTargetQuery();
}
