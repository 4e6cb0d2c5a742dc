/*
 * Repository for User entities that adds guards around the generic persistence. Updates that set a
 * user inactive, and any delete, are refused with an ODataServiceException when the user's first
 * OS-account binding matches the SSO manager's service principal name. In on-demand mode a delete
 * goes through the user manager and is then reported to the change log. Account lookups split an
 * account string into domain and user name through OSAccount and find the non-deleted user bound
 * to that pair.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.dao.UserDAO;
import com.sap.businessone.sld.function.AuthenticationService;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.UserManager;
import com.sap.businessone.sso.utils.OSAccount;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("UserDAO")
public class UserDAOImpl extends GenericDAOImpl<User> implements UserDAO {
    @Autowired
    private UserManager userMgr;

    @Autowired
    private AuthenticationService authService;

    @Override
    public void persist(User user) {
        super.persist(user);
    }

    @Override
    public User merge(User user) {
        // Validation runs before super.merge so that a refused change never reaches the
        // persistence context.
        validateUpdate(user);
        return super.merge(user);
    }

    @Override
    public void delete(User user) {
        validateDelete(user);
        // Outside on-demand mode the method returns after validation without removing anything or
        // writing a change-log entry.
        if (SystemGlobalSetting.isOnDemand()) {
            userMgr.deleteUser(user, em);
            // The change log is notified through onPersist only after userMgr has deleted the
            // user, and it receives the same entity.
            getChangeLogPersistence().onPersist(user);
        }
    }

    private void validateUpdate(User user) {
        // The status test ignores case, so "INACTIVE" also counts. Active users never reach the
        // binding query, so a merge of an active user runs no extra query.
        if ("Inactive".equalsIgnoreCase(user.getStatus()) && isSLDServiceUser(user)) {
            throw new ODataServiceException(4023);
        }
    }

    private void validateDelete(User user) {
        if (isSLDServiceUser(user)) {
            throw new ODataServiceException(4101);
        }
    }

    /**
     * Reads every binding for the user id but compares only the first one's OS user, ignoring
     * case, with the service principal name. A user with no binding gets code 4000 rather than
     * false, so deleting such a user, or setting one inactive, fails.
     */
    private boolean isSLDServiceUser(User user) {
        EntityManager em = super.getEntityManager();
        List<OSUserBinding> osusers = em.createQuery("select osuser from OSUserBinding osuser where osuser.user.id=:id", OSUserBinding.class)
                .setParameter("id", user.getId())
                .getResultList();
        if (osusers == null || osusers.isEmpty()) {
            throw new ODataServiceException(4000);
        }
        OSUserBinding osuserBind = osusers.get(0);
        if (osuserBind.getOsUser().equalsIgnoreCase(authService.getSSOMgr().getServicePrincipalName())) {
            return true;
        }
        return false;
    }

    @Override
    public List<User> queryUserListByAccount(String account) {
        EntityManager em = super.getEntityManager();
        OSAccount osAccount = OSAccount.getOSAccount(authService.getSSOMgr(), account);
        // Domain and user name are lowered on both sides, so matching ignores case, and bindings
        // of deleted users are excluded. The "=" against the subquery expects at most one matching
        // binding.
        String querySql = "select u from User u where u.id = (select b.user.id from OSUserBinding b where lower(b.domain) = lower(:domain)"
                + " and lower(b.osUser) = lower(:userName) and b.user.deleted=false)";
        TypedQuery<User> query = em.createQuery(querySql, User.class).setParameter("domain", osAccount.getDomain())
                .setParameter("userName", osAccount.getUserName());

        List<User> result = null;
        if (query != null) {
            result = query.getResultList();
        }
        // An empty result is returned as null rather than as an empty list, so callers must check
        // for null.
        if (CollectionUtils.isEmpty(result)) {
            return null;
        } else {
            return result;
        }
    }
}
