/*
 * Opens SAP HANA connections, optionally over TLS with a trust store file decoded from the
 * server's Base64 TLS key. createConnection builds a jdbc:sap URL with reconnect=on and, when TLS
 * is on, a trustStore pointing at a per-server keystore under META-INF at the class path root. It
 * writes that file if it is missing, connects through the base retry logic and then sets the
 * schema. testConnection uses a separate test_ keystore that it rewrites on every call and deletes
 * afterwards. cleanupConnection deletes the regular keystore, and main prints a keystore file as
 * Base64 text.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.ExecutionManager;
import com.sap.businessone.sld.utils.JDBCUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBConnectionHANACreator extends DBConnectionGenericCreator {

    private static final Logger logger = LoggerFactory.getLogger(DBConnectionHANACreator.class);

    static {
        try {
            // A load failure is only logged; later connection attempts then fail in DriverManager.
            Class.forName("com.sap.db.jdbc.Driver");
        } catch (Exception e) {
            logger.error("Erro on loading JDBC driver for HANA", e);
        }
    }

    @Override
    protected String getDefaultSchema() {
        return "SYSTEM";
    }

    @Override
    public void cleanupConnection(DBServerInstance dbserver) {
        if (!dbserver.isTLSEnabled()) {
            logger.debug("Do nothing if TLS connection is not enabled");
            return;
        }

        File keyFile = new File(getKeyStorePath(dbserver));
        deleteKeyStore(keyFile);
    }

    private String getConnectionURL(DBServerInstance dbserver, String keystorePath) {
        String dbInst = DBConnectionFactory.normalizeHostname(dbserver.getName());
        StringBuilder sb = new StringBuilder();
        sb.append("jdbc:sap://").append(dbInst).append(dbInst.contains("?") ? "&" : "?").append("reconnect=on");

        if (dbserver.isTLSEnabled()) {
            sb.append("&encrypt=true&validateCertificate=true&trustStore=").append(keystorePath);
        }

        String result = sb.toString();
        if (logger.isDebugEnabled()) {
            logger.debug("Generated JDBC URL: " + result);
        }
        return result;
    }

    @Override
    public Connection createConnection(DBServerInstance dbserver, String dbname, int timeout)
            throws SQLException {
        // Only null falls back to SYSTEM; an empty name is passed on as it is.
        if (dbname == null) {
            dbname = getDefaultSchema();
        }

        // DriverManager's login timeout is a single JVM-wide setting, so this affects connections
        // opened anywhere in the process.
        DriverManager.setLoginTimeout(timeout);
        Connection conn = null;

        String keystorePath = getKeyStorePath(dbserver);
        if (logger.isDebugEnabled()) {
            logger.debug("keyStore path: " + keystorePath);
        }
        connUrl = getConnectionURL(dbserver, keystorePath);
        File keyFile = new File(keystorePath);

        if (dbserver.isTLSEnabled()) {
            // An existing keystore is reused, so a changed TLS key takes effect only after the
            // file is deleted, for example by cleanupConnection.
            if (!keyFile.exists()) {
                generateKeyStore(keyFile, Base64.decodeBase64(dbserver.getTlsKey()));
            }
        } else {
            // Without TLS, any leftover keystore is removed in the background.
            deleteKeyStoreAsync(keyFile);
        }

        conn = createConnection(connUrl, dbserver.getUserName(), dbserver.getPassword());
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Connect to DB[%s] Successfully!", dbserver.getName()));
        }

        try {
            // If setting the schema fails, the connection is closed before rethrowing, so the
            // caller never receives a half-prepared connection.
            setSchema(conn, dbname);
        } catch (SQLException e) {
            JDBCUtils.close(conn);
            throw e;
        }

        // This deletion runs only after the connection has been opened with the file.
        if (dbserver.getDeleteKeyStoreOnExit())
            deleteKeyStoreAsync(keyFile);

        return conn;
    }

    private void setSchema(Connection conn, String schemaName) throws SQLException {
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            // quote the identifier, doubling any embedded quotes
            stmt.execute("SET SCHEMA \"" + schemaName.replace("\"", "\"\"") + "\"");
        } finally {
            JDBCUtils.close(stmt);
        }
    }

    private void deleteKeyStoreAsync(final File file) {
        ExecutionManager.getInstance().submit(new Runnable() {

            @Override
            public void run() {
                deleteKeyStore(file);
            }
        });
    }

    /**
     * Tries up to 51 deletions in a tight loop with no pause. It returns false if the file never
     * goes away, which includes the case where it never existed.
     */
    private boolean deleteKeyStore(File file) {
        boolean result = false;
        int retryCount = 0;
        do {
            result = file.delete();
            if (result)
                return true;
            retryCount++;
        } while (!result && retryCount <= 50);
        return false;
    }

    /**
     * Overwrites any existing file. Write errors are only logged, so the caller carries on and
     * tries to connect anyway.
     */
    private void generateKeyStore(File file, byte[] data) {
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file, false);
            fOut.write(data);
            fOut.flush();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Colons are replaced so the name is valid in a file name: server "hana01:30015" maps to
     * META-INF/saphana_hana01_30015_tls.keystore under the class path root.
     */
    private String getKeyStorePath(DBServerInstance dbserver) {
        return new StringBuilder().append(getClassBuildPath()).append("/META-INF/saphana_")
                .append(dbserver.getName().replace(":", "_")).append("_tls").append(".keystore").toString();
    }

    /**
     * Same layout as the regular keystore with a test_ prefix, so a test never overwrites the file
     * a live connection uses.
     */
    private String getTempKeyStorePath(DBServerInstance dbserver) {
        return new StringBuilder().append(getClassBuildPath()).append("/META-INF/test_saphana_")
                .append(dbserver.getName().replace(":", "_")).append("_tls").append(".keystore").toString();
    }

    private String getClassBuildPath() {
        URL url = this.getClass().getResource("/");
        String strURL = url.getFile().toString();
        try {
            // Decodes URL escapes such as %20 in the path; if decoding fails, the raw path is
            // kept.
            strURL = URLDecoder.decode(strURL, "UTF-8");
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return strURL;
    }

    @Override
    public boolean testConnection(DBServerInstance dbserver, int timeout) {
        // Tests always target SYSTEM, whatever schema the server is normally used with.
        String dbname = "SYSTEM";
        String keystorePath = getTempKeyStorePath(dbserver);
        if (logger.isDebugEnabled()) {
            logger.debug("temp keyStore path: " + keystorePath);
        }
        File keyFile = new File(keystorePath);
        String uri = getConnectionURL(dbserver, keystorePath);
        if (dbserver.isTLSEnabled()) {
            // The test keystore is rebuilt on each call, so the key currently configured is the
            // one tested.
            if (keyFile.exists()) {
                deleteKeyStore(keyFile);
            }
            generateKeyStore(keyFile, Base64.decodeBase64(dbserver.getTlsKey()));
        } else {
            deleteKeyStoreAsync(keyFile);
        }
        Connection conn = null;
        try {
            // Goes straight to the base retry logic, so connUrl and the login timeout are left as
            // the last createConnection set them.
            conn = createConnection(uri, dbserver.getUserName(), dbserver.getPassword());
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Connect to DB[%s] Successfully!", uri));
            }

            if (!conn.isValid(30)) {
                return false;
            }

            setSchema(conn, dbname);

            return true;
        } catch (Exception e) {
            logger.error("Error on connecting to " + dbserver.getName(), e);
        } finally {
            // Runs on every path, including success, so the test keystore never outlives the call.
            deleteKeyStoreAsync(keyFile);
            JDBCUtils.close(conn);
        }
        return false;
    }

    /**
     * Takes a keystore file path as its only argument and prints that file's contents as Base64,
     * in the form expected for a server's TLS key.
     */
    public static void main(String[] args) throws Exception {
        if (args == null || args.length < 1) {
            System.out.println("Invalid parameters");
            return;
        }

        String sourceHANAKeystore = args[0];
        System.out.println("The source HANA keystore file: " + sourceHANAKeystore);

        BufferedInputStream fInput = null;
        String tlsKey = null;
        try {
            fInput = new BufferedInputStream(new FileInputStream(sourceHANAKeystore));

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 4];
            int n = 0;
            // Reads in 4 KB chunks until end of stream, collecting all the bytes before encoding.
            while (-1 != (n = fInput.read(buffer))) {
                output.write(buffer, 0, n);
            }
            tlsKey = Base64.encodeBase64String(output.toByteArray());
            System.out.println("TLS Key in Base64 String:");
            System.out.println(tlsKey);
        } finally {
            if (fInput != null) {
                fInput.close();
            }
        }
    }
}
