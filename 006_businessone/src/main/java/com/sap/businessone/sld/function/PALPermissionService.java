/*
 * Grants PAL permissions on a registered database server through an OData POST action.
 * enablePALPermission validates the instance name and looks up the server. assignPALPermissions
 * then opens one SYSTEM connection with auto-commit off, checks that AFL is installed, gathers the
 * database users and passes them to PALPermissionHandler in a single transaction. The users are
 * the server's registration user plus every credential of every company database on that server,
 * kept in a set so each name is passed once. The transaction commits only when the handler reports
 * success; any failure rolls back, and the connection is always closed.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.CompanyDBCredentialDAOImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBDaoImpl;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyDBCredential;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.JDBCUtils;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.StringUtils;

import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service
public class PALPermissionService {

	private static Logger logger = LoggerFactory.getLogger(PALPermissionService.class);

	@Autowired
	private PALPermissionHandler palHandler;
	@Autowired
	private DBServerInstanceDaoImpl dbserverDAO;
	@Autowired
	private CompanyDBCredentialDAOImpl comDBCredDao;
	@Autowired
	private CompanyDBDaoImpl companyDBDao;
	
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "EnablePALPermission", parameters = { "DBInstance" })
	public void enablePALPermission(String serverName) {
		// A null or empty name is rejected before the DAO is queried.
		if(StringUtils.isEmpty(serverName)) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound, "DB instance is missing");
		}
		
		DBServerInstance dbServer = dbserverDAO.get(serverName);
		if (dbServer == null) {
			throw new ODataServiceException(ErrorConstant.DBInstanceNotExists, new Object[]{"",serverName});
		}
		
		// An ODataServiceException from the assignment, such as the AFL check, is logged and
		// passed on unchanged; any other failure is turned into an ODataServiceException that
		// carries the server name.
		try {
			assignPALPermissions(dbServer);
		} catch (ODataServiceException e) {
			logger.error(LogUtils.getCurMethod()+"Failure on PAL permsision assignment for DB instance "+serverName+"::", e);
			throw e;
		} catch (Exception e) {
			throw new ODataServiceException(ErrorConstant.DBInstanceNotExists, new Object[]{"",serverName});
		}
	}

	private void assignPALPermissions(DBServerInstance dbServer) {
		Connection dbConn = null;
		try {
			dbConn = DBConnectionFactory.createConnection(dbServer, "SYSTEM", -1);
			// With auto-commit off, the grants for all collected users are committed together or
			// undone together by the rollback below.
			dbConn.setAutoCommit(false);
			
			if(!palHandler.isAFLInstalled(dbConn)) {
				logger.warn("AFL is not installed; ignore PAL permission assignment");
				throw new ODataServiceException(ErrorConstant.AFLNotInstalled, "", dbServer.getName());
			}
			
			//get company user list on server
			Set<String> userList = new HashSet<>();
			String DBUserName4Registration = dbServer.getUserName();
			if(logger.isDebugEnabled())
				logger.debug("The DB user used when registering into SLD is: "+DBUserName4Registration);
			// Putting the registration user in the set first means it gets permissions even when
			// the server has no companies or no credentials.
			userList.add(DBUserName4Registration);
			
			List<CompanyDB> companyDBList=companyDBDao.companiesOnDB(dbServer);
			if(companyDBList==null){
				logger.info("There is NO company for "+dbServer.getName());
			}
				
			if(companyDBList != null){
				for(CompanyDB comDB : companyDBList){
					List<CompanyDBCredential> comDBCredList = comDBCredDao.credentialsOfCompany(comDB, null);
					
					// A company with no credentials is skipped with a warning, and the run goes
					// on.
					if (comDBCredList == null || comDBCredList.isEmpty()) {
						logger.warn(String.format("There is No DB credential for company DB[ id: %s, name: %s]",comDB.getId(), comDB.getName()));
						continue;
					}
					
					for (CompanyDBCredential comCred : comDBCredList) {
						userList.add(comCred.getUsername());
					}
				}
			} 
		
			// A false return counts as failure and goes through the same rollback path as an
			// exception.
			if (!palHandler.assignPALPermissions(dbConn, userList)) {
				throw new IllegalStateException("PAL permission assignment failed");
			}
		
			dbConn.commit();
		} catch (Exception e) {
			JDBCUtils.rollback(dbConn);
			logger.error(LogUtils.getCurMethod() + "transaction failed::", e);
			// An ODataServiceException keeps its error code for the caller; other exceptions are
			// wrapped in an unchecked RuntimeException.
			if (e instanceof ODataServiceException) {
				throw (ODataServiceException) e;
			}
			throw new RuntimeException(e);
		} finally {
			JDBCUtils.close(dbConn);
		}
	}

}
