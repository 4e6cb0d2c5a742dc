package com.sap.businessone.licenseProxy.service;

import com.sap.businessone.config.CommonConstant;
import com.sap.businessone.licenseProxy.model.CompanyInfo;
import com.sap.businessone.licenseProxy.model.Module;
import com.sap.businessone.licenseProxy.model.SBOUserInfo;
import com.sap.businessone.licenseProxy.model.ServerInfo;

import java.sql.Connection;
import java.util.List;

/**
 * Several operations come in pairs: one takes a sapden string and the other CommonConstant.DBType.
 */
public interface LicenseManager {
	/**
	 * Get a company list from target server.
	 * @param serverAddress
	 * @param sapden
	 * @return
	 */
	@Deprecated
	List<CompanyInfo> getCompanyList(String serverAddress, String sapden );
	
	List<CompanyInfo> getCompanyList(String dbAddress, int port,String sapden );
	
	/**
	 * Counterpart of the overload above, taking CommonConstant.DBType in place of sapden.
	 */
	List<CompanyInfo> getCompanyList(String dbAddress, int port, CommonConstant.DBType dbType );
	
	/**
	 * Get a company User list from target server.
	 * @param companyDB
	 * @return
	 */
	List<SBOUserInfo> getSBOUserInfoList(String companyDB);
	
	/**
	 * Based on current login user's authentication context get the company list which are visible to this user;
	 * @return a list contains {@link CompanyInfo} 
	 */
	List<CompanyInfo> getCompanyListFilteredByUser(String sboUserName);

	/**
	 * Returns a list, unlike getB1DataSource, which returns a single source for the same user.
	 */
	List<DataSource> getB1DataSourceByCompanyUser(CompanyUserInfo companyUser);
	
	/**
	 * It will try to inquiry the best way to match 
	 * @param companyUser
	 * @return
	 */
	DBCredentialStrategy getDBCredentialStrategy(CompanyUserInfo companyUser);
	
	/**
	 * Try to retrieve a DB credential based on 
	 * @param companyUser
	 * @return
	 */
	DataSource getB1DataSource(CompanyUserInfo companyUser);
	/**
	 * Get the database connection which used to execute business logic. The DB user used here must be "SYSTEM" in order to execute sp_cross_company
	 * @param companyUser 
	 * @return
	 */
	Connection getB1Connection(CompanyUserInfo companyUser);
	/**
	 * Get the DB connection
	 * @param companyUser
	 * @return
	 */
	Connection getDBConnectionByCompanyUser(CompanyUserInfo companyUser);
	
	/**
	 * Get the super DB user(SYSTEM) connection. Just in case it is needed to execute some of DB script which required data source is belong to SYSTEM
	 * @param dbAddress
	 * @param port
	 * @return super DB connection
	 */
	Connection getSuperDBConnection(String dbAddress,int port, String sapden);
	/**
	 * Counterpart of the sapden overload above, taking CommonConstant.DBType instead.
	 */
	Connection getSuperDBConnection(String dbAddress,int port, CommonConstant.DBType dbType);
	
	/**
	 * Get the super DB data source. Just in case it is needed to execute some of DB script which required data source is belong to SYSTEM
	 * @param dbAddress
	 * @param port
	 * @return super DB data source
	 */
	DataSource getSuperDBDataSource(String dbAddress,int port, String sapden);
	/**
	 * Counterpart of the sapden overload above, taking CommonConstant.DBType instead.
	 */
	DataSource getSuperDBDataSource(String dbAddress,int port, CommonConstant.DBType dbType);
	/**
	 * Get the readOnly database connection. The DB user is the one assigned with Select permission
	 * @param companyUser 
	 * @return readOnly DB connection
	 */
	Connection getReadOnlyDBConnectionByCompanyUser(CompanyUserInfo companyUser);
	
	/**
	 * Get the DB connection based on single instance mode without company DB user's password provided!<br>  
	 * Only work under certain license and certain authentication mechanism
	 * @param dbAddress
	 * @param sapden
	 * @param superUser
	 * @param superPassword
	 * @param port
	 * @return
	 */
	DataSource getB1DataSourceBySiteUser(String dbAddress, String sapden, String superUser, String superPassword, int port);
	/**
	 * Counterpart of the sapden overload above, taking CommonConstant.DBType instead.
	 */
	DataSource getB1DataSourceBySiteUser(String dbAddress, CommonConstant.DBType dbType, String superUser, String superPassword, int port);
	
	List<ServerInfo> getConfigedServerList();

	boolean authSiteUser(String sapden, String password);

	 boolean authAdminCredential(String dbUser, String DbPassword);
	 
	 /**
	  * Takes the port as text and the user's details as separate strings; the overload below takes
	  * them bundled in CompanyUserInfo.
	  */
	 @Deprecated
	 boolean authCompanyUser(String dbAddress,String port,String SAPDEN,String dbUser,String DbPassword);
	 
	 boolean authCompanyUser(CompanyUserInfo companyUser);

	 String getVersion();
	 
	 boolean isRegistered(AppServerInfo server);
	 					
	 /**
	  * Returns a String, whereas unregisterAppServer and isRegistered report a boolean.
	  */
	 String registerAppServer(AppServerInfo server);
	 
	 boolean unregisterAppServer(AppServerInfo server);
	 
	 List<Module> getUserLicensdModule(String sapden,String userName);

	 
	 /**
	  * Nested in an interface, so it is implicitly public and static.
	  */
	 public enum Components {
		XS_Engine,
		B1H_Client
	}
}
