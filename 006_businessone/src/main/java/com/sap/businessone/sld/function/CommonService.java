/*
 * Registers the hooks that run around every OData command, plus a set of utility functions
 * callable over the service. Before a command, checkPermAsBefore applies the per-application
 * limits keyed by the SBO-SLD-APP-ID header; when no such limit applies, it runs a CSRF token
 * check for writes, and then the function or entity access manager. setActAs switches
 * authorization to the groups named in a header, and encryptParameters passes entity-collection
 * reads to CipherService. After the command, checkPermAsAfter re-checks entity access and
 * cancelActAs undoes any act-as, so the two act-as hooks bracket each request. The static auth and
 * cipherHandler fields are shared by every instance.
 */
package com.sap.businessone.sld.function;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sap.b1.sld.cipher.CipherException;
import com.sap.businessone.odata4j.annotation.AfterHandle;
import com.sap.businessone.odata4j.annotation.BeforeHandle;
import com.sap.businessone.odata4j.annotation.ODataContext;
import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.core.OEntity;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.app.ApplicationLimitation;
import com.sap.businessone.sld.app.ApplicationLimitationService;
import com.sap.businessone.sld.app.ResourcePermission;
import com.sap.businessone.sld.cipher.CipherService;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.complextype.SLDStatus;
import com.sap.businessone.sld.dao.impl.ComponentDetectionLogsDaoImpl;
import com.sap.businessone.sld.dao.impl.LogicalMachineDaoImpl;
import com.sap.businessone.sld.dao.impl.LogicalMachineLogsDaoImpl;
import com.sap.businessone.sld.dao.impl.SInfoDAOImpl;
import com.sap.businessone.sld.dao.impl.SettingsDaoImpl;
import com.sap.businessone.sld.model.AbstractSetting;
import com.sap.businessone.sld.model.ComponentDetectionLog;
import com.sap.businessone.sld.model.GlobalSetting;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.LogicalMachineLog;
import com.sap.businessone.sld.model.SInfo;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.permission.AccessManagerFactory;
import com.sap.businessone.sld.permission.PermissionProvider;
import com.sap.businessone.sld.permission.ResourceAccessManager;
import com.sap.businessone.sld.permission.SecurityTokenValidator;
import com.sap.businessone.sld.saml2.idp.configuration.SAML2IdpCertSelfSignedHelper;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.ValueChecker;
import com.sap.odataframework.Settings;
import com.sap.odataframework.ac.auth.AuthorizationServiceFactory;
import com.sap.odataframework.ac.auth.ISuperAuthorizationService;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.context.support.FunctionContext;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.web.http.UriInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service
public final class CommonService {
    private final static Logger logger = LoggerFactory.getLogger(CommonService.class);
    /**
     * When non-null, this replaces the factory's super authorization service in both prepareActAs
     * and cancelActAs; setAuthorizationService sets it and null restores the factory.
     */
    private static ISuperAuthorizationService auth;

    @ODataContext
    private ODataService oDataService;
    @Autowired
    private LandscapeRepositoryService lrs;
    @Autowired
    private ApplicationLimitationService limitationService;
    /**
     * Optional injection; checkAccessPermission reads the application id header from this request.
     */
    @Autowired(required = false)
    private HttpServletRequest httpRequest;
    @Autowired
    private PermissionProvider permissionProvider;
    @Autowired
    private LogicalMachineDaoImpl machineDao;
    @Autowired
    private LogicalMachineLogsDaoImpl machineLogsDao;
    @Autowired
    private ComponentDetectionLogsDaoImpl componentDetectionLogDAO;

    @Autowired
    private SettingsDaoImpl settingsDao;

    @Autowired
    private SInfoDAOImpl sinfoDAO;

    /**
     * Single shared handler that encrypt uses for values marked sensitive in addGlobalSetting.
     */
    private static CipherHandler cipherHandler = new CipherHandler();

