/*
 * Manages trial requests with a unique email, a global hourly cap on new requests, and audit
 * fields. New requests get a request date and are rejected once the last hour already holds the
 * limit. Updates record the current user when that user can be found, and both paths set the
 * last-modified date before the generic save.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.model.od.TrialRequest;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("TrialRequestDAO")
public class TrialRequestDaoImpl extends GenericDAOImpl<TrialRequest> {
	private static final Logger logger = LoggerFactory.getLogger(TrialRequestDaoImpl.class);
	/**
	 * The window is 1000*60*60 ms, which is one hour.
	 */
	private static final int maxRequest = 350;
	private static final int timeIntenal = 1000*60*60;
	
	@Override
	public void persist(TrialRequest obj) {
		uniquenessValidate(obj);
		if(!em.contains(obj)){
			obj.setRequestDate(new Date());
			String querySql = "select count(r) from TrialRequest r where r.requestDate >= :before";
			Long count = (Long)em.createQuery(querySql).setParameter("before",new Date(System.currentTimeMillis()-timeIntenal)).getSingleResult();
			// Example: with 349 requests in the last hour the new one is accepted; with 350 it
			// fails with code 3300.
			if(count>=maxRequest){
				throw new ODataServiceException(3300);
			}
		}else{
			// mean it is update
			User user = null;
			// A failed user lookup is only logged; the request then keeps whatever user it already
			// had.
			try{
				UserInfo userInfo = UserInfoHelper.getUserInfo();
				user = em.find(User.class, userInfo.getId());
			}catch (Exception e) {
				//here we only log any possible exception
				logger.error(LogUtils.getCurMethod() + "finding user failed::",e);
			}
			if(user != null){
				obj.setUser(user);
			}
		}
		obj.setLastModifiedDate(new Date());
		super.persist(obj);
	}

	@Override
	public TrialRequest merge(TrialRequest obj) {
		uniquenessValidate(obj);
		// the current user may be unavailable; then the request keeps its user
		User user = null;
		try{
			UserInfo userInfo = UserInfoHelper.getUserInfo();
			user = em.find(User.class, userInfo.getId());
		}catch (Exception e) {
			//here we only log any possible exception
			logger.error(LogUtils.getCurMethod() + "finding user failed::",e);
		}
		if(user != null){
			obj.setUser(user);
		}
		obj.setLastModifiedDate(new Date());
		return super.merge(obj);
	}
	
	private void uniquenessValidate(TrialRequest obj) {
		if(null != obj.getEmail() && !obj.getEmail().isEmpty()){
			// Excludes the request's own id so re-saving it does not clash with itself; a null or
			// empty email skips the check.
			List<TrialRequest> requests = em.createQuery("select t from TrialRequest t where t.id <>:id and t.email = :email", TrialRequest.class)
					.setParameter("id", obj.getId()).setParameter("email", obj.getEmail())
					.getResultList();
			
			if (CollectionUtils.isNotEmpty(requests)) {
				throw new ODataServiceException(11001);
			}
		}
		
	}
}
