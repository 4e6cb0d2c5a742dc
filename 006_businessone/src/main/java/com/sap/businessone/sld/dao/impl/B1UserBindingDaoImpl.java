/*
 * Stores user bindings and applies extra steps for the on-demand setting. Persist and merge
 * validate the binding against the entity manager and fill in the super-user and power-user flags.
 * On-demand persist then adds a preference row for each extension assignment of the binding's
 * company. On-demand delete first removes the add-on preferences in the company's own database,
 * then the preference rows, and only then the binding itself. Lookups find bindings by user and
 * company, by company, by encrypted B1 user name, or by user ids.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.extension.entity.UserPreferenceInfo;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sbo.entitymanager.SBOEntityManagerFactory;
import com.sap.businessone.sbo.entitymanager.SBOEntityProfile;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionUserPreference;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("B1UserBindingDAO")
public class B1UserBindingDaoImpl extends GenericDAOImpl<B1UserBinding>{
	private static final Logger logger = LoggerFactory.getLogger(B1UserBindingDaoImpl.class);

	@Override
	public void persist(B1UserBinding o) {
		o.validate(getEntityManager());

		// A null super-user flag becomes false, and a true one forces power user on. A null power
		// flag then becomes false. Example: super=true, power=null gives power=true; super=null,
		// power=null gives both false.
		if (o.getIsSuperUser() == null) {
			o.setIsSuperUser(false);
		} else {
			if (o.getIsSuperUser()) {
				o.setIsPowerUser(true);
			}
		}
		
		if (o.getIsPowerUser() == null) {
			o.setIsPowerUser(false);
		}
		
		// Preferences are added only after the parent persist has handled the new binding they
		// reference.
		super.persist(o);
		
        // add user preference for the new user 
        if (SystemGlobalSetting.isOnDemand()) {
            TypedQuery<ExtensionAssignment> query;
            
            query = em.createQuery("select e from ExtensionAssignment e where e.companyDatabase = :companyDB", ExtensionAssignment.class );
            query.setParameter("companyDB", o.getCompanydb());
            List<ExtensionAssignment> extAssignList = query.getResultList();
            // This runs only when the company has at least one extension assignment.
            if (extAssignList.size() > 0)
                addUserPreference(o, extAssignList);
        }
	}

	@Override
	public B1UserBinding merge(B1UserBinding o) {
		// Merge applies the same validation and flag defaults as persist but adds no preferences.
		o.validate(getEntityManager());

		if (o.getIsSuperUser() == null) {
			o.setIsSuperUser(false);
		} else {
			if (o.getIsSuperUser()) {
				o.setIsPowerUser(true);
			}
		}
		
		if (o.getIsPowerUser() == null) {
			o.setIsPowerUser(false);
		}
		return super.merge(o);
	}

	@Override
	public void delete(B1UserBinding o) {
	    if (SystemGlobalSetting.isOnDemand()) {
	        // Add-on rows go before preference rows. If removing them fails, the exception is
	        // rethrown and the binding is not deleted.
	        deleteAddOnAssignment(o);
	        deleteUserPreference(o);
	    }
		super.delete(o);
	}
	
	private void addUserPreference(B1UserBinding user, List<ExtensionAssignment> extAssignList) {
	    // This uses the session's current entity manager, not the inherited field.
	    EntityManager em = JPASession.currentEntityManager();
	    
	    for (ExtensionAssignment extAssign : extAssignList) {
	        List<ExtensionUserPreference> extUserPrefList = extAssign.getUserPreferences();
	        boolean found = false;
	        
	        for (ExtensionUserPreference extUserPref : extUserPrefList) {
	            // An assignment that already holds a preference for this binding is skipped, so
	            // repeated calls don't create duplicates.
	            if (extUserPref.getUserBinding().getId() == user.getId() && extUserPref.getExtensionAssignment().getId() == extAssign.getId()) {
	                found = true;
	                break;
	            }
	        } 
	        
	        if (!found) {
	            ExtensionUserPreference userPref = new ExtensionUserPreference(user, extAssign);
	            em.persist(userPref);
	        }
	    }
	}
	
	/**
	 * Walks the user's loaded bindings in memory. It returns the first one whose company id equals
	 * the given company's. It returns null for a null user, no bindings, or no match.
	 */
	public static B1UserBinding b1userBindingOfUserOnCompany(User user, CompanyDB company) {
		if(user==null)
			return null;
		List<B1UserBinding> b1userBindings = user.getB1UserBindings();
		if(CollectionUtils.isNotEmpty(b1userBindings)){
			for(B1UserBinding i : b1userBindings){
				CompanyDB c = i.getCompanydb();
				if(c.getId().equals(company.getId())){
					return i;
				}
			}
		}
		return null;
	}
	
	public List<B1UserBinding> b1userBindingsOfCompany(CompanyDB company){
		return em.createQuery("SELECT b FROM B1UserBinding b WHERE  b.companydb.id=:id", B1UserBinding.class).setParameter("id", company.getId()).getResultList();
	}
	
	public B1UserBinding b1userBindingOnCompany(String b1user, CompanyDB company) {
		// User names are stored encrypted, so the given name is encrypted before the comparison.
		// Any failure in encryption or the query is only logged, leaving the result null.
		CipherAdapter<String,String> cipher = new CipherHandler();
		List<B1UserBinding> result = null;
		try{
			result = em.createQuery("SELECT b FROM B1UserBinding b WHERE  b.companydb.id=:id AND b.b1UserName=:b1user", B1UserBinding.class).
					setParameter("id", company.getId()).setParameter("b1user", cipher.encrypt(b1user)).getResultList();
		} catch(Exception e){
			logger.warn(LogUtils.getCurMethod()+"CreateQuery b1user: "+b1user+"; companyId: "+company.getId()+"::", e);
		}
		if(CollectionUtils.isEmpty(result))
			return null;
		// When more than one binding matches, the first is returned.
		return result.get(0);
	}
	
	private void deleteUserPreference(B1UserBinding user) {
	    TypedQuery<ExtensionUserPreference> query;
        // Removes every preference row that references this binding, through the inherited entity
        // manager.
        query = em.createQuery("select u from ExtensionUserPreference u where u.userBinding = :userBinding", ExtensionUserPreference.class);
        query.setParameter("userBinding", user);
        List<ExtensionUserPreference> userPrefList = query.getResultList();
        for (ExtensionUserPreference userPref : userPrefList) {
            em.remove(userPref);
        }
	}
	
	
	private void deleteAddOnAssignment(B1UserBinding user) {
        TypedQuery<ExtensionAssignment> query;
        
        query = em.createQuery("select e from ExtensionAssignment e where e.companyDatabase = :companyDB", ExtensionAssignment.class );
        query.setParameter("companyDB", user.getCompanydb());
        // One assignment is enough here, because only its company database is needed to open the
        // company's own entity manager.
        List<ExtensionAssignment> extAssignList = query.setMaxResults(1).getResultList();
        if (extAssignList.size() < 1) {
            return;
        }
        
        // This local manager shadows the field. It is created for this call, runs its own
        // transaction and is closed in the finally block.
        EntityManager em = getEm(extAssignList.get(0));
        String userCode = user.getB1UserName();
        TypedQuery<UserPreferenceInfo> _query = em.createQuery("select a from UserPreferenceInfo a where a.userCode = :userCode", UserPreferenceInfo.class); 
        _query.setParameter("userCode", userCode);
        List<UserPreferenceInfo> addOnAssignList = _query.getResultList();
        
        // The remove loop and commit share one try block, so either all add-on rows are removed or
        // the rollback undoes them.
        EntityTransaction tran =  em.getTransaction();
        try {
            tran.begin();
            for (UserPreferenceInfo addOnAssign: addOnAssignList) 
                em.remove(addOnAssign);
            tran.commit();
        } catch (Exception e) {
            // The rollback happens only if the transaction is still active. The failure is logged
            // and rethrown as a RuntimeException, which stops the caller's delete.
            if (tran.isActive()) {
                tran.rollback();
            }
            
            logger.error(LogUtils.getCurMethod() + "Failed to remove " + userCode + "'s add-on user preference::", e);
            throw new RuntimeException(e);
        } finally {
            em.close();
        }
    }
    
    private EntityManager getEm(ExtensionAssignment assignment) {
        CompanyDB companyDB = assignment.getCompanyDatabase();
        // Builds a company-profile entity manager for the assignment company's server instance and
        // database name.
        return SBOEntityManagerFactory.createEntityManager(SBOEntityProfile.CompanyEntityProfile, companyDB.getDbSvrInstance(), companyDB.getName());
    }
    
    public List<B1UserBinding> getB1UserBindingByUserId(List<Integer> ids) {
    	// Returns the bindings whose user id is in the given list.
    	TypedQuery<B1UserBinding> query = em.createQuery("select t from B1UserBinding t where t.user.id in (:ids)", B1UserBinding.class );
    	return query.setParameter("ids", ids).getResultList();
    }
}
