/*
 * Decides whether the current user may call an OData function import, using the per-role items
 * that ResourceAccessManager loads into the shared functionPermMap. The resource name is the
 * function name, prefixed with its bound entity set and "/" when one exists. The method returns
 * normally as soon as any of the user's roles holds an item whose resource name matches exactly.
 * Otherwise it throws ODataServiceException: code 200 when the first role is the anonymous role,
 * else 202. The before flag is not consulted.
 */
package com.sap.businessone.sld.permission;

import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.ac.auth.impl.CurrentUserIdentityManager;
import com.sap.businessone.sld.constants.Role;
import com.sap.businessone.sld.model.PermissionItem;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.FunctionContext;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionAccessManager extends ResourceAccessManager {
	
	private static Logger logger = LoggerFactory.getLogger(FunctionAccessManager.class);
	/**
	 * verify the user for specific function 
	 * @param _context function context
	 * @param before whether the check runs before the action
	 * @throws ODataServiceException if the current user may not call the function
	 */
	@Override
	public void checkPermission(CommandContext _context, boolean before) throws ODataServiceException {

		FunctionContext context = (FunctionContext) _context;
		EdmFunctionImport functionImport = context.getFunctionImport();

		String resourceName = functionImport.getName();

		String bindEntitySetName = functionImport.getBindingEntitySetName();
		if (StringUtils.isNotEmpty(bindEntitySetName)) {
			// Example: a function "Close" bound to set "Orders" is checked as "Orders/Close";
			// unbound, it is checked as "Close".
			resourceName = bindEntitySetName +"/" + resourceName;
		}

		List<Integer> roleIds = cUser.getRolesForCurrentUser(); 
		// A user with no roles at all is rejected with 202 at once, with nothing logged.
		if( CollectionUtils.isEmpty(roleIds)){
			throw new ODataServiceException(202);
		}

		for (Integer roleId : roleIds) {
			if(functionPermMap.containsKey(roleId)){
				
				BlockingQueue<PermissionItem> itemList = functionPermMap.get(roleId);
				// The queue iterator is weakly consistent, so items added concurrently by
				// dispatchMap may or may not be seen, and no ConcurrentModificationException is
				// thrown.
				Iterator<PermissionItem> iterator = itemList.iterator();
				while (iterator.hasNext()){
					PermissionItem item = iterator.next();
					// The comparison is case-sensitive; the first match under any role grants
					// access.
					if(item.getResource().getName().equals(resourceName))
						return;
				}			  	
			} 
		}
		// Only the first role picks the error code, so a user whose anonymous role is not first
		// gets 202.
		if (roleIds.get(0).equals(Role.ANONYMOUS_USER)) {
			logger.info("Anonymous user is not authorized to access " + resourceName
					+ ", ip address: " + WebContext.getHttpServletRequest().getRemoteAddr());
			logger.info("userRoleIds:" + roleIds);
			throw new ODataServiceException(200);
		} else {
			// Denial for a named user is logged at warn with the name and client IP before 202 is
			// thrown.
			logger.warn("User " + new CurrentUserIdentityManager().getName()
					+ " not authorized to access " + resourceName + ", ip: "
					+ WebContext.getHttpServletRequest().getRemoteAddr());
			logger.warn("userRoleIds:" + roleIds);
			throw new ODataServiceException(202);
		}
	}
}
