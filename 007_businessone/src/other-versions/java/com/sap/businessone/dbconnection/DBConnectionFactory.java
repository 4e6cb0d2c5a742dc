/*
 * Picks a DBConnectionCreator from a server's type string, caches one per DBMServerType in a
 * concurrent map, and delegates connection opening and testing to it.
 */
package com.sap.businessone.dbconnection;

import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DBConnectionFactory {
	public static int DEFAULT_TIMEOUT = 15;
	public static int DEFAULT_TEST_TIMEOUT = 5;

	private static ConcurrentMap<DBMServerType, DBConnectionCreator> creators = new ConcurrentHashMap<DBMServerType, DBConnectionCreator>();

	public static Connection createConnection(DBServerInstance dbserver, String dbname, int timeout) throws SQLException {
		// A zero or negative timeout falls back to DEFAULT_TIMEOUT, which is 15.
		if (timeout <= 0) {
			timeout = DEFAULT_TIMEOUT;
		}

		DBConnectionCreator creator = getConnectionCreator(dbserver);

		Connection conn = creator.createConnection(dbserver, dbname, timeout);

		return conn;
	}

	private static DBConnectionCreator getConnectionCreator(DBServerInstance dbserver) {
		DBMServerType type = DBMServerType.get(dbserver.getServerType());
		DBConnectionCreator creator = creators.get(type);
		if (creator == null) {
			DBConnectionCreator newCreator = null;
			// Only HANA gets its own creator. Every other type, including NONE for unknown names,
			// uses the SQL Server creator.
			switch (type) {
			case HANA:
				newCreator = new HanaDBConnectionCreator();
				break;

			default:
				newCreator = new MSSQLDBConnectionCreator();
				break;
			}
			// putIfAbsent returns the creator another thread stored first, if any, so each type
			// keeps a single cached instance.
			creator = creators.putIfAbsent(type, newCreator);
			if (creator == null) {
				creator = newCreator;
			}

		}
		return creator;
	}

	public static boolean testConnection(DBServerInstance dbserver) {

		DBConnectionCreator creator = getConnectionCreator(dbserver);

		return creator.testConnection(dbserver, DEFAULT_TEST_TIMEOUT);
	}

	/**
	 * For example, "." becomes "localhost", and "(local),1433" becomes "localhost:1433".
	 */
	public static String normalizeHostname(String name) {
		String escape = name;
		
		if(name.equals(".")){
			escape = "localhost";
		}

		escape = escape.replace(',', ':').replace("(local)", "localhost");

		return escape;
	}

}
