/*
 * Stand-in for the SQL Server JDBC driver (no SQL Server runs here; the real driver stays off the
 * classpath): accepts jdbc:sqlserver://server[\instance][:port][;key=value;...] and hands on to H2
 * in SQL Server compatibility mode, identifiers in any case (see com.sap.db.jdbc.StandInDriver).
 * Keys, in any case and with blanks around them: databaseName (or database) names the database
 * (master when absent), user (or userName) and password the credentials (also taken from the
 * connection properties); integratedSecurity=true signs in as the operating-system user with an
 * empty password. Other keys are accepted and not used.
 * The server's catalog views sys.databases, sys.sysprocesses and sys.dm_exec_connections and the
 * function db_name() are answered from the stand-in's databases and H2's sessions (see rewrite());
 * ALTER DATABASE ... SET SINGLE_USER/MULTI_USER, DROP DATABASE and KILL are carried out by the
 * stand-in (see command()).
 * Logins and database users: a login is an H2 user of the database master, and its user in another
 * database an H2 user of that database with the login's password (H2's salt and hash copied from
 * master); a disabled login's users carry the remark "disabled" and cannot log on; a Windows login
 * (FROM WINDOWS) has a random password kept nowhere, so nobody logs on with it. The sid of a login
 * and of its users is their name; a login is sysadmin when it is an administrator of master (as the
 * login that made master). sys.sql_logins, sys.server_principals (from master),
 * sys.database_principals (the current database, or the one named with it), IS_SRVROLEMEMBER and
 * LOGINPROPERTY are answered from those; CREATE LOGIN, ALTER LOGIN ... WITH PASSWORD / ENABLE /
 * DISABLE, DROP LOGIN, CREATE USER ... FOR LOGIN, DROP USER, {call sp_addrolemember(?,?)} and
 * USE [database] (also as "USE [database]; command") are carried out by the stand-in (see command()).
 * Backups: BACKUP DATABASE writes the database as H2's script (SCRIPT TO) into the file given, one
 * backup set per file; RESTORE DATABASE runs such a file (RUNSCRIPT) into the database named, which
 * is made when missing and emptied first (refused while it has other sessions); RESTORE HEADERONLY
 * and FILELISTONLY answer its one set and its one data file; the server's default data and log
 * folders (read from its registry) are the stand-in's folder (see rewrite(), command(), answer()).
 * For each of them a file on a share, \\host\share\path (\ or / between the names), is the file
 * host/share/path of the stand-in's folder; any other name is a file of this machine (see disk()).
 */
package com.microsoft.sqlserver.jdbc;

