/*
 * Rewrites a JPQL string so that its entities carry access-control conditions for the given user
 * groups. The query is parsed into a QueryFact, and reference entities written as alias.field are
 * resolved to real class names. The JpqlGenerator then produces condition lists for each entity,
 * and the composer rebuilds the text from the original query and the annotated fact. The
 * class-aware overload returns the query unchanged when the class resolves to no entity or the
 * entity has no authorization model.
 */
package com.sap.businessone.sld.ac.jpa.impl;

import com.sap.businessone.base.UserGroup;
import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.sld.ac.jpa.IJpqlEnhancer;
import com.sap.businessone.sld.ac.jpa.IJpqlParser;
import com.sap.businessone.sld.ac.jpa.IJpqlQueryComposer;
import com.sap.businessone.sld.ac.jpa.QueryEntity;
import com.sap.businessone.sld.ac.jpa.QueryFact;
import com.sap.businessone.sld.ac.jpa.QueryJoin;
import com.sap.businessone.sld.ac.meta.model.AuthorizationPaths;
import com.sap.businessone.sld.ac.meta.srv.IEntityResolver;
import com.sap.businessone.sld.ac.meta.srv.impl.JPAEntityResolver;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JpqlEnhancer implements IJpqlEnhancer {
	private static final Log LOGGER = LogFactory.getLog(JpqlEnhancer.class);
	private IJpqlParser parser = new JpqlParser();
	private IEntityResolver resolver = new JPAEntityResolver();
	private IJpqlQueryComposer composer = new JpqlComposer();
	private JpqlGenerator generator = new JpqlGenerator();

	@Override
	public String enhanceJpql(String originalJpql, UserGroup... groups) {
		if (LOGGER.isDebugEnabled())
			LOGGER.info("Original query: " + originalJpql);

		QueryFact fact = this.parseJpql(originalJpql);
		LOGGER.debug(fact);
		// A new ClassInstanceHolder is set on the shared generator for each call, before any
		// entity is processed.
		ClassInstanceHolder instanceHolder = new ClassInstanceHolder();
		this.generator.setInstanceHolder(instanceHolder);
		for (QueryEntity entity : fact.getEntities()) {
			// Conditions are generated only for the fact's entities. Join sides are corrected by
			// name during parsing but receive no conditions here.
			List<String> enhancement = this.generator.getQueryEnhancement(entity, groups);
			entity.setEnhancements(enhancement);
		}

		String newQuery = this.composer.compose(originalJpql, fact);
		LOGGER.info(newQuery);
		return newQuery;
	}


	@Override
	public String enhanceJpql(String originalJpql, Class<?> clazz, UserGroup... groups) {
		AuthorizationModelHolder modelHolder = AuthorizationModelHolder.getInstance();
		// The entity is looked up by simple class name only.
		EntityTypeInfo entityInfo = this.resolver.getEntityByClassname(clazz.getSimpleName());
		if (entityInfo == null) {
			return originalJpql;
		}
		AuthorizationPaths authorizationModel = modelHolder.getAuthorizationModel(entityInfo.getName());
		if (authorizationModel ==  null) {
			return originalJpql;
		}
		return enhanceJpql(originalJpql, groups);
	}

	QueryFact parseJpql(String originalJpql) {
		QueryFact fact = this.parser.parse(originalJpql);
		// Correction runs right after parsing, so every later step sees class names rather than
		// alias.field paths.
		this.correctReferenceEntityClassName(fact);
		return fact;
	}

	void correctReferenceEntityClassName(QueryFact fact) {
		for (QueryEntity entity : fact.getEntities()) {
			this.correctEntity(fact, entity);
		}

		for (QueryJoin join : fact.getJoins()) {
			this.correctEntity(fact, join.getLeftClass());
			this.correctEntity(fact, join.getRightClass());
		}
	}

	// Resolves a reference entity ("alias.field") to the simple class name of the referenced entity
	private void correctEntity(QueryFact fact, QueryEntity entity) {
		if (entity.isReferenceEntity()) {
			String className = entity.getClassName();
			// Example: for "o.customer", split yields alias "o" and field "customer". The entity
			// with alias "o" is found and corrected first if it is itself a reference. The simple
			// class name of the customer field's type then replaces the class name. Only the first
			// two segments are used.
			String[] split = className.split("\\.");
			QueryEntity foundEntityByAlias = fact.findEntityByAlias(split[0]);
			if (foundEntityByAlias.isReferenceEntity()) {
				this.correctEntity(fact, foundEntityByAlias);
			}
			EntityTypeInfo foundEntityInClass = this.resolver.findEntityInClass(foundEntityByAlias.getClassName(), split[1]);
			entity.setClassName(foundEntityInClass.getTypeInfo().getType().getSimpleName());
		}
	}

	void setParser(IJpqlParser parser) {
		this.parser = parser;
	}

	void setResolver(IEntityResolver resolver) {
		this.resolver = resolver;
	}

}
