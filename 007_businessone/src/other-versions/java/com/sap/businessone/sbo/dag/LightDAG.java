/*
 * Runs count, select, update, insert and delete statements against quoted table and column names
 * over one JDBC connection it owns. Each query method builds its SQL text, adds a WHERE clause
 * from a LightDAGFilter, and binds every value as a string in placeholder order. insert groups
 * consecutive rows that share a column set into JDBC batches. The transaction methods switch the
 * connection to manual commit and then commit or roll back.
 */
package com.sap.businessone.sbo.dag;

import com.sap.businessone.sbo.enums.Column;
import com.sap.businessone.sbo.enums.Table;
import com.sap.odataframework.annotation.Mock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Mock
public class LightDAG {

    /**
     * Shared by every method; close() closes it, and the transaction methods change its
     * auto-commit state for all later calls.
     */
    private Connection connection;

    public LightDAG(Connection connection) {
        this.connection = connection;
    }

    /**
     * The column and table names are appended as they are, without the double quotes that the
     * other methods add.
     */
    public int count(Column field, Table table, LightDAGFilter filter) throws SQLException {

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT COUNT(").append(field.toString()).append(") countColumn FROM ")
                .append(table.toString());
        List<String> parameters = new ArrayList<>();
        if(filter != null) {
            String where = filter.toString();
            // filter.toString must run before getParameters, because toString is what fills that
            // list.
            if (where != null && where.length() > 0) {
                sqlBuilder.append(" WHERE ").append(where);
                // This takes the filter's own list rather than a copy.
                parameters = filter.getParameters();
            }
        }

        // Closing the statement also closes its result set.
        try (PreparedStatement preStmt = connection.prepareStatement(sqlBuilder.toString())) {

            // JDBC parameter indexes start at 1, so the value at list index i binds to placeholder
            // i+1.
            for(int i=0;i<parameters.size();i++){
                preStmt.setString(i+1, parameters.get(i));
            }

            ResultSet resultSet = preStmt.executeQuery();
            int count = 0;
            // The loop keeps the value from the last row; a COUNT query returns one row, and if no
            // row came back the result stays 0.
            while (resultSet.next()) {
                count = resultSet.getInt("countColumn");
            }

            return count;
        }

    };

    public List<HashMap<Column, String>> select(List<Column> fields, Table fromTable,
                                                LightDAGFilter filter) throws SQLException {

        StringBuilder sql = new StringBuilder();
        List<String> parameters = new ArrayList<>();

        sql.append("SELECT ");
        // Each field is wrapped in double quotes and separated by commas; for example, fields A
        // and B give SELECT "A","B".
        if (!fields.isEmpty()) {
            for (int i = 0; i < fields.size() - 1; i++){
                sql.append('"').append(fields.get(i).toString()).append('"').append(",");
            }
            sql.append('"').append(fields.get(fields.size() - 1)).append('"');
        }
        sql.append(" FROM ").append('"').append(fromTable).append('"');

        if(filter != null) {
            String where = filter.toString();
            if (where != null && where.length() > 0) {
                sql.append(" WHERE ").append(where);
                parameters = filter.getParameters();
            }
        }

        // Closing the statement also closes its result set.
        try (PreparedStatement preStmt = connection.prepareStatement(sql.toString())) {

            for(int i=0;i<parameters.size();i++){
                preStmt.setString(i+1, parameters.get(i));
            }

            ResultSet resultSet = preStmt.executeQuery();

            List<HashMap<Column, String>> result = new ArrayList<>();

            while (resultSet.next()) {
                HashMap<Column, String> tuple = new HashMap<>();
                for (int i = 0; i < fields.size(); i++) {
                    // Each value is read by the column's toString label and keyed by the Column
                    // itself, so every row map has exactly the requested fields.
                    tuple.put(fields.get(i), resultSet.getString(fields.get(i).toString()));
                }
                result.add(tuple);
            }

            return result;
        }

    }

