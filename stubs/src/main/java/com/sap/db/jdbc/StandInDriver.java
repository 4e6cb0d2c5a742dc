/*
 * Stand-in for the SQL Server and HANA database servers (neither runs here): the common part of the
 * two stand-in JDBC drivers com.microsoft.sqlserver.jdbc.SQLServerDriver and com.sap.db.jdbc.Driver.
 * Each database name of such a server is one H2 database (served package com.h2database:h2) in the
 * folder <standin.db.dir>/<kind>/<database name in lower case>, where "standin.db.dir" is a system
 * property (by default ~/.standin-db) and <kind> is "sqlserver" or "hana". Every program that shares
 * the folder sees the same databases (H2 AUTO_SERVER). A database is created on the first connection
 * to it, and the user of that connection becomes its administrator; later connections are checked
 * by H2 against the users of that database. Host and port of the URL are not used: all databases
 * are on this machine.
 * The connection handed out is H2's, wrapped so that its metadata reports the URL it was opened
 * with, and so that the few statements H2 refuses are rewritten (see rewrite()).
 */
package com.sap.db.jdbc;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class StandInDriver implements java.sql.Driver {

    /** System property naming the folder that holds the H2 databases. */
    public static final String DIR_PROPERTY = "standin.db.dir";

    /** What a URL of the stand-in's server names. */
    protected static final class Target {
        public String database;
        public String user;
        public String password;
        /** Schema to start in, null for the user's default. */
        public String schema;

        public Target() {
        }
    }

    private final String prefix;
    private final String kind;
    private final String h2Options;

    protected StandInDriver(String prefix, String kind, String h2Options) {
        this.prefix = prefix;
        this.kind = kind;
        this.h2Options = h2Options;
    }

    /** Reads database, credentials and schema from the URL (without prefix) and the properties. */
    protected abstract Target parse(String rest, Properties info) throws SQLException;

    /** Returns the statement that H2 runs in place of the given one. */
    protected String rewrite(String sql) {
        return sql;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Target target = parse(url.substring(prefix.length()), info == null ? new Properties() : info);
        File folder = new File(System.getProperty(DIR_PROPERTY,
                System.getProperty("user.home") + File.separator + ".standin-db"), kind);
        String name = target.database.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        String h2Url = "jdbc:h2:file:" + new File(folder, name).getAbsolutePath() + ";AUTO_SERVER=TRUE" + h2Options;
        Properties h2Info = new Properties();
        h2Info.setProperty("user", target.user == null ? "" : target.user);
        h2Info.setProperty("password", target.password == null ? "" : target.password);
        Connection h2 = new org.h2.Driver().connect(h2Url, h2Info);
        if (target.schema != null) {
            try (Statement stmt = h2.createStatement()) {
                stmt.execute("SET SCHEMA \"" + target.schema.replace("\"", "\"\"") + "\"");
            } catch (SQLException e) {
                // like the server, a schema that does not exist yet does not stop the connection:
                // the caller may create it (and statements that need it fail meanwhile)
            }
        }
        return wrapConnection(h2, url);
    }

    private Connection wrapConnection(Connection h2, String url) {
        Object[] self = new Object[1];
        InvocationHandler handler = (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("equals")) {
                return proxy == args[0];
            }
            if (name.equals("getMetaData")) {
                return wrap(DatabaseMetaData.class, h2.getMetaData(), (m, a, result) -> {
                    if (m.getName().equals("getURL")) {
                        return url;
                    }
                    return m.getName().equals("getConnection") ? self[0] : result;
                });
            }
            if (args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("prepare") || name.equals("nativeSQL"))) {
                args[0] = rewrite((String) args[0]);
            }
            Object result = invoke(method, h2, args);
            if (result instanceof Statement) {
                return wrap(method.getReturnType(), result, (m, a, r) -> {
                    return m.getName().equals("getConnection") ? self[0] : r;
                });
            }
            return result;
        };
        self[0] = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, handler);
        return (Connection) self[0];
    }

    private interface After {
        Object apply(Method method, Object[] args, Object result) throws Exception;
    }

    /**
     * A proxy of the given interface; statement text passed to a Statement is rewritten first, and
     * each result goes through after.
     */
    private <T> T wrap(Class<T> type, Object target, After after) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            if (target instanceof Statement && args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("execute") || name.equals("addBatch"))) {
                args[0] = rewrite((String) args[0]);
            }
            return after.apply(method, args, invoke(method, target, args));
        }));
    }

    private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Splits "key=value" parts, trimming both; keys in lower case. */
    protected static void putPairs(Properties into, String text, String separator) {
        for (String part : text.split(separator)) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                into.setProperty(part.substring(0, eq).trim().toLowerCase(Locale.ROOT), part.substring(eq + 1).trim());
            }
        }
    }

    /** Copies the caller's properties with keys in lower case. */
    protected static Properties lowerCaseKeys(Properties info) {
        Properties props = new Properties();
        for (String key : info.stringPropertyNames()) {
            props.setProperty(key.toLowerCase(Locale.ROOT), info.getProperty(key));
        }
        return props;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
