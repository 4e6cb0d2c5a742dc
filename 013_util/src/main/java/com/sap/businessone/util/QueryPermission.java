/*
 * Works out which saved queries and query categories a user may see by combining the user's
 * ALLOWENCES string, where the character at each QueryGroup's permId gives that group's
 * permission, with each category's PermMask, where 'Y' at position i links the category to the
 * i-th query group. A category is permitted when any linked group has FULL or READ_ONLY, and
 * queries are then loaded only for permitted categories. Every method works on the connection
 * passed to the constructor and closes the statements it creates.
 */
package com.sap.businessone.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

public class QueryPermission {

	/**
	 * Supplied by the caller; this class never opens or closes it.
	 */
	private Connection companyConn;

	public QueryPermission(Connection companyConnection) {
		this.companyConn = companyConnection;
	}

	public Set<QueryId> getPermmittedUserQueries(int userId) throws SQLException {
		PermType[] queryGroupPerms = getUserPermOnQueryGroups(userId);
		Set<Integer> permmittedCategories = getPermmittedQueryCategories(queryGroupPerms);
		return getUserQueriesByCategory(permmittedCategories);
	}

	public Set<Integer> getPermmittedQueryCategories(int userId) throws SQLException {
		PermType[] queryGroupPerms = getUserPermOnQueryGroups(userId);
		return getPermmittedQueryCategories(queryGroupPerms);
	}

	/**
	 * Builds the IN list from the integer IDs, so {3, 7} gives "IN (3, 7)"; an empty set returns
	 * early so that no empty "IN ()" is sent, and the inner join drops queries whose category has
	 * no OQCN row.
	 */
	private Set<QueryId> getUserQueriesByCategory(Set<Integer> categoryIds) throws SQLException {
		Set<QueryId> querys = new HashSet<>();
		if (categoryIds.isEmpty())
			return querys;

		StringBuffer strSql = new StringBuffer("SELECT T0.[QCategory], " +
									"T0.[IntrnalKey], " +
									"T1.[CatName], " +
									"T0.[QName] FROM [OUQR] T0 " +
								   	"INNER JOIN [OQCN] T1 ON T0.[QCategory] = T1.[CategoryId] " +
								   	"WHERE T0.[QCategory] IN (");
		boolean isFirstId = true;
		for (int categoryId : categoryIds) {
			if (!isFirstId)
				strSql.append(", ");
			strSql.append(categoryId);
			isFirstId = false;
		}
		strSql.append(")");

		Statement stmt = null;
		try {
			stmt = companyConn.createStatement();
			ResultSet rs = stmt.executeQuery(strSql.toString());
			while (rs.next()) {
				int categoryId = rs.getInt(1);
				int queryId = rs.getInt(2);
				String categoryName = rs.getString(3);
				String queryName = rs.getString(4);

				querys.add(new QueryId(categoryId, queryId, categoryName, queryName));
			}

		} finally {
			if (stmt != null)
				stmt.close();
		}
		return querys;
	}

	/**
	 * Returns one PermType per QueryGroup in enum order, or an empty array when the user has no
	 * OUSR row or a null ALLOWENCES value, which later makes every category unpermitted.
	 */
	private PermType[] getUserPermOnQueryGroups(int userId) throws SQLException {
		PreparedStatement stmt = null;
		String strUserPerms = null;
		try {
			stmt = companyConn.prepareStatement("SELECT T0.[ALLOWENCES] FROM [OUSR] T0 WHERE T0.[USERID]=?");
			stmt.setInt(1, userId);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
				strUserPerms = rs.getString(1);
		} finally {
			if (stmt != null)
				stmt.close();
		}
		if (strUserPerms == null)
			return new PermType[0];

		PermType[] queryGroupPerms = new PermType[QueryGroup.values().length];

		for (int i = 0; i < QueryGroup.values().length; i++) {
			QueryGroup group = QueryGroup.values()[i];
			// The char at index permId is widened to its numeric char value for valueOf; a
			// position past the end of the string becomes NON_EXISTENT.
			if (group.permId < strUserPerms.length())
				queryGroupPerms[i] = PermType.valueOf(strUserPerms.charAt(group.permId));
			else
				queryGroupPerms[i] = PermType.NON_EXISTENT;
		}

		return queryGroupPerms;
	}

	private Set<Integer> getPermmittedQueryCategories(PermType[] queryGroupPerms) throws SQLException {
		Set<Integer> categoryIds = new HashSet<>();
		Statement stmt = null;
		try {
			stmt = companyConn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT T0.[CategoryId], T0.[PermMask] FROM [OQCN] T0");
			while (rs.next()) {
				int categoryId = rs.getInt(1);
				String groupMask = rs.getString(2);

				// Only positions present in both the mask and the permission array are compared,
				// so an empty array grants nothing; for mask "NY" with QUERY_GROUP_2 set to FULL,
				// i is 1 when the category is added.
				int countPerms = Math.min(groupMask.length(), queryGroupPerms.length);
				for (int i = 0; i < countPerms; i++) {
					if (groupMask.charAt(i) == 'Y' && (queryGroupPerms[i] == PermType.FULL || queryGroupPerms[i] == PermType.READ_ONLY)) {
						categoryIds.add(categoryId);
						break;
					}
				}
			}
		} finally {
			if (stmt != null)
				stmt.close();
		}
		return categoryIds;
	}

	/**
	 * Identity is categoryId plus queryId only, so names do not affect set membership; category 3
	 * with query 5 hashes to 3 * 997 + 5 = 2996, and compareTo orders by category first, then by
	 * query.
	 */
	public static class QueryId implements Comparable<QueryId> {
		public final int categoryId;
		public final int queryId;
		public final String categoryName;
		public final String queryName;
		QueryId(int categoryId, int queryId, String categoryName, String queryName) {
			this.categoryId = categoryId;
			this.queryId = queryId;
			this.categoryName = categoryName;
			this.queryName = queryName;
		}

		@Override
		public int hashCode() {
			return categoryId * 997 + queryId;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof QueryId))
				return false;
			QueryId q = (QueryId)other;
			return this.categoryId == q.categoryId && this.queryId == q.queryId;
		}

		@Override
		public int compareTo(QueryId other) {
			if (this.categoryId < other.categoryId)
				return -1;
			if (this.categoryId > other.categoryId)
				return 1;
			if (this.queryId < other.queryId)
				return -1;
			if (this.queryId > other.queryId)
				return 1;
			return 0;
		}

	}
}
