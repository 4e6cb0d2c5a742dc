/*
 * Builds the response for requests whose return type is RESULT_TYPE_ENTITY_LIST from the JPA
 * results on an entity context. A request on a plain property is answered with one simple property
 * value. Otherwise the results are truncated to queryMaxResults and converted to OEntity objects.
 * These are answered either as a single entity for a to-one navigation, or as an entity feed with
 * inline count, skip token and the entity set's static binding functions. Nothing is done when a
 * response is already set.
 */
package com.sap.odataframework.core.command.support.convert;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.core.OEntity;
import com.sap.businessone.odata4j.core.OProperties;
import com.sap.businessone.odata4j.core.OProperty;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.edm.EdmMultiplicity;
import com.sap.businessone.odata4j.edm.EdmNavigationProperty;
import com.sap.businessone.odata4j.edm.EdmProperty;
import com.sap.businessone.odata4j.edm.EdmSimpleType;
import com.sap.businessone.odata4j.producer.Responses;
import com.sap.businessone.odata4j.producer.jpa.JPASkipToken;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.CommandsUtils;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.context.support.EntityContextImpl;
import com.sap.odataframework.core.command.support.CommandSupport;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.core4j.Enumerable;
import org.core4j.Func1;

public class SetOEntitiesResponseCommand extends CommandSupport implements Command{

	@Override
	public boolean execute(CommandContext _context) {
		final EntityContext context = (EntityContext)_context;
		
		if(context.getResponse() != null) {
			return false;
		}
		String returnType = context.getReturnType();
		if (StringUtils.isBlank(returnType) || !"RESULT_TYPE_ENTITY_LIST".equals(returnType)) {
			return false;
		}
		
		Collection<Object> results = (Collection<Object>) context.getResults();
		int queryMaxResults = context.getQueryMaxResults();
		Integer inlineCount = context.getInlineCount();
		int maxResults = context.getMaxResults();
		
		if (context.getEdmPropertyBase() instanceof EdmProperty) {
			EdmProperty propInfo = (EdmProperty)context.getEdmPropertyBase();
			
			// A property request needs exactly one owning entity; with any other count, or a null
			// property value, no response is set here.
			if (results.size() != 1) {
				return false;
			}
			Object value = getPropertyValue(results.iterator().next(), context);
			if (value == null) {
				return false;
			}
			OProperty<?> op = OProperties.simple(propInfo.getName(), (EdmSimpleType<?>)propInfo.getType(), value);
			((EntityContextImpl)context).setResponse(Responses.property(op));
			return false;
		}
		
		// Only the first queryMaxResults rows are converted; any extra rows serve only to detect
		// that more data exists.
		List<OEntity> entities = Enumerable.create(results)
				.take(queryMaxResults)
				.select(new Func1<Object, OEntity>() {

					@Override
					public OEntity apply(Object jpaEntity) {
						return makeEntity(context, jpaEntity);
					}
				}).toList();
		
		String skipToken = null;
		boolean hasMoreResults = false;
		// With $top present, a token is issued only when top exceeds maxResults and more than
		// queryMaxResults rows came back. For example, top 500, maxResults 100, queryMaxResults
		// 100 and 101 rows gives a token, while top 50 gives none.
		if (context.getQueryInfo() != null && context.getQueryInfo().top != null) {
			hasMoreResults = context.getQueryInfo().top > maxResults && results.size() > queryMaxResults;
		} else {
			hasMoreResults = results.size() > queryMaxResults;
		}
		if (hasMoreResults) {
			
			// The token is built from the orderBy options and the last converted entity.
			skipToken = JPASkipToken.create(
					context.getQueryInfo() == null ? null : context.getQueryInfo().orderBy, Enumerable.create(entities).last());
		}
		if (context.getEdmPropertyBase() instanceof EdmNavigationProperty) {
			EdmNavigationProperty edmNavProp = (EdmNavigationProperty)context.getEdmPropertyBase();
			// To-one navigations answer with a single entity and need exactly one; zero or several
			// results leave the response unset.
			if (edmNavProp.getToRole().getMultiplicity() == EdmMultiplicity.ONE
					|| edmNavProp.getToRole().getMultiplicity() == EdmMultiplicity.ZERO_TO_ONE) {
				if (entities.size() != 1) {
					return false;
				}
				((EntityContextImpl)context).setResponse(Responses.entity(entities.get(0)));
				return false;
			}
		}
		// Many-valued navigations and plain entity-set queries fall through to a feed response.
		Collection<EdmFunctionImport> functions = context.getMetadata().getStaticBindingFunctions(context.getEntitySetName());
		((EntityContextImpl)context).setResponse(Responses.entities(entities, context.getEdmEntitySet(), inlineCount, skipToken,functions));
		return false;
	}
	
	/**
	 * Maps the requested service property name to the entity type's Java property and reads it
	 * through its getter; any reflection failure yields null, which execute treats as no value.
	 */
	private Object getPropertyValue(Object entity, EntityContext context) {
		ODataService oDataService = context.getMetadata().getODataService();
		EntityTypeInfo eti = oDataService.getEntityTypeInfoByEntitySetName(context.getEntitySetName());
		PropInfo propInfo = eti.findPropertyByServiceName(context.getEdmPropertyBase().getName());
		try {
			return PropertyUtils.getProperty(entity, propInfo.getName());
		} catch (IllegalAccessException e) {
			return null;
		} catch (InvocationTargetException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		}
		
	}

	/**
	 * Expand and select options are passed only when query info exists; otherwise both are null.
	 */
	private OEntity makeEntity(EntityContext context, Object jpaEntity){
		return CommandsUtils.jpaEntityToOEntity(context.getMetadata(), context.getEdmEntitySet(), context.getJPAEntityType(), jpaEntity,
				context.getQueryInfo() == null ? null : context.getQueryInfo().expand,
				context.getQueryInfo() == null ? null : context.getQueryInfo().select);
	}
}
