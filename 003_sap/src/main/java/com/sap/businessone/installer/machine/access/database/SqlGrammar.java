/*
 * Names the SQL dialects; each DatabaseAccess reports its own through getGrammar.
 */
package com.sap.businessone.installer.machine.access.database;

public enum SqlGrammar {
	HANA, MSSQL,
}
