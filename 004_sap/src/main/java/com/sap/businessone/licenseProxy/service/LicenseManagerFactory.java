/*
 * Sets up one process-wide connection to a license server and its SLD endpoint, keeps it in static
 * state, and hands out LicenseManager implementations bound to it. The init overloads turn stored
 * SLD info or caller properties into a Context, and init(Context) then settles the deployment
 * model. It first tries a model that is already known, then probes the license server over CORBA
 * for a version, and finally asks the SLD over REST for system info. Each model-specific
 * set*ImplContext method finishes the setup, persists what the flags allow and calls
 * finalizeInitialization, which is the only place isInit becomes true. Callers must initialize
 * before the getters, which assert on context, and initializing twice throws unless reset runs
 * first. switchSLD does that reset and re-init for a new address and restores the previously
 * stored info if the new one fails.
 */
package com.sap.businessone.licenseProxy.service;

import com.sap.businessone.config.CommonConfig;
import com.sap.businessone.config.SystemConfig;
import com.sap.businessone.exception.ReturnCodeConstant;
import com.sap.businessone.license.LicenseServerAdapter;
import com.sap.businessone.license.LicenseServerInfo;
import com.sap.businessone.license.LicenseService;
import com.sap.businessone.licenseProxy.service.impl.AbstractLicenseManagerImpl;
import com.sap.businessone.licenseProxy.service.impl.DefaultSLDInfoHolder;
import com.sap.businessone.licenseProxy.service.impl.HostServerInfoRuntimeBuilder;
import com.sap.businessone.licenseProxy.service.impl.LicenseManagerRestfulImpl;
import com.sap.businessone.licenseProxy.service.impl.od.LicenseManagerODRestfulImpl;
import com.sap.businessone.licenseProxy.service.impl.op.LicenseManagerCORBAImpl;
import com.sap.businessone.licenseProxy.service.impl.op.LicenseManagerOPRestfulImpl;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.Assert;
import com.sap.businessone.util.FileUtil;
import com.sap.businessone.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class provides methods to access SAP B1 OnPremise/OnDemand SLD instances.
 */
public class LicenseManagerFactory {
    private static final Log logger = LogFactory.getLogger(LicenseManagerFactory.class);
    /**
     * In hybrid deployments the SLD port is the license server port plus this offset.
     */
    public static final int HYBRID_SLD_PORT_OFFSET = 10;
    /**
     * Substring looked for in the SLD product name; when it is present and the version is not
     * "1.0", the REST probe in init(Context) chooses OD_Cloud instead of OP_OneBox.
     */
    private static final String PRODUCT_KEYNAME_OD = "OnDemand";
    /**
     * Keys read from the system-info map that the SLD returns: product name and version decide the
     * model, and the version and encryption algorithm are copied into the context.
     */
    private static final String PRODUCT_NAME = "Product";
    private static final String PRODUCT_VERSION = "Version";
    private static final String PRODUCT_ALGORITHM = "encrypt_algorithm";
    private static final String ERROR_MSG_INIT_REQUIRED = "invalid status, please run \"init\" method first";
    private static final String ERROR_MSG_INVALID_PROPERTIES = "Please provide valid properties for initialization";
    /**
     * Property keys read by init(Properties) and populateContextFromStoredInfo and filled by
     * buildDefaultConfiguration; both password keys are removed from logged copies by
     * withoutPasswords.
     */
    public static final String DEPLOYMENT_MODEL = "deploymentModel";
    public static final String SERVER_ADDRESS = "serverAddress";
    public static final String SERVER_PORT = "serverPort";
    public static final String ADMIN_USER_NAME = "userName";
    public static final String ADMIN_USER_PASSWORD = "userPassword";
    public static final String SKIP_PERSISTENT = "skipPersistent";
    public static final String SAML2_SSO_SUPPORT = "saml2SSOSupport";
    public static final String SKIP_SAML2_SP_FILTER = "skipSAML2SPFilter";
    public static final String SKIP_AUTO_REGISTER = "skipAutoRegister";
    public static final String IS_HTTPS = "isHttps";
    public static final String ODATA_VERSION = "ODataVersion";
    public static final String SERVER_PROTOCOL = "serverProtocol";
    public static final String PERSISTENT_SLD_SERVER_INFO = "persistentSLDServerInfo";
    public static final String PERSISTENT_SLD_PARAMETERS = "persistentSLDParameters";
    public static final String DB_TYPE = "DBType";
    public static final String DB_SERVER_ADDRESS = "DBServerAddress";
    public static final String DB_SERVER_PORT = "DBServerPort";
    public static final String DB_USER_NAME = "DBUserName";
    public static final String DB_USER_PASSWORD = "DBUserPASSWORD";
    public static final String COMPONENT_ID = "componentID";
    public static final String COMPONENT_TYPE = "componentType";
    public static final String USE_BUILDIN_HOST_SERVER_INFO = "useBuildInHostServerInfo";
    public static final String HOST_SERVER_ADDRESS = "hostServerAddress";
    public static final String HOST_SERVER_PORT = "hostServerPort";
    public static final String HOST_SERVER_PROTOCOL = "hostServerProtocol";
    /**
     * The %s receives the OData version for OD_Cloud, giving "sld/sld0100.svc" with the default
     * version; the other REST models pass an empty string and get "sld/sld.svc".
     */
    private static final String SLD_PATH_TEMPLATE = "sld/sld%s.svc";
    public static final String SLD_DEFAULT_ODATA_VERSION = "0100";
    /**
     * The single context shared by every static method; each init replaces it, restInitStatus sets
     * it to null, and it is read without locking.
     */
    private static Context context;
    /**
     * When true, both update paths and retrieveStoredSLDInfo bypass the SLD info holder;
     * restInitStatus leaves it alone, but resetControlFlags sets it back to false.
     */
    private static boolean skipPersistent = false;
    /**
     * The default is true, so registration into the SLD only happens when the init properties or
     * the current value leave it false.
     */
    private static boolean skipAutoRegister = true;
    /**
     * Server location is not persisted by default, while parameters are; finalizeInitialization
     * restores both defaults, so overrides from properties last only for one initialization.
     */
    private static boolean persistentSLDServerInfo = false;
    private static boolean persistentSLDParameters = true;
    /**
     * Recomputed on each init(Context) from SystemConfig.isHybridSolution and consulted only when
     * the CORBA version probe returns null.
     */
    private static boolean corbaInterfaceRequired = false;
    /**
     * Default scheme for new server infos and for getSLDURL; init(Properties) overrides it only
     * when the IS_HTTPS property is non-blank.
     */
    private static boolean isHttps = true;
    /**
     * Volatile so the unlocked first check in the double-checked blocks sees a value written by
     * another thread; only finalizeInitialization sets it to true.
     */
    private static volatile boolean isInit = false;
    /**
     * Host server coordinates written by buildDefaultConfiguration and registerIntoSLD during
     * auto-registration; reset(true) clears them, while reset(false) keeps them.
     */
    private static String hostServerPort;
    private static String hostServerAddress;
    private static String hostServerProtocol;

    /**
     * True only when all three host fields are non-null; a single null, such as after reset(true),
     * gives false.
     */
    public static boolean hasHostServerInfo() {
        if (hostServerAddress != null && hostServerPort != null && hostServerProtocol != null)
            return true;
        return false;
    }

    /**
     * Private because every member is static; the class is used only through its static methods.
     */
    private LicenseManagerFactory() {
    }

    /**
     * Gets the license service endpoint address.
     *
     * @return host and port of the license server
     */
    public static AppServerInfo getLicenseServerInfo() {
        // Result depends on init state: after init it comes from the context's SLD endpoint,
        // before init from the stored map, and null is returned when the stored map is empty or
        // lacks a model.
        AppServerInfo licenseSrv = null;
        Context.DeploymentModel dm = null;
        // After init the SLD endpoint is mapped back to the license endpoint, e.g. an OP_Hybrid
        // SLD on port 30010 yields the license server on 30000.
        if (isInit) {
            dm = context.getDeploymentModel();
            licenseSrv = refineLicenseServerInfo(dm, context.getSldServerInfo().getHostName(),
                    context.getSldServerInfo().getPort());
            if (logger.isDebugEnabled())
                logger.debug("The license server is located at: " + licenseSrv);
            return licenseSrv;
        } else {
            // Before init, nothing is cached; each call reads the holder again and uses the stored
            // keys licenseAddr, licensePort and licenseDeploymentModel.
            Map<String, String> sldInfo = getSLDInfoHolder().retrieveStoredSLDInfo();
            if (sldInfo == null || sldInfo.isEmpty()) {
                logger.debug("The SLD info read from DB is empty");
                return null;
            }
            String dmStr = sldInfo.get("licenseDeploymentModel");
            if (dmStr == null) {
                logger.error("deployment from DB is NULL");
                return null;
            }
            // Enum valueOf throws IllegalArgumentException for a name that is not a
            // DeploymentModel constant, so an unknown stored model propagates to the caller as
            // that exception.
            dm = Context.DeploymentModel.valueOf(dmStr);
            if (dm == null) {
                logger.error("unknown deployment from DB: " + dmStr);
                return null;
            }
            String sldAddress = sldInfo.get("licenseAddr");
            String sldPort = sldInfo.get("licensePort");
            licenseSrv = refineLicenseServerInfo(dm, sldAddress, StringUtil.parseInt(sldPort));
            if (logger.isDebugEnabled())
                logger.debug("The license server is located at: " + licenseSrv);
            return licenseSrv;
        }
    }

