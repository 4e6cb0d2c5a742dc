/*
 * Validates extension properties before the generic DAO stores them and looks up repository-layer
 * properties by extension and name. Both persist and merge check that the value is allowed by the
 * property's valid-values info; merge also requires the property to be editable first.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.extension.PropertyValueHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.ExtensionProperty;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

@Repository("ExtensionPropertyDAO")
public class ExtensionPropertyDaoImpl extends GenericDAOImpl<ExtensionProperty> {
    @Override
    public void persist(ExtensionProperty instance) {
        checkValueValidity(instance);
        super.persist(instance);
    }

    @Override
    public ExtensionProperty merge(ExtensionProperty instance) {
        // Runs before the value check, so a property that may not be edited is rejected with 9044
        // even if its value is also invalid.
        checkIsConfigurable(instance);
        checkValueValidity(instance);
        return super.merge(instance);
    }

    /**
     * PropertyValueHelper decides whether the value fits the valid-values info; if it does not,
     * the call throws code 9043 and nothing is written.
     */
    public void checkValueValidity(ExtensionProperty prop) {
        if (!PropertyValueHelper.isInValidValueList(prop.getValue(), prop.getValidValuesInfo())) {
            throw new ODataServiceException(9043);
        }
    }

    /**
     * Rejects the change when the configurable flag is false or when the property type is
     * "Deployment" or "Assignment", whatever the flag says.
     */
    private void checkIsConfigurable(ExtensionProperty prop) {
        if (!prop.getConfigurable() || "Deployment".equals(prop.getPropertyType())
                || "Assignment".equals(prop.getPropertyType()))
            throw new ODataServiceException(9044);
    }

    /**
     * Only rows in the "Repository" layer match. Returns the first match, or null when none is
     * found.
     */
    public ExtensionProperty getExtensionProperty(int extensionId, String propName) {
        TypedQuery<ExtensionProperty> query = em
                .createQuery("select ep from ExtensionProperty ep where ep.extension.id = :id and ep.layer=:layer and ep.name=:name", ExtensionProperty.class)
                .setParameter("id", extensionId).setParameter("layer", "Repository").setParameter("name", propName);
        List<ExtensionProperty> result = query.getResultList();
        if (result.size() > 0)
            return result.get(0);
        else
            return null;
    }

}
