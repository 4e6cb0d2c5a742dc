package com.sap.businessone.sld.ac.jpa;

/**
 * Produces the QueryFact that IJpqlQueryComposer.compose takes as input.
 */
public interface IJpqlParser {
	/**
	 * Parse JPQL and create a QueryFact object to represent it.
	 * 
	 * @param query Raw JPQL query
	 * @return      QueryFact object
	 */
	public QueryFact parse(String query);
}
