package com.sap.businessone.odata4j.jpa;

import javax.persistence.Query;

/**
 * Is used to access internal query instance.
 */
public interface QueryProxy{
	/**
	 * Returns the query that the proxy forwards calls to.
	 */
	public Query getTargetQuery();
}
