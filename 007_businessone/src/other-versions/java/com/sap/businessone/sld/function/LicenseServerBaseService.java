/*
 * Exposes license-server operations as OData functions: importing a license file, testing a
 * connection either to a stored server or to a host:port pair, and syncing license files. The
 * import, test and sync operations each get a LicenseManager for the target, make one call on it,
 * and disconnect in a finally block, so the connection is released on success and on failure. The
 * import and both connection tests rethrow LicenseManagerException as ODataServiceException with
 * the same code, message and arguments; the sync operation instead logs the error and reports
 * false. The DAO maps a license file's hardware key to a stored server, and persists the server
 * after a sync.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.license.exception.LicenseManagerException;
import com.sap.businessone.license.manager.LicenseManager;
import com.sap.businessone.license.model.LicenseFileInfo;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.dao.impl.LicenseServerDaoImpl;
import com.sap.businessone.sld.model.LicenseServer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("LicenseServerBaseService")
public class LicenseServerBaseService {
	
	private static final Logger logger = LoggerFactory.getLogger(LicenseServerBaseService.class); 
	
	@Autowired
	private LicenseServerDaoImpl licenseServerDAO;

	/**
	 *check the license file and call the license manager to load it,
	 *import license file
	 *@param licenseFileContent Base64 encoded license file
	 */

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "ImportLicenseFile", parameters = { "LicenseFileContent" }, isSideEffecting = true)
	public Integer importLicenseFile(String licenseFileContent){
		// Null and empty input are rejected with 1036 before any decoding or parsing is attempted.
		if (null == licenseFileContent || licenseFileContent.isEmpty()) {
			throw new ODataServiceException(1036,"Illegal request, please provide license file ", new Object[]{"license file"});
		}
		// The Base64 payload is decoded here, using the platform default charset, only to read the
		// hardware key. The original encoded string is what gets passed to the license manager
		// below.
		String fileContent = new String(Base64.decodeBase64(licenseFileContent));
		LicenseFileInfo licenseFile = LicenseFileInfo.parseLicenseFile(fileContent);
		String hardWareKey = licenseFile.getHardWareKey();
		// The hardware key selects which registered license server receives the file. If no server
		// has that key, the import stops with 1041 before any connection is opened.
		LicenseServer licenseServer = licenseServerDAO.retrieveLicenseServerByHardWareKey(hardWareKey);
		if(licenseServer == null){
			throw new ODataServiceException(1041,"The hardware key in license file doesn't match any license server");
		}
		// Declared outside the try so the finally block can disconnect it. It stays null if
		// getLicenseManager throws, which is why the null check guards the disconnect.
		LicenseManager licmger = null;
		try{
			licmger = LicenseManager.getLicenseManager(licenseServer);
			// The integer returned by the license manager's load is passed back to the caller
			// unchanged.
			return licmger.LoadLicenseFile(licenseFileContent);
		}catch(LicenseManagerException e){
			throw new ODataServiceException(e.getErrorCode(),e.getErrorMessage(),e.getArgs());
		}finally{
			if( licmger != null ) licmger.disconnect();
		}
	}
	
    /**
     * check the connection to the license server
     *@param licenseServer
     */
	@WebMethod(name = "TestConnection", parameters = { "LicenseServer" }, isBindable = true, isSideEffecting = false)
	public boolean testConnectLicenseServerByID(LicenseServer licenseServer){
		LicenseManager licmger = null;
		try{
			licmger = LicenseManager.getLicenseManager(licenseServer);
			// A successful ping is the only check made. The method either returns true or throws;
			// it never returns false.
			licmger.ping(); 
			return true;
		} catch(LicenseManagerException e){
			throw new ODataServiceException(e.getErrorCode(),e.getErrorMessage(),e.getArgs());
		}finally{
			if( licmger != null ) licmger.disconnect();
		}
	}
	
	/**
     * check the connection to the license server by the license server name
     *@param serverName server name in the form serverName:port
     */
	@WebMethod(name = "TestConnectionByServerName", entityType = LicenseServer.class, parameters = { "ServerName" }, isBindable = true, isSideEffecting = false)
	public boolean testConnectLicenseServerByServerName(String serverName){
		if (StringUtils.isEmpty(serverName)) {
		    throw new ODataServiceException(1036, "Illegal request missing server name ", new Object[]{"server name"});
		}
		// StringUtils.split breaks on every colon and drops empty tokens. So "host:30000" and
		// "host::30000" both give two parts, while "host" or "a:b:c" fail the length check with
		// 5004.
		String[] server=StringUtils.split(serverName,":");
		if(server.length != 2){
			throw new ODataServiceException(5004, "ServerName parameters Format Error.(eg: serverName:port)");
		}
		String servAddr=server[0];
	    String port=server[1];
		
		LicenseManager licmger = null;
		try{
			licmger = LicenseManager.getLicenseManager(servAddr, Integer.valueOf(port));
			licmger.ping(); 
		} catch(LicenseManagerException e){
			throw new ODataServiceException(e.getErrorCode(),e.getErrorMessage(),e.getArgs());
		} finally{			
		    if( licmger != null ) licmger.disconnect();
		}
		return true;
	}
	
	
	/**
	 *sync the license files
	 *@param licenseServer
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "SyncLicenseFiles", parameters = { "LicenseServer" }, isBindable = true, isSideEffecting = true)
	public boolean syncLicenseFiles(LicenseServer licenseServer){
		LicenseManager licmger = null;
		try{			
			// A null server is not an error: nothing is contacted and the method still returns
			// true.
			if (null != licenseServer) {
				licmger = LicenseManager.getLicenseManager(licenseServer);
				licmger.syncLicenseServer();
				// The version the manager reports after syncing is copied onto the entity and
				// merged, so the stored server records the synced version.
				licenseServer.setVersion(licmger.getVersion());
				licenseServerDAO.merge(licenseServer);
			}
		}catch (Exception e) {
			logger.warn("sync licese files error: ",e);
			return false;
		}finally{
			if( licmger != null ) licmger.disconnect();
		}
		return true;
	}
}
