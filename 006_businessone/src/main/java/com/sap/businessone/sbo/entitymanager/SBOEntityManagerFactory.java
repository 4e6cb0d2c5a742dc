/*
 * Picks the EntityManager creator that matches the server's database type and hands the request to
 * it. A single creator is kept per DBMServerType in a shared static map, so every caller of the
 * same type reaches the same creator and its cached factories.
 */
package com.sap.businessone.sbo.entitymanager;

import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.sld.model.DBServerInstance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;

/**
 * Abstract factory class which creates EntityManagers to communicate with different DBMS supported in Business One.
 */
public final class SBOEntityManagerFactory
{
    /**
     * Is shared by all threads; computeIfAbsent on a ConcurrentHashMap runs the mapping function
     * at most once per type, so each type gets one creator.
     */
    private static Map<DBMServerType, SBOEntityManagerCreator> creators = new ConcurrentHashMap<>();

    private SBOEntityManagerFactory()
    {
        // Throws even when called through reflection, so the class is only ever used through its
        // static method.
        throw new UnsupportedOperationException();
    }

    public static EntityManager createEntityManager(final SBOEntityProfile profile, final DBServerInstance dbserver, final String dbname)
    {
        DBMServerType dbType = DBMServerType.get(dbserver.getServerType());
        SBOEntityManagerCreator creator = creators.computeIfAbsent(dbType, type -> {
            switch (type)
            {
                case HANA:
                    return new SBOHanaEntityManagerCreator();
                default:
                    /*
                     * Non HANA servers are treated as servers of MSSQL type.
                     */
                    return new SBOMSSQLEntityManagerCreator();
            }
        });
        return creator.createEntityManager(profile, dbserver, dbname);
    }
}
