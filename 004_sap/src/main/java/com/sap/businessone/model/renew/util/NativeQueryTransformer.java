/*
 * Rewrites SQL templates and column-to-string expressions for the given DBType.
 */
package com.sap.businessone.model.renew.util;

import com.sap.businessone.model.renew.connection.DBType;

public class NativeQueryTransformer {
	public static String toNative(String script, DBType type){
	    // Order matters: '%' marks are replaced first and '$' becomes '%' afterwards. For a
	    // non-MSSQL type, "%A% LIKE 'x$'" becomes "\"A\" LIKE 'x%'".
	    script = script.replace("%", type == DBType.MSSQL ? "" : "\"");
	    script = script.replace("$", "%");
	    return script;
	}
	
	public static String toStrCol(String tableName,String colName, DBType type){
	    return type == DBType.MSSQL ? "STR("+tableName+"."+colName+")" : "TO_VARCHAR("+tableName+".\""+colName+"\")";
	}

}
