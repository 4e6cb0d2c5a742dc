/*
 * Deploys, upgrades and undeploys extension packages of the XAPP and light-weight XAPP types into
 * a HANA database by running the regi command-line tool, and records the delivery-unit and vendor
 * names read back from the package manifest. The deploy, undeploy and upgrade callbacks take an
 * Extension and its ExtensionDeployment, plus a TaskOperation for deploy and upgrade. They check
 * that the common database server is HANA, extract the delivery-unit file from the extension, then
 * call deploy or undeploy. deploy runs regi import and then constructCompanyPackage, which unpacks
 * the file into a temporary folder and parses manifest.txt through getDuAndVendorName. The names
 * are merged back into the extension inside a transaction, and undeploy later passes them to regi
 * undeploy; Windows runs the tools through the environment and cmd, other systems from the hdbsql
 * directory through bash.
 */
package com.sap.businessone.sld.xapp;

import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.license.api.Enums;
import com.sap.businessone.license.Utils;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.ODataServiceExceptionData;
import com.sap.businessone.sld.dao.impl.SUnitDaoImpl;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.utils.CMDUtils;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.TypedQuery;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XAppServiceImpl implements XAppService {

    private final Logger logger = LoggerFactory.getLogger(XAppServiceImpl.class);

    /**
     * Environment variable names used to pass connection details to regi on Windows; other systems
     * pass the password the same way and the host and user as command-line options.
     */
    private static final String REGI_HOST = "REGI_HOST";
    private static final String REGI_USER = "REGI_USER";
    private static final String REGI_PASSWD = "REGI_PASSWD";

	@SuppressWarnings("unused")
	private XAppResult assign(long extensionId, String destSAPHANA, String duPath, 
			String dbAddress, String dbUserName, String dbPassword) throws Exception {		

		return new XAppResult();
	}

	@SuppressWarnings("unused")
	private void unassign(long extensionId, String extDeployId, String destSAPHANA, String dbAddress, String dbUserName, String dbPassword) throws Exception {
		
	}
	
	/**
	 * Unpacks the delivery-unit package at pkgPath into a fresh temporary folder and reads
	 * manifest.txt from its pkg subfolder to get the DU and vendor names. Returns null if the
	 * folder cannot be made, the package cannot be extracted or the manifest cannot be read, and
	 * deploy hands that null back so callers skip saving the names. On-demand systems unpack in
	 * Java through untar; other systems shell out to mktemp and tar.
	 */
	private XAppResult constructCompanyPackage(String pkgPath) {
		
		XAppResult xres = null;
		String manifest = "manifest.txt";
		
		if(SystemGlobalSetting.isOnDemand()) {
			logger.info("XAPP: Starting to construct company package, package path: %s", pkgPath);
			
			logger.info("XAPP: Creating temp folder: tempFolder");
			File tempFolder = null;
			try {
			    // createTempFile reserves a unique name; deleting that file and then making a
			    // directory under the same name turns it into a unique temp folder, so the delete
			    // and mkdir must run in this order.
			    tempFolder = File.createTempFile("SBO_XAPP.", "");
			} catch (IOException e1) {
				logger.error(LogUtils.getCurMethod() + "XAPP: Cannot create temp file: %s", e1.getMessage(), e1);
				return null;
			}
			if (!tempFolder.delete()) {
				logger.error("XAPP: Cannot delete existing file: %s", tempFolder.getAbsolutePath());
				return null;
			}
			if (!tempFolder.mkdir()) {
				logger.error("XAPP: Cannot create temp folder: %s", tempFolder.getAbsolutePath());
				return null;
			}
			
			String tempPath = tempFolder.getAbsolutePath();
			try {
				logger.info("XAPP: Extracting package to the temp folder");
				// Extracting into a pkg subfolder puts the manifest at tempPath/pkg/manifest.txt,
				// the same layout the other branch uses.
				String extPath = tempPath + File.separator + "pkg";
				untar(pkgPath, new File(extPath));
				xres = getDuAndVendorName(extPath + File.separator + manifest);
			}
			catch (Exception e) {
				logger.error(LogUtils.getCurMethod() + "XAPP: %s", e.getMessage(), e);
				return null;
			} finally {
				try {
					if (!tempFolder.delete()) {
						logger.error("XAPP: Failed to delete the temp folder");
					}
				} catch (Exception e) {
					logger.error(LogUtils.getCurMethod() + "XAPP: Failed to delete the temp folder: " + tempFolder + "::", e);
				}
			}
			return xres;
		}
		else {
			// The XXXXXX suffix is the template that mktemp -d fills with random characters; the
			// created path comes back on standard output.
			String temp = File.separator + "tmp" + File.separator + "SBO_XAPP.XXXXXX"; 
			
			logger.info("XAPP: Starting to construct company package, package path: %s", pkgPath);
			
			logger.info("XAPP: Creating temp folder: tempFolder");
			ExecCommand.CommandResult result = ExecCommand.executeCommand(null, new File(File.separator + "tmp"), "mktemp", "-d", temp);
			if (result.getExitCode() != 0) {
				logger.error("XAPP: Cannot create temp folder: %s", temp);
				return null;
			}
			
			String tempPath = null;
			try {
				logger.info("XAPP: Extracting package to the temp folder");
				// mktemp output ends with a line break, so carriage returns, newlines and tabs are
				// stripped before the text is used as a path; an output of /tmp/SBO_XAPP.ab12Cd
				// followed by a newline becomes /tmp/SBO_XAPP.ab12Cd.
				tempPath = result.getOutput().replaceAll("\r|\n|\t", "");
				String extPath = tempPath + File.separator + "pkg";
				File tempFolder = new File(extPath);
				tempFolder.mkdir();
				
				// tar runs with the new pkg folder as its working directory, so the entries are
				// written there.
				result = ExecCommand.executeCommand(null, tempFolder, "tar", "xf", pkgPath);
				if (result.getExitCode() != 0) {
					logger.error("XAPP: Cannot extract package: %s", pkgPath);
					return null;
				}
				
				xres = getDuAndVendorName(extPath + File.separator + manifest);
			}
			catch (Exception e) {
				logger.error("XAPP: %s", e.getMessage());
				return null;
			} finally {
				try {
					// The whole temporary tree is removed with rm -rf. result is reassigned here,
					// so the exit-code check below reads the rm result, or the earlier mktemp or
					// tar result if rm itself threw.
					result = ExecCommand.executeCommand(null, null, "rm", "-rf", tempPath);			
				} catch (Exception e) {
					logger.error("XAPP: Failed to delete the temp folder: %s", e.getMessage());
				}
				
				if (result.getExitCode() != 0) {
					logger.error("XAPP: Failed to delete the temp folder with exit code: %s", result.getExitCode());
				}
			}
			return xres;
		}
	}
	
	/**
	 * Reads the manifest at path as UTF-8 and fills the returned XAppResult: the DU name from
	 * lines containing delivery_unit = and the vendor from lines containing vendor = . A later
	 * matching line overwrites an earlier one, and a missing key leaves that field unset. Read
	 * failures are logged and rethrown.
	 */
	private XAppResult getDuAndVendorName(String path) throws Exception {
		
		XAppResult xres = new XAppResult();
		String du = "delivery_unit = ";
		String vendor = "vendor = ";
		String ENCODING = "UTF-8";
		String duName = null;
		String vendorName = null;
		FileInputStream read = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			read = new FileInputStream(path);
			isr = new InputStreamReader(read, ENCODING);
			br = new BufferedReader(isr);
			while(br.ready()) {
				String ctt = br.readLine();
				Pattern p = Pattern.compile(du);
				Matcher m = p.matcher(ctt);
				while(m.find()){
					String temp = ctt.substring(m.start(), m.end());
					// The value is cut from the whole line: for the line delivery_unit = MYDU,
					// temp.indexOf(du) is 0 and du.length() is 16, so substring(15) gives " MYDU"
					// and trim leaves MYDU.
					duName = ctt.substring(temp.indexOf(du)+du.length()-1).trim();
					xres.setDuName(duName);
				}
			}
			
			// The file is closed and reopened so the vendor pass starts again from the first line.
			close(br, isr, read);
			read = new FileInputStream(path);
			isr = new InputStreamReader(read, ENCODING);
			br = new BufferedReader(isr);
			while(br.ready()) {
				String ctt = br.readLine();
				Pattern p = Pattern.compile(vendor);				
				Matcher m = p.matcher(ctt);
				while(m.find()){
					String temp = ctt.substring(m.start(), m.end());
					vendorName = ctt.substring(temp.indexOf(vendor)+vendor.length()-1).trim();
					xres.setVendor(vendorName);
				}
			}
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "getting du and vendor name failed::", e);
			throw e;
		} finally {
			close(br, isr, read);
		}
		
		return xres;
	}
	
	/**
	 * Closes each reader in its own try, so a failure on one is logged and does not stop the
	 * others from being closed; null arguments are skipped.
	 */
	private void close(BufferedReader br, InputStreamReader isr, FileInputStream read) {
		try {
			if (br!=null) {
				br.close();
			}
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "buffered reader closing failed::", e);
		}
		try {
			if (isr!=null) {
				isr.close();
			}
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "input stream reader closing failed::", e);
		}
		try {
			if (read!=null) {
				read.close();
			}
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "input stream closing failed::", e);
		}
	}

	// Wraps a value in single quotes so bash passes it as one literal argument
	private static String shellQuote(String value) {
		// Each embedded single quote is closed, escaped and reopened: ab'cd becomes 'ab'\''cd'. A
		// null value becomes the literal text null inside quotes.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	// Runs a bash -c command with the given environment and returns its output and error text
	private static String runWithEnv(Map<String, String> envMap, String command) throws Exception {
		// Joining standard output and error text lets callers search both for the words that mark
		// success or failure. A null output means no result could be read and raises an exception
		// instead.
		ExecCommand.CommandResult res = ExecCommand.executeCommand(envMap, null, "bash", "-c", command);
		if (res.getOutput() == null) {
			throw new Exception("XAPP: running regi failed");
		}
		return res.getOutput() + (res.getErrorMsg() == null ? "" : res.getErrorMsg());
	}
	
	/**
	 * Imports the delivery-unit file at duPath into the HANA server with regi, then reads its DU
	 * and vendor names through constructCompanyPackage. A failed import throws, with the tool's
	 * error text on Windows or its full output elsewhere as the message.
	 */
	private XAppResult deploy(long extensionId, String duPath, String dbAddress, String dbUserName, String dbPassword,
			boolean enableTls) throws Exception {
		logger.info("XAPP: Starting to deploy du package: %s", duPath);

		Map<String, String> envMap = new HashMap<>();
		envMap.put(REGI_HOST, dbAddress);
		envMap.put(REGI_USER, dbUserName);
		envMap.put(REGI_PASSWD, dbPassword);

		logger.info("XAPP: Importing package: %s", duPath);
		if (Utils.getOs() == Enums.OS.Windows) {
			if (enableTls) {
				logger.error("xapp deployment in both windows and TLS hasn't implemented yet.");
				throw new Exception("xapp deployment in both windows and TLS hasn't implemented yet.");
			}

			ExecCommand.CommandResult result = ExecCommand.executeCommand(envMap, null, "cmd", "/C", "regi", "import", duPath);
			// On Windows success is judged by exit code alone; String.valueOf keeps a null error
			// text from breaking the throw.
			if (result.getExitCode() != 0) {
				logger.error("XAPP: Import package failed with errorcode: %l, errormsg: %s", result.getExitCode(),
						result.getErrorMsg());
				throw new Exception(String.valueOf(result.getErrorMsg()));
			}

			logger.info("XAPP: du package: %s deployed successfully", duPath);
		} else {
			String hdbPath = getHDBPath();
			// Elsewhere regi runs from the hdbsql directory, with host and user as quoted
			// options inside one bash -c string and the password in REGI_PASSWD.
			String command = new StringBuilder().append("cd ")
					.append(hdbPath).append(";")
					.append("./regi ")
					.append("--host=").append(shellQuote(dbAddress))
					.append(" --user=").append(shellQuote(dbUserName))
					.append(enableTls ? " --sslEncrypt=1" : "")
					.append(" import ").append(shellQuote(duPath))
					.toString();
			String result = runWithEnv(envMap, command);
			// Elsewhere success is judged from the text alone: the combined output must contain
			// success in any letter case, otherwise the whole text becomes the exception message.
			if (result.toLowerCase().indexOf("success") < 0) {
				throw new Exception(result);
			}
		}

		// A null return here means the import succeeded but the names could not be read; callers
		// then leave the stored names as they were.
		return constructCompanyPackage(duPath);
	}

	/**
	 * Takes HDBSQL from a system property first and the environment second, and keeps everything
	 * before the first hdbsql, so /opt/hdbclient/hdbsql becomes /opt/hdbclient/ and commands can
	 * cd there and run ./regi or ./hdbsql. One of the two must be set and must contain hdbsql, or
	 * the indexOf and substring calls throw.
	 */
	private String getHDBPath() {
		String value = System.getProperty("HDBSQL");
		if (value == null) {
			value = System.getenv("HDBSQL");
		}
		int index = value.indexOf("hdbsql");
		value = value.substring(0, index);
		return value;
	}
	
	/**
	 * Removes the delivery unit duName of vendorName from the HANA server with regi undeploy
	 * deliveryUnit. It first asks hdbsql for its client version, because the form of the vendor
	 * argument depends on that version. Failing to read the version, or a failed undeploy, throws.
	 */
	private void undeploy(long extensionId, String duName, String vendorName, String dbAddress, String dbUserName, String dbPassword, boolean enableTls) throws Exception {
	
		String hanaVersionInfo = null;
		String result = "";
		ExecCommand.CommandResult cmdResult = null;
		if (Utils.getOs() == Enums.OS.Windows) {
			if (enableTls) {
				logger.error("xapp undeployment in both windows and TLS hasn't implemented yet.");
				throw new Exception("xapp undeployment in both windows and TLS hasn't implemented yet.");
			}

			cmdResult = ExecCommand.executeCommand(null, null, "cmd", "/C", "hdbsql", "-version");
			result = cmdResult.getOutput();
		} else {
			String hdbPath = getHDBPath();
			String command = new StringBuilder().append("cd ").append(hdbPath).append(";").append("./hdbsql -version")
					.toString();
			result = CMDUtils.runCmd(1, "bash", "-c", command);
		}

		// The version output is split on whitespace and its third token is taken as the version
		// number; fewer than three tokens means the output could not be understood.
		String[] msgs = result.split("\\s");
		if (msgs.length < 3) {
			logger.error("XAPP: Cannot get SAP HANA client version info: %s", result);
			throw new Exception("Cannot get SAP HANA client version info");
		}
		hanaVersionInfo = msgs[2];
		String[] preVersions = hanaVersionInfo.split("[.]");
		if (preVersions.length < 3) {
			logger.error("XAPP: Cannot get SAP HANA client details version info");
			throw new Exception("Cannot get SAP HANA client details version info...");
		}

		try {
			int preVersion = Integer.parseInt(preVersions[2]);
			if (preVersion >= 70) {
				vendorName = "--vendor=" + vendorName;
			}
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "XAPP: Cannot get SAP HANA client details version info::", e);
			throw new Exception(e);
		}

		Map<String, String> envMap = new HashMap<>();
		envMap.put(REGI_HOST, dbAddress);
		envMap.put(REGI_USER, dbUserName);
		envMap.put(REGI_PASSWD, dbPassword);

		logger.info("XAPP: undeploying package: %s of vendor: %s", duName, vendorName);
		if (Utils.getOs() == Enums.OS.Windows) {
			// On Windows regi runs directly, without cmd /C, and a nonzero exit code throws with
			// the tool's error text.
			cmdResult = ExecCommand.executeCommand(envMap, null, "regi", "undeploy", "deliveryUnit", duName,
					vendorName);
			if (cmdResult.getExitCode() != 0) {
				logger.error("XAPP: Import package failed with errorcode: %l, errormsg: %s", cmdResult.getExitCode(),
						cmdResult.getErrorMsg());
				throw new Exception(String.valueOf(cmdResult.getErrorMsg()));
			}

			logger.info("XAPP: du package: %s of vendor: %s undeploy successfully", duName, vendorName);
		} else {
			String hdbPath = getHDBPath();
			String command = new StringBuilder().append("cd ")
					.append(hdbPath).append(";")
					.append("./regi --host=").append(shellQuote(dbAddress))
					.append(" --user=").append(shellQuote(dbUserName))
					.append(enableTls ? " --sslEncrypt=1" : "")
					.append(" undeploy deliveryUnit ").append(shellQuote(duName)).append(" ")
					.append(shellQuote(vendorName))
					.toString();
            result = runWithEnv(envMap, command);
			// The check is the reverse of deploy's: any occurrence of fail or error in the
			// combined output, in any letter case, counts as failure, and the absence of both
			// counts as success.
			if (result.toLowerCase().indexOf("fail") >=0 ||
				result.toLowerCase().indexOf("error") >= 0) {
				throw new Exception(result);
			}
		}
	}

    @Override
    public void onExtensionAssigned(Object... parameters) {

    }

    @Override
    public void onExtensionUnAssigned(Object... parameters) {

    }

    /**
     * Expects parameters in the order Extension, ExtensionDeployment, TaskOperation; extensions of
     * other types are ignored. Every exception, including the 9077, 9078 and 9079 ones thrown
     * inside the try, is rewrapped as ODataServiceException 9076 carrying the original message.
     */
    @Override
    public void onExtensionDeployed(Object... parameters) {
        try {
            Extension extension = (Extension) parameters[0];
            ExtensionDeployment extensionDeployment = (ExtensionDeployment) parameters[1];
            TaskOperation taskOperation = (TaskOperation) parameters[2];

            String duPath = "";
            String extType = extension.getType();
            if(extType.equalsIgnoreCase(ExtensionType.XAPP.getName()) || extType.equalsIgnoreCase(ExtensionType.LIGHT_WEIGHT_XAPP.getName())) {
            	DBServerInstance dbServerInstance = extensionDeployment.getCommonDatabase().getDbSvrInstance();
            	DBMServerType dbType = DBMServerType.get(dbServerInstance.getServerType());
            	// Only HANA servers are supported; any other server type stops with code 9078.
            	if(DBMServerType.HANA != dbType)
            	{
            		throw new ODataServiceException(9078);
            	}
            	
        		if(SystemGlobalSetting.isOnDemand()) {
        		    // On-demand systems look up the service units on the same common database and
        		    // require the first one to have an XApp service. An empty result makes get(0)
        		    // throw, which surfaces as error 9076.
        		    TypedQuery<SUnit> query = taskOperation.getBOEntityManager().createQuery("select su from SUnit su where su.commonDB.id = :commonId", SUnit.class);
            		query.setParameter("commonId", extensionDeployment.getCommonDatabase().getId());
            		List<SUnit> sUnits = query.getResultList();
            		com.sap.businessone.sld.model.XAppService xappService = sUnits.get(0).getXappService();
            		if(null == xappService)
            		{
            			throw new ODataServiceException(9077);
            		}
            		
            		String extPath = extension.getPath();
            		SharedFolderDestination extensionDest = new SharedFolderDestination();
            		extensionDest.setURI(extPath);
            		
            		SharedFolderHandler extensionHandler = null;
            		// The extension path is opened as a shared-folder destination and the
            		// delivery-unit file is extracted through that handler; other systems extract
            		// into java.io.tmpdir instead.
            		extensionHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(extensionDest);
            		extensionHandler.open();            		
            		duPath = XAppUtils.ExtractXAppFromExtensionOD(extension, extensionHandler);
            		extensionHandler.close();
            	}
            	else {
            		duPath = XAppUtils.ExtractXAppFromExtension(extension, System.getProperty("java.io.tmpdir"));
            	}
            	
            	// A null or empty path means no delivery unit was found in the extension, reported
            	// as 9079.
            	if(null == duPath || 0 >= duPath.length())
            	{
            		throw new ODataServiceException(9079);
            	}
            	
            	logger.info(String.format("Assigning XApp with DUPath: %s", duPath));
                XAppResult xres = deploy(extension.getId(), duPath, dbServerInstance.getName(), dbServerInstance.getUserName(), dbServerInstance.getPassword(), dbServerInstance.isTLSEnabled());
                // Saving the DU and vendor names on the extension lets undeploy pass them to regi
                // later; a null result leaves the stored names unchanged.
                if(null != xres) {
	                extension.setXappDUName(xres.getDuName());
	                extension.setXappVendor(xres.getVendor());	            	
            	
	                taskOperation.beginBOTransaction();
		            taskOperation.getBOEntityManager().merge(extension);
		            taskOperation.commitBOTransaction();
            	}
            }
        } catch (Exception e) {
        	throw new ODataServiceException(9076, 
        			new ODataServiceExceptionData(e.getMessage()),new Object[]{});
        }
    }

    /**
     * Uses the DU and vendor names saved on the extension at deploy time, not the manifest of the
     * file extracted here; the extracted path only has to be non-empty. The service unit is found
     * through SUnitDaoImpl on every system, and errors are rewrapped as 9076 as in
     * onExtensionDeployed.
     */
    @Override
    public void onExtensionUnDeployed(Object... parameters) {
        try {
            Extension extension = (Extension) parameters[0];
            ExtensionDeployment extensionDeployment = (ExtensionDeployment) parameters[1];
            
            String extType = extension.getType();
            if(extType.equalsIgnoreCase(ExtensionType.XAPP.getName()) || extType.equalsIgnoreCase(ExtensionType.LIGHT_WEIGHT_XAPP.getName())) {
            	DBServerInstance dbServerInstance = extensionDeployment.getCommonDatabase().getDbSvrInstance();
            	DBMServerType dbType = DBMServerType.get(dbServerInstance.getServerType());
            	if(DBMServerType.HANA != dbType)
            	{
            		throw new ODataServiceException(9078);
            	}
            	
	            SUnitDaoImpl suDao = new SUnitDaoImpl();
	            SUnit sUnit = suDao.getServiceUnitByCommonDB(extensionDeployment.getCommonDatabase().getId());
	            com.sap.businessone.sld.model.XAppService xappService = sUnit.getXappService();
	            if(null == xappService)
	            {
	            	throw new ODataServiceException(9077);
	            }
	            
	            String duPath = XAppUtils.ExtractXAppFromExtension(extension, System.getProperty("java.io.tmpdir"));
	            
	            DBServerInstance dbSvrInst = extensionDeployment.getCommonDatabase().getDbSvrInstance();
	            if(null == duPath || 0 >= duPath.length())
	            {
	            	throw new ODataServiceException(9079);
	            }
	            
	            logger.info(String.format("Undeploy XApp with DUPath: %s", duPath));
	            undeploy(extension.getId(), extension.getXappDUName(), extension.getXappVendor(), dbSvrInst.getName(),
                        dbSvrInst.getUserName(), dbSvrInst.getPassword(), dbServerInstance.isTLSEnabled());
            }
        } catch (Exception e) {
        	throw new ODataServiceException(9076, 
        			new ODataServiceExceptionData(e.getMessage()),new Object[]{});
        }            
    }

    /**
     * Re-imports the delivery unit and refreshes the stored DU and vendor names. It does not check
     * the extension type, skips non-HANA servers and empty paths without error, passes false for
     * TLS, and wraps any failure in a RuntimeException rather than an OData error.
     */
    @Override
    public void onExtensionUpgraded(Object... parameters) {
        try {
            Extension extension = (Extension) parameters[0];
            ExtensionDeployment extensionDeployment = (ExtensionDeployment) parameters[1];
            TaskOperation taskOperation = (TaskOperation) parameters[2];

            String duPath = XAppUtils.ExtractXAppFromExtension(extension, System.getProperty("java.io.tmpdir"));
            if(null != duPath && 0 < duPath.length())
            {
            	DBServerInstance dbServerInstance = extensionDeployment.getCommonDatabase().getDbSvrInstance();
            	logger.info(String.format("Re-Deploying XApp to Server: %s with DUPath: %s", dbServerInstance.getName(), duPath));
                DBMServerType dbType = DBMServerType.get(dbServerInstance.getServerType());
           		if(dbType == DBMServerType.HANA) {
		            XAppResult xres = deploy(extension.getId(), duPath, dbServerInstance.getName(), dbServerInstance.getUserName(), dbServerInstance.getPassword(), false);
		            if(null != xres) {
		                extension.setXappDUName(xres.getDuName());
		                extension.setXappVendor(xres.getVendor());
		
		                taskOperation.beginBOTransaction();
		                taskOperation.getBOEntityManager().merge(extension);
		                taskOperation.commitBOTransaction();
		            }
           		}
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
	private File deCompressTGZFile(String file) {
		return deCompressGZFile(new File(file));
	}

	/**
	 * Gunzips file into tmp.tar in the same directory, replacing any earlier tmp.tar, copying 8192
	 * bytes at a time. Returns that tar file, or null if reading or writing failed; errors are
	 * printed rather than thrown.
	 */
	private File deCompressGZFile(File file) {
		FileOutputStream out = null;
		File outResult = null;
		GzipCompressorInputStream gzIn = null;
		try {
			FileInputStream fin = new FileInputStream(file);
			BufferedInputStream in = new BufferedInputStream(fin);
			File outFile = new File(file.getParent() + File.separator + "tmp.tar");
			out = new FileOutputStream(outFile);
			gzIn = new GzipCompressorInputStream(in);
			final byte[] buffer = new byte[8192];
			int n = 0;
			while (-1 != (n = gzIn.read(buffer))) {
				out.write(buffer, 0, n);
			}
			outResult = outFile;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
				gzIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return outResult;
	}
	
	/**
	 * Gunzips tgzPath to a tmp.tar beside it, then writes each tar entry under tempFolder,
	 * creating folders for directory entries. Errors during extraction are logged and not
	 * rethrown, so constructCompanyPackage only notices when the manifest cannot be read.
	 */
	private void untar(String tgzPath, File tempFolder) throws Exception {
		logger.info("XAPP: start to extract the package: %s", tgzPath);		
        if(!tempFolder.exists()){
           tempFolder.mkdirs();
        }
        String dirPath = tempFolder.getAbsolutePath();
		TarArchiveInputStream tarIn = null;
		FileOutputStream fout = null;
		File tgzFile = deCompressTGZFile(tgzPath);
		try {
			tarIn = new TarArchiveInputStream(
					new FileInputStream(tgzFile));
			// Each entry's canonical path must be the target folder itself or start with the
			// folder plus a separator, so an entry named ../x aborts extraction. The separator in
			// the prefix keeps a sibling folder such as pkg2 from passing as inside pkg.
			String baseCanonical = tempFolder.getCanonicalPath();
			TarArchiveEntry tarEntry = tarIn.getNextTarEntry();
			while (tarEntry != null) {
				File destPath = new File(dirPath.toString()
						+ System.getProperty("file.separator")
						+ tarEntry.getName());
				String destCanonical = destPath.getCanonicalPath();
				if (!destCanonical.equals(baseCanonical)
						&& !destCanonical.startsWith(baseCanonical + File.separator)) {
					throw new IOException("Tar entry is outside of the target folder: " + tarEntry.getName());
				}
				if (tarEntry.isDirectory()) {
					destPath.mkdirs();
				} else {
					fout = new FileOutputStream(destPath);
					byte[] buffer = new byte[8192];
					int n = 0;
					while (-1 != (n = tarIn.read(buffer))) {
						fout.write(buffer, 0, n);
					}
					// Each output file is closed before the next entry is read; the finally block
					// covers a file left open when an error interrupts the copy.
					fout.close();
				}
				tarEntry = tarIn.getNextTarEntry();
			}
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "tgzPath failed::", e);
		} finally {
			try {
				if (fout!=null) {
					fout.close();
				}
				if (tarIn!=null) {
					tarIn.close();
				}
			} catch (Exception e) {
				logger.error(LogUtils.getCurMethod() + "input/output stream closing failed::", e);
			}
		}
	}
	
}
