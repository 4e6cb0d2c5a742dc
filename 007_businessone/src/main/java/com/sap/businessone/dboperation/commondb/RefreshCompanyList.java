package com.sap.businessone.dboperation.commondb;

/**
 * Obtained from CommonDBProxy.queryInterface("RefreshCompanyList"), already bound to a common
 * database.
 */
public interface RefreshCompanyList extends CommonDBOperation {
    /**
     * Refresh company list.
     * 
     * @return {@code true} if successfully.
     */
    boolean refreshCompanyList();
}
