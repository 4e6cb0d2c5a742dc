/*
 * Builds the command for a remote operation that creates a company database. getCommand reads the
 * task's properties and checks that the service unit, its CommonDB and its database server
 * instance all exist. It then appends the installation package, the CreateNewCompany command and a
 * PARAMETERFILE value, which generateParameter writes as URL-encoded "key=value;" lines.
 * getLogFolder reads the same task properties again, creates a folder named after the database
 * under the unit's tenants storage and returns that path. It returns null when the unit has no
 * tenants storage.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.ODataServiceExceptionData;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.TenantsStorage;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.taskframework.core.RemoteOperation;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.VersionHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create new company database
 */
public class CreateCompanyDB extends RemoteOperation {

	private static final Logger logger = LoggerFactory.getLogger(CreateCompanyDB.class);

	/**
	 * Appends to the caller's buffer in a fixed order: the installation package first, then the
	 * command text, then the encoded parameters. Each missing property or entity stops the build
	 * with its own exception code.
	 */
	protected void getCommand(StringBuffer command)
			throws ODataServiceException {
		EntityManager em = getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());
		StringBuffer parameterBuffer = new StringBuffer();
		String companyName = null;
		String dbName = null;
		Integer hostingUnitId = null;
		// Solution package file, used to create DB from package.
		String packageFile = null;

		List<TaskProperty> properties = task.getTaskProperties();
		// When a name appears twice, the later value wins. The company name and the database name
		// each accept two property names. Any property not handled here is passed through as
		// "name=value;\r\n", so a property Foo with value Bar adds "Foo=Bar;\r\n".
		for (TaskProperty property : properties) {
			String name = property.getName();
			if (name.equals("CompanyName") || name.equals("NEWCOMPANYNAME")) {
				companyName = property.getValue();
			} else if (name.equals("CompanyDBName") || name.equals("NEWDBNAME")) {
				dbName = property.getValue();
			} else if (name.equals("ServiceUnitID")) {
				// A non-numeric value throws NumberFormatException, which this method does not
				// catch.
				hostingUnitId = new Integer(property.getValue());
			} else if (name.equals("WorkstationID")) {
				// not passed on to the parameter file
			} else if (name.equals("PACKAGEFILE")) {
				packageFile = property.getValue();
			} else {
				parameterBuffer.append(name).append("=").append(property.getValue()).append(";\r\n");
			}
		}
		// The checks run in this order, so only the first missing property is reported.
		if (companyName == null) {
			logger.error("No CompanyName property");
			throw new ODataServiceException(8110);
		}
		if (dbName == null) {
			logger.error("No CompanyDBName property");
			throw new ODataServiceException(8111);
		}
		if (hostingUnitId == null) {
			logger.error("No ServiceUnitID property");
			throw new ODataServiceException(8112);
		}

