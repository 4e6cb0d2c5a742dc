/*
 * Collects the entity sets a request touches without holding any state between calls. Each extract
 * call builds and returns a fresh set. The before extractor follows the target class and its
 * navigation and $expand paths through metadata. The after extractor walks a loaded JPA entity
 * graph and pairs each related entity's set with its JPA state. Entries are plain names or
 * EntityPermissItem objects, in the same form EntityAccessmanager checks.
 */
package com.sap.businessone.sld.permission;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.expression.EntitySimpleProperty;
import com.sap.businessone.odata4j.jpa.EntityState;
import com.sap.businessone.odata4j.jpa.EntityStateManager;
import com.sap.businessone.odata4j.producer.QueryInfo;
import com.sap.odataframework.core.command.context.support.EntityContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;

public class EntityAnalyzer {

	public EntityAnalyzer() {
	}
	
	/**
	 * Returns the set names reachable from the request's type, URL navigation property and $expand
	 * list; only two path segments per expand string are followed.
	 */
	public Set<Object> extractEntityBefore(EntityContext context){
		Set<Object> entityQ = new HashSet();
		ODataService oDataService = context.getMetadata().getODataService();
		
		List<String> navPropList = new ArrayList();
		Class<?> classz = context.getJPAEntityType().getJavaType();
		
		if (StringUtils.isNotEmpty(context.getNavProp())) {
			navPropList.add(context.getNavProp());
		}
		
		if (context.getQueryInfo() != null) {
			QueryInfo info = context.getQueryInfo();
			List<EntitySimpleProperty> expandList = info.expand;
			for (EntitySimpleProperty prop : expandList) {
				navPropList.add(prop.getPropertyName());
			}
		}
		assemblyEntityBefore(classz, navPropList, entityQ, oDataService);
		return entityQ;
	}
	
	/**
	 * Returns an empty set when the entity or the JPA entity is missing, or when no transaction is
	 * active.
	 */
	public Set<Object> extractEntityAfter(EntityContext context){
		Set<Object> entityQ = new HashSet();
		ODataService oDataService = context.getMetadata().getODataService();
		
		if ((context.getEntity() != null) && (context.getJpaEntity() != null)) {
			EntityManager em = context.getEntityManager();
			if (!em.getTransaction().isActive()) {
				return entityQ;
			}
			Object jpaEntity = context.getJpaEntity();
			assemblyEntityAfter(jpaEntity, em, entityQ, oDataService);
		}
		return entityQ;
	}
	/**
	 * Stops when the class's entity set is already in the set; otherwise it recurses into each
	 * resolvable navigation property with the path's second segment.
	 */
	private void assemblyEntityBefore(Class entityClass, List<String> navProp,Set<Object> entityQ,ODataService oDataService) {
		EntityTypeInfo entityTypeInfo = oDataService.getEntityTypeInfoByClass(entityClass);
		if (!setEntityQueue(entityTypeInfo.getEntitySetName(), null,entityQ))
			return;
		for (String subEntity : navProp) {
			String[] subArr = StringUtils.split(subEntity, "/");

			List<String> propList = new ArrayList();
			if (subArr.length > 1) {
				propList.add(subArr[1]);
			}
			PropInfo propInfo = entityTypeInfo.findPropertyByServiceName(subArr[0]);

			if (propInfo != null) {
				EntityTypeInfo eti = oDataService.getEntityTypeInfoByClass(propInfo.getComponentType());
				if (eti != null) {
					assemblyEntityBefore(propInfo.getComponentType(), propList,entityQ,oDataService);
				}
			}
		}
	}

	/**
	 * Unlike the before path, the root entity is not queued itself; only related entities
	 * reachable through its declared fields are added.
	 */
	private void assemblyEntityAfter(Object entity, EntityManager em,Set<Object> entityQ,ODataService oDataService){
        Class entityClass = entity.getClass();
		EntityTypeInfo entityTypeInfo = oDataService.getEntityTypeInfoByClass(entityClass);
	    if (entityTypeInfo != null) {
			Field[] fieldArr = entityClass.getDeclaredFields();
			for (Field field : fieldArr) {
				field.setAccessible(true);
				PropInfo propInfo = entityTypeInfo.findProperty(field.getName());
				if (propInfo != null) {
					EntityTypeInfo eti = oDataService.getEntityTypeInfoByClass(propInfo.getComponentType());
					if (eti != null) {
						try {
							
							Object subEntity = field.get(entity);
							if (subEntity != null) {
								
								Class subClass = subEntity.getClass();
								EntityTypeInfo subEntityTypeInfo = oDataService.getEntityTypeInfoByClass(subClass);
								
								if (subEntityTypeInfo != null) {
									String subEntitySetName = subEntityTypeInfo.getEntitySetName();
									EntityState subSm= getStateManager(subEntity, em);
									// An entry already present skips this field's subtree. Fields
									// whose class has no metadata are still recursed into.
									if (!setEntityQueue(subEntitySetName, subSm,entityQ)) {
										continue;
									}
								}
								assemblyEntityAfter(subEntity, em,entityQ,oDataService);
							}
						} catch (Exception e) {
							// Any reflection error in this subtree is reported as a 500.
							throw new ODataServiceException(500, "Entity not found");
						}
					}
				}
			}
		}
	}
	
	/**
	 * A null state queues the plain name; otherwise an EntityPermissItem is bound to a new
	 * EntityAccessmanager, because the inner class needs an outer instance.
	 */
	private boolean setEntityQueue(String entitySetName, EntityState item,Set<Object> entityQ) {
		Object obj =null;
		if (item != null) {
			EntityAccessmanager ea= new EntityAccessmanager();
			obj=ea.new EntityPermissItem(entitySetName, item);
		} else {
			obj = entitySetName;
		}

		if (!entityQ.contains(obj)) {
			entityQ.add(obj);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Yields a state only for an EntityStateManager and null otherwise, which makes the caller
	 * queue a plain name.
	 */
	private EntityState getStateManager(Object obj, EntityManager em){
		 if (EntityStateManager.class.isAssignableFrom(em.getClass())) {
			 return ((EntityStateManager)em).getEntityState(obj);
		 }
		 return null;
		}
	
	/**
	 * Public so callers of the extract methods can turn the item states into operation codes; an
	 * unmapped or null state throws 202.
	 */
	public String getOperationByJPAStateManager(EntityState sm) {
		  if (sm == EntityState.Persist)
		    return "C";
		  if (sm == EntityState.Retrieve)
		    return "RA";
		  if (sm == EntityState.Merge)
		    return "U";
		  if (sm == EntityState.Delete)
		    return "D";
		  throw new ODataServiceException(202, "Access denied; relevant authorization does not exist.");
		}
}
