package com.sap.businessone.sld.permission;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.dao.impl.RoleDAO;
import com.sap.businessone.sld.model.PermissionItem;
import com.sap.businessone.sld.model.Resource;
import com.sap.businessone.sld.model.Role;
import com.sap.odataframework.core.command.context.CommandContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permission caches are static, so they are shared by every subclass and instance and keyed by
 * role id.
 */
public abstract class ResourceAccessManager {
	private static final Logger log = LoggerFactory.getLogger(ResourceAccessManager.class);
	/**
	 * Maps role id to a queue of function items; entityPermMap maps role id to entity name to
	 * operations joined by "|".
	 */
	protected static final Map<Integer, BlockingQueue<PermissionItem>> functionPermMap = new ConcurrentHashMap<Integer, BlockingQueue<PermissionItem>>();
	protected static final Map<Integer, Map<String,String>> entityPermMap = new ConcurrentHashMap<Integer, Map<String,String>>();
	
	/**
	 * Field initializers run before the constructor body, which is why roleDao is ready for the
	 * load below.
	 */
	private RoleDAO roleDao = new RoleDAO();
	protected CurrentUserInfo cUser =  new CurrentUserInfo();
	
	/**
	 * verify permission
	 * @param context command context
	 * @param before whether the check runs before the action
	 * @throws ODataServiceException if access is denied
	 */
	public abstract void checkPermission(CommandContext context, boolean before) throws ODataServiceException;
	
	public ResourceAccessManager(){
		// Only when both maps are empty does a new instance read every role and dispatch into
		// both maps.
		if(functionPermMap.size() == 0 && entityPermMap.size() == 0){
			//query all the permission from DB
			List<Role> roleList = roleDao.getAllPermission();
			for (Role role : roleList) {
				List<PermissionItem> items = role.getPermissionItems();
				for (PermissionItem item : items) {
					dispatchMap(role.getId(), item);
				}
			}
		}
	}
	
	/**
	 * dispatch permissionItem to different Map
	 * @param roleId role the item belongs to
	 * @param item permission item
	 */
	private void dispatchMap(Integer roleId, PermissionItem item) { 
		Resource resource = item.getResource();
		// Items without a resource are ignored.
		if(resource == null){
			return;
		}
		String resourceType = resource.getType();
		
		// The type is trimmed and compared case-sensitively; anything other than "Function" is
		// treated as an entity item.
		if(resourceType.trim().equals("Function")){
			//if the item is a function
			BlockingQueue<PermissionItem> permissList = null;
			//check whether the map already holds a queue for the role
			if(functionPermMap.containsKey(roleId)){
				permissList = functionPermMap.get(roleId);
			}else{
				permissList = new LinkedBlockingQueue<PermissionItem>();
			}
			
			// An existing queue already holds the new item before the put below.
			permissList.add(item); 
			
			synchronized (functionPermMap) {
				functionPermMap.put(roleId, permissList);
			}
		} else{
			// otherwise the item is an entity, operations are joined with "|"
			String entityName = item.getResource().getName();
			String operation = item.getOperation();
			Map<String,String> entityMap =null;
			
			if(entityPermMap.containsKey(roleId)){
				
				entityMap = entityPermMap.get(roleId);
			}else {
				entityMap = new ConcurrentHashMap<String,String>();
			}
			
			String _opt = null;
			if(entityMap.containsKey(entityName)){
				_opt = entityMap.get(entityName);
			}else{
				_opt = new String();
			}
			// The first operation is stored alone, later ones are appended: "R" then "U" gives
			// "R|U".
			_opt = _opt.length() == 0 ? operation : _opt+"|"+operation;
			
			entityMap.put(entityName, _opt);
			
			synchronized (entityPermMap) {
				entityPermMap.put(roleId, entityMap);
			}
		} 
	}
	
}
