/*
 * Supplies the repository SDK with a database connection, a locale and a system URI taken from a
 * DeployContext. CredentialMode chooses tenant or super-admin credentials for both the connection
 * and the user. getSystemUri builds a system name from HANA server info keys and the chosen user,
 * and getUser reads the user back out of that URI, so both follow the same mode. Equality and
 * hashing use the context's config plus the mode, so two inputs over different contexts with equal
 * configs count as the same.
 */
package com.sap.businessone.model.renew.sdk;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.config.HanaSrvInfoProvider;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.ndb.studio.sdk.base.URIToolKit;
import com.sap.ndb.studio.sdk.base.exceptions.InvalidURIException;
import com.sap.ndb.studio.sdk.repository.IRepositoryInput;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

public class DefaultRespositoryInput implements IRepositoryInput {
    	
    private static final Log logger =  LogFactory.getLogger(DefaultRespositoryInput.class);
    
    /**
     * Fills in sid, host, a port made of 3 then the instance number then 15, and the user. For
     * example, sid ABC, host h, instance 00 and user U give ABC:h:30015:U.
     */
    private static final String SYS_URI_TEMPLATE = "%s:%s:3%s15:%s";
    private DeployContext context;
    private CredentialMode mode;
    
    public DefaultRespositoryInput(DeployContext context, CredentialMode mode) {
        this.context = context;
        this.mode = mode;
    }
    
    /**
     * A null mode fails the switch with NullPointerException. SQL failures are rethrown as
     * ModelException naming the schema.
     */
    public Connection getConnection() {
        Connection conn = null;
        try {
            switch (mode) {
                case TENANT_ISOLATED : conn = context.getTenantConnection();
                break;
                case SUPER_DB_ADMIN : conn = context.getSuperConnection();
                break;
            }
            return conn;
        } catch (SQLException e) {
            throw new ModelException(e, "Failed to retrieve Database connection for schema [ %s ]", context.getSchemaName());
        }
    }

    public Locale getLocale() {
        return Locale.ENGLISH;
    }

    @Override
    public URI getSystemUri() {
    	String userName = null;
    	switch (mode) {
            case TENANT_ISOLATED :{
            	userName = context.getTenantUser();
            };
            break;
            case SUPER_DB_ADMIN :{
            	userName = context.getSuperDataSourceUser();
            }
            break;
    	}
    	logger.debug("Name of tenant user is :" + userName);

        HanaSrvInfoProvider infoProvider = context.getHanaInfoProvider();
        
        String host = infoProvider.getValueByKey("net_publicname");
        String sid = infoProvider.getValueByKey("sid");
        String instanceNum = infoProvider.getValueByKey("sapsystem");
        String uri = String.format(SYS_URI_TEMPLATE, sid, host, instanceNum, userName);
        logger.debug("Generated SYSTEM URI is : " + uri);
        return URIToolKit.getURIFromSystemName(uri);
    }

    /**
     * Parses the user back out of a freshly built system URI. An InvalidURIException is logged and
     * yields null instead of propagating.
     */
    public String getUser()  {
        try {
            return  URIToolKit.getUserName(getSystemUri());
        } catch (InvalidURIException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the context's config rather than the context object, matching equals.
        result = prime * result + ((context == null) ? 0 : context.getConfig().hashCode());
        result = prime * result + ((mode == null) ? 0 : mode.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DefaultRespositoryInput other = (DefaultRespositoryInput)obj;
        if (context == null) {
            if (other.context != null)
                return false;
        } else if (!context.getConfig().equals(other.context.getConfig()))
            return false;
        if (mode != other.mode)
            return false;
        return true;
    }
}
