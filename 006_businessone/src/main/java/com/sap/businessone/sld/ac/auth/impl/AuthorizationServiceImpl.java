/*
 * Grants, revokes and checks group access to JPA entities by storing DataAccessAuth rows. The
 * write paths resolve the entity's type info and load the targets by id with a JPQL IN query. They
 * then persist or delete rows between the type's optional before and after event hooks. The read
 * paths run the same id query while acting as the given groups and treat the rows that come back
 * as the authorized ones. Two per-thread holders carry the state these paths share: a nesting
 * counter for bypassing access control and a stack of act-as group sets, both set and cleared in
 * try/finally pairs.
 */
package com.sap.businessone.sld.ac.auth.impl;

import com.sap.businessone.base.UserGroup;
import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.producer.jpa.JPAMember;
import com.sap.businessone.sld.ac.AuthorizationException;
import com.sap.businessone.sld.ac.auth.IAuthorizationService;
import com.sap.businessone.sld.ac.auth.ICurrentUserIdentityManager;
import com.sap.businessone.sld.ac.meta.srv.impl.JPAEntityResolver;
import com.sap.businessone.sld.dao.impl.DataAccessAuthDaoImpl;
import com.sap.businessone.sld.model.DataAccessAuth;
import com.sap.businessone.sld.model.Grp;
import com.sap.odataframework.ac.auth.IAction;
import com.sap.odataframework.ac.auth.IActionWithoutReturn;
import com.sap.odataframework.ac.auth.IAuthorizationEvent;
import com.sap.odataframework.ac.auth.IOdataAuthorizationService;
import com.sap.odataframework.ac.auth.ISuperAuthorizationService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.SingularAttribute;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.core4j.Enumerable;
import org.core4j.Predicate1;
import org.springframework.stereotype.Service;

