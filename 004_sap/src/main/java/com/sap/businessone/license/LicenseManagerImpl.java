/*
 * Serves license-manager requests by opening a fresh license service connection for each call,
 * using it once and disconnecting it. getLicenseService builds the adapter and runs the handshake
 * on a separate thread, so a slow or unreachable server fails after the configured timeout. Each
 * public method then calls one service operation, logs any failure and rethrows it as
 * LicenseManagerException, and releases the CORBA connection in finally. Database credentials
 * returned by the service are wrapped in a B1DataSource using the SQL Server JDBC driver, with the
 * database type string mapped to an enum by getDbType.
 */
package com.sap.businessone.license;

import com.sap.businessone.config.SystemConfig;
import com.sap.businessone.license.api.CompanyInfoGroup;
import com.sap.businessone.license.api.DataSource;
import com.sap.businessone.license.api.Enums;
import com.sap.businessone.license.api.LicenseManager;
import com.sap.businessone.license.api.LicenseManagerException;
import com.sap.businessone.license.api.ServerInfoGroup;
import com.sap.businessone.license.to.ModuleList;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LicenseManagerImpl extends LicenseManager {
	private static final Log logger = LogFactory.getLogger("LicenseGateway");

	private String licenseAddr = "";
	private int licensePort = 30000;
	/**
	 * Connection timeout in seconds, read once from SystemConfig when the manager is built.
	 */
	private int timeout;
	private final String SQL_SERVER_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	public LicenseManagerImpl(String licenseAddr, int licensePort) {
		this.licenseAddr = licenseAddr;
		this.licensePort = licensePort;
		timeout = SystemConfig.getLicenseConnTimeout();
	}

	/**
	 * Runs connect-and-handshake in a single-thread executor and waits at most timeout seconds; a
	 * config value of 10 waits 10000 ms before throwing TimeoutException. Exceptions thrown inside
	 * the task surface as ExecutionException. shutdownNow in finally interrupts the worker if it
	 * is still running and ends the executor's thread on every path.
	 */
	private LicenseService getLicenseService()
			throws InterruptedException, ExecutionException,
			TimeoutException {
		final LicenseServerInfo info = new LicenseServerInfo(licenseAddr,
				licensePort);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			FutureTask<LicenseService> future = new FutureTask<LicenseService>(
					new Callable<LicenseService>() {
						@Override
						public LicenseService call() {
							LicenseServerAdapter adapter = new LicenseServerAdapter(
									info);
							LicenseService service = adapter
									.getLicenseService();
							service.handShake();
							return service;
						}

					});
			executor.execute(future);
			return future.get(timeout * 1000, TimeUnit.MILLISECONDS);
		} finally {
			if (executor != null)
				executor.shutdownNow();
		}
	}

	/**
	 * Reports success as a non-null data source with both user name and password present. Any
	 * failure is logged and yields false instead of an exception, and port 0 selects the default
	 * SQL Server port.
	 */
	@Override
	public boolean authCompanyUser(String serverName, String dbType,
			String user, String password, String companyName)
			throws LicenseManagerException {
		DataSource ds = null;
		try {
			ds = getB1DataSourceByCompanyUser(serverName, dbType,
					user, password, companyName, 0);
		} catch (Exception e) {
			logger.warn("Error when auth company user:" + e.getMessage());
		}

		if (ds != null && ds.getUserName() != null && ds.getPassword() != null)
			return true;
		else
			return false;
	}

	@Override
	public List<ModuleList.Module> getUserLicensdModule(String user, String installNo) {
		LicenseService service = null;
		try {
			service = getLicenseService();
			List<ModuleList.Module> modules = service.getUserLicensedModules(user,
					installNo);
			return modules;
		} catch (Throwable e) {
			logger.error(e.getMessage());
			throw new LicenseManagerException(e);
		} finally {
			// The service's adapter owns the ORB, so disconnecting it here releases the connection
			// whether the call succeeded or failed.
			if (service != null)
				service.getAdapter().disconnect();
		}
	}

	@Override
	public boolean authSiteUser(String siteUser, String password)
			throws LicenseManagerException {
		assert siteUser != null;
		assert password != null;

		LicenseService service = null;
		try {
			logger.info("start authSiteUser with name=" + siteUser);
			service = getLicenseService();

			return service.authenticateSiteUser(siteUser, password);
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new LicenseManagerException(e);
		} finally {
			if (service != null)
				service.getAdapter().disconnect();
		}
	}

	@Override
	public DataSource getB1DataSourceByCompanyUser(String serverName,
			String dbType, String companyUser, String password,
			String companyDbName, int port) throws LicenseManagerException {
		assert password != null;
		LicenseService service = null;
		try {
			logger.info("start getB1DataSourceByCompanyUser with companyUser="
					+ companyUser + " companyName=" + companyDbName);
			service = getLicenseService();
			CompanyCredential cc  = service.getCompanyDbCredentials(getDbType(dbType), serverName,
					companyDbName, companyUser, password);
			// A port of zero or less becomes 1433. The returned source pairs the service's
			// database user and password with the given server and company database.
			B1DataSource ds = new B1DataSource(SQL_SERVER_DRIVER, serverName,port <= 0 ? 1433 : port, cc.getUserName(), cc
					.getPassword(), companyDbName);
			return ds;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new LicenseManagerException(e);
		} finally {
			if (service != null)
				service.getAdapter().disconnect();
		}
	}

	@Override
	public DataSource getB1DataSourceBySiteUser(String serverName, String dbType,
			String siteUser, String password, String companyDbName,int port)
			throws LicenseManagerException {
		assert siteUser != null;
		assert password != null;
		LicenseService service = null;
		try {
			logger.info("start getB1DataSourceBySiteUser with siteUser="
					+ siteUser + " companyName=" + companyDbName);
			service = getLicenseService();
			// Credentials are looked up from the site user alone, so companyDbName only names the
			// database in the returned source.
			CompanyCredential cc = service.getDBCredentialsBySiteUser(getDbType(dbType), serverName,
					siteUser, password);
			B1DataSource ds = new B1DataSource(SQL_SERVER_DRIVER, serverName,port <= 0 ? 1433 : port, cc.getUserName(), cc
					.getPassword(), companyDbName);
			return ds;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new LicenseManagerException(e);
		} finally {
			if (service != null)
				service.getAdapter().disconnect();
		}
	}

	@Override
	public CompanyInfoGroup getCompanyList(String serverName, String dbType)
			throws LicenseManagerException {
		LicenseService service = null;
		try {
			logger.debug("start getCompanyList");
			service = getLicenseService();
			CompanyInfoGroup compInfo = service.getListOfCompanies(getDbType(dbType), 
					serverName, false);
			if (logger.isDebugEnabled()) {
				logger.debug("companyList: " + compInfo.toString());
			}
			return compInfo;

		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new LicenseManagerException(e);
		} finally {
			if (service != null)
				service.getAdapter().disconnect();
		}

	}

	@Override
	public ServerInfoGroup getConfigedServerList()
			throws LicenseManagerException {
		LicenseService service = null;
		try {
			logger.debug("start getConfigedServerList");
			service = getLicenseService();
			ServerInfoGroup serverInfo = service
					.getListOfConfigedServer();
			if (logger.isDebugEnabled()) {
				logger.debug("serverList: " + serverInfo.toString());
			}
			return serverInfo;

		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new LicenseManagerException(e);
		} finally {
			if (service != null)
				service.getAdapter().disconnect();
		}

	}

	/**
	 * Null or empty input defaults to MSSQL_2005. Otherwise the string must equal an enum name
	 * ignoring case: "hanadb" gives HANADB, while "oracle" throws LicenseManagerException, which
	 * callers wrap again.
	 */
	private Enums.SERVER_TYPE getDbType(String dbTypeStr) throws SQLException {
		if (dbTypeStr == null || "".equals(dbTypeStr)) {
			return Enums.SERVER_TYPE.MSSQL_2005;
		} else {
			Enums.SERVER_TYPE dbType = null;
			if (dbTypeStr.equalsIgnoreCase(Enums.SERVER_TYPE.MSSQL_2005.name())) {
				dbType = Enums.SERVER_TYPE.MSSQL_2005;
			}
			if (dbTypeStr.equalsIgnoreCase(Enums.SERVER_TYPE.MSSQL_2008.name())) {
				dbType = Enums.SERVER_TYPE.MSSQL_2008;
			}
			if (dbTypeStr.equalsIgnoreCase(Enums.SERVER_TYPE.MSSQL_2012.name())) {
				dbType = Enums.SERVER_TYPE.MSSQL_2012;
			}
			if (dbTypeStr.equalsIgnoreCase(Enums.SERVER_TYPE.HANADB.name())) {
				dbType = Enums.SERVER_TYPE.HANADB;
			}
			if (dbType == null) {
				throw new LicenseManagerException(
						"Unsupported database type:" + dbTypeStr);
			}
			return dbType;
		}

	}
}
