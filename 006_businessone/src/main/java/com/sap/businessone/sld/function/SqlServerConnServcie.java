/*
 * Ends every SQL Server session opened under a given login on the server that hosts a company
 * database. It connects to that server's master database, using trusted or login-based
 * authentication as set on the DBServerInstance, reads the matching process IDs from
 * sys.sysprocesses and issues KILL for each one. Any failure is reported as code 2301 with the
 * company name. The result set, statement and connection are closed afterwards, and errors while
 * closing are only logged.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.dbconnection.ExternalDBConnection;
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
import org.springframework.stereotype.Service;

@Service("SqlServerConnServcie")
public class SqlServerConnServcie implements IExtenalDBService {

  private static final Logger logger = LoggerFactory.getLogger(SqlServerConnServcie.class);

  @Override
  public void killSession(CompanyDB companyDB, String LoginName) {

    DBServerInstance dbServer = companyDB.getDbSvrInstance();

    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ExternalDBConnection edbc = new ExternalDBConnection(dbServer.getName(), "master",
          dbServer.getUserName(), dbServer.getPassword());

      // The flag on the server instance selects trusted (integrated) authentication; otherwise the
      // stored user name and password are used.
      if (dbServer.getIsTrustedConnection()) {
        conn = edbc.connectTrustedDB();
      } else {
        conn = edbc.connectDB();
      }
      ps = conn.prepareStatement(
          "SELECT p.loginame, p.program_name, p.spid FROM sys.sysprocesses p WHERE p.loginame = ? ");
      // The login name is bound as a parameter instead of being written into the query text.
      ps.setNString(1, LoginName);
      rs = ps.executeQuery();

      while (rs.next()) {
        // Column 3 is spid; each one gets its own KILL statement while the result set is still
        // being read.
        Integer spid = rs.getInt(3);
        ps = conn.prepareStatement("Kill " + spid);
        ps.execute();
      }

    } catch (Exception e) {
      // The cause is not passed on; callers only get code 2301 with the company name.
      throw new ODataServiceException(2301,
          companyDB.getName());
    } finally {
      // Resources are closed in reverse order of opening, and each close failure is caught and
      // logged so the remaining closes still run.
      if (null != rs) {
        try {
          rs.close();
        } catch (SQLException e) {
          logger.warn(LogUtils.getCurMethod() + "result set close error::", e);
        }
      }
      if (null != ps) {
        try {
          ps.close();
        } catch (SQLException e) {
          logger.warn(LogUtils.getCurMethod() + "statement close error::", e);
        }
      }
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException e) {
          logger.warn(LogUtils.getCurMethod() + "connection close error::", e);
        }
      }
    }
  }
}
