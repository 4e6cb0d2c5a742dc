/*
 * Keeps a second Tomcat JDBC pool to the same URL and credentials as IMCEserverDataSource, sized
 * by the migration limits and abandoned timeout from SystemConfig. It is configured eagerly when
 * the class loads, and getDataSourceInstance hands it out without checking that the database is
 * reachable.
 */
package com.sap.businessone.dataconnection;

import com.sap.businessone.config.SystemConfig;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer;

public class MigrationDataSource {

    private static final String NGDB_JDBC_DRIVER = "com.sap.db.jdbc.Driver";
    private static PropertiesObject propertiesObject = PropertiesObject.getInstance();

    private static DataSource dataSource = new DataSource();
    /**
     * Constructing this instance runs initial() on dataSource, so that field must be initialized
     * on the line above first.
     */
    private static final MigrationDataSource imce_dataSource = new MigrationDataSource();

    private MigrationDataSource() {
        initial();
    }

    public static DataSource getDataSourceInstance() {
        return dataSource;
    }

    private static void initial() {
        dataSource.setDriverClassName(NGDB_JDBC_DRIVER);
        dataSource.setUrl(propertiesObject.getIMCE_URL());
        dataSource.setUsername(propertiesObject.getIMCE_USER());
        dataSource.setPassword(propertiesObject.getIMCE_PSSWORD());
        dataSource.setMaxActive(SystemConfig.getMigrationConnMaxActive());
        dataSource.setMaxIdle(SystemConfig.getMigrationConnMaxIdle());
        dataSource.setMaxWait(SystemConfig.getMigrationConnMaxWait());
        dataSource.setTestWhileIdle(true);
        dataSource.setMinEvictableIdleTimeMillis(1000);
        dataSource.setValidationQuery("select 1 from dummy");
        dataSource.setTestOnBorrow(true);
        dataSource.setJdbcInterceptors(StatementFinalizer.class.getName());
        int removeAbandonedTimeout = SystemConfig.getMigrationRemoveAbandonedTimeout();
        // Abandoned-connection removal is turned on only for a positive timeout.
        if (removeAbandonedTimeout > 0) {
            dataSource.setLogAbandoned(true);
            dataSource.setRemoveAbandoned(true);
            dataSource.setRemoveAbandonedTimeout(removeAbandonedTimeout);
        }
    }

    /**
     * Replaces the pool with a newly configured one; unlike the IMCE variant, it does not close
     * the previous pool.
     */
    public static synchronized void resetDataSourceInstance() {
        dataSource = new DataSource();
        initial();
    }
}
