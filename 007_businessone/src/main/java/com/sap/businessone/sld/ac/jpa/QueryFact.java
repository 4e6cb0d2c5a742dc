/*
 * Records what a parse of one JPQL query found: its shape, whether and where a WHERE clause sits,
 * whether it aggregates, and the entities and joins it names. A parser fills it through the
 * setters and add methods, and a composer reads it together with the original query string to
 * produce the access-controlled query.
 */
package com.sap.businessone.sld.ac.jpa;

import java.util.ArrayList;
import java.util.List;

public class QueryFact {
	
	private QueryType type;
	
	private boolean hasWhere;
	
	private int wherePosition;
	
	private int whereConditionsPosition;
	
	private boolean isAggregation;
	
	private List<QueryEntity> entities = new ArrayList<QueryEntity>();
	
	private List<QueryJoin> joins = new ArrayList<QueryJoin>();

	public QueryType getType() {
		return type;
	}

	public boolean hasWhere() {
		return hasWhere;
	}

	public int getWherePosition() {
		return wherePosition;
	}

	/**
	 * The offset just after the WHERE keyword, where the existing conditions begin.
	 */
	public int getWhereConditionsPosition() {
		return whereConditionsPosition;
	}

	public boolean isAggregation() {
		return isAggregation;
	}
	
	/**
	 * Returns the live list, so changes the caller makes alter this fact.
	 */
	public List<QueryEntity> getEntities() {
		return entities;
	}

	public List<QueryJoin> getJoins() {
		return joins;
	}
	
	/**
	 * An out-of-range index throws IndexOutOfBoundsException.
	 */
	public QueryJoin getJoin(int index) {
		return joins.get(index);
	}

	public void setType(QueryType type) {
		this.type = type;
	}

	public void setHasWhere(boolean hasWhere) {
		this.hasWhere = hasWhere;
	}

	public void setWherePosition(int wherePosition) {
		this.wherePosition = wherePosition;
	}

	public void setWhereConditionsPosition(int whereConditionsPosition) {
		this.whereConditionsPosition = whereConditionsPosition;
	}

	public void setAggregation(boolean isAggregation) {
		this.isAggregation = isAggregation;
	}

	/**
	 * Later addQueryEntity calls append to the list passed in here.
	 */
	public void setEntities(List<QueryEntity> entities) {
		this.entities = entities;
	}

	public void setJoins(List<QueryJoin> joins) {
		this.joins = joins;
	}

	@Override
	public String toString() {
		return "QueryFact [type=" + type + ", hasWhere=" + hasWhere
				+ ", wherePosition=" + wherePosition + ", isAggregation="
				+ isAggregation + ", entities=" + entities + ", joins=" + joins
				+ "]";
	}

	public void addQueryEntity(QueryEntity queryEntity) {
		this.entities.add(queryEntity);
	}

	public void addQueryJoin(QueryJoin queryJoin) {
		this.joins.add(queryJoin);
	}

	/**
	 * Exact, case-sensitive scan in which the first matching alias wins; an unknown alias raises
	 * ParseJPQLException instead of returning null.
	 */
	public QueryEntity findEntityByAlias(String alias) {
		for (QueryEntity entity : this.entities) {
			if (entity.getAlias().equals(alias)) {
				return entity;
			}
		}
		
		throw new ParseJPQLException("Unable to find out alias {0} in the query", alias);
	}
	
}
