/*
 * Persists application identities only when their token passes ApplicationIdentifierService
 * validation, and otherwise throws ODataServiceException 9003 before the generic persist runs;
 * every other operation is inherited unchanged from GenericDAOImpl.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.function.ApplicationIdentifierService;
import com.sap.businessone.sld.model.ApplicationIdentity;
import com.sap.odataframework.dao.GenericDAOImpl;

import org.springframework.stereotype.Repository;

@Repository("ApplicationIdentityDAO")
public class ApplicationIdentityDaoImpl extends GenericDAOImpl<ApplicationIdentity> {

	@Override
	public void persist(ApplicationIdentity appId) {

		if (!(new ApplicationIdentifierService().validateIdentifier(appId
				.getToken()))) {
			throw new ODataServiceException(9003);
		}

		super.persist(appId);
	}
}
