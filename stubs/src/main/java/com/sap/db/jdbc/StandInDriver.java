/*
 * Stand-in for the SQL Server and HANA database servers (neither runs here): the common part of the
 * two stand-in JDBC drivers com.microsoft.sqlserver.jdbc.SQLServerDriver and com.sap.db.jdbc.Driver.
 * Each database name of such a server is one H2 database (served package com.h2database:h2) in the
 * folder <standin.db.dir>/<kind>/<database name in lower case>, where "standin.db.dir" is a system
 * property (by default ~/.standin-db) and <kind> is "sqlserver" or "hana". Every program that shares
 * the folder sees the same databases (H2 AUTO_SERVER). A database is created on the first connection
 * to it, and the user of that connection becomes its administrator; later connections are checked
 * by H2 against the users of that database. All databases are on this machine: a URL whose host is
 * not this machine (localhost, a loopback or own address, the machine's name, or a name listed in
 * the system property "standin.db.hosts" or else the environment variable STANDIN_DB_HOSTS,
 * comma-separated) fails as an unreachable server does. The port is not used.
 * The connection handed out is H2's, wrapped so that its metadata reports the URL it was opened
 * with, so that the few statements H2 refuses are rewritten (see rewrite()), and so that the
 * server's own commands on other databases are carried out by the stand-in (see command(), and
 * answer() for the rows one answers); a command may move the connection to another database (it goes
 * on there as the same user).
 * The server's catalog is computed from what the stand-in holds: its databases are the H2 database
 * files in the folder (see databases()), its sessions those of H2 in each open database (see
 * sessions()).
 */
