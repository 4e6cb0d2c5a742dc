/*
 * Wires one connection provider and schema into a permission service and a user provider, then
 * runs one privilege job per call. User lists and stored permissions come from the user provider,
 * or from parsed authorization XML. They are handed to the service, which decides per credential
 * strategy what to grant. Each apply method turns any exception from the service into a logged
 * false, so callers see only success or failure.
 */
package com.sap.businessone.model.renew.permission;

import com.sap.businessone.licenseProxy.service.DBCredentialStrategy;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.connection.B1AConnectionProvider;
import com.sap.businessone.model.renew.connection.ConnectionProvider;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.businessone.model.renew.permission.impl.PermissionServiceImpl;
import com.sap.businessone.model.renew.permission.impl.UserProviderImpl;
import com.sap.businessone.model.renew.permission.xml.AuthorizationXmlHelper;
import com.sap.businessone.model.renew.sdk.Model;

import java.util.List;
import java.util.Map;

public class PermissionManager {
	
	private static final Log logger = LogFactory.getLogger(PermissionManager.class);
	
	private PermissionService permService;
	
	private B1UserProvider userProvider;
	
	private ConnectionProvider cp;
	
	private String schemaName;
	
	/**
	 * Falls back to a newly created B1AConnectionProvider.
	 */
	public PermissionManager(String schemaName) {
		this(new B1AConnectionProvider(),schemaName);
	}
	
	public PermissionManager(ConnectionProvider cp, String schemaName) {
		this.cp = cp;
		this.permService = new PermissionServiceImpl(cp, schemaName);
		this.userProvider = new UserProviderImpl(cp, schemaName);
		this.schemaName = schemaName;
	}
	
	public boolean applyUserPrivileges(String xml) throws ModelException
	{
		// A fresh helper per call parses the XML into the same user-to-permissions map that
		// restoreUserPrivileges reads from the database.
		AuthorizationXmlHelper xmlHelper = new AuthorizationXmlHelper(cp, schemaName);
		
		boolean result = false;
		try {
			Map<ModelUserInfo, List<ModelPermission>> permissions = xmlHelper.parse(xml);
			result = permService.applyPrivileges(permissions);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		
		return result;
	}
	
	public boolean applyModelPrivileges(List<Model> models) {
		// Every user of the tenant, super users included, is passed on; the service picks which of
		// them get grants.
		List<ModelUserInfo> users = userProvider.getCompanyUsers();
		
		boolean result = false;
		try {
			result = permService.applyDefaultPrivilegeToModel(models, users);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		
		return result;
	}
	
	public boolean applyExecutionPrivileges() {
		List<ModelUserInfo> users = userProvider.getCompanyUsers();
		
		boolean result = false;
		try {
			result = permService.applyDefaultPrivilege(users);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		
		return result;
	}
	
	public boolean restoreUserPrivileges(String absEntry) {
		// An empty or null absEntry yields null, which the service treats as nothing to apply and
		// reports true; a non-numeric one raises NumberFormatException from this call, outside the
		// try.
		Map<ModelUserInfo, List<ModelPermission>> permissions = userProvider.getExistedModelPermission(absEntry);
		
		boolean result = false;
		try {
			result = permService.applyPrivileges(permissions);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
		
		return result;
	}
	
	/**
	 * False only under the instance-level credential strategy, the same check each
	 * PermissionWorker makes before granting anything.
	 */
	public boolean isExecutionPrivilegeAppliable() {
		return cp.getTenantCredentialStategy(schemaName) != DBCredentialStrategy.Instance_Level;
	}
}
