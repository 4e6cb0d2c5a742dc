/*
 * Decides, per request, whether some role of the current user may perform the operation on every
 * entity set the request touches. Before execution it collects the target entity set plus the
 * navigation and $expand targets from metadata. After execution it walks the loaded JPA entity
 * graph and records each entity set together with its JPA state. Both paths fill entityQ, which
 * doCheck tests against entityPermMap inherited from ResourceAccessManager. On failure, doCheck
 * builds the exception from errorMap. These fields are never cleared, so entries from earlier
 * calls on the same instance remain.
 */
package com.sap.businessone.sld.permission;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.expression.EntitySimpleProperty;
import com.sap.businessone.odata4j.jpa.EntityState;
import com.sap.businessone.odata4j.jpa.EntityStateManager;
import com.sap.businessone.odata4j.producer.QueryInfo;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.enums.CommandType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityAccessmanager extends ResourceAccessManager{

	private static final Logger	log	= LoggerFactory.getLogger(EntityAccessmanager.class);
	private ODataService oDataService;
	/**
	 * Holds plain entity set names from the before phase and EntityPermissItem entries from the
	 * after phase. Membership also ends recursion when an entity set or item is reached again.
	 */
	private Set entityQ = new HashSet();
	/**
	 * Keyed by error code with the message arguments as the value; only key 315 is ever put, so
	 * each failure overwrites the previous arguments.
	 */
	private Map<Integer, LinkedList> errorMap=new HashMap();
	/**
	 * Gives the operation code for plain-name entries, which carry no JPA state of their own.
	 */
	private CommandType cmdType;
		
	public EntityAccessmanager() {
	}

	@Override
	public void checkPermission(CommandContext _context, boolean before) throws ODataServiceException {
		// Both fields must be set before assemblyEntity and getPermByRoleId run, because those
		// methods read them rather than taking them as parameters.
		oDataService = _context.getMetadata().getODataService();
		
		cmdType= _context.getCommandType();
		
		List<Integer> roleList=cUser.getRolesForCurrentUser();
		
		// A user with no roles is rejected with 4008 before any entity is examined.
		if (CollectionUtils.isEmpty(roleList)) {
		      throw new ODataServiceException(4008,"Role does not exist.");		}
		
		EntityContext context = null;
		if (_context instanceof EntityContext) {
				context = (EntityContext) _context;
		}
		// The before phase works from metadata only; no entity has been loaded yet.
		if(before){
		Class<?> classz = context.getJPAEntityType().getJavaType();
		List<String> navPropList = new ArrayList();
		// The URL navigation property and each $expand path are gathered as strings such as
		// "Lines/Item" and split later in assemblyEntity.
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
		assemblyEntity(classz, navPropList);
	} else {

		// The after phase runs only when both the OData entity and its JPA entity exist. Otherwise
		// nothing is queued, and doCheck returns early on an empty queue.
		if ((context.getEntity() != null) && (context.getJpaEntity() != null)) {
			EntityManager em = context.getEntityManager();
			// Without an active transaction the method returns at once, so doCheck is not reached
			// for this call.
			if (!em.getTransaction().isActive()) {
				return;
			}
			Object jpaEntity = context.getJpaEntity();
			assemblyEntity(jpaEntity, em);
		}
	}

		// Both phases end here, so one shared queue decides the outcome either way.
		doCheck(roleList);

	}
	/**
	 * Every queued entry must be allowed by at least one role, and the first entry no role allows
	 * stops the loop. Example: with roles [1,5] and a queue of {"Orders"}, role 1 lacks Orders,
	 * role 5 has it, so the check passes. An empty queue returns without throwing.
	 */
	private void doCheck(List<Integer> roleList){
		
		if (CollectionUtils.isEmpty(entityQ)) {
			return;
		}
				
        boolean ispass=false;				
		Iterator<EntityPermissItem> ite = entityQ.iterator();
		while (ite.hasNext()) {
			boolean entityResult =false;
			// queue holds both EntityPermissItem and String entries
			Object queued = ite.next();
			// Roles are tried in list order, and the first one that grants the entry ends the
			// inner loop.
			for (Integer roleId : roleList) {
				entityResult = getPermByRoleId(roleId,queued);
				if(entityResult){break;}
			}
			// A denied entry leaves ispass false; only a full pass over the queue leaves it true.
			if (!entityResult) {
				ispass=false;
				break;
			}
			ispass=true;
		}
		// A denial always fills errorMap through getPermByRoleId, so this branch throws whenever
		// the loop found a denied entry.
		if(!ispass&&errorMap.size()>0){
			// When the first role is 3, a bare 200 is thrown with the request URI logged. Any
			// other first role gets 315 with the entity set and the operation.
			if (!roleList.get(0).equals(3)){
			Integer errorCode=null;
			Object[] args=null;
			// The loop leaves the last entry's key and arguments in place; since only 315 is
			// stored, that is the most recent denial.
			Iterator<Map.Entry<Integer, LinkedList>> ite1 = errorMap.entrySet().iterator();
			while(ite1.hasNext()){
	            Map.Entry<Integer,LinkedList> paramEntry = ite1.next();
	            errorCode=paramEntry.getKey();
	            args=paramEntry.getValue().toArray();
	        } 
		    StringBuilder message=new StringBuilder();
		    for (Object s : args) {
		    	message.append(s);
		    	message.append(" ");
		    }
			log.warn("not authorized to access entities " + message);
			// The arguments fill the message placeholders, for example ["Orders","Create"] gives
			// {0}=Orders and {1}=Create.
			throw new ODataServiceException(errorCode,"Error during {1}; relevant authorization for {0} does not exist.",args);	
			}else{
			log.warn("not authorized to access " + WebContext.getHttpServletRequest().getRequestURI());
			throw new ODataServiceException(200);	
			}
		}
	}
	/**
	 * The operation comes from the item's JPA state for after-phase items, and from the command
	 * type for plain names. The method records error arguments whenever the result is false.
	 */
	private boolean getPermByRoleId(int roleId,Object obj){
		String entitySetName =null;
		String curropt=null;
		if(obj instanceof EntityPermissItem){
			EntityPermissItem item = (EntityPermissItem)obj;
			EntityState sm = item.getSm();
			entitySetName = item.getEntitySetName();
			curropt = getOperationByJPAStateManager(sm);
		}else if(obj instanceof String){
			entitySetName=(String)obj;
			curropt=cmdType.getOperation();
		}
		log.info("RoleId = ["+roleId+"] ,EntityName = ["+entitySetName+"] ,Operation = ["+ curropt +"]");
		boolean result = checkPerm(roleId, entitySetName, curropt);
		log.info("Check permission Result:"+result);
		if(!result){
			  LinkedList argList=new LinkedList();
			  argList.add(entitySetName);
			  // Codes map to the words used in the message; an unknown code adds only the entity
			  // set name.
			  if(curropt.equals("RA")){
		        argList.add("Retrieve");
			  }else if(curropt.equals("C")){
			    argList.add("Create");
			  }else if(curropt.equals("U")){
			    argList.add("Update");
			  }else if(curropt.equals("D")){
			    argList.add("Delete");
			  }
			  errorMap.put(315,argList); 
		}
		return result;
	}
	
	/**
	 * A role with no map, or with no entry for the entity set, is denied.
	 */
	private boolean checkPerm(int roleId,String entitySetName,String curropt){
	     if (!entityPermMap.containsKey(roleId)) {
	    	log.info("The roleId not find in EntityPermMap;roleId =  " + roleId);
	        return false;
	    }
		Map<String,String> entityMap=entityPermMap.get(roleId);
		
	    if (!entityMap.containsKey(entitySetName)) {
	    	log.info("The resource ["+entitySetName+"] not in PermissionItem Table roleId = " + roleId);
	        return false;
	    }
	   String permOpt = entityMap.get(entitySetName);

	   // This is a substring test: a stored string containing "RA" and "U" allows retrieve and
	   // update, and a multi-letter code matches only where its letters appear together.
	   if (permOpt.indexOf(curropt) > -1) {
	      return true;
	    }
	   return false;
	}
	
	/**
	 * Maps JPA states to the operation codes checkPerm looks for; any other state, including null,
	 * throws 202.
	 */
	private String getOperationByJPAStateManager(EntityState sm) {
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
	
	/**
	 * Queues the entity set name for a class and stops if it is already queued, which prevents
	 * repeat visits. For "Lines/Item" it looks up Lines, then recurses into that property's type
	 * with ["Item"]. Only the second segment is carried down, so "A/B/C" never reaches C.
	 */
	private void assemblyEntity(Class<?> entityClass, List<String> navProp) {
		EntityTypeInfo entityTypeInfo = oDataService.getEntityTypeInfoByClass(entityClass);
		if (!setEntityQueue(entityTypeInfo.getEntitySetName(), null))
			return;
		for (String subEntity : navProp) {
			// StringUtils.split drops empty segments, so a leading or trailing slash does not
			// produce an empty property name.
			String[] subArr = StringUtils.split(subEntity, "/");

			List<String> propList = new ArrayList();
			if (subArr.length > 1) {
				propList.add(subArr[1]);
			}
			PropInfo propInfo = entityTypeInfo.findPropertyByServiceName(subArr[0]);

			if (propInfo != null) {
				EntityTypeInfo eti = oDataService.getEntityTypeInfoByClass(propInfo.getComponentType());
				if (eti != null) {
					assemblyEntity(propInfo.getComponentType(), propList);
				}
			}
		}
	}

	/**
	 * Queues the entity's set name with its JPA state, then recurses through the non-null declared
	 * fields whose property maps to a known entity type. getDeclaredFields skips inherited fields,
	 * so relations declared on a superclass are not followed.
	 */
	private void assemblyEntity(Object entity, EntityManager em){
		Class entityClass = entity.getClass();
		EntityTypeInfo entityTypeInfo = oDataService.getEntityTypeInfoByClass(entityClass);
		if (entityTypeInfo != null) {
			String entitySetName = entityTypeInfo.getEntitySetName();
			// A null state makes setEntityQueue store a plain name, which then gets the command's
			// operation instead of one derived from the JPA state.
			EntityState sm = getStateManager(entity, em);
			if (!setEntityQueue(entitySetName, sm)) {
				return;
			}
			// setAccessible is needed because entity fields are normally private.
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
								assemblyEntity(subEntity, em);
							}
						} catch (Exception e) {
							// Any reflection failure, including one from a nested call, becomes a
							// 500 with a fixed message.
							throw new ODataServiceException(500, "Entity not found");
						}
					}
				}

			}

		}
	}
	
	/**
	 * Only an EntityStateManager can report per-entity state; any other EntityManager yields null.
	 */
	private EntityState getStateManager(Object obj, EntityManager em){
		 if (EntityStateManager.class.isAssignableFrom(em.getClass())) {
			 return ((EntityStateManager)em).getEntityState(obj);
		 }
		 return null;
		}
	
	/**
	 * Returns true only when the entry is new, which callers use to decide whether to continue
	 * recursing.
	 */
	private boolean setEntityQueue(String entitySetName, EntityState item) {
		Object obj =null;
		if (item != null) {
			obj = new EntityPermissItem(entitySetName, item);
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
 * Pairs an entity set with its JPA state so the same set can be checked once per distinct
 * operation. As an inner class, each item is bound to the manager that created it.
 */
public class EntityPermissItem implements Serializable{
		
	  private String entitySetName;
	  private EntityState sm;
	  
	  public EntityPermissItem(String entitySetName, EntityState sm){
		  this.entitySetName=entitySetName;
		  this.sm=sm;
	   }

	 
	  public String getEntitySetName()
	  {
	    return this.entitySetName;
	  }
	 
	  public EntityState getSm()
	  {
	    return this.sm;
	  }
	  /**
	   * The hash includes the outer manager's hash, consistent with equals comparing outer
	   * instances.
	   */
	  public int hashCode()
	  {
	    int prime = 31;
	    int result = 1;
	    result = 31 * result + getOuterType().hashCode();
	    result = 31 * result + (this.entitySetName == null ? 0 : this.entitySetName.hashCode());
	    result = 31 * result + (this.sm == null ? 0 : this.sm.hashCode());
	    

	    return result;
	  }


	  /**
	   * Two items are equal only when they share the outer manager, the entity set name and the
	   * state.
	   */
	  public boolean equals(Object obj)
	  {
	    if (this == obj)
	      return true;
	    if (obj == null)
	      return false;
	    if (getClass() != obj.getClass())
	      return false;
	    EntityPermissItem other = (EntityPermissItem)obj;
	    if (!getOuterType().equals(other.getOuterType()))
	      return false;
	    if (this.entitySetName == null)
	    {
	      if (other.entitySetName != null)
	        return false;
	    }
	    else if (!this.entitySetName.equals(other.entitySetName)) {
	      return false;
	    }
	    if (this.sm == null)
	    {
	      if (other.sm != null)
	        return false;
	    }
	    else if (!this.sm.equals(other.sm)) {
	      return false;
	    }
	    return true;
	  }


	  /**
	   * Exposes the enclosing manager so equals and hashCode can include it.
	   */
	  private EntityAccessmanager getOuterType()
	  {
	    return EntityAccessmanager.this;
	  }
}
}
