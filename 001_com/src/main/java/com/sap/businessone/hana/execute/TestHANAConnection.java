/*
 * Command-line connectivity check: when user, password and server are all non-empty, main opens a
 * HANA connection through createConnection. Success prints nothing, and the returned true is not
 * used. Any failure surfaces as a RuntimeException with no message or cause, which ends main
 * abnormally. With a value missing, nothing is attempted.
 */
package com.sap.businessone.hana.execute;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Utility class to check DB connection.
 */
public class TestHANAConnection {
    public static void main(String[] args) {
        String usage = "Usage: init SLD database [args...]\nWhere [args...] are:\n"
                + "-u, --username  <value>        HANA username\n"
                + "-p, --password  <value>        HANA password\n"
                + "-url            <value>        HANA serverInstance\n"
                + "Where [option...] are:\n" + "-h,-help"
                + "                       help information\n";
        String username = "";
        String password = "";
        String serverInstance = "";

        /*
         * get parameter from cmd for example -u system -p *** -url 127.0.0.1
         */
        for (int i = 0; i < args.length; i++) {
            // Each flag matches case-insensitively and takes the next argument; help prints the
            // usage but does not stop the run.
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
            if (args[i].equalsIgnoreCase("-h")) {
                System.out.println(usage);
            }
            if (args[i].equalsIgnoreCase("--help")) {
                System.out.println(usage);
            }
        }
        if (!(username.equals("") || password.equals("") || serverInstance.equals(""))) {

            TestHANAConnection excutor = new TestHANAConnection();
            excutor.createConnection(serverInstance, username, password, 10);

        }

    }

    /**
     * create the connection to HANA db
     * 
     * @param serverInstance
     * @param username
     * @param password
     * @param eventTimeoutSeconds
     * @return true if connected; otherwise a RuntimeException is thrown
     */
    public boolean createConnection(String serverInstance, String username, String password,
            int eventTimeoutSeconds) {
        Connection connection = null;

        try {
            Class.forName("com.sap.db.jdbc.Driver");
            DriverManager.setLoginTimeout(eventTimeoutSeconds);
            // The connection is not kept; the only thing that matters is whether one was obtained.
            connection =
                    DriverManager.getConnection(
                            String.format("jdbc:sap://%s?reconnect=true;", serverInstance),
                            username, password);
            // This null test sits inside the try, so its exception is caught and replaced by the
            // catch's own. Callers therefore get the same bare RuntimeException for every failure,
            // e.g. a missing driver class or a wrong password.
            if (connection == null) {
                throw new RuntimeException();
            }

        } catch (Exception e) {
            throw new RuntimeException();
        }
        return true;
    }

}
