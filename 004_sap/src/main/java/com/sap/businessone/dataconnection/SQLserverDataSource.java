package com.sap.businessone.dataconnection;

import java.util.Objects;

import org.apache.tomcat.jdbc.pool.DataSource;

/**
 * The SQLserverDataSource is used to get connections to SQL server based on
 * org.apache.tomcat.jdbc.pool.DataSource in order to facilitate the maintenance
 *
 */
public class SQLserverDataSource {

    private static final String SQLSERVER_JDBC_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    // The max Active in the connection pool.
    private static final int Max_Active = 20;
    // The max Idle in the connection pool.
    private static final int Max_Idle = 10;
    // The max time to wait.
    private static final int Max_wait = 5;

    /**
     * This must stay above sql_dataSource, whose constructor configures it.
     */
    private static DataSource dataSource = new DataSource();
    private static final SQLserverDataSource sql_dataSource = new SQLserverDataSource();

    private SQLserverDataSource() {
        initial();
    }

    /**
     * Each call replaces the URL and credentials on the one shared DataSource, so all callers get
     * the settings of the latest call.
     */
    public static DataSource getDataSourceInstance(String url, String user, String password) {

        if (!Objects.equals(url, dataSource.getUrl()) || !Objects.equals(user, dataSource.getUsername())
                || !Objects.equals(password, dataSource.getPassword())) {
            dataSource.close();
        }
        dataSource.setUrl(url);
        dataSource.setUsername(user);
        dataSource.setPassword(password);

        return dataSource;
    }

    private static void initial() {

        dataSource.setDriverClassName(SQLSERVER_JDBC_DRIVER);
        dataSource.setUrl(null);
        dataSource.setUsername(null);
        dataSource.setPassword(null);
        dataSource.setMaxActive(Max_Active);
        dataSource.setMaxIdle(Max_Idle);
        dataSource.setMaxWait(Max_wait);
    }

    /**
     * Replace the current DataSource with a newly initialized one.
     */
    public static synchronized void resetDataSourceInstance() {
        // Reset leaves URL and credentials null, so getDataSourceInstance must supply them before
        // any connection is taken.
        dataSource = new DataSource();
        initial();
    }

}
