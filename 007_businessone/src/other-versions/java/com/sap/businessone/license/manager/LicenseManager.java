package com.sap.businessone.license.manager;

import com.sap.businessone.license.enums.Enums;
import com.sap.businessone.license.exception.LicenseManagerException;
import com.sap.businessone.license.manager.impl.LicenseManagerImplDefault;
import com.sap.businessone.license.manager.impl.LicenseManagerImplPL08;
import com.sap.businessone.sld.model.LicenseAssignment;
import com.sap.businessone.sld.model.LicenseModule;
import com.sap.businessone.sld.model.LicenseServer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LicenseManager class to manage all license related business
 */
public abstract class LicenseManager {

	private static Logger logger = LoggerFactory.getLogger(LicenseManager.class);

	
	/**
	 * This picks the implementation from the server's reported version. Every non-digit is dropped
	 * and the remaining digits are read as one number, e.g. "8.82.070" gives 882070. A version
	 * with no digits, or with too many digits for a long, makes parseLong throw
	 * NumberFormatException. A null version throws NullPointerException.
	 */
	private static LicenseManager getVersionedLicenseManager(LicenseManagerImplDefault defaultManager) {
		String version = defaultManager.getVersion();
		
        String versionNumber = version.replaceAll("[^\\d]", "");
        long v = Long.parseLong(versionNumber);
        logger.debug("License Server's Version: " + v);
        // When the version is not above the threshold, the default manager is returned unchanged.
        LicenseManager m = defaultManager;
        
        // Servers newer than this version use the PL08 implementation
        if (v > 882070L) {
            m = new LicenseManagerImplPL08(defaultManager);
        }
        
        return m;
	}

	/**
	 * Get a LicenseManager object from a certain version of license server
	 * @param host
	 * @param port
	 * @return LicenseManager
	 */
	public static LicenseManager getLicenseManager(String host, int port) {
		// The default implementation is always created first, because it is the one asked for the
		// version that decides which implementation to return.
		LicenseManagerImplDefault defaultManager = new LicenseManagerImplDefault(host, port);
		return getVersionedLicenseManager(defaultManager);
	}

	/**
	 * Get a LicenseManager object from a certain version of license server
	 * @param licenseServer
	 * @return LicenseManager
	 */
	public static LicenseManager getLicenseManager(LicenseServer licenseServer) {
		// This follows the same path as the host and port overload, only building the default
		// manager from a LicenseServer.
		LicenseManagerImplDefault defaultManager = new LicenseManagerImplDefault(licenseServer);
		return getVersionedLicenseManager(defaultManager);
	}

	/**
	 * Get machine's hardware key
	 * 
	 * @return String Hardware Key String
	 * @throws com.sap.businessone.license.exception.LicenseManagerException
	 */
	public abstract String getHardwareKey() throws LicenseManagerException;

	/**
	 * Get version of current license server
	 * 
	 * @return Version Info
	 * @throws LicenseManagerException
	 */
	public abstract String getVersion() throws LicenseManagerException;

	/**
	 * Load a certain license file to license server
	 * 
	 * @param file
	 *            The full file path of current license
	 * @return result code of the load operation
	 * @exception LicenseManagerException
	 */
	public abstract int LoadLicenseFile(String file) throws LicenseManagerException;

	/**
	 * Synchronize data between License Service and License Data Server
	 * 
	 * @return true if sync is successful
	 * @throws LicenseManagerException
	 */
	public abstract boolean syncLicenseServer() throws LicenseManagerException;

	/**
	 * Test license server connection
	 * 
	 * @return boolean true if test connection successfully, otherwise return
	 *         false.
	 */
	public abstract boolean ping() throws LicenseManagerException;

	/**
	 * Remove B1User license assignment
	 * 
	 * @param B1User
	 *            B1UserCode
	 * @param companyName
	 *            company name
	 * @return true if done successfully
	 * @throws LicenseManagerException
	 */
	public abstract boolean removeLicenseAssignmentsForB1User(String B1User, String companyName)
			throws LicenseManagerException;

	/**
	 * Apply license assignments for a company
	 * 
	 * @param modules
	 *            List of LicenseAssignment
	 * @return true if done successfully
	 * @throws LicenseManagerException
	 */
	public abstract boolean assignLicenseModule(List<LicenseAssignment> modules, String companyName)
			throws LicenseManagerException;

	/**
	 * Assign or remove license assignments depending on the operation type
	 * @param opType
	 *            License Operation type. Supported type is defined in
	 *            com.sap.businessone.license.enums.Enums#OP_TYPE:
	 *            <ul>
	 *            <li><code>OP_TYPE.REMOVE</code> remove license assignment</li>
	 *            <li><code>OP_TYPE.ASSIGN</code> assign License to a certain
	 *            License Module</li>
	 *            </ul>
	 * @param modules
	 *            List of LicenseAssignment
	 * @return true if done successfully
	 * @throws LicenseManagerException
	 */
	public abstract boolean assignLicenseModule(List<LicenseAssignment> modules, String companyName, Enums.OP_TYPE opType)
			throws LicenseManagerException;
	
	
	/**
	 * Get All License modules
	 * @return List of LicenseModule
	 */
	public abstract List<LicenseModule> getAllLicenseModules(String companyName) throws LicenseManagerException;

	/**
	 * Get a license module list of a certain B1User
	 * 
	 * @see com.sap.businessone.license.enums.Enums.LICENSE_MODULE
	 * @param B1User
	 *            B1 user code
	 * @return List of LicenseModule
	 * @throws LicenseManagerException
	 */
	public abstract List<LicenseModule> getLicenseModulesByUser(String B1User, String companyName)
			throws LicenseManagerException;

	/**
	 * Get All License Assignments
	 * @return List of LicenseAssignment
	 */
	public abstract List<LicenseAssignment> getAllLicenseAssignments(String companyName)
			throws LicenseManagerException;

	/**
	 * Check if a license file has been loaded before
	 * @return boolean true if license file is loaded, otherwise return false
	 * @throws com.sap.businessone.license.exception.LicenseManagerException If exception happens when check license file
	 */
	public abstract boolean isLicenseFileExist() throws LicenseManagerException;

	/**
	 * Get Installation Numbers from License Service
	 * 
	 * @return List of installation numbers.
	 */
	public abstract List<String> getInstallationNumbers() throws LicenseManagerException;

	/**
	 * Do cleanup work and close the current license connection
	 */
	public abstract void disconnect();
}
