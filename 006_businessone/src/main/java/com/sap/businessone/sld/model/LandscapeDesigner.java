/*
 * Runs an installation wizard for a web client and turns the wizard's job callbacks into landscape
 * service calls and persisted machine and component records. The constructor fetches the designer,
 * job and repository services from the bean factory, creates the wizard by reflection with its own
 * temp log file, and starts with empty UI panels. The client posts JSON through update, which
 * passes data and events to the current panels, and polls getContent, which returns the panels
 * along with a one-shot event and message. jobStart, jobDone, closeAllJobs and stopWizard share
 * the bootstrap state held in bootstrapTaskId and bootstrapStarted, and the wizard log is copied
 * into the log share when jobs end or a session stops. Servlet thread contexts are kept in a list,
 * and each context's index in that list serves as its id.
 */
package com.sap.businessone.sld.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sap.businessone.installer.data.LandscapeData;
import com.sap.businessone.installer.utils.ProcessResult;
import com.sap.businessone.installer.utils.Properties;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.wizard.InstallWizardInterface;
import com.sap.businessone.installer.wizard.gui.WebPanel;
import com.sap.businessone.installer.wizard.gui.event.WebEvent;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.dao.impl.ComponentDetectionLogsDaoImpl;
import com.sap.businessone.sld.dao.impl.LogicalMachineDaoImpl;
import com.sap.businessone.sld.function.LandscapeDesignerService;
import com.sap.businessone.sld.function.LandscapeJobService;
import com.sap.businessone.sld.function.LandscapeRepositoryService;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.businessone.sld.utils.WebUtil;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the Landscape Designer logic.
 */
@Entity
@DiscriminatorValue("LandscapeDesigner")
@DataService(entitySetName = "LandscapeDesigner", entityName = "LandscapeDesigner")
public final class LandscapeDesigner implements LandscapeDesignerInterface, ILandscapeExecution {

    /**
     * Used only to report I/O failures while appending to, copying or setting permissions on the
     * wizard log.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LandscapeDesigner.class);

    /**
     * Keeps the generic type so Gson can write and read string lists, such as command arguments
     * and the StdOut and StdErr arrays of a result.
     */
    private static final Type TYPE_STRING_LIST = new TypeToken<List<String>>() {
    }.getType();
    /**
     * The same for string maps, used for command variables and for the field data posted to
     * update.
     */
    private static final Type TYPE_STRING_MAP = new TypeToken<Map<String, String>>() {
    }.getType();
    /**
     * Evaluated once when the class loads; a missing os.name property yields "" and so false. It
     * decides whether copyWizardLog sets POSIX permissions.
     */
    private static final boolean RUNNING_ON_LINUX = System.getProperty("os.name", "").toUpperCase().contains("LINUX");

    /**
     * Keys of the JSON command object that execute builds and sends through doSynchronizedCommand.
     */
    public static final String INTERNAL_VARIABLES = "InternalVariables";
    public static final String COMMAND = "Command";
    public static final String VARIABLES = "Variables";
    public static final String TIMEOUT = "Timeout";

    private final LandscapeDesignerService ldService;
    private final LandscapeJobService ljService;
    private final LandscapeRepositoryService lrService;
    /**
     * Set from the repository service's manager through copy() and handed out by
     * getRepositoryManager; jobStart and copyWizardLog read lrService.getManager() directly
     * instead of this field.
     */
    private final RepositoryManager manager;
    private final String hostName;
    private final InstallWizardInterface wizard;
    /**
     * Made unique per instance by System.nanoTime in the temp directory. It is given to the wizard
     * and is the source of every log copy.
     */
    private final String wizardLogPath;

