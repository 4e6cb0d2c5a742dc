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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the entity sets a request touches: before the action from type metadata as plain set
 * names, after it from the loaded JPA object graph as set name plus entity state.
 */
public class EntityAnalyzer {
	private final static Logger log = LoggerFactory.getLogger(EntityAnalyzer.class);
	
	/**
	 * extract entityType from context by doing Before Action
	 * @param context current action
	 * @return set of entitySetName
	 */
	public Set<Object> extractEntityBefore(EntityContext context){
		Set<Object> entityQ = new HashSet<Object>();
		ODataService oDataService = context.getMetadata().getODataService();
		List<String> navPropList = new ArrayList<String>(); 
		Class classz = context.getJPAEntityType().getJavaType();
		// The navigation property from the request goes first, followed by every $expand property
		// name.
		if(StringUtils.isNotEmpty(context.getNavProp())){
			navPropList.add(context.getNavProp());
		}
		if(context.getQueryInfo()!=null){
			QueryInfo info = context.getQueryInfo();
			// When query info is present, its expand list must not be null or the loop throws.
			List<EntitySimpleProperty> expandList = info.expand;
			for (EntitySimpleProperty prop : expandList) {
				navPropList.add(prop.getPropertyName());
			}
		}
		assemblyEntityBefore(classz, navPropList, entityQ, oDataService);
		return entityQ;
	}
	
	/**
	 * extract entityType from context by doing After Action
	 * @param context current action
	 * @return set of entity permission items
	 */
	public Set<Object> extractEntityAfter(EntityContext context){
		Set<Object> entityQ = new HashSet<Object>();
		ODataService oDataService = context.getMetadata().getODataService();
		// Without both the entity and its JPA counterpart there is nothing to inspect, so the
		// result is empty.
		if(context.getEntity()==null || context.getJpaEntity()==null){
			return entityQ;
		}
		EntityManager em = context.getEntityManager();
		// The entity graph is only walked while the transaction is active; otherwise the result is
		// empty.
		if(!em.getTransaction().isActive()){
			return entityQ;
		}
		Object jpaEntity = context.getJpaEntity();
		
		assemblyEntityAfter(jpaEntity, em, entityQ, oDataService);
		return entityQ;
	}
	
	/**
	 * fill the information about the specified class
	 * @param rootEntityClass specified class
	 * @param subEntityNames subEntityName of root class
	 * @param entityQ entity collection
	 * @param oDataService metadata of oDataService
	 */
	private void assemblyEntityBefore(Class rootEntityClass, List<String> subEntityNames, Set<Object> entityQ, ODataService oDataService){
		// rootEntityClass must be mapped in the service, since the returned info is used without a
		// null check.
		EntityTypeInfo entityTypeInfo  = oDataService.getEntityTypeInfoByClass(rootEntityClass);
		// A set name already present is not added again; recursion ends because each path passed
		// down is shorter.
		setEntityQueue(entityTypeInfo.getEntitySetName(), null, entityQ);
		for (String subEntity : subEntityNames) {
			// The first segment is resolved here and the rest of the path is passed down:
			// "Orders/Items/Product" resolves "Orders" and passes "Items/Product".
			String[] subArr = StringUtils.split(subEntity, "/", 2);
			List<String> propList = new ArrayList<String>();
			if(subArr.length>1){
				propList.add(subArr[1]);
			}
			PropInfo propInfo = entityTypeInfo.findPropertyByServiceName(subArr[0]);
			if(propInfo==null){
				continue;
			}
			// Only navigations whose component type is itself a mapped entity are followed.
			EntityTypeInfo eti = oDataService.getEntityTypeInfoByClass(propInfo.getComponentType());
			if(eti!=null){
				assemblyEntityBefore(propInfo.getComponentType(), propList, entityQ, oDataService);
			}
		}
	}
	
	/**
	 * fill the information about the specified object
	 * @param entity specified object
	 * @param em EntityManager for JPA
	 * @param entityQ entity collection
	 * @param oDataService metadata of oDataService
	 */
	private void assemblyEntityAfter(Object entity, EntityManager em, Set<Object> entityQ, ODataService oDataService){
		Class entityClass = entity.getClass();
		EntityTypeInfo entityTypeInfo  = oDataService.getEntityTypeInfoByClass(entityClass);
		if(entityTypeInfo!=null){	
			// Only fields declared on the runtime class are visited, not inherited ones.
			Field[] fieldArr = entityClass.getDeclaredFields();
			
			for (Field field : fieldArr) {
				field.setAccessible(true);
				PropInfo propInfo = entityTypeInfo.findProperty(field.getName());
				if(propInfo==null){
					continue;
				}
				EntityTypeInfo eti = oDataService.getEntityTypeInfoByClass(propInfo.getComponentType());
				if(eti!=null){
					try {
						Object subEntity = field.get(entity);
						if(subEntity==null){
							continue;
						}
						Class subClass = subEntity.getClass();
						EntityTypeInfo subEntityTypeInfo = oDataService.getEntityTypeInfoByClass(subClass);
						if(subEntityTypeInfo!=null){
							String subEntitySetName = subEntityTypeInfo.getEntitySetName();
							EntityState subSm = getStateManager(subEntity, em);
							// If the item is already present, this field is skipped and the
							// remaining fields of this entity are still visited.
							if(!setEntityQueue(subEntitySetName, subSm, entityQ)){
								continue;
							}
						}
						assemblyEntityAfter(subEntity, em, entityQ, oDataService);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						 throw new ODataServiceException(310);
					}
				}
			}
		}
	}
	
	/**
	 * add entity to entityQ
	 * @param entitySetName entity name
	 * @param item data access operation of entity on JPA 
	 * @param entityQ entity collection
	 * @return false if the entity was already in entityQ
	 */
	private boolean setEntityQueue(String entitySetName, EntityState item, Set<Object> entityQ){
		// With a state the item pairs the set name with it; without one the bare name is stored.
		// Returns false if an equal element is already in the set.
		Object obj = null;
		if(item!=null){
			// EntityPermissItem is an inner class, so it needs an EntityAccessmanager instance to
			// be created.
			EntityAccessmanager ea = new EntityAccessmanager();
			obj = ea.new EntityPermissItem(entitySetName, item);
		}else{
			obj = entitySetName;
		}
		
		if(!entityQ.contains(obj)){
			entityQ.add(obj);
		}else{
			return false;
		}
		return true;
	}
	
	/**
	 * get data access operation of entity on JPA 
	 * @param obj entity object
	 * @param em EntityManager for JPA
	 * @return data access operation (create, delete, update, read), or null if em does not track entity states
	 */
	private EntityState getStateManager(Object obj, EntityManager em){
		// Only an EntityStateManager reports entity state; for any other manager the caller stores
		// the bare set name.
		if(EntityStateManager.class.isAssignableFrom(em.getClass())){
			return ((EntityStateManager)em).getEntityState(obj);
		}else{
			return null;
		}
	}
	
	/**
	 * get data access operation of entity on JPA 
	 * @param sm data access operation (create, delete, update, read)
	 * @return Articulate the operation
	 */
	public String getOperationByJPAStateManager(EntityState sm){
		// Maps Persist, Retrieve, Merge and Delete to "C", "RA", "U" and "D"; any other value,
		// including null, throws 202.
		if (sm == EntityState.Persist){
			return "C";
		}else if (sm == EntityState.Retrieve){
			return "RA";
		}else if (sm == EntityState.Merge){
			return "U";
		}else if (sm == EntityState.Delete){
			return "D";
		}
		throw new ODataServiceException(202);
	}
}
