/*
 * Rejects an extension property whose value is empty or absent from its valid-values list,
 * throwing an OData service exception with a different code for each case.
 */
package com.sap.businessone.ext.service;

import com.sap.businessone.extension.PropertyValueHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.ExtensionProperty;

import org.apache.commons.lang.StringUtils;

public class ExtensionPropertyService {
    public void checkValueValidity(ExtensionProperty prop) {
        // Null and empty values both fail here, so the list check below only ever sees a non-empty
        // value.
        if (StringUtils.isEmpty(prop.getValue())) {
            throw new ODataServiceException(9056);
        }

        if (!PropertyValueHelper.isInValidValueList(prop.getValue(), prop.getValidValuesInfo())) {
            throw new ODataServiceException(9043);
        }
    }
}