    /**
     * Task id of the current bootstrap, where -1 means none. jobStart sets it, a Finish=1 callback
     * resets it, and stopWizard checks it to decide whether jobs must be closed.
     */
    private int bootstrapTaskId = -1;
    /**
     * Set when a bootstrap reports Start and cleared on Finish=1; while it is true, a CloseAllJobs
     * request does not finish the bootstrap task.
     */
    private boolean bootstrapStarted;
    /**
     * Created lazily by getConfigsMap. jobStart only ever appends to it, so it holds the
     * components of every earlier job.
     */
    private List<Component> configs;

    /**
     * Replaced by setUI; update accepts only events whose source id one of these panels contains.
     */
    private WebPanel uiPanel;
    private WebPanel uiNavigation;
    /**
     * One-shot values: setMessage and setEvent set them, and getContent emits and then clears
     * them.
     */
    private Optional<JsonObject> uiMessage;
    private Optional<JsonObject> uiEvent;

    /**
     * Stored servlet thread contexts, addressed by their index.
     */
    private final List<WebThreadContext> webThreadContexts = new ArrayList<>();

    /**
     * Instantiate a new Landscape Designer instance.
     */
    public LandscapeDesigner(String hostName) {
        // Get service reference for the business logic
        ldService = WebContext.getBeanFactory().getBean(LandscapeDesignerService.class);
        ljService = WebContext.getBeanFactory().getBean(LandscapeJobService.class);
        lrService = WebContext.getBeanFactory().getBean(LandscapeRepositoryService.class);
        // Every bean lookup needs a bean factory reachable through WebContext when the object is
        // constructed.
        manager = lrService.getManager().copy();
        this.hostName = hostName;
        // Create wizard.
        wizardLogPath = Paths.get(System.getProperty("java.io.tmpdir"),
                "B1Installer-" + System.nanoTime() + ".log").normalize().toString();
        // Must follow the assignment of wizardLogPath, because that path is the wizard's
        // constructor argument.
        wizard = createWizard(wizardLogPath);
        // Define empty UI.
        uiPanel = new WebPanel();
        uiNavigation = new WebPanel();
        uiMessage = Optional.empty();
        uiEvent = Optional.empty();
    }

    /**
     * Loads the wizard class by name, which needs a public constructor that takes the log path
     * String. Any reflective failure, including an exception the constructor throws, is rethrown
     * as IllegalStateException, so constructing the designer fails as well.
     */
    private static InstallWizardInterface createWizard(String logPath) {
        try {
            Class<?> wizardClass = Class.forName("com.sap.businessone.installer.wizard.InstallWizard");
            Constructor<?> wizardConstructor = wizardClass.getConstructor(String.class);
            return (InstallWizardInterface) wizardConstructor.newInstance(logPath);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
            throw new IllegalStateException("Wizard instance cannot be created", ex);
        }
    }

    /**
     * Get the repository manager bound to this designer instance.
     *
     * @return The repository manager.
     */
    public RepositoryManager getRepositoryManager() {
        return manager;
    }

    /**
     * Job types handled by the designer.
     */
    public enum JobType {
        // Bootstrap the SLD Agent to the hosts
        AGENT_BOOTSTRAP("AGENT_BOOTSTRAP"),
        // Uninstall the SLD Agent from the hosts
        AGENT_UNINSTALL("AGENT_UNINSTALL"),
        // Upgrade the SLD Agent on the hosts
        AGENT_UPGRADE("AGENT_UPGRADE"),
        // Start the SLD Agent after it is installed and upgraded on hosts
        AGENT_START("AGENT_START"),
        // Install the database
        DEPLOYDBS("DEPLOYDBS"),
        // Upgrade the database
        UPGRADEDBS("UPGRADEDBS"),
        // Deploy the component
        DEPLOYCOMPONENTS("DEPLOYCOMPONENTS");

        /**
         * Each value equals its constant's name; parse compares against it ignoring case.
         */
        private final String jobType;

        JobType(String jobType) {
            this.jobType = jobType;
        }

        /**
         * Get the job type string
         *
         * @return The job type string
         */
        public String getJobType() {
            return jobType;
        }

