/*
 * Holds what one deployment run shares: the connection provider, configuration, a thread-safe
 * parameter map, a worker pool, DAOs, a permission manager, and lazily built repository and SDK
 * inputs for tenant and super-admin credentials. The tenant connection and the user names are
 * cached after first use, while super and source connections come from the provider on every call.
 * dispose stops the pool, disposes the repositories and SDKs for any inputs that were created,
 * closes the cached tenant connection and clears the parameters.
 */
package com.sap.businessone.model.renew.context;

import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.MonitoryLogger;
import com.sap.businessone.model.renew.config.DeployConfig;
import com.sap.businessone.model.renew.config.DeployScope;
import com.sap.businessone.model.renew.config.HanaSrvInfoProvider;
import com.sap.businessone.model.renew.connection.ConnectionProvider;
import com.sap.businessone.model.renew.connection.DBType;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.businessone.model.renew.permission.PermissionManager;
import com.sap.businessone.model.renew.resource.B1ModelMetaDao;
import com.sap.businessone.model.renew.resource.HANAModelResourceDao;
import com.sap.businessone.model.renew.sdk.CredentialMode;
import com.sap.businessone.model.renew.sdk.DefaultRespositoryInput;
import com.sap.businessone.model.renew.sdk.DefaultSDKInput;
import com.sap.businessone.tenant.DBCredential;
import com.sap.ndb.studio.bi.sdk.ISDKInput;
import com.sap.ndb.studio.bi.sdk.SDK;
import com.sap.ndb.studio.bi.sdk.SDKFactory;
import com.sap.ndb.studio.sdk.repository.IRepository;
import com.sap.ndb.studio.sdk.repository.IRepositoryInput;
import com.sap.ndb.studio.sdk.repository.RepositoryFactory;
import com.sap.ndb.studio.sdk.repository.exception.AuthorizationException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeployContext {
    private ConnectionProvider cp;
    private DeployConfig config;
    private HanaSrvInfoProvider infoProvider;
    /**
     * ConcurrentHashMap lets concurrent tasks share parameters, but it rejects null keys and
     * values with NullPointerException, so setContextParam(key, null) throws instead of clearing
     * the entry.
     */
    private Map<String, Object> params = new ConcurrentHashMap();
    private MonitoryLogger monitorLogger;
    private IRepositoryInput repoInput;
    private IRepositoryInput superRepoInput;
    private ISDKInput tenantInput;
    private ISDKInput superInput;
    private ConcurrentProcessor engine;
    private HANAModelResourceDao modelResourceDao;
    private B1ModelMetaDao b1MetaDao;
    private PermissionManager permissionManager;
    private Connection tenantConn;
    private String superDBUser;
    private String tenantDBUser;

    public DeployContext(ConnectionProvider cp, DeployConfig config, HanaSrvInfoProvider infoProvider) throws AuthorizationException {
        this.cp = cp;
        this.config = config;
        this.infoProvider = infoProvider;
        this.monitorLogger = new MonitoryLogger();
        this.engine = new ConcurrentProcessorImpl();
        // The resource DAO receives this context while the constructor is still running, before
        // b1MetaDao and permissionManager are assigned.
        this.modelResourceDao = new HANAModelResourceDao(this);
        this.b1MetaDao = new B1ModelMetaDao(config.getSchemaName(), cp);
        this.permissionManager = new PermissionManager(cp, config.getSchemaName());
    }

    public ConnectionProvider getConnectionProvider() {
        // Only this getter checks for a null provider; the other methods dereference cp directly.
        if (this.cp == null) {
            throw new ModelException("Connection Provider is not initialized");
        } else {
            return this.cp;
        }
    }

    public DeployConfig getConfig() {
        return this.config;
    }

    public HanaSrvInfoProvider getHanaInfoProvider() {
        return this.infoProvider;
    }

    /**
     * Synchronized so that concurrent callers share one cached tenant connection. It is reopened
     * from the provider for the configured schema when missing or closed, and dispose closes it.
     */
    public synchronized Connection getTenantConnection() throws SQLException {
        if (this.tenantConn == null || this.tenantConn != null && this.tenantConn.isClosed()) {
            String schemaName = this.config.getSchemaName();
            this.tenantConn = this.cp.getTenantConnection(schemaName);
        }

        return this.tenantConn;
    }

    /**
     * Not cached: each call goes back to the provider, and dispose does not close these
     * connections.
     */
    public Connection getSuperConnection() throws SQLException {
        return this.cp.getSuperConnection();
    }

    public Connection getSourceConnection() throws SQLException {
        String schemaName = this.config.getSchemaName();
        return this.cp.getSourceConnection(schemaName);
    }

    /**
     * Looked up once and cached; a null user name from the data source would cause a fresh lookup
     * on each call.
     */
    public synchronized String getSuperDataSourceUser() {
        if (this.superDBUser == null) {
            this.superDBUser = this.cp.getSuperDataSource().getUserName();
        }

        return this.superDBUser;
    }

    public synchronized String getTenantUser() {
        if (this.tenantDBUser == null) {
            this.tenantDBUser = this.getTenantCredential().getDBUser();
        }

        return this.tenantDBUser;
    }

    /**
     * Fetched from the provider on every call, unlike getTenantUser, which caches only the user
     * name.
     */
    public DBCredential getTenantCredential() {
        String schemaName = this.config.getSchemaName();
        return this.cp.getTenantDBCredential(schemaName);
    }

    public String getSchemaName() {
        return this.config.getSchemaName();
    }

    public void setContextParam(String key, Object val) {
        this.params.put(key, val);
    }

    /**
     * clazz only fixes T and is not checked at runtime. A wrong type surfaces as
     * ClassCastException where the caller uses the value, and a missing key returns null.
     */
    public <T> T getContextParam(String key, Class<T> clazz) {
        return (T) this.params.get(key);
    }

    public Object getContextParam(String key) {
        return this.params.get(key);
    }

    public DBType getSourceDBType() {
        return this.cp.getSourceDBType();
    }

    public DeployScope getDeployMode() {
        return this.config.getDeployScope();
    }

    public MonitoryLogger getMonitorLogger() {
        return this.monitorLogger;
    }

    public IRepositoryInput getTenantRepositoryInput() {
        // Built once under this object's lock with the tenant-isolated or super-admin credential
        // mode; the three getters below follow the same lazy pattern.
        synchronized(this) {
            if (this.repoInput == null) {
                this.repoInput = new DefaultRespositoryInput(this, CredentialMode.TENANT_ISOLATED);
            }
        }

        return this.repoInput;
    }

    public IRepositoryInput getAdminRepositoryInput() {
        synchronized(this) {
            if (this.superRepoInput == null) {
                this.superRepoInput = new DefaultRespositoryInput(this, CredentialMode.SUPER_DB_ADMIN);
            }
        }

        return this.superRepoInput;
    }

    public ISDKInput getTenantSDKInput() {
        synchronized(this) {
            if (this.tenantInput == null) {
                this.tenantInput = new DefaultSDKInput(this, CredentialMode.TENANT_ISOLATED);
            }
        }

        return this.tenantInput;
    }

    public ISDKInput getSuperSDKInput() {
        synchronized(this) {
            if (this.superInput == null) {
                this.superInput = new DefaultSDKInput(this, CredentialMode.SUPER_DB_ADMIN);
            }
        }

        return this.superInput;
    }

    public ConcurrentProcessor getConcurrentProcessor() {
        return this.engine;
    }

    public HANAModelResourceDao getModelResourceDao() {
        return this.modelResourceDao;
    }

    public B1ModelMetaDao getB1ModelMetaDao() {
        return this.b1MetaDao;
    }

    public PermissionManager getPermissionManager() {
        return this.permissionManager;
    }

    public void dispose() throws AuthorizationException {
        // The pool goes first, so running tasks are awaited or interrupted before the repositories
        // and SDKs they may use are disposed.
        if (this.engine != null) {
            this.engine.dispose();
        }

        // Only inputs that were requested are non-null, so a repository or SDK is fetched from its
        // factory only for those, to dispose it.
        if (this.repoInput != null) {
            IRepository tenantRepo = RepositoryFactory.getRepository(this.repoInput);
            tenantRepo.dispose();
        }

        if (this.superRepoInput != null) {
            IRepository adminRepo = RepositoryFactory.getRepository(this.superRepoInput);
            adminRepo.dispose();
        }

        if (this.tenantInput != null) {
            SDK sdk = SDKFactory.getSDK(this.tenantInput);
            sdk.dispose();
        }

        if (this.superInput != null) {
            SDK superSDK = SDKFactory.getSDK(this.superInput);
            superSDK.dispose();
        }

        // After the connection is closed and nulled, a later getTenantConnection would open a new
        // one.
        JDBCUtil.close(this.tenantConn);
        this.tenantConn = null;
        this.params.clear();
    }
}
