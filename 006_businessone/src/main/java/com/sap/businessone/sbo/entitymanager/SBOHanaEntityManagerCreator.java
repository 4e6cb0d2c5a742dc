/*
 * Builds EntityManagers for Business One databases on HANA. The JDBC URL is learned by opening a
 * real connection through DBConnectionHANACreator, with the schema added as a URL parameter. One
 * EntityManagerFactory is cached per URL and persistence unit and is replaced once it is closed.
 * Each manager returned has already run and committed SET SCHEMA for the given database.
 */
package com.sap.businessone.sbo.entitymanager;

import com.sap.businessone.dbconnection.DBConnectionHANACreator;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.StringUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Creates EntityManager needed to communicate with Business One installation on SAP Hana.
 */
public final class SBOHanaEntityManagerCreator implements SBOEntityManagerCreator
{
    public static final String driverName = "com.sap.db.jdbc.Driver";
    public static final String targetName = "com.sap.persistence.platform.database.HDBPlatform";

    /**
     * The key is the URL followed directly by the profile name; user and password are read only
     * when a factory is first built.
     */
    private final ConcurrentHashMap<String, EntityManagerFactory> factories = new ConcurrentHashMap<>();

    @Override
    public EntityManager createEntityManager(final SBOEntityProfile profile, final DBServerInstance dbserver, final String dbname)
    {
        final String url = getServerUrl(dbserver, dbname);
        final String key = url + profile.getName();
        // A factory closed elsewhere is removed here, so the computeIfAbsent below builds a new
        // one instead of returning a dead one.
        if (factories.containsKey(key) && !factories.get(key).isOpen())
        {
            factories.remove(key);
        }
        EntityManagerFactory ef = factories.computeIfAbsent(key, x -> {
            return Persistence.createEntityManagerFactory(profile.getName(), createProperties(url, dbserver.getUserName(), dbserver.getPassword()));
        });
        EntityManager em = ef.createEntityManager();
        // SET SCHEMA runs in its own short transaction, which is committed before returning, so
        // the caller gets a manager on dbname with no transaction open.
        em.getTransaction().begin();
        em.createNativeQuery("SET SCHEMA " + StringUtils.quote(dbname)).executeUpdate();
        em.getTransaction().commit();
        return em;
    }

    private static String getServerUrl(DBServerInstance dbserver, final String dbname)
    {
        DBConnectionHANACreator hanaDB = new DBConnectionHANACreator();
        String result = null;
        // The connection is opened only to obtain the URL the creator built, and
        // try-with-resources closes it straight away.
        try (Connection conn = hanaDB.createConnection(dbserver, dbname, -1))
        {
            result = hanaDB.getConnectionURL();
        }
        catch(SQLException e)
        {
            // A failure reaches the caller as an unchecked exception whose message names only the
            // server.
            throw new RuntimeException("Connecting to " + dbserver.getName() + " failed");
        }
        // The currentschema parameter makes connections from the factory start in dbname.
        return result + "&currentschema=" + dbname;
    }

    /**
     * Fills the standard JPA connection keys plus the EclipseLink target-database key that selects
     * the HANA platform class.
     */
    private static Map<String, String> createProperties(String url, String user, String password)
    {
        Map<String, String> properties = new HashMap<>();
        properties.put("javax.persistence.jdbc.driver", driverName);
        properties.put("javax.persistence.jdbc.url", url);
        properties.put("javax.persistence.jdbc.user", user);
        properties.put("javax.persistence.jdbc.password", password);
        properties.put("eclipselink.target-database", targetName);
        return properties;
    }
}
