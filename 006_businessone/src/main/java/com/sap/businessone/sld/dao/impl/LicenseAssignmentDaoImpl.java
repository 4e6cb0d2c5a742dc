/*
 * Wraps the generic license assignment DAO. persist and merge pass each assignment through
 * validate before delegating, and delete delegates directly.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.LicenseAssignment;
import com.sap.odataframework.dao.GenericDAOImpl;

import org.springframework.stereotype.Repository;

@Repository("LicenseAssignmentDAO")
public class LicenseAssignmentDaoImpl extends GenericDAOImpl<LicenseAssignment> {

    @Override
    public void persist(LicenseAssignment o) {
        validate(o);
        super.persist(o);
    }

    @Override
    public LicenseAssignment merge(LicenseAssignment o) {
        validate(o);
        return super.merge(o);
    }

    @Override
    public void delete(LicenseAssignment o) {
        super.delete(o);
    }

    private void validate(LicenseAssignment licAssment) {
        if (licAssment.getB1UserName() == null) {
            return;
        } else if (licAssment.getLicenseModule() == null) {
            return;
        }
    }
}
