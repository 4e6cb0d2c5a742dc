/*
 * Persists and queries the links between application users and OS domain accounts. On premise,
 * bindings are stored as given. Otherwise persist and merge first require the OS user to exist in
 * the domain according to the SSO manager. Persist then gives operators and resellers a personal
 * folder under the first UsersStorage and grants that OS user permissions on it. Lookups match
 * domain and OS user name case-insensitively and return the first hit or null. Toggling
 * security-code authentication goes through the validating merge.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.function.AuthenticationService;
import com.sap.businessone.sld.message.MessageCategory;
import com.sap.businessone.sld.message.MessageService;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.model.UsersStorage;
import com.sap.businessone.sld.permission.FolderPermissionManager;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserManager;
import com.sap.businessone.sso.exception.SSOException;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository(value = "OSUserBindingDAO")
public class OSUserBindingDaoImpl extends GenericDAOImpl<OSUserBinding> {
	
	private static final Logger logger = LoggerFactory.getLogger(OSUserBindingDaoImpl.class);
	
	@Autowired
	private UserManager userMgr;
	
	@Autowired
	private MessageService msgService;
	
	@Autowired
	private AuthenticationService authService;

	@Override
	public void persist(OSUserBinding obj) 
	{
		// On premise there is no domain check and no folder creation.
		if(SystemGlobalSetting.isOnPremise()) {
			super.persist(obj);
		}else {
			// Validation runs before super.persist, so a binding that fails the domain check is
			// never stored.
			validate(obj);
			super.persist(obj);
			
			// Only operators and resellers get a personal folder; other users are only persisted.
			if(userMgr.isOperator(obj.getUser().getId(), em) || userMgr.isReseller(obj.getUser().getId(), em)) {
				/*
				 * automatically create personal folder for this user with full control for this user.
				 */
				List<UsersStorage> storages = em.createQuery("select s from UsersStorage s",UsersStorage.class).getResultList();
				// Without any UsersStorage the binding stays saved and no folder is made.
				if(CollectionUtils.isEmpty(storages)) {
					return;
				}
				// Only the first storage is used, and the query has no ordering.
				UsersStorage usersStorage = storages.get(0);
				String path = usersStorage.getUri();
				if(!(path.endsWith("\\"))) path+="\\";
				path+=obj.getOsUser();
				SharedFolderDestination folderDest = new SharedFolderDestination();
				folderDest.setURI(path);
				SharedFolderHandler fileHandler = null;
				try {
					fileHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(folderDest);
					fileHandler.open();
					fileHandler.mkdirs();
					
					// add access control to the created folder.
					FolderPermissionManager mgr = new FolderPermissionManager();
					// The permission values are passed as given. Any failure while building the
					// handler, creating the folder or granting access becomes a warning message
					// and a log entry, and the persisted binding stays in place.
					mgr.addAccessPermission(path, 270467583L, 3L, obj.getOsUser(), false);
				} catch (Exception ex) {
					msgService.warn(MessageCategory.APPLICATION, ex.getLocalizedMessage());
					logger.error((LogUtils.getCurMethod()) + "error setting permission to folder: " + path + "::", ex);
				} finally {
					// The handler is null only when the builder threw, so close runs just for a
					// handler that was created.
					if(fileHandler != null) fileHandler.close();
				}
			}
		}
	}

	@Override
	public OSUserBinding merge(OSUserBinding obj) {
		// Only on-demand setups are validated on merge; on premise the merge is unchecked.
		if(SystemGlobalSetting.isOnDemand()) {
			validate(obj);
		}
		return super.merge(obj);
	}

	private void validate(OSUserBinding osuser){
		/*
		 * if the OSUser is in the domain, then true
		 * otherwise, exception
		 */
		if(osuser.getUser().getDeleted()) return;
		boolean result = false;
		try {
			result = authService.getSSOMgr().userInDomain(osuser.getOsUser());
		} catch (SSOException e) {
			// An SSO failure is reported with the same 4005 error as a user missing from the
			// domain.
			throw new ODataServiceException(4005);
		}
		
		if(!result) {
			throw new ODataServiceException(4005);
		}
		
	}
	
	/**
	 * Both the OS user name and the domain are compared in lower case, and bindings of deleted
	 * users are ignored. With several matches, the first is returned; with none, null.
	 */
	public OSUserBinding get(String domain, String username) {
		List<OSUserBinding> rs = null;
		rs = em
				.createQuery("SELECT o FROM OSUserBinding o WHERE lower(o.osUser)=lower(:osuser) AND lower(o.domain)=lower(:domain) AND o.user.deleted=false",
						OSUserBinding.class)
				.setParameter("osuser", username).setParameter("domain", domain)
				.getResultList();
		if(CollectionUtils.isEmpty(rs)) return null;
		return rs.get(0);
	}
	
	public List<OSUserBinding> getByDomain(String domain) {
		List<OSUserBinding> rs = null;
		// A null domain selects bindings whose domain is null or empty. Any other value is matched
		// case-insensitively.
		if(domain!=null){
			rs = em
					.createQuery("SELECT o FROM OSUserBinding o WHERE lower(o.domain)=lower(:domain) AND o.user.deleted=false",
							OSUserBinding.class)
					.setParameter("domain", domain)
					.getResultList();
		}else{
			rs = em
				.createQuery("SELECT o FROM OSUserBinding o WHERE (o.domain is null OR o.domain='') AND o.user.deleted=false",
						OSUserBinding.class)
				.getResultList();
		}
		return rs;
	}
	
	/**
	 * Unlike get, this matches on the user id alone and also returns bindings of deleted users.
	 */
	public OSUserBinding osuserBindingOfUser(User user) {
		List<OSUserBinding> rs = em
				.createQuery("SELECT o FROM OSUserBinding o WHERE o.user.id=:id",
						OSUserBinding.class).setParameter("id", user.getId())
				.getResultList();
		if (CollectionUtils.isEmpty(rs)) {
			return null;
		}
		return rs.get(0);
	}

	public OSUserBinding queryOSUserBindingbyUserId(Integer id) {
		String queryStr = "select osuser from OSUserBinding osuser where osuser.user.id=:id";
		TypedQuery<OSUserBinding> query = em.createQuery(queryStr, OSUserBinding.class)
				.setParameter("id", id);
		
		List<OSUserBinding> ls = query.getResultList();
		if(CollectionUtils.isEmpty(ls)){
			return null;
		}else {
			return ls.get(0);
		}
	}
	
	public boolean enableUserSecurityCodeAuthentication(int userId, boolean enable) {
		// A User with only its id set is enough, because the lookup binds just the id.
		User user = new User();
		user.setId(userId);
		OSUserBinding osUserBinding = osuserBindingOfUser(user);
		if(osUserBinding == null) {
			// A user with no binding fails with error 1007, which carries the user id as text.
			throw new ODataServiceException(1007, new Object[] {userId + ""});
		}
		osUserBinding.setEnableSecurityCodeAuthentication(enable);
		// In on-demand setups this merge re-runs the domain check, so it can fail with 4005 if the
		// OS user has left the domain.
		merge(osUserBinding);
		return true;
	}
}
