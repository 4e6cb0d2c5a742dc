/*
 * Adds and removes database logins for Windows OS accounts on a company database through
 * DBMgrService, and finds a user's OS binding through JPA. Login names are the USERDOMAIN
 * environment value, a backslash and the OS name. A trusted server is addressed by its name alone;
 * any other server also gets the instance's stored user name and password.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.function.DBMgrService;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.User;

import java.util.List;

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
	private final Logger logger = LoggerFactory.getLogger(BaseUserManager.class);
	
	/**
	 * Returns true only when the service returns 0, and exceptions propagate to the caller, unlike
	 * in removeDBLogin. For example, domain "CORP" and OS name "jdoe" give the login "CORP\jdoe".
	 */
	public boolean addDBLogin(String osName, DBServerInstance dbserver, String DBName)
	{
		if (dbserver.getIsTrustedConnection()) {
			return dbMgrService.addDatabaseLogin(dbserver.getName(), 
					SystemEnv.getenv("USERDOMAIN") + "\\"  + osName, DBName) == 0;
		}else {
			return dbMgrService.addDatabaseLogin(dbserver.getName(), 
					SystemEnv.getenv("USERDOMAIN") + "\\"  + osName, DBName, 
					dbserver.getUserName(), dbserver.getPassword()) == 0;
		}	
	}
	
	public boolean removeDBLogin(String osName, DBServerInstance dbserver, String DBName)
	{
		// Exceptions from the service are logged as warnings and reported as false, the same as a
		// non-zero result code.
		try{
			if (dbserver.getIsTrustedConnection()) {
				return dbMgrService.deleteDatabaseLogin(dbserver.getName(), 
						SystemEnv.getenv("USERDOMAIN") + "\\"  + osName, DBName) == 0;
			}else {
				return dbMgrService.deleteDatabaseLogin(dbserver.getName(), 
						SystemEnv.getenv("USERDOMAIN") + "\\"  + osName, DBName, 
						dbserver.getUserName(), dbserver.getPassword()) == 0;
			}
		}catch (Exception e) {
			logger.warn("remove DB login error: " + e);
		}
		return false;
	}
	
	/**
	 * Uses the entity manager bound to the current JPA session. It returns null when the user has
	 * no binding and the first result when there are several, in an order the query does not fix.
	 */
	public OSUserBinding osuserBindingOfUser(User user){
		EntityManager em = JPASession.currentEntityManager();
		List<OSUserBinding> rs = em.createQuery("SELECT o FROM OSUserBinding o WHERE o.user.id=:id" ,OSUserBinding.class).setParameter("id", user.getId()).getResultList();
		if ( CollectionUtils.isEmpty(rs)){
			return null;				
		}
		return rs.get(0);		
	}
}
