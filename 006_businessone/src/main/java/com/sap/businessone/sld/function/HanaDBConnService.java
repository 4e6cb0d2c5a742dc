/*
 * Disconnects every open HANA session of a given database login on the server instance that hosts
 * the company database. It queries M_CONNECTIONS for that login's connection ids and issues ALTER
 * SYSTEM DISCONNECT SESSION for each one. The finally block then closes the result set, statement
 * and connection.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.IExtenalDBService;
import com.sap.businessone.sld.utils.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HanaDBConnService implements IExtenalDBService{

	private static final Logger logger = LoggerFactory.getLogger(HanaDBConnService.class);
	
	@Override
	public void killSession( CompanyDB companyDB, String LoginName){
		DBServerInstance dbServer = companyDB.getDbSvrInstance();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			conn = DBConnectionFactory.createConnection(dbServer, null, 0);
			ps = conn.prepareStatement("SELECT CONNECTION_ID FROM M_CONNECTIONS WHERE USER_NAME=?");
			ps.setNString(1, LoginName);
			rs = ps.executeQuery();
			// Each returned connection id gets its own disconnect statement. The id is an int read
			// from the database and is concatenated into the SQL text.
			while (rs.next()){
				Integer connId=rs.getInt(1);
				ps = conn.prepareStatement("ALTER SYSTEM DISCONNECT SESSION "+connId);
				ps.execute();
			}
		}catch(Exception e){
			// Any failure, from connecting through disconnecting, is reported as error 2301
			// carrying the company name.
			throw new ODataServiceException(2301,new Object[]{companyDB.getName()});
		}finally{
			// Close errors are only logged, so each remaining resource still gets its close
			// attempt and the outcome of the try block is kept.
			if(null!=rs){
				try {
					rs.close();
				} catch (SQLException e) {
					logger.error(LogUtils.getCurMethod() + "resultSet close failed::", e);
				}
			}
			if (null != ps) {
				try {
					ps.close();
				} catch (SQLException e) {
					logger.error(LogUtils.getCurMethod() +"statement close failed::", e);
				}
			}
			if(conn!=null){
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error(LogUtils.getCurMethod() +"disconnect failed::", e);
				}
			}
		}
	}
}
