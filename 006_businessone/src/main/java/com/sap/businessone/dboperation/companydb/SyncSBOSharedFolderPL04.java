/*
 * Prepares a new shared-folder destination and then points the company database at it. The handler
 * for destSF is opened, a fixed set of subfolders is created, and only then is a database client
 * opened to record the change; the client and the handler are both closed in finally. IO and SQL
 * failures are logged and yield false.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dbconnection.CompanyDBClient;
import com.sap.businessone.dbconnection.CompanyDBClientFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;

import java.io.IOException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SyncSBOSharedFolderPL04 implements SyncSBOSharedFolder {

    private final Logger logger = LoggerFactory.getLogger(SyncSBOSharedFolderPL04.class);

    private CompanyDB companyDB;

    @Override
    public void setCompanyDB(CompanyDB companyDB) {
        this.companyDB = companyDB;
    }

    @Override
    public boolean syncSBOSharedFolderTo(SharedFolderDestination oldSF, SharedFolderDestination destSF) {
        // destSF must not be null; its URI is the only input checked here.
        String folderUri = destSF.getURI();
        logger.info("syncSBOSharedFolderTo. folderUri=" + folderUri);
        if (folderUri == null || folderUri.isEmpty()) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }

        // The trailing backslash is added only to the local copy used in log messages; destSF
        // itself is passed on unchanged.
        if (!folderUri.endsWith("\\")) {
            folderUri += "\\";
        }

        CompanyDBClient client = null;
        // Created before the try so that finally can close it whenever the try was entered, even
        // if open fails.
        SharedFolderHandler sfHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(destSF);
        try {
            sfHandler.open();
            // Folders are created before the database is touched, so a failure here leaves the
            // database setting unchanged.
            sfHandler.createFirstChildFolder("WordDocs", "Bitmaps", "Attachments", "Gbi", "Ext", "Param", "ExclDocs",
                    "XmlDocs", "GtsOutBound", "GtsInBound", "Boleto");
            client = CompanyDBClientFactory.createCompanyDBClient(companyDB);
            return client.syncSBOSharedFolderTo(oldSF, destSF);
        } catch (IOException e) {
            logger.error("Error on connecting " + destSF.getURI(), e);
            return false;
        } catch (SQLException e) {
            logger.warn("::SyncSBOSharedFolderPL04::syncSBOSharedFolderTo::folderUri:{}::", folderUri, e);
            return false;
        } finally {
            if (null != client) {
                try {
                    client.disconnect();
                } catch (SQLException e) {
                    logger.warn("::SyncSBOSharedFolderPL04::syncSBOSharedFolderTo::folderUri:{}::Client disconnect failed", folderUri, e);
                }
            }
            sfHandler.close();
        }
    }
}
