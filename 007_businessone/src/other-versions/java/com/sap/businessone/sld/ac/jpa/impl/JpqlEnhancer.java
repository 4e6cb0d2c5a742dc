/*
 * Adds row-level access conditions to a JPQL string for a set of user groups. The text is parsed
 * into a QueryFact, and reference entities written as alias.field paths are resolved to entity
 * class names. The JpqlGenerator then produces condition lists per entity, and JpqlComposer
 * splices them into the statement. The class-aware overload returns the statement unchanged when
 * the class is unknown to the resolver or has no authorization model.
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
		QueryFact fact = parseJpql(originalJpql);
		ClassInstanceHolder instanceHolder = new ClassInstanceHolder();
		// A fresh ClassInstanceHolder is installed on the shared generator at the start of every
		// enhancement, before any entity is processed.
		generator.setInstanceHolder(instanceHolder);
		for (QueryEntity entity : fact.getEntities()) {
			List<String> enhancement = generator.getQueryEnhancement(entity,
					groups);
			entity.setEnhancements(enhancement);
		}
		String newQuery = composer.compose(originalJpql, fact);
		return newQuery;
	}

	void setParser(IJpqlParser parser) {
		this.parser = parser;
	}

	void setResolver(IEntityResolver resolver) {
		this.resolver = resolver;
	}

	@Override
	public String enhanceJpql(String originalJpql, Class<?> clazz,
			UserGroup... groups) {
		AuthorizationModelHolder modelHolder = AuthorizationModelHolder
				.getInstance();
		// The resolver is keyed by the class's simple name, while the authorization model is keyed
		// by the resolved entity's name.
		EntityTypeInfo entityInfo = resolver.getEntityByClassname(clazz
				.getSimpleName());
		if (entityInfo == null) {
			return originalJpql;
		}
		AuthorizationPaths authorizationModel = modelHolder
				.getAuthorizationModel(entityInfo.getName());
		if (authorizationModel == null) {
			return originalJpql;
		}
		return enhanceJpql(originalJpql, groups);
	}

	QueryFact parseJpql(String originalJpql) {
		QueryFact fact = parser.parse(originalJpql);
		correctReferenceEntityClassName(fact);
		return fact;
	}

	void correctReferenceEntityClassName(QueryFact fact) {
		for (QueryEntity entity : fact.getEntities()) {
			correctEntity(fact, entity);
		}
		// Both sides of each join go through the same correction as the entities.
		for (QueryJoin join : fact.getJoins()) {
			correctEntity(fact, join.getLeftClass());
			correctEntity(fact, join.getRightClass());
		}
	}

	private void correctEntity(QueryFact fact, QueryEntity entity) {
		if (entity.isReferenceEntity()) {
			String className = entity.getClassName();
			// A reference entity's class name is an alias.field path, such as o.customer. The
			// entity behind alias o is corrected first if it is itself a reference. The type of
			// field customer in that entity's class then replaces the path with its simple class
			// name, such as Customer. Only the first two dot segments are used.
			String[] split = className.split("\\.");
			QueryEntity foundEntityByAlias = fact.findEntityByAlias(split[0]);
			if (foundEntityByAlias.isReferenceEntity()) {
				correctEntity(fact, foundEntityByAlias);
			}
			EntityTypeInfo foundEntityInClass = resolver.findEntityInClass(
					foundEntityByAlias.getClassName(), split[1]);
			entity.setClassName(foundEntityInClass.getTypeInfo().getType()
					.getSimpleName());
		}
	}
}