package com.sap.db.jdbc;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class StandInDriver implements java.sql.Driver {

    /** System property naming the folder that holds the H2 databases. */
    public static final String DIR_PROPERTY = "standin.db.dir";

    /** System property naming further hosts (comma-separated) that stand for this machine. */
    public static final String HOSTS_PROPERTY = "standin.db.hosts";

    /** Environment variable used for them when the system property is not set (it reaches programs started from a test). */
    public static final String HOSTS_VARIABLE = "STANDIN_DB_HOSTS";

    /** What a URL of the stand-in's server names. */
    protected static final class Target {
        /** The server's host as the URL names it (without instance and port); empty for this machine. */
        public String host;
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

    /** Returns the statement that H2 runs in place of the given one, for a connection to target. */
    protected String rewrite(String sql, Target target) throws SQLException {
        return sql;
    }

    /** What H2 prepares in place of a command: a query without rows. */
    private static final String NOTHING = "SELECT 0 WHERE FALSE";

    /**
     * A command of the server that the stand-in carries out itself, with the parameters the caller
     * set (keys: the parameter's number, or its name in lower case without "@").
     */
    protected interface Command {
        void run(Map<Object, Object> parameters) throws SQLException;
    }

    /** Returns the stand-in's own handling of the given statement, null when H2 runs it. */
    protected Command command(String sql, Target target) {
        return null;
    }

    /** The statement H2 prepares in place of a command: the rows it answers (see table()), none by default. */
    protected String answer(String sql, Target target) {
        return NOTHING;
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
        if (!isThisMachine(target.host)) {
            throw new SQLException("Cannot connect to host " + target.host + ": no such server is reachable", "08S01");
        }
        Connection h2 = open(target.database, target, false);
        if (target.schema != null) {
            try (Statement stmt = h2.createStatement()) {
                stmt.execute("SET SCHEMA \"" + target.schema.replace("\"", "\"\"") + "\"");
            } catch (SQLException e) {
                // like the server, a schema that does not exist yet does not stop the connection:
                // the caller may create it (and statements that need it fail meanwhile)
            }
        }
        return wrapConnection(h2, url, target);
    }

    /** The folder of this server's databases. */
    protected File folder() {
        return new File(System.getProperty(DIR_PROPERTY, System.getProperty("user.home") + File.separator + ".standin-db"), kind);
    }

    /** The file name (without H2's ".mv.db") of a database name. */
    protected static String fileName(String database) {
        return database.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    /** H2's connection to a database of this server with the target's credentials; existing only, or created. */
    protected Connection open(String database, Target target, boolean existing) throws SQLException {
        String h2Url = "jdbc:h2:file:" + new File(folder(), fileName(database)).getAbsolutePath() + ";AUTO_SERVER=TRUE"
                + (existing ? ";IFEXISTS=TRUE" : "") + h2Options;
        Properties h2Info = new Properties();
        h2Info.setProperty("user", target.user == null ? "" : target.user);
        h2Info.setProperty("password", target.password == null ? "" : target.password);
        return new org.h2.Driver().connect(h2Url, h2Info);
    }

    /** The server's databases: the names of the H2 database files in its folder, sorted (number = index + 1). */
    protected List<String> databases() {
        List<String> names = new ArrayList<>();
        String[] files = folder().list();
        for (String file : files == null ? new String[0] : files) {
            if (file.endsWith(".mv.db")) {
                names.add(file.substring(0, file.length() - ".mv.db".length()));
            }
        }
        names.sort(null);
        return names;
    }

    /**
     * The sessions of the server that the target's user can see: for each open database (H2 keeps
     * its lock file while it is open) that the user can log on to, H2's INFORMATION_SCHEMA.SESSIONS
     * without the stand-in's own look-up. Each row: database number, session id, user, client
     * address (null for a session inside the program that holds the database), client info.
     */
    protected List<Object[]> sessions(Target target) {
        List<Object[]> rows = new ArrayList<>();
        List<String> names = databases();
        for (int i = 0; i < names.size(); i++) {
            if (!new File(folder(), names.get(i) + ".lock.db").exists()) {
                continue;
            }
            try (Connection conn = open(names.get(i), target, true); Statement stmt = conn.createStatement();
                    ResultSet rs = stmt.executeQuery("SELECT SESSION_ID, USER_NAME, CLIENT_ADDR, CLIENT_INFO"
                            + " FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID <> SESSION_ID() ORDER BY SESSION_ID")) {
                while (rs.next()) {
                    rows.add(new Object[] { i + 1, rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4) });
                }
            } catch (SQLException e) {
                // a database the user cannot log on to (or that closed meanwhile): its sessions are not shown
            }
        }
        return rows;
    }

    /** Ends the sessions of a database other than the stand-in's own; all of them, or only the given one. Answers how many. */
    protected int abortSessions(String database, Target target, Integer only) throws SQLException {
        int count = 0;
        try (Connection conn = open(database, target, true); Statement stmt = conn.createStatement()) {
            List<Integer> ids = new ArrayList<>();
            try (ResultSet rs = stmt.executeQuery("SELECT SESSION_ID FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID <> SESSION_ID()")) {
                while (rs.next()) {
                    ids.add(rs.getInt(1));
                }
            }
            try (PreparedStatement abort = conn.prepareStatement("CALL ABORT_SESSION(?)")) {
                for (Integer id : ids) {
                    if (only == null || only.equals(id)) {
                        abort.setInt(1, id);
                        try (ResultSet rs = abort.executeQuery()) {
                            count += rs.next() && rs.getBoolean(1) ? 1 : 0;
                        }
                    }
                }
            }
        }
        return count;
    }

    /** Drops a database: refused while it has other sessions; H2 deletes its files once the last session closes. */
    protected void dropDatabase(String database, Target target) throws SQLException {
        try (Connection conn = open(database, target, true); Statement stmt = conn.createStatement()) {
            try (ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID <> SESSION_ID()")) {
                if (rs.next() && rs.getInt(1) > 0) {
                    throw new SQLException("Cannot drop database \"" + database + "\" because it is currently in use.", "42000");
                }
            }
            stmt.execute("DROP ALL OBJECTS DELETE FILES");
        }
    }

    /** Whether a host names this machine (no name lookup is made for other names). */
    static boolean isThisMachine(String host) {
        if (host == null || host.isEmpty() || host.equalsIgnoreCase("localhost")) {
            return true;
        }
        String name = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        for (String listed : System.getProperty(HOSTS_PROPERTY, System.getenv().getOrDefault(HOSTS_VARIABLE, "")).split(",")) {
            if (listed.trim().equalsIgnoreCase(name)) {
                return true;
            }
        }
        try {
            if (name.matches("[0-9.]+") || name.contains(":")) {
                // an address: loopback, any-local or one of this machine's interfaces
                InetAddress address = InetAddress.getByName(name);
                return address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null;
            }
            String own = InetAddress.getLocalHost().getHostName();
            return name.equalsIgnoreCase(own) || name.equalsIgnoreCase(own.split("\\.")[0]);
        } catch (UnknownHostException | SocketException e) {
            return false;
        }
    }

    /** The host of "host[\\instance][:port]" or "[v6 address][:port]". */
    protected static String hostOf(String address) {
        String text = address.trim();
        if (text.startsWith("[")) {
            int end = text.indexOf(']');
            return end > 0 ? text.substring(0, end + 1) : text;
        }
        int end = text.length();
        for (char c : new char[] { '\\', ':' }) {
            end = text.indexOf(c) >= 0 ? Math.min(end, text.indexOf(c)) : end;
        }
        return text.substring(0, end);
    }

    /**
     * A table of the given rows for a statement: columns "name TYPE"; text compared ignoring case,
     * as with the server's default collation.
     */
    protected static String table(String[] columns, List<Object[]> rows) {
        StringBuilder sql = new StringBuilder("(SELECT ");
        for (int i = 0; i < columns.length; i++) {
            String[] nameType = columns[i].split(" ");
            sql.append(i > 0 ? ", " : "").append("CAST(C").append(i + 1).append(" AS ").append(nameType[1]).append(") ")
                    .append(nameType[0]);
        }
        sql.append(" FROM (VALUES ");
        List<Object[]> values = rows.isEmpty() ? Arrays.<Object[]>asList(new Object[columns.length]) : rows;
        for (int r = 0; r < values.size(); r++) {
            sql.append(r > 0 ? ", (" : "(");
            for (int i = 0; i < columns.length; i++) {
                sql.append(i > 0 ? ", " : "").append(literal(values.get(r)[i]));
            }
            sql.append(')');
        }
        return sql.append(") WHERE ").append(!rows.isEmpty()).append(')').toString();
    }

    /** A value as SQL literal. */
    protected static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        return value instanceof Number ? value.toString() : "'" + value.toString().replace("'", "''") + "'";
    }

    private Connection wrapConnection(Connection h2, String url, Target target) {
        Object[] self = new Object[1];
        // H2's connection to the database the connection is in now: a command that changed the
        // target's database (see command()) moves it there, as the same user
        Connection[] current = { h2 };
        String[] database = { target.database };
        InvocationHandler handler = (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("equals")) {
                return proxy == args[0];
            }
            if (!database[0].equals(target.database) && !name.equals("close")) {
                Connection next = open(target.database, target, true);
                next.setAutoCommit(current[0].getAutoCommit());
                current[0].close();
                current[0] = next;
                database[0] = target.database;
            }
            if (name.equals("getMetaData")) {
                return wrap(DatabaseMetaData.class, current[0].getMetaData(), target, null, (m, a, result) -> {
                    if (m.getName().equals("getURL")) {
                        return url;
                    }
                    return m.getName().equals("getConnection") ? self[0] : result;
                });
            }
            Command command = null;
            if (args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("prepare") || name.equals("nativeSQL"))) {
                command = name.equals("nativeSQL") ? null : command((String) args[0], target);
                // a command is run when the statement is executed; H2 prepares the rows it answers (mostly none)
                args[0] = command != null ? answer((String) args[0], target) : rewrite((String) args[0], target);
            }
            Object result = invoke(method, current[0], args);
            if (result instanceof Statement) {
                return wrap(method.getReturnType(), result, target, command, (m, a, r) -> {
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
     * A proxy of the given interface; statement text passed to a Statement is rewritten first, or
     * carried out by the stand-in when it is a command (as is the prepared command, when executed,
     * with the parameters set, or once per batch entry), and each result goes through after.
     */
    private <T> T wrap(Class<T> type, Object target, Target server, Command prepared, After after) {
        Map<Object, Object> parameters = new HashMap<>();
        List<Map<Object, Object>> batch = new ArrayList<>();
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            if (prepared != null && name.startsWith("set") && args != null && args.length >= 2
                    && (args[0] instanceof Integer || args[0] instanceof String)) {
                parameters.put(args[0] instanceof String ? ((String) args[0]).replaceFirst("^@", "").toLowerCase(Locale.ROOT) : args[0],
                        name.equals("setNull") ? null : args[1]);
                return null;
            }
            if (prepared != null && name.equals("addBatch") && args == null) {
                batch.add(new HashMap<>(parameters));
                return null;
            }
            if (prepared != null && name.equals("executeBatch")) {
                for (Map<Object, Object> each : batch) {
                    prepared.run(each);
                }
                // Every entry's count is 0 whatever the command changed, where a real driver
                // reports each entry's update count; the batch is emptied afterwards, as JDBC
                // requires once executeBatch returns.
                int[] counts = new int[batch.size()];
                batch.clear();
                return counts;
            }
            Command command = name.startsWith("execute") && (args == null || args.length == 0) ? prepared : null;
            if (target instanceof Statement && args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("execute") || name.equals("addBatch"))) {
                command = name.startsWith("execute") ? command((String) args[0], server) : null;
                args[0] = command != null ? answer((String) args[0], server) : rewrite((String) args[0], server);
            }
            if (command != null && !name.equals("executeBatch")) {
                command.run(parameters);
                if (!name.equals("executeQuery")) {
                    return name.equals("execute") ? Boolean.FALSE : name.equals("executeLargeUpdate") ? (Object) 0L : (Object) 0;
                }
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