        /**
         * Get the JobType enum by the jobType
         *
         * @param value jobType. AGENT_BOOTSTRAP, AGENT_UNINSTALL, AGENT_UPGRADE, AGENT_START, DEPLOYDBS,
         *              UPGRADEDBS, DEPLOYCOMPONENTS
         * @return JobType
         */
        public static JobType parse(String value) {
            // Scans the values linearly and ignores case, so "deploydbs" gives DEPLOYDBS. An
            // unknown value or null throws IllegalArgumentException with no message, and every
            // jobStart and jobDone call fails this way before doing any work.
            return Stream.of(JobType.values())
                    .filter(v -> v.jobType.equalsIgnoreCase(value))
                    .findFirst()
                    .orElseThrow(IllegalArgumentException::new);
        }
    }

    /**
     * Get the configured components, creating the list on first use.
     *
     * @return The configured components
     */
    public List<Component> getConfigsMap() {
        if (configs == null) {
            configs = new ArrayList<>();
        }
        return configs;
    }

    /**
     * Initialize and execute the wizard
     *
     * @param data Data provider
     */
    public void startWizard(final LandscapeData data) {
        // Passes this designer for both of the first two parameters, since it implements both
        // LandscapeDesignerInterface and ILandscapeExecution.
        wizard.run(this, this, data);
    }

    /**
     * content must hold "data", a map of field values, and "event", a serialized WebEvent that
     * carries the source id.
     */
    public void update(JsonObject content) {
        Gson gson = new Gson();

        Map<String, String> data = gson.fromJson(content.get("data"), TYPE_STRING_MAP);
        WebEvent event = gson.fromJson(content.get("event"), WebEvent.class);
        String eventSource = event.getSourceId();

        // Rejects events whose source is in neither current panel, for instance a control on a
        // page that setUI has already replaced. The data is then not applied, and the client sees
        // WebEvent.UNAVAILABLE on its next getContent.
        boolean validSource = Stream.of(uiPanel, uiNavigation)
                .anyMatch(ui -> ui.contains(eventSource));

        if (!validSource) {
            setEvent(WebEvent.UNAVAILABLE);
            return;
        }

        // The data goes to both panels before any event is fired, so handlers run against the new
        // values.
        uiPanel.update(data);
        uiNavigation.update(data);
        uiPanel.fireEvent(event);
        uiNavigation.fireEvent(event);
    }

    /**
     * Builds the command JSON. For example, arguments ["ls","-l"], variables {A:"1"} and timeout
     * 30 give {"Command":["ls","-l"],"Variables":{"A":"1"},"InternalVariables":{},"Timeout":"30"};
     * Timeout is a string because gson.toJson returns text.
     */
    public ProcessResult execute(String targetHostname, String targetOsType, Map<String, String> variables,
                                 List<String> arguments, long timeout) {
        Gson gson = new Gson();

        JsonObject jsonCommand = new JsonObject();
        jsonCommand.add(COMMAND, gson.toJsonTree(arguments, TYPE_STRING_LIST).getAsJsonArray());
        jsonCommand.add(VARIABLES, gson.toJsonTree(variables, TYPE_STRING_MAP));
        // Callers of this overload cannot supply internal variables, so an empty map is always
        // sent.
        jsonCommand.add(INTERNAL_VARIABLES, gson.toJsonTree(Collections.emptyMap(), TYPE_STRING_MAP));
        jsonCommand.addProperty(TIMEOUT, gson.toJson(timeout));

        return execute(targetHostname, targetOsType, jsonCommand.toString());
    }

