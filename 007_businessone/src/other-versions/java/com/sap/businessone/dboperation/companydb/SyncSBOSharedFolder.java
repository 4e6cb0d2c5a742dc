/*
 * Contract for pointing the company's shared-folder paths at a given folder location.
 */
package com.sap.businessone.dboperation.companydb;

public interface SyncSBOSharedFolder extends CompanyDBOperation {

	boolean syncSBOSharedFolderTo(String folderUri);
}