    /**
     * Runs the token comparison only when all of these hold: CSRF is enabled, the target is not
     * whitelisted, a session exists, and the session's APPLICATION attribute equals "CCC" ignoring
     * case. Every other path returns without checking.
     */
    private void checkSecurityToken(CommandContext context){
        if (!permissionProvider.isCSRFEnabled()){
            return;
        }

        Set<String> whitelist = permissionProvider.getWhitelistResources();
        // Functions are matched against the whitelist by import name and entities by entity set
        // name; any other context type is never whitelisted.
        if (context instanceof FunctionContext){
            EdmFunctionImport functionImport = ((FunctionContext)context).getFunctionImport();
            if (whitelist.contains(functionImport.getName())){
                return;
            }
        }else if (context instanceof EntityContext){
            String entitysetName = ((EntityContext)context).getEntitySetName();
            if (whitelist.contains(entitysetName)){
                return;
            }
        }

        HttpSession session = WebContext.getSession();
        if (session == null)
            return;

        Object obj = session.getAttribute("APPLICATION");
        if (obj == null)
            return;

        // The cast assumes the attribute is stored as a String; any other type throws
        // ClassCastException.
        String str = (String)obj;
        if (str.equalsIgnoreCase("CCC"))
            check(context);

        return;
    }

    /**
     * Has two modes. A blank or unknown application id falls back to the CSRF token path for
     * non-read requests. A known, limited application must instead have every touched resource and
     * operation in its permission list, and any violation throws ODataServiceException(202).
     */
    private void checkAccessPermission(CommandContext context){
        String appId = httpRequest.getHeader("SBO-SLD-APP-ID");
        if (StringUtils.isBlank(appId) || limitationService.getApplicationLimitation(appId) == null){
            if (context instanceof FunctionContext){
                //funciton context
                EdmFunctionImport functionImport = ((FunctionContext)context).getFunctionImport();
                if (functionImport == null)
                    return;

                // GET functions skip the token check, while any other method goes to
                // checkSecurityToken; for example, POST AddGlobalSetting is checked.
                switch(functionImport.getHttpMethod().toUpperCase()){
                    case "GET":
                        return;
                    default:
                        checkSecurityToken(context);
                        return;
                }
            }else if (context instanceof EntityContext){
                //entity context
                CommandType commandType = context.getCommandType();
                // Pure reads return at once, and among the remaining commands only those whose
                // operation is "RA" also skip the token check.
                switch(commandType){
                    case GET_COUNT:
                    case GET_ENTITY:
                    case GET_ENTITIES:
                    case GET_LINKS:
                    case GET_VALUE:
                        return;
                    default:
                        if (!commandType.getOperation().equalsIgnoreCase("RA")){
                            checkSecurityToken(context);
                        }
                        return;
                }
            }
            return;
        }

        // The limitation is looked up a second time here, so the null branch fires only if this
        // second lookup returns null.
        ApplicationLimitation al = limitationService.getApplicationLimitation(appId);
        if (al == null) {
            logger.error("Application Limitation not found, token<" + appId + ">");
            throw new ODataServiceException(202);
        }else{
            // An unlimited application passes without any per-resource check.
            if (!al.isLimited()){
                return;
            }else{
                if (context instanceof FunctionContext){
                    //funciton context
                    EdmFunctionImport functionImport = ((FunctionContext)context).getFunctionImport();
                    if (functionImport != null){
                        if (!al.containsResourcePermission(functionImport.getName())){
                            logger.error("Check White List Error, resource name:"+functionImport.getName()+", Application Name:"+al.getName());
                            throw new ODataServiceException(202);
                        }
                    }
                }else{
                    //entity context
                    OEntity entity = ((EntityContext)context).getEntity();
                    if (entity == null)
                        return;
                    EdmEntitySet ees = entity.getEntitySet();
                    if (ees == null)
                        return;
                    // Permissions are keyed by entity type name, not entity set name.
                    if (!al.containsResourcePermission(ees.getType().getName())){
                        logger.error("Check White List Error, resource name:"+ees.getType().getName()+", Application Name:"+al.getName());
                        throw new ODataServiceException(202);
                    }
                    
                    // A navigation request must also be permitted for the property's target type.
                    // For example, navigating from type A through a property whose component type
                    // maps to type B requires both A and B in the list.
                    String propName = ((EntityContext) context).getNavProp();
                    if (!StringUtils.isBlank(propName)) {
                    	ODataService oDataService = context.getMetadata().getODataService();
                    	EntityTypeInfo eti = oDataService.getEntityTypeInfoByName(ees.getType().getName());
                    	PropInfo propInfo = eti.findPropertyByServiceName(propName);
                    	Class<?> type = propInfo.getComponentType();
                    	EntityTypeInfo etiProp = oDataService.getEntityTypeInfoByClass(type);
                    	if (!al.containsResourcePermission(etiProp.getName())) {
                    		logger.error("Check White List Error, resource name:"+etiProp.getName()+", Application Name:"+al.getName());
                            throw new ODataServiceException(202);
                    	}
                    }

                    // Operations map to flags: C needs insert, U needs update, D needs delete and
                    // RA needs query; any other operation passes this check.
                    ResourcePermission rp = al.getResourcePermission(ees.getType().getName());
                    if ((context.getCommandType().getOperation().equalsIgnoreCase("C") && !rp.isInsertable())
                            || (context.getCommandType().getOperation().equalsIgnoreCase("U") && !rp.isUpdatable())
                            || (context.getCommandType().getOperation().equalsIgnoreCase("D") && !rp.isDeletable())
                            || (context.getCommandType().getOperation().equalsIgnoreCase("RA") && !rp.isQueryable())){
                        logger.error("Check White List Error, resource name:"+ees.getType().getName()+", The operation<"+
                                context.getCommandType()+"> is rejected!"+", Application Name:"+al.getName());
                        throw new ODataServiceException(202);
                    }
                }
            }
        }
    }

