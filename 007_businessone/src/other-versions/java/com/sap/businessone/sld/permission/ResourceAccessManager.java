/*
 * Builds static per-role permission caches from RoleDAO.getAllPermission() that every subclass
 * shares, and leaves checkPermission to subclasses. Items whose resource type is "Function" go
 * into a per-role queue. All other items go into a per-role map from entity name to a "|"-joined
 * operation string.
 */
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

public abstract class ResourceAccessManager {

	private static final Logger log = LoggerFactory
			.getLogger(ResourceAccessManager.class);

	protected static Map<Integer, BlockingQueue<PermissionItem>> functionPermMap = new ConcurrentHashMap<Integer, BlockingQueue<PermissionItem>>();

	protected static Map<Integer, Map<String, String>> entityPermMap = new ConcurrentHashMap<Integer, Map<String, String>>();

	private RoleDAO roleDao = new RoleDAO();

	protected CurrentUserInfo cUser = new CurrentUserInfo();

	public abstract void checkPermission(CommandContext context,
			boolean isBefore) throws ODataServiceException;

	public ResourceAccessManager() {
		// Loading runs whenever either map is still empty. If the data holds no entity items,
		// entityPermMap stays empty, so each new instance loads again and appends the same items
		// once more.
		if ((functionPermMap.size() == 0) || (entityPermMap.size() == 0)) {
			List<Role> roleList = this.roleDao.getAllPermission();

			for (Role role : roleList) {
				List<PermissionItem> items = role.getPermissionItems();

				for (PermissionItem item : items) {
					dispatchMap(role.getId(), item);
				}
			}
		}
	}

	private void dispatchMap(Integer roleId, PermissionItem item) {
		Resource resource = item.getResource();

		// Items without a resource are dropped and appear in neither map.
		if (resource == null) {
			return;
		}

		String resourceType = resource.getType();

		// The type is trimmed but compared case-sensitively, so "function" falls through to the
		// entity branch.
		if (resourceType.trim().equals("Function")) {
			BlockingQueue permissList = null;
			if (functionPermMap.containsKey(roleId))
				permissList = (BlockingQueue) functionPermMap.get(roleId);
			else {
				permissList = new LinkedBlockingQueue();
			}
			permissList.add(item);
			synchronized (functionPermMap) {
				functionPermMap.put(roleId, permissList);
			}
			return;
		}

		String entityName = item.getResource().getName();
		String operation = item.getOperation();

		Map entityMap = null;
		if (entityPermMap.containsKey(roleId))
			entityMap = (Map) entityPermMap.get(roleId);
		else {
			entityMap = new ConcurrentHashMap();
		}

		String _opt = null;

		if (entityMap.containsKey(entityName))
			_opt = (String) entityMap.get(entityName);
		else {
			_opt = new String();
		}
		// The first operation is stored alone; adding "POST" to an existing "GET" gives
		// "GET|POST".
		_opt = _opt.length() == 0 ? operation : _opt + "|" + operation;

		entityMap.put(entityName, _opt);

		synchronized (entityPermMap) {
			entityPermMap.put(roleId, entityMap);
		}
	}
}
