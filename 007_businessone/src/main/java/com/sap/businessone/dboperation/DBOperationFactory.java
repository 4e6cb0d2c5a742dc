/*
 * Picks the DBUserOperation implementation that matches the server type of a DBServerInstance.
 */
package com.sap.businessone.dboperation;

import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.sld.model.DBServerInstance;

public class DBOperationFactory {

	public static DBUserOperation createDBUserOperation(DBServerInstance dbserver) {
		DBUserOperation operation = null;
		DBMServerType serverType = DBMServerType.get(dbserver.getServerType());
		switch (serverType) {
		case HANA:
			operation = new HANADBUserOperation();
			break;
		// Any type other than HANA, including one the code does not name, falls through to the
		// MSSQL implementation.
		default:
			operation = new MSSQLDBUserOperation();
			break;
		}
		return operation;
	}

}
