/*
 * Breaks a JPQL statement into a QueryFact: the FROM entities and their joins, whether it is
 * single-table, multi-table or contains a subquery, whether the select aggregates, and the offsets
 * where WHERE conditions begin or can be added. When more than one SELECT appears, parenthesised
 * text is masked so that the top-level regex sees only the outer query. Masking keeps the string's
 * length, so the offsets still match the original statement.
 */
package com.sap.businessone.sld.ac.jpa.impl;

import com.sap.businessone.sld.ac.jpa.IJpqlParser;
import com.sap.businessone.sld.ac.jpa.ParseJPQLException;
import com.sap.businessone.sld.ac.jpa.QueryEntity;
import com.sap.businessone.sld.ac.jpa.QueryFact;
import com.sap.businessone.sld.ac.jpa.QueryJoin;
import com.sap.businessone.sld.ac.jpa.QueryJoinType;
import com.sap.businessone.sld.ac.jpa.QueryType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Parses JPQL.
 */
public class JpqlParser implements IJpqlParser {

	/**
	 * The FROM text is matched lazily and the whole string must match, so group 2 stops at the
	 * first WHERE, GROUP BY or ORDER BY keyword. Group 3 holds the WHERE clause including its
	 * keyword, or null when it is absent.
	 */
	private static final Pattern JPQL_PATTERN = Pattern.compile(
				// select
				"\\s*SELECT(.*?)FROM"
					// from
					+ "(.*?)"
					// where
					+ "(WHERE.*?)*"
					// group by
					+ "(GROUP BY.*?)*"
					// order by
					+ "(ORDER BY.*?)*"
					// tail
					+ "\\s*",
				Pattern.CASE_INSENSITIVE
			);
	/**
	 * Group 1 is the entity name and group 3 the alias, with an optional AS. "Order o" gives
	 * ("Order", "o"), while "Order" alone leaves the alias empty.
	 */
	private static final Pattern ALIAS_PATTERN = Pattern.compile("(?i)\\s*(\\S*)\\s*(as\\s+)*\\s*(\\S*)\\s*", Pattern.CASE_INSENSITIVE );
	/**
	 * Split regex for join keywords, e.g. splitting "Order o LEFT OUTER JOIN o.items i" into two
	 * entity pieces.
	 */
	private static final String JOIN_PATTERN = "(?i)\\s*(inner)*\\s*(left)*\\s*(outer)*\\s*join\\s*(fetch)*\\s*";
	private static final String[] AGGREGATION_FUCTIONS = {"COUNT", "SUM", "AVG", "MIN", "MAX"};

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.businessone.sld.ac.jpa.IJpqlParser#parse(java.lang.String)
	 */
	@Override
	public QueryFact parse(String jpqlStatement) {
		if (StringUtils.isBlank(jpqlStatement)) {
			throw new ParseJPQLException("Invalid JPQL statement: " + jpqlStatement);
		}
		final QueryFact factor = new QueryFact();

		String InnerReplaced = jpqlStatement;
		if (hasInnerTable(jpqlStatement)) {
			factor.setType(QueryType.INNER_TABLE);
			InnerReplaced = replaceInner(jpqlStatement);
		}

		final Matcher matcher = JPQL_PATTERN.matcher(InnerReplaced);
		if (!matcher.matches()) {
			throw new ParseJPQLException("Unrecognized JPQL statement: " + jpqlStatement);
		}
		
		final String fromClause = matcher.group(2);
		parseFrom(factor, fromClause);
		
		// INNER_TABLE, set earlier, takes precedence over the count of FROM entities.
		if (factor.getType() != QueryType.INNER_TABLE) {
			final int size = factor.getEntities().size();
			if (size > 1) {
				factor.setType(QueryType.MULTIPLE_TABLE);
			} else {
				factor.setType(QueryType.SINGLE_TABLE);
			}
		}
		
		final String selectClause = matcher.group(1);
		factor.setAggregation(isAggregation(selectClause));
		
		final String whereClause = matcher.group(3);
		factor.setHasWhere(whereClause != null);
		
		// With no WHERE, the insertion point is the end of the FROM text. Otherwise it is the end
		// of the WHERE clause, and the conditions begin right after the keyword.
		if (StringUtils.isBlank(whereClause)) {
			factor.setWherePosition(matcher.end(2));
		} else {
			factor.setWherePosition(matcher.end(3));
			factor.setWhereConditionsPosition(matcher.start(3) + "WHERE".length());
		}

		return factor;
	}

