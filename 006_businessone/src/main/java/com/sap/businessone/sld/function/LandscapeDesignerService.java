/*
 * Backs web-invoked operations that run a landscape wizard per browser session and hostname, and
 * that submit deploy, upgrade, refresh and uninstall tasks to agent machines. initWizard collects
 * database servers, company databases, machines, components, users and central deployment settings
 * into a LandscapeData. It then stores a new LandscapeDesigner under a session-and-hostname key
 * and starts it, and useWizard and closeWizard forward JSON updates to that same designer until it
 * is removed. The deploy and upgrade methods read the components chosen in the open designer and
 * turn them into task properties for doTask, which adds repository and log folder parameters and
 * hands an ExecutorTask to the TaskManager. Every task and command submission runs inside
 * executeSynchronized, so submissions are serialized on a shared lock. Other methods report
 * detected components, archive removed ones and refresh each machine's online status from the
 * connected workstations.
 */
package com.sap.businessone.sld.function;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sap.b1.sld.cipher.CipherException;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.installer.data.LandscapeData;
import com.sap.businessone.installer.utils.RepositoryManager;
import com.sap.businessone.installer.wizard.gui.event.WebEvent;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.ArchivedComponentDetectionLogsDaoImpl;
import com.sap.businessone.sld.dao.impl.B1CentralLogRepositoryDaoImpl;
import com.sap.businessone.sld.dao.impl.B1InstallationPackageRepositoryDaoImpl;
import com.sap.businessone.sld.dao.impl.ComponentDetectionLogsDaoImpl;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.dao.impl.LogicalMachineDaoImpl;
import com.sap.businessone.sld.dao.impl.NamedUserBindingDAOImpl;
import com.sap.businessone.sld.dao.impl.SettingsDaoImpl;
import com.sap.businessone.sld.dao.impl.TaskDaoImpl;
import com.sap.businessone.sld.model.ArchivedComponentDetectionLog;
import com.sap.businessone.sld.model.B1CentralLogRepositories;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.ComponentDetectionLog;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Event;
import com.sap.businessone.sld.model.ILandscapeExecution;
import com.sap.businessone.sld.model.LandscapeDesigner;
import com.sap.businessone.sld.model.LandscapeDesignerInterface;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProviderFactory;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.taskframework.remote.Command;
import com.sap.businessone.sld.taskframework.remote.Workstation;
import com.sap.businessone.sld.taskframework.remote.WorkstationManager;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("LandscapeDesignerService")
public final class LandscapeDesignerService
{
	private static final Logger LOGGER = LoggerFactory.getLogger(LandscapeDesignerService.class);
	/**
	 * Gson target type that lets configData JSON decode into a map of string to string.
	 */
	private static final Type TYPE_STRING_MAP = new TypeToken<HashMap<String, String>>()
	{
	}.getType();

	/**
	 * Lock objects keyed by id for executeSynchronized; entries are added lazily and this class
	 * never removes them.
	 */
	private static final Map<Integer, Object> LOCKS = new ConcurrentHashMap<>();
	/**
	 * Lock id source; nothing in this class changes it from 0, so every call of
	 * executeSynchronized locks on the same object.
	 */
	private static final AtomicLong NEXT_ID = new AtomicLong(0);

	/**
	 * Identifies an open designer by web session and a set of hostnames. Two keys are equal when
	 * their sessions match and they share at least one hostname, so a designer opened for "a;b" is
	 * found again with "b" in the same session. hashCode uses only the session, which keeps it
	 * consistent with that equality.
	 */
	static final class DesignerKey
	{
		private final String session;
		private final Set<String> hostnames;

		/**
		 * Splits hostname on ';' into the set, e.g. "h1;h2" gives {h1, h2}; a null session fails
		 * at once through requireNonNull, and a null hostname fails on split.
		 */
		DesignerKey(String session, String hostname)
		{
			this.session = Objects.requireNonNull(session);
			this.hostnames = new HashSet<>();
			Stream.of(hostname.split(";")).forEach(hostnames::add);
		}

		public boolean isForSession(String value)
		{
			return this.session.equals(value);
		}

		/**
		 * Binds the key to the session of the current web request, so lookups from another session
		 * never match this designer.
		 */
		public static DesignerKey create(String hostname)
		{
			return new DesignerKey(WebContext.getSession().getId(), hostname);
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == this)
			{
				return true;
			}
			if (!(obj instanceof DesignerKey))
			{
				return false;
			}
			DesignerKey other = (DesignerKey) obj;
			// Overlap rather than set equality: the other key needs only one hostname in common
			// with this one.
			return Objects.equals(this.session, other.session)
					&& other.hostnames.stream().anyMatch(this.hostnames::contains);
		}

		@Override
		public int hashCode()
		{
			return this.session.hashCode();
		}

