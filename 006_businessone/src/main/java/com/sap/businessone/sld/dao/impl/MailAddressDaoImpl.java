/*
 * Data access for MailAddress entities; persist and merge only delegate to GenericDAOImpl and add
 * no checks of their own.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.MailAddress;
import com.sap.odataframework.dao.GenericDAOImpl;

import org.springframework.stereotype.Repository;

@Repository("MailAddressDAO")
public class MailAddressDaoImpl extends GenericDAOImpl<MailAddress> {

	@Override
	public void persist(MailAddress instance) throws ODataServiceException {
		super.persist(instance);
	}

	@Override
	public MailAddress merge(MailAddress instance) throws ODataServiceException {
		return super.merge(instance);
	}
	
}
