/*
 * Unpacks the client installer from a zip held in a common database into a folder, falling back to
 * a given zip file when the database read fails. setCommonDB must be called before extraction,
 * since the database's id picks the lock and its connection is used for the read. Each call takes
 * the lock for its id, skips work already done, then tries the database and then the file.
 */
package com.sap.businessone.dboperation.commondb;

import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ExtractSBOClientInstallerPL04
    implements ExtractSBOClientInstaller {
    private final Logger logger = LoggerFactory.getLogger(ExtractSBOClientInstallerPL04.class);
    /**
     * One lock per common database id, so extractions for the same database run one at a time
     * while other databases proceed.
     */
    private static final Map<Integer, Object> locks = new HashMap<Integer, Object>();
    private CommonDB commonDB;

    @Override
    public void setCommonDB(CommonDB commonDB) {
        this.commonDB = commonDB;
    }

    @Override
    public void extractSBOClientInstaller(String extractFolder, String otherFileName) throws Exception {

        logger.info("extractSBOClientInstaller to " + extractFolder);

        Integer id = commonDB.getId();
        // The map is keyed by Integer, so every instance working on the same database id gets the
        // same lock object.
        Object lock = locks.get(id);

        // The check is repeated under the class lock, so only one lock object is ever stored per
        // id.
        if (lock == null) {
            synchronized (ExtractSBOClientInstallerPL04.class) {
                lock = locks.get(id);

                if (lock == null) {
                    lock = new Object();
                    locks.put(id, lock);
                }
            }
        }

        synchronized (lock) {
            File folderFile = new File(extractFolder);

            // An existing setup.exe counts as a finished extraction. A folder without it is
            // extracted into again.
            if (folderFile.exists()) {
                File setupFile = new File(folderFile, "setup.exe");

                if (setupFile.exists()) {
                    return;
                }
            } else if (!folderFile.mkdir()) {
                throw new IOException("create folder " + extractFolder + " failed.");
            }

            try {
                doExtractFromCommonDB(folderFile);
                return;
            } catch (Exception e) {
                logger.error("Extract from COMMON database fail", e);

                if (otherFileName != null) {
                    // If the file extraction also fails, its exception propagates and the database
                    // error survives only in the log.
                    doExtractFromFile(new File(otherFileName), folderFile);
                } else {
                    // With no fallback file the original exception is rethrown unchanged.
                    throw e;
                }
            }
        }
    }

    /**
     * Reads fromFile as a zip and unpacks it into folderFile; an error while closing the stream is
     * ignored so it cannot replace the outcome of the unzip.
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
                    ;
                }
            }
        }
    }

    private void doExtractFromCommonDB(File folderFile) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        ZipInputStream zis = null;

        try {
            conn = CommonDBOperationUtils.getDBConnection(commonDB);

            stmt = conn.createStatement();

            rs = stmt.executeQuery("SELECT ApplCab FROM SCAB");

            // An empty SCAB table is treated as a failure, which sends the caller to the fallback
            // file.
            if (!rs.next()) {
                throw new Exception("No SBO client installer data");
            }

            // Only the first row's ApplCab is read as a zip stream, and any further rows are
            // ignored.
            zis = new ZipInputStream(rs.getBinaryStream(1));
            FileUtil.unzipFile(zis, folderFile);

        } finally {
            if (null != rs) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    ;
                }
            }

            if (null != stmt) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    ;
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    ;
                }
            }

            // The zip stream reads the result set's binary column, and it is closed last, after
            // the result set and connection; close errors at each step are swallowed.
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    ;
                }
            }
        }
    }
}
