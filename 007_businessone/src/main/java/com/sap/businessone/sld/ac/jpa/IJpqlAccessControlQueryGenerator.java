package com.sap.businessone.sld.ac.jpa;

/**
 * Takes the caller's JPQL and returns a rewritten query string.
 */
public interface IJpqlAccessControlQueryGenerator {
	/**
	 * Generate a query with user group control according to the original query.
	 */
	String generateQuery(String originQuery);
}
