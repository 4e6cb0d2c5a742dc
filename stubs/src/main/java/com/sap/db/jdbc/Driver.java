/*
 * Stand-in for the HANA JDBC driver (the server does not run here and its driver may not be used):
 * accepts jdbc:sap://host[:port][/][?key=value&key=value...] and hands on to H2 (see StandInDriver).
 * The key databaseName names the database (SYSTEMDB when absent), currentschema the schema to start
 * in (unquoted names in upper case, "quoted" ones as written), user and password the credentials
 * (also taken from the connection properties). Other keys (reconnect, encrypt, trustStore...) are
 * accepted and not used.
 * The server's catalog views SCHEMAS, M_DATABASE and OBJECTS are answered from H2's
 * INFORMATION_SCHEMA, which also stands in for the catalog schema SYS (see rewrite()).
 */
package com.sap.db.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Driver extends StandInDriver {

    /** The server's one-row table DUMMY is H2's DUAL. */
    private static final Pattern DUMMY = Pattern.compile("(?i)\\bFROM\\s+DUMMY\\b");

    /** The server's "sequence.NEXTVAL" is H2's "NEXT VALUE FOR sequence". */
    private static final Pattern NEXTVAL = Pattern.compile("(?i)\\b([A-Z_][A-Z0-9_$]*)\\.NEXTVAL\\b");

    /** The column USER of COMMON.SRCDB_CONFIG, which H2 reads as the current user's name. */
    private static final Pattern USER_COLUMN = Pattern.compile("(?<![\"\\w])USER(?![\"\\w])");

    /** The catalog views of the schemas, of the database and of its objects (also named with their schema). */
    private static final Pattern SCHEMAS = Pattern.compile("(?i)(?<![\\w.\"])(?:SYS\\.|PUBLIC\\.)?SCHEMAS\\b(?![\"(])");
    private static final Pattern M_DATABASE = Pattern.compile("(?i)(?<![\\w.\"])(?:SYS\\.|PUBLIC\\.)?M_DATABASE\\b(?![\"(])");
    private static final Pattern OBJECTS = Pattern.compile("(?i)(?<=\\bFROM\\s)\\s*(?:SYS\\.)?OBJECTS\\b(?![\"(])");

    /** "SET SCHEMA SYS": the server's catalog schema. */
    private static final Pattern SET_SCHEMA_SYS = Pattern.compile("(?i)^\\s*SET\\s+SCHEMA\\s+(?:SYS|\"SYS\")\\s*$");

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Driver() {
        super("jdbc:sap://", "hana", ";NON_KEYWORDS=USER,VALUE,KEY");
    }

    @Override
    protected Target parse(String rest, Properties info) {
        Properties props = lowerCaseKeys(info);
        int query = rest.indexOf('?');
        if (query >= 0) {
            putPairs(props, rest.substring(query + 1).replaceAll(";+\\s*$", ""), "&");
        }
        Target target = new Target();
        target.host = hostOf(rest.split("[/?;,]", 2)[0]);
        target.database = props.getProperty("databasename", "SYSTEMDB");
        target.user = props.getProperty("user");
        target.password = props.getProperty("password");
        String schema = props.getProperty("currentschema");
        if (schema != null && !schema.isEmpty()) {
            target.schema = schema.length() > 1 && schema.startsWith("\"") && schema.endsWith("\"")
                    ? schema.substring(1, schema.length() - 1) : schema.toUpperCase(Locale.ROOT);
        }
        return target;
    }

    /**
     * Rewrites: "FROM DUMMY" (H2 refuses the unknown table) becomes "FROM DUAL", and
     * "sequence.NEXTVAL" becomes "NEXT VALUE FOR sequence", and in statements on SRCDB_CONFIG the
     * column USER is quoted. The catalog: SCHEMAS becomes INFORMATION_SCHEMA.SCHEMATA (SCHEMA_NAME,
     * SCHEMA_OWNER), M_DATABASE a row of DATABASE_NAME and VERSION (H2's), OBJECTS the routines and
     * tables (SCHEMA_NAME, OBJECT_NAME, OBJECT_TYPE), and "SET SCHEMA SYS" enters INFORMATION_SCHEMA.
     */
    @Override
    protected String rewrite(String sql, Target target) {
        if (sql.contains("SRCDB_CONFIG")) {
            sql = USER_COLUMN.matcher(sql).replaceAll("\"USER\"");
        }
        Matcher m = DUMMY.matcher(sql);
        sql = m.find() ? m.replaceAll("FROM DUAL") : sql;
        sql = SET_SCHEMA_SYS.matcher(sql).replaceFirst("SET SCHEMA INFORMATION_SCHEMA");
        sql = SCHEMAS.matcher(sql).replaceAll("INFORMATION_SCHEMA.SCHEMATA");
        sql = M_DATABASE.matcher(sql).replaceAll("(SELECT DATABASE() AS DATABASE_NAME, H2VERSION() AS VERSION) M_DATABASE");
        sql = OBJECTS.matcher(sql).replaceAll(" (SELECT ROUTINE_SCHEMA AS SCHEMA_NAME, ROUTINE_NAME AS OBJECT_NAME, 'PROCEDURE' AS OBJECT_TYPE"
                + " FROM INFORMATION_SCHEMA.ROUTINES UNION ALL SELECT TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE"
                + " FROM INFORMATION_SCHEMA.TABLES) OBJECTS");
        m = NEXTVAL.matcher(sql);
        return m.find() ? m.replaceAll("NEXT VALUE FOR $1") : sql;
    }
}
