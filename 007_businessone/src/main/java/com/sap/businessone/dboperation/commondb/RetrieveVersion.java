package com.sap.businessone.dboperation.commondb;

/**
 * retrieveVersionWithoutCheck skips CommonDBOperationUtils, so the server's Online status is not
 * checked.
 */
public interface RetrieveVersion extends CommonDBOperation {
    /**
     * Retrieve common database version.
     * 
     * @return Common database version, or {@code null} if SINF table is empty.
     */
    String retrieveVersion();

    /**
     * Retrieve common database version without status check.
     * 
     * @return Common database version, or {@code null} if SINF table is empty.
     */
    String retrieveVersionWithoutCheck();
}