@Service
public class AuthorizationServiceImpl implements IAuthorizationService, ISuperAuthorizationService,
        IOdataAuthorizationService {
    private static final Log LOGGER = LogFactory.getLog(AuthorizationServiceImpl.class);
    /**
     * The collaborators are built here. The protected setters further down swap the DAO, group
     * checker, resource type service and identity manager; the resolver has no setter.
     */
    private DataAccessAuthDaoImpl dataAccessAuthDAO = new DataAccessAuthDaoImpl();
    private ResourceTypeService resTAS = new ResourceTypeService();
    private ICurrentUserIdentityManager idManager = new CurrentUserIdentityManager();
    private JPAEntityResolver resolver = new JPAEntityResolver();
    private GroupChecker checker = new GroupChecker();

    private String getResourceType(Class<?> clazz){
		return resTAS.getResourceType(clazz);
	}
    
    /**
     * The group check runs before anything is written, so a failing check leaves no row behind.
     * Each grant is stored as an owner row stamped with the current user id and time.
     */
    private void persistAuth(int resourceId, UserGroup group, String resType){
    	checker.checkAuthorizedGroup(group.getId());
    	DataAccessAuth dataAuth = new DataAccessAuth();
    	dataAuth.setGrp_Id(group.getId());
    	dataAuth.setResourceType(resType);
    	dataAuth.setUpdateTime(new Date());
    	dataAuth.setResourceId(resourceId);
    	dataAuth.setIsOwner(true);
    	dataAuth.setUpdateUser(idManager.getId());
    	this.dataAccessAuthDAO.persist(dataAuth);
    }
    
    /**
     * A grant that does not exist for this resource type, id and group is skipped without error.
     */
    private void removeAuth(int resourceId, UserGroup group, String resType){
    	checker.checkAuthorizedGroup(group.getId());
    	DataAccessAuth auth = dataAccessAuthDAO.findBy(resType, resourceId, group.getId());
    	if(auth != null){
    		dataAccessAuthDAO.delete(auth);
    	}
    }
    
    private List<?> getObjectsById(Class<?> clazz, String idName, Collection<Integer> ids){
    	EntityManager em = JPASession.currentEntityManager();
    	// The ids are joined into one string before formatting, so MessageFormat applies no number
    	// grouping to them. For idName Id, class Report and ids [3, 7] the query reads SELECT E1
    	// FROM Report E1 WHERE E1.Id IN (3,7).
    	String queryString = MessageFormat.format("SELECT E1 FROM {1} E1 WHERE E1.{0} IN ({2})", idName, clazz.getSimpleName(), StringUtils.join(ids, ","));
    	TypedQuery<?> query = em.createQuery(queryString, clazz);
    	return query.getResultList();
    }
    @Override
    public void authorize(Class<?> clazz, int resourceId, UserGroup group, String params){
    	String simpleName = clazz.getSimpleName();
    	EntityTypeInfo typeInfo = resolver.getEntityByClassname(simpleName);
    	// Classes the resolver does not know are ignored silently rather than rejected.
    	if(typeInfo == null){
    		return;
    	}
    	List<?> authorizedObjects = getObjectsById(clazz, typeInfo.getIdName(), Arrays.asList(resourceId));
    	if(authorizedObjects != null && authorizedObjects.size() != 0){
    		authorize(authorizedObjects.get(0), resourceId, group, params);
    	}
    	else{
    		throw new AuthorizationException("Unable to find out resource {0} with id {1}", clazz, String.valueOf(resourceId));
    	}
    }
    
    @Override
	public void authorize(Class<?> clazz, Collection<Integer> resourceIds, UserGroup group, Map<Integer, String> params){
    	String simpleName = clazz.getSimpleName();
    	EntityTypeInfo typeInfo = resolver.getEntityByClassname(simpleName);
    	if(typeInfo == null){
    		return;
    	}
    	List<?> authorizedObjects = getObjectsById(clazz, typeInfo.getIdName(), resourceIds);
    	// Every requested id must come back, or the whole call throws before any grant is written.
    	// Duplicate ids also fail this check, since [5, 5] asks for 2 rows but loads 1.
    	if(authorizedObjects != null && authorizedObjects.size() == resourceIds.size()){
        	// Ids are read back from the loaded objects because the query order need not match
        	// resourceIds. Each parameter is then looked up by the object's own id, and the cast
        	// assumes that id is an Integer.
        	List<Object> idFromObject = this.getIdFromObject(authorizedObjects);
        	for(int i = 0 ; i < idFromObject.size() ; i ++){
        		Integer id = (Integer)idFromObject.get(i);
        		String param = null;
        		if(null != params){
        			param = params.get(id);
        		}
        		authorize(authorizedObjects.get(i), id, group, param);
        	}
    	}
    	else{
    		throw new AuthorizationException("Unable to find out resource {0} with id {1}", clazz, resourceIds);
    	}
    }
    
    @Override
    public void authorize(Object entity, final Integer id, final UserGroup group, String params){
    	Class<?> clazz = entity.getClass();
    	String resType = getResourceType(clazz);
		// Entity classes without a resource type are skipped, so no grant is written and no hook
		// is called.
		if(resType == null){
			return;
		}
    	// The event handler is optional. If persisting throws, afterAuthorize is never reached.
    	IAuthorizationEvent handler = resolver.getAuthorizationEventHandler(clazz);
    	if(handler != null){
    		handler.beforeAuthorize(entity, group.getId(), params);
    	}
    	this.persistAuth(id, group, resType);
    	if(handler != null){
    		handler.afterAuthorize(entity, group.getId(), params);
    	}
    }
    
    @Override
	public void unauthorize(Object entity, final Integer id, final UserGroup group){
    	Class<?> clazz = entity.getClass();
    	String resType = getResourceType(clazz);
		if(resType == null){
			return;
		}
    	IAuthorizationEvent handler = resolver.getAuthorizationEventHandler(clazz);
    	if(handler != null){
    		handler.beforeUnauthorize(entity, group.getId());
    	}
    	this.removeAuth(id, group, resType);
    	if(handler != null){
    		handler.afterUnauthorize(entity, group.getId());
    	}
    }

	@Override
	public void unauthorize(Class<?> clazz, Integer resourceId, UserGroup group) {
		String simpleName = clazz.getSimpleName();
    	EntityTypeInfo typeInfo = resolver.getEntityByClassname(simpleName);
    	if(typeInfo == null){
    		return;
    	}
		List<?> authorizedObjects = getObjectsById(clazz, typeInfo.getIdName(), Arrays.asList(resourceId));
    	if(authorizedObjects != null && authorizedObjects.size() != 0){
    		unauthorize(authorizedObjects.get(0), resourceId, group);
    	}
    	else{
    		throw new AuthorizationException("Unable to find out resource {0} with id {1}", clazz, String.valueOf(resourceId));
    	}
	}

	@Override
	public void unauthorize(Class<?> clazz, Collection<Integer> resourceIds, UserGroup group) {
		String simpleName = clazz.getSimpleName();
    	EntityTypeInfo typeInfo = resolver.getEntityByClassname(simpleName);
    	if(typeInfo == null){
    		return;
    	}
    	List<?> authorizedObjects = getObjectsById(clazz, typeInfo.getIdName(), resourceIds);
    	if(authorizedObjects != null && authorizedObjects.size() == resourceIds.size()){
        	List<Object> idFromObject = this.getIdFromObject(authorizedObjects);
        	for(int i = 0 ; i < idFromObject.size() ; i ++){
        		unauthorize(authorizedObjects.get(i), (Integer)idFromObject.get(i), group);
        	}
    	}
    	else{
    		throw new AuthorizationException("Unable to find out resource {0} with id {1}", clazz, resourceIds);
    	}
	}

	/**
	 * Anything that cannot be checked counts as allowed: a null object, an unknown type or an
	 * object whose id cannot be read all return true. Otherwise, one returned row is enough.
	 */
	@Override
	public boolean hasAuthorization(Object object, UserGroup ... group){
		if(object == null){
			return true;
		}
		final EntityTypeInfo entityInfo = resolver.getEntityByClassname(object.getClass().getSimpleName());
		if(entityInfo == null){
			return true;
		}
		List<Object> ids = this.getIdFromObject(Arrays.asList(object));
		if(ids.size() < 1){
			return true;
		}
		String idName = entityInfo.getIdName();
		Collection<?> result = this.getAuthorizedObjects(object.getClass(), idName, ids, group);
		if(result.size() > 0){
			return true;
		}
		return false;
	}
	
	@Override
	public boolean hasAuthorization(Class<?> clazz, Object id, UserGroup ... group){
		String simpleName = clazz.getSimpleName();
    	EntityTypeInfo typeInfo = resolver.getEntityByClassname(simpleName);
    	if(typeInfo == null || id == null){
    		return true;
    	}
		Collection<?> result = this.getAuthorizedObjects(clazz, typeInfo.getIdName(), Arrays.asList(id), group);
		if(result.size() > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Passes only when every object comes back from the group query, so 3 objects with 2 returned
	 * rows give false. If any id could not be read, it returns true without querying.
	 */
	@Override
	public boolean hasAuthorization(List<?> objects, UserGroup ... group){
		if(objects.isEmpty()){
			return true;
		}
		// a List has no component type, so the element class is taken from the first entry
		Class<?> componentType = objects.get(0).getClass();
		final String className = componentType.getSimpleName();
		final EntityTypeInfo entityInfo = resolver.getEntityByClassname(className);
		if(entityInfo == null){
			return true;
		}
		List<Object> ids = this.getIdFromObject(objects);
		if(ids.size() < objects.size()){
			return true;
		}
		Collection<?> result = this.getAuthorizedObjects(componentType, entityInfo.getIdName(), ids, group);
		if(result.size() == objects.size()){
			return true;
		}
		return false;
	}
	
	/**
	 * The id attribute is taken from the first element's class and used for every element. If
	 * reading an id throws, the error is logged and the ids gathered so far are returned, so
	 * callers can detect a short list by comparing sizes.
	 */
	private List<Object> getIdFromObject(List<?> objects){
		List<Object> result = new ArrayList<Object>();
		if(objects.size() == 0){
			return result;
		}
		Class<?> componentType = objects.get(0).getClass();
		EntityType et = resolver.getJPAEntityTypeByClass(componentType);
		if(et == null){
			return result;
		}
		SingularAttribute idAttribute = this.getIdAttribute(et);
		if(idAttribute == null){
			return result;
		}
		try{
			for(Object object : objects){
				Object id = JPAMember.create(idAttribute, object).get();
				result.add(id);
			}
		}
		catch (Exception e) {
			LOGGER.info("::AuthorizationServiceImpl::getIdFromObject::::Error occrus during getting object id", e);
		}
		return result;
	}
	
	 /**
	  * Picks the first singular attribute flagged as an id, or null when the entity type declares
	  * none.
	  */
	 private <X> SingularAttribute<? super X, ?> getIdAttribute(EntityType<X> et) {
	        return Enumerable.create(et.getSingularAttributes()).firstOrNull(
	                new Predicate1<SingularAttribute<? super X, ?>> () {
						@Override
						public boolean apply(SingularAttribute<? super X, ?> input) {
							return input.isId();
						}
	        });
	    }
	
	
	/**
	 * Empty ids return an empty list without querying. The query runs inside actAs with the given
	 * groups, so their group set is pushed only for the query and popped afterwards, even if the
	 * query throws.
	 */
	private List<?> getAuthorizedObjects(Class<?> clazz, String idName, List<Object> ids, UserGroup ... group){
		if(ids.isEmpty()){
			return new ArrayList<Object>();
		}
		List<Integer> groupIds = new ArrayList<Integer>();
		for(UserGroup userGroup : group){
			groupIds.add(userGroup.getId());
		}
		return this.actAs(new IAction<List<?>>(){
			@Override
			public List<?> excute() {
					EntityManager em = JPASession.currentEntityManager();
				    String queryString = MessageFormat.format("SELECT E1 FROM {1} E1 WHERE E1.{0} IN ({2})", idName, clazz.getSimpleName(), StringUtils.join(ids, ","));
				    TypedQuery<?> query = em.createQuery(queryString, clazz);
				    return query.getResultList();
			}}, groupIds.toArray(new Integer[0]));
		
	}
	
	/**
	 * Returns the query result rather than the input list, so order and membership follow the rows
	 * loaded for the authorized ids. Empty input and unknown types get the input back unchanged.
	 */
	@Override
	public <T> List<T> filter(List<T> objects, UserGroup ... group){
		if(objects.isEmpty()){
			return objects;
		}
		Class<?> componentType = objects.get(0).getClass();
		EntityTypeInfo entityInfo = resolver.getEntityByClassname(componentType.getSimpleName());
		if(entityInfo == null){
			return objects;
		}
		String idName = entityInfo.getIdName();
		List<Object> ids = this.getIdFromObject(objects);
		return (List<T>)this.getAuthorizedObjects(componentType, idName, ids, group);
	}
	
	/**
	 * Returns the ids read from the authorized rows. For a type the resolver does not know, the
	 * given ids are returned untouched.
	 */
	@Override
	public Collection filter(Class<?> clazz, Collection ids, UserGroup ... group){
		EntityTypeInfo entityInfo = resolver.getEntityByClassname(clazz.getSimpleName());
		if(entityInfo == null){
			return ids;
		}
		String idName = entityInfo.getIdName();
		List<?> result = this.getAuthorizedObjects(clazz, idName, new ArrayList<Object>(ids), group);
		return this.getIdFromObject(result);
	}
	
	/**
	 * Bypass is a per-thread counter, so calls nest. Two nested calls raise it to 2; the inner
	 * finally lowers it to 1, and bypassing stays on until the outer call returns.
	 */
	public <T> T doWithoutAccessControl(IAction<T> action){
		try{
			BypassAccessControlHolder.setBypassAccessControl();
			return action.excute();
		}
		finally{
			BypassAccessControlHolder.cancelByPassAccessControl();
		}
	}
	
	public void doWithoutAccessControl(IActionWithoutReturn action){
		try{
			BypassAccessControlHolder.setBypassAccessControl();
			action.execute();
		}
		finally{
			BypassAccessControlHolder.cancelByPassAccessControl();
		}
	}
	
	protected void setDataAccessAuthDaoImpl(DataAccessAuthDaoImpl dao){
		this.dataAccessAuthDAO = dao;
	}
	
	protected void setGroupChecker(GroupChecker checker){
		this.checker = checker;
	}
	
	protected void setResourceTypeAnnotationService(ResourceTypeService service){
		this.resTAS = service;
	}
	
	protected void setIdManager(ICurrentUserIdentityManager idManager){
		this.idManager = idManager;
	}
	
		/**
		 * A missing value means no bypass. Cancelling when no value is set does nothing, so the
		 * counter never goes below zero from that path.
		 */
		static class BypassAccessControlHolder{
		private static ThreadLocal<Integer> bypassAccessControl = new ThreadLocal<Integer>();
		
		private static void setBypassAccessControl(){
			Integer stack = bypassAccessControl.get();
			if(stack == null){
				stack = new Integer(0);
			}
			bypassAccessControl.set(stack+1);
		}
		
		private static void cancelByPassAccessControl(){
			Integer stack = bypassAccessControl.get();
			if(stack != null){
				bypassAccessControl.set(stack-1);
			}
		}
		
		public static boolean isBypassAccessControl(){
			Integer stack = bypassAccessControl.get();
			if(stack == null){
				return false;
			}
			return (stack>0);
		}
	};
	
	/**
	 * Per-thread stack of act-as group sets, with the innermost call on top. Acting as an empty
	 * set counts as not acting, because isActingAs checks the top entry.
	 */
	static class ActAsHolder{
		private static ThreadLocal<Stack<Collection<UserGroup>>> newGroups = new ThreadLocal<Stack<Collection <UserGroup>>>();
		
		public static boolean isActingAs() {
			return newGroups.get() != null && newGroups.get().isEmpty() == false
					&& newGroups.get().peek().isEmpty() == false;
		}
		
		private static void setActAs(Collection<UserGroup> groups){
			Stack<Collection<UserGroup>> stack = null;
			if(newGroups.get() == null){
				stack = new Stack<Collection<UserGroup>>();
				newGroups.set(stack);
			}
			stack = newGroups.get();
			stack.push(groups);
		}
		
		/**
		 * With no stack yet, it only creates an empty one. Popping an empty stack is skipped.
		 */
		private static void cancelActAs(){
			Stack<Collection<UserGroup>> stack = null;
			if(newGroups.get() == null){
				stack = new Stack<Collection<UserGroup>>();
				newGroups.set(stack);
			}
			else{
				stack = newGroups.get();
				if(!stack.empty()){
					stack.pop();
				}
			}
		}
		
		/**
		 * Returns the innermost group set, or null when nothing is pushed, and creates the
		 * per-thread stack on first access.
		 */
		public static Collection<UserGroup> getActAsGroups(){
			Stack<Collection<UserGroup>> stack = null;
			if(newGroups.get() == null){
				stack = new Stack<Collection<UserGroup>>();
				newGroups.set(stack);
				return null;
			}
			else{
				stack = newGroups.get();
				if(!stack.empty()){
					return stack.peek();
				}
			}
			return null;
		}
	}
	
	/**
	 * The flag makes the finally block pop only after a push. If the group check throws, nothing
	 * was pushed, and popping would remove an outer caller's entry.
	 */
	public <T> T actAs(IAction<T> action,Integer ... groupId){
		boolean act = false;
		try{
			this.actAs(groupId);
			act = true;
			return action.excute();
		}
		finally{
			if(act){
				this.cancelActAs();
			}
		}
	}
	
	public void actAs(IActionWithoutReturn action,Integer ... groupId){
		boolean act = false;
		try{
			this.actAs(groupId);
			act = true;
			action.execute();
		}
		finally{
			if(act){
				this.cancelActAs();
			}
		}
	}
	
	/**
	 * Only the groups returned by the checker are pushed, each wrapped as a UserGroup.
	 */
	@Override
	public void actAs(Integer ... groupId){
		List<Grp> authorized = checker.checkAuthorizedGroup(groupId);
		List<UserGroup> allGroups = new ArrayList<UserGroup>();
		for(Grp group : authorized){
			allGroups.add(new UserGroup(group));
		}
		ActAsHolder.setActAs(allGroups);
	}
	
	@Override
	public void cancelActAs(){
		ActAsHolder.cancelActAs();
	}
	
	@Override
	public boolean isActingAs() {
		return ActAsHolder.isActingAs();
	}


	/**
	 * Null or empty input, and callers flagged by shouldPassOverEnhancement, get the input back.
	 * Otherwise the values are copied into a list and filtered for the current user's groups.
	 */
	public Collection<?> filterByAuthorization(Collection<?> values) {
		if (values == null || values.isEmpty()) {
			return values;
		}
		if (idManager.shouldPassOverEnhancement()) {
			return values;
		}
        return this.filter(new ArrayList(values), idManager.getCurrentUserGroups().toArray(new UserGroup[0]));
	}
	
	/**
	 * Returns null, not an exception, when the current user's groups may not access the value.
	 */
	public Object filterByAuthorization(Object value) {
		if (value == null) {
			return value;
		}
		if (idManager.shouldPassOverEnhancement()) {
			return value;
		}
		if(this.hasAuthorization(value, idManager.getCurrentUserGroups().toArray(new UserGroup[0]))) {
			return value;
		}
        return null; 
	}

	/**
	 * Grants the entity to the current user's primary group. An entity whose id cannot be read is
	 * left ungranted.
	 */
	public void authorize(Object entity) {
		if (idManager.shouldPassOverEnhancement()) {
			return;
		}
		List<Object> ids = this.getIdFromObject(Arrays.asList(entity));
		if(ids == null || ids.isEmpty()) {
			return ;
		}
		
		Integer id = (Integer)ids.get(0);
        authorize(entity, id, idManager.getPrimaryGroup(), null);
	}

	
	/**
	 * Deletes the grants of every group for this resource type and id in one DAO call, while the
	 * hooks are told only the primary group id.
	 */
	public void unauthorizeAllForEntity(Object entity) {
		Class<?> clazz = entity.getClass();
    	String resType = getResourceType(clazz);
		if(resType == null){
			return;
		}
		List<Object> ids = this.getIdFromObject(Arrays.asList(entity));
		if(ids == null || ids.isEmpty()) {
			return ;
		}
        Integer id = (Integer)ids.get(0);
    	IAuthorizationEvent handler = resolver.getAuthorizationEventHandler(clazz);
    	if(handler != null){
    		handler.beforeUnauthorize(entity, idManager.getPrimaryGroup().getId());
    	}
    	
    	this.dataAccessAuthDAO.removeAllByEntity(resType, id);
    	if(handler != null){
    		handler.afterUnauthorize(entity, idManager.getPrimaryGroup().getId());
    	}
	}
}
