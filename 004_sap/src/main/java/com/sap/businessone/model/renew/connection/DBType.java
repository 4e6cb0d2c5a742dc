/*
 * The kinds of database a source database can be: MSSQL or HANA.
 */
package com.sap.businessone.model.renew.connection;

public enum DBType {
  MSSQL, HANA
}
