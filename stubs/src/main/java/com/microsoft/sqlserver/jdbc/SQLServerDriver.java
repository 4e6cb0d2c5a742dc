/*
 * Stand-in for the SQL Server JDBC driver (no SQL Server runs here; the real driver stays off the
 * classpath): accepts jdbc:sqlserver://server[\instance][:port][;key=value;...] and hands on to H2
 * in SQL Server compatibility mode, identifiers in any case (see com.sap.db.jdbc.StandInDriver).
 * Keys, in any case and with blanks around them: databaseName (or database) names the database
 * (master when absent), user (or userName) and password the credentials (also taken from the
 * connection properties); integratedSecurity=true signs in as the operating-system user with an
 * empty password. Other keys are accepted and not used.
 */
package com.microsoft.sqlserver.jdbc;

import com.sap.db.jdbc.StandInDriver;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Pattern;

public class SQLServerDriver extends StandInDriver {

    /** "INSERT table DEFAULT VALUES": H2 wants the INTO the server lets one leave out. */
    private static final Pattern INSERT_DEFAULT_VALUES =
            Pattern.compile("(?i)^(\\s*INSERT)\\s+(?!INTO\\b)(\\S+\\s+DEFAULT\\s+VALUES\\b)");

    /** A text column of the largest length (2147483647): H2's longest VARCHAR is 1000000000. */
    private static final Pattern LONGEST_VARCHAR = Pattern.compile("(?i)\\bVARCHAR\\(2147483647\\)");

    /** The identity just inserted (EclipseLink's SQL Server platform asks so): H2 knows SCOPE_IDENTITY(). */
    private static final Pattern SELECT_IDENTITY = Pattern.compile("(?i)^\\s*SELECT\\s+@@IDENTITY\\s*$");

    /** object_id('name'), the id of a database object or null: H2 has none; the number of such objects stands in. */
    private static final Pattern OBJECT_ID = Pattern.compile("(?i)\\bobject_id\\(\\s*('[^']*')\\s*\\)");

    /** "Exec dbo.procedure" (a procedure of the default schema without arguments): H2 calls it with CALL. */
    private static final Pattern EXEC_PROCEDURE = Pattern.compile("(?i)^\\s*EXEC(?:UTE)?\\s+(?:dbo\\.)?(\\w+)\\s*$");

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public SQLServerDriver() {
        // identifiers are case-insensitive, as with the server's default collation; VALUE is no
        // keyword on the server, so a column may have that name
        super("jdbc:sqlserver://", "sqlserver", ";MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE");
    }

    @Override
    protected Target parse(String rest, Properties info) {
        Properties props = lowerCaseKeys(info);
        int semicolon = rest.indexOf(';');
        if (semicolon >= 0) {
            putPairs(props, rest.substring(semicolon + 1), ";");
        }
        Target target = new Target();
        target.database = props.getProperty("databasename", props.getProperty("database", "master"));
        if ("true".equalsIgnoreCase(props.getProperty("integratedsecurity"))) {
            target.user = System.getProperty("user.name");
            target.password = "";
        } else {
            target.user = props.getProperty("user", props.getProperty("username"));
            target.password = props.getProperty("password");
        }
        return target;
    }

    /**
     * Rewrites: "INSERT table DEFAULT VALUES" becomes "INSERT INTO table DEFAULT VALUES", and
     * VARCHAR(2147483647) becomes VARCHAR(1000000000), and "SELECT @@IDENTITY" becomes
     * "SELECT SCOPE_IDENTITY()", and object_id('name') counts the routines and tables of that name (null for none),
     * and "Exec dbo.procedure" becomes "CALL procedure()".
     */
    @Override
    protected String rewrite(String sql) {
        sql = INSERT_DEFAULT_VALUES.matcher(sql).replaceFirst("$1 INTO $2");
        sql = SELECT_IDENTITY.matcher(sql).replaceFirst("SELECT SCOPE_IDENTITY()");
        sql = EXEC_PROCEDURE.matcher(sql).replaceFirst("CALL $1()");
        sql = OBJECT_ID.matcher(sql).replaceAll("(SELECT NULLIF(COUNT(*), 0) FROM (SELECT ROUTINE_NAME N FROM INFORMATION_SCHEMA.ROUTINES"
                + " UNION ALL SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES) WHERE UPPER(N) = UPPER($1))");
        return LONGEST_VARCHAR.matcher(sql).replaceAll("VARCHAR(1000000000)");
    }
}
