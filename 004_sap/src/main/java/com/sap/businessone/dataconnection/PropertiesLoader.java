/*
 * When the class initializes, loads the file named by the UNIT_TEST_PROPERTIES environment
 * variable and copies every entry into the JVM system properties. It then caches the URL, user and
 * password values for the hana, license server and SQL server keys.
 */
package com.sap.businessone.dataconnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

public class PropertiesLoader {
    static Properties props;
    static String catalina_home;
    static String data_connection_properties;
    static String hana_url;
    static String hana_user;
    static String hana_pwd;
    static String license_server_url;
    static String license_server_user;
    static String license_server_pwd;
    static String sql_server_url;
    static String sql_server_user;
    static String sql_server_pwd;

    static {
        try {
            // If the variable is unset or the file cannot be read, the error is printed and the
            // fields take whatever system properties already exist.
            InputStream in = new FileInputStream(System.getenv("UNIT_TEST_PROPERTIES"));
            props = new Properties();
            props.load(in);
            Set<Object> keys = props.keySet();
            for (Object key : keys) {
                System.setProperty(String.valueOf(key), String.valueOf(props.get(key)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        catalina_home = System.getProperty("catalina.home");
        // Built by string concatenation, so a missing catalina.home gives a path starting with
        // null, for example null/conf/dataconnection.properties on Unix.
        data_connection_properties = catalina_home + File.separator + "conf" + File.separator + "dataconnection.properties";
        hana_url = System.getProperty("hana.url");
        hana_user = System.getProperty("hana.user");
        hana_pwd = System.getProperty("hana.pwd");
        license_server_url = System.getProperty("license.server.url");
        license_server_user = System.getProperty("license.server.user");
        license_server_pwd = System.getProperty("license.server.pwd");
        sql_server_url = System.getProperty("sql.server.url");
        sql_server_user = System.getProperty("sql.server.user");
        sql_server_pwd = System.getProperty("sql.server.pwd");
    }
}
