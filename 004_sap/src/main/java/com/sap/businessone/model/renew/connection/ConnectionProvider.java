/*
 * Defines where model code gets database access: connections to a company's source database, along
 * with that database's type, connections to a tenant schema, and a privileged super connection. It
 * also supplies tenant credentials and data-source descriptions for the super server and for
 * tenant users. HanaSrvInfoProvider, for example, uses the super connection and closes it itself.
 */
package com.sap.businessone.model.renew.connection;

import com.sap.businessone.licenseProxy.service.DBCredentialStrategy;
import com.sap.businessone.licenseProxy.service.DataSource;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.businessone.tenant.DBCredential;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionProvider {

  public Connection getSourceConnection(String schemaName)
      throws SQLException;

  public DBType getSourceDBType();

  public Connection getTenantConnection(String schemaName)
      throws SQLException;

  public Connection getSuperConnection() throws SQLException;

  public DBCredential getTenantDBCredential(String schemaName)
      throws ModelException;

  public DataSource getSuperDataSource() throws ModelException;

  public DBCredentialStrategy getTenantCredentialStategy(String schemaName)
      throws ModelException;

  public DataSource getTenantCmpUserDataSource(String schemaName, String b1UserName)
      throws ModelException;

}
