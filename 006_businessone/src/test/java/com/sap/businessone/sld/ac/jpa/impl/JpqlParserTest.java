/*
 * Checks what JpqlParser.parse reports about a JPQL string: the query type, the entities by alias,
 * the join count, whether a WHERE exists and the offset where further conditions go. The second
 * test covers words that contain keywords or function names but are plain names.
 */
package com.sap.businessone.sld.ac.jpa.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.businessone.sld.ac.jpa.QueryEntity;
import com.sap.businessone.sld.ac.jpa.QueryFact;
import com.sap.businessone.sld.ac.jpa.QueryType;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class JpqlParserTest {

	@Test
	void findsEntitiesJoinsAndWhereInsertPoint() {
		String jpql = "SELECT o FROM Order o JOIN o.customer c WHERE c.name = 'x'";
		QueryFact fact = new JpqlParser().parse(jpql);

		assertEquals(QueryType.MULTIPLE_TABLE, fact.getType());
		assertEquals(2, fact.getEntities().size());
		QueryEntity order = fact.findEntityByAlias("o");
		assertEquals("Order", order.getClassName());
		// The FROM entity o is the main one. The alias c, reached through the join path
		// o.customer, is marked as a reference entity.
		assertFalse(order.isReferenceEntity());
		assertTrue(fact.findEntityByAlias("c").isReferenceEntity());
		assertEquals(1, fact.getJoins().size());
		assertTrue(fact.hasWhere());
		// With a WHERE clause, the insert point is the end of the query text, here 58 characters,
		// not the position of WHERE.
		assertEquals(jpql.length(), fact.getWherePosition());

		QueryFact count = new JpqlParser().parse("SELECT COUNT(t) FROM Tenant t");
		assertTrue(count.isAggregation());
		assertFalse(count.hasWhere());
		// Without WHERE, the insert point is also the end of the text, and hasWhere is false.
		assertEquals("SELECT COUNT(t) FROM Tenant t".length(), count.getWherePosition());

		// hasEnhancement is set per entity: a list set on o leaves c without one.
		order.setEnhancements(Arrays.asList("SELECT 1"));
		assertTrue(order.hasEnhancement());
		assertFalse(fact.findEntityByAlias("c").hasEnhancement());
	}

	@Test
	void readsAnAliasStartingWithAsAndAFieldNamedLikeAFunction() {
		// The alias assignment starts with the letters AS and the field discount contains COUNT,
		// so matching keywords inside words would misread both.
		QueryFact fact = new JpqlParser().parse("SELECT assignment.discount FROM ExtensionAssignment assignment");
		assertEquals("assignment", fact.getEntities().get(0).getAlias());
		assertFalse(fact.isAggregation());
	}
}
