/*
 * Base type for common-database operations; the proxy hands each one its target CommonDB through
 * setCommonDB before it is used.
 */
package com.sap.businessone.dboperation.commondb;

import com.sap.businessone.dboperation.ExternalDBOperation;
import com.sap.businessone.sld.model.CommonDB;

interface CommonDBOperation extends ExternalDBOperation {
    void setCommonDB(CommonDB commonDB);
}
