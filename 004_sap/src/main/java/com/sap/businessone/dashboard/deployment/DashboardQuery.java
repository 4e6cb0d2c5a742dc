/*
 * Lombok generates the accessors; only compareTo and toString are written here. equals is not
 * overridden to match compareTo, so in a sorted set two queries with the same category and name
 * count as one.
 */
package com.sap.businessone.dashboard.deployment;

import lombok.Getter;
import lombok.Setter;

/**
 * A user query of a dashboard package (Query element of Info.xml). Queries sort by category, then
 * by name, so the queries of one category stand together.
 */
@Getter
@Setter
public class DashboardQuery implements Comparable<DashboardQuery> {
	private String name;
	private String sql;
	private String category;

	@Override
	public int compareTo(DashboardQuery other) {
		// String.valueOf keeps null from failing: a null category compares as the text null, so it
		// sorts after categories that start with a capital letter, such as Sales.
		int result = String.valueOf(category).compareTo(String.valueOf(other.category));
		return result != 0 ? result : String.valueOf(name).compareTo(String.valueOf(other.name));
	}

	@Override
	public String toString() {
		return "DashboardQuery [name=" + name + ", category=" + category + "]";
	}
}
