package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.dao.UserDAO;
import com.sap.businessone.sld.function.AuthenticationService;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.User;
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
    private AuthenticationService authService;

    @Override
    public void persist(User user) {
        super.persist(user);
    }

    @Override
    public User merge(User user) {
        // validation update
        validateUpdate(user);
        return super.merge(user);
    }

    /**
     * This throws when the user is the SLD service user, or when the user has no OS binding at
     * all.
     */
    @Override
    public void delete(User user) {
        // validation delete
        validateDelete(user);
    }

    /**
     * Throws ODataServiceException if the user is set to Inactive while being the SLD service user.
     *
     * @param user
     */
    private void validateUpdate(User user) {
        // The status is compared ignoring case. Because && short-circuits, the binding lookup runs
        // only for Inactive users, so active users without a binding pass.
        if ("Inactive".equalsIgnoreCase(user.getStatus()) && this.isSLDServiceUser(user)) {
            throw new ODataServiceException(4023);
        }
    }

    /**
     * Throws ODataServiceException if the user is the SLD service user.
     *
     * @param user
     */
    private void validateDelete(User user) {
        if (this.isSLDServiceUser(user)) {
            throw new ODataServiceException(4101);
        }
    }

    /**
     * Checks whether the user's OS binding matches the service principal name.
     * Throws ODataServiceException if the user has no OS binding.
     *
     * @param user
     * @return true if the user is the SLD service user, otherwise false
     */
    private boolean isSLDServiceUser(User user) {
        EntityManager em = super.getEntityManager();

        List<OSUserBinding> osusers = em.createQuery("select osuser from OSUserBinding osuser where osuser.user.id=:id", OSUserBinding.class).setParameter("id", user.getId()).getResultList();
        // Both validations depend on this check. Deactivating or deleting any user without a
        // binding fails with 4000, not just the service user.
        if (osusers == null || osusers.isEmpty()) {
            throw new ODataServiceException(4000);
        }

        // Only the first binding is compared, ignoring case, with the SSO manager's service
        // principal name.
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
        // Domain and user name match ignoring case, and bindings of deleted users are skipped. The
        // "=" subquery expects at most one matching binding.
        String querySql = "select u from User u where u.id = (select b.user.id from OSUserBinding b where lower(b.domain) = lower(:domain) and lower(b.osUser) = lower(:userName) and b.user.deleted=false)";
        TypedQuery<User> query = em.createQuery(querySql, User.class)
                .setParameter("domain", osAccount.getDomain())
                .setParameter("userName", osAccount.getUserName());
        List<User> result = null;
        if (query != null) {
            result = query.getResultList();
        }
        
        // Returns null instead of an empty list when nothing matches.
        if (CollectionUtils.isEmpty(result)) {
            return null;
        }
        return result;
    }

}