	void parseFrom(QueryFact factor, String fromClause) {
		// The comma form adds every entity that parses. The join form records a QueryJoin for each
		// adjacent pair, then adds only the entities that have a non-empty alias.
		if (fromClause.contains(",")) {
			final String[] split = fromClause.split(",");
			for (String string : split) {
				final QueryEntity entity = parseEntity(string);
				if (entity != null) {
					factor.addQueryEntity(entity);
				}
			}
		} else {
			final String[] split = fromClause.split(JOIN_PATTERN);
			for (int i = 0; i < split.length - 1; i++) {
				final QueryEntity entityLeft = parseEntity(split[i]);
				final QueryEntity entityRight = parseEntity(split[i+1]);
				QueryJoin queryJoin = new QueryJoin();
				queryJoin.setLeftEntity(entityLeft);
				queryJoin.setRightEntity(entityRight);
				queryJoin.setType(parseJoinType(fromClause, split[i], split[i+1]));
				factor.addQueryJoin(queryJoin);
			}
			for (String string : split) {
				final QueryEntity entity = parseEntity(string);
				if (entity != null && StringUtils.isNotEmpty(entity.getAlias())) {
					factor.addQueryEntity(entity);
				}
			}
		}
	}

	QueryJoinType parseJoinType(String fromClause, String leftEntity,
			String rightEntity) {
		// The text between the first occurrences of the two pieces is the join keyword run. Any
		// "left" in it makes the join LEFT_OUT; anything else is NATRUAL.
		final int indexStart = fromClause.indexOf(leftEntity) + leftEntity.length();
		final int indexEnd = fromClause.indexOf(rightEntity);
		final String join = fromClause.substring(indexStart, indexEnd);
		if (StringUtils.containsIgnoreCase(join, "left")){
			return QueryJoinType.LEFT_OUT;
		}
		return QueryJoinType.NATRUAL;
	}

	private QueryEntity parseEntity(String entity) {
		final Matcher matcher = ALIAS_PATTERN.matcher(entity);
		if (matcher.matches()) {
			return new QueryEntity(matcher.group(1), matcher.group(3));
		}
		return null;
	}

	/**
	 * Each parenthesis and everything between them becomes 'X', and the length is unchanged. For
	 * example, "a.id IN (SELECT b.id FROM B b)" keeps "a.id IN " followed by X's.
	 */
	String replaceInner(String jpqlStatement) {
		final char[] charArray = jpqlStatement.toCharArray();
		int inner = 0;
		for (int i = 0; i < charArray.length; i++) {
			if (charArray[i] == '(') {
				inner++;
				charArray[i] = 'X';
			}
			if (charArray[i] == ')') {
				inner--;
				charArray[i] = 'X';
			}
			if (inner > 0) {
				charArray[i] = 'X';
			}
		}
		return new String(charArray);
	}

	/**
	 * Any select item that calls one of the functions, case-insensitively (a masked '(' counts as
	 * the call's opening parenthesis), marks the query as an aggregation.
	 */
	boolean isAggregation(String selectClause) {
		final String[] split = selectClause.split(",");
		for (String string : split) {
			for (String agg : AGGREGATION_FUCTIONS) {
				// The lookbehind stops matches inside identifiers or after a path dot, so
				// "o.count(" and "discount(" do not count.
				if (Pattern.compile("(?i)(?<![\\w.])" + agg + "\\s*[(X]").matcher(string).find()) {
					return true;
				}
			}
		}
		return false;
	}

	boolean hasInnerTable(String jpqlStatement) {
		// Counted case-insensitively over the whole text, so any second SELECT marks a subquery.
		return StringUtils.countMatches(jpqlStatement.toUpperCase(), "SELECT") > 1;
	}

}
