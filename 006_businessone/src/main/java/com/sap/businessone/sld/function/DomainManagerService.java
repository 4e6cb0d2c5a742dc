/*
 * Exposes web methods for domain accounts. They report and store the privilege credential held by
 * UserInfoHelper, add a domain user through an LDAP handler, and change a domain user's password.
 * AddDomainUser reads the "Global.DomainGroups.Management" setting; when it is "Impersonate", it
 * uses the privilege account stored by SetPrivilegeCredential, so that call must come first. The
 * password change looks up the account's roles, and unless the account passes that check it alters
 * the account name before calling the LDAP handler. Handler failures and non-zero status codes
 * surface as error 4054.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.ODataServiceExceptionData;
import com.sap.businessone.sld.dao.SettingsDao;
import com.sap.businessone.sld.dao.UserDAO;
import com.sap.businessone.sld.ldap.LDAPServiceBuilder;
import com.sap.businessone.sld.ldap.LDAPServiceHandler;
import com.sap.businessone.sld.model.Role;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.userManagement.PrivilegeAccount;
import com.sap.businessone.sld.userManagement.UserAdderHandler;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service
public class DomainManagerService {

    @Autowired
    private SettingsDao settingsDao;

    @Autowired
    @Qualifier("UserDAO")
    private UserDAO userDAO;

    @Autowired
    private UserBaseService userBaseService;

    /**
     * Returns true exactly when UserInfoHelper currently holds a privilege account.
     */
    @WebInvoke(method = HttpMethod.GET)
    @WebMethod(name = "IsPrivilegeCredentialRemembered")
    public Boolean getCurrentPrivilegeHandler() throws ODataServiceException {
        PrivilegeAccount privAccount = UserInfoHelper.getPrivAccount();
        if(null == privAccount){
            return false;
        }
        
        return true;
    }

    /**
     * Any exception from the UserAdderHandler constructor becomes error 4050 and nothing is
     * stored. On success the handler's account and password are saved, with rememberCredential
     * passed to UserInfoHelper as given.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "SetPrivilegeCredential", parameters = {"Account", "Password", "RememberCredential"})
    public Boolean setPrivilegeHandler(String account, String passWord, Boolean rememberCredential)
            throws ODataServiceException {
        UserAdderHandler handler = null;
        try {
            handler = new UserAdderHandler(account, passWord);
        } catch (Exception ex) {
            throw new ODataServiceException(4050);
        }
        if (handler != null) {
            PrivilegeAccount privAccount = new PrivilegeAccount(handler.getAccount(), handler.getPwd());
            UserInfoHelper.setPrivAccount(privAccount, rememberCredential);
        }
        
        return true;
    }

    /**
     * In "Impersonate" mode, a missing stored privilege account makes privAccount null, and the
     * getAccount call then throws. In any other mode the default domain executor is used.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "AddDomainUser", parameters = {"NewAccount", "NewPassword"})
    public Boolean addDomainUser(String account, String passWord) throws ODataServiceException {
        LDAPServiceHandler handler = null;
        String domainGroupsManagementType = settingsDao.getGlobalSettingValue("Global.DomainGroups.Management");
        if ("Impersonate".equals(domainGroupsManagementType)) {
            PrivilegeAccount privAccount = UserInfoHelper.getPrivAccount();
            handler = LDAPServiceBuilder.newDomainExecutor(privAccount.getAccount(), privAccount.getPassword());
        } else {
            handler = LDAPServiceBuilder.newDomainExecutor();
        }

        try {
            handler.addUser(account, passWord);
        } catch (Exception ex) {
            throw new ODataServiceException(4054, new ODataServiceExceptionData(ex.getMessage()));
        }
        
        return true;
    }

    
    /**
     * The given name is kept only for an existing, non-deleted account with at least one role,
     * where that role set includes the SAPB1UserRole flag and none of the other four. In every
     * other case, including no matching account, a random UUID is appended to the name before
     * changePassword is called.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "ChangeDomainUserPassword",
            parameters = {"Domain", "UserAccount", "OldPassword", "NewPassword"})
    public Boolean changeDomainUserPassword(String domain, String userAccount, String oldPassword, String newPassword)
            throws ODataServiceException {
        LDAPServiceHandler handler = LDAPServiceBuilder.newDomainExecutor();
        int resultStatus = 0;
        boolean generateRandomUsername = false;
        List<User> userList =  userDAO.queryUserListByAccount(userAccount);
        if(CollectionUtils.isNotEmpty(userList)){
            // Only the first user returned for the account is examined.
            User user = userList.get(0);
            
            Collection<Role> role = userBaseService.getRoles(user);
            UserRoles userRoles= new UserRoles();
            if(user.getDeleted() == false && CollectionUtils.isNotEmpty(role)){
               for(Role r : role){
                   // Role ids 1 to 5 set the matching flag in UserRoles; any other id is ignored.
                   switch ((int)r.getId()) {
                    case 1:
                        userRoles.cloudOperatorRole = true;
                        break;
                    case 2:
                        userRoles.SAPB1UserRole = true;
                        break;
                    case 3:
                        userRoles.anonymousUserRole = true;
                        break;
                    case 4:
                        userRoles.SAPB1ServiceRole = true;
                        break;
                    case 5:
                        userRoles.resellerRole = true;
                        break;
                    default:
                        break;
                    }
                
                }
               if(userRoles.SAPB1UserRole == false || userRoles.cloudOperatorRole || userRoles.anonymousUserRole || userRoles.SAPB1ServiceRole || userRoles.resellerRole){
                   generateRandomUsername = true;
               }
            }else{
                generateRandomUsername = true;
            } 
        }else{
            generateRandomUsername = true;
        }
        try {
            if(generateRandomUsername){
                String uuid = UUID.randomUUID().toString();
                userAccount = userAccount+uuid;
            }
            resultStatus = handler.changePassword(domain, userAccount, oldPassword, newPassword);
        } catch (Exception ex) {
            throw new ODataServiceException(4054, new ODataServiceExceptionData(ex.getMessage()));
        }

        // A handler that returns normally but with a non-zero status is still treated as a
        // failure, and the status is put in the error message.
        if (resultStatus != 0) {
            throw new ODataServiceException(4054, new ODataServiceExceptionData("Return status was " + resultStatus));
        }

        return true;
    }
    
   /**
    * Holds one flag per role id found for the user, all starting false.
    */
   class UserRoles {

       Boolean cloudOperatorRole = false;
       Boolean SAPB1UserRole = false;
       Boolean anonymousUserRole = false;
       Boolean SAPB1ServiceRole = false;
       Boolean resellerRole = false;
        public UserRoles() {
        }
    }

}
