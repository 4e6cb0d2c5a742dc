/*
 * Provides OData operations on license servers: scheduling an asynchronous upgrade deployment,
 * importing a Base64 license file into the server matched by its hardware key, testing
 * connectivity, and syncing license files and version back to the database. Deployment makes no
 * remote call itself; it validates its inputs and submits a DeployLicenseServerRootTask to
 * TaskManager. The other operations each get a LicenseManager per call and disconnect it in a
 * finally block. Import and the connection tests turn a LicenseManagerException into an
 * ODataServiceException with the same code, message and arguments. Sync instead logs any exception
 * and returns false.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.license.exception.LicenseManagerException;
import com.sap.businessone.license.manager.LicenseManager;
import com.sap.businessone.license.model.LicenseFileInfo;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.ODataServiceExceptionData;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.dao.impl.B1InstallationPackageRepositoryDaoImpl;
import com.sap.businessone.sld.dao.impl.LicenseServerDaoImpl;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.taskprovider.DeployLicenseServerRootTask;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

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
	
	@Autowired
	private B1InstallationPackageRepositoryDaoImpl b1InstallDao;
	
	@WebInvoke(method=HttpMethod.POST)
	@WebMethod(name = "DeployLicenseServerAsync", parameters={"LicenseServer", "SoftwareRepositoryId"}, isBindable = true, isSideEffecting = true)
	public Integer deployLicenseServer(LicenseServer server, Integer softwareRepositoryId) {
		// Both arguments are required; either one being null gives error 502, as does a repository
		// id that finds nothing.
		if(null==server || null==softwareRepositoryId){
			throw new ODataServiceException(502);
		}
		Integer currentUserId=UserInfoHelper.getUserInfo().getId();

		B1InstallationPackageRepository softwareRepository = null;
		softwareRepository=b1InstallDao.find(B1InstallationPackageRepository.class, softwareRepositoryId);
		if(softwareRepository==null){
			throw new ODataServiceException(502);
		}
				
		String sourceVersion = server.getVersion();
		String targetVersion = softwareRepository.getVersion();
		// Versions are compared as case-insensitive strings. Deployment goes ahead only when the
		// repository version sorts strictly after the server version, otherwise error 603. For
		// example, server "9.0" with repository "9.1" passes, while equal versions fail.
		if (sourceVersion.compareToIgnoreCase(targetVersion)>=0){
			throw new ODataServiceException(603);
		}
		
		String path = null;
		String rootUri = softwareRepository.getRootURI();
		// A trailing backslash is added only when missing, so the folder names appended below are
		// never joined with a doubled separator. A root "R" becomes "R\UpgradeCD\Packages\Server
		// Tools\".
		if(!rootUri.endsWith("\\")){
			rootUri = rootUri + "\\";
		}
		path = new StringBuilder()
				.append(rootUri)
				.append("UpgradeCD\\")
				.append("Packages\\Server Tools\\").toString();
		
		File file = new File(path);
		// The folder is checked on the file system visible to this process; if it does not exist,
		// error 600 is raised.
		if(!file.exists()){
			throw new ODataServiceException(600);
		}
		
		/*Generate and submit task*/
		Map<String, String> taskProperties = new HashMap<String, String>();
		// These keys form the task's input map, with every id converted to a string.
		taskProperties.put("LicenseServerId", server.getId().toString());
		taskProperties.put("LogicMachineId", server.getLogicalMachine().getId().toString());
		taskProperties.put("SoftwareRepositoryId", softwareRepository.getId().toString());
		taskProperties.put("Path", path);
		ExecutorTask executorTask = ExecutorTask.newInstance(DeployLicenseServerRootTask.class.getName() , taskProperties, currentUserId);
		// A submission failure is only logged, and the task id is still returned to the caller.
		try{
			TaskManager.INSTANCE.submitExecutorTask(executorTask);
		} catch (Exception ex) {
			logger.error(LogUtils.getCurMethod()
					+ "Deploying license server failed::"
			);
		}
        return executorTask.getTaskId();
	}
	
	@WebInvoke(method=HttpMethod.POST)
	@WebMethod(name = "ImportLicenseFile", parameters = {"LicenseFileContent", "Description"}, isSideEffecting=true)
	public Integer importLicenseFile(String licenseFileContent, String description) {
		if (null != licenseFileContent && !licenseFileContent.isEmpty()) {
        	// The decoded text is parsed only to get the hardware key. LoadLicenseFile receives
        	// the original Base64 string.
        	String fileContent = new String(Base64.decodeBase64(licenseFileContent));
        	LicenseFileInfo licenseFile = LicenseFileInfo.parseLicenseFile(fileContent);
        	String hardWareKey = licenseFile.getHardWareKey();
        	
        	LicenseServer licenseServer = licenseServerDAO.retrieveLicenseServerByHardWareKey(hardWareKey);
            if(licenseServer==null){
            	// Error 1041 is raised when no registered server has the file's hardware key.
            	throw new ODataServiceException(1041);
            }
            
            LicenseManager licmger = null;
			try {
				licmger = LicenseManager.getLicenseManager(licenseServer);
                // Returns the Integer from LoadLicenseFile as is; the finally block still
                // disconnects after that value is computed.
                return licmger.LoadLicenseFile(licenseFileContent, null);
			} catch (LicenseManagerException e) {
				throw new ODataServiceException(e.getErrorCode(),new ODataServiceExceptionData(e.getErrorMessage()), e.getArgs());
			}finally{
		        if(licmger != null){
		        	licmger.disconnect();
		        }
		    }
    	}else {
    		throw new ODataServiceException(1036, new Object[]{"license file"});
    	}
	}
	
	@WebMethod(name = "TestConnection", parameters = { "LicenseServer" }, isBindable = true, isSideEffecting = false)
	public boolean testConnectLicenseServerByID(LicenseServer licenseServer) {
        LicenseManager licmger = null;
        LicenseManager httpsLicMgr = null;
        try {
            licmger = LicenseManager.getLicenseManager(licenseServer);
            licmger.ping();
            // When an HTTPS port is set, non-zero and different from the main port, a second
            // manager pings it and must report protocol https. When both ports are equal, the main
            // connection itself must be https. A failed protocol check raises error 526. With no
            // HTTPS port, or a port of zero, only the first ping is needed.
            if(licenseServer.getPort()!=licenseServer.getHttpsPort() && licenseServer.getHttpsPort()!=null && licenseServer.getHttpsPort()!=0){
            	httpsLicMgr = LicenseManager.getLicenseManager(licenseServer.getName(),licenseServer.getHttpsPort());
            	httpsLicMgr.ping();
            	if(!"https".equals(httpsLicMgr.getProtocol())){
            		throw new ODataServiceException(526);
            	}
            }else if(licenseServer.getPort()==licenseServer.getHttpsPort()){
            	if(!"https".equals(licmger.getProtocol())){
            		throw new ODataServiceException(526);
            	}
            }
        } catch (LicenseManagerException e) {
            throw new ODataServiceException(e.getErrorCode(),new ODataServiceExceptionData(e.getErrorMessage()), e.getArgs());
        }finally{
            if(licmger != null){
                licmger.disconnect();
            }
            if(httpsLicMgr!=null){
            	httpsLicMgr.disconnect();
            }
        }
        // Reached only when every ping and protocol check passed; failures come out as exceptions,
        // never as false.
        return true;
    }
	
	@WebMethod(name = "TestConnectionByServerName", entityType=LicenseServer.class, parameters = { "ServerName" }, isBindable = true, isSideEffecting = false)
    public boolean testConnectLicenseServerByServerName(String serverName) {
        if(StringUtils.isEmpty(serverName)){
        	throw new ODataServiceException(1036, new Object[]{"server name"});
        }
        // Expects exactly "host:port". For example, "srv:30000" splits into two parts, while "srv"
        // or "srv:30000:1" gives error 5004.
        String[] server= StringUtils.split(serverName, ":");
        if (server.length != 2) {
        	throw new ODataServiceException(5004);
		}
        String  servAddr=server[0];
        String port=server[1];
        LicenseManager licmger = null;
        try {
            // A non-numeric port makes Integer.valueOf throw NumberFormatException, which is not a
            // LicenseManagerException.
            licmger = LicenseManager.getLicenseManager(servAddr,Integer.valueOf(port));
            licmger.ping();
        } catch (LicenseManagerException e) {
            throw new ODataServiceException(e.getErrorCode(),new ODataServiceExceptionData(e.getErrorMessage()), e.getArgs());
        }finally{
            if(licmger != null){
                licmger.disconnect();
            }
        }
        return true;
    }
	
	@WebInvoke(method=HttpMethod.POST)
	@WebMethod(name="SyncLicenseFiles", parameters = { "LicenseServer" }, isBindable=true, isSideEffecting=true)
	public boolean syncLicenseFiles(LicenseServer licenseServer){
        LicenseManager licmger = null;
        try {
        		// With a null server nothing is done and the method still returns true.
        		if (null != licenseServer) {
            		licmger = LicenseManager.getLicenseManager(licenseServer);
                    licmger.syncLicenseServer();
                    // The version reported by the server replaces the stored one, and the entity
                    // is merged after the sync.
                    licenseServer.setVersion(licmger.getVersion());
                    licenseServerDAO.merge(licenseServer);
            	}
        } catch (Exception e) {
        	logger.warn(LogUtils.getCurMethod()
					+ "sync licese files error::", e);
            return false;
        }
        finally
        {
        	if(licmger!=null)
        	{
        		licmger.disconnect();
        	}
        }
		return true;
	}
}