    /**
     * Runs first, with order 0. The limitation and token check comes before the access manager,
     * whose true flag marks the before-phase check. A function context with no import skips the
     * manager.
     */
    @BeforeHandle(order = 0)
    public void checkPermAsBefore(CommandContext context) {
        checkAccessPermission(context);
        if (context instanceof FunctionContext){
            //funciton context
            EdmFunctionImport functionImport = ((FunctionContext)context).getFunctionImport();
            if (functionImport != null){
                ResourceAccessManager accessManager = AccessManagerFactory.getManager("FUNCTION");
                accessManager.checkPermission(context, true);
            }
        }else{
            //entity context
            ResourceAccessManager accessManager = AccessManagerFactory.getManager("ENTITY");
            accessManager.checkPermission(context, true);
        }
    }
    
    @BeforeHandle(order = 1)
    public void securityCheckBeforeProcess(CommandContext context) {
    }

    /**
     * Builds a fresh validator for each call and invokes compare; the context is not passed to it.
     */
    private void check(CommandContext context) {
        SecurityTokenValidator stv = new SecurityTokenValidator();
        stv.compare();
    }
    
    /**
     * Active only when odata4j.rac.enable is true; the actorGroupId header is parsed by
     * prepareActAs, and cancelActAs reverses it after the command.
     */
    @BeforeHandle(order = 2)
    public static void setActAs(CommandContext context) {
        if (Settings.getBoolean("odata4j.rac.enable")){
            String actingGroupIds = WebContext.getHttpServletRequest().getHeader("actorGroupId");
            prepareActAs(actingGroupIds);
        }
    }

    /**
     * Splits on commas and drops surrounding whitespace. For example, " 3, 7 ,12 " trims to "3, 7
     * ,12", splits to ["3","7","12"], and calls actAs([3,7,12]). An empty entry as in "3,,7" is
     * skipped. A non-numeric entry throws NumberFormatException. A null or empty header does
     * nothing.
     */
    static void prepareActAs(String actingGroupIds) {
        if(StringUtils.isNotEmpty(actingGroupIds)){
            String[] Ids = actingGroupIds.trim().split("\\s*,\\s*");
            List<Integer> groupIds = new ArrayList<Integer>();
            for(String id : Ids){
                if(StringUtils.isNotEmpty(id)){
                    groupIds.add(new Integer(id));
                }
            }
            (auth != null ? auth : AuthorizationServiceFactory.getSuperAuthorizationService()).actAs(groupIds.toArray(new Integer[0]));
        }
    }

    /**
     * Package-visible setter for the shared auth field.
     */
    static void setAuthorizationService(ISuperAuthorizationService service){
        auth = service;
    }

    @BeforeHandle(order = 2)
    public static void encryptParameters(CommandContext context){
        // Only entity-collection reads have their parameters passed to CipherService; all other
        // command types are left unchanged.
        if(context.getCommandType() == CommandType.GET_ENTITIES){
            CipherService.encryptParameters(context);
        }
    }

    /**
     * After-phase check with the false flag; it applies only to entity contexts, so function
     * results are not re-checked.
     */
    @AfterHandle(order = 1)
    public static void checkPermAsAfter(CommandContext context) {
        if (context instanceof EntityContext){
            ResourceAccessManager accessManager = AccessManagerFactory.getManager("ENTITY");
            accessManager.checkPermission(context, false);
        }
    }