    /**
     * Blocks until the service returns a reply, which is parsed as an object with RetVal, StdOut
     * and StdErr. Malformed JSON, or a reply that is not an object, becomes a result with code -1,
     * empty stdout and the exception message as stderr.
     */
    private ProcessResult execute(String targetHostname, String targetOsType, String command) {
        String resultString = ldService.doSynchronizedCommand(targetHostname, targetOsType, command);
        try {
            Gson gson = new Gson();
            JsonObject jsonResult = new JsonParser().parse(resultString).getAsJsonObject();
            int retVal = gson.fromJson(jsonResult.get("RetVal"), int.class);
            List<String> stdOut = gson.fromJson(jsonResult.get("StdOut"), TYPE_STRING_LIST);
            List<String> stdErr = gson.fromJson(jsonResult.get("StdErr"), TYPE_STRING_LIST);
            return new ProcessResult(retVal, stdOut, stdErr);
        } catch (JsonSyntaxException | IllegalStateException ex) {
            return new ProcessResult(-1, "", ex.getMessage());
        }
    }

    public void setUI(WebPanel main, WebPanel navigation) {
        uiPanel = main;
        uiNavigation = navigation;
    }

    /**
     * Adds the navigation, event and message to the panel JSON, using empty objects when nothing
     * is pending. Both one-shot values are cleared after they are read, so after setMessage the
     * first call carries the message and the next one carries {}.
     */
    public String getContent() {
        JsonObject jsonContent = uiPanel.toJson();
        jsonContent.add("navigation", uiNavigation.toJson());
        jsonContent.add("event", uiEvent.orElseGet(JsonObject::new));
        jsonContent.add("message", uiMessage.orElseGet(JsonObject::new));
        uiEvent = Optional.empty();
        uiMessage = Optional.empty();
        return jsonContent.toString();
    }

    public void setMessage(String severity, String title, String text) {
        JsonObject msg = new JsonObject();
        msg.addProperty("severity", severity);
        msg.addProperty("title", title);
        // Newlines become <br /> so the client can render the text as HTML. Only the last message
        // set before a getContent is delivered.
        msg.addProperty("text", text.replace("\n", "<br />"));
        uiMessage = Optional.of(msg);
    }

    public void setEvent(WebEvent event) {
        // Overwrites any event still pending, so only the latest event reaches the client.
        JsonObject obj = new Gson().toJsonTree(event).getAsJsonObject();
        uiEvent = Optional.of(obj);
    }

    /**
     * Handles the database and component job types: it appends args to the configured components
     * and starts the matching service call for the host. Other known types do nothing, and the
     * method returns 0 in every case that does not throw.
     */
    public int jobStart(String type, String targetHostname, List<Component> args) {
        switch (JobType.parse(type)) {
            case DEPLOYDBS:
                getConfigsMap().addAll(args);
                ldService.deployDatabase(targetHostname);
                break;
            case UPGRADEDBS:
                getConfigsMap().addAll(args);
                ldService.upgradeDatabase(targetHostname);
                break;
            case DEPLOYCOMPONENTS:
                getConfigsMap().addAll(args);
                ldService.deployComponents(targetHostname);
                break;
            default:
        }
        return 0;
    }

    /**
     * Start the job.
     *
     * @param type       Type of the job.
     * @param properties Properties describing the job.
     * @return Task ID of the job.
     */
    public int jobStart(String type, Properties properties) {
        String hostname = properties.get("Hostname");
        String description = properties.get("Hostdescription");
        String hosttype = properties.get("Hosttype");

        // Properties handed to the job service for upgrade, uninstall and start. Bootstrap instead
        // uses the hostname, description and type passed in. InternalLogFilePath tells the job
        // where the wizard log is.
        Properties jobProperties = new Properties()
                .set("JobType", properties.get("JobType"))
                .set("Hostname", hostname)
                .set("OSType", hosttype)
                .set("InternalLogFolderPath", lrService.getManager().getAccessPath(RepositoryManager.ShareType.LOGS))
                .set("InternalLogFilePath", getWizardLogPath());

        switch (JobType.parse(type)) {
            case AGENT_BOOTSTRAP:
                // A bootstrap that is still registered has all jobs closed through closeAllJobs
                // before the new task id replaces it.
                if (bootstrapTaskId > 0) {
                    closeAllJobs();
                }
                bootstrapTaskId = ldService.bootstrapAgent(hostname, description, hosttype);
                return bootstrapTaskId;
            case AGENT_UPGRADE:
                return ljService.beginAgentUpgrade(jobProperties);
            case AGENT_UNINSTALL:
                return ljService.beginAgentUninstall(jobProperties);
            case AGENT_START:
                return ljService.beginAgentStart(jobProperties);
            default:
                return -1;
        }
    }

