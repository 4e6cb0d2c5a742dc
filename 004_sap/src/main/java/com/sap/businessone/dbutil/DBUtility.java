/*
 * Contract for schema upkeep: creating objects from SQL resources, checking and dropping tables,
 * columns and stored procedures, and backing up or restoring tables. Every operation reports
 * success as a boolean.
 */
package com.sap.businessone.dbutil;

public interface DBUtility {
    boolean createDBObject(String schema, String sqlFileName);

    boolean isTableExists(String schema, String tableName);

    boolean isColumnExists(String schema, String tableName, String columnName);

    boolean dropTable(String schema, String tableName);

    /**
     * The FS variants export to or import from a directory, while backupTable and restoreTable
     * copy rows between two tables.
     */
    boolean backupTableToFS(String schema, String tableName, String dir);

    boolean backupTable(String schema, String tableName, String backupTableName);

    boolean restoreTableFromFS(String schema, String tableName, String dir);

    boolean restoreTable(String schema, String tableName, String backupTableName);

    boolean isSPExists(String schema, String spName);

    boolean dropSP(String schema, String spName);
}
