/*
 * Gives the BI SDK its connection, language and system URI from a DeployContext, with
 * CredentialMode picking tenant or super-admin credentials. Unlike the repository input, its
 * system name adds a fifth part, the encoded schema name. getSystemURI also records the chosen
 * user, which getRepositoryUser returns, so that getter returns null until getSystemURI has run.
 */
package com.sap.businessone.model.renew.sdk;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.config.HanaSrvInfoProvider;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.businessone.model.renew.util.ContentPackageUtil;
import com.sap.ndb.studio.bi.sdk.ISDKInput;
import com.sap.ndb.studio.sdk.base.URIToolKit;

import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

public class DefaultSDKInput implements ISDKInput {

    private static final Log logger = LogFactory.getLogger(DefaultSDKInput.class);
    /**
     * Example: sid ABC, host h, instance 00, user U and encoded schema S give ABC:h:30015:U:S.
     */
    private static final String SYS_URI_TEMPLATE = "%s:%s:3%s15:%s:%s";
    private DeployContext context;
    private CredentialMode mode;
    private String dbUserName;
    
    public DefaultSDKInput(DeployContext context, CredentialMode mode) {
        this.context = context;
        this.mode = mode;
    }
    
    /**
     * Uses the same mode switch as the repository input: a null mode throws NullPointerException,
     * and SQL errors become ModelException.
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

    /**
     * Overwrites dbUserName on every call, so the field tracks the most recent mode lookup.
     */
    public URI getSystemURI() {
        switch (mode) {
        case TENANT_ISOLATED :
            dbUserName = context.getTenantUser();
            break;
        case SUPER_DB_ADMIN :
            dbUserName = context.getSuperDataSourceUser();
            break;
        }
        logger.debug("Name of tenant user is :" + dbUserName);
        
        HanaSrvInfoProvider infoProvider = context.getHanaInfoProvider();
        
        String host = infoProvider.getValueByKey("net_publicname");
        String sid = infoProvider.getValueByKey("sid");
        String instanceNum = infoProvider.getValueByKey("sapsystem");
        String systemName = String.format(SYS_URI_TEMPLATE, sid, host, instanceNum, dbUserName, ContentPackageUtil.encodeSchemaName(context.getSchemaName()));
        
        logger.debug("Generated System name is : " + systemName);
        
        return URIToolKit.getURIFromSystemName(systemName);
    }
    
    public String getRepositoryUser() {
        return dbUserName;
    }

    public Locale getLanguage() {
        return Locale.ENGLISH;
    }
}
