/*
 * Adds id restrictions from a QueryFact to a JPQL statement: each enhancement of an entity becomes
 * an "alias.id IN (...)" test, the tests for one entity are joined by OR, and the groups for
 * different entities are joined by AND. The result is spliced in at the fact's where position, as
 * a new WHERE clause or ANDed after the existing conditions.
 */
package com.sap.businessone.sld.ac.jpa.impl;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.sld.ac.jpa.IJpqlQueryComposer;
import com.sap.businessone.sld.ac.jpa.QueryEntity;
import com.sap.businessone.sld.ac.jpa.QueryFact;
import com.sap.businessone.sld.ac.meta.srv.IEntityResolver;
import com.sap.businessone.sld.ac.meta.srv.impl.JPAEntityResolver;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class JpqlComposer implements IJpqlQueryComposer {

	private static final String ONE_CONDITION_FOR_ONE_ENTITY = "{0}.{1} IN ({2})";
	/**
	 * Used to find each enhanced entity's id property name; setResolver replaces this default.
	 */
	private IEntityResolver resolver = new JPAEntityResolver();

	@Override
	public String compose(String originalJpqlStatement, QueryFact fact) {
		List<String> enhancements = new ArrayList<String>();
		for (QueryEntity entity : fact.getEntities()) {
			List<String> enhancementForOneEntity = new ArrayList<String>();
			if (entity.hasEnhancement()) {
				EntityTypeInfo entityType = resolver.getEntityByClassname(entity
						.getClassName());
				String idName = entityType.getIdName();
				for (String enhancement : entity.getEnhancements()) {
					// With alias o, id name id and enhancements 1 and 2, the group becomes (o.id
					// IN (1) OR o.id IN (2)).
					String oneEnhance = MessageFormat.format(
							ONE_CONDITION_FOR_ONE_ENTITY, entity.getAlias(),
							idName, enhancement);
					enhancementForOneEntity.add(oneEnhance);
				}
				enhancements.add("("
						+ StringUtils.join(enhancementForOneEntity, " OR ")
						+ ")");
			}
		}
		// No entity has enhancements, so the statement is returned unchanged.
		if (CollectionUtils.isEmpty(enhancements)) {
			return originalJpqlStatement;
		}
		String allEnhancements = "("
				+ StringUtils.join(enhancements, " AND ") + ")";
		if (!fact.hasWhere()) {
			// add where before enhancements
			allEnhancements = " WHERE " + allEnhancements;
		} else {
			// add condition to the existing conditions
			allEnhancements = " AND " + allEnhancements;
		}
		// Text after the where position, such as an ORDER BY, stays after the inserted condition.
		String left = originalJpqlStatement
				.substring(0, fact.getWherePosition());
		String right = originalJpqlStatement.substring(fact.getWherePosition());
		if (fact.hasWhere()) {
			// bracket the existing conditions, so that an OR among them does not take the added
			// condition as its last operand only
			left = left.substring(0, fact.getWhereConditionsPosition()) + " ("
					+ left.substring(fact.getWhereConditionsPosition()) + ")";
		}
		return left + allEnhancements + right;
	}

	public void setResolver(IEntityResolver resolver) {
		this.resolver = resolver;
	}

}
