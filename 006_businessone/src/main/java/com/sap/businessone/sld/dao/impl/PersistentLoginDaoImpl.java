/*
 * Stores PersistentLogin records, stamping creation and update times on insert, and finds one
 * record by login and token.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.PersistentLogin;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.Date;
import java.util.List;

import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

@Repository
public class PersistentLoginDaoImpl extends GenericDAOImpl<PersistentLogin> {
	@Override
	public void persist(PersistentLogin instance){
		// The two timestamps come from separate Date instances and can differ by a millisecond.
		// The insert goes straight to the EntityManager, not through super.persist.
		instance.setCreatedAt(new Date());
		instance.setUpdatedAt(new Date());
		em.persist(instance);
	}
	
	@Override
	public void delete(PersistentLogin instance){
		em.remove(instance);
	}
	
	public PersistentLogin find(String login,String token){
		TypedQuery<PersistentLogin> q=em.createQuery("SELECT p FROM PersistentLogin p WHERE p.login=?1 and p.token=?2",PersistentLogin.class);
		q.setParameter(1,login);
		q.setParameter(2,token);
		List<PersistentLogin> ps=q.getResultList();
		
		// Zero matches give null, and so do two or more; duplicates are never resolved to one.
		if(ps.size()==1){
			return ps.get(0);
		}
		return null;
	}
}
