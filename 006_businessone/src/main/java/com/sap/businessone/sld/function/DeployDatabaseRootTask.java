/*
 * Builds a composite deploy job that installs or upgrades a common database and demo company
 * databases on the database server instance of one logical machine. newExecutorTask checks and
 * loads the request, then creates one DeployDatabaseTask subtask for each property whose key
 * contains "CONFIG". Each subtask gets its own properties. These carry an encrypted JSON command
 * line, split into chunks when long, plus the id of the common DB machine or the company record it
 * targets. initialize fills the instance fields that every later helper reads, so verify and
 * initialize must run before any subtask is built.
 */
package com.sap.businessone.sld.function;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sap.b1.sld.cipher.CipherException;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.dao.impl.B1CentralLogRepositoryDaoImpl;
import com.sap.businessone.sld.dao.impl.CommonDBBaseDaoImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBDaoImpl;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.dao.impl.LogicalMachineDaoImpl;
import com.sap.businessone.sld.model.B1CentralLogRepositories;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.ComponentDetectionLog;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.remote.Workstation;
import com.sap.businessone.sld.taskframework.remote.WorkstationManager;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fields below are filled by initialize on every newExecutorTask call. They hold the state of
 * the latest request and are read by all the private helpers.
 */
public final class DeployDatabaseRootTask extends ExecutorTaskProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeployDatabaseRootTask.class);

    /*
     * Maximum length of one chunk of the JSON command stored as a task property;
     * longer commands are split into several properties.
     */
    private static final int NVARCHAR_MAX = 4000;

    // Timeout of the deploy command in milliseconds
    private static final int MILISECONDS_IN_HOUR = 3600000; // 1 hour

    /**
     * Machine name from the "Hostname" property; also the key used to look up logicalMachine.
     */
    private String hostname;
    
    /**
     * True when the "runSetupWizard" key is present at all, whatever its value.
     */
    private boolean runSetupWizard;

    /**
     * Installer path under the repository root, used in the command when the instance is HANA and
     * the wizard is not requested.
     */
    private String wizardExeLinux;

    private String wizardExeWindows;

    /**
     * Repository version with dots removed and cut to six characters, stored on new company
     * records.
     */
    private String softwareRepositoryDbVersion;

    private B1InstallationPackageRepository swRepository;
    
    /**
     * First repository with status "active", or an empty new record when none exists; its root URI
     * becomes the SharedLogFolder variable.
     */
    private B1CentralLogRepositories logRepository;

    private DBInstanceService dbInstanceService;

    private LogicalMachine logicalMachine;

    /**
     * Instance found by the logical machine's id; it supplies the common DB list, the HANA check
     * and the instance name used throughout.
     */
    private DBServerInstance dbInstance;

    /**
     * Fails fast with a 503 ODataServiceException before initialize parses or looks up anything;
     * it only checks that the keys are present, not that their values are valid.
     */
    private void verify(Map<String, String> properties) {
        if (!properties.containsKey("Hostname")) {
            LOGGER.error("Unknown machine to deploy database::");
            throw new ODataServiceException(503, "", "Hostname");
        }
        if (!properties.containsKey("SoftwareRepository")) {
            LOGGER.error("Unknown software repository to deploy database::");
            throw new ODataServiceException(503, "", "SoftwareRepository");
        }
    }

    /**
     * Order matters: the machine must be resolved before its database instance, and the repository
     * before the version and wizard paths are derived.
     */
    private void initialize(Map<String, String> properties) {
        hostname = properties.get("Hostname");
        runSetupWizard = properties.containsKey("runSetupWizard");

        // Throws NumberFormatException if the value is not an integer.
        int swRepositoryId = Integer.parseInt(properties.get("SoftwareRepository"));

        swRepository = getEntityManager().find(B1InstallationPackageRepository.class, swRepositoryId);
        // Example: version "10.00.140" becomes "1000140" and then "100014". A version with fewer
        // than six digits left throws StringIndexOutOfBoundsException.
        softwareRepositoryDbVersion = swRepository.getVersion().replace(".", "").substring(0, 6);
        wizardExeLinux = swRepository.getRootURI() + "/Packages.Linux/ServerComponents/install";
        wizardExeWindows = swRepository.getUpgradeWizardURI();

        LogicalMachineDaoImpl machineDao = WebContext.getBeanFactory().getBean(LogicalMachineDaoImpl.class);
        logicalMachine = machineDao.get(hostname);

        DBServerInstanceDaoImpl dbInstancesDao =
                WebContext.getBeanFactory().getBean(DBServerInstanceDaoImpl.class);
        dbInstance = dbInstancesDao.getByLogicalMachine(logicalMachine.getId());

        dbInstanceService = WebContext.getBeanFactory().getBean(DBInstanceService.class);
        
        B1CentralLogRepositoryDaoImpl centralLogRepositoryDAO =
                WebContext.getBeanFactory().getBean(B1CentralLogRepositoryDaoImpl.class);
        logRepository = centralLogRepositoryDAO.queryByStatus("active").stream().findFirst().orElseGet(() -> new B1CentralLogRepositories());
    }

    /**
     * Returns a composite whose children are the per-config subtasks. The parent Task entity uses
     * fail mode "Continue".
     */
    @Override
    public ExecutorTask newExecutorTask(Map<String, String> taskProperties, final Integer userId) {
        verify(taskProperties);

        initialize(taskProperties);

        EntityManager em = getEntityManager();
        // Every property whose key contains "CONFIG" is taken as one installation config text, in
        // the map's iteration order. With no such key, the composite has no children.
        final Collection<String> configs = taskProperties.entrySet().stream()
                .filter((entry) -> entry.getKey().contains("CONFIG")).map(Map.Entry::getValue)
                .collect(Collectors.toList());
        Task task =
                new TaskEntityBuilder(em, "DeployDatabaseTask", taskProperties, userId)
                        .description("Run DeployDatabaseTask")
                        .failMode("Continue")
                        .build();

        em.persist(task);

        CompositeExecutorTask compositeTask = new CompositeExecutorTask(task.getId());
        Task currentTask = null;
        // When any config mentions CommonDB, the first subtask created becomes the dependency of
        // every later subtask, so they are chained behind it.
        boolean hasCommon = configs.stream().anyMatch((config) -> config.contains("CommonDB"));
        for (String config : configs) {
            ExecutorTask subtask = newExecutorSubTask(config, taskProperties, userId);

            if (currentTask == null) {
                currentTask = subtask.getTaskEntity();
            }

            if (hasCommon && !subtask.getTaskId().equals(currentTask.getId())) {
                subtask.getTaskEntity().setDependentTask(currentTask);
            }

            // A transaction is begun only when none is open, and each subtask is committed as soon
            // as it is added, so earlier subtasks stay stored if a later one throws.
            if (!em.getTransaction().isActive()) {
                em.getTransaction().begin();
            }
            compositeTask.addExecutorTask(subtask);
            em.getTransaction().commit();
        }

        return compositeTask;
    }

    /**
     * Base properties are copied first and then overlaid with the JSON command entries. The copy
     * keeps taskProperties itself unchanged between configs.
     */
    private ExecutorTask newExecutorSubTask(String config, Map<String, String> taskProperties, final Integer userId) {
        Map<String, String> properties = new HashMap<>();
        properties.putAll(taskProperties);
        properties.putAll(buildJsonCommand(config, taskProperties));

        // The wizard cannot run on a Linux target. The subtask's Hostname is replaced with the
        // first available Windows workstation, or error 12107 is thrown when none is found.
        if (runSetupWizard && logicalMachine.getOsType().toLowerCase().contains("linux")) {
            final Workstation windowsMachine = WorkstationManager.INSTANCE.retrieveWorkstations()
                    .stream()
                    .filter(ws -> ws.getOs().toLowerCase().equals("windows"))
                    .filter(Workstation::isAvailable)
                    .findFirst()
                    .orElseThrow(() -> new ODataServiceException(12107, "", "No SLD Agent available to run the task, check if there is at least one SLD Agent on Windows machine."));
            
            properties.put("Hostname", windowsMachine.getHostName());
        }

        if (config.contains("CommonDB")) {
            // When the instance has no common DB yet, one is added in memory, named by
            // getNameOfSystemDatabase; it is not persisted here.
            if (dbInstance.getCommonDBs().isEmpty()) {
                String name = getNameOfSystemDatabase();
                dbInstanceService.newCommonDBWithoutPersist(dbInstance, name);
            }

            CommonDB cmDB = dbInstance.getCommonDBs().get(0);

            CommonDBBaseDaoImpl commonDBDao =
                    WebContext.getBeanFactory().getBean(CommonDBBaseDaoImpl.class);

            // An existing common DB is marked "Upgrading" and merged at once. A new one is only
            // marked "Deploying" on the in-memory object.
            if (commonDBDao.exists(dbInstance.getName(), cmDB.getName())) {
                cmDB.setStatus("Upgrading");
                commonDBDao.merge(cmDB);
            } else {
                cmDB.setStatus("Deploying");
            }

            properties.put("CommonDBLogicalMachineId", String.valueOf(logicalMachine.getId()));
        } else {
            // For non-common configs, a company record is created or reused, and its id is what
            // the leaf task receives.
            String dbName = getNameOfDemoDatabase(config);

            String companyId = createNewCompany(dbName);

            properties.put("CompanyDBId", companyId);
        }

        return ExecutorTask.newInstance(DeployDatabaseTask.class.getName(), properties, userId);
    }

    /**
     * HANA instances use the name without a hyphen; other server types use the hyphenated form.
     */
    private String getNameOfSystemDatabase() {
        return (dbInstance.isHANAServerType()) ? "SBOCOMMON" : "SBO-COMMON";
    }

    /**
     * Tries the XML-style template first, then the Linux feature line; throws a 503
     * ODataServiceException when neither pattern matches.
     */
    private String getNameOfDemoDatabase(String config) {
        // Seems we have 2 types (Windows/Linux) of installation templates and each one define the
        // database name differently
        Matcher winMatcher = Pattern.compile("<DBName>(?<name>[^<]*)</DBName>").matcher(config);
        if (winMatcher.find()) {
            // return something likes SBODEMOUS/SBODEMOBR/SBODEMOAU/SBODEMODE
            return winMatcher.group("name");
        }

        Matcher linMatcher =
                Pattern.compile("SELECTED_FEATURES=B1ServerDemoDB_(?<locale>\\S+)").matcher(config);
        // Example: "SELECTED_FEATURES=B1ServerDemoDB_DE" gives locale "DE" and name "SBODEMODE".
        // The locale runs to the next whitespace.
        if (linMatcher.find()) {
            return "SBODEMO" + linMatcher.group("locale");
        }

        LOGGER.error("Database name not specified::");
        throw new ODataServiceException(503, "", "Config");
    }

    /**
     * Reuses the company already registered on this instance under dbName and marks it to be
     * upgraded. Otherwise it builds a new record with a generated id, the repository version and
     * localization "--", and marks it to be deployed. Either way the record is persisted and
     * committed before its id is returned as a string.
     */
    private String createNewCompany(String dbName) {
        EntityManager em = getEntityManager();

        CompanyDBDaoImpl companyDao =
                WebContext.getBeanFactory().getBean(CompanyDBDaoImpl.class);
        CompanyDB company = companyDao.companyOnDB(dbInstance, dbName);
        if (company == null) {
            company = new CompanyDB();
            company.setId(IdGenerator.getIdGenerator().getNextId(CompanyDB.class));
            company.setName(dbName);
            company.setCompanyName(dbName);
            company.setDbSvrInstance(dbInstance);
            company.setVersion(softwareRepositoryDbVersion);
            company.setLocalization("--");
            company.setStatus(ComponentDetectionLog.DeploymentStatus.TO_BE_DEPLOYED);
        } else {
            company.setStatus(ComponentDetectionLog.DeploymentStatus.TO_BE_UPGRADED);
        }

        if (!em.getTransaction().isActive()) {
            em.getTransaction().begin();
        }
        companyDao.persist(company);
        em.getTransaction().commit();

        return Integer.toString(company.getId());
    }

    /**
     * Gson needs these TypeTokens to serialize the generic List and Map with their element types.
     */
    private static final Type TYPE_STRING_LIST = new TypeToken<List<String>>() {

    }.getType();
    private static final Type TYPE_STRING_MAP = new TypeToken<Map<String, String>>() {

    }.getType();

    /**
     * Returns one property "JSONCommand" or, when the encrypted text is longer than NVARCHAR_MAX,
     * several properties keyed "JSONCommand" plus the start offset.
     */
    private Map<String, String> buildJsonCommand(String configFile, Map<String, String> properties) {
        // HANA without the wizard runs the Linux installer silently with the config file. Every
        // other case runs the Windows upgrade wizard with the config and the " -upgrade" argument,
        // leading space included.
        List<String> arguments =
                (dbInstance.isHANAServerType() && runSetupWizard == false) ? Arrays.asList(wizardExeLinux, "-f",
                        configFile, "-i", "silent") : Arrays.asList(wizardExeWindows, configFile, " -upgrade");

        Map<String, String> internalVariables = new HashMap<String, String>();

        // computeIfAbsent stores nothing when the property is missing, because the mapping
        // function then returns null; the key is simply left out of the JSON.
        internalVariables.computeIfAbsent("InternalLogFilePath", properties::get);
        internalVariables.computeIfAbsent("InternalLogFolderPath", properties::get);

        internalVariables.put("SharedLogFolder", logRepository.getRootURI());
        internalVariables.put("DBInstanceName", dbInstance.getName());

        Gson gson = new Gson();
        JsonObject jsonCommand = new JsonObject();
        jsonCommand.add("Command", gson.toJsonTree(arguments, TYPE_STRING_LIST).getAsJsonArray());
        jsonCommand.add("InternalVariables", gson.toJsonTree(internalVariables, TYPE_STRING_MAP));
        // Timeout is written as the JSON text of the number, so it appears as the string "3600000"
        // rather than as a number.
        jsonCommand.addProperty("Timeout", gson.toJson(MILISECONDS_IN_HOUR));

        String jsonCommandInString = encrypt(jsonCommand.toString());
        Map<String, String> taskProperties = new HashMap<>();
        if (jsonCommandInString.length() > NVARCHAR_MAX) {
            // Example: 9000 characters give JSONCommand0 (0 to 4000), JSONCommand4000 (4000 to
            // 8000) and JSONCommand8000 (8000 to 9000). Exactly 4000 characters stay in the single
            // "JSONCommand" key.
            for (int iStart = 0; iStart < jsonCommandInString.length(); iStart += NVARCHAR_MAX) {
                int iEnd = Math.min(iStart + NVARCHAR_MAX, jsonCommandInString.length());
                taskProperties.put("JSONCommand" + iStart, jsonCommandInString.substring(iStart, iEnd));
            }
        } else {
            taskProperties.put("JSONCommand", jsonCommandInString);
        }
        return taskProperties;
    }

    /**
     * Uses a new CipherHandler with the default 3DES algorithm on each call.
     */
    private static String encrypt(String value) {
        CipherHandler cipherHandler = new CipherHandler(AlgorithmEnum.ALG_3DES_DEFAULT);
        try {
            return cipherHandler.encrypt(value);
        } catch (CipherException e) {
            LOGGER.error("Command in json cannot be encrypted::");
            return value;
        }
    }
}
