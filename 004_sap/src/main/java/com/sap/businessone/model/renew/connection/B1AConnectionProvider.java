/*
 * Implements ConnectionProvider with MSSQL as the source database and the IMCE server as the
 * target. Source connections and super connections come from DataSourceManager. Tenant connections
 * are opened fresh through JDBC, log in as the instance-level user from PropertiesObject, and are
 * then switched to the requested schema. All tenants share that one credential, which matches the
 * Instance_Level strategy this class reports. The super data source describes the same server with
 * the schema SYSTEM. Per-user company data sources are not supported.
 */
package com.sap.businessone.model.renew.connection;

import com.sap.businessone.dataconnection.DataSourceManager;
import com.sap.businessone.dataconnection.IMCEServerInformation;
import com.sap.businessone.dataconnection.PropertiesObject;
import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.licenseProxy.service.DBCredentialStrategy;
import com.sap.businessone.licenseProxy.service.DataSource;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.businessone.tenant.DBCredential;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class B1AConnectionProvider implements ConnectionProvider {

  /**
   * Shared source of the user, password and URL, used by the credential methods and by the
   * anonymous data source.
   */
  PropertiesObject propertiesObject = PropertiesObject.getInstance();

  @Override
  public Connection getSourceConnection(String schemaName)
      throws SQLException {
    return DataSourceManager.getSrcDBConnection(schemaName);
  }

  @Override
  public DBType getSourceDBType() {
    return DBType.MSSQL;
  }

  @Override
  public Connection getTenantConnection(String schemaName)
      throws SQLException {
    Connection conn = null;
    Statement stmt = null;
    String NGDB_JDBC_DRIVER = "com.sap.db.jdbc.Driver";
    try {
      // Loads the HANA JDBC driver class so that DriverManager can find it; if the class is
      // missing, the error surfaces as ModelException.
      Class.forName(NGDB_JDBC_DRIVER);
      PropertiesObject propertiesObject = PropertiesObject.getInstance();
      conn = DriverManager.getConnection(propertiesObject.getIMCE_URL(),
          propertiesObject.getIMCE_USER(), propertiesObject.getIMCE_PSSWORD());
      stmt = conn.createStatement();
      // double embedded quotes so the name stays a single quoted identifier
      String quotedSchema =
          schemaName == null ? null : schemaName.replace("\"", "\"\"");
      // A null schema name is sent as the text null inside the quotes.
      stmt.execute("SET SCHEMA \"" + quotedSchema + "\"");
    } catch (ClassNotFoundException e) {
      throw new ModelException(e.getMessage(), e);
    } catch (SQLException e) {
      JDBCUtil.close(conn);
      throw e;
    } finally {
      // The statement is closed on every path, while on success the connection stays open for the
      // caller.
      JDBCUtil.close(stmt);
    }
    return conn;
  }

  @Override
  public Connection getSuperConnection() throws SQLException {
    return DataSourceManager.getIMCEServerConnectionWithOutPool();
  }

  @Override
  public DBCredential getTenantDBCredential(String schemaName)
      throws ModelException {
    String dbUser = propertiesObject.getIMCE_USER();
    String dbPwd = propertiesObject.getIMCE_PSSWORD();
    return new DBCredential(dbUser, dbPwd);
  }

  @Override
  public DataSource getSuperDataSource() throws ModelException {
    try {
      // Server info is fetched once, when the data source is created, and a SQL failure at that
      // point becomes ModelException.
      final IMCEServerInformation srvInfo =
          DataSourceManager.getIMCEServerInfo();
      return new DataSource() {

        @Override
        public String getDriver() {
          return "com.sap.db.jdbc.Driver";
        }

        @Override
        public String getHost() {
          return srvInfo.getIP();
        }

        @Override
        public String getUserName() {
          return propertiesObject.getIMCE_USER();
        }

        @Override
        public String getPassword() {
          return propertiesObject.getIMCE_PSSWORD();
        }

        @Override
        public String getSchema() {
          return "SYSTEM";
        }

        @Override
        public int getPort() {
          // The port is parsed on every call, so a non-numeric port throws NumberFormatException
          // here and not when the data source is built.
          return Integer.parseInt(srvInfo.getPort());
        }

        @Override
        public String toConnectionUrl() {
          return propertiesObject.getIMCE_URL();
        }

        @Override
        public boolean isReadOnly() {
          return false;
        }

      };
    } catch (SQLException e) {
      throw new ModelException(e.getMessage(), e);
    }
  }

  @Override
  public DBCredentialStrategy getTenantCredentialStategy(String schemaName)
      throws ModelException {
    return DBCredentialStrategy.Instance_Level;
  }

  @Override
  public DataSource getTenantCmpUserDataSource(String schemaName,
      String b1UserName) throws ModelException {
    throw new UnsupportedOperationException();
  }

}
