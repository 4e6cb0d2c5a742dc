/*
 * Unpacks the client installer into a shared folder, allowing only one extraction at a time per
 * CommonDB id. The target folder is opened through a shared-folder handler; if setup.exe is
 * already there the call returns, and if the folder is missing it is created. Extraction then
 * reads from the common database, and if that fails and a fallback archive path was given, that
 * zip is unpacked into the same folder instead. setCommonDB must be called first, because every
 * step reads the stored record.
 */
package com.sap.businessone.dboperation.commondb;

import com.sap.businessone.dbconnection.CommonDBClient;
import com.sap.businessone.dbconnection.CommonDBClientFactory;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.utils.FileUtil;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ExtractSBOClientInstallerPL04 implements ExtractSBOClientInstaller {

    private final Logger logger = LoggerFactory.getLogger(ExtractSBOClientInstallerPL04.class);
    /**
     * Holds one monitor object per CommonDB id. Entries are created under the class lock and are
     * never removed.
     */
    private static final Map<Integer, Object> locks;

    static {
        locks = new HashMap<Integer, Object>();
    }

    private CommonDB commonDB;

    @Override
    public void setCommonDB(CommonDB commonDB) {
        this.commonDB = commonDB;
    }

    @Override
    public void extractSBOClientInstaller(String extractFolder, String otherFileName) throws Exception {
        logger.info("extractSBOClientInstaller to " + extractFolder);

        // Double-checked creation: the first get skips the class lock once the id has a monitor,
        // and the second get inside the lock stops two threads from each storing their own object.
        Integer id = commonDB.getId();
        Object o = locks.get(id);
        if (o == null) {
            synchronized (ExtractSBOClientInstallerPL04.class) {
                o = locks.get(id);
                if (o == null) {
                    o = new Object();
                    locks.put(id, o);
                }
            }
        }
        // Holding the per-id monitor runs concurrent calls for the same database one after
        // another, so a later caller finds the finished setup.exe and returns early; calls for
        // different ids run in parallel.
        synchronized (o) {
            SharedFolderDestination exeFolder = new SharedFolderDestination();
            exeFolder.setURI(extractFolder);
            SharedFolderHandler exeFolderHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(exeFolder);
            File folderFile = null;
            try {
                exeFolderHandler.open();
                if (exeFolderHandler.exists()) {
                    // The presence of setup.exe alone counts as a completed extraction; no other
                    // files are checked.
                    File exe = new File(exeFolderHandler.getReachablePathBySLDOS(), "setup.exe");
                    if (exe.exists())
                        return;
                } else {
                    exeFolderHandler.mkdirs();
                }
                // folderFile is the local path the SLD process uses to reach the shared folder,
                // and both extraction routes write into it.
                folderFile = new File(exeFolderHandler.getReachablePathBySLDOS());
            } catch (IOException e) {
                logger.error(LogUtils.getCurMethod() + "software repository uniqueness check failed for path: "
                        + (extractFolder == null ? ""
                                : extractFolder + "::"), e);
                throw e;
            }
            try {
                doExtractFromCommonDB(folderFile);
            } catch (Exception e) {
                logger.warn("::ExtractSBOClientInstallerPL04::extractSBOClientInstaller::folderFile:{}::", extractFolder, e);
                if (otherFileName != null) {
                    doExtractFromFile(new File(otherFileName), folderFile);
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * The stream is closed in finally, and a failed close is only logged, so it cannot replace the
     * outcome of the unzip.
     */
    private void doExtractFromFile(File fromFile, File folderFile) throws Exception {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(fromFile));
            FileUtil.unzipFile(zis, folderFile);
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    logger.warn("::ExtractSBOClientInstallerPL04::extractSBOClientInstaller::" + "::ZipInputStream close failed", e);
                }
            }
        }
    }

    /**
     * The client is disconnected in finally even when extraction throws; an exception from
     * disconnect also propagates, since the method declares Exception.
     */
    private void doExtractFromCommonDB(File folderFile) throws Exception {
        CommonDBClient client = null;
        try {
            client = CommonDBClientFactory.createCommonDBClient(commonDB.getDbSvrInstance(),
                    commonDB.getName());
            client.doExtractFromCommonDB(folderFile);
        } finally {
            if (null != client) {
                client.disconnect();
            }
        }
    }
}
