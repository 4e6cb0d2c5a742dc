/*
 * Command-line tool that adds or removes one cluster node by calling a stored procedure in a HANA
 * schema and reports on stdout. On failure it prints a line starting false& followed by a reason.
 * On success it prints true after an add, or true& plus the id returned by the remove procedure.
 * main reads the flags and checks them in a fixed order, stopping at the first problem. It then
 * opens a connection through createConnection, which prints its own failure line and returns null.
 */
package com.sap.businessone.hana.execute;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Utility class to Add/Remove SLD Node Info.
 */
public class SLDNodeOperations {
    /**
     * Prefix of every failure line; the reason follows directly, e.g. false&uuid missing..
     */
    static String retStr = "false&";

    public static void main(String[] args) {
        String usage = "Usage: init SLD database [args...]\nWhere [args...] are:\n"
                + "-u, --username  <value>        HANA username\n"
                + "-p, --password  <value>        HANA password\n"
                + "-url            <value>        HANA serverInstance\n"
                + "-db,            <value>        HANA SCHEMA name\n"
                + "-add                           Add SLD node\n"
                + "-remove                        Remove SLD node\n"
                + "-uuid                          SLD node ID\n"
                + "-sldurl                        SLD node URL\n" + "Where [option...] are:\n"
                + "-h,-help                       help information\n";

        String username = "";
        String password = "";
        String serverInstance = "";
        String schemaName = "";
        String uuid = "";
        String sldurl = "";
        int add = 0;
        int remove = 0;

        // Get parameters
        for (int i = 0; i < args.length; i++) {
            // Flags match case-insensitively and take the next argument as their value; -add and
            // -remove are switches without a value.
            if (args[i].equalsIgnoreCase("-u")) {
                username = args[i + 1];
            }
            if (args[i].equalsIgnoreCase("--username")) {
                username = args[i + 1];
            }
            if (args[i].equalsIgnoreCase("-p")) {
                password = args[i + 1];
            }
            if (args[i].equalsIgnoreCase("--password")) {
                password = args[i + 1];
            }
            if (args[i].equalsIgnoreCase("-url")) {
                serverInstance = args[i + 1];
            }
            if (args[i].equalsIgnoreCase("-db")) {
                schemaName = args[i + 1];
            }
            if (args[i].equalsIgnoreCase("-add")) {
                add = 1;
            }
            if (args[i].equalsIgnoreCase("-remove")) {
                remove = 1;
            }
            if (args[i].equalsIgnoreCase("-uuid")) {
                uuid = args[i + 1];
            }
            if (args[i].equalsIgnoreCase("-sldurl")) {
                sldurl = args[i + 1];
            }

            // Help prints the usage and ends at once, before any check or database access.
            if (args[i].equalsIgnoreCase("-h")) {
                System.out.println(usage);
                return;
            }
            if (args[i].equalsIgnoreCase("--help")) {
                System.out.println(usage);
                return;
            }
        }

        // Only the first missing value is reported, e.g. with neither username nor schema given,
        // only the username line prints.
        if (username.equals("")) {
            System.out.println(retStr + "username missing..");
            return;
        } else if (password.equals("")) {
            System.out.println(retStr + "password missing..");
            return;
        } else if (serverInstance.equals("")) {
            System.out.println(retStr + "database server url missing..");
            return;
        } else if (schemaName.equals("")) {
            System.out.println(retStr + "schema name missing..");
            return;
        }

        // Exactly one of -add and -remove must be given; neither or both is rejected.
        if ((add == 0 && remove == 0) || (add != 0 && remove != 0)) {
            System.out.println(retStr + "unique operation not specified..");
            return;
        }

        if (uuid.equals("")) {
            System.out.println(retStr + "uuid missing..");
            return;
        }

        // The SLD url is required only for add; remove never reads it.
        if (add != 0 && sldurl.equals("")) {
            System.out.println(retStr + "SLD url missing..");
            return;
        }

        if (add != 0) {
            SLDNodeOperations executor = new SLDNodeOperations();
            // On null, createConnection has already printed its false& line, so main just returns.
            Connection connection = executor.createConnection(serverInstance, username, password,
                    schemaName, 10);
            if (connection == null) {
                return;
            }
            try {
                // The id and url are bound as parameters, and true prints only after execute
                // returns; any exception prints false& with the driver's message instead.
                PreparedStatement insertStmt = connection.prepareStatement("call InsertClusterNode(?,?)");
                insertStmt.setString(1, uuid);
                insertStmt.setString(2, sldurl);
                insertStmt.execute();
            } catch (Exception e) {
                System.out.println(retStr + "Adding node failed: " + e.getMessage());
                return;
            }
            System.out.println("true"); // Adding node Successful
        } else if (remove != 0) {
            // Reported when the result set has no row; if execute yields no result set at all, the
            // next call throws and the failure line prints instead.
            String deletedUuid = "-1";
            SLDNodeOperations executor = new SLDNodeOperations();
            Connection connection = executor.createConnection(serverInstance, username, password,
                    schemaName, 10);
            if (connection == null) {
                return;
            }
            try {
                PreparedStatement stmt = connection.prepareStatement("call RemoveClusterNode(?)");
                stmt.setString(1, uuid);
                stmt.execute();
                ResultSet resultSet = stmt.getResultSet();
                // Only the first column of the first row is used as the removed id.
                if (resultSet.next()) {

                    deletedUuid = resultSet.getString(1);
                }

            } catch (Exception e) {
                System.out.println(retStr + "Removing node failed: " + e.getMessage());
                return;
            }
            System.out.println("true&" + deletedUuid); // Removing node
                                                       // Successful
        }
    }

    /**
     * Differs from ExecuteHANAScript.createConnection: a failed SET SCHEMA returns null instead of
     * the connection, so no procedure runs outside the requested schema. Each failure prints a
     * false& line with its reason.
     */
    public Connection createConnection(String serverInstance, String username, String password,
            String schemaName, int eventTimeoutSeconds) {
        try {
            Class.forName("com.sap.db.jdbc.Driver");
            // The login timeout is global to DriverManager; main passes 10 seconds.
            DriverManager.setLoginTimeout(eventTimeoutSeconds);
            Statement setStatement = null;
            Connection connection =
                    DriverManager.getConnection(
                            String.format("jdbc:sap://%s?reconnect=true;", serverInstance),
                            username, password);

            if (!schemaName.equals("")) {
                setStatement = connection.createStatement();
                try {
                    setStatement.execute("SET SCHEMA " + "\"" + schemaName.replace("\"", "\"\"") + "\"");
                } catch (Exception e) {
                    System.out.println(retStr + "SET SCHEMA Fail");
                    return null;
                }
            }
            return connection;
        } catch (Exception e) {
            System.out.println(retStr + "Error connecting to database: " + e.getMessage());
        }
        return null;
    }
}
