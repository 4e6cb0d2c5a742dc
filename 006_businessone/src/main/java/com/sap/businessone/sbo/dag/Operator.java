/*
 * Maps each comparison kind to its SQL text, so that EQ prints "=" and NE prints "<>" when a
 * constant is concatenated into a condition.
 */
package com.sap.businessone.sbo.dag;

/**
 * Comparison operators of a LightDAGFilter condition; toString gives the SQL operator written
 * between the quoted column and its "?" placeholder.
 */
public enum Operator {
	EQ("="), NE("<>");

	private final String sql;

	private Operator(String sql) {
		this.sql = sql;
	}

	@Override
	public String toString() {
		return sql;
	}
}
