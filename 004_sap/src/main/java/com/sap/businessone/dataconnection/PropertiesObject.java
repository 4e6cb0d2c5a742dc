package com.sap.businessone.dataconnection;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.FileUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The PropertiesObject is used to manager the properties file.
 *
 */
public class PropertiesObject {

    private static final Log logger = LogFactory.getLogger(PropertiesObject.class);
    /**
     * Built at class load, so the properties file is read once, when the class is first used.
     */
    private static PropertiesObject propertiesObject = new PropertiesObject();

    // dataconnection.properties
    private Properties p;
    /**
     * Set only when both key properties are present and non-empty, or by setKeyPairs. Until then,
     * every getter and setter that uses it throws NullPointerException.
     */
    private DESencryption des;
    /**
     * Read from catalina.home when the object is created. reset() computes it again.
     */
    private String propertiesFile = System.getProperty("catalina.home") + System.getProperty("file.separator") + "conf"
            + System.getProperty("file.separator") + "dataconnection.properties";

    private String key;

    /**
     * These fields hold the encrypted values as stored in the file, and the getters decrypt them
     * on every call.
     */
    private String IMCE_URL;
    private String IMCE_USER;
    private String IMCE_PSSWORD;
    private String IMCE_ENC_KEYA;
    private String IMCE_ENC_KEYB;

    private String CONFIG_USER;
    private String CONFIG_PASSWORD;

    /**
     * Get the connection url to IMCE server.
     *
     * @return The connection url to IMCE server.
     */
    public synchronized String getIMCE_URL() {
        return des.getDesString(IMCE_URL);
    }

    /**
     * Get the user name to IMCE server.
     *
     * @return The user name to IMCE server.
     */
    public synchronized String getIMCE_USER() {
        return des.getDesString(IMCE_USER);
    }

    /**
     * Get the password of the user who wants to connect to IMCE server.
     *
     * @return The password of the user who wants to connect to IMCE server.
     */
    public synchronized String getIMCE_PSSWORD() {
        return des.getDesString(IMCE_PSSWORD);
    }

    public synchronized String getCONFIG_PASSWORD() {
        return des.getDesString(CONFIG_PASSWORD);
    }

    public synchronized String getCONFIG_USER() {
        return des.getDesString(CONFIG_USER);
    }

    /**
     * The in-memory value changes whatever setProperty returns.
     */
    public synchronized void setIMCE_PSSWORD(String iMCEPSSWORD) {
        String encIMCEPASSWORD = des.getEncString(iMCEPSSWORD);
        setProperty("IMCE_PSSWORD", encIMCEPASSWORD);
        this.IMCE_PSSWORD = encIMCEPASSWORD;
    }

    public synchronized void setCONFIG_USER(String cONFIGUSER) {
        // get encrypted string of given original string
        String encCONFIGUSER = des.getEncString(cONFIGUSER);
        // set property key
        setProperty("CONFIG_USER", encCONFIGUSER);
        CONFIG_USER = encCONFIGUSER;
    }

    public synchronized void setIMCE_USER(String iMCEUSER) {
        String encIMCEUSER = des.getEncString(iMCEUSER);
        setProperty("IMCE_USER", encIMCEUSER);
        this.IMCE_USER = encIMCEUSER;
    }

    public synchronized void setCONFIG_PASSWORD(String cONFIGPASSWORD) {
        String encCONFIGPASSWORD = des.getEncString(cONFIGPASSWORD);
        setProperty("CONFIG_PASSWORD", encCONFIGPASSWORD);
        this.CONFIG_PASSWORD = encCONFIGPASSWORD;

    }

    public synchronized void setIMCE_URL(String iMCEURL) {
        String encIMCEURL = des.getEncString(iMCEURL);
        setProperty("IMCE_URL", encIMCEURL);
        this.IMCE_URL = encIMCEURL;
    }

    /**
     * Get original string through given encrypted string
     *
     * @param encString
     *            encrypted string
     * @return original string
     */
    public synchronized String getDesString(String encString) {
        return des.getDesString(encString);
    }

    /**
     * Get encrypted string.
     *
     * @param desString
     *            original string
     * @return encrypted string
     */
    public synchronized String getEncString(String desString) {
        return des.getEncString(desString);
    }

    /**
     * private constructor ,called by the singleton function.
     */
    private PropertiesObject() {
        initial();
    }

    /**
     * Return the properties' singleton.
     *
     * @return The PropertiesObject singleton.
     */
    public static PropertiesObject getInstance() {
        return propertiesObject;
    }

    /**
     * If the file cannot be opened, p and every field keep their previous values. On the first
     * load, p then stays null and setProperty fails.
     */
    private void initial() {
        try {
            InputStream inputStream = new FileInputStream(propertiesFile);
            p = new Properties();
            p.load(inputStream);

            this.IMCE_URL = p.getProperty("IMCE_URL");
            this.IMCE_USER = p.getProperty("IMCE_USER");
            this.IMCE_PSSWORD = p.getProperty("IMCE_PSSWORD");
            this.IMCE_ENC_KEYA = p.getProperty("IMCE_ENC_KEYA");
            this.IMCE_ENC_KEYB = p.getProperty("IMCE_ENC_KEYB");

            this.CONFIG_USER = p.getProperty("CONFIG_USER");
            this.CONFIG_PASSWORD = p.getProperty("CONFIG_PASSWORD");

            // Both key parts are required. Otherwise des keeps its previous value.
            if (IMCE_ENC_KEYA != null && IMCE_ENC_KEYB != null && !"".equals(IMCE_ENC_KEYA)
                    && !"".equals(IMCE_ENC_KEYB)) {
                key = EncryptionUtil.getKeyA(IMCE_ENC_KEYA, IMCE_ENC_KEYB);
                des = new DESencryption(key);
            }
        } catch (IOException e) {
            logger.error("Get properties file error.", e);
        } catch (Exception e) {
            logger.error("initial PO error: ", e);
        }

    }

    /**
     * Generate new keys A and B, store them encrypted in the properties file
     * and use key A for encryption from now on.
     */
    public synchronized void setKeyPairs() {

        String keyA = EncryptionUtil.getKeyA();
        String keyB = EncryptionUtil.getKeyB();

        String EncKeyA = EncryptionUtil.getEncKeyA(keyA, keyB);
        String EncKeyB = EncryptionUtil.getEncKeyB(keyB);

        // exec write
        setProperty("IMCE_ENC_KEYA", EncKeyA);
        setProperty("IMCE_ENC_KEYB", EncKeyB);

        des = new DESencryption(keyA);
    }

    /**
     * The value is changed in memory first, and then the whole property set is written over the
     * file. Returns false when the write fails.
     */
    public synchronized boolean setProperty(String key, String valule) {
        OutputStream outputStream = null;
        p.setProperty(key, valule);
        try {

            outputStream = new FileOutputStream(propertiesFile);
            p.store(outputStream, "set " + key);
            outputStream.flush();

        } catch (FileNotFoundException e) {
            logger.error("Properties file not exist", e);
            return false;
        } catch (IOException e) {
            logger.error("set property error.", e);
            return false;
        } finally {
            FileUtil.close(outputStream);
        }
        return true;
    }

    public synchronized String getProperty(String key) {
        return p.getProperty(key);
    }

    /**
     * Recompute the properties file path and load the properties again.
     */
    public void reset() {
        propertiesFile = System.getProperty("catalina.home") + System.getProperty("file.separator") + "conf"
                + System.getProperty("file.separator") + "dataconnection.properties";
        initial();
    }

    public static void main(String[] args) {
    }

}