		@Override
		public String toString()
		{
			// Renders as session#host1;host2, with hostnames in set iteration order.
			return String.format("%s#%s", this.session, String.join(";", this.hostnames));
		}
	}

	@Autowired
	private CommandService cmdService;

	@Autowired
	private CommonService commonService;

	@Autowired
	private NamedUserBindingDAOImpl namedUserDAO;

	@Autowired
	private DBServerInstanceDaoImpl dbserverDAO;

	@Autowired
	private SettingsDaoImpl settingsDAO;

	@Autowired
	private LogicalMachineDaoImpl machineDAO;

	@Autowired
	private B1InstallationPackageRepositoryDaoImpl softwareRepositoryDAO;

	@Autowired
	private B1CentralLogRepositoryDaoImpl centralLogRepositoryDAO;

	@Autowired
	private ComponentDetectionLogsDaoImpl componentDetectionDAO;

	@Autowired
	private ArchivedComponentDetectionLogsDaoImpl archivedComponentDetectionDAO;

	@Autowired
	private TaskDaoImpl tasksDAO;

	@Autowired
	private LandscapeRepositoryService lrService;

	/**
	 * Open wizards, one per DesignerKey; a concurrent map because requests from many sessions read
	 * and change it.
	 */
	private final Map<DesignerKey, LandscapeDesigner> designers;
	/**
	 * Decrypts the settings that getGlobalSettingForCD reads with decrypt set to true.
	 */
	private final CipherHandler cipherHandler;
	/**
	 * Domain name handed to commonService when wizard data is built; it stays empty until
	 * setFullyQualifiedDomainName is called.
	 */
	private String fqdn;

	public LandscapeDesignerService()
	{
		this.designers = new ConcurrentHashMap<>();
		this.cipherHandler = new CipherHandler();

		this.fqdn = "";
	}

	public void setFullyQualifiedDomainName(String value)
	{
		// Null is rejected so that dataForWizard never passes null on.
		this.fqdn = Objects.requireNonNull(value);
	}

	/**
	 * Empty when no key in the same session shares a hostname with the given key.
	 */
	public Optional<LandscapeDesigner> find(DesignerKey key)
	{
		return Optional.ofNullable(this.designers.get(key));
	}

	/**
	 * Builds the key from the current request's session, so it finds only designers opened in this
	 * session.
	 */
	public Optional<LandscapeDesigner> find(String hostName)
	{
		return find(DesignerKey.create(hostName));
	}

	/**
	 * Replaces any designer under an equal key, because put overwrites on equal keys.
	 */
	private LandscapeDesigner createDesigner(String hostname)
	{
		LandscapeDesigner ld = new LandscapeDesigner(hostname);
		this.designers.put(DesignerKey.create(hostname), ld);
		return ld;
	}

	/**
	 * Removes the designer whose key overlaps this hostname in the current session; nothing
	 * happens when none is open.
	 */
	private void removeDesigner(String hostname)
	{
		this.designers.remove(DesignerKey.create(hostname));
	}

	/**
	 * Runs the action on the designer for this session and hostname and returns the designer's
	 * content afterwards. When no designer is open it runs nothing and returns an empty string.
	 */
	private String useDesigner(String hostname, Consumer<LandscapeDesigner> context)
	{
		return find(hostname).map(designer ->
		{
			context.accept(designer);
			return designer.getContent();
		}).orElse("");
	}

	/**
	 * Stops and then drops every designer opened in the given session; designers of other sessions
	 * stay open.
	 */
	public void closeDesigners(String sessionId)
	{
		this.designers.keySet().stream().filter(key -> key.isForSession(sessionId)).forEach(key ->
		{
			this.designers.get(key).stopWizard(sessionId);
			this.designers.remove(key);
		});
	}

	/**
	 * Builds the wizard input from configData, a JSON object of string values read for the keys
	 * DBServerName and LogicalMachineAlias, plus stored servers, components, users and central
	 * deployment settings. A missing key falls back to an empty string, so then no server is
	 * selected and no machine is found.
	 */
	private LandscapeData dataForWizard(String configuration, String configData)
	{
		LandscapeData data = new LandscapeData();

		Map<String, String> configMap = new Gson().fromJson(configData, TYPE_STRING_MAP);
		data.setConfigData(configMap);
		data.setConfiguration(configuration);

		// retrieving of database server and company db names
		Map<String, DBServerInstance> dbServers = this.dbserverDAO.getAll().stream()
				.collect(Collectors.toMap(DBServerInstance::getName, Function.identity()));
		// Server names must be unique, since the toMap above throws IllegalStateException on a
		// duplicate key. Every stored server is offered, and the one named in DBServerName is then
		// selected.
		final String selectedDbServer = configMap.getOrDefault("DBServerName", "");
		dbServers.values().forEach(dbsi -> data.addDatabaseServer(dbsi.getServerType(), dbsi.getName(),
				dbsi.getUserName(), dbsi.getPassword()));
		data.selectDatabaseServer(selectedDbServer);
		// Only the first common database of the selected server is used; an unknown server name
		// gives no common database.
		Optional<CommonDB> common = Optional.ofNullable(dbServers.get(selectedDbServer))
				.map(DBServerInstance::getCommonDBs).orElse(Collections.emptyList()).stream().findFirst();
		// Company databases are added only when the selected name matched one of the added
		// servers.
		data.getSelectedDatabaseServer().ifPresent(server ->
		{
			List<CompanyDB> companyDbs = new ArrayList<>();
			common.ifPresent(db ->
			{
				// The company list is refreshed from the common database, and the common database
				// itself is also added as a database, with an empty localization.
				this.dbserverDAO.refreshCompanyList(dbServers.get(selectedDbServer), db)
						.forEach(companyDbs::add);
				server.addDatabase(db.getName(), db.getName(), db.getVersion(), "");
			});

			// Companies being deployed or upgraded replace their refreshed entries. removeAll
			// drops the matching entries by CompanyDB equality, and the same companies are added
			// back with the fixed version strings "000002" for deploy and "000003" for upgrade, so
			// each company appears once.
			List<CompanyDB> inProcessCompanies = new ArrayList<>();
			List<CompanyDB> deployingCompanies = this.dbserverDAO.getNewCompanies(dbServers.get(selectedDbServer),
					ComponentDetectionLog.DeploymentStatus.DEPLOYING,
					ComponentDetectionLog.DeploymentStatus.TO_BE_DEPLOYED);
			companyDbs.removeAll(deployingCompanies);
			deployingCompanies.forEach(c ->
			{
				c.setVersion("000002");
				inProcessCompanies.add(c);
			});
			List<CompanyDB> upgradingCompanies = this.dbserverDAO.getNewCompanies(dbServers.get(selectedDbServer),
					ComponentDetectionLog.DeploymentStatus.UPGRADING,
					ComponentDetectionLog.DeploymentStatus.TO_BE_UPGRADED);
			companyDbs.removeAll(upgradingCompanies);
			upgradingCompanies.forEach(c ->
			{
				c.setVersion("000003");
				inProcessCompanies.add(c);
			});
			// In-process companies are placed after the refreshed ones.
			companyDbs.addAll(inProcessCompanies);

			companyDbs.forEach(db -> server.addDatabase(db.getName(), db.getCompanyName(), db.getVersion(),
					db.getLocalization()));
		});

		// Several machines may be given separated by ';', e.g. "m1;m2"; aliases that machineDAO
		// does not know are dropped.
		String machineAlias = configMap.getOrDefault("LogicalMachineAlias", "");

		List<LogicalMachine> machines = Arrays.asList(machineAlias.split(";")).stream().map(this.machineDAO::get)
				.filter(Objects::nonNull).collect(Collectors.toList());

		// True when any connected workstation reports an OS name that contains "windows", ignoring
		// case.
		boolean anyWindowsMachine = WorkstationManager.INSTANCE.retrieveWorkstations().stream()
				.map(Workstation::getOs).map(String::toLowerCase).anyMatch(os -> os.contains("windows"));
		data.setWindowsWorkstationAvailable(anyWindowsMachine);

		for (LogicalMachine machine : machines)
		{
			List<ComponentDetectionLog> components = this.componentDetectionDAO
					.getAll(machine.getId().intValue());

			// Version of the detected B1SLDAgent component; when there is none, the version of a
			// new empty ComponentDetectionLog is used.
			String sldAgentVersion = components.stream()
					.filter(c -> "B1SLDAgent".equals(c.getComponentKey()))
					.findFirst().orElse(new ComponentDetectionLog()).getVersion();

			// Web agent configurations list the machines with their agent version; every other
			// configuration gets the machine OS appended and lists all detected components. The
			// suffix is built from the parameter, not from data, so it never stacks: "X" on a
			// windows machine becomes "X#WINDOWS", and with several machines the last machine's OS
			// wins.
			switch (configuration)
			{
				case "WebAgentConfiguration#Uninstall":
				case "WebAgentConfiguration#Upgrade":
				case "WebAgentConfiguration#Start":
					data.addMachine(machine.getHostname(), machine.getOsType(), sldAgentVersion);
					break;
				default:
					data.setConfiguration(configuration + "#" + machine.getOsType().toUpperCase());
					components.forEach(cdl -> data.addComponent(cdl.getKey(), cdl.getVersion(),
							machine.getHostname()));
			}
		}

		// retrieving of other
		this.namedUserDAO.getAll().forEach(userBinding -> data.addUser(userBinding.getUsername()));

		data.setSldDomainName(this.commonService.GetFullyDomainName(this.fqdn));
		data.setLandscapeType(getGlobalSettingForCD("SLDType"));
		data.setLandscapeAddress(getGlobalSettingForCD("SLDLandscapeServerProtocol"),
				getGlobalSettingForCD("SLDLandscapeServerAddress"), getGlobalSettingForCD("SLDPort"));
		// Only the SiteUserPwd setting is decrypted; the other central deployment settings are
		// passed on as stored.
		data.setLandscapeCredentials(getGlobalSettingForCD("SiteUser"), getGlobalSettingForCD("SiteUserPwd", true));

		// The version is set only when a software repository exists.
		this.softwareRepositoryDAO.getFirst().map(B1InstallationPackageRepository::getVersion)
				.ifPresent(data::setSoftwareRepositoryVersion);

		return data;
	}

	/**
	 * Reads a global setting stored under the "CentralDeployment." prefix (key SLDPort reads
	 * CentralDeployment.SLDPort) and decrypts it on request. A CipherException is rethrown as an
	 * ODataServiceException so that callers see a service error.
	 */
	private String getGlobalSettingForCD(String key, boolean decrypt)
	{
		try
		{
			String value = this.settingsDAO.getGlobalSettingValue("CentralDeployment." + key);
			return decrypt ? this.cipherHandler.decrypt(value) : value;
		}
		catch (CipherException ex)
		{
			throw new ODataServiceException(ex);
		}
	}

	private String getGlobalSettingForCD(String key)
	{
		return getGlobalSettingForCD(key, false);
	}

	/**
	 * Sends the JSON, prefixed with "GenericCommand ", to the agent of the given logical machine
	 * and returns the raw reply. The parameter named hostname is the LogicalMachine itself, and
	 * its id selects the station together with the OS type.
	 */
	private String doCommand(LogicalMachine hostname, String oSType, String jsonCommand)
	{
		Map<String, String> stationProperty = new HashMap<>();

		stationProperty.put("LogicalMachineID", String.valueOf(hostname.getId()));
		stationProperty.put("OSType", oSType);

		Command cmd = new Command(null, "GenericCommand " + jsonCommand);
		String sessionRawData = this.cmdService.insertCommand(stationProperty, cmd, false, 60000L);
		LOGGER.info(sessionRawData);

		// A "Timeout" reply, in any letter case, triggers a second command "stop" to the same
		// station with the same wait argument, and the reply to that stop becomes the result.
		if ("Timeout".equalsIgnoreCase(sessionRawData))
		{
			cmd.setCmd("stop");
			LOGGER.info("Stopping generic command operation due to timeout");
			sessionRawData = this.cmdService.insertCommand(stationProperty, cmd, false, 60000L);
			LOGGER.info(sessionRawData);
		}
		// A null or empty reply becomes error 321, with "null" or "" as its argument.
		if (sessionRawData == null || sessionRawData.isEmpty())
		{
			throw new ODataServiceException(321, new Object[] { String.valueOf(sessionRawData) });
		}
		return sessionRawData;
	}

	/**
	 * Builds the full parameter set for a task of the given type, creates the task through the
	 * provider for that type, submits it and returns the new task id. A software repository and at
	 * least one active central log repository must exist, or error 12113 is thrown before anything
	 * is submitted; the first of each is used.
	 */
	private int doTask(String hostname, String osType, Map<String, String> taskProperties,
			String taskType, Event event)
	{
		final B1InstallationPackageRepository softwareRepository = this.softwareRepositoryDAO.getFirst()
				.orElseThrow(() -> new ODataServiceException(12113));

		final List<B1CentralLogRepositories> centralLogRepositories = this.centralLogRepositoryDAO
				.queryByStatus("active");

		if (centralLogRepositories.isEmpty())
		{
			throw new ODataServiceException(12113);
		}

		Map<String, String> params = new HashMap<>();
		// Repository ids are passed, not their locations.
		params.put("SoftwareRepository", softwareRepository.getId().toString());
		params.put("CentralLogFolder", centralLogRepositories.get(0).getId().toString());
		params.put("Hostname", hostname);
		params.put("OSType", osType);

		// Log path of the designer open for this hostname in the current session, or empty when
		// none is open.
		params.put("InternalLogFilePath", find(hostname).map(LandscapeDesignerInterface::getWizardLogPath).orElse(""));
		params.put("InternalLogFolderPath",
				this.lrService.getManager().getAccessPath(RepositoryManager.ShareType.LOGS));

		// Caller properties are applied last, so a key such as Hostname or OSType in
		// taskProperties overrides the value set above; null or empty maps are skipped.
		if (MapUtils.isNotEmpty(taskProperties))
		{
			params.putAll(taskProperties);
		}
		// -1 when UserInfoHelper gives no user info or the info has no id.
		int userId = Optional.ofNullable(UserInfoHelper.getUserInfo()).map(UserInfo::getId).orElse(-1);

		ExecutorTask exeTask = ExecutorTaskProviderFactory.getProvider(taskType).newExecutorTask(params, userId);
		// Event and task are linked both ways before submission: the event records the task id and
		// the task records the event id.
		event.setTransId(exeTask.getTaskId());
		exeTask.setEventId(event.getId());

		TaskManager.INSTANCE.submitExecutorTask(exeTask);
		return exeTask.getTaskId();
	}

	/**
	 * Runs the supplier while holding the lock object stored in LOCKS for the current id. On first
	 * use it creates that object with a double-checked lookup under the class lock, so two threads
	 * never get different objects for one id. The supplier's result, or its exception, passes
	 * through unchanged.
	 */
	public <T> T executeSynchronized(Supplier<T> context)
	{
		Integer id = (int) NEXT_ID.get();
		Object synchronizedObject = LOCKS.get(id);

		if (synchronizedObject == null)
		{
			synchronized (LandscapeDesignerService.class)
			{
				synchronizedObject = LOCKS.get(id);
				if (synchronizedObject == null)
				{
					synchronizedObject = new Object();
					LOCKS.put(id, synchronizedObject);
				}
			}
		}

		T result = null;
		synchronized (synchronizedObject)
		{
			result = context.get();
		}
		return result;
	}

	/**
	 * Resolves the machine by hostname inside the lock and then runs doCommand with it, so
	 * commands and tasks sent through this class never run at the same time.
	 */
	public String doSynchronizedCommand(String hostname, String osType, String jsonCommand)
	{
		return executeSynchronized(() ->
		{
			LogicalMachineDaoImpl machineDao = WebContext.getBeanFactory()
					.getBean(LogicalMachineDaoImpl.class);
			return doCommand(machineDao.get(hostname), osType, jsonCommand);
		});
	}

	public int doSynchronizedTask(String hostname, String osType, Map<String, String> taskProperties,
			String taskType, Event event)
	{
		return executeSynchronized(() -> doTask(hostname, osType, taskProperties, taskType, event));
	}

	/**
	 * Wraps a WebEvent in the response shape the wizard endpoints return: empty layout,
	 * components, data and navigation objects, with the event serialized by Gson under "event".
	 * Used for the conflict and unavailable replies.
	 */
	private static String createResponse(WebEvent event)
	{
		JsonObject eventObject = new Gson().toJsonTree(event).getAsJsonObject();
		JsonObject naviObject = new JsonObject();
		JsonObject result = new JsonObject();

		result.add("layout", new JsonObject());
		result.add("components", new JsonObject());
		result.add("data", new JsonObject());
		result.add("navigation", naviObject);

		naviObject.add("components", new JsonObject());
		naviObject.add("data", new JsonObject());

		result.add("event", eventObject);
		return result.toString();
	}

	/**
	 * Opens a wizard for the hostname in the current session and returns the designer's content
	 * after startWizard. If a designer sharing a hostname is already open in this session, it
	 * returns a CONFLICT response instead of replacing it.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "InitWizard", parameters = { "Hostname", "Configuration",
	"ConfigData" }, isBindable = true, isSideEffecting = true)
	public String initWizard(String hostname, String configuration, String configData)
	{
		if (StringUtils.isEmpty(hostname))
		{
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		if (find(hostname).isPresent())
		{
			return createResponse(WebEvent.CONFLICT);
		}

		// Wizard data is gathered before the designer is registered, so an exception here leaves
		// no half-opened designer behind.
		LandscapeData data = dataForWizard(configuration, configData);
		try
		{
			// A failure to refresh the repositories from global settings is only logged, and the
			// wizard still opens.
			this.lrService.updateFromGlobalSettings();
		}
		catch (IOException e)
		{
			LOGGER.warn("Unable to mount repositories " + e.getMessage());
		}

		createDesigner(hostname);
		return useDesigner(hostname, designer -> designer.startWizard(data));
	}

	/**
	 * Forwards the Data JSON object to the open designer and returns its new content. An
	 * UNAVAILABLE response means no designer is open for this hostname in this session, and Data
	 * that is not a JSON object throws from getAsJsonObject.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "UseWizard", parameters = { "Hostname", "Data" }, isBindable = true, isSideEffecting = true)
	public String useWizard(String hostname, String data)
	{
		if (StringUtils.isEmpty(hostname))
		{
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		if (!find(hostname).isPresent())
		{
			return createResponse(WebEvent.UNAVAILABLE);
		}

		return useDesigner(hostname, designer -> designer.update(new JsonParser().parse(data).getAsJsonObject()));
	}

	/**
	 * Applies the final Data update, closes the designer's jobs and then drops the designer. When
	 * no designer is open, Data is not parsed and removal does nothing; the reply is always empty.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CloseWizard", parameters = { "Hostname", "Data" }, isBindable = true, isSideEffecting = true)
	public String closeWizard(String hostname, String data)
	{
		if (StringUtils.isEmpty(hostname))
		{
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		useDesigner(hostname, designer ->
		{
			designer.update(new JsonParser().parse(data).getAsJsonObject());
			designer.closeAllJobs();
		});

		removeDesigner(hostname);
		return "";
	}

	/**
	 * Submits a DeployTask on the named machine, using the components chosen in its open designer.
	 * These are passed as CONFIG0, CONFIG1 and so on in the components' order, e.g. two components
	 * give CONFIG0 and CONFIG1 holding their config params. With no open designer the task runs
	 * with no CONFIG entries; an empty or unknown hostname gives error 503.
	 */
	public String deployDatabase(String hostname)
	{
		if (StringUtils.isEmpty(hostname))
		{
			throw new ODataServiceException(503, new Object[] { "", "hostname" });
		}

		LogicalMachine logicalMachine = this.machineDAO.get(hostname);
		if (logicalMachine == null)
		{
			throw new ODataServiceException(503, new Object[] { "", "hostname" });
		}
		String osType = logicalMachine.getOsType();

		LOGGER.info("called with parameters:");
		LOGGER.info("hostname = " + hostname);

		List<ILandscapeExecution.Component> configs = find(hostname).map(LandscapeDesignerInterface::getComponents)
				.map(ArrayList::new).orElse(new ArrayList<>());
		// Keys come from distinct indexes, so toMap cannot meet a duplicate.
		Map<String, String> taskProperties = IntStream.range(0, configs.size()).boxed().collect(
				Collectors.toMap(i -> "CONFIG" + i, i -> configs.get(i.intValue()).getConfigParam()));

		Event event = new Event();
		event.setSource(CommonDB.class.toString());
		event.setCategory(EventLogger.Category.Provisioning.toString());
		event.setDescription("Create database.");
		event.setId(IdGenerator.getIdGenerator().getNextId(Event.class));

		doSynchronizedTask(hostname, osType, taskProperties, "DeployTask", event);

		return " ";
	}

	/**
	 * Submits the same DeployTask type as deployDatabase, marked for upgrade. It adds an empty
	 * runSetupWizard property and always passes "Windows" as the OS type, whatever the named
	 * machine runs; the hostname is not looked up in machineDAO here.
	 */
	public String upgradeDatabase(String hostname)
	{
		if (StringUtils.isEmpty(hostname))
		{
			throw new ODataServiceException(503, new Object[] { "", "hostname" });
		}

		// At least one connected workstation must report a Windows OS, otherwise error 12107 is
		// thrown with the agent message.
		WorkstationManager.INSTANCE.retrieveWorkstations().stream()
				.filter(w -> w.getOs().toLowerCase().contains("windows")).findAny().orElseThrow(
						() -> new ODataServiceException(12107, new Object[] { "",
								"No SLD Agent available to run the task, check if there is at least one SLD Agent on Windows machine." }));

		LOGGER.info("called with parameters:");
		LOGGER.info("hostname = " + hostname);

		List<ILandscapeExecution.Component> configs = find(hostname).map(LandscapeDesignerInterface::getComponents)
				.map(ArrayList::new).orElse(new ArrayList<>());
		Map<String, String> properties = IntStream.range(0, configs.size()).boxed()
				.collect(Collectors.toMap(i -> "CONFIG" + i, i -> configs.get(i.intValue()).getConfigParam()));
		properties.put("runSetupWizard", "");

		Event event = new Event();
		event.setSource(CommonDB.class.toString());
		event.setCategory(EventLogger.Category.Upgrading.toString());
		event.setDescription("Upgrade database.");
		event.setId(IdGenerator.getIdGenerator().getNextId(Event.class));

		doSynchronizedTask(hostname, "Windows", properties, "DeployTask", event);

		return " ";
	}

	/**
	 * Submits a DeployComponentsTask for the components chosen in the open designer. The machine
	 * must be known, must report Windows as its OS type ignoring case, and must have a connected
	 * workstation bound to its id; each failure throws before any task is built.
	 */
	public String deployComponents(String hostname)
	{
		if (StringUtils.isEmpty(hostname))
		{
			throw new ODataServiceException(503, new Object[] { "", "hostname" });
		}

		LogicalMachine logicalMachine = this.machineDAO.get(hostname);
		if (logicalMachine == null)
		{
			throw new ODataServiceException(503, new Object[] { "", "hostname" });
		}
		if (!logicalMachine.getOsType().equalsIgnoreCase("Windows"))
		{
			throw new ODataServiceException(12107, new Object[] { "",
					"Cannot install components on Linux machine " + logicalMachine.getHostname() });
		}
		WorkstationManager.INSTANCE.retrieveWorkstations().stream()
				.filter(w -> w.getLMId() == logicalMachine.getId().intValue()).findAny().orElseThrow(
						() -> new ODataServiceException(12107, new Object[] { "",
								"No SLD Agent available to run the task, check if there is at least one SLD Agent on Windows machine." }));

		LOGGER.info("called with parameters:");
		LOGGER.info("hostname = " + hostname);

		Map<String, String> properties = new HashMap<>();
		Collection<ILandscapeExecution.Component> configs = find(hostname)
				.map(LandscapeDesignerInterface::getComponents).orElse(new ArrayList<>());
		// Four properties per component, keyed by its id; e.g. id 7 with parameters ["a", "b"]
		// gives CONFIG#7#CMD, CONFIG#7#STATUS, CONFIG#7#PARAMS = "a##b" and
		// CONFIG#7#COMPONENTNAME. Components that share an id overwrite each other.
		for (ILandscapeExecution.Component config : configs)
		{
			properties.put("CONFIG#" + config.getId() + "#CMD", config.getConfigParam());
			properties.put("CONFIG#" + config.getId() + "#STATUS", config.getStatus());
			properties.put("CONFIG#" + config.getId() + "#PARAMS", String.join("##", config.getParameters()));
			properties.put("CONFIG#" + config.getId() + "#COMPONENTNAME", config.getName());
		}

		Event event = new Event();
		event.setSource(CommonDB.class.toString());
		event.setCategory(EventLogger.Category.Provisioning.toString());
		event.setDescription("Deploy B1 components");
		event.setId(IdGenerator.getIdGenerator().getNextId(Event.class));

		doSynchronizedTask(hostname, logicalMachine.getOsType(), properties, "DeployComponentsTask", event);

		return "";
	}

	/**
	 * Submits a GenericAgentTask with JobType AGENT_BOOTSTRAP for the host and returns its task
	 * id. hosttype is passed as the OS type, and the host is not looked up in machineDAO.
	 */
	public int bootstrapAgent(String hostname, String hostdescription, String hosttype)
	{
		if (StringUtils.isEmpty(hostname))
		{
			throw new ODataServiceException(503, new Object[] { "", "Hostname" });
		}

		Event event = new Event();
		event.setSource(CommonDB.class.toString());
		event.setCategory(EventLogger.Category.Provisioning.toString());
		event.setDescription("Deploy SLD Agent");
		event.setId(IdGenerator.getIdGenerator().getNextId(Event.class));

		Map<String, String> properties = new HashMap<>();
		properties.put("Hostdescription", hostdescription);

		properties.put("JobType", "AGENT_BOOTSTRAP");

		return executeSynchronized(() -> doTask(hostname, hosttype, properties, "GenericAgentTask", event));
	}

	/**
	 * Returns one JSON string per component detected on the machine with this id, skipping the
	 * B1SLDAgent entry. id must parse as an int, otherwise Integer.parseInt throws
	 * NumberFormatException.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetMachineComponents", parameters = "ID", isBindable = true, isSideEffecting = false)
	public List<String> getMachineComponents(String id)
	{
		List<String> result = new ArrayList<>();
		Gson gson = new Gson();

		List<ComponentDetectionLog> components = this.componentDetectionDAO.getAll(Integer.parseInt(id));
		for (ComponentDetectionLog log : components)
		{
			if (log.getKey().equalsIgnoreCase("B1SLDAgent"))
			{
				continue;
			}
			JsonObject jsonObject = new JsonObject();
			jsonObject.add("ID", gson.toJsonTree(log.getId()));
			jsonObject.add("ComponentName", gson.toJsonTree(log.getName()));
			jsonObject.add("DeploymentStatus", gson.toJsonTree(log.getDeploymentStatus()));
			jsonObject.add("B1Version", gson.toJsonTree(log.getVersion()));
			jsonObject.add("QueryTime", gson.toJsonTree(log.getQueryTime()));
			jsonObject.add("Machine", gson.toJsonTree(log.getLogicalMachine().getHostname()));
			jsonObject.add("Description", gson.toJsonTree(log.getDescription()));
			jsonObject.add("Result", gson.toJsonTree(log.getResult()));

			// Task holds the id of the last task the lookup returns for this component, or an
			// empty string when it returns none.
			List<Task> tasks = this.tasksDAO.findByProperty("ComponentId%", log.getId().toString());
			String lastTaskId = tasks.isEmpty() ? "" : tasks.get(tasks.size() - 1).getId().toString();
			jsonObject.add("Task", gson.toJsonTree(lastTaskId));

			result.add(jsonObject.toString());
		}
		return result;
	}

	/**
	 * Same row shape as getMachineComponents but over all machines, except that ID carries the
	 * logical machine id instead of the component id, and there is no Task field.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetAllMachinesComponents", parameters = {}, isBindable = true, isSideEffecting = false)
	public List<String> getAllMachinesComponents()
	{
		List<String> result = new ArrayList<>();
		Gson gson = new Gson();

		List<ComponentDetectionLog> components = this.componentDetectionDAO.getAll();
		for (ComponentDetectionLog log : components)
		{
			if (log.getKey().equalsIgnoreCase("B1SLDAgent"))
			{
				continue;
			}
			JsonObject jsonObject = new JsonObject();
			jsonObject.add("ID", gson.toJsonTree(log.getLogicalMachine().getId()));
			jsonObject.add("ComponentName", gson.toJsonTree(log.getName()));
			jsonObject.add("DeploymentStatus", gson.toJsonTree(log.getDeploymentStatus()));
			jsonObject.add("B1Version", gson.toJsonTree(log.getVersion()));
			jsonObject.add("QueryTime", gson.toJsonTree(log.getQueryTime()));
			jsonObject.add("Machine", gson.toJsonTree(log.getLogicalMachine().getHostname()));
			jsonObject.add("Description", gson.toJsonTree(log.getDescription()));
			jsonObject.add("Result", gson.toJsonTree(log.getResult()));

			result.add(jsonObject.toString());
		}
		return result;
	}

	/**
	 * Submits a RefreshComponentsTask for the machine with the given id and returns the task id as
	 * a string; an empty id gives error 503 and an unknown one gives 544.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "RefreshMachineComponents", parameters = "ID", isBindable = true, isSideEffecting = false)
	public String refreshMachineComponents(String id)
	{
		if (StringUtils.isEmpty(id))
		{
			throw new ODataServiceException(503, new Object[] { "", "machine id" });
		}

		LOGGER.info("called with parameters:");
		LOGGER.info("machine id = " + id);

		return String.valueOf(refreshMachineComponents(this.machineDAO.getById(id)));
	}

	private int refreshMachineComponents(LogicalMachine machine)
	{
		if (machine == null)
		{
			throw new ODataServiceException(544, new Object[] { "", "machine id" });
		}

		Event event = new Event();
		event.setSource(CommonDB.class.toString());
		event.setCategory(EventLogger.Category.Upgrading.toString());
		event.setDescription("Refresh Machine Components");
		event.setId(IdGenerator.getIdGenerator().getNextId(Event.class));

		// Null task properties are accepted, because doTask skips a null or empty map.
		return doSynchronizedTask(machine.getHostname(), machine.getOsType(), null, "RefreshComponentsTask",
				event);
	}

	/**
	 * Takes one or more component ids separated by ';'. Ids that are not found are skipped, and it
	 * returns false only when none is found; without uninstall every found component is archived
	 * and deleted at once.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "RemoveMachineComponent", parameters = { "ID", "Uninstall" }, isBindable = true, isSideEffecting = true)
	public boolean removeMachineComponent(String id, boolean uninstallComponent)
	{
		if (StringUtils.isEmpty(id))
		{
			throw new ODataServiceException(503, new Object[] { "", "component id" });
		}

		String[] componentIds = id.split(";");

		List<ComponentDetectionLog> components = new ArrayList<>();

		for (String componentId : componentIds)
		{
			this.componentDetectionDAO.get(componentId).ifPresent(c -> components.add(c));
		}

		if (components.isEmpty())
		{
			LOGGER.warn("Component with id [" + id + "] not found");
			return false;
		}

		if (uninstallComponent)
		{
			LOGGER.info("Component with id [" + id + "] will be uninstalled");
			Event event = new Event();
			event.setSource(CommonDB.class.toString());
			event.setCategory(EventLogger.Category.Upgrading.toString());
			event.setDescription("Refresh Machine Components");
			event.setId(IdGenerator.getIdGenerator().getNextId(Event.class));

			// Only components keyed B1Client, B1Client64, B1DIAPI or B1DIAPI64 go to an
			// UninstallComponentsTask. All others are archived and deleted right away, and if none
			// is uninstallable the method returns without starting a task.
			List<ComponentDetectionLog> uninstallableComponents = getB1Components(components);
			List<ComponentDetectionLog> otherComponents = components.stream()
					.filter(component -> !uninstallableComponents.contains(component))
					.collect(Collectors.toList());
			removeComponents(otherComponents);
			if (uninstallableComponents.isEmpty())
			{
				return true;
			}

			// Numbered properties in list order; e.g. component ids 12 and 15 give ComponentID0=12
			// and ComponentID1=15.
			Map<String, String> taskProperties = new HashMap<>();
			int counter = 0;
			for (ComponentDetectionLog componentDetectionLog : uninstallableComponents)
			{
				taskProperties.put("ComponentID" + counter, String.valueOf(componentDetectionLog.getId()));
				counter++;
			}

			// One task is submitted, on the machine of the first uninstallable component.
			LogicalMachine machine = uninstallableComponents.get(0).getLogicalMachine();
			doSynchronizedTask(machine.getHostname(), machine.getOsType(), taskProperties,
					"UninstallComponentsTask", event);
		}
		else
		{
			removeComponents(components);
		}
		return true;
	}

	/**
	 * Each component is copied to the archive before its detection entry is deleted.
	 */
	private void removeComponents(List<ComponentDetectionLog> components)
	{
		for (ComponentDetectionLog componentDetectionLog : components)
		{
			archiveMachineComponent(componentDetectionLog);
			this.componentDetectionDAO.delete(componentDetectionLog);
		}
	}

	/**
	 * Matches the component key exactly, with case, and keeps input order.
	 */
	private List<ComponentDetectionLog> getB1Components(List<ComponentDetectionLog> componentDetectionLogs)
	{
		Set<String> uninstallableComponents = new HashSet<>(
				Arrays.asList("B1Client", "B1Client64", "B1DIAPI", "B1DIAPI64"));
		return componentDetectionLogs.stream()
				.filter(component -> uninstallableComponents.contains(component.getComponentKey()))
				.collect(Collectors.toList());
	}

	/**
	 * Stores a copy of the component under a new archive id; the caller still has to delete the
	 * live entry.
	 */
	void archiveMachineComponent(ComponentDetectionLog component)
	{
		ArchivedComponentDetectionLog archive = new ArchivedComponentDetectionLog();
		archive.setId(IdGenerator.getIdGenerator().getNextId(ArchivedComponentDetectionLog.class));
		archive.copy(component);

		this.archivedComponentDetectionDAO.persist(archive);
	}

	/**
	 * Collects into one JSON object the central deployment working share, the first software
	 * repository, the first active central log repository and every database server with a
	 * complete shared folder setup. Repository fields are left out when no such repository exists,
	 * and servers with an empty path, user or password are skipped. Only the working share
	 * password is decrypted here.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetRepositoriesObject", isBindable = true, isSideEffecting = false)
	public String getWorkingDirectory()
	{
		Gson gson = new Gson();
		JsonObject result = new JsonObject();

		result.add("SCSWWorkingShare", gson.toJsonTree(getGlobalSettingForCD("SCSWWorkingShare")));
		result.add("SCSWWorkingShareUser", gson.toJsonTree(getGlobalSettingForCD("SCSWWorkingShareUser")));
		result.add("SCSWWorkingSharePassword", gson.toJsonTree(getGlobalSettingForCD("SCSWWorkingSharePassword", true)));

		Optional<B1InstallationPackageRepository> repositorySoftware = this.softwareRepositoryDAO.getFirst();
		if (!repositorySoftware.isPresent())
		{
			LOGGER.info("No active software repository exists");
		}
		else
		{
			result.add("SoftwareRepositoryURI", gson.toJsonTree(repositorySoftware.get().getRootURI()));
			result.add("SoftwareRepositoryUser", gson.toJsonTree(repositorySoftware.get().getUserName()));
			result.add("SoftwareRepositoryPasswd", gson.toJsonTree(repositorySoftware.get().getUserPassword()));
		}
		Optional<B1CentralLogRepositories> repositoryLogs = this.centralLogRepositoryDAO
				.getFirstByStatus("active");
		if (!repositoryLogs.isPresent())
		{
			LOGGER.info("No active central log repository exists");
		}
		else
		{
			result.add("CentralLogRepositoryURI", gson.toJsonTree(repositoryLogs.get().getRootURI()));
			result.add("CentralLogUser", gson.toJsonTree(repositoryLogs.get().getUserName()));
			result.add("CentralLogPasswd", gson.toJsonTree(repositoryLogs.get().getUserPassword()));
		}
		JsonArray array = new JsonArray();

		this.dbserverDAO.getAll().stream().filter(server -> StringUtils.isNotEmpty(server.getB1ShrPath()))
				.filter(server -> StringUtils.isNotEmpty(server.getB1ShrUser()))
				.filter(server -> StringUtils.isNotEmpty(server.getB1ShrPwd()))
				.forEach(instance ->
		{
			JsonObject sharedFolder = new JsonObject();
			sharedFolder.add("SharedFolderHostname", gson.toJsonTree(instance.getName()));
			sharedFolder.add("SharedFolderPath", gson.toJsonTree(instance.getB1ShrPath()));
			sharedFolder.add("SharedFolderUser", gson.toJsonTree(instance.getB1ShrUser()));
			sharedFolder.add("SharedFolderPassword", gson.toJsonTree(instance.getB1ShrPwd()));
			array.add(sharedFolder);
		});

		result.add("B1SharedFolders", array);
		return result.toString();
	}

	/**
	 * Returns the machines to display and, as a side effect, saves each machine's status as
	 * derived from the connected workstations.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GetLogicalMachines", isBindable = true, isSideEffecting = true)
	public List<LogicalMachine> getLogicalMachines()
	{
		Collection<Workstation> workstations = WorkstationManager.INSTANCE.retrieveWorkstations();
		List<LogicalMachine> logicalMachines = this.machineDAO.getAll().stream()
				.filter(this::shouldDisplayLogicalMachine).collect(Collectors.toList());

		Map<Integer, LogicalMachine> logicalMachinesMap = logicalMachines.stream()
				.collect(Collectors.toMap(LogicalMachine::getId, Function.identity()));

		// With no workstation connected at all, every Running machine is marked offline and saved.
		if (workstations.isEmpty())
		{
			logicalMachines.stream().filter(logicalMachine -> logicalMachine.getLifeCycleStatus().equals("Running"))
					.forEach(logicalMachine ->
			{
				logicalMachine.setStatus(LogicalMachine.MachineStatus.OFFLINE.toString());
				logicalMachine.setLifeCycleStatus("Offline");
				this.machineDAO.merge(logicalMachine);
			});
		}

		// An available workstation moves its machine from UNKNOWN or OFFLINE to ONLINE, leaves
		// other statuses as they are, and sets the lifecycle to Running; an unavailable one forces
		// OFFLINE. The returned list holds the same objects, so callers see these updates.
		for (Workstation ws : workstations)
		{
			LogicalMachine lm = logicalMachinesMap.get(Integer.valueOf(ws.getLMId()));

			if (ws.isAvailable())
			{
				switch (LogicalMachine.MachineStatus.parse(lm.getStatus()))
				{
					case UNKNOWN:
					case OFFLINE:
						lm.setStatus(LogicalMachine.MachineStatus.ONLINE.toString());
						break;
					default:
						break;
				}
				lm.setLifeCycleStatus("Running");
			}
			else
			{
				lm.setStatus(LogicalMachine.MachineStatus.OFFLINE.toString());
				lm.setLifeCycleStatus("Offline");
			}
			this.machineDAO.merge(lm);
		}
		return logicalMachines;
	}

	/**
	 * A machine is shown when its lifecycle status matches the status text of DEPLOYING or
	 * BOOTSTRAP_FAILED (ignoring case), when a B1SLDAgent component is detected on it, or when a
	 * connected workstation is bound to its id.
	 */
	private boolean shouldDisplayLogicalMachine(LogicalMachine machine)
	{
		Optional<ComponentDetectionLog.DeploymentStatus> status = Stream
				.of(ComponentDetectionLog.DeploymentStatus.values())
				.filter(entry -> entry.getStatus().equalsIgnoreCase(machine.getLifeCycleStatus())).findFirst();
		if (status.isPresent())
		{
			switch (status.get())
			{
				case DEPLOYING:
				case BOOTSTRAP_FAILED:
					return true;
				default:
					break;
			}
		}
		List<ComponentDetectionLog> componens = this.componentDetectionDAO.getAll(machine.getId().intValue());
		if (componens.stream().anyMatch(cmp -> cmp.getKey().equals("B1SLDAgent")))
		{
			return true;
		}
		return WorkstationManager.INSTANCE.retrieveWorkstations().stream().map(Workstation::getLMId)
				.anyMatch(machine.getId()::equals);
	}

	/**
	 * Formats the first software repository's version for display. find is used, so the pattern
	 * may sit inside a longer string; a version that does not match, or the empty one used when no
	 * repository exists, is returned unchanged.
	 */
	public String getSoftwareRepositoryVersion()
	{
		B1InstallationPackageRepositoryDaoImpl softwareRepositoryDao = WebContext.getBeanFactory()
				.getBean(B1InstallationPackageRepositoryDaoImpl.class);
		Pattern versionPattern = Pattern
				.compile("(?<major>\\d)(?<minor>\\d{2})\\.(?<db>\\d{3})\\.(?<patch>\\d{2})(?<hotfix>\\d)?");
		String version = softwareRepositoryDao.getFirst().map(B1InstallationPackageRepository::getVersion)
				.orElse("");
		Matcher matcher = versionPattern.matcher(version);
		if (!matcher.find())
		{
			return version;
		}
		StringBuilder result = new StringBuilder();
		// Worked example: "100.190.123" gives major 1, minor 00, db 190, patch 12 and hotfix 3, so
		// the result is "1.00.190 PL12 HF03"; without the last digit, "100.190.12" gives "1.00.190
		// PL12".
		result.append(matcher.group("major")).append('.').append(matcher.group("minor")).append('.')
				.append(matcher.group("db")).append(" PL").append(matcher.group("patch"));
		// The optional hotfix digit is parsed and zero-padded to two digits, so 3 becomes HF03.
		Optional.ofNullable(matcher.group("hotfix")).map(Integer::parseInt)
				.map(x -> String.format(" HF%02d", x))
				.ifPresent(result::append);
		return result.toString();
	}
}
