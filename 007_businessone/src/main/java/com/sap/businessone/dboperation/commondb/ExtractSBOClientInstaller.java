/*
 * Common-database operation that takes a target folder and a second file name, and may throw any
 * exception.
 */
package com.sap.businessone.dboperation.commondb;

public interface ExtractSBOClientInstaller extends CommonDBOperation {
    void extractSBOClientInstaller(String extractFolder, String otherFileName) throws Exception;
}
