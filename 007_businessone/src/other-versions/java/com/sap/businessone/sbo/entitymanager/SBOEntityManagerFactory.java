/*
 * Hands EntityManager creation to one creator per database server type: HANA gets the HANA creator
 * and every other type gets the SQL Server creator. Creators are built lazily on first use for a
 * type and shared through a static concurrent map.
 */
package com.sap.businessone.sbo.entitymanager;

import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.sld.model.DBServerInstance;

import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;

public class SBOEntityManagerFactory {

	private static ConcurrentHashMap<DBMServerType, SBOEntityManagerCreator> creators = new ConcurrentHashMap<>();

	public static EntityManager createEntityManager(SBOEntityProfile profile, DBServerInstance dbserver, String dbname) {

		DBMServerType type = DBMServerType.get(dbserver.getServerType());
		SBOEntityManagerCreator creator = creators.get(type);
		if (creator == null) {
			SBOEntityManagerCreator newCreator = null;
			switch (type) {
			case HANA:
				newCreator = new SBOHanaEntityManagerCreator();
				break;
			default:
				newCreator = new SBOMSSQLEntityManagerCreator();
			}

			// If another thread stored a creator first, putIfAbsent returns it and the one built
			// here is dropped, so each type keeps a single creator.
			creator = creators.putIfAbsent(type, newCreator);
			if (creator == null) {

				creator = newCreator;
			}

		}

		return creator.createEntityManager(profile, dbserver, dbname);
	}

}
