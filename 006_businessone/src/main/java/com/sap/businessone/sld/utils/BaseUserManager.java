/*
 * Manages database access for users: grants and revokes a domain-qualified OS login on a company
 * database through DBMgrService, and reads a user's OS binding and roles through JPA. Login calls
 * choose between a trusted connection and the server's stored credentials. Roles come from the
 * user's groups, and userHasRole builds on that query.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.function.DBMgrService;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.Role;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.odataframework.ac.auth.IAction;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("BaseUserManagerService")
public class BaseUserManager {
    
    @Autowired
	private DBMgrService dbMgrService;
    @Autowired
    private AuthorizationServiceImpl auth;
    
    private final Logger logger = LoggerFactory.getLogger(BaseUserManager.class);
    

	/**
	 * The login name is the configured user domain, a backslash and osName, so domain DOM and
	 * osName svc give DOM\svc. The method returns true only when the service returns 0. A trusted
	 * connection sends just the server name; otherwise the server's stored user name and password
	 * are passed as well. Service exceptions propagate here.
	 */
	public boolean addDBLogin(String osName, DBServerInstance dbserver, String DBName) {
		if(dbserver.getIsTrustedConnection()) {
		return dbMgrService.addDatabaseLogin(dbserver.getName(), SystemGlobalSetting.getUserDomain() + "\\" + osName, DBName) == 0;
		} else {
			return dbMgrService.addDatabaseLogin(dbserver.getName(), SystemGlobalSetting.getUserDomain() + "\\" + osName, DBName,
                    dbserver.getUserName(), dbserver.getPassword()) == 0;
		}
	}

	/**
	 * Unlike addDBLogin, any exception, including one from a null dbserver, is logged as a warning
	 * and turned into false. Callers therefore see a failure code and a thrown error the same way.
	 */
	public boolean removeDBLogin(String osName, DBServerInstance dbserver, String DBName) {
        try {
            if(dbserver.getIsTrustedConnection()) {
                return dbMgrService.deleteDatabaseLogin(dbserver.getName(), SystemGlobalSetting.getUserDomain() + "\\" +
                        osName, DBName) == 0;
            } else {
                return dbMgrService.deleteDatabaseLogin(dbserver.getName(), SystemGlobalSetting.getUserDomain() + "\\" +
                        osName, DBName, dbserver.getUserName(), dbserver.getPassword()) == 0;
            }
        }catch (Exception e){
            logger.warn(LogUtils.getCurMethod() + "remove DB login error, db server: "
                            + (dbserver == null ? "" : dbserver ) +"; dbName: " + (DBName == null ? "" : DBName) + "::" + e);
            return false;
        }
	}
    

	/**
	 * Uses the request-bound EntityManager and returns null when no binding exists. When there are
	 * several bindings the first row wins, and the query has no ordering.
	 */
	public OSUserBinding osuserBindingOfUser(User user){
		EntityManager em = JPASession.currentEntityManager();
		final List<OSUserBinding> rs = em.createQuery("SELECT o FROM OSUserBinding o WHERE o.user.id=:id", OSUserBinding.class)
                .setParameter("id", user.getId())
                .getResultList();
		if(CollectionUtils.isEmpty(rs)){
			return null;
		}
		return rs.get(0);
	}

    public List<Role> getUserRoles(int userID){
        EntityManager em = JPASession.currentEntityManager();
        return getUserRoles(userID, em);
    }

    /**
     * distinct keeps a role reached through two groups from being listed twice; a user without
     * groups yields an empty list.
     */
    public List<Role> getUserRoles(int userID, EntityManager em){
        return em.createQuery("select distinct r " +
                "from User user " +
                "JOIN user.grps grp " +
                "JOIN grp.roles r " +
                "where user.id=:id ", Role.class)
                .setParameter("id", userID)
                .getResultList();
    }
    
    /**
     * Checks whether the user has the given role through one of its groups
     * @return true if the user has the role
     */
    public boolean userHasRole(int roleId, Integer userId, EntityManager em) {
        if(userId==null) throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        // The find runs without access control, so the caller's permissions cannot hide the user.
        // A missing user raises error 4000 rather than returning false.
        User user =  auth.doWithoutAccessControl(new IAction<User>() {
            @Override
            public User excute() {
                return em.find(User.class, userId);
            }
        });
    	if(user == null) throw new ODataServiceException(4000);
    	List<Role> userRoles = getUserRoles(userId, em);
    	Optional<Role> role = userRoles.stream().filter(sinRole -> sinRole.getId().intValue() == roleId).findAny();
    	return role.isPresent();
    }
}
