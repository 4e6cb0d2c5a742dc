/*
 * Servlet startup listener that initialises the key store and picks the EclipseLink target
 * platform, then hands over to the parent OData listener. The platform is chosen from the driver
 * class of the JNDI data source "sld" and written to the shared GlobalConfig.
 */
package com.sap.businessone.sld;

import com.sap.businessone.sld.cipher.KeyStoreManage;
import com.sap.odataframework.core.enums.GlobalConfig;
import com.sap.odataframework.web.listener.DefaultODataInitialListener;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletContextEvent;
import javax.sql.DataSource;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;

public class BaseODataInitialListener extends DefaultODataInitialListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        KeyStoreManage.getInstance().init();
        // Both steps run before super.contextInitialized, so the key store and the GlobalConfig
        // value are in place when the parent's startup runs.
        initTargetDatabase();
        super.contextInitialized(event);
    }

    /**
     * Picks the EclipseLink target platform from the JDBC driver of the "sld" data source.
     * */
    protected void initTargetDatabase() {
        try {
            Context context = new InitialContext();
            DataSource obj = (DataSource) context.lookup("java:comp/env/sld");
            BasicDataSource dbcpDataSource = (BasicDataSource) obj;
            String driverName = dbcpDataSource.getDriverClassName();
            // A driver matching neither name leaves GlobalConfig.ECLIPSELINK_TARGET_DATABASE
            // unchanged.
            if (driverName.equals("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
                GlobalConfig.ECLIPSELINK_TARGET_DATABASE = "org.eclipse.persistence.platform.database.SQLServerPlatform";
            } else if (driverName.equals("com.sap.db.jdbc.Driver")) {
                GlobalConfig.ECLIPSELINK_TARGET_DATABASE = "com.sap.persistence.platform.database.HDBPlatform";
            }
        } catch (Exception e) {
            // Any failure here, such as a failed lookup, a data source that is not a
            // BasicDataSource or a null driver name, is only printed, and startup continues.
            e.printStackTrace();
        }
    }

}
