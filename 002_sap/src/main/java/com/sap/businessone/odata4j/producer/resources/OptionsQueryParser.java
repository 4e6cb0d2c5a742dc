/*
 * Turns the raw text of each system query option into the typed value a query needs: numbers
 * through Integer.valueOf, expressions through ExpressionParser, and the inline count by exact
 * match. Every method is static and keeps no state, and each one reads a single option, so callers
 * can parse options in any order. parseCustomOptions instead reads all of the non-system
 * parameters from the request's UriInfo.
 */
package com.sap.businessone.odata4j.producer.resources;

import com.sap.businessone.odata4j.expression.BoolCommonExpression;
import com.sap.businessone.odata4j.expression.EntitySimpleProperty;
import com.sap.businessone.odata4j.expression.ExpressionParser;
import com.sap.businessone.odata4j.expression.OrderByExpression;
import com.sap.businessone.odata4j.producer.InlineCount;
import com.sap.odataframework.web.http.UriInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.MultiValueMap;

/**
 * Parses the values of the OData system query options ($top, $filter, ...) of a request; a
 * missing option (null) gives null.
 */
public class OptionsQueryParser {

	/**
	 * "allpages" or "none"; any other value is refused.
	 */
	public static InlineCount parseInlineCount(String inlineCount) {
		if (inlineCount == null) {
			return null;
		}
		if ("allpages".equals(inlineCount)) {
			return InlineCount.ALLPAGES;
		}
		if ("none".equals(inlineCount)) {
			return InlineCount.NONE;
		}
		// Matching is case-sensitive, so "AllPages" also ends up here.
		throw new IllegalArgumentException("$inlinecount must be allpages or none: " + inlineCount);
	}

	public static Integer parseTop(String top) {
		// Integer.valueOf throws NumberFormatException on text such as "ten" or "". It accepts
		// "-5" and returns -5 unchanged; parseSkip below behaves the same way.
		return top == null ? null : Integer.valueOf(top);
	}

	public static Integer parseSkip(String skip) {
		return skip == null ? null : Integer.valueOf(skip);
	}

	public static BoolCommonExpression parseFilter(String filter) {
		// The cast throws ClassCastException when the text parses to an expression that is not
		// boolean.
		return filter == null ? null : (BoolCommonExpression) ExpressionParser.parse(filter);
	}

	public static List<OrderByExpression> parseOrderBy(String orderBy) {
		return orderBy == null ? null : ExpressionParser.parseOrderBy(orderBy);
	}

	public static String parseSkipToken(String skipToken) {
		// The token passes through unchanged, null included.
		return skipToken;
	}

	public static List<EntitySimpleProperty> parseExpand(String expand) {
		return expand == null ? null : ExpressionParser.parseExpand(expand);
	}

	public static List<EntitySimpleProperty> parseSelect(String select) {
		// $select is read with the $expand parser, so both options give the same kind of list of
		// property paths.
		return select == null ? null : ExpressionParser.parseExpand(select);
	}

	/**
	 * The query options that are not system options (not starting with "$"), first value each.
	 */
	public static Map<String, String> parseCustomOptions(UriInfo uriInfo) {
		Map<String, String> options = new HashMap<String, String>();
		// With no URI info the result is an empty, modifiable map, never null.
		if (uriInfo == null) {
			return options;
		}
		MultiValueMap<String, String> parameters = uriInfo.getQueryParameters();
		for (String name : parameters.keySet()) {
			// Names beginning with "$" are system options and are skipped, so "$top" is dropped
			// and "CardCode" is kept.
			if (!name.startsWith("$")) {
				// Only the first value of a repeated name is kept, so "?a=1&a=2" gives a=1.
				options.put(name, parameters.getFirst(name));
			}
		}
		return options;
	}

	/**
	 * Function parameters given in the request URI's query.
	 */
	public static Map<String, String> getParaFromUriInfo(UriInfo uriInfo) {
		// Function parameters are read exactly as custom options, so the result is the same map.
		return parseCustomOptions(uriInfo);
	}
}