    @AfterHandle(order = 2)
    public static void securityCheckAfterProcess(CommandContext context) {
    }

    /**
     * Runs last among the after hooks and cancels only when an act-as is active, so requests that
     * sent no actorGroupId header do nothing here.
     */
    @AfterHandle(order = 3)
    public static void cancelActAs(CommandContext context) {
        if (Settings.getBoolean("odata4j.rac.enable")){
            ISuperAuthorizationService service = auth != null ? auth : AuthorizationServiceFactory.getSuperAuthorizationService();
            if(service.isActingAs()){
                service.cancelActAs();
            }
        }
    }

    /**
     * Count defaults to 1 and must not exceed 10, otherwise error 812 is thrown. That check runs
     * before the key check, so a blank Key with Count 11 reports 812, not 501. A negative Count
     * throws NegativeArraySizeException when the array is allocated.
     */
    @WebGet
    @WebMethod(name = "ReserveIDs", parameters = {"Key", "Count" })
    public Integer[] reserveID(String entityType, Integer num) {
        if (num == null)
            num = 1;
        if (num > 10) {
            throw new ODataServiceException(812);
        }
        
        Integer[] ids = new Integer[num];
        
        if (StringUtils.isBlank(entityType))
            throw new ODataServiceException(501);
        
        // A Key naming a known entity type draws ids from the generator keyed by that type's Java
        // class; any other string is used as the sequence key directly. For example, Key "X" with
        // Count 3 returns the next three ids of sequence "X".
        EntityTypeInfo eti = oDataService.getEntityTypeInfoByName(entityType);
        if (eti != null)
            ids = IdGenerator.getIdGenerator().getNextIds(eti.getTypeInfo().getType(), num);
        else
            ids = IdGenerator.getIdGenerator().getNextIds(entityType, num);
        
        return ids;
    }

    @WebGet
    @WebMethod(name = "SLDStatusCheck")
    public SLDStatus checkSLDStatus() {
        // Treats any Throwable from reading the stored version as an unavailable store; it is
        // logged and ERROR is returned.
        try {
            sinfoDAO.get(SInfoDAOImpl.InfoOption.VERSION);
        } catch (Throwable t) {
            logger.error(LogUtils.getCurMethod() + "Get system settings failed (Version)::", t);
            return SLDStatus.ERROR;
        }
        return SLDStatus.OK;
    }

    @WebGet
    @WebMethod(name = "GetFullyDomainName")
    public String GetFullyDomainName() {
        return GetFullyDomainName(""); // empty: use the local host's canonical name
    }

    /**
     * A non-empty canonicalName replaces the host in the request's service address; the
     * no-argument overload passes an empty name to use the local host.
     */
    public String GetFullyDomainName(String canonicalName) {
        String SLDAddr = this.getSLDAddressFromUri();
        return this.getFullSLDAddress(SLDAddr, canonicalName);
    }

    private String getSLDAddressFromUri() {
        UriInfo urinf = WebContext.getUriInfo();
        String strDomainName = "";
        if (urinf == null) {
            return strDomainName;
        }
        String servletPath = urinf.getServletPath();
        return urinf.getRequestUri().toString()
                .substring(0, urinf.getRequestUri().toString().indexOf(servletPath) + servletPath.length());
    }

    private String getFullSLDAddress(String SLDAddr, String canonicalName) {
        String strDomainName = "";
        try {
            String canonicalHostName = "";
            try {
                if (canonicalName.isEmpty()) {
                    InetAddress addr = InetAddress.getLocalHost();
                    canonicalHostName = addr.getCanonicalHostName();
                } else {
                    canonicalHostName = canonicalName;
                }
            } catch (Exception e) {
                // A failed local host lookup leaves canonicalHostName empty, which makes the
                // method return SLDAddr unchanged.
                logger.warn(LogUtils.getCurMethod() + "Get local host failed::", e);
            }
            String fullSLDAddr = "";
            if (StringUtils.isNotEmpty(canonicalHostName)) {
                Integer nStart = SLDAddr.indexOf("://");
                Integer nEnd = nStart + "://".length();

                fullSLDAddr = SLDAddr.substring(0, nEnd) + canonicalHostName;
                nStart = SLDAddr.indexOf(":", nEnd);
                // Without a port, the tail starts at the first "/" after the scheme; with neither
                // a port nor a path, no tail is appended.
                if (nStart < 0) {
                    nStart = SLDAddr.indexOf("/", nEnd);
                    if (nStart < 0) {
                        nStart = SLDAddr.length();
                    }
                }
                nEnd = SLDAddr.length();
                fullSLDAddr += SLDAddr.substring(nStart, nEnd);
            } else {
                fullSLDAddr = SLDAddr;
            }

            strDomainName = fullSLDAddr;
        } catch (Throwable t) {
            logger.warn(LogUtils.getCurMethod() + "Get full domain failed::", t);
            strDomainName = "";
        }

        return strDomainName;
    }

