/*
 * Stand-in for com.sap.persistence.platform.database.HDBPlatform, the EclipseLink database platform
 * of the HANA JDBC driver's package (which cannot be had), named as eclipselink.target-database by
 * the server (SBOHanaEntityManagerCreator, BaseODataInitialListener). Plain: EclipseLink's own HANA
 * platform does the work. That class is final, so this one hands each method HANAPlatform defines
 * on to an instance of it (the protected ones by reflection); everything else is DatabasePlatform's,
 * as in HANAPlatform.
 */
package com.sap.persistence.platform.database;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Hashtable;

import org.eclipse.persistence.internal.databaseaccess.DatabaseCall;
import org.eclipse.persistence.internal.databaseaccess.FieldTypeDefinition;
import org.eclipse.persistence.internal.expressions.ExpressionSQLPrinter;
import org.eclipse.persistence.internal.expressions.SQLSelectStatement;
import org.eclipse.persistence.internal.helper.DatabaseTable;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.platform.database.DatabasePlatform;
import org.eclipse.persistence.platform.database.HANAPlatform;
import org.eclipse.persistence.queries.ValueReadQuery;
import org.eclipse.persistence.tools.schemaframework.FieldDefinition;
import org.eclipse.persistence.tools.schemaframework.TableDefinition;

public class HDBPlatform extends DatabasePlatform {

    private final HANAPlatform hana = new HANAPlatform();

    public HDBPlatform() {
        setPingSQL(hana.getPingSQL());
    }

    /** Calls a protected method of HANAPlatform on the instance. */
    private Object protectedCall(String name, Class<?>[] types, Object... args) throws IOException {
        try {
            Method method = HANAPlatform.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(hana, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of a protected method of HANAPlatform that takes no parameters. */
    private Object protectedValue(String name) {
        try {
            return protectedCall(name, new Class<?>[0]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected Hashtable buildFieldTypes() {
        return new Hashtable(hana.getFieldTypes());
    }

    @Override
    protected void initializePlatformOperators() {
        platformOperators = hana.getPlatformOperators();
    }

    @Override
    protected void printFieldTypeSize(Writer writer, FieldDefinition field, FieldTypeDefinition fieldType) throws IOException {
        protectedCall("printFieldTypeSize", new Class<?>[] { Writer.class, FieldDefinition.class, FieldTypeDefinition.class },
                writer, field, fieldType);
    }

    @Override
    protected String getCreateTempTableSqlPrefix() {
        return (String) protectedValue("getCreateTempTableSqlPrefix");
    }

    @Override
    protected boolean shouldTempTableSpecifyPrimaryKeys() {
        return (Boolean) protectedValue("shouldTempTableSpecifyPrimaryKeys");
    }

    @Override
    protected void appendDate(java.sql.Date date, Writer writer) throws IOException {
        protectedCall("appendDate", new Class<?>[] { java.sql.Date.class, Writer.class }, date, writer);
    }

    @Override
    protected void appendTime(java.sql.Time time, Writer writer) throws IOException {
        protectedCall("appendTime", new Class<?>[] { java.sql.Time.class, Writer.class }, time, writer);
    }

    @Override
    protected void appendTimestamp(java.sql.Timestamp timestamp, Writer writer) throws IOException {
        protectedCall("appendTimestamp", new Class<?>[] { java.sql.Timestamp.class, Writer.class }, timestamp, writer);
    }

    @Override
    protected void appendCalendar(Calendar calendar, Writer writer) throws IOException {
        protectedCall("appendCalendar", new Class<?>[] { Calendar.class, Writer.class }, calendar, writer);
    }

    @Override
    public boolean isHANA() {
        return hana.isHANA();
    }

    @Override
    public boolean usesStringBinding() {
        return hana.usesStringBinding();
    }

    @Override
    public boolean requiresUniqueConstraintCreationOnTableCreate() {
        return hana.requiresUniqueConstraintCreationOnTableCreate();
    }

    @Override
    public boolean isForUpdateCompatibleWithDistinct() {
        return hana.isForUpdateCompatibleWithDistinct();
    }

    @Override
    public boolean supportsIndividualTableLocking() {
        return hana.supportsIndividualTableLocking();
    }

    @Override
    public void printSQLSelectStatement(DatabaseCall call, ExpressionSQLPrinter printer, SQLSelectStatement statement) {
        hana.printSQLSelectStatement(call, printer, statement);
    }

    @Override
    public int computeMaxRowsForSQL(int firstResultIndex, int maxResults) {
        return hana.computeMaxRowsForSQL(firstResultIndex, maxResults);
    }

    @Override
    public boolean shouldOptimizeDataConversion() {
        return hana.shouldOptimizeDataConversion();
    }

    @Override
    public boolean supportsNativeSequenceNumbers() {
        return hana.supportsNativeSequenceNumbers();
    }

    @Override
    public ValueReadQuery buildSelectQueryForSequenceObject(String qualifiedSeqName, Integer size) {
        return hana.buildSelectQueryForSequenceObject(qualifiedSeqName, size);
    }

    @Override
    public boolean supportsGlobalTempTables() {
        return hana.supportsGlobalTempTables();
    }

    @Override
    public DatabaseTable getTempTableForTable(DatabaseTable table) {
        return hana.getTempTableForTable(table);
    }

    @Override
    public int getMaxFieldNameSize() {
        return hana.getMaxFieldNameSize();
    }

    @Override
    public boolean supportsLocalTempTables() {
        return hana.supportsLocalTempTables();
    }

    @Override
    public boolean shouldAlwaysUseTempStorageForModifyAll() {
        return hana.shouldAlwaysUseTempStorageForModifyAll();
    }

    @Override
    public boolean shouldBindLiterals() {
        return hana.shouldBindLiterals();
    }

    @Override
    public boolean shouldPrintOuterJoinInWhereClause() {
        return hana.shouldPrintOuterJoinInWhereClause();
    }

    @Override
    public boolean shouldUseJDBCOuterJoinSyntax() {
        return hana.shouldUseJDBCOuterJoinSyntax();
    }

    @Override
    public boolean supportsSequenceObjects() {
        return hana.supportsSequenceObjects();
    }

    @Override
    public boolean canBatchWriteWithOptimisticLocking(DatabaseCall call) {
        return hana.canBatchWriteWithOptimisticLocking(call);
    }

    @Override
    public int executeBatch(Statement statement, boolean isStatementPrepared) throws SQLException {
        return hana.executeBatch(statement, isStatementPrepared);
    }

    @Override
    public boolean supportsForeignKeyConstraints() {
        return hana.supportsForeignKeyConstraints();
    }

    @Override
    public String getInputProcedureToken() {
        return hana.getInputProcedureToken();
    }

    @Override
    public String getOutputProcedureToken() {
        return hana.getOutputProcedureToken();
    }

    @Override
    public String getProcedureCallHeader() {
        return hana.getProcedureCallHeader();
    }

    @Override
    public String getProcedureCallTail() {
        return hana.getProcedureCallTail();
    }

    @Override
    public boolean shouldPrintStoredProcedureArgumentNameInCall() {
        return hana.shouldPrintStoredProcedureArgumentNameInCall();
    }

    @Override
    public boolean requiresProcedureCallOuputToken() {
        return hana.requiresProcedureCallOuputToken();
    }

    @Override
    public boolean supportsStoredFunctions() {
        return hana.supportsStoredFunctions();
    }

    @Override
    public void writeAddColumnClause(Writer writer, AbstractSession session, TableDefinition table, FieldDefinition field)
            throws IOException {
        hana.writeAddColumnClause(writer, session, table, field);
    }
}