    public int update(Map<Column, String> tuple, Table updateTable,
                      LightDAGFilter filter) throws SQLException {

        StringBuilder sql = new StringBuilder();
        List<String> parameters = new ArrayList<>();

        // The SET values are added to parameters first and the WHERE values after them, matching
        // the order of the placeholders.
        sql.append("UPDATE ").append('"').append(updateTable.toString()).append('"').append(" SET ");

        Iterator<Map.Entry<Column, String>> it = tuple.entrySet().iterator();

        Map.Entry<Column, String> entry = null;

        while (it.hasNext()) {
            entry = it.next();

            sql.append('"').append(entry.getKey().toString()).append('"').append("=?");

            parameters.add(entry.getValue());

            if (it.hasNext())
                sql.append(",");
        }
        if(filter!=null) {
            String where = filter.toString();
            if (where != null && where.length() > 0) {
                sql.append(" WHERE ").append(where);
                // The values are copied into this method's local list, so the filter's own list is
                // left unchanged.
                parameters.addAll(filter.getParameters());
            }
        }

        try (PreparedStatement preStmt = connection.prepareStatement(sql.toString())) {

            for(int i=0;i<parameters.size();i++){
                preStmt.setString(i+1, parameters.get(i));
            }

            // Returns the JDBC update count, the number of rows the statement affected.
            return preStmt.executeUpdate();
        }

    };

    // tuples with the same column set are batched into one prepared statement
    public void insert(List<HashMap<Column, String>> tuples, Table insertTable) throws SQLException {

        // preStmt and lastKeys carry over between loop passes, so a statement stays open across
        // all consecutive tuples that have the same column set.
        StringBuilder sql = null;
        String lastKeys = null;
        String newKeys = null;
        List<Column> keys = new ArrayList<>();
        PreparedStatement preStmt = null;

        for(int i=0;i< tuples.size();i++){

            StringBuilder keysBuilder = new StringBuilder();
            keys.clear();
            keys.addAll(tuples.get(i).keySet());
            // Sorting gives the same column order, and so the same key string, for equal key sets
            // no matter how each HashMap orders its entries.
            Collections.sort(keys);

            for(int j=0;j<keys.size();j++){
                keysBuilder.append('"').append(keys.get(j)).append('"');
                keysBuilder.append(",");
            }
            // generate connected keys str, eg. keys{a,b,c} => str{"a","b","c"}
            newKeys = keysBuilder.deleteCharAt(keysBuilder.length()-1).toString();

            // On the first tuple lastKeys is null and equalsIgnoreCase returns false, so a
            // statement is always prepared then. Only consecutive tuples share a batch: key sets
            // {a}, {b}, {a} produce three statements.
            if(!(newKeys.equalsIgnoreCase(lastKeys))){
                sql = new StringBuilder();
                sql.append("INSERT INTO ").append('"').append(insertTable).append('"').append("(").append(newKeys).append(")").append(" VALUES(");
                for(int j=0;j< keys.size()-1;j++){
                    sql.append("?,");
                }
                sql.append("?)");
                // The previous statement's batch is run before it is replaced, so rows queued
                // under the old column set are not lost.
                if(preStmt != null){preStmt.executeBatch();preStmt.close();}
                preStmt = connection.prepareStatement(sql.toString());
            }

            for(int j=0;j<keys.size();j++){
                // Values bind in the sorted key order, which matches the column list in the INSERT
                // text.
                preStmt.setString(j+1, tuples.get(i).get(keys.get(j)));
            }

            preStmt.addBatch();

            lastKeys = newKeys;

        }

        // Runs the batch still pending for the last group of tuples; with an empty tuple list
        // preStmt is null and nothing runs.
        if(preStmt != null){preStmt.executeBatch();preStmt.close();}

    };

    public void delete(Table deleteTable, LightDAGFilter filter) throws SQLException {

        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ").append('"').append(deleteTable.toString()).append('"');
        // Stays null when there is no WHERE clause, and the null check below then skips binding.
        List<String> parameters = null;

        if(filter!=null) {
            String where = filter.toString();
            if (where != null && where.length() > 0) {
                sql.append(" WHERE ").append(where);
               parameters = filter.getParameters();
            }
        }

        try (PreparedStatement preStmt = connection.prepareStatement(sql.toString())) {
            if(parameters != null) {
                for (int i = 0; i < parameters.size(); i++) {
                    preStmt.setString(i + 1, parameters.get(i));
                }
            }
            preStmt.executeUpdate();
        }

    };

    /**
     * With auto-commit off, every statement that follows belongs to one transaction until
     * endTransaction or rollback is called.
     */
    public void startTransaction() throws SQLException {
        connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        connection.setAutoCommit(false);
    };

    public void endTransaction() throws SQLException {
        // Auto-commit stays off afterwards, so later statements start a new transaction that also
        // needs a commit or rollback.
        connection.commit();
    };

    public void rollback() throws SQLException {
        // JDBC throws SQLException for rollback while the connection is in auto-commit mode, so
        // this is only valid after startTransaction.
        connection.rollback();
    };

    public void close() throws SQLException {
        // Closes the shared connection, after which every other method of this object fails.
        connection.close();
    }

}
