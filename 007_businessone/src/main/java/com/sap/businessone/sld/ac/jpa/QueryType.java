package com.sap.businessone.sld.ac.jpa;

/**
 * The simplest model to describe a query.
 */
public enum QueryType {
	/**
	 * Value held by QueryFact.getType, next to its entity and join lists.
	 */
	SINGLE_TABLE,
	MULTIPLE_TABLE,
	INNER_TABLE
}
