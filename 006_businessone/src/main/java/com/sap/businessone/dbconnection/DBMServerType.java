/*
 * Lists database server types, each with a string name and a number. get maps a string to its
 * constant without regard to case, and returns NONE when nothing matches. The factory uses the
 * result to choose a creator.
 */
package com.sap.businessone.dbconnection;

public enum DBMServerType {
    NONE("None", 0),
    MSSQL("MSSQL", 1),
    DB2("DB2", 2),
    SYBASE("SYBASE", 3),
    MSSQL_2005("MSSQL2005", 4),
    MAXDB("MAXDB", 5),
    MSSQL_2008("MSSQL2008", 6),
    MSSQL_2012("MSSQL2012", 7),
    MSSQL_2014("MSSQL2014", 8),
    HANA("HANADB", 9),
    MSSQL_2016("MSSQL2016", 10),
    MSSQL_2017("MSSQL2017", 11),
    MaxType("MaxType", 12);

    private String _serverType;
    private int _typeNum;

    private DBMServerType(String serverType, int typeNum) {
        _serverType = serverType;
        _typeNum = typeNum;
    }

    public String getServerType() {
        return _serverType;
    }

    public int getTypeNum() {
        return _typeNum;
    }

    /**
     * A linear scan over all constants: "hanadb" resolves to HANA, but "HANA" resolves to NONE
     * because the name string is "HANADB". A null argument never matches, so it gives NONE.
     */
    public static DBMServerType get(String serverType) {
        DBMServerType[] types = DBMServerType.values();
        for (DBMServerType type : types) {
            if (type.getServerType().equalsIgnoreCase(serverType)) {
                return type;
            }
        }

        return DBMServerType.NONE;
    }

    @Override
    public String toString() {
        return _serverType;
    }
}
