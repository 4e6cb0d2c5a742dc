/*
 * Company-database operation that syncs the shared folder from oldSF to destSF and reports
 * success.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;

public interface SyncSBOSharedFolder extends CompanyDBOperation {
    boolean syncSBOSharedFolderTo(SharedFolderDestination oldSF, SharedFolderDestination destSF);
}
