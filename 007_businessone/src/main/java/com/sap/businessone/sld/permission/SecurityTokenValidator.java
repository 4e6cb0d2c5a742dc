/*
 * Checks the "securityToken" request header against the "SECURITY_TOKEN" session attribute, but
 * only for operations the PermissionProvider configuration marks as protected. Function calls are
 * matched by name before processing. Entity operations are matched by entity set and operation
 * twice, through validateTokenBeforeProcess and validateTokenAfterProcess. A missing or unequal
 * token throws ODataServiceException with code 542, and an empty configuration only logs a warning
 * and lets the call pass. Collaborators come from the setters or are created lazily on first use.
 */
package com.sap.businessone.sld.permission;

import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.jpa.EntityState;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.context.support.FunctionContext;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityTokenValidator {
	private PermissionProvider permissionProvider;
	private EntityAnalyzer ea;
	private static final Logger log = LoggerFactory
			.getLogger(SecurityTokenValidator.class);

	/**
	 * A function "Close" bound to entity set "Orders" is looked up as "Orders/Close". The lookup
	 * ignores case, so a configured "orders/close" also matches.
	 */
	public void validateTokenBeforeProcess(CommandContext context) {
		initPermissionProvider();
		if ((context instanceof FunctionContext)) {
			EdmFunctionImport functionImport = ((FunctionContext) context)
					.getFunctionImport();
			String functionName = functionImport.getName();
			String bindEntitySetName = functionImport.getBindingEntitySetName();
			if (StringUtils.isNotEmpty(bindEntitySetName)) {
				functionName = bindEntitySetName + "/" + functionName;
			}
			Set securityFunctions = this.permissionProvider
					.getSecurityFunctions();
			if (securityFunctions == null || securityFunctions.size() == 0) {
				log.warn("No Security resources configured");
				return;
			}

			for (Iterator iterator = securityFunctions.iterator(); iterator
					.hasNext();) {
				String function = (String) iterator.next();
				if (!function.equalsIgnoreCase(functionName))
					continue;
				// compare either throws or returns normally, and returning right after the first
				// match keeps the check to a single run.
				compare();
				return;
			}
		} else {
			Map securityEntities = this.permissionProvider
					.getSecurityEntities();
			if ((securityEntities != null) && (securityEntities.size() != 0)) {
				initEa();
				// Every context that is not a FunctionContext is cast to EntityContext, so callers
				// must pass only these two kinds.
				Set entityInfo = this.ea
						.extractEntityBefore((EntityContext) context);
				if (isSecurityEntity(entityInfo, securityEntities, this.ea,
						context))
					compare();
			} else {
				log.warn("No Security resources configured");
			}
		}
	}

	/**
	 * Requires a request and a session bound to WebContext. The header must be non-blank and
	 * equal, case-sensitively, to the session attribute, so a session without the attribute
	 * rejects every token.
	 */
	public void compare() throws ODataServiceException {
		HttpServletRequest httpServletRequest = WebContext
				.getHttpServletRequest();
		String token = httpServletRequest.getHeader("securityToken");
		if (StringUtils.isBlank(token)) {
			log.warn("Security token is not provided by the request");
			throw new ODataServiceException(542);
		}

		String serverToken = (String) WebContext.getSession().getAttribute(
				"SECURITY_TOKEN");
		if (!token.equals(serverToken)) {
			log.warn("Operation is rejected since security token does not match");
			throw new ODataServiceException(542);
		}
	}

	/**
	 * Each item yields an entity set and an operation: from the state via
	 * ea.getOperationByJPAStateManager for an EntityPermissItem, or from the command type for a
	 * plain String. The operation is then searched as a substring of the configured group, so
	 * "PATCH" matches the group "POST|PATCH". The method returns true on the first hit.
	 */
	private boolean isSecurityEntity(Set<Object> entityInfo,
			Map<String, String> securityEntities, EntityAnalyzer ea,
			CommandContext context) {
		String entitySetName = "";
		String operator = "";
		for (Iterator iterator = entityInfo.iterator(); iterator.hasNext();) {
			Object target = iterator.next();
			if ((target instanceof EntityAccessmanager.EntityPermissItem)) {
				EntityAccessmanager.EntityPermissItem item = (EntityAccessmanager.EntityPermissItem) target;
				entitySetName = item.getEntitySetName();
				EntityState sm = item.getSm();
				operator = ea.getOperationByJPAStateManager(sm);
			} else if ((target instanceof String)) {
				entitySetName = (String) target;
				operator = context.getCommandType().getOperation();
			}

			String operatorGroup = securityEntities.get(entitySetName);
			if ((!StringUtils.isEmpty(operatorGroup))
					&& (operatorGroup.indexOf(operator) >= 0)) {
				return true;
			}
		}
		return false;
	}

	public void validateTokenAfterProcess(CommandContext context) {
		// Function calls are only checked before processing, so they skip this pass.
		if ((context instanceof FunctionContext))
			return;
		initPermissionProvider();
		Map securityEntities = this.permissionProvider.getSecurityEntities();
		if ((securityEntities != null) && (securityEntities.size() != 0)) {
			initEa();
			Set entityInfo = this.ea
					.extractEntityAfter((EntityContext) context);
			if (isSecurityEntity(entityInfo, securityEntities, this.ea, context))
				compare();
		} else {
			log.warn("No Security resources configured");
			return;
		}
	}

	public void setPermissionProvider(PermissionProvider permissionProvider) {
		this.permissionProvider = permissionProvider;
	}

	public void setEa(EntityAnalyzer ea) {
		this.ea = ea;
	}

	/**
	 * Used only when no instance was supplied through setEa.
	 */
	private void initEa() {
		if (ea == null) {
			ea = new EntityAnalyzer();
		}
	}

	private void initPermissionProvider() {
		if (permissionProvider == null) {
			// Building a new PermissionProvider reloads the whole configuration bundle.
			permissionProvider = new PermissionProvider();
		}
	}

}