    /**
     * Runs "reg query <location> /v <key>" and keeps the last space-separated token of the last
     * matching output line. For example, "    DisplayVersion    REG_SZ    10.0" yields "10.0". Any
     * failure leaves the result "".
     */
    private String getregKeyValue(String location, String key) {
        String regValue = "";
        String[] cmd = new String[5];
        cmd[0] = "reg";
        cmd[1] = "query";
        cmd[2] = location;
        cmd[3] = "/v";
        cmd[4] = key;

        try {
            ProcessBuilder builder = new ProcessBuilder(cmd);
            Process process = builder.start();
            InputStream stdout = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stdout));
            String line;

            while ((line = reader.readLine()) != null) {
                // Any line containing a space matches, so the value always comes from the last
                // such line of output.
                if (line.contains(" ") || line.contains(key)) {
                    line = line.trim();
                    line = line.replaceAll(" +", " ");
                    String[] splited = line.split(" ");
                    regValue = splited[splited.length - 1];
                }
            }

            // Waits for the process only after stdout has been fully read.
            process.waitFor();
        } catch (Exception e) {
            logger.warn(
                    LogUtils.getCurMethod() + "Get getting reg value failed, location: " + location + "; key: " + key + "::",
                    e);
        }

        return regValue;

    }

    /**
     * Produces one JSON string for each logical machine returned by getAll, in that order.
     */
    @WebInvoke(method = HttpMethod.GET)
    @WebMethod(name = "GetLastMachinesLog", isBindable = true, isSideEffecting = false)
    public List<String> getLastMachinesLog() {
        return machineDao.getAll().stream().map(this::getLastMachineLog).collect(Collectors.toList());
    }

    /**
     * Builds a JSON summary of one machine. CPU and memory come from its last machine log, or are
     * empty strings when it has none. SLDAgentVersion is added only when a B1SLDAGENT component
     * exists, and a later one overwrites an earlier one. Logs holds the task status pairs from
     * getLogFolderInfo.
     */
    public String getLastMachineLog(LogicalMachine machine) {
        Gson gson = new Gson();
        JsonObject jsonObject = new JsonObject();

        LogicalMachineLog lmLog = machineLogsDao.getMachineLog(machine);
        List<ComponentDetectionLog> components = componentDetectionLogDAO.getAll(machine.getId());
        jsonObject.add("LogicalMachine", gson.toJsonTree(machine.getId()));
        jsonObject.add("CPUUtilization", gson.toJsonTree(lmLog == null ? "" : lmLog.getCpuStatus()));
        jsonObject.add("MemoryUtilization", gson.toJsonTree(lmLog == null ? "" : lmLog.getMemUtilization()));
        Set<String> b1Version = new HashSet<String>();
        for (ComponentDetectionLog component : components) {
            String cmpVersion = component.getVersion();
            switch (component.getKey().toUpperCase()) {
                case "B1SLDAGENT": {
                    jsonObject.add("SLDAgentVersion", gson.toJsonTree(cmpVersion));
                }
                    break;
                default: {
                    // Other components' versions are uppercased and trimmed before being added to
                    // the set, so "1.0 " and "1.0" count as one version.
                    if (cmpVersion != null)
                        b1Version.add(cmpVersion.toUpperCase().trim());
                }
                    break;
            }
        }
        // No distinct versions gives the dash placeholder, exactly one gives that version, and two
        // or more give "Inconsistent".
        switch (b1Version.size()) {
            case 0: {
                jsonObject.add("B1Version", gson.toJsonTree("----------"));
            }
                break;
            case 1: {
                jsonObject.add("B1Version", gson.toJsonTree(b1Version.iterator().next()));
            }
                break;
            default: {
                jsonObject.add("B1Version", gson.toJsonTree("Inconsistent"));
            }
                break;
        }

        List<String> lastLoginfo = getLogFolderInfo(machine.getHostname());
        // Pairs are joined with ";", for example "a=DONE;b=FAILED"; no pairs gives an empty
        // string.
        jsonObject.add("Logs", gson.toJsonTree(String.join(";", lastLoginfo)));
        return jsonObject.toString();
    }

    /**
     * Maps each log folder key from findLastLogFolder to "key=status" of the Task whose id is the
     * map value. Tasks missing from the current entity manager are dropped, so this needs an
     * active JPASession.
     */
    private List<String> getLogFolderInfo(String hostname) {
        Map<String, Integer> data = lrs.findLastLogFolder(hostname);
        return data.entrySet().stream().map(entry -> {
            Task task = JPASession.currentEntityManager().find(Task.class, entry.getValue());
            return task == null ? "" : String.format("%s=%s", entry.getKey(), task.getStatus());
        }).filter(str -> !str.isEmpty()).collect(Collectors.toList());
    }

    @WebGet
    @WebMethod(name = "GetProductVersionFromRegistry")
    public String GetProductVersionFromRegistry() {
        // Off Windows, a fixed version string is returned without querying anything.
        if (!SystemGlobalSetting.isWindowsOS()) {
            return "110.00.07-1482674";
        }

        String location = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\sap";
        String key = "SAP Business One SLD Service";
        // The first lookup reads a value whose content is used as the uninstall subkey name for
        // the second lookup, which reads DisplayVersion. If the first lookup returns "", the
        // second queries the Uninstall key itself.
        String sldGuid = getregKeyValue(location, key);

        location = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + sldGuid;
        key = "DisplayVersion";
        return getregKeyValue(location, key);
    }

    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "GetSLDCertificate")
    public String getSLDCertificate() {
        // Any failure yields the throwable's message as the returned string rather than an error
        // status.
        try {
            return SAML2IdpCertSelfSignedHelper.getSAMLCertificationAsString();
        } catch (Throwable t) {
            return t.getMessage();
        }
    }

    @WebGet
    @WebMethod(name = "GetSLDVersion")
    public String getSLDVersion() {
        // Any failure is logged with its message only, and the fixed string "Unknow" is returned.
        try {
            SInfo info = sinfoDAO.get(SInfoDAOImpl.InfoOption.VERSION);
            return info.getValue();
        }catch (Throwable t){
            logger.error("Get SLD version failed. "+t.getMessage());
            return "Unknow";
        }
    }

    @WebMethod(name="GetValidValues", parameters={"ResourceType","PropertyName"})
	public Set<String> getValidValues(String resourceType, String propertyName)
	{
		// Delegates entirely to ValueChecker.
		return ValueChecker.getValidValues(resourceType, propertyName);
	}

    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "AddGlobalSetting",parameters = {"Name", "Value","Type","IsSensitive"})
    public boolean addGlobalSetting(String name,String value,String type,boolean sensitive)
    {
        // Upserts a setting by name. A new setting gets a fresh id, its name, value and type,
        // single-space placeholders, and the Global setting type. An existing setting has only its
        // value replaced; its stored type is kept. The method returns true whenever persist does
        // not throw.
        GlobalSetting setting = settingsDao.getGlobalSetting(name);
        if(setting  == null) {
            setting = new GlobalSetting();
            setting.setId(IdGenerator.getIdGenerator().getNextId(GlobalSetting.class));
            setting.setName(name);
            // When sensitive is true, the value is encrypted before it is stored; a
            // CipherException surfaces as an ODataServiceException.
            setting.setValue(sensitive?encrypt(value):value);
            setting.setType(type);

            // Display name, description, default value and valid values are each set to a single
            // space rather than left unset.
            setting.setDisplayedName(" ");
            setting.setDescription(" ");
            setting.setDefaultValue(" ");
            setting.setValidValues(" ");
            setting.setSettingType(AbstractSetting.SettingType.Global);
        } else {
            setting.setValue(sensitive?encrypt(value):value);
        }
        this.settingsDao.persist(setting);
        return true;
    }

    /**
     * Wraps CipherException in ODataServiceException so that callers need not handle the checked
     * exception.
     */
    private String encrypt(String value){
        try {
            return cipherHandler.encrypt(value);
        }catch(CipherException e){
            throw new ODataServiceException(e);
        }
    }


}