    public int jobStart(String type, List<Component> args) {
        // Uses the host name given to the constructor as the target.
        return this.jobStart(type, hostName, args);
    }

    /**
     * Finish the job.
     *
     * @param type       Type of the job.
     * @param properties Properties describing the job result.
     */
    public void jobDone(String type, Properties properties) {
        // Bootstrap callbacks are handled here; the other agent jobs are finished by the job
        // service, and the database and component types need nothing.
        switch (JobType.parse(type)) {
            case AGENT_BOOTSTRAP:
                finishTaskBootstrap(properties.getData());
                break;
            case AGENT_UPGRADE:
                ljService.finishAgentUpgrade(properties);
                break;
            case AGENT_UNINSTALL:
                ljService.finishAgentUninstall(properties);
                break;
            case AGENT_START:
                ljService.finishAgentStart(properties);
                break;
            default:
        }
        // Any job result with a LogFolder gets a copy of the wizard log in that folder under the
        // log share. An absolute folder replaces the share root, because Path.resolve returns an
        // absolute argument unchanged.
        String logFolder = properties.getOrDefault("LogFolder", "");
        if (!logFolder.isEmpty()) {
            copyWizardLog(Paths.get(logFolder));
        }
    }

    private static String getTaskProperty(Task task, String key, String alternateValue) {
        TaskProperty property = TaskUtil.findTaskProperty(task, key);
        // Falls back to the alternate value when the property or its value is null.
        return property != null && property.getValue() != null ? property.getValue() : alternateValue;
    }