import com.sap.db.jdbc.StandInDriver;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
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

    /** The catalog view of the server's databases (also as master.sys.databases). */
    private static final Pattern SYS_DATABASES = Pattern.compile("(?i)(?<![\\w.])(?:master\\.)?sys\\.databases\\b");

    /** The catalog views of the server's sessions and of their connections. */
    private static final Pattern SYS_SESSIONS = Pattern.compile("(?i)(?<![\\w.])sys\\.(sysprocesses|dm_exec_connections)\\b");

    /** db_name(number), the name of a database; db_name() that of the current one. */
    private static final Pattern DB_NAME = Pattern.compile("(?i)\\bdb_name\\s*\\(\\s*([^()]*?)\\s*\\)");

    /** "DELETE alias FROM table alias [INNER] JOIN table2 alias2 ON condition [WHERE condition]": H2 deletes with EXISTS. */
    private static final Pattern DELETE_JOIN = Pattern.compile("(?is)^\\s*DELETE\\s+(\\w+)\\s+FROM\\s+([\\w.\\[\\]]+)\\s+(?:AS\\s+)?(\\w+)"
            + "\\s+(?:INNER\\s+)?JOIN\\s+([\\w.\\[\\]]+)\\s+(?:AS\\s+)?(\\w+)\\s+ON\\s+(.+?)(?:\\s+WHERE\\s+(.+?))?\\s*;?\\s*$");

    /** "ALTER DATABASE [name] SET SINGLE_USER|MULTI_USER [WITH ROLLBACK IMMEDIATE]". */
    private static final Pattern ALTER_DATABASE_USER = Pattern.compile(
            "(?i)^\\s*ALTER\\s+DATABASE\\s+(\\[[^\\]]+\\]|\\S+)\\s+SET\\s+(SINGLE_USER|MULTI_USER)\\b(.*?);?\\s*$");

    /** "DROP DATABASE [name]". */
    private static final Pattern DROP_DATABASE = Pattern.compile("(?i)^\\s*DROP\\s+DATABASE\\s+(\\[[^\\]]+\\]|\\S+?)\\s*;?\\s*$");

    /** "KILL spid". */
    private static final Pattern KILL = Pattern.compile("(?i)^\\s*KILL\\s+(\\d+)\\s*;?\\s*$");

    /** "USE [name]": the connection goes on in that database. */
    private static final Pattern USE = Pattern.compile("(?i)^\\s*USE\\s+(\\[(?:[^\\]]|\\]\\])+\\]|\\S+?)\\s*;?\\s*$");

    /**
     * "CREATE|ALTER LOGIN [name] WITH PASSWORD='...'[, option=value ...]", or "CREATE LOGIN [name] FROM WINDOWS [WITH ...]"
     * (the login of a domain account); the options are not used: no password policy here.
     */
    private static final Pattern LOGIN_PASSWORD = Pattern.compile("(?is)^\\s*(CREATE|ALTER)\\s+LOGIN\\s+(\\[(?:[^\\]]|\\]\\])+\\]|\\S+)"
            + "\\s+(?:WITH\\s+PASSWORD\\s*=\\s*N?'((?:[^']|'')*)'|FROM\\s+WINDOWS\\b).*$");

    /** "ALTER LOGIN [name] ENABLE|DISABLE". */
    private static final Pattern LOGIN_STATE = Pattern.compile("(?i)^\\s*ALTER\\s+LOGIN\\s+(\\[(?:[^\\]]|\\]\\])+\\]|\\S+)\\s+(ENABLE|DISABLE)\\s*;?\\s*$");

    /** "CREATE USER [name] FOR|FROM LOGIN [login]". */
    private static final Pattern CREATE_USER = Pattern.compile(
            "(?i)^\\s*CREATE\\s+USER\\s+(\\[(?:[^\\]]|\\]\\])+\\]|\\S+)\\s+(?:FOR|FROM)\\s+LOGIN\\s+(\\[(?:[^\\]]|\\]\\])+\\]|\\S+?)\\s*;?\\s*$");

    /** "DROP LOGIN|USER [name]". */
    private static final Pattern DROP_USER = Pattern.compile("(?i)^\\s*DROP\\s+(LOGIN|USER)\\s+(\\[(?:[^\\]]|\\]\\])+\\]|\\S+?)\\s*;?\\s*$");

    /** "{call sp_addrolemember(?,?)}": role and member as parameters (1 or rolename, 2 or membername). */
    private static final Pattern ADD_ROLE_MEMBER = Pattern.compile("(?i)^\\s*\\{\\s*call\\s+(?:dbo\\.)?sp_addrolemember\\s*\\(\\s*\\?\\s*,\\s*\\?\\s*\\)\\s*\\}\\s*$");

    /** The catalog views of the server's logins and of a database's users (the current one, or the one named before them). */
    private static final Pattern SYS_PRINCIPALS = Pattern.compile("(?i)(?<![\\w.\\]])(?:(\\[(?:[^\\]]|\\]\\])+\\]|\\w+)\\.)?"
            + "\\[?sys\\]?\\.\\[?(sql_logins|server_principals|database_principals)\\b\\]?");

    /** IS_SRVROLEMEMBER('role', login). */
    private static final Pattern IS_SRVROLEMEMBER = Pattern.compile("(?i)\\bIS_SRVROLEMEMBER\\s*\\(\\s*'(\\w+)'\\s*,\\s*([^(),]+?)\\s*\\)");

    /** "USE [name]; statement": a command of the stand-in run in that database. */
    private static final Pattern USE_THEN = Pattern.compile("(?is)^\\s*(USE\\s+(?:\\[(?:[^\\]]|\\]\\])+\\]|[^\\s;]+))\\s*;\\s*(\\S.*)$");

    /** LOGINPROPERTY(name, 'property'). */
    private static final Pattern LOGINPROPERTY = Pattern.compile("(?i)\\bLOGINPROPERTY\\s*\\(\\s*[^,()]+?\\s*,\\s*'(\\w+)'\\s*\\)");

    /** "[USE db;] BACKUP DATABASE [name] TO DISK = ?|'file' [WITH ...]". */
    private static final Pattern BACKUP_DATABASE = Pattern.compile("(?is)^\\s*(?:USE\\s+\\S+?\\s*;\\s*)?BACKUP\\s+DATABASE\\s+(\\[(?:[^\\]]|\\]\\])+\\]|\\S+)"
            + "\\s+TO\\s+DISK\\s*=\\s*(?:\\?|N?'((?:[^']|'')*)')(?:\\s+WITH\\b.*?)?\\s*;?\\s*$");

    /** "[USE db;] RESTORE DATABASE [name] FROM DISK = ?|'file' [WITH ...]". */
    private static final Pattern RESTORE_DATABASE = Pattern.compile("(?is)^\\s*(?:USE\\s+\\S+?\\s*;\\s*)?RESTORE\\s+DATABASE\\s+(\\[(?:[^\\]]|\\]\\])+\\]|\\S+)"
            + "\\s+FROM\\s+DISK\\s*=\\s*(?:\\?|N?'((?:[^']|'')*)')(?:\\s+WITH\\b.*?)?\\s*;?\\s*$");

    /** "RESTORE HEADERONLY|FILELISTONLY FROM DISK = ?|'file' [WITH ...]": the backup sets of a file, the files of one set. */
    private static final Pattern RESTORE_LIST = Pattern.compile(
            "(?is)^\\s*RESTORE\\s+(HEADERONLY|FILELISTONLY)\\s+FROM\\s+DISK\\s*=\\s*(?:\\?|N?'((?:[^']|'')*)')(?:\\s+WITH\\b.*?)?\\s*;?\\s*$");

    /** The server's default data and log folders, read from its registry (xp_instance_regread of DefaultData, DefaultLog). */
    private static final Pattern DEFAULT_FOLDERS = Pattern.compile("(?is)\\bxp_instance_regread\\b.*\\bDefaultData\\b");

    /** What each role of sp_addrolemember grants its member in H2 (%s: the member; empty: nothing); H2 has no denial, so deny takes away. */
    private static final Map<String, String> ROLES = new HashMap<>();

    /** A user as H2's SCRIPT shows it: name, remark, salt, hash. */
    private static final Pattern SCRIPT_USER = Pattern.compile(
            "^CREATE USER IF NOT EXISTS \"((?:[^\"]|\"\")*)\"(?: COMMENT '((?:[^']|'')*)')? SALT '([0-9a-f]*)' HASH '([0-9a-f]*)'");

    /** The database that holds the logins. */
    private static final String MASTER = "master";

    /** The remark of a disabled login's users. */
    private static final String DISABLED = "disabled";

    /** A session's spid: its database's number times this, plus H2's session id in that database. */
    private static final int SPID_BASE = 1000000;

    static {
        ROLES.put("db_owner", "ALTER USER %s ADMIN TRUE");
        ROLES.put("db_datareader", "GRANT SELECT ON SCHEMA PUBLIC TO %s");
        ROLES.put("db_datawriter", "GRANT INSERT, UPDATE, DELETE ON SCHEMA PUBLIC TO %s");
        ROLES.put("db_denydatawriter", "REVOKE INSERT, UPDATE, DELETE ON SCHEMA PUBLIC FROM %s");
        ROLES.put("db_ddladmin", "GRANT ALTER ANY SCHEMA TO %s");
        // making users, backing up and granting are for H2's administrators only: these grant nothing
        ROLES.put("db_accessadmin", "");
        ROLES.put("db_backupoperator", "");
        ROLES.put("db_securityadmin", "");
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

    /** A connection as a disabled login is refused, as the server does. */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Connection connection = super.connect(url, info);
        if (connection != null) {
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(
                    "SELECT USER_NAME FROM INFORMATION_SCHEMA.USERS WHERE USER_NAME = CURRENT_USER AND REMARKS = " + literal(DISABLED))) {
                if (rs.next()) {
                    String user = rs.getString(1);
                    connection.close();
                    throw new SQLException("Login failed for user '" + user + "'. Reason: The account is disabled.", "28000", 18470);
                }
            }
        }
        return connection;
    }

    @Override
    protected Target parse(String rest, Properties info) {
        Properties props = lowerCaseKeys(info);
        int semicolon = rest.indexOf(';');
        if (semicolon >= 0) {
            putPairs(props, rest.substring(semicolon + 1), ";");
        }
        Target target = new Target();
        target.host = hostOf(semicolon >= 0 ? rest.substring(0, semicolon) : rest);
        // With neither databaseName nor database given, this stub always opens master; the
        // Microsoft driver names no database then, and the server puts the login into its own
        // default database, which need not be master.
        target.database = props.getProperty("databasename", props.getProperty("database", "master"));
        // Here integratedSecurity=true only takes the JVM's user.name with an empty password; the
        // Microsoft driver instead authenticates the Windows or Kerberos identity of the process
        // and sends no password.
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
     * and "Exec dbo.procedure" becomes "CALL procedure()", and "DELETE alias FROM table alias JOIN table2 alias2 ON c"
     * becomes "DELETE FROM table alias WHERE EXISTS (SELECT 1 FROM table2 alias2 WHERE c)".
     * The catalog becomes tables of values computed now: sys.databases (name, database_id) lists the
     * stand-in's databases; sys.sysprocesses (spid, dbid, loginame, hostname, program_name) and
     * sys.dm_exec_connections (session_id, client_net_address) list H2's sessions, a session inside
     * the program that holds the database coming from "<local machine>"; db_name(n) becomes the name
     * of database n, db_name() that of the current one. sys.sql_logins and sys.server_principals (name,
     * type S, sid, is_disabled) list the users of master, sys.database_principals (name, type S, sid) those of the
     * current database, or of the one it is named with ([database].sys.database_principals), the sid being the
     * name; IS_SRVROLEMEMBER('sysadmin', login) is 1 for an administrator of master, 0 for another user of it,
     * null for none (null for any other role); LOGINPROPERTY(name, 'IsExpired' | 'IsMustChange' | 'IsLocked') is
     * 0 (no password policy here), any other property null. The batch that reads the default data and log folders
     * from the registry (xp_instance_regread of DefaultData) becomes one row (InstallationPath,
     * LogFilePath), both the folder of the stand-in's databases.
     */
    @Override
    protected String rewrite(String sql, Target target) throws SQLException {
        if (DEFAULT_FOLDERS.matcher(sql).find()) {
            String folder = folder().getAbsolutePath();
            return table(new String[] { "InstallationPath VARCHAR", "LogFilePath VARCHAR" }, Arrays.<Object[]>asList(new Object[] { folder, folder }));
        }
        sql = INSERT_DEFAULT_VALUES.matcher(sql).replaceFirst("$1 INTO $2");
        // Answering @@IDENTITY with SCOPE_IDENTITY() differs from the server when a trigger
        // inserts into another identity table: there @@IDENTITY gives the trigger's value and
        // SCOPE_IDENTITY() the statement's own.
        sql = SELECT_IDENTITY.matcher(sql).replaceFirst("SELECT SCOPE_IDENTITY()");
        sql = EXEC_PROCEDURE.matcher(sql).replaceFirst("CALL $1()");
        sql = OBJECT_ID.matcher(sql).replaceAll("(SELECT NULLIF(COUNT(*), 0) FROM (SELECT ROUTINE_NAME N FROM INFORMATION_SCHEMA.ROUTINES"
                + " UNION ALL SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES) WHERE UPPER(N) = UPPER($1))");
        Matcher delete = DELETE_JOIN.matcher(sql);
        if (delete.find() && delete.group(1).equalsIgnoreCase(delete.group(3))) {
            sql = "DELETE FROM " + delete.group(2) + " " + delete.group(3) + " WHERE EXISTS (SELECT 1 FROM " + delete.group(4) + " "
                    + delete.group(5) + " WHERE " + delete.group(6) + ")" + (delete.group(7) == null ? "" : " AND (" + delete.group(7) + ")");
        }
        if (SYS_DATABASES.matcher(sql).find() || DB_NAME.matcher(sql).find()) {
            List<String> names = databases();
            List<Object[]> rows = new ArrayList<>();
            StringBuilder byNumber = new StringBuilder("CAST(CASE $1");
            for (int i = 0; i < names.size(); i++) {
                rows.add(new Object[] { names.get(i), i + 1 });
                byNumber.append(" WHEN ").append(i + 1).append(" THEN ").append(literal(names.get(i)));
            }
            String databases = table(new String[] { "name VARCHAR_IGNORECASE", "database_id INT" }, rows);
            sql = SYS_DATABASES.matcher(sql).replaceAll(Matcher.quoteReplacement(databases));
            Matcher dbName = DB_NAME.matcher(sql);
            StringBuffer out = new StringBuffer();
            while (dbName.find()) {
                dbName.appendReplacement(out, dbName.group(1).isEmpty() ? "CAST(DATABASE() AS VARCHAR_IGNORECASE)"
                        : Matcher.quoteReplacement(byNumber.toString().replace("$1", dbName.group(1)) + " END AS VARCHAR_IGNORECASE)"));
            }
            sql = dbName.appendTail(out).toString();
        }
        if (SYS_SESSIONS.matcher(sql).find()) {
            List<Object[]> processes = new ArrayList<>();
            List<Object[]> connections = new ArrayList<>();
            for (Object[] session : sessions(target)) {
                // The server numbers sessions with small spids; here a spid joins the database
                // number and H2's session id. Session 5 of the second database in databases() gets
                // 2 * 1000000 + 5 = 2000005, and KILL splits it back by division and remainder.
                int spid = (Integer) session[0] * SPID_BASE + (Integer) session[1];
                String client = session[3] == null ? null : hostOf(session[3].toString());
                processes.add(new Object[] { spid, session[0], session[2], client == null ? thisHost() : client,
                        session[4] == null ? "" : session[4] });
                connections.add(new Object[] { spid, client == null ? "<local machine>" : client });
            }
            Matcher view = SYS_SESSIONS.matcher(sql);
            StringBuffer out = new StringBuffer();
            while (view.find()) {
                view.appendReplacement(out, Matcher.quoteReplacement(view.group(1).equalsIgnoreCase("sysprocesses")
                        ? table(new String[] { "spid INT", "dbid INT", "loginame VARCHAR_IGNORECASE", "hostname VARCHAR_IGNORECASE",
                                "program_name VARCHAR_IGNORECASE" }, processes)
                        : table(new String[] { "session_id INT", "client_net_address VARCHAR_IGNORECASE" }, connections)));
            }
            sql = view.appendTail(out).toString();
        }
        Matcher principals = SYS_PRINCIPALS.matcher(sql);
        if (principals.find()) {
            StringBuffer out = new StringBuffer();
            do {
                boolean logins = !principals.group(2).equalsIgnoreCase("database_principals");
                List<Object[]> rows = new ArrayList<>();
                String database = logins ? MASTER : principals.group(1) == null ? target.database : unbracket(principals.group(1));
                for (Object[] user : users(database, target)) {
                    rows.add(new Object[] { user[0], "S", user[0], DISABLED.equals(user[1]) ? 1 : 0 });
                }
                principals.appendReplacement(out, Matcher.quoteReplacement(logins
                        ? table(new String[] { "name VARCHAR_IGNORECASE", "type VARCHAR_IGNORECASE", "sid VARCHAR_IGNORECASE",
                                "is_disabled INT" }, rows)
                        : table(new String[] { "name VARCHAR_IGNORECASE", "type VARCHAR_IGNORECASE", "sid VARCHAR_IGNORECASE" }, rows)));
            } while (principals.find());
            sql = principals.appendTail(out).toString();
        }
        Matcher member = IS_SRVROLEMEMBER.matcher(sql);
        if (member.find()) {
            List<Object[]> rows = new ArrayList<>();
            for (Object[] user : users(MASTER, target)) {
                rows.add(new Object[] { user[0], (Boolean) user[2] ? 1 : 0 });
            }
            String logins = table(new String[] { "name VARCHAR_IGNORECASE", "sysadmin INT" }, rows);
            StringBuffer out = new StringBuffer();
            do {
                // For any role but sysadmin this stub gives NULL, whereas the server answers 1 or
                // 0 for each of its fixed server roles, such as dbcreator, and NULL only for a
                // role name it does not know.
                member.appendReplacement(out, Matcher.quoteReplacement(member.group(1).equalsIgnoreCase("sysadmin")
                        ? "(SELECT sysadmin FROM " + logins + " WHERE name = " + member.group(2) + ")" : "CAST(NULL AS INT)"));
            } while (member.find());
            sql = member.appendTail(out).toString();
        }
        Matcher property = LOGINPROPERTY.matcher(sql);
        StringBuffer out = new StringBuffer();
        while (property.find()) {
            property.appendReplacement(out, property.group(1).matches("(?i)IsExpired|IsMustChange|IsLocked") ? "CAST(0 AS INT)" : "NULL");
        }
        sql = property.appendTail(out).toString();
        return LONGEST_VARCHAR.matcher(sql).replaceAll("VARCHAR(1000000000)");
    }

    /** The users of a database as H2 holds them: name, remark, whether administrator. */
    private List<Object[]> users(String database, Target target) throws SQLException {
        List<Object[]> users = new ArrayList<>();
        try (Connection conn = openDatabase(database, target); Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT USER_NAME, REMARKS, IS_ADMIN FROM INFORMATION_SCHEMA.USERS ORDER BY USER_NAME")) {
            while (rs.next()) {
                users.add(new Object[] { rs.getString(1), rs.getString(2), rs.getBoolean(3) });
            }
        }
        return users;
    }

    /** This machine's name, the host of the sessions opened inside the program that holds their database. */
    private static String thisHost() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /**
     * Commands: "ALTER DATABASE [name] SET SINGLE_USER WITH ROLLBACK IMMEDIATE" ends the database's
     * other sessions (H2 has no single-user mode: later sessions are not kept out; SINGLE_USER without
     * ROLLBACK IMMEDIATE and MULTI_USER only check that the database exists); "DROP DATABASE [name]"
     * drops it and its files (refused while it has sessions); "KILL spid" ends that session.
     * Logins: "USE [name]" moves the connection to that database (master is made when missing; statements
     * made before it carry out only the stand-in's commands there);
     * "CREATE LOGIN [name] WITH PASSWORD='...'" makes a user of master, "CREATE LOGIN [name] FROM WINDOWS"
     * one with a random password kept nowhere, "ALTER LOGIN [name] WITH
     * PASSWORD='...'" sets its password there and in each database that has its user, "ALTER LOGIN
     * [name] DISABLE|ENABLE" marks the login and its users disabled or not, "DROP LOGIN [name]" drops the
     * user of master (its users in other databases stay, as the server's do); "CREATE USER [name] FOR
     * LOGIN [login]" makes a user of the current database with the login's password (a user has its
     * login's name, as the server's code names them), "DROP USER [name]" drops it;
     * "{call sp_addrolemember(?,?)}" grants the member what its role holds (db_owner: administrator;
     * db_datareader: select; db_datawriter: insert, update, delete; db_denydatawriter takes those away;
     * db_ddladmin: alter any schema; db_accessadmin, db_backupoperator, db_securityadmin: nothing, as H2
     * leaves making users, backing up and granting to its administrators); "USE [name]; command" runs
     * one of these commands in that database.
     * Backups (a "USE db;" before them does not matter): "BACKUP DATABASE [name] TO DISK = ?|'file'"
     * writes H2's script of the database to the file (options such as FORMAT, CHECKSUM are not used:
     * the file always holds just this backup); "RESTORE DATABASE [name] FROM DISK = ?|'file'" empties
     * the database (made when missing; refused while it has other sessions) and runs the file's script
     * in it (options such as FILE, REPLACE and MOVE are not used: H2 keeps a database in one file named
     * after it); "RESTORE HEADERONLY|FILELISTONLY FROM DISK = ..." check that the file is such a backup.
     * Each of them takes a file on a share as a file of the stand-in's folder (see disk()).
     */
    @Override
    protected Command command(String sql, Target target) {
        Matcher alter = ALTER_DATABASE_USER.matcher(sql);
        if (alter.find()) {
            String database = unbracket(alter.group(1));
            boolean rollback = alter.group(2).equalsIgnoreCase("SINGLE_USER") && alter.group(3).matches("(?is)\\s*WITH\\s+ROLLBACK\\s+IMMEDIATE\\s*");
            return parameters -> {
                exists(database, target);
                if (rollback) {
                    abortSessions(database, target, null);
                }
            };
        }
        Matcher drop = DROP_DATABASE.matcher(sql);
        if (drop.find()) {
            String database = unbracket(drop.group(1));
            return parameters -> {
                exists(database, target);
                dropDatabase(database, target);
            };
        }
        Matcher kill = KILL.matcher(sql);
        if (kill.find()) {
            long spid = Long.parseLong(kill.group(1));
            return parameters -> {
                List<String> names = databases();
                int number = (int) (spid / SPID_BASE);
                if (number < 1 || number > names.size() || abortSessions(names.get(number - 1), target, (int) (spid % SPID_BASE)) == 0) {
                    throw new SQLException("Process ID " + spid + " is not an active process ID.", "42000");
                }
            };
        }
        Matcher use = USE.matcher(sql);
        if (use.find()) {
            String database = unbracket(use.group(1));
            return parameters -> {
                if (!fileName(database).equals(MASTER)) {
                    exists(database, target);
                }
                openDatabase(database, target).close();
                target.database = database;
            };
        }
        Matcher login = LOGIN_PASSWORD.matcher(sql);
        if (login.find()) {
            boolean create = login.group(1).equalsIgnoreCase("CREATE");
            String name = unbracket(login.group(2));
            // a Windows login: a random password kept nowhere
            String password = login.group(3) == null ? UUID.randomUUID().toString() : login.group(3).replace("''", "'");
            return parameters -> {
                try (Connection master = openDatabase(MASTER, target); Statement stmt = master.createStatement()) {
                    stmt.execute((create ? "CREATE USER " : "ALTER USER ") + quote(name) + (create ? " PASSWORD " : " SET PASSWORD ") + literal(password));
                    if (!create) {
                        String[] credential = credential(master, name);
                        inEachDatabase(name, "ALTER USER " + quote(name) + " SET SALT X'" + credential[0] + "' HASH X'" + credential[1] + "'", target);
                    }
                }
            };
        }
        Matcher state = LOGIN_STATE.matcher(sql);
        if (state.find()) {
            String comment = "COMMENT ON USER " + quote(unbracket(state.group(1))) + " IS "
                    + (state.group(2).equalsIgnoreCase("DISABLE") ? literal(DISABLED) : "NULL");
            return parameters -> {
                try (Connection master = openDatabase(MASTER, target); Statement stmt = master.createStatement()) {
                    stmt.execute(comment);
                }
                inEachDatabase(unbracket(state.group(1)), comment, target);
            };
        }
        Matcher createUser = CREATE_USER.matcher(sql);
        if (createUser.find()) {
            String name = unbracket(createUser.group(1));
            String loginName = unbracket(createUser.group(2));
            return parameters -> {
                String[] credential;
                try (Connection master = openDatabase(MASTER, target)) {
                    credential = credential(master, loginName);
                }
                try (Connection conn = openDatabase(target.database, target); Statement stmt = conn.createStatement()) {
                    stmt.execute("CREATE USER " + quote(name) + " SALT X'" + credential[0] + "' HASH X'" + credential[1] + "'");
                    if (DISABLED.equals(credential[2])) {
                        stmt.execute("COMMENT ON USER " + quote(name) + " IS " + literal(DISABLED));
                    }
                }
            };
        }
        Matcher dropUser = DROP_USER.matcher(sql);
        if (dropUser.find()) {
            String name = unbracket(dropUser.group(2));
            boolean ofLogin = dropUser.group(1).equalsIgnoreCase("LOGIN");
            return parameters -> {
                try (Connection conn = openDatabase(ofLogin ? MASTER : target.database, target); Statement stmt = conn.createStatement()) {
                    stmt.execute("DROP USER " + quote(name));
                }
            };
        }
        Matcher backup = BACKUP_DATABASE.matcher(sql);
        if (backup.find()) {
            String database = unbracket(backup.group(1));
            return parameters -> {
                exists(database, target);
                try (Connection conn = openDatabase(database, target); Statement stmt = conn.createStatement()) {
                    stmt.execute("SCRIPT TO " + literal(disk(backup.group(2), parameters)));
                }
            };
        }
        Matcher restore = RESTORE_DATABASE.matcher(sql);
        if (restore.find()) {
            String database = unbracket(restore.group(1));
            return parameters -> {
                String file = backupFile(disk(restore.group(2), parameters));
                try (Connection conn = open(database, target, false); Statement stmt = conn.createStatement()) {
                    try (ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID <> SESSION_ID()")) {
                        if (rs.next() && rs.getInt(1) > 0) {
                            throw new SQLException("Exclusive access could not be obtained because the database is in use.", "42000");
                        }
                    }
                    stmt.execute("DROP ALL OBJECTS");
                    stmt.execute("RUNSCRIPT FROM " + literal(file));
                }
            };
        }
        Matcher list = RESTORE_LIST.matcher(sql);
        if (list.find()) {
            return parameters -> backupFile(disk(list.group(2), parameters));
        }
        if (ADD_ROLE_MEMBER.matcher(sql).find()) {
            return parameters -> {
                Object role = parameters.containsKey(1) ? parameters.get(1) : parameters.get("rolename");
                Object member = parameters.containsKey(2) ? parameters.get(2) : parameters.get("membername");
                String grant = ROLES.get(String.valueOf(role).toLowerCase(Locale.ROOT));
                // Only the eight roles in ROLES are known here. A database role made with CREATE
                // ROLE, which the server accepts in sp_addrolemember, gets this error instead.
                if (grant == null || member == null) {
                    throw new SQLException("Cannot alter the role '" + role + "', because it does not exist or you do not have permission.", "42000");
                }
                if (!grant.isEmpty()) {
                    try (Connection conn = openDatabase(target.database, target); Statement stmt = conn.createStatement()) {
                        stmt.execute(String.format(grant, quote(member.toString())));
                    }
                }
            };
        }
        Matcher useThen = USE_THEN.matcher(sql);
        if (useThen.find()) {
            Command first = command(useThen.group(1), target);
            Command then = command(useThen.group(2), target);
            if (then != null) {
                return parameters -> {
                    first.run(parameters);
                    then.run(parameters);
                };
            }
        }
        return null;
    }

    /**
     * The rows of RESTORE HEADERONLY and FILELISTONLY (the command checks the file): a backup file holds
     * one backup set (Position 1) of one data file (LogicalName data, PhysicalName data.mv.db, Type D).
     */
    @Override
    protected String answer(String sql, Target target) {
        Matcher list = RESTORE_LIST.matcher(sql);
        if (!list.find()) {
            return super.answer(sql, target);
        }
        // HEADERONLY gives only the column Position, and FILELISTONLY only LogicalName,
        // PhysicalName and Type. The server's results have many more columns, such as BackupName,
        // DatabaseName and BackupStartDate, which this stub does not return.
        return list.group(1).equalsIgnoreCase("HEADERONLY") ? table(new String[] { "Position INT" }, Arrays.<Object[]>asList(new Object[] { 1 }))
                : table(new String[] { "LogicalName VARCHAR", "PhysicalName VARCHAR", "Type VARCHAR" },
                        Arrays.<Object[]>asList(new Object[] { "data", "data.mv.db", "D" }));
    }

    /**
     * The file of DISK = 'file', or of DISK = ? (the first parameter). A share name \\host\share\path
     * (\ or / between the names, as the server joins a share and a path) is the file host/share/path of the
     * stand-in's folder (beside its databases), so distinct share names stay distinct; any other name stays as it is.
     */
    private String disk(String file, Map<Object, Object> parameters) {
        String name = file != null ? file.replace("''", "'") : String.valueOf(parameters.get(1));
        return name.startsWith("\\\\") ? folder().toPath().resolve(name.substring(2).replace('\\', '/')).toString() : name;
    }

    /** A backup file the stand-in wrote (H2's script, see BACKUP DATABASE); fails as the server does for another file. */
    private static String backupFile(String file) throws SQLException {
        try (BufferedReader in = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            String first = in.readLine();
            // Any readable file whose first line starts with "-- H2 " passes as a backup. The
            // server instead reads the header of its own backup format and rejects such a text
            // file.
            if (first != null && first.startsWith("-- H2 ")) {
                return file;
            }
        } catch (IOException | InvalidPathException e) {
            // no such file, or none that can be read: not a backup
        }
        throw new SQLException("Cannot open backup device '" + file + "'. RESTORE is terminating abnormally.", "42000");
    }

    private static String unbracket(String name) {
        // Only brackets are stripped, with ]] turned back into ]. A name in double quotes, which
        // the server also accepts as a delimited identifier, keeps its quotes here.
        return name.startsWith("[") && name.endsWith("]") ? name.substring(1, name.length() - 1).replace("]]", "]") : name;
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** H2's connection to a database of the server with the target's credentials; master is made when missing. */
    private Connection openDatabase(String database, Target target) throws SQLException {
        return open(database, target, !fileName(database).equals(MASTER));
    }

    /** A login's salt, hash and remark (null for none) as master holds them; fails as the server does for an unknown login. */
    private static String[] credential(Connection master, String login) throws SQLException {
        try (Statement stmt = master.createStatement(); ResultSet rs = stmt.executeQuery("SCRIPT NODATA NOSETTINGS")) {
            while (rs.next()) {
                Matcher user = SCRIPT_USER.matcher(rs.getString(1));
                if (user.find() && user.group(1).replace("\"\"", "\"").equalsIgnoreCase(login)) {
                    return new String[] { user.group(3), user.group(4), user.group(2) == null ? null : user.group(2).replace("''", "'") };
                }
            }
        }
        throw new SQLException("'" + login + "' is not a valid login or you do not have permission.", "42000");
    }

    /** Runs a statement in each database other than master that has a user of the given name (and that the target's user may change). */
    private void inEachDatabase(String user, String statement, Target target) {
        for (String database : databases()) {
            if (database.equals(MASTER)) {
                continue;
            }
            try (Connection conn = open(database, target, true); PreparedStatement find = conn.prepareStatement(
                    "SELECT COUNT(*) FROM INFORMATION_SCHEMA.USERS WHERE UPPER(USER_NAME) = UPPER(?)")) {
                find.setString(1, user);
                try (ResultSet rs = find.executeQuery(); Statement stmt = conn.createStatement()) {
                    if (rs.next() && rs.getInt(1) > 0) {
                        stmt.execute(statement);
                    }
                }
            } catch (SQLException e) {
                // a database the target's user cannot log on to or change: not changed
            }
        }
    }

    /** Fails as the server does for a database it does not have. */
    private void exists(String database, Target target) throws SQLException {
        if (!databases().contains(fileName(database))) {
            throw new SQLException("Database '" + database + "' does not exist. Make sure that the name is entered correctly.", "42000");
        }
    }
}
