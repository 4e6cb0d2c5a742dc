/*
 * Builds EntityManagers for SAP HANA and caches one EntityManagerFactory per connection URL and
 * profile name. The first call for a key creates the factory from the profile's persistence unit,
 * passing the JDBC driver, credentials, URL and the HANA EclipseLink platform. Later calls reuse
 * that factory.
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

public class SBOHanaEntityManagerCreator implements SBOEntityManagerCreator {

	private ConcurrentHashMap<String, EntityManagerFactory> factories = new ConcurrentHashMap<String, EntityManagerFactory>();

	public static final String driverName = "com.sap.db.jdbc.Driver";

	public static final String targetName = "com.sap.persistence.platform.database.HDBPlatform";

	public EntityManager createEntityManager(SBOEntityProfile profile, DBServerInstance dbserver, String dbname) {

		  // The database name becomes the quoted current schema, and reconnect is switched on in
		  // the URL.
		  String url = String.format("jdbc:sap://%s?reconnect=on&currentschema=\"%s\"", DBConnectionFactory.normalizeHostname(dbserver.getName()),dbname);
		
		// The key covers only the URL and profile name, so a cached factory is reused whatever
		// user or password later calls pass.
		String key = url + profile.getName();
		EntityManagerFactory ef = factories.get(key);
		if (ef == null) {
			Map<String, String> properties = new HashMap<>();
			properties.put("javax.persistence.jdbc.driver", driverName);
			properties.put("javax.persistence.jdbc.user", dbserver.getUserName());
			properties.put("javax.persistence.jdbc.password", dbserver.getPassword());
			properties.put("javax.persistence.jdbc.url", url);
			properties.put("eclipselink.target-database", targetName);

			EntityManagerFactory newEF = Persistence.createEntityManagerFactory(profile.getName(), properties);
			// When two threads race, the one whose factory arrives second closes it and uses the
			// stored factory.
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