    /**
     * Fails the assertion before init; for OP_Simple the SLD info is the same object as the
     * license info, so this returns the license server host.
     */
    static public String getSLDServerAddress() {
        Assert.notNull(context, "invalid status, please run \"init\" method first");
        Assert.notNull(context.getSldServerInfo(),
                "invalid status, please run \"init\" method first");
        return context.getSldServerInfo().getHostName();
    }

    /**
     * Same preconditions as getSLDServerAddress; the port is the one stored in the SLD info, which
     * for OP_Hybrid is the license port plus the offset.
     */
    static public int getSLDServerPort() {
        Assert.notNull(context,
                "invalid status, please run \"init\" method first");
        Assert.notNull(context.getSldServerInfo(),
                "invalid status, please run \"init\" method first");
        return context.getSldServerInfo().getPort();
    }

    /**
     * Gets instance of <code>LicenseManager</code> class used to query license and SLD information
     */
    static public LicenseManager getLicenseManager() {
        // Lazy first-time initialization from stored info. The second check inside the lock stops
        // two threads from both calling init(), which would throw for the one that runs second.
        if (!isInit) {
            synchronized (LicenseManagerFactory.class) {
                if (!isInit) {
                    logger.info("Start initializing LicenseManagerFactory with stored info for the first-time invokation");
                    init();
                }

                // Guards against an init() that returns without throwing and without reaching
                // finalizeInitialization, so callers never get a manager over a half-built
                // context.
                if (!isInit) {
                    throw new LicenseManagerException(
                            "Initialization of LicenseManagerFactory is failed!");
                } else {
                    logger.info("Initialization of LicenseManagerFactory is successful");
                }
            }
        }

        // A new implementation is created on every call, wrapping the shared context: OD_Cloud
        // gets the OD REST class, OP_Simple gets CORBA, and every other model, OP_Hybrid and
        // OP_OneBox included, gets the OP REST class.
        AbstractLicenseManagerImpl lm = null;
        if (context.getDeploymentModel() == Context.DeploymentModel.OD_Cloud) {
            lm = new LicenseManagerODRestfulImpl(context);
        } else if (context.getDeploymentModel() == Context.DeploymentModel.OP_Simple) {
            lm = new LicenseManagerCORBAImpl(context);
        } else {
            lm = new LicenseManagerOPRestfulImpl(context);
        }
        return lm;
    }

    /**
     * Gets instance of <code>LicenseManager</code> class used to query license and SLD information
     *
     * @param serverAddress
     * @param serverPort
     */
    @Deprecated
    static public LicenseManager getLicenseManager(String serverAddress, String serverPort) {
        // The parsed port is passed on but ultimately ignored, as the int overload delegates to
        // the no-argument method.
        int port = StringUtil.parseInt(serverPort);
        return getLicenseManager(serverAddress, port);
    }

    @Deprecated
    static public LicenseManager getLicenseManager(String serverAddress, int serverPort) {
        // Address and port are discarded; the manager is always built from the stored or already
        // initialized context.
        return getLicenseManager();
    }

    /**
     * Decides between the CORBA-only and hybrid setups from the license version: a version
     * starting with "9" has an SLD, while "8" or any other prefix does not. The caller has already
     * rejected a null version.
     */
    private static boolean hasSystemLandscapeDirectory(String licenseVersion) {
        if (licenseVersion.startsWith("9")) {
            return true;
        } else if (licenseVersion.startsWith("8")) {
            return false;
        }
        return false;
    }

