/*
 * On web application start, initializes the key store manager, then sets the EclipseLink target
 * platform from the URL of the JNDI data source sld, and only then hands over to the parent OData
 * listener.
 */
package com.sap.businessone.sld;

import com.sap.businessone.sld.cipher.KeyStoreManage;
import com.sap.odataframework.core.enums.GlobalConfig;
import com.sap.odataframework.web.listener.DefaultODataInitialListener;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletContextEvent;
import javax.sql.DataSource;

public class BaseODataInitialListener extends DefaultODataInitialListener {

	@Override
	public void contextInitialized(ServletContextEvent event) {
		KeyStoreManage.getInstance().init();

		initTargetDatabase();
		super.contextInitialized(event);
	}

	protected void initTargetDatabase() {
		try {
			Context initCtx = new InitialContext();
			DataSource ds = (DataSource) initCtx.lookup("java:comp/env/sld");
			String connUrl = ds.getConnection().getMetaData().getURL();
			if (connUrl.startsWith("jdbc:sqlserver://")) {
				GlobalConfig.ECLIPSELINK_TARGET_DATABASE = "org.eclipse.persistence.platform.database.SQLServerPlatform";
			} else if (connUrl.startsWith("jdbc:sap://")) {
				GlobalConfig.ECLIPSELINK_TARGET_DATABASE = "com.sap.persistence.platform.database.HDBPlatform";
			} else {
				throw new RuntimeException("Unsupported DB Type:  " + connUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
