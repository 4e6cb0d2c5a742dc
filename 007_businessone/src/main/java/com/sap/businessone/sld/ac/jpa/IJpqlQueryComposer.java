package com.sap.businessone.sld.ac.jpa;

/**
 * Builds new JPQL text from the original query plus the QueryFact describing it.
 */
public interface IJpqlQueryComposer {
	/**
	 * Produce a new query based on the input query and AC fact.
	 * 
	 * @param query Input raw JPQL query
	 * @param fact  AC fact which represent the AC enhancement of the query
	 * @return      Composed query which take use of AC enhancement info in the AC fact
	 */
	public String compose(String query, QueryFact fact);
}