    /**
     * Returns -1 for a null, empty or non-numeric value, e.g. "30000" gives 30000 and "abc" logs
     * the error and gives -1; init(Properties) uses it for the port.
     */
    private static int parseInt(String strValue) {
        if (strValue == null || strValue.isEmpty())
            return -1;
        try {
            return Integer.parseInt(strValue);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Requires a finished init. OP_Simple counts as available when the CORBA probe yields a
     * non-empty version; other models count as available when REST system info, with its OD
     * fallback, returns a non-empty map.
     */
    public static boolean isServerAvailable() {
        Assert.notNull(context, "invalid status, please run \"init\" method first");
        Assert.notNull(context.getDeploymentModel(), "invalid status, please run \"init\" method first");
        if (!isInit) {
            throw new LicenseManagerException("invalid status, please run \"init\" method first");
        }
        String version = null;
        if (context.getDeploymentModel() == Context.DeploymentModel.OP_Simple) {
            version = retrieveVersionFromLicenseServerByCORBA(context.getLicenseServerInfo().getHostName(), context
                    .getLicenseServerInfo().getPort());
            if (version == null || version.isEmpty())
                return false;
            else
                return true;
        } else {
            Assert.notNull(context.getSldServerInfo(), "invalid status, please run \"init\" method first");
            Map<String, String> sldInfo = retrieveSLDSystemInfo();
            if (sldInfo == null || sldInfo.isEmpty())
                return false;
            else
                return true;
        }
    }

    /**
     * Skips null keys or values with a warning, because Properties.put throws NullPointerException
     * on either; this lets stored entries that are missing be passed straight through.
     */
    private static void setProperty(Properties props, String key, String value) {
        if (props == null)
            props = new Properties();
        if (key == null || value == null) {
            logger.warn("Invalid data: key[" + key + "], value[" + value + "];ignore setting");
            return;
        }
        props.put(key, value);
    }

    // copy of the properties without passwords, used for logging
    private static Properties withoutPasswords(Properties props) {
        Properties copy = new Properties();
        // The values are copied before the removals, so the caller's properties keep both
        // passwords for the actual initialization.
        copy.putAll(props);
        copy.remove(ADMIN_USER_PASSWORD);
        copy.remove(DB_USER_PASSWORD);
        return copy;
    }

    /**
     * Initialize LicenseManagerFactory in order to connect to Onpremise/OnDemand/OnCloud SLD.
     *
     * @return true if a new connection to SLD is created; false otherwise.
     */
    static boolean init(InitOption... options) {
        Properties props = buildDefaultConfiguration();
        apllyOptions(props, options);
        context = new Context();
        populateContextFromStoredInfo(context, props);
        return init(props);
    }

    /**
     * Each option is compared by identity with the StandardInitOption constants, and others are
     * ignored. The last scheme option wins, e.g. SCHEMA_HTTPS followed by SCHEMA_HTTP leaves
     * IS_HTTPS as "false".
     */
    private static void apllyOptions(Properties props, InitOption... options) {
        if (props == null)
            props = new Properties();
        if (options.length > 0) {
            // initialized LicenseManagerFactory by InitOption
            for (InitOption option : options) {
                if (option == StandardInitOption.SKIP_PERSISTENT)
                    setProperty(props, SKIP_PERSISTENT, "true");
                if (option == StandardInitOption.SKIP_AUTO_REGISTER)
                    setProperty(props, SKIP_AUTO_REGISTER, "true");
                if (option == StandardInitOption.SCHEMA_HTTPS)
                    setProperty(props, IS_HTTPS, "true");
                if (option == StandardInitOption.SCHEMA_HTTP)
                    setProperty(props, IS_HTTPS, "false");
            }
        }
    }

    /**
     * Maps an SLD endpoint to the license endpoint. OP_Simple, OP_OneBox and OD_Cloud keep host
     * and port, OP_Hybrid subtracts the offset (30010 becomes 30000), and any other model yields
     * null. A null model throws with the mandatory-parameter code.
     */
    private static AppServerInfo refineLicenseServerInfo(Context.DeploymentModel dm, String sldServerAddress, int sldPort) {
        if (dm == null)
            throw new LicenseManagerException(ReturnCodeConstant.RC_COMMON_MANDATORY_PARAMETER_MISSING,
                    "Deployment model is mandatory");
        Assert.notNull(sldServerAddress);
        Assert.notNull(sldPort);
        AppServerInfo licenseSrvInfo = null;
        if (dm == Context.DeploymentModel.OP_Simple || dm == Context.DeploymentModel.OP_OneBox
                || dm == Context.DeploymentModel.OD_Cloud) {
            licenseSrvInfo = new AppServerInfo(sldServerAddress, sldPort);
        }
        if (dm == Context.DeploymentModel.OP_Hybrid) {
            int portNum = sldPort - HYBRID_SLD_PORT_OFFSET;
            licenseSrvInfo = new AppServerInfo(sldServerAddress, portNum);
        }
        if (logger.isDebugEnabled())
            logger.info("License server info: " + licenseSrvInfo);
        return licenseSrvInfo;
    }

    /**
     * Builds init properties from the holder's stored map. Address, port and protocol must each be
     * non-empty, and each missing one throws its own return code. Location persistence is set off
     * and parameter persistence on.
     */
    private static Properties buildDefaultConfiguration() {
        Properties props = new Properties();
        setProperty(props, PERSISTENT_SLD_SERVER_INFO, "false");
        setProperty(props, PERSISTENT_SLD_PARAMETERS, "true");
        Map<String, String> commInfo = getSLDInfoHolder().retrieveStoredSLDInfo();
        if (commInfo == null || commInfo.isEmpty())
            throw new LicenseManagerException(ReturnCodeConstant.RC_COMMON_MANDATORY_PARAMETER_MISSING,
                    "Failed to retrieve stored SLD info; please check DB's availability or values in "
                            + FileUtil.getAbsolutePath4ConfigurationFiles()
                            + "\"AnalyticsService.conf\"");
        String serverAddress = commInfo.get("licenseAddr");
        String port = commInfo.get("licensePort");
        String protocol = commInfo.get("licenseProtocol");
        if (StringUtil.isEmpty(serverAddress))
            throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_ADDRESS_MISSING,
                    "the address of SLD is mandatory");
        if (StringUtil.isEmpty(port))
            throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_PORT_MISSING,
                    "the port of SLD is mandatory");
        if (StringUtil.isEmpty(protocol))
            throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_PROTOCOL_MISSING,
                    "the protocol of SLD is mandatory");
        setProperty(props, SERVER_ADDRESS, serverAddress);
        setProperty(props, SERVER_PORT, port);
        setProperty(props, SERVER_PROTOCOL, protocol);
        // The stored model takes precedence; the DEPLOYMENT_MODEL environment variable is
        // consulted only when the stored map has no entry.
        String deploymentModel = commInfo.get("licenseDeploymentModel");
        if (deploymentModel == null)
            deploymentModel = System.getenv("DEPLOYMENT_MODEL");
        if (deploymentModel == null)
            throw new LicenseManagerException(ReturnCodeConstant.RC_COMMON_MANDATORY_PARAMETER_MISSING,
                    "Deployment model is mandatory");
        Context.DeploymentModel dm = Context.DeploymentModel.valueOf(deploymentModel);
        if (dm == null)
            throw new LicenseManagerException("Unkonw deployment modle: " + deploymentModel);
        setProperty(props, DEPLOYMENT_MODEL, deploymentModel);
        // With auto-registration on, the host server comes from the runtime builder, must have a
        // host name and a port of at least 0, and is always labeled https. It is recorded both in
        // the static fields and in the properties.
        if (!skipAutoRegister) {
            AppServerInfo srvInfo = HostServerInfoRuntimeBuilder.getHostServerInfo();
            if (srvInfo == null || srvInfo.getHostName() == null || srvInfo.getPort() <= -1)
                throw new LicenseManagerException("Failed to retreive host server info at runtime");
            hostServerAddress = srvInfo.getHostName();
            hostServerPort = String.valueOf(srvInfo.getPort());
            hostServerProtocol = AppServerInfo.Protocol.https.name();
            setProperty(props, HOST_SERVER_ADDRESS, hostServerAddress);
            setProperty(props, HOST_SERVER_PORT, hostServerPort);
            setProperty(props, HOST_SERVER_PROTOCOL, hostServerProtocol);
            // Re-checks that all three static host fields were filled; reaching here with any of
            // them null aborts the initialization.
            if (!hasHostServerInfo())
                throw new LicenseManagerException(
                        "Null values of current host server info; please set such values before initializing license manager");
        }
        return props;
    }

    /**
     * Copies the properties into the given context and updates the static flags. The license
     * endpoint is derived via refineLicenseServerInfo and the SLD endpoint keeps the raw address
     * and port, e.g. stored OP_Hybrid port 30010 gives license 30000 and SLD 30010.
     */
    private static void populateContextFromStoredInfo(Context context, Properties props) {
        Assert.notNull(props);
        if (context == null)
            context = new Context();
        String serverAddress = props.getProperty(SERVER_ADDRESS);
        Assert.hasLength(serverAddress, "server address should not be empty");
        String port = props.getProperty(SERVER_PORT);
        Assert.hasLength(port, "server port should not be empty");
        Context.DeploymentModel dm = Context.DeploymentModel.valueOf(props.getProperty(DEPLOYMENT_MODEL));
        AppServerInfo licenseSrv = refineLicenseServerInfo(dm, serverAddress, StringUtil.parseInt(port));
        context.setLicenseServerInfo(new AppServerInfo(licenseSrv.getHostName(), licenseSrv.getPort()));
        context.setSldServerInfo(new AppServerInfo(serverAddress, port));
        setSkipPersistent(props.getProperty(SKIP_PERSISTENT));
        String userName = props.getProperty(ADMIN_USER_NAME);
        String userPassword = props.getProperty(ADMIN_USER_PASSWORD);
        // The admin user and password go onto the SLD info; initSLDService uses them only when no
        // working service credentials are stored.
        context.getSldServerInfo().setUserName(userName);
        context.getSldServerInfo().setUserPassword(userPassword);
        String sldProtocol = props.getProperty(SERVER_PROTOCOL);
        if (sldProtocol == null) {
            AppServerInfo.Protocol protocol = AppServerInfo.Protocol.valueOf(sldProtocol);
            if (protocol != null && protocol == AppServerInfo.Protocol.https) {
                isHttps = true;
            } else {
                isHttps = false;
            }
        } else {
            // default to https
            isHttps = true;
        }
        context.getSldServerInfo().setHttps(isHttps);
        context.getLicenseServerInfo().setHttps(isHttps);
        // The static flag changes only when the property is present; otherwise the value left by
        // an earlier reset or init stays in effect.
        String skipRegister = props.getProperty(SKIP_AUTO_REGISTER);
        if (skipRegister != null) {
            skipAutoRegister = isTrueValue(skipRegister);
        }
        // A missing host protocol is treated as "YES" and therefore https; "http" or any
        // unrecognized value leaves setHttps uncalled.
        if (!skipAutoRegister) {
            String hostServerAddress = props.getProperty(HOST_SERVER_ADDRESS);
            String hostServerPort = props.getProperty(HOST_SERVER_PORT);
            String hostServerProtocol = props.getProperty(HOST_SERVER_PROTOCOL);
            Assert.hasLength(hostServerAddress, "host server address should not be empty when auto register is on");
            AppServerInfo hostServerInfo = new AppServerInfo(hostServerAddress, hostServerPort);
            if (isHttps(hostServerProtocol == null ? "YES" : hostServerProtocol)) {
                hostServerInfo.setHttps(true);
            }
            context.setHostServerInfo(hostServerInfo);
        }
        // Both persistence flags follow the same rule: overridden only when the property exists,
        // and restored to their defaults by finalizeInitialization.
        String saveSLDServerInfo = props.getProperty(PERSISTENT_SLD_SERVER_INFO);
        if (saveSLDServerInfo != null) {
            persistentSLDServerInfo = isTrueValue(saveSLDServerInfo);
        }
        String saveSLDParameters = props.getProperty(PERSISTENT_SLD_PARAMETERS);
        if (saveSLDParameters != null) {
            persistentSLDParameters = isTrueValue(saveSLDParameters);
        }
        // Sets the model on the context so that init(Context) can take the known-model route; an
        // unknown name throws IllegalArgumentException from valueOf.
        String strSolutionType = props.getProperty(DEPLOYMENT_MODEL);
        if (strSolutionType != null)
            context.setDeploymentModel(Context.DeploymentModel.valueOf(strSolutionType));
        String componentID = props.getProperty(COMPONENT_ID);
        if (componentID != null) {
            context.setComponentId(componentID);
        }
    }

    /**
     * Initialize LicenseManagerFactory in order to connect to Onpremise/OnDemand/OnCloud SLD based
     * on the stored SLD info. If no deployment model is stored, the environment variable
     * <code>DEPLOYMENT_MODEL</code> is used; its value should match
     * com.sap.businessone.licenseProxy.service.Context.DeploymentModel.
     *
     * @return true if a new connection to SLD is created; false otherwise.
     */
    static public boolean init() {
        return init(null, null);
    }

    /**
     * Accepts "yes", "true" and "y" in any case; every other string, such as "1" or "on", and null
     * give false.
     */
    private static boolean isTrueValue(String strValue) {
        if (strValue == null)
            return false;
        if (strValue.equalsIgnoreCase("YES") || strValue.equalsIgnoreCase("true")  || strValue.equalsIgnoreCase("y")) {
            return true;
        } else
            return false;
    }

    /**
     * Like isTrueValue but also accepts "https" in any case; "http", null and anything else give
     * false. Used for stored protocol values and host server protocols.
     */
    private static boolean isHttps(String strValue) {
        if (strValue == null)
            return false;
        if (strValue.equalsIgnoreCase("yes") || strValue.equalsIgnoreCase("true") || strValue.equalsIgnoreCase("y")) {
            return true;
        } else if (strValue.equalsIgnoreCase("https")) {
            return true;
        } else if (strValue.equalsIgnoreCase("http")) {
            return false;
        } else
            return false;
    }

    /**
     * Returns the metadata's own validate() result. A LicenseManagerException is logged and turned
     * into false, while other runtime exceptions, such as one from an unknown model name,
     * propagate.
     */
    public static boolean hasIDPInfoConfigured() {
        try {
            IDPInfoMetadata sldInfo = getIDPInfoMetadata();
            if (sldInfo == null)
                return false;
            return sldInfo.validate();
        } catch (LicenseManagerException e) {
            logger.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Before init, the values come from the stored map, and a null map gives null; after init they
     * come from the context's SLD info. The context path depends on the model in both cases.
     */
    public static IDPInfoMetadata getIDPInfoMetadata() {
        IDPInfoMetadata sldInfo = new IDPInfoMetadata();
        Context.DeploymentModel dm = null;
        if (!isInit) {
            Map<String, String> commInfo = getSLDInfoHolder().retrieveStoredSLDInfo();
            if (commInfo == null) {
                logger.error("License related data retrieved from DB is empty!!");
                return null;
            }
            String serverAddress = commInfo.get("licenseAddr");
            String port = commInfo.get("licensePort");
            String protocol = commInfo.get("licenseProtocol");
            sldInfo.setIdpAddress(serverAddress);
            sldInfo.setIdpPort(port);
            sldInfo.setIdpProtocol(protocol);
            String deploymentModel = commInfo.get("licenseDeploymentModel");
            // If neither the stored map nor the environment provides a model, Enum valueOf
            // receives null and throws NullPointerException.
            if (deploymentModel == null)
                deploymentModel = System.getenv("DEPLOYMENT_MODEL");
            dm = Context.DeploymentModel.valueOf(deploymentModel);
            if (dm == null)
                throw new LicenseManagerException(ReturnCodeConstant.RC_COMMON_MANDATORY_PARAMETER_MISSING,
                        "Deployment model is mandatory");
            sldInfo.setContextPath(getSLDPath(dm));
        } else {
            sldInfo.setIdpAddress(context.getSldServerInfo().getHostName());
            sldInfo.setIdpPort(String.valueOf(context.getSldServerInfo().getPort()));
            sldInfo.setIdpProtocol(context.getSldServerInfo().getProtocol().name());
            sldInfo.setContextPath(getSLDPath(context.getDeploymentModel()));
        }
        return sldInfo;
    }

    /**
     * OP_Simple has no REST path and gets null. OD_Cloud uses the context's OData version after
     * init and "0100" before, giving "sld/sld0100.svc". Other models get "sld/sld.svc".
     */
    private static String getSLDPath(Context.DeploymentModel dm) {
        if (isPureCorbaImplOnly(dm))
            return null;
        else if (isCloudSolution(dm))
            return String.format(SLD_PATH_TEMPLATE, isInit ? context.getoDataVersion() : SLD_DEFAULT_ODATA_VERSION);
        else
            return String.format(SLD_PATH_TEMPLATE, "");
    }

    private static boolean isCloudSolution(Context.DeploymentModel dm) {
        Assert.notNull(dm);
        if (dm == Context.DeploymentModel.OD_Cloud)
            return true;
        else
            return false;
    }

    public static String getSLDURL() {
        if (context != null
                && context.getSldServerInfo() != null
                && context.getSldServerInfo().getHostName() != null
                && context.getSldServerInfo().getPort() > 0) {
            return (isHttps() ? "https" : "http") + "://" + context.getSldServerInfo().getHostName() + ":"
                    + context.getSldServerInfo().getPort();
        } else {
            Map<String, String> commInfo = getSLDInfoHolder().retrieveStoredSLDInfo();
            if (commInfo == null) {
                logger.error("License related data retrieved from DB is empty!!");
                return null;
            }
            String serverAddress = commInfo.get("licenseAddr");
            String port = commInfo.get("licensePort");
            String enableHttps = commInfo.get("licenseProtocol");
            return (isHttps(enableHttps) ? "https" : "http") + "://" + serverAddress + ":" + port;
        }
    }

    /**
     * Ends the OP_Simple setup. The SLD info becomes the very same object as the license info,
     * relabeled corba. The model is set before updateSLDParameters, because that method writes
     * only the model when it sees OP_Simple.
     */
    private static void setCorbaOnlyImplContext(Context context, String serviceVersion) {
        logger.info("The context of Corba-Only-Impl OP SLD is establishing");
        Assert.notNull(context, ERROR_MSG_INVALID_PROPERTIES);
        context.getLicenseServerInfo().setVersion(serviceVersion);
        context.setDeploymentModel(Context.DeploymentModel.OP_Simple);
        AppServerInfo appSrv = context.getLicenseServerInfo();
        appSrv.setProtocol(AppServerInfo.Protocol.corba);
        context.setSldServerInfo(appSrv);
        context.setServerAddress(context.getLicenseServerInfo().getHostName());
        context.setServerPort(context.getLicenseServerInfo().getPort());
        updateSLDParameters(context);
        updateSLDLocationInfo(context);
        finalizeInitialization();
    }

    /**
     * Ensures an SLD endpoint that matches the model: OP_Simple drops it and OD_Cloud keeps what
     * it has. Otherwise one is created from the license endpoint if absent; OneBox shares the
     * port, and Hybrid uses license port plus 10, e.g. 30000 becomes 30010.
     */
    private static void populateSLDServerInfo(Context context) {
        Assert.notNull(context, ERROR_MSG_INVALID_PROPERTIES);
        if (context.getDeploymentModel() == Context.DeploymentModel.OP_Simple) {
            context.setSldServerInfo(null);
            return;
        } else if (context.getDeploymentModel() == Context.DeploymentModel.OD_Cloud) {
            return;
        } else {
            AppServerInfo sldServer = context.getSldServerInfo();
            if (sldServer == null) {
                sldServer = new AppServerInfo(context.getLicenseServerInfo().getHostName(), context
                        .getLicenseServerInfo().getPort());
            }
            if (context.getDeploymentModel() == Context.DeploymentModel.OP_OneBox) {
                // unified port
                context.setSldServerInfo(sldServer);
                return;
            } else if (context.getDeploymentModel() == Context.DeploymentModel.OP_Hybrid) {
                sldServer.setPort(context.getLicenseServerInfo().getPort() + HYBRID_SLD_PORT_OFFSET);
                context.setSldServerInfo(sldServer);
                return;
            } else {
            }
        }
    }

    /**
     * OP_Hybrid setup: the SLD port is recomputed from the license port, and the license version
     * is recorded. The server address and port come from the license endpoint, and SLD
     * credentials, registration and persistence run before finalizing. A null version fails the
     * assertion.
     */
    private static void setHybridImplContext(Context context, String licenseVersion) {
        Assert.notNull(context, ERROR_MSG_INVALID_PROPERTIES);
        Assert.notNull(licenseVersion);
        String version = licenseVersion;
        logger.info("The context of Hybrid OP SLD is establishing");
        context.setDeploymentModel(Context.DeploymentModel.OP_Hybrid);
        populateSLDServerInfo(context);
        context.getLicenseServerInfo().setVersion(version);
        context.setServerAddress(context.getLicenseServerInfo().getHostName());
        context.setServerPort(context.getLicenseServerInfo().getPort());
        logger.info("SLD is listening on: " + context.getSldServerInfo());
        initSLDService(context);
        finalizeInitialization();
    }

    /**
     * Credentials, registration and persistence run first; the context's server address and port
     * are then taken from the SLD endpoint.
     */
    private static void setCloudImplContext(Context context) {
        Assert.notNull(context, ERROR_MSG_INVALID_PROPERTIES);
        logger.info("The context of Cloud OD SLD is establishing");
        context.setDeploymentModel(Context.DeploymentModel.OD_Cloud);
        initSLDService(context);
        context.setServerAddress(context.getSldServerInfo().getHostName());
        context.setServerPort(context.getSldServerInfo().getPort());
        finalizeInitialization();
    }

    /**
     * OneBox uses one port for license and SLD. After the SLD service is set up, the license info
     * is replaced by a new object with the SLD host and port.
     */
    private static void setOneBoxImplContext(Context context) {
        Assert.notNull(context, ERROR_MSG_INVALID_PROPERTIES);
        logger.info("The context of Onebox OP SLD is establishing");
        context.setDeploymentModel(Context.DeploymentModel.OP_OneBox);
        logger.info("unified port of license and SLD: " + context.getSldServerInfo().getPort());
        context.setServerAddress(context.getSldServerInfo().getHostName());
        context.setServerPort(context.getSldServerInfo().getPort());
        initSLDService(context);
        context.setLicenseServerInfo(new AppServerInfo(context.getSldServerInfo().getHostName(), context
                .getSldServerInfo().getPort()));
        finalizeInitialization();
    }

    /**
     * A null or empty map changes nothing. Otherwise the encryption algorithm goes onto the
     * context and the product version onto the SLD info, which is created empty when an earlier
     * step cleared it, as populateSLDServerInfo does for OP_Simple.
     */
    private static void populateContextWithSLDSystemInfo(Context context, Map<String, String> sldSystemInfo) {
        Assert.notNull(context);
        if (sldSystemInfo == null || sldSystemInfo.isEmpty())
            return;
        // product version and encryption algorithm
        String version = sldSystemInfo.get(PRODUCT_VERSION);
        String algorithm = sldSystemInfo.get(PRODUCT_ALGORITHM);
        context.setEncryptAlgorithm(algorithm);
        if (context.getSldServerInfo() == null)
            context.setSldServerInfo(new AppServerInfo());
        context.getSldServerInfo().setVersion(version);
    }

    /**
     * Used when a model is already known, and returns false when there is none so that
     * init(Context) falls back to probing. OP_Simple needs a CORBA version. REST models need
     * non-empty SLD system info and otherwise throw; an unrecognized model returns false.
     */
    private static boolean initByDeploymentModel(Context context) {
        if (context == null || context.getDeploymentModel() == null)
            return false;
        String licenseVersion = null;
        Context.DeploymentModel dm = context.getDeploymentModel();
        if (logger.isDebugEnabled())
            logger.debug("Init license manager by demployment model: " + dm);
        if (context.getDeploymentModel() == Context.DeploymentModel.OP_Simple) {
            licenseVersion = retrieveVersionFromLicenseServerByCORBA(context.getLicenseServerInfo().getHostName(),
                    context.getLicenseServerInfo().getPort());
            if (licenseVersion == null)
                throw new LicenseManagerException(
                        "Failure on retrieving license version by CORBA from license server:"
                        + context.getLicenseServerInfo());
            setCorbaOnlyImplContext(context, licenseVersion);
            return true;
        } else {
            // retrieveSLDSystemInfo reads the static context rather than this parameter; both
            // callers of init(Context) pass the static context, so the endpoint derived here is
            // the one queried.
            populateSLDServerInfo(context);
            // Re-derives the license endpoint from the SLD endpoint so the two agree, e.g. for
            // OP_Hybrid an SLD on 30010 sets the license port to 30000 before the CORBA version
            // probe.
            AppServerInfo licenseSrv = refineLicenseServerInfo(context.getDeploymentModel(), context
                    .getSldServerInfo().getHostName(), context.getSldServerInfo().getPort());
            context.getLicenseServerInfo().setHostName(licenseSrv.getHostName());
            context.getLicenseServerInfo().setPort(licenseSrv.getPort());
            Map<String, String> sysInfo = retrieveSLDSystemInfo();
            if (sysInfo == null || sysInfo.isEmpty()) {
                logger.warn("Error on retrieving system information from SLD: " + context.getSldServerInfo());
                throw new LicenseManagerException("Error on retrieving system info from SLD: "
                        + context.getSldServerInfo());
            } else {
                if (logger.isInfoEnabled())
                    logger.info(sysInfo);
                populateContextWithSLDSystemInfo(context, sysInfo);
                if (context.getDeploymentModel() == Context.DeploymentModel.OP_Hybrid) {
                    licenseVersion = retrieveVersionFromLicenseServerByCORBA(context.getLicenseServerInfo()
                            .getHostName(), context.getLicenseServerInfo().getPort());
                    setHybridImplContext(context, licenseVersion);
                } else if (context.getDeploymentModel() == Context.DeploymentModel.OD_Cloud) {
                    setCloudImplContext(context);
                } else if (context.getDeploymentModel() == Context.DeploymentModel.OP_OneBox) {
                    setOneBoxImplContext(context);
                } else {
                    logger.error("unknow solution type: " + context.getDeploymentModel());
                    return false;
                }
                return true;
            }
        }
    }

    /**
     * Resolves the model. A known model goes through initByDeploymentModel; otherwise a CORBA
     * version check picks CORBA-only or hybrid, and failing that a REST query picks OneBox or
     * cloud. Every successful branch returns true via a set*ImplContext call.
     */
    private static boolean init(Context context) {
        Assert.notNull(context, ERROR_MSG_INVALID_PROPERTIES);
        Assert.notNull(context.getLicenseServerInfo(), ERROR_MSG_INVALID_PROPERTIES);
        if (logger.isInfoEnabled())
            logger.info(context.toString());
        // The hybrid setting from SystemConfig is captured per initialization; it matters only in
        // the branch where the CORBA probe returns no version.
        if (SystemConfig.isHybridSolution()) {
            corbaInterfaceRequired = true;
        } else {
            corbaInterfaceRequired = false;
        }
        if (initByDeploymentModel(context))
            return true;
        if (context.getDeploymentModel() == null) {
            context.setDeploymentModel(Context.DeploymentModel.OP_Simple);
        }
        String licenseVersion = null;
        try {
            licenseVersion = retrieveVersionFromLicenseServerByCORBA(context.getLicenseServerInfo().getHostName(),
                    context.getLicenseServerInfo().getPort());
            // A version whose prefix is not "9" means a license server without an SLD and ends in
            // the CORBA-only setup. A version starting with "9" switches to OP_Hybrid and requires
            // SLD system info.
            if (licenseVersion != null) {
                logger.info("license server is listening on:  "
                        + context.getLicenseServerInfo().getServiceName() + ":"
                        + context.getLicenseServerInfo().getPort());
                if (!hasSystemLandscapeDirectory(licenseVersion)) {
                    setCorbaOnlyImplContext(context, licenseVersion);
                    return true;
                } else {
                    context.setDeploymentModel(Context.DeploymentModel.OP_Hybrid);
                    populateSLDServerInfo(context);
                    Map<String, String> sldSystemInfo = retrieveSLDSystemInfo();
                    if (sldSystemInfo == null || sldSystemInfo.isEmpty()) {
                        throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_CONN_UNREACHABLE,
                                "Failed connec to License/SLD server " + context.getSldServerInfo());
                    } else {
                        populateContextWithSLDSystemInfo(context, sldSystemInfo);
                    }
                    setHybridImplContext(context, licenseVersion);
                    return true;
                }
            } else {
                if (corbaInterfaceRequired)
                    throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_CONN_UNREACHABLE,
                            "Failed connec to License: " + context.getLicenseServerInfo());
            }
        } catch (LicenseManagerException e) {
            logger.warn("No CORBA interface");
        }
        // REST probe with OneBox endpoints. The SLD must report both a product name and a version,
        // and either being null throws.
        context.setDeploymentModel(Context.DeploymentModel.OP_OneBox);
        populateSLDServerInfo(context);
        Map<String, String> sldSystemInfo = retrieveSLDSystemInfo();
        if (sldSystemInfo == null || sldSystemInfo.isEmpty()) {
            throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_CONN_UNREACHABLE,
                    "Failed connec to License/SLD server " + context.getSldServerInfo());
        } else {
            String productName = sldSystemInfo.get(PRODUCT_NAME);
            String version = sldSystemInfo.get(PRODUCT_VERSION);
            sldSystemInfo.get("licenseIDPCert");
            if (productName == null || version == null) {
                throw new LicenseManagerException("Failed connec to License/SLD server " + context.getSldServerInfo());
            }
            logger.warn("SLD system info: Product -> " + productName + " ;");
            logger.warn("version -> " + version);
            populateContextWithSLDSystemInfo(context, sldSystemInfo);
            // Name containing "OnDemand" with version "2.0" leads to OD_Cloud, while version "1.0"
            // or a name without it stays OP_OneBox; version comparison is exact string equality.
            if (productName.contains(PRODUCT_KEYNAME_OD) && !version.equals("1.0")) {
                context.setDeploymentModel(Context.DeploymentModel.OD_Cloud);
                populateSLDServerInfo(context);
                setCloudImplContext(context);
            } else {
                setOneBoxImplContext(context);
            }
            return true;
        }
    }

    /**
     * Asserts both a context and a completed init, so calling before init fails even if a context
     * was built.
     */
    public static Context.DeploymentModel getDeploymentModel() {
        Assert.notNull(context, ERROR_MSG_INIT_REQUIRED);
        Assert.isTrue(isInit, ERROR_MSG_INIT_REQUIRED);
        return context.getDeploymentModel();
    }

    /**
     * Initialize LicenseManagerFactory in order to connect to Onpremise/OnDemand/OnCloud SLD.
     *
     * @param props
     * @return true if a new connection to SLD is created; false otherwise.
     */
    static public boolean init(Properties props) {
        Assert.notNull(props, ERROR_MSG_INVALID_PROPERTIES);
        if (isInit){
            throw new LicenseManagerException(
                    "License manager has already been initialized; run \"reset\" method first");
        }
        if (props == null || props.isEmpty())
            throw new IllegalArgumentException(ERROR_MSG_INVALID_PROPERTIES);
        if (logger.isInfoEnabled())
            logger.info(withoutPasswords(props).toString());
        try {
            restInitStatus();
            String serverAddress = props.getProperty(SERVER_ADDRESS);
            Assert.hasLength(serverAddress, "server address should not be empty");
            String port = props.getProperty(SERVER_PORT);
            Assert.hasLength(port, "server port should not be empty");
            // parseInt returns -1 for a non-numeric port, and that value is stored unchanged in
            // both server infos.
            int portNum = parseInt(port);
            setSkipPersistent(props.getProperty(SKIP_PERSISTENT));
            context = new Context();
            context.setLicenseServerInfo(new AppServerInfo(serverAddress, portNum));
            context.setSldServerInfo(new AppServerInfo(serverAddress, portNum));
            String userName = props.getProperty(ADMIN_USER_NAME);
            String userPassword = props.getProperty(ADMIN_USER_PASSWORD);
            context.getSldServerInfo().setUserName(userName);
            context.getSldServerInfo().setUserPassword(userPassword);
            // Boolean.valueOf yields true only for "true" in any case, so "yes" here means http,
            // unlike isTrueValue; a blank value keeps the current static flag.
            String isHttpsEnable = props.getProperty(IS_HTTPS);
            if (isHttpsEnable != null && !isHttpsEnable.trim().isEmpty())
                isHttps = Boolean.valueOf(isHttpsEnable);
            context.getSldServerInfo().setHttps(isHttps);
            context.getLicenseServerInfo().setHttps(isHttps);
            String skipRegister = props.getProperty(SKIP_AUTO_REGISTER);
            if (skipRegister != null) {
                skipAutoRegister = isTrueValue(skipRegister);
            }
            // With auto-registration on, the host server comes either from the runtime builder,
            // always labeled https, or from the host properties, where an address is mandatory.
            if (!skipAutoRegister) {
                String buildInHostServer = props.getProperty(USE_BUILDIN_HOST_SERVER_INFO);
                if (isTrueValue(buildInHostServer)) {
                    AppServerInfo srvInfo = HostServerInfoRuntimeBuilder.getHostServerInfo();
                    srvInfo.setProtocol(AppServerInfo.Protocol.https.name());
                    context.setHostServerInfo(srvInfo);
                } else {
                    String hostServerAddress = props.getProperty(HOST_SERVER_ADDRESS);
                    String hostServerPort = props.getProperty(HOST_SERVER_PORT);
                    String hostServerProtocol = props.getProperty(HOST_SERVER_PROTOCOL);
                    Assert.hasLength(hostServerAddress, "host server address should not be empty when auto register is on");
                    AppServerInfo hostServerInfo = new AppServerInfo(hostServerAddress, hostServerPort);
                    if (isHttps(hostServerProtocol == null ? "YES" : hostServerProtocol)) {
                        hostServerInfo.setHttps(true);
                    }
                    context.setHostServerInfo(hostServerInfo);
                }
            }

            String saveSLDServerInfo = props.getProperty(PERSISTENT_SLD_SERVER_INFO);
            if (saveSLDServerInfo != null) {
                persistentSLDServerInfo = isTrueValue(saveSLDServerInfo);
            }
            String saveSLDParameters = props.getProperty(PERSISTENT_SLD_PARAMETERS);
            if (saveSLDParameters != null) {
                persistentSLDParameters = isTrueValue(saveSLDParameters);
            }
            String strSolutionType = props.getProperty(DEPLOYMENT_MODEL);
            if (strSolutionType != null)
                context.setDeploymentModel(Context.DeploymentModel.valueOf(strSolutionType));
            String componentID = props.getProperty(COMPONENT_ID);
            if (componentID != null) {
                context.setComponentId(componentID);
            }
            // LicenseManagerException is logged and rethrown unchanged, while any other exception
            // is logged and wrapped, so callers only ever see LicenseManagerException from this
            // method.
            return init(context);
        } catch (LicenseManagerException e) {
            String msg = "License Manager initialization is failed!";
            logger.error(msg, e);
            throw e;
        } catch (Exception e) {
            String msg = "License Manager initialization is failed!";
            logger.error(msg, e);
            throw new LicenseManagerException(e, msg);
        }
    }

    /**
     * Returns the OP REST class for Hybrid and OneBox and the OD REST class for cloud; OP_Simple
     * or a null model gives null, which initSLDService turns into an exception.
     */
    private static LicenseManagerRestfulImpl getLicenseManagerRestfulImplByDeploymentModel(Context context) {
        Assert.notNull(context);
        LicenseManagerRestfulImpl lm = null;
        if (context.getDeploymentModel() == Context.DeploymentModel.OP_Hybrid
                || context.getDeploymentModel() == Context.DeploymentModel.OP_OneBox) {
            lm = new LicenseManagerOPRestfulImpl(context);
        } else if (context.getDeploymentModel() == Context.DeploymentModel.OD_Cloud) {
            lm = new LicenseManagerODRestfulImpl(context);
        }
        return lm;
    }

    /**
     * Makes sure the context holds working SLD service credentials. Stored ones are tested by a
     * login; if none are stored or they fail, new ones are fetched with the admin user and
     * password. The service credentials then replace the admin ones in the context, followed by
     * registration and persistence.
     */
    private static void initSLDService(Context context) {
        if (context.getDeploymentModel() == Context.DeploymentModel.OD_Cloud) {
            config4ODSLD(context);
        }
        LicenseManagerRestfulImpl lm = getLicenseManagerRestfulImplByDeploymentModel(context);
        if (lm == null)
            throw new LicenseManagerException(ERROR_MSG_INIT_REQUIRED);
        // When skipPersistent is set this is an empty modifiable map, so credentials are always
        // fetched from the SLD and can be put into it.
        Map<String, String> sldInfo = retrieveStoredSLDInfo();
        if (!hasValidSLDCredential(sldInfo)) {
            if (logger.isInfoEnabled())
                logger.info("No login credential stored; fetch it from SLD.." + context.getSldServerInfo());
            String userName = context.getSldServerInfo().getUserName();
            String userPassword = context.getSldServerInfo().getUserPassword();
            if (userName == null || userPassword == null) {
                String errorMsg = "user/password are mandatory for retrieving SLD credentials";
                logger.error(errorMsg);
                throw new LicenseManagerException(ReturnCodeConstant.RC_COMMON_MANDATORY_PARAMETER_MISSING, errorMsg);
            }
            Map<String, String> loginCredntials = lm.getLoginCrendential(userName, userPassword);
            if (loginCredntials == null || loginCredntials.isEmpty()) {
                throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_LOGIN_INVALID_CREDENTIAL,
                        "Failed on retrieving SLD credential.Please check login user name and password");
            }
            if (logger.isInfoEnabled()) {
                logger.info("successfully retrieve login credential from SLD " + context.getSldServerInfo());
            }
            sldInfo.put("licenseUser", loginCredntials.get("licenseUser"));
            sldInfo.put("licensePassword", loginCredntials.get("licensePassword"));
        }
        // After this point the SLD info carries the service user and password, not the admin ones;
        // updateSLDParameters later persists these values.
        context.getSldServerInfo().setUserName(sldInfo.get("licenseUser"));
        context.getSldServerInfo().setUserPassword(sldInfo.get("licensePassword"));
        // Registration runs after the service credentials are in the context, and persistence
        // follows it so a component ID from registration can be stored.
        registerIntoSLD(context, lm);
        // after registration of host server, SLD info parameter will be updated into DB
        updateSLDLocationInfo(context);
        updateSLDParameters(context);
    }

    /**
     * Runs only when auto-registration is on. The host server must have a name, and its
     * coordinates are copied to the static host fields. A failed registration is logged, not
     * thrown, and leaves the context's component ID as it was.
     */
    private static void registerIntoSLD(Context context, LicenseManager lm) {
        Assert.notNull(context);
        Assert.notNull(lm);
        if (!skipAutoRegister) {
            if (context.getHostServerInfo() == null || context.getHostServerInfo().getHostName() == null)
                throw new LicenseManagerException("The info of host server is NULL");
            hostServerAddress = context.getHostServerInfo().getHostName();
            hostServerPort = String.valueOf(context.getHostServerInfo().getPort());
            hostServerProtocol = context.getHostServerInfo().getProtocol().name();
            AppServerInfo appSrv = getHostServer4Register(context);
            try {
                String componentId = lm.registerAppServer(appSrv);
                if (logger.isDebugEnabled())
                    logger.debug("The registered component ID is: " + componentId);
                context.setComponentId(componentId);
            } catch (Exception e) {
                logger.error("Register in SLD is failed due to NULL id returned", e);
            }
        } else {
            logger.info("Auto register is skipped as configured");
        }
    }

    /**
     * Writes licenseAddr, licensePort and licenseProtocol only when skipPersistent is false and
     * persistentSLDServerInfo is true. The latter defaults to false, so in practice it takes
     * switchSLD's properties or updateSLDInfo.
     */
    private static void updateSLDLocationInfo(Context context) {
        Assert.notNull(context);
        if (skipPersistent) {
            logger.warn("skip all kinds of persistence as configured");
            return;
        } else if (!persistentSLDServerInfo) {
            logger.warn("Persistence of SLD server info is skipped as configured");
            return;
        }
        Map<String, String> sldServerInfo = new HashMap<String, String>();
        sldServerInfo.put("licenseAddr", context.getSldServerInfo().getHostName());
        sldServerInfo.put("licensePort", String.valueOf(context.getSldServerInfo().getPort()));
        sldServerInfo.put("licenseProtocol", context.getSldServerInfo().getProtocol().name());
        getSLDInfoHolder().setSLDServerInfo(sldServerInfo);
    }

    /**
     * Copies only host and port; a port of zero or below becomes 8443, e.g. -1 becomes 8443 while
     * 9443 stays.
     */
    private static AppServerInfo getHostServer4Register(Context context) {
        AppServerInfo appSrv = new AppServerInfo();
        appSrv.setHostName(context.getHostServerInfo().getHostName());
        int port = context.getHostServerInfo().getPort();
        appSrv.setPort(port <= 0 ? 8443 : port);
        return appSrv;
    }

    /**
     * roll back existing configured SLD info
     *
     * @param sldInfoHolder
     * @param existingSLDInfo
     */
    private static void rollbackSLDInfo(SLDInfoHolder sldInfoHolder, Map<String, String> existingSLDInfo) {
        // reset such info
        if (existingSLDInfo == null || existingSLDInfo.isEmpty()) {
            // With no earlier info there is nothing to restore, so a failed switch leaves the
            // holder with whatever the failed init wrote.
            logger.warn("Original SLD info is empty; skip rollback");
            return;
        }
        // The earlier map is written back both as server location and as parameters, undoing
        // either kind of write made by the failed init.
        sldInfoHolder.setSLDServerInfo(existingSLDInfo);
        sldInfoHolder.updateSLDInfo(existingSLDInfo);
    }

    /**
     * Synchronized on the class, the same lock used by the lazy init blocks. A target with the
     * same address and port as the stored one, compared ignoring case, is a no-op. Otherwise the
     * factory is reset and re-initialized with both persistence flags forced on.
     */
    synchronized public static void switchSLD(Properties props) {
        Assert.notNull(props);
        SLDInfoHolder sldInfoHolder = getSLDInfoHolder();
        Map<String, String> existingSLDInfo = sldInfoHolder.retrieveStoredSLDInfo();
        if (existingSLDInfo != null && !existingSLDInfo.isEmpty()) {
            String oldSLDAddress = existingSLDInfo.get("licenseAddr");
            String oldSLDPort = existingSLDInfo.get("licensePort");
            String newSLDAddress = props.getProperty(SERVER_ADDRESS);
            String newSLDPort = props.getProperty(SERVER_PORT);
            if (StringUtil.isEmpty(newSLDAddress))
                throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_ADDRESS_MISSING,
                        "the address of target SLD is mandatory!");
            if (StringUtil.isEmpty(newSLDPort))
                throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_PORT_MISSING,
                        "the address of target SLD is mandatory!");
            if (!StringUtil.isEmpty(oldSLDAddress) && !StringUtil.isEmpty(oldSLDPort)
                    && oldSLDAddress.equalsIgnoreCase(newSLDAddress) && oldSLDPort.equalsIgnoreCase(newSLDPort)) {
                logger.warn("the address of target SLD is as same as existing one! Ignore switch");
                return;
            }
        }
        if (logger.isDebugEnabled())
            logger.debug("The target SLD info: \n" + withoutPasswords(props));
        // These writes change the caller's Properties object; they are needed because the defaults
        // would not persist the new location.
        props.setProperty(PERSISTENT_SLD_SERVER_INFO, "true");
        props.setProperty(PERSISTENT_SLD_PARAMETERS, "true");
        try {
            logger.warn("Start to switch SLD info");
            // After a failure the factory stays reset with isInit false; the stored info is rolled
            // back, so the next lazy init uses the previous SLD.
            reset();
            init(props);
            logger.warn("Successfully switched SLD info");
        } catch (LicenseManagerException e) {
            logger.error("Failed to switch SLD", e);
            rollbackSLDInfo(sldInfoHolder, existingSLDInfo);
            throw e;
        } catch (Exception e) {
            logger.error("Failed to switch SLD ", e);
            rollbackSLDInfo(sldInfoHolder, existingSLDInfo);
            throw new LicenseManagerException(e, "Failed to switch SLD");
        }
    }

    /**
     * Initialize LicenseManagerFactory from the stored SLD info, optionally overriding the admin
     * user and password.
     *
     * @param adminUserName
     * @param adminPassword
     * @return true if a new connection to SLD is created; false otherwise.
     */
    static public boolean init(String adminUserName, String adminPassword) {
        if (isInit)
            throw new LicenseManagerException(
                    "License manager has already been initialized; run \"reset\" method first");
        restInitStatus();
        try {
            Properties props = buildDefaultConfiguration();
            if (logger.isInfoEnabled())
                logger.info(props.toString());
            if (adminUserName != null && adminPassword != null) {
                // overwrite predefined user info
                props.setProperty(ADMIN_USER_NAME, adminUserName);
                props.setProperty(ADMIN_USER_PASSWORD, adminPassword);
            }
            context = new Context();
            populateContextFromStoredInfo(context, props);
            return init(context);
        } catch (LicenseManagerException e) {
            String msg = "License Manager initialization is failed!";
            logger.error(msg, e);
            throw e;
        } catch (Exception e) {
            String msg = "License Manager initialization is failed!";
            logger.error(msg, e);
            throw new LicenseManagerException(e, msg);
        }
    }

    /**
     * Reads the static context, which must be set. OD_Cloud queries the OD REST class directly;
     * other models try OP first and fall back to OD, setting the context's OData version as a side
     * effect.
     */
    private static Map<String, String> retrieveSLDSystemInfo() {
        LicenseManagerRestfulImpl lm = null;
        Map<String, String> systemInfo = null;
        if (context.getDeploymentModel() == Context.DeploymentModel.OD_Cloud) {
            config4ODSLD(context);
            lm = new LicenseManagerODRestfulImpl(context);
            systemInfo = lm.getSystemInfo();
        } else {
            lm = new LicenseManagerOPRestfulImpl(context);
            systemInfo = lm.getSystemInfo();
            if (systemInfo == null || systemInfo.isEmpty()) {
                logger.info("logon OP SLD failed, try OD SLD");
                config4ODSLD(context);
                lm = new LicenseManagerODRestfulImpl(context);
                systemInfo = lm.getSystemInfo();
            }
            if (logger.isInfoEnabled())
                logger.info(systemInfo);
        }
        return systemInfo;
    }

    /**
     * Every path that talks to an OD SLD goes through here, so the OData version is always the
     * default "0100".
     */
    private static void config4ODSLD(Context context) {
        context.setoDataVersion(SLD_DEFAULT_ODATA_VERSION);
    }

    /**
     * Returns the license server version, or null when the connection attempt is interrupted,
     * fails inside the task, times out or raises the license library's exception. Any service
     * obtained is disconnected in finally.
     */
    private static String retrieveVersionFromLicenseServerByCORBA(String serverAddress, int serverPort) {
        String version = null;
        LicenseService service = null;
        try {
            logger.info("start retrieve version from license server");
            service = getLicenseService(serverAddress, serverPort);
            return service.getVersion();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        } catch (TimeoutException e) {
        } catch (com.sap.businessone.license.api.LicenseManagerException e) {
            String errorDes = "Failed on connecting to license server at:" + context.getLicenseServerInfo();
            logger.error(errorDes, e);
        } finally {
            if (service != null)
                service.getAdapter().disconnect();
        }
        return version;
    }

    /**
     * Adapter creation and handshake run on a one-thread executor, and the wait is limited to
     * SystemConfig.getLicenseConnTimeout() seconds, e.g. 10 becomes 10000 ms. Exceptions from the
     * task arrive as ExecutionException, and shutdownNow interrupts a worker still running.
     */
    private static LicenseService getLicenseService(String serverAddress, int serverPort)
            throws InterruptedException, ExecutionException, TimeoutException {
        final LicenseServerInfo info = new LicenseServerInfo(serverAddress, serverPort);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            FutureTask<LicenseService> future = new FutureTask<LicenseService>(new Callable<LicenseService>() {
                @Override
                public LicenseService call() {
                    LicenseServerAdapter adapter = new LicenseServerAdapter(info);
                    LicenseService service = adapter.getLicenseService();
                    service.handShake();
                    return service;
                }
            });
            executor.execute(future);
            return future.get(SystemConfig.getLicenseConnTimeout() * 1000, TimeUnit.MILLISECONDS);
        } finally {
            if (executor != null) {
                executor.shutdownNow();
            }
        }
    }

    /**
     * Same test as the Context overload below, taking the model directly so getSLDPath can use it
     * before a context exists.
     */
    private static boolean isPureCorbaImplOnly(Context.DeploymentModel dm) {
        Assert.notNull(dm);
        if (dm == Context.DeploymentModel.OP_Simple)
            return true;
        else
            return false;
    }

    private static boolean isPureCorbaImplOnly(Context context) {
        Assert.notNull(context);
        if (context.getDeploymentModel() == Context.DeploymentModel.OP_Simple) {
            return true;
        } else
            return false;
    }

    /**
     * Rejects a null or empty map through the assertions and otherwise hands it to a new holder.
     */
    private static void updateSLDParameters(Map<String, String> infoData) {
        Assert.notNull(infoData);
        Assert.notEmpty(infoData);
        getSLDInfoHolder().updateSLDInfo(infoData);
    }

    /**
     * Respects both skip flags. OP_Simple stores only the deployment model; other models also
     * store protocol, address, port, SLD user and password, and the component ID when set, e.g.
     * port 30010 is written as "30010".
     */
    private static void updateSLDParameters(Context context) {
        if (skipPersistent) {
            logger.warn("skip all kinds of persistence as configured");
            return;
        } else if (!persistentSLDParameters) {
            logger.warn("skip persistent SLD parameters as configured");
            return;
        }
        Assert.notNull(context);
        Assert.notNull(context.getDeploymentModel());
        logger.warn("Start to update SLD info; data stored will be overrided");
        Map<String, String> sldParaInfo = new HashMap<String, String>();
        sldParaInfo.put("licenseDeploymentModel", context.getDeploymentModel().toString());
        if (isPureCorbaImplOnly(context)) {
            updateSLDParameters(sldParaInfo);
            return;
        }
        sldParaInfo.put("licenseProtocol", context.getSldServerInfo().getProtocol().name());
        sldParaInfo.put("licenseAddr", context.getSldServerInfo().getHostName());
        sldParaInfo.put("licensePort", context.getSldServerInfo().getPort() + "");
        sldParaInfo.put("licenseUser", context.getSldServerInfo().getUserName());
        sldParaInfo.put("licensePassword", context.getSldServerInfo().getUserPassword());
        if (context.getComponentId() != null)
            sldParaInfo.put("licenseComponentID", context.getComponentId());
        updateSLDParameters(sldParaInfo);
    }

    /**
     * Persists the SLD parameters and the SLD server location of the current context.
     */
    public static void updateSLDInfo() {
        Assert.notNull(context, "invalid status, please run \"init\" method first");
        if ((context.getDeploymentModel() != Context.DeploymentModel.OP_Simple)
                && (context.getSldServerInfo() == null)) {
            throw new LicenseManagerException("invalid status, please run \"init\" method first");
        }
        if (skipPersistent) {
            logger.warn("skip persistent of SLD Info");
            return;
        }
        persistentSLDParameters = true;
        updateSLDParameters(context);
        try {
            persistentSLDServerInfo = true;
            updateSLDLocationInfo(context);
        } catch (Exception e) {
            logger.error("Failed on persistenting SLD server info", e);
        } finally {
            persistentSLDServerInfo = false;
        }
    }

    /**
     * Persists the context's current SLD user and password; with no SLD info, as in the OP_Simple
     * setup paths that clear it, it returns without writing.
     */
    public static void updateSLDCredential() {
        Assert.notNull(context, "invalid status, please run \"init\" method first");
        if (context.getSldServerInfo() == null)
            return;
        Map<String, String> credentials = new HashMap<String, String>();
        credentials.put("licenseUser", context.getSldServerInfo().getUserName());
        credentials.put("licensePassword", context.getSldServerInfo().getUserPassword());
        updateSLDCredential(credentials);
    }

    /**
     * Skipped silently when persistence is off or the model is OP_Simple; a null or empty map is
     * logged as an error and not written.
     */
    private static void updateSLDCredential(Map<String, String> credentials) {
        Assert.notNull(context, "invalid status, please run \"init\" method first");
        Assert.notNull(context.getDeploymentModel(), "invalid status, please run \"init\" method first");
        if (skipPersistent) {
            logger.warn("skip persistent of SLD credential");
            return;
        }
        if (context.getDeploymentModel() == Context.DeploymentModel.OP_Simple)
            return;
        if (credentials == null || credentials.isEmpty()) {
            logger.error("Invalid credential: " + credentials);
            return;
        }
        getSLDInfoHolder().updateSLDCredential(credentials);
    }

    /**
     * An empty map gives false. OP_Simple accepts any non-empty map without checking. Other models
     * need both entries and a successful service-user login; a refused login also clears the
     * stored credentials, while an exception only gives false.
     */
    private static boolean hasValidSLDCredential(Map<String, String> sldCredentials) {
        if (sldCredentials == null || sldCredentials.isEmpty())
            return false;
        String serviceUser = sldCredentials.get(CommonConfig.COMM_CONFIG_KEY.LICENSE_USER.getDisplayName());
        String serviceUserPss = sldCredentials.get(CommonConfig.COMM_CONFIG_KEY.LICENSE_PASS.getDisplayName());
        if (context.getDeploymentModel() == Context.DeploymentModel.OP_Simple) {
            // application based on Context instead of stored ones
            return true;
        } else {
            if (StringUtil.isEmpty(serviceUser) || StringUtil.isEmpty(serviceUserPss)) {
                logger.error("Service user name or security token is missing");
                return false;
            }
        }
        LicenseManagerRestfulImpl lm = getLicenseManagerRestfulImplByDeploymentModel(context);
        try {
            if (lm.loginByServiceUser(serviceUser, serviceUserPss)) {
                return true;
            } else {
                logger.warn("Login SLD is failed due to invalid service token; remove such token");
                clearStoredSLDCredential();
                return false;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Verify whether retrieved SLD info is valid; exception will be thrown if data is not valid!
     * Action:
     * <ol>
     * <li>firstly check whether SLD address/port is defined: <code>licenseAddr</code> and
     * <code>licensePort</code>; fail any absence</li>
     * <li>check <code>licenseDeploymentModel</code>; fail if missing or unknown</li>
     * <li>skip any further redundant checking if it is CORBA-based SLD</li>
     * <li>check <code>licenseUser</code> and <code>licensePassword</code></li>
     * </ol>
     */
    static public void hasValidLicenseInfo() {
        Map<String, String> sldSrvInfo = getSLDInfoHolder().retrieveStoredSLDInfo();
        if (sldSrvInfo == null || sldSrvInfo.isEmpty())
            throw new LicenseManagerException("Failed on retrieving stored SLD info");
        String licenseAddr = sldSrvInfo.get("licenseAddr");
        String licensePort = sldSrvInfo.get("licensePort");
        if (logger.isDebugEnabled())
            logger.debug("The SLD info retrieved is: " + sldSrvInfo);
        if (StringUtil.isEmpty(licenseAddr))
            throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_ADDRESS_MISSING, "SLD address is mandatory");
        if (StringUtil.isEmpty(licensePort))
            throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_PORT_MISSING, "SLD port is mandatory");
        String dmStr = sldSrvInfo.get("licenseDeploymentModel");
        if (dmStr == null)
            throw new LicenseManagerException(ReturnCodeConstant.RC_COMMON_MANDATORY_PARAMETER_MISSING,
                    "Deployment model is mandatory");
        // Enum valueOf throws IllegalArgumentException for an unknown stored name, which covers
        // the "unknown" case in the documented steps.
        Context.DeploymentModel dm = Context.DeploymentModel.valueOf(dmStr);
        if (dm == Context.DeploymentModel.OP_Simple)
            return;
        String licenseUser = sldSrvInfo.get("licenseUser");
        String licensePass = sldSrvInfo.get("licensePassword");
        if (StringUtil.isEmpty(licenseUser))
            throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_SERVICETOKEN_INVALID,
                    "Service user is NULL");
        if (StringUtil.isEmpty(licensePass))
            throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_SERVICETOKEN_INVALID,
                    "Service token is Null");
        if (!isInit) {
            // Same double-checked pattern as getLicenseManager: the second check under the class
            // lock keeps two threads from both calling init(), which would throw for the one that
            // runs second.
            synchronized (LicenseManagerFactory.class) {
                if (!isInit) {
                    init();
                }
            }
        }
        boolean result = hasValidSLDCredential(sldSrvInfo);
        if (!result) {
            throw new LicenseManagerException(ReturnCodeConstant.RC_SLD_SERVICETOKEN_INVALID,
                    "SLD service token is invalid");
        }
    }

    /**
     * Clears only the init flag and the context; the control flags and host fields survive, so
     * values set before init, such as skipPersistent, still apply to it.
     */
    private static void restInitStatus() {
        isInit = false;
        context = null;
        // do not touch "skipPersistent"
    }

    /**
     * Restores every control flag to its declared default; it runs on reset and after every
     * successful init, so flags changed by properties or setters do not outlive one
     * initialization.
     */
    private static void resetControlFlags() {
        isHttps = true;
        skipPersistent = false;
        skipAutoRegister = true;
        persistentSLDServerInfo = false;
        persistentSLDParameters = true;
    }

    /**
     * Full reset, which also forgets the host server coordinates recorded during
     * auto-registration.
     */
    static public void reset() {
        reset(true);
    }

    /**
     * With false, the static host fields are kept, so hasHostServerInfo still reports the last
     * registered host.
     */
    static public void reset(boolean clearHostInfo) {
        restInitStatus();
        resetControlFlags();
        if (clearHostInfo) {
            hostServerPort = null;
            hostServerAddress = null;
            hostServerProtocol = null;
        }
    }

    /**
     * Leave them alone, NOT to touch; just for SLD Credential Reset
     */
    private static void clearStoredSLDCredential() {
        // Called only from hasValidSLDCredential after the SLD refuses the stored service user.
        getSLDInfoHolder().clearStoredSLDCredential();
    }

    /**
     * Leave them alone, NOT to touch; just for LM initialization
     */
    private static Map<String, String> retrieveStoredSLDInfo() {
        // An empty modifiable map, not null, lets initSLDService fetch fresh credentials and put
        // them into the map without writing them back from storage.
        if (skipPersistent) {
            logger.warn("skip retrieving SLD credential from DB");
            return new HashMap<String, String>();
        }
        return getSLDInfoHolder().retrieveStoredSLDInfo();
    }

    /**
     * Null or empty input is ignored. Otherwise Boolean.valueOf yields true only for "true" in any
     * case, so "yes" sets false; the value lasts until resetControlFlags runs.
     */
    public static void setSkipPersistent(String strFlag) {
        if (strFlag == null || strFlag.isEmpty())
            return;
        try {
            Boolean tmp = Boolean.valueOf(strFlag.trim());
            if (tmp == null)
                return;
            skipPersistent = tmp.booleanValue();
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
    }

    /**
     * isInit is set before the flags are reset and before the description is built, which asserts
     * on the context; from here on the flags are at their defaults for later calls.
     */
    private static void finalizeInitialization() {
        isInit = true;
        resetControlFlags();
        if (logger.isInfoEnabled())
            logger.info(getDetailImplDiscription());
    }

    /**
     * Describes the setup for the log by model; a model outside the four handled ones yields null.
     */
    private static String getDetailImplDiscription() {
        Assert.notNull(context, ERROR_MSG_INIT_REQUIRED);
        Assert.notNull(context.getDeploymentModel(), ERROR_MSG_INIT_REQUIRED);
        if (context.getDeploymentModel() == Context.DeploymentModel.OP_Simple) {
            return "CORBA only implementation, listening on: " + context.getLicenseServerInfo();
        } else {
            String combDes = "License server is listening on " + context.getLicenseServerInfo() + "\r\n" + "SLD is on "
                    + context.getSldServerInfo();
            if (context.getDeploymentModel() == Context.DeploymentModel.OP_Hybrid) {
                return "CORBA(license) + Restful(SLD) implementation \r\n" + combDes;
            } else if (context.getDeploymentModel() == Context.DeploymentModel.OP_OneBox) {
                return "Restful(license + SLD) implementation \r\n" + combDes;
            } else if (context.getDeploymentModel() == Context.DeploymentModel.OD_Cloud) {
                return "SAML2(SSO) + Restful(SLD) implementation \r\n" + combDes;
            }
        }
        return null;
    }

    /**
     * Changes only the static flag, which getSLDURL and a later init(Properties) without IS_HTTPS
     * read; server infos already in the context keep their scheme, and reset or
     * finalizeInitialization set it back to true.
     */
    public static void enabletHttps(boolean flag) {
        logger.warn("Https suport is changed from [" + isHttps + "] to [" + flag + "]");
        isHttps = flag;
    }

    public static boolean isHttps() {
        return isHttps;
    }

    /**
     * Like the String overload, the value holds until the next resetControlFlags, which follows
     * every successful init.
     */
    public static void setSkipPersistent(boolean flag) {
        skipPersistent = flag;
    }

    /**
     * A null data source fails the assertion before anything is passed to ConnectionManager.
     */
    public static void setTargetDataSource(DataSource ds) {
        Assert.notNull(ds, "Invalid data source");
        ConnectionManager.setDataSource(ds);
    }

    /**
     * A new holder is created for each call; this class keeps no holder instance between calls.
     */
    private static SLDInfoHolder getSLDInfoHolder() {
        return new DefaultSLDInfoHolder();
    }

    /**
     * Overridden during init whenever the properties carry PERSISTENT_SLD_SERVER_INFO, as those
     * from buildDefaultConfiguration always do, and set back to false by finalizeInitialization.
     */
    public static void persistentSLDServerInfo(boolean flag) {
        persistentSLDServerInfo = flag;
    }

    /**
     * Reads the volatile flag without locking, so it can turn true as soon as
     * finalizeInitialization runs in another thread.
     */
    public static boolean isInitialized() {
        return isInit;
    }
}