    /**
     * The keys in args select the callback type: Start, DeleteMachine, or otherwise finish. When
     * no bootstrap is registered and no TaskId is given, the call is ignored.
     */
    private void finishTaskBootstrap(Map<String, String> args) {
        if (bootstrapTaskId == -1 && !args.containsKey("TaskId")) {
            return;
        }
        if (args.containsKey("TaskId")) {
            // A TaskId in the callback overrides the stored id; a non-numeric value throws
            // NumberFormatException.
            bootstrapTaskId = Integer.parseInt(args.get("TaskId"));
        }
        LogicalMachineDaoImpl machineDAO = WebContext.getBeanFactory()
                .getBean(LogicalMachineDaoImpl.class);
        // On start, the logical machine is recorded, or refreshed, with status processing and
        // deploying, using data read from the task's properties.
        if (args.containsKey("Start")) {
            // when bootstrap starts, add logical machine information
            Task task = TaskUtil.getTask(bootstrapTaskId);
            LogicalMachine lm = new LogicalMachine();

            // set hostname
            lm.setHostname(getTaskProperty(task, "Hostname", ""));
            lm.setDescription(getTaskProperty(task, "Hostdescription", ""));
            lm.setId(IdGenerator.getIdGenerator().getNextId(LogicalMachine.class));
            lm.setStatus(LogicalMachine.MachineStatus.PROCESSING.toString());
            lm.setLifeCycleStatus(ComponentDetectionLog.DeploymentStatus.DEPLOYING.getStatus());

            // An existing machine keeps its stored id and record; only its status, life-cycle
            // status and description change, and it is merged in its own transaction.
            if (machineDAO.exists(lm.getHostname())) {
                lm = machineDAO.get(lm.getHostname());
                lm.setStatus(LogicalMachine.MachineStatus.PROCESSING.toString());
                lm.setLifeCycleStatus(ComponentDetectionLog.DeploymentStatus.DEPLOYING.getStatus());
                lm.setDescription(getTaskProperty(task, "Hostdescription", ""));
                JPASession.beginTransaction();
                JPASession.getEntityManager().merge(lm);
                JPASession.commitTransaction();
            } else {
                JPASession.beginTransaction();
                JPASession.getEntityManager().persist(lm);
                JPASession.commitTransaction();
            }

            // add the task property to store the logical machine information for further usage
            TaskUtil.addTaskProperty(task.getId(), "LogicalMachine", lm.getId().toString());
            bootstrapStarted = true;
            return;
        }
        // bootstrap finish
        int errorCode = Optional.ofNullable(args.get("ErrorCode")).map(Integer::parseInt).orElse(0);
        int finish = Optional.ofNullable(args.get("Finish")).map(Integer::parseInt).orElse(0);
        int closeAllJobs = Optional.ofNullable(args.get("CloseAllJobs")).map(Integer::parseInt).orElse(0);
        // Reads the host from the task's properties, matching "Hostname" ignoring case, and uses
        // "" when it is absent.
        String hostname = TaskUtil.getTask(bootstrapTaskId).getTaskProperties().stream()
                .filter(property -> property.getName().equalsIgnoreCase("Hostname"))
                .map(TaskProperty::getValue)
                .findFirst()
                .orElse("");

        // DeleteMachine finishes the task without touching the machine record and leaves
        // bootstrapTaskId set.
        if (args.containsKey("DeleteMachine")) {
            TaskUtil.finishTask(bootstrapTaskId, errorCode, args);
            return;
        }

        // A bootstrap that has already reported Start outlives closeAllJobs; only its own Finish
        // callback ends it.
        if (bootstrapStarted && closeAllJobs != 0) {
            return;
        }

        // Ends the task on an error, on close-all before start, or on Finish=1. Host h1 with task
        // 7 copies the log to MACHINE_h1/Task_7_Bootstrap under the log share. Only Finish=1
        // clears the bootstrap state.
        if (errorCode != 0 || closeAllJobs != 0 || finish == 1) {
            copyWizardLog(Paths.get("MACHINE_" + hostname, "Task_" + bootstrapTaskId + "_Bootstrap"));
            TaskUtil.finishTask(bootstrapTaskId, errorCode, args);
            if (finish == 1) {
                LogicalMachine machine = machineDAO.get(hostname);
                if (machine != null) {
                    // A finished bootstrap leaves the machine offline, marked deployed on success
                    // or bootstrap-failed on error.
                    ComponentDetectionLog.DeploymentStatus status = errorCode == 0
                            ? ComponentDetectionLog.DeploymentStatus.DEPLOYED
                            : ComponentDetectionLog.DeploymentStatus.BOOTSTRAP_FAILED;
                    machine.setLifeCycleStatus(status.getStatus());
                    machine.setStatus(LogicalMachine.MachineStatus.OFFLINE.toString());
                    JPASession.beginTransaction();
                    JPASession.getEntityManager().merge(machine);
                    JPASession.commitTransaction();
                }
                // After the reset, stopWizard no longer closes jobs for this bootstrap. The agent
                // component is recorded only when the bootstrap succeeded.
                bootstrapTaskId = -1;
                bootstrapStarted = false;
                if (errorCode == 0) {
                    createAgentComponent(hostname);
                }
            }
        }
    }

