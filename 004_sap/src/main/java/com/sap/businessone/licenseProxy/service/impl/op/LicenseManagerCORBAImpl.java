/*
 * Adapts a license server client library to the licenseProxy service contract. Each supported call
 * reads host and port from the context's license server info, opens a new library client, and
 * copies the returned transfer objects into the service's own model types. Database type strings
 * are rewritten both ways: an MSSQL-prefixed value gains an underscore after its fifth character
 * going out and loses every underscore coming back. Library failures are mostly logged and turned
 * into false, null or empty lists; the module lookup instead rethrows. Overloads taking a DBType
 * or a CompanyUserInfo delegate to the string-based methods, and many operations throw
 * UnsupportedOperationException.
 */
package com.sap.businessone.licenseProxy.service.impl.op;

import com.sap.businessone.config.CommonConstant;
import com.sap.businessone.license.LicenseManagerImpl;
import com.sap.businessone.license.LicenseManagerVersionFilterImpl;
import com.sap.businessone.license.api.CompanyInfoGroup;
import com.sap.businessone.license.api.LicenseManager;
import com.sap.businessone.license.api.LicenseManagerException;
import com.sap.businessone.license.api.ServerInfoGroup;
import com.sap.businessone.license.to.ModuleList;
import com.sap.businessone.licenseProxy.model.CompanyInfo;
import com.sap.businessone.licenseProxy.model.Module;
import com.sap.businessone.licenseProxy.model.SBOUserInfo;
import com.sap.businessone.licenseProxy.model.ServerInfo;
import com.sap.businessone.licenseProxy.service.AppServerInfo;
import com.sap.businessone.licenseProxy.service.CompanyUserInfo;
import com.sap.businessone.licenseProxy.service.Context;
import com.sap.businessone.licenseProxy.service.DBCredentialStrategy;
import com.sap.businessone.licenseProxy.service.DataSource;
import com.sap.businessone.licenseProxy.service.impl.AbstractLicenseManagerImpl;
import com.sap.businessone.licenseProxy.service.impl.B1DataSource;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.Assert;
import com.sap.businessone.util.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LicenseManagerCORBAImpl extends  AbstractLicenseManagerImpl {
	protected static final Log logger = LogFactory.getLogger(LicenseManagerCORBAImpl.class);
	
	/**
	 * Stores the context in the inherited field; every supported method reads the license server
	 * host and port from it on each call, so it must not be null.
	 */
	public LicenseManagerCORBAImpl(Context context){
		this.context = context;
		if(logger.isDebugEnabled()){
			logger.debug("init the implementation of v8.82 on: " + context.getLicenseServerInfo());
		}
	}
	
	/**
	 * The version comes from the context's license server info, not from a constant of this class.
	 */
	public String getVersion() {
		return context.getLicenseServerInfo().getVersion();
	}

	/**
	 * A null company group yields a new, modifiable empty list, but a LicenseManagerException
	 * yields Collections.emptyList(), which rejects additions. Callers must not assume they can
	 * modify the result.
	 */
	@Override
	public List<CompanyInfo> getCompanyList(String serverName, String dbType) {
		List<CompanyInfo> result = new ArrayList<CompanyInfo>();
		try{
			LicenseManagerImpl lm = new LicenseManagerImpl(context.getLicenseServerInfo().getHostName(),context.getLicenseServerInfo().getPort());
			CompanyInfoGroup compGroup = lm.getCompanyList(serverName, translateDBTypeTo882Value(dbType));
			if(compGroup == null){
				return result;
			}else{
				// Only dbName, localization, name and version are carried over to each
				// CompanyInfo.
				for(com.sap.businessone.license.api.CompanyInfoGroup.CompanyInfo compFromLicenseServer : compGroup.getCompanies()){
					CompanyInfo comp = new CompanyInfo();
					
					comp.setDbName(compFromLicenseServer.getDbName());
					comp.setLocalization(compFromLicenseServer.getLocalization());
					comp.setName(compFromLicenseServer.getName());
					comp.setVersion(compFromLicenseServer.getVersion());
					result.add(comp);
				}
			}
		}catch(LicenseManagerException e){
			logger.error(e.getMessage(), e);
			result = Collections.emptyList();
		}
		
		return result;
	}
	
	/**
	 * Joins host and port into one server name, e.g. "db1" and 30015 become "db1:30015". The
	 * assertion stops a null name from turning into "null:30015".
	 */
	@Override
	public List<CompanyInfo> getCompanyList(String serverName, int serverPort, String dbType) {
		Assert.notNull(serverName);
		return getCompanyList(serverName + ":" + serverPort, dbType);
	}
	
	/**
	 * Returns null both when the library finds no data source and when it throws. The fifth
	 * argument of the library call is passed as null.
	 */
	@Override
	public DataSource getB1DataSourceBySiteUser(String serverName, String dbType, String siteUser, String password, int port) {
		B1DataSource ds = null;
		com.sap.businessone.license.api.DataSource dsFor882 = null;
		try {
			dsFor882 = LicenseManager.getLicenseManagerVersionFilter(context.getLicenseServerInfo().getHostName(),context.getLicenseServerInfo().getPort()).getB1DataSourceBySiteUser(serverName, translateDBTypeTo882Value(dbType), siteUser, password, null, port);
			if(dsFor882 == null){
				return null;
			}
			
			// The B1DataSource is built with the caller's untranslated dbType, not with the value
			// sent to the library.
			ds = new B1DataSource(dbType);
			ds.setHost(dsFor882.getHost());
			ds.setPassword(dsFor882.getPassword());
			ds.setPort(dsFor882.getPort());
			ds.setSchema(dsFor882.getSchema());
			ds.setUserName(dsFor882.getUserName());
		} catch (LicenseManagerException e) {
			logger.error(e.getMessage(),e);
		}
		
		return ds;
	}

	/**
	 * get server list with company attached
	 */
	public List<ServerInfo> getConfigedServerListWithCompanies() {
		// Issues one getCompanyList call per configured server. Server dbTypes have already been
		// translated back, so getCompanyList translates them out again: "MSSQL_2016" becomes
		// "MSSQL2016" in the list, then "MSSQL_2016" for the library call.
		try {
			List<ServerInfo> servers = getConfigedServerList();
			for(ServerInfo srvInfo : servers){
				srvInfo.AddCompany(getCompanyList(srvInfo.getServerName(), srvInfo.getDbType()));
			}
			
			return servers;
		} catch (LicenseManagerException e) {
			logger.error(e.getMessage(), e);
		}
		
		// Reached only when the try block ends in a LicenseManagerException.
		return Collections.emptyList();
	}


	/**
	 * Get Server/DBType which registered in B1 system landscape
	 */
	public List<ServerInfo> getConfigedServerList() {
		// Servers are read through getLicenseManager rather than the version filter used by the
		// data source and module lookups.
		List<ServerInfo> regServerList = new ArrayList<ServerInfo>();
		
		try {
			ServerInfoGroup serversGroup = LicenseManager.getLicenseManager(context.getLicenseServerInfo().getHostName(),context.getLicenseServerInfo().getPort()).getConfigedServerList();
			if(null == serversGroup){
				logger.debug("There is NO server registered!");
				return regServerList;
			}
			
			ServerInfo sInfo = null;
			for(ServerInfoGroup.ServerInfo info : serversGroup.getServers()){
				sInfo = new ServerInfo();
				// The library's dbType is translated back to the form without underscores, and the
				// library host name becomes the server name.
				sInfo.setDbType(translateDBTypeFrom882Value(info.getDbType()));
				sInfo.setServerName(info.getHostName());
				
				regServerList.add(sInfo);
			}
		} catch (LicenseManagerException e) {
			// As in getCompanyList, the error path returns an unmodifiable list while the
			// empty-group path returns a modifiable one.
			regServerList = Collections.emptyList();
			logger.error(e.getMessage(), e);
		}
		
		return regServerList;
	}
	
	/**
	 * auth b1 admin user with password
	 * @return true if admin login succeeded
	 */
	public boolean authAdminCredential(String userName, String password) {
		// These checks run before authSiteUser's own checks, which only reject an empty user or a
		// null password.
		Assert.hasLength(userName, "User name should not be NULL");
		Assert.hasLength(password, "User password should not be NULL");
		
		return authSiteUser(userName, password);
	}
	
	
	@Override
	public boolean authSiteUser(String siteUser, String password){
		
		// The password is logged only as "null" or a mask, never as its value.
		if(StringUtil.isEmpty(siteUser) || password == null){
			logger.error("illegal parameters: siteUser=" + siteUser + ", password=" + (password == null ? "null" : "******"));
			return false;
		}
		
		try {
			// Any LicenseManagerException becomes false, so callers cannot tell a rejected login
			// from a failed server call.
			return LicenseManager.getLicenseManager(context.getLicenseServerInfo().getHostName(),context.getLicenseServerInfo().getPort()).authSiteUser(siteUser, password);
		} catch (LicenseManagerException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}
	
	
	@Override
	public boolean authCompanyUser(String serverName, String dbType, String user, String password, String companyName) {
		// All five arguments must be present; an empty password string still passes because only
		// null is rejected.
		if(StringUtil.isEmpty(serverName) || StringUtil.isEmpty(dbType) || StringUtil.isEmpty(user) || StringUtil.isEmpty(companyName) || password == null){
			logger.error("illegal parameters with Null values");
			return false;
		}
		
		try {
			// The version filter client is created directly here, and the library receives a new
			// String copy of the password.
			LicenseManager lm = new LicenseManagerVersionFilterImpl(context.getLicenseServerInfo().getHostName(),context.getLicenseServerInfo().getPort());
			return lm.authCompanyUser(serverName, translateDBTypeTo882Value(dbType), user, new String(password), companyName);
		} catch (LicenseManagerException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}
	
	@Override
	public List<Module> getUserLicensdModule(String user, String installNo) {
		// This initial list is replaced by the library result, which may be null.
		List<ModuleList.Module> modules = new ArrayList<ModuleList.Module>();
		List<Module> result = new ArrayList<Module>();
		
		try {
			modules = LicenseManager.getLicenseManagerVersionFilter(context.getLicenseServerInfo().getHostName(),context.getLicenseServerInfo().getPort()).getUserLicensdModule(user, installNo);
			if(modules == null){
				return result;
			}else{
				Module mod = null;
				for(ModuleList.Module m : modules){
					mod = new Module();
					
					mod.setDbType(m.getDbType());
					mod.setInstallNo(m.getInstallNo());
					mod.setKeyDesc(m.getKeyDesc());
					mod.setKeyType(m.getKeyType());
					mod.setReferingCount(m.getReferingCount());
					// Each library module's six fields are copied one to one, including the
					// licensed-module bitmask.
					mod.setBitmaskOfLicensedModules(m.getBitmaskOfLicensedModules());
					
					result.add(mod);
				}
			}
		} catch (LicenseManagerException e) {
			throw new com.sap.businessone.licenseProxy.service.LicenseManagerException(e);
		}
		
		return result;
	}
	
	/**
	 * Inserts an underscore after the first five characters, the length of the name "MSSQL". For
	 * example, "MSSQL2016" becomes "MSSQL_2016", and "MSSQL" alone becomes "MSSQL_". Other values
	 * pass through unchanged, and empty input gives null.
	 */
	private String translateDBTypeTo882Value(String dbTypeInSLD){
		if(StringUtil.isEmpty(dbTypeInSLD)){
			return null;
		}
		
		if(dbTypeInSLD.startsWith(CommonConstant.ServerType.MSSQL.name())){
			return dbTypeInSLD.substring(0, 5) + "_" + dbTypeInSLD.substring(5);
		}else{
			return dbTypeInSLD;
		}
	}
	
	/**
	 * Inverse of translateDBTypeTo882Value for MSSQL-prefixed values: every underscore is removed,
	 * so "MSSQL_2016" becomes "MSSQL2016". Other values pass through, and empty input gives null.
	 */
	private String translateDBTypeFrom882Value(String dbTypeIn882){
		if(StringUtil.isEmpty(dbTypeIn882)){
			return null;
		}
		
		if(dbTypeIn882.startsWith(CommonConstant.ServerType.MSSQL.name())){
			return dbTypeIn882.replace("_", "");
		}else{
			return dbTypeIn882;
		}
	}

	/**
	 * This and the following operations that throw UnsupportedOperationException do no work before
	 * throwing.
	 */
	public DataSource getDataSourceByCompanyUser(String serverName, int port, String dbType, String userName, String companyDB) {
		throw new UnsupportedOperationException("get DB datasource by company user is not supported in B1 882 implementation");
	}
	
	@Override
	public DataSource getSuperDBDataSource(String serverName, int port, String dbType) {
		throw new UnsupportedOperationException("get super DB datasource  is not supported in B1 882 implementation");
	}
	
	@Override
	public Connection getSuperDBConnection(String serverName, int port, String dbType) {
		throw new UnsupportedOperationException("get super DB connection  is not supported in B1 882 implementation");
	}

	@Override
	public List<CompanyInfo> getCompanyListFilteredByUser(String userId) {
		throw new UnsupportedOperationException("get DB connection by company user is not supported in B1 882 implementation");
	}

	@Override
	public List<SBOUserInfo> getSBOUserInfoList(String logonUserId) {
		throw new UnsupportedOperationException("get login user info  is not supported in B1 882 implementation");
	}

	@Override
	public List<DataSource> getB1DataSourceByCompanyUser(CompanyUserInfo cmpUserInfo) {
		throw new UnsupportedOperationException("get datasource by company user  is not supported in B1 882 implementation");
	}

	@Override
	public Connection getDBConnectionByCompanyUser(CompanyUserInfo cmpUserInfo) {
		throw new UnsupportedOperationException("get DB connection by company user is not supported in B1 882 implementation");
	}

	@Override
	public Connection getReadOnlyDBConnectionByCompanyUser(
			CompanyUserInfo cmpUserInfo) {
		throw new UnsupportedOperationException("get DB connection by company user is not supported in B1 882 implementation");
	}

	@Override
	public boolean isRegistered(AppServerInfo appServerInfo) {
		throw new UnsupportedOperationException("Register App server in SLD is not supported in B1 882 implementation");
	}

	@Override
	public String registerAppServer(AppServerInfo appServerInfo) {
		throw new UnsupportedOperationException("Register App server in SLD is not supported in B1 882 implementation");
	}

	@Override
	public boolean unregisterAppServer(AppServerInfo appServerInfo) {
		throw new UnsupportedOperationException("Unregister App server in SLD is not supported in B1 882 implementation");
	}

	/**
	 * Rebuilds the "address:port" server name and passes the schema name as the company name. A
	 * null cmpUserInfo fails here, before any parameter check.
	 */
	@Override
	public boolean authCompanyUser(CompanyUserInfo cmpUserInfo) {
		return authCompanyUser(cmpUserInfo.getServerAddress()+":"+cmpUserInfo.getServerPort(), cmpUserInfo.getDbType(), 
				cmpUserInfo.getUserName(), cmpUserInfo.getUserPassword(), cmpUserInfo.getSchemaName());
	}

	/**
	 * Each DBType overload uses the constant's name() with the string variant, so it follows that
	 * variant's behaviour. The super DB overloads below therefore also throw
	 * UnsupportedOperationException.
	 */
	@Override
	public List<CompanyInfo> getCompanyList(String serverName, int port, CommonConstant.DBType dbType) {
		return getCompanyList(serverName, port, dbType.name());
	}

	@Override
	public Connection getSuperDBConnection(String serverName, int port, CommonConstant.DBType dbType) {
		return getSuperDBConnection(serverName, port, dbType.name());
	}

	@Override
	public DataSource getSuperDBDataSource(String serverName, int port, CommonConstant.DBType dbType) {
		return getSuperDBDataSource(serverName, port, dbType.name());
	}

	/**
	 * Port is passed through unchanged; the database type reaches the library after MSSQL
	 * translation of its name().
	 */
	@Override
	public DataSource getB1DataSourceBySiteUser(String serverName, CommonConstant.DBType dbType, String siteUser, String password, int port) {
		return getB1DataSourceBySiteUser(serverName, dbType.name(), siteUser, password, port);
	}
	
	/**
	 * B1 data source and connection lookups by company user are likewise unsupported and always
	 * throw.
	 */
	@Override
	public DataSource getB1DataSource(CompanyUserInfo cmpUserInfo) {
		throw new UnsupportedOperationException("This method is not supported in B1 882 implementation");
	}

	@Override
	public Connection getB1Connection(CompanyUserInfo cmpUserInfo) {
		throw new UnsupportedOperationException("This method is not supported in B1 882 implementation");
	}

	/**
	 * Credential strategy lookup is also unsupported, completing the set of operations this
	 * implementation rejects.
	 */
	@Override
	public DBCredentialStrategy getDBCredentialStrategy(CompanyUserInfo cmpUserInfo) {
		throw new UnsupportedOperationException("Retrieving DBCredentialStrategy for company user is not supported in B1 882 implementation");
	}

}
