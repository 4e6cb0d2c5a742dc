/*
 * Builds EntityManagers for Microsoft SQL Server and caches one EntityManagerFactory per profile
 * and connection URL. For trusted connections the URL turns on integrated security and no user or
 * password is passed. Otherwise the server instance's credentials go into the persistence
 * properties, together with the SQL Server EclipseLink platform.
 */
package com.sap.businessone.sbo.entitymanager;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.sld.model.DBServerInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class SBOMSSQLEntityManagerCreator implements SBOEntityManagerCreator {

	private ConcurrentHashMap<String, EntityManagerFactory> factories = new ConcurrentHashMap<String, EntityManagerFactory>();

	public static final String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	public static final String  targetName = "org.eclipse.persistence.platform.database.SQLServerPlatform";

	public EntityManager createEntityManager(SBOEntityProfile profile, DBServerInstance dbserver, String dbname) {

		String url = null;
		String server = DBConnectionFactory.normalizeHostname(dbserver.getName());
		// Trusted and untrusted connections produce different URLs, so they never share a cached
		// factory, even for the same server and database.
		if (dbserver.getIsTrustedConnection()) {			
			url = String.format("jdbc:sqlserver://%s; DatabaseName=%s; integratedSecurity=true;", server, dbname);
		}else{
			 url = String.format("jdbc:sqlserver://%s; DatabaseName=%s;", server, dbname);
		}
		
		// Factories are keyed by profile name and URL, so later calls for the same profile and
		// URL reuse the first factory, whatever credentials they pass.
		String key = profile.getName() + "|" + url;
		EntityManagerFactory ef = factories.get(key);
		if (ef == null) {
			Map<String, String> properties = new HashMap<>();
			properties.put("javax.persistence.jdbc.driver", driverName);
			if (!dbserver.getIsTrustedConnection()) {
				properties.put("javax.persistence.jdbc.user", dbserver.getUserName());
				properties.put("javax.persistence.jdbc.password", dbserver.getPassword());
			}
			properties.put("eclipselink.target-database", targetName);
			properties.put("javax.persistence.jdbc.url", url);

			EntityManagerFactory newEF = Persistence.createEntityManagerFactory(profile.getName(), properties);
			// putIfAbsent settles races: a thread whose factory arrives second closes it and takes
			// the stored one, so only one factory stays open per key.
			ef = factories.putIfAbsent(key, newEF);
			if (ef == null) {
				ef = newEF;
			} else {
				newEF.close();
			}
		}

		return ef.createEntityManager();
	}

}
