/*
 * Abstract API for one license server: reading and pushing license module assignments, loading
 * license files, and connection checks. The two static factories first build a
 * LicenseManagerImplDefault and ask it for the server version. They then either return it as is or
 * wrap it in LicenseManagerImplPL08, which reuses the default manager's connection state. The
 * version check therefore always runs against a freshly built default manager, before any other
 * call.
 */
package com.sap.businessone.license.manager;

import com.sap.businessone.license.enums.Enums;
import com.sap.businessone.license.exception.LicenseManagerException;
import com.sap.businessone.license.manager.impl.LicenseManagerImplDefault;
import com.sap.businessone.license.manager.impl.LicenseManagerImplPL08;
import com.sap.businessone.sld.model.LicenseAssignment;
import com.sap.businessone.sld.model.LicenseModule;
import com.sap.businessone.sld.model.LicenseServer;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LicenseManager {

    private static Logger logger = LoggerFactory.getLogger(LicenseManager.class);

    /**
     * Return the correct version of license manager based on the version of
     * license server
     */
    private static LicenseManager getVersionedLicenseManager(LicenseManagerImplDefault defaultManager) {
        // Strips every non-digit character and reads the rest as a number. For example, "8.82.071"
        // becomes 882071, which selects the PL08 manager. A version with no digits leaves an empty
        // string, and Long.parseLong throws NumberFormatException on it.
        String version = defaultManager.getVersion();
        version = version.replaceAll("[^\\d]", "");
        long v = Long.parseLong(version);
        logger.debug("License Server's Version: " + v);
        LicenseManager m = defaultManager;
        // The comparison is strict, so a server reporting exactly 882070 keeps the default
        // manager.
        if (v > 882070)
            m = new LicenseManagerImplPL08(defaultManager);
        return m;
    }

    public static LicenseManager getLicenseManager(String host, int port) {
        LicenseManagerImplDefault defaultManager = new LicenseManagerImplDefault(host, port);
        return getVersionedLicenseManager(defaultManager);
    }

    public static LicenseManager getLicenseManager(LicenseServer licenseServer) {
        LicenseManagerImplDefault defaultManager = new LicenseManagerImplDefault(licenseServer);
        return getVersionedLicenseManager(defaultManager);
    }

    public abstract Map<String, List<LicenseModule>> getAllUsersLicenseInfo(String companyDBId);

    public abstract Map<String, List<LicenseModule>> getAllUsersLicenseInfo();

    public abstract String getHardwareKey() throws LicenseManagerException;

    public abstract String getVersion() throws LicenseManagerException;

    public abstract int LoadLicenseFile(String installationNumber, String licenseFilePath) throws LicenseManagerException;

    public abstract boolean syncLicenseServer() throws LicenseManagerException;

    public abstract boolean ping() throws LicenseManagerException;

    public abstract boolean removeLicenseAssignmentsForB1User(String installationNumber, String b1UserName) throws LicenseManagerException;

    /**
     * With the boolean flag set, the PL08 implementation also writes the pushed assignments to the
     * change log.
     */
    public abstract boolean assignLicenseModule(List<LicenseAssignment> assignments, String installationNumber, boolean logLicenseAssigments)
            throws LicenseManagerException;

    /**
     * In PL08, OP_TYPE ASSIGN adds the listed modules and REMOVE takes them out, leaving each
     * user's other modules as they are.
     */
    public abstract boolean assignLicenseModule(List<LicenseAssignment> input, String installationNumber, Enums.OP_TYPE type)
            throws LicenseManagerException;

    public abstract List<LicenseModule> getAllLicenseModules(String installationNumber) throws LicenseManagerException;

    public abstract List<LicenseModule> getLicenseModulesByUser(String installationNumber, String userCode) throws LicenseManagerException;

    public abstract List<LicenseAssignment> getAllLicenseAssignments(String instalationNumber) throws LicenseManagerException;

    public abstract boolean isLicenseFileExist() throws LicenseManagerException;

    public abstract List<String> getInstallationNumbers() throws LicenseManagerException;

    public abstract void disconnect();

    public abstract String getProtocol();

}