    /**
     * Create or update the SLD Agent component of the machine.
     *
     * @param hostname Hostname.
     */
    private void createAgentComponent(String hostname) {
        // This key identifies the agent among the machine's component detection logs.
        String agentComponentKey = "B1SLDAgent";
        // get logicalMachine
        LogicalMachineDaoImpl machineDAO = WebContext.getBeanFactory()
                .getBean(LogicalMachineDaoImpl.class);
        // Expects a logical machine for the hostname; the Start callback is what records one.
        LogicalMachine lm = machineDAO.get(hostname);
        ComponentDetectionLogsDaoImpl componentDAO = WebContext.getBeanFactory()
                .getBean(ComponentDetectionLogsDaoImpl.class);
        List<ComponentDetectionLog> components = componentDAO.getAll(lm.getId());
        ComponentDetectionLog agentComponent = components.stream()
                .filter(c -> c.getKey().equals(agentComponentKey))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        // An existing agent entry is only marked deployed. Otherwise a new entry is created with a
        // fresh id, the software repository version and the current time.
        if (agentComponent != null) {
            agentComponent.setDeploymentStatus(ComponentDetectionLog.DeploymentStatus.DEPLOYED.getStatus());
            JPASession.beginTransaction();
            JPASession.getEntityManager().merge(agentComponent);
            JPASession.commitTransaction();
            return;
        }

        agentComponent = new ComponentDetectionLog();
        Integer componentLogId = IdGenerator.getIdGenerator().getNextId(ComponentDetectionLog.class);
        agentComponent.setId(componentLogId);
        agentComponent.setComponentVersion(ldService.getSoftwareRepositoryVersion());
        agentComponent.setQueryTime(new Date());
        agentComponent.setLogicalMachine(lm);
        agentComponent.setComponentKey(agentComponentKey);
        agentComponent.setDeploymentStatus(ComponentDetectionLog.DeploymentStatus.DEPLOYED.getStatus());
        agentComponent.setComponentName("SLD Agent");
        JPASession.beginTransaction();
        JPASession.getEntityManager().persist(agentComponent);
        JPASession.commitTransaction();
    }

    /**
     * @return The configured components, those without dependencies first
     */
    @Override
    public Collection<Component> getComponents() {
        // Pushes components without dependencies to the front and the rest to the back, so the
        // front group comes out in reverse order. Configs [A(none), B(deps), C(none)] give [C, A,
        // B]. Dependencies among the dependent components are not ordered.
        Deque<Component> output = new LinkedList<>();
        // Put components without dependencies before components with dependencies.
        getConfigsMap().stream().forEach((cmp) -> {
            if (cmp.getDependencyIds().isEmpty()) {
                output.addFirst(cmp);
            } else {
                output.addLast(cmp);
            }
        });
        return output;
    }

    /**
     * Safely close opened wizard for certain user session.
     *
     * @param sessionId ID of the session.
     */
    public void stopWizard(String sessionId) {
        Path source = Paths.get(wizardLogPath);
        // The copy is named "SessionID_" + session id + "_" + the temp log file name, so copies
        // from different sessions do not overwrite each other.
        String targetName = "SessionID_" + sessionId + "_" + source.getFileName().toString();
        // writeToWizardLog adds no separators, so the separator is passed first to start the note
        // on its own line.
        writeToWizardLog(Arrays.asList(System.lineSeparator(), "User\'s session closed forcibly by Landscape designer"));
        copyWizardLog(Paths.get("B1Installer"), targetName);
        //  If bootstrapping is not started we don't need to close all opened jobs.
        if (bootstrapTaskId == -1) {
            return;
        }
        //  We don't know which exact job was interrupted, so let's close all of them.
        closeAllJobs();
    }

    @Override
    public String getWizardLogPath() {
        return wizardLogPath;
    }

    /**
     * Close all opened jobs.
     */
    public void closeAllJobs() {
        // Sends CloseAllJobs=1 through jobDone for every job type in turn, reusing one Properties
        // object and changing only its JobType. Without a LogFolder, jobDone makes no log copy for
        // these calls.
        Properties properties = Properties.of("CloseAllJobs", "1");
        for (JobType job : JobType.values()) {
            properties.set("JobType", job.getJobType());
            jobDone(job.getJobType(), properties);
        }
    }

