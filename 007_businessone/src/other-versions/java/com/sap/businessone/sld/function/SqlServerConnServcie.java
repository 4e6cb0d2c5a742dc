/*
 * Terminates the server sessions of one login on a company database's server instance. It connects
 * to the master database with the instance's stored settings, lists matching process ids from
 * sys.sysprocesses, and executes a Kill for each. Any failure becomes ODataServiceException 2301,
 * carrying the company name and the exception text. The finally block closes the result set,
 * statement and connection, ignoring errors from each close.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.dbconnection.ExternalDBConnection;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.IExtenalDBService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Service;

@Service("SqlServerConnServcie")
public class SqlServerConnServcie implements IExtenalDBService{

	@Override
	public void killSession(CompanyDB companyDB, String LoginName) {
		DBServerInstance dbServer = companyDB.getDbSvrInstance();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
            ExternalDBConnection edbc = new ExternalDBConnection(dbServer.getName(), "master", dbServer.getUserName(), dbServer.getPassword());
            // Trusted instances connect through connectTrustedDB; otherwise the stored user name
            // and password are used.
            if(dbServer.getIsTrustedConnection()){
                conn = edbc.connectTrustedDB();
            }else{
                conn = edbc.connectDB();
            }
            ps = conn.prepareStatement("SELECT p.loginame, p.program_name, p.spid FROM sys.sysprocesses p WHERE p.loginame = ? ");
            // The login name is bound as a parameter, so it is not spliced into the query text.
            ps.setNString(1,  LoginName);  
            rs = ps.executeQuery();
            while (rs.next()) {
                // Each spid read from column 3 is concatenated into a Kill statement and executed
                // while the query result is still being read.
                Integer spid = rs.getInt(3);
                ps = conn.prepareStatement("Kill " + spid);
                ps.execute();
            }
		} catch (Exception e) {
			throw new ODataServiceException(2301, "", new Object[]{companyDB.getName(), e.toString()});
		} finally {
            if (null != rs){
				try {
					rs.close();
				} catch (SQLException e) {
					//ignore
				}
			}
			if (null != ps){
				try {
					ps.close();
				} catch (SQLException e) {
					//ignore
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					//ignore
				}
			}
        }
		
	}
	
}