		// Checks the chain ServiceUnit, then CommonDB, then DBServerInstance, failing at the first
		// null link.
		SUnit hostUnit = getBOEntityManager().find(SUnit.class, hostingUnitId);
		if (hostUnit == null) {
			logger.error("ServiceUnit " + hostingUnitId + " does not exist");
			throw new ODataServiceException(8113);
		}
		CommonDB commonDB = hostUnit.getCommonDB();
		if (commonDB == null) {
			logger.error("The CommonDB of ServiceUnit " + hostingUnitId
					+ " is empty.");
			throw new ODataServiceException(8115, hostingUnitId);
		}
		DBServerInstance dbinstance = commonDB.getDbSvrInstance();
		if (dbinstance == null) {
			logger.error("The DbServerInstance of ServiceUnit " + hostingUnitId
					+ " is empty.");
			throw new ODataServiceException(8116);
		}
		// Add installation package
		addInstallationPackage(hostUnit.getInstallationPackageRepository(), command);
		// The version check runs only for a non-empty package file, and a negative compare result
		// rejects the unit. Creation without a package skips the check.
		if (!(packageFile == null || packageFile.isEmpty())) {
			if (VersionHelper.compare(hostUnit.getInstallationPackageRepository().getVersion(),
					"882.068.06") < 0) {
				// Refer to 8.82 PL06
				logger.error("Error while creating company database; service unit version should be 8.82 PL06 or later");
				throw new ODataServiceException(8119);
			}
		}
		// The leading space separates this text from the installation package part appended just
		// before.
		command.append(" COMMAND:CreateNewCompany;PARAMETERFILE:");
		command.append(generateParameter(packageFile, companyName, dbName, dbinstance,
				parameterBuffer));
	}
	
	protected boolean needAddDBLock() {
		return true;
	}
	
	/**
	 * Needs only the database name and the ServiceUnitID, not the company name. If the storage URI
	 * is "T" and the database name is "DB1", it creates and returns "T" + File.separator + "DB1".
	 */
	protected String getLogFolder() {
		EntityManager em = getTaskEntityManager();
		Task task = em.find(Task.class, getTaskId());
		String dbName = null;
		Integer hostingUnitId = null;
		List<TaskProperty> properties = task.getTaskProperties();
		for (TaskProperty property : properties) {
			String name = property.getName();
			if (name.equals("CompanyDBName") || name.equals("NEWDBNAME")) {
				dbName = property.getValue();
			}else if (name.equals("ServiceUnitID")) {
				hostingUnitId = new Integer(property.getValue());
			}
		}
		if (dbName == null) {
			logger.error("No CompanyDBName property");
			throw new ODataServiceException(8111);
		}
		if (hostingUnitId == null) {
			logger.error("No ServiceUnitID property");
			throw new ODataServiceException(8112);
		}

		SUnit hostUnit = getBOEntityManager().find(SUnit.class, hostingUnitId);
		if (hostUnit == null) {
			logger.error("ServiceUnit " + hostingUnitId + " does not exist");
			throw new ODataServiceException(8113);
		}
		TenantsStorage storage = hostUnit.getTenantsStorage();
		if (storage == null) {
			return null;
		}else{
			String folder = storage.getUri() + File.separator + dbName; 
			SharedFolderDestination folderDest = new SharedFolderDestination();
			folderDest.setURI(folder);
			SharedFolderHandler fileHandler = null;
	        fileHandler = SharedFolderHandlerBuilder
	                .createSharedFolderHandler(folderDest);
	        try {
				// An IOException from open is only printed, and mkdirs is still called afterwards.
				fileHandler.open();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        fileHandler.mkdirs();
	        if(fileHandler != null)
	        	fileHandler.close(); 
			return folder;
		}
	}

	/**
	 * The lines come out in this order: package flag, DB_TYPE, server and credential lines, the
	 * new company and database names, and finally any pass-through properties. Any exception
	 * raised while building them is rethrown as code 8117.
	 */
	private String generateParameter(String packageFile, String companyName,
			String dbName, DBServerInstance dbinstance,
			StringBuffer otherParameters) {
		try {
			boolean fromSolutionPakcage = packageFile != null
					&& !packageFile.isEmpty();
			StringBuilder sbuilder = new StringBuilder();
			if (fromSolutionPakcage) {
				sbuilder.append("CREATE_USING_Package=True;\r\n")
						.append("PACKAGEFILE=" + packageFile + ";\r\n");
			} else {
				sbuilder.append("CREATE_USING_Package=False;\r\n");
			}
			sbuilder.append("DB_TYPE=")
					.append(getDBServerTypeInt(dbinstance.getServerType()))
					.append(";\r\n");
			// For HANA, user and password are always written. Other server types write them only
			// when the connection is not trusted.
			if (DBMServerType.HANA.getServerType().equalsIgnoreCase(
					dbinstance.getServerType()) ){
				String serverName = dbinstance.getName();
				// A server name with no colon gets ":30015" appended, so "host" becomes
				// "host:30015" and "host:1" is left as it is.
				if(serverName.indexOf(":") == -1){
					serverName = serverName + ":30015";
				}
				sbuilder.append("DB_SERVER=" +  serverName+ ";\r\n")
				.append("DB_USER=").append(dbinstance.getUserName())
				.append(";\r\n").append("DB_PASSWORD=")
				.append(dbinstance.getPassword()).append(";\r\n");
			}else{
				sbuilder.append("DB_SERVER=" + dbinstance.getName() + ";\r\n");
				if(dbinstance.getIsTrustedConnection()){
					sbuilder.append("DB_USETRUSTTED=True;\r\n");
				}else{
					sbuilder.append("DB_USETRUSTTED=False;\r\n")
					.append("DB_USER=").append(dbinstance.getUserName())
					.append(";\r\n").append("DB_PASSWORD=")
					.append(dbinstance.getPassword()).append(";\r\n");
				}
			}
			// Company DB
			sbuilder.append("NEWCOMPANYNAME=").append(companyName)
					.append(";\r\n").append("NEWDBNAME=").append(dbName)
					.append(";\r\n");
			sbuilder.append(otherParameters.toString());
			// "%" must be encoded first: "a b\r\n" becomes "a%20b%0D%0A". If "%" were replaced
			// last, every "%20" would become "%2520".
			return sbuilder.toString().replace("%", "%25").replace(" ", "%20")
					.replace("\r\n", "%0D%0A");
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "generating parameter failed::",e);
			throw new ODataServiceException(8117, new ODataServiceExceptionData(
					e.getLocalizedMessage()));
		}
	}

}