    private void writeToWizardLog(List<String> lines) {
        Path logPath = Paths.get(wizardLogPath);
        // APPEND without CREATE needs the log file to exist already; a missing file or a write
        // error is logged and not thrown.
        try (Writer writer = Files.newBufferedWriter(logPath, StandardCharsets.UTF_8, StandardOpenOption.APPEND)) {
            for (String line : lines) {
                writer.write(line);
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * The target is the log share, then the folder, then the name. A missing source is skipped,
     * and copy errors are logged, not thrown.
     */
    private void copyWizardLog(Path targetFolder, String targetName) {
        String logRepository = lrService.getManager().getAccessPath(RepositoryManager.ShareType.LOGS);
        Path source = Paths.get(wizardLogPath);
        Path target = Paths.get(logRepository).resolve(targetFolder).resolve(targetName);
        if (Files.notExists(source)) {
            return;
        }
        try {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
        }
        // On Linux, sets rwxrwxr-x on the target folder and on its parent; this also runs when the
        // copy failed.
        if (RUNNING_ON_LINUX) {
            try {
                Set<PosixFilePermission> perms = new HashSet<>(Arrays.asList(PosixFilePermission.OWNER_READ,
                        PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
                        PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE,
                        PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_READ,
                        PosixFilePermission.OTHERS_EXECUTE));
                Files.setPosixFilePermissions(target.getParent(), perms);
                Files.setPosixFilePermissions(target.getParent().getParent(), perms);
            } catch (IOException e) {
                LOGGER.error("Unable to set permissions on " + target.getParent());
            }
        }
    }

    private void copyWizardLog(Path targetFolder) {
        Path source = Paths.get(wizardLogPath);
        // Keeps the temp log's own file name in the target folder.
        copyWizardLog(targetFolder, source.getFileName().toString());
    }

    /**
     * Create web thread context, store current context
     *
     * @return web thread context id
     */
    public int createWebThreadContext() {
        // Stores mock servlet objects with the calling thread's request id and type, and returns
        // the index as the id. Access to the list is synchronized on this instance.
        int i;
        synchronized (this) {
            webThreadContexts.add(new WebThreadContext(WebUtil.createServletRequestMock(), WebUtil
                    .createServletResponseMock(), WebContext.getRequestID(), WebContext.getRequestType()));
            i = webThreadContexts.size() - 1;
        }
        return i;
    }

    /**
     * Set current web thread's context.
     * 
     * @param id web thread context id
     */
    public void setWebThreadContext(int id) {
        WebThreadContext tmp;
        synchronized (this) {
            // The id must come from createWebThreadContext and must not have been released yet; an
            // id outside the list throws IndexOutOfBoundsException.
            tmp = webThreadContexts.get(id);
        }
        // Installs the stored context in the calling thread's WebContext, so later service calls
        // on that thread see the original request's id and type.
        WebContext.putWebContext(tmp.request, tmp.response);
        WebContext.setRequestID(tmp.serviceRequestID);
        WebContext.setRequestType(tmp.serviceRequestOperation);
    }

    /**
     * release web thread's context.
     * 
     * @param id web thread context id
     */
    public void releaseWebThreadContext(int id) {
        // Clears the entry at the list index, so the ids of other entries stay valid.
        synchronized (this) {
            // Ids are never reused, and the list only grows.
            webThreadContexts.set(id, null);
        }
    }

    /**
     * Class to hold current servlet thread context
     */
    class WebThreadContext {
        public final HttpServletRequest request;
        public final HttpServletResponse response;
        public final String serviceRequestID;
        public final String serviceRequestOperation;

        WebThreadContext(HttpServletRequest request, HttpServletResponse response,
                String serviceRequestID, String serviceRequestOperation) {
            this.request = request;
            this.response = response;
            this.serviceRequestID = serviceRequestID;
            this.serviceRequestOperation = serviceRequestOperation;
            // Copies the creating thread's login user info into the mock request's session, so
            // code that later runs under this context sees the same user.
            request.getSession()
                    .setAttribute("LOGIN_USER_INFO", UserInfoHelper.getUserInfo());
        }
    }
}
