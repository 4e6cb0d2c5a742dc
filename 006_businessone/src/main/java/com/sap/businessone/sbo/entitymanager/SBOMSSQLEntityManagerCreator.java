package com.sap.businessone.sbo.entitymanager;

import com.sap.businessone.dbconnection.DBConnectionFactory;
import com.sap.businessone.sld.model.DBServerInstance;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class SBOMSSQLEntityManagerCreator implements SBOEntityManagerCreator
{
    public static final String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    public static final String targetName = "org.eclipse.persistence.platform.database.SQLServerPlatform";

    private final ConcurrentHashMap<String, EntityManagerFactory> factories = new ConcurrentHashMap<>();

    /**
     * As in the HANA creator, one EntityManagerFactory is kept per persistence unit, URL and user,
     * and later calls share it. A caller may close it (as CompanyDBDaoImpl.updateStatus does); a
     * closed factory is dropped, so that the next call builds a new one.
     */
    @Override public EntityManager createEntityManager(final SBOEntityProfile profile, final DBServerInstance dbserver, final String dbname)
    {
        String url = null;
        // The host name is normalized before it is used in the URL.
        String server = DBConnectionFactory.normalizeHostname(dbserver.getName());

        // Integrated security puts no user or password in the properties. With SQL Server
        // authentication, both come from dbserver.
        if (dbserver.getIsTrustedConnection())
        {
            url = String.format("jdbc:sqlserver://%s; DatabaseName=%s; integratedSecurity=true;", server, dbname);
        }
        else
        {
            //This is the alternative when SQL server authentication is used.
            url = String.format("jdbc:sqlserver://%s; DatabaseName=%s;", server, dbname);
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("javax.persistence.jdbc.driver", driverName);
        if (!dbserver.getIsTrustedConnection())
        {
            properties.put("javax.persistence.jdbc.user", dbserver.getUserName());
            properties.put("javax.persistence.jdbc.password", dbserver.getPassword());
        }
        properties.put("eclipselink.target-database", targetName);
        properties.put("javax.persistence.jdbc.url", url);
        final String key = profile.getName() + "|" + url + "|" + properties.get("javax.persistence.jdbc.user");
        factories.computeIfPresent(key, (x, old) -> old.isOpen() ? old : null);
        EntityManagerFactory ef = factories.computeIfAbsent(key, x -> Persistence.createEntityManagerFactory(profile.getName(), properties));
        return ef.createEntityManager();
    }
}
