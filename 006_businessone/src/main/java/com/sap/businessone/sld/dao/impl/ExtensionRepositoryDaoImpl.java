/*
 * Blocks creating and deleting extension repositories through this DAO by throwing fixed service
 * error codes (540 and 541). Merge and the read methods are inherited unchanged.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.ExtensionRepository;
import com.sap.odataframework.dao.GenericDAOImpl;

import org.springframework.stereotype.Repository;

@Repository("ExtensionRepositoryDAO")
class ExtensionRepositoryDaoImpl extends GenericDAOImpl<ExtensionRepository> {

    @Override
    public void persist(ExtensionRepository o) {
        throw new ODataServiceException(540);
    }

    @Override
    public void delete(ExtensionRepository o) {
        throw new ODataServiceException(541);
    }
}
