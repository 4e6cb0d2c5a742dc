/*
 * Permits a function call when any role of the current user has a function permission item whose
 * resource name matches the function. Bound functions are matched as "EntitySet/Function".
 * Otherwise the call is denied with 200 or 202, depending on the first role.
 */
package com.sap.businessone.sld.permission;

import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.PermissionItem;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.FunctionContext;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionAccessManager extends ResourceAccessManager {

	private static Logger logger = LoggerFactory.getLogger(FunctionAccessManager.class);

	public FunctionAccessManager() {
		
	}

	@Override
	public void checkPermission(CommandContext _context, boolean before) throws ODataServiceException {
		// The cast assumes a FunctionContext, which AccessManagerFactory provides for the
		// "FUNCTION" resource type.
		FunctionContext context = (FunctionContext) _context;
		EdmFunctionImport functionImport = context.getFunctionImport();
		String resourceName = functionImport.getName();
		String bindEntitySetName = functionImport.getBindingEntitySetName();
		if (StringUtils.isNotEmpty(bindEntitySetName)) {
			// A function bound to "Orders" named "Close" is matched as "Orders/Close".
			resourceName = bindEntitySetName + "/" + resourceName;
		}

		List<Integer> roleIds = cUser.getRolesForCurrentUser();

		// Having no roles is denied with 202 before any lookup.
		if (CollectionUtils.isEmpty(roleIds)) {
			throw new ODataServiceException(202);
		}

		// The first exact, case-sensitive name match in any role returns, which permits the call;
		// the before flag plays no part here.
		for (Integer roleId : roleIds) {
			if (functionPermMap.containsKey(roleId)) {
				BlockingQueue<PermissionItem> itemList = functionPermMap.get(roleId);

				for (PermissionItem item : itemList) {
					if (item.getResource().getName().equals(resourceName)){
						return;
					}
				}
			}
		}

		// When the first role is 3, the denial is 200; for any other first role it is 202. Both
		// cases log the resource name and the role list.
		if (!roleIds.get(0).equals(3)){
			logger.error("not authorized to access " + resourceName);
			logger.error("userRoleIds:" + roleIds);
			
			throw new ODataServiceException(202);
		}else{
			logger.error("not authorized to access " + resourceName);
			logger.error("userRoleIds:" + roleIds);
			throw new ODataServiceException(200);
		}
	}

}
