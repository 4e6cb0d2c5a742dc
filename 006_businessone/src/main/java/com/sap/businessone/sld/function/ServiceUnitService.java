/*
 * Exposes service-unit operations as OData web methods: creating and deleting a service unit,
 * registering a presentation server or browser access server into a unit, checking a client agent
 * service account, reporting each tenant's latest upgrade simulation, and building domain groups
 * in LDAP. The two register methods run the same checks in the same order: the server, its logical
 * machine, a connected workstation, the unit's license server, then the account. They then gather
 * string parameters, locate the client installer folder, and submit an executor task whose entity
 * id they return. Deleting a unit and generating domain groups both read the
 * "Global.DomainGroups.Management" setting to decide whether LDAP is used and with which handler.
 * The service account check passes only when the authenticated user holds role id 1.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.SettingsDao;
import com.sap.businessone.sld.dao.impl.GrpDAOImpl;
import com.sap.businessone.sld.dao.impl.SUnitDaoImpl;
import com.sap.businessone.sld.ldap.LDAPServiceBuilder;
import com.sap.businessone.sld.ldap.LDAPServiceHandler;
import com.sap.businessone.sld.message.MessageCategory;
import com.sap.businessone.sld.message.MessageService;
import com.sap.businessone.sld.model.B1Client;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.taskframework.remote.WorkstationManager;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.taskprovider.RegisterBrowserAccessServerRootTask;
import com.sap.businessone.sld.taskprovider.RegisterPresentationServerRootTask;
import com.sap.businessone.sld.uiadapter.ProvisioningMgr;
import com.sap.businessone.sld.uiadapter.binding.ClientAgentServiceAccountParam;
import com.sap.businessone.sld.uiadapter.binding.ServiceUnitParam;
import com.sap.businessone.sld.uiadapter.binding.UpgradeSimulationParam;
import com.sap.businessone.sld.userManagement.PrivilegeAccount;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.PathUtil;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.businessone.sld.utils.UserManager;
import com.sap.businessone.sld.utils.VersionHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Spring bean registered as "ServiceUnitService". Its dependencies are field-injected, so it must
 * be created by the container, not with new.
 */
@Service("ServiceUnitService")
public class ServiceUnitService {
	private static final Logger logger = LoggerFactory
			.getLogger(ServiceUnitService.class);
	@Autowired
	private SBOClientService clientService;
	@Autowired
	private ProvisioningMgr provision;
	@Autowired
	private SUnitDaoImpl suDao;
	@Autowired
	private MessageService msgService;
	@Autowired
	private UserManager userManager;
	@Autowired
	private GrpDAOImpl grpDAO;
	/**
	 * The qualifier selects the bean named "AuthenticationService". Only the private account check
	 * uses it, to log the given user in and read that user's role ids.
	 */
	@Autowired
	@Qualifier("AuthenticationService")
	private AuthenticationService authenticationService;
	/**
	 * Supplies the domain group management mode that deleteServiceUnit and generateDomainGroups
	 * branch on.
	 */
	@Autowired
	private SettingsDao settingsDao;

	/**
	 * Returns the id of the task that the provisioning manager starts, not the new unit; the unit
	 * is built asynchronously by that task.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CreateServiceUnitAsync", entityType = SUnit.class, parameters = { "ServiceUnit" }, isBindable = true, isSideEffecting = true)
	public Integer createServiceUnit(ServiceUnitParam su) {
		if (su == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		// validate service account if version >= 8.82 PL 11
		if ("882.075.11".compareTo(su.getVersion()) <= 0
				&& CollectionUtils.isNotEmpty(su.getApplicationServers())) {
			// Reached only when the unit's version is at or after "882.075.11" by plain
			// String.compareTo, so "900.190.05" qualifies because '9' > '8', and only when
			// application servers are listed. A missing or blank user name skips validation here.
			ClientAgentServiceAccountParam serviceAccount = su
					.getClientAgentServiceAccount();
			if (serviceAccount != null
					&& StringUtils.isNotBlank(serviceAccount.getUserName())) {
				validateClientAgentServiceAccount(su
						.getClientAgentServiceAccount());
			}
		}

		try {
			return provision.createServiceUnit(su).getTaskId();
		} catch (ODataServiceException ode) {
			// Service exceptions are rethrown unchanged so their own code reaches the caller; any
			// other failure is wrapped as 3013.
			throw ode;
		} catch (Exception e) {
			throw new ODataServiceException(3013, e);
		}
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "DeleteServiceUnit", parameters = { "ServiceUnit" }, isBindable = true, isSideEffecting = true)
	public void deleteServiceUnit(SUnit su) {
		if (su == null)
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		try {
			// The group name is read before the delete because the unit is removed from the store
			// afterwards. A unit without a group throws here and falls into the generic catch,
			// which reports 3049.
			String serviceUnitDomainGroup = su.getGrp().getDomainGroup();

			suDao.delete(su);

			// delete domain group
			String domainGroupsManagementType = settingsDao.getGlobalSettingValue("Global.DomainGroups.Management");
			// "Off" skips LDAP cleanup. "Impersonate" builds the handler with the current user's
			// privilege account. Any other value, including null, uses the default executor.
			if (!"Off".equals(domainGroupsManagementType)) {
			  try {
				  LDAPServiceHandler handler;
				  if ("Impersonate".equals(domainGroupsManagementType)) {
					  PrivilegeAccount privAccount = UserInfoHelper.getPrivAccount();
					  handler = LDAPServiceBuilder.newDomainExecutor(privAccount);
				  }
				  else {
					  handler = LDAPServiceBuilder.newDomainExecutor();
				  }

				  // A failed group removal only produces a warning message and a log entry, so the
				  // unit deletion still counts as successful.
				  handler.deleteGroup(serviceUnitDomainGroup);
			   } catch (Exception e) {
				  // ignore exception
				  msgService.warn(MessageCategory.APPLICATION, String.format("Delete domain group %s failed. Error: %s", serviceUnitDomainGroup, e.getLocalizedMessage()));
				  logger.error(LogUtils.getCurMethod() + "deleting domain group " + serviceUnitDomainGroup + " failed::", e);
			  }
			}

		} catch (ODataServiceException ode) {
			throw ode;
		} catch (Exception e) {
			throw new ODataServiceException(3049, e);
		}
	}

	/**
	 * Validates the request, then queues deployment of the client onto the presentation server's
	 * machine. Every precondition fails with its own error code before any side effect, such as
	 * killing sessions, takes place.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "RegisterPresentationServerAsync", parameters = {
			"ServiceUnit", "PresentationServerID", "KillAllSessions",
			"UserName", "Password" }, isBindable = true, isSideEffecting = true)
	public Integer registerPresentationServerAsync(SUnit sunit,
			Integer psID, Boolean killAllSessions, String userName,
			String password) {
		if (sunit == null || psID == null)
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);

		// A null flag is treated as false, so the later boolean tests cannot fail on unboxing.
		if (killAllSessions == null)
			killAllSessions = false;

		EntityManager em = JPASession.currentEntityManager();

		PresentationServer server = em.find(PresentationServer.class, psID);

		if (server == null) {
			throw new ODataServiceException(3212, new Object[] { psID });
		}

		if (!"Online".equals(server.getStatus()))
			throw new ODataServiceException(1114,
					new Object[] { server.getName() });

		// A server that already has a hosting unit cannot be registered a second time.
		if (server.getHostingUnit() != null)
			throw new ODataServiceException(3211,
					new Object[] { server.getName() });

		LogicalMachine lm = server.getLogicalMachine();

		if (lm == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		if (!"Online".equals(lm.getStatus())) {
			throw new ODataServiceException(1111,
					new Object[] { lm.getHostname() });
		}

		// A null lookup means the workstation manager has no workstation for this machine id, so
		// there is nothing to run the task on.
		if (WorkstationManager.INSTANCE.getWorkstation(lm.getId().intValue(), -1) == null) {
			throw new ODataServiceException(1120,
					new Object[] { lm.getHostname() });
		}

		LicenseServer ls = sunit.getLicenseServer();
		if (ls == null) {
			throw new ODataServiceException(1000);
		}
		if (!"Online".equals(ls.getStatus())) {
			throw new ODataServiceException(1008);
		}

		// validate username & password if version >= 8.82 PL 11
		if ("882.075.11".compareTo(sunit.getVersion()) <= 0) {
			// Only for units whose version string sorts at or after "882.075.11". The same test
			// later decides whether the credentials are added to the task parameters.
			validateClientAgentServiceAccount(userName, password);
		}

		boolean isGkInstalled = false;
		List<B1Client> clients = clientService.retrieveSBOClients(
				lm.getId(), server.getClientBitness());
		// GK detection looks only at the first client returned for this machine and bitness. With
		// no clients it stays false.
		if (CollectionUtils.isNotEmpty(clients)) {
			B1Client client = clients.get(0);
			isGkInstalled = clientService.isGKInstalled(client);
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("ServiceUnitID", String.valueOf(sunit.getId()));
		params.put("PresentationServerID", String.valueOf(server.getId()));
		B1InstallationPackageRepository ipr = sunit
				.getInstallationPackageRepository();
		// Sessions are killed right away, before the task is queued. When GK is installed, GK
		// sessions are killed as well.
		if (killAllSessions && server.getClient() != null && isGkInstalled) {
			clientService.killAllSBOClientAndGKSessions(server.getClient());
		} else if (killAllSessions && server.getClient() != null) {
			clientService.killAllSBOClientSessions(server.getClient());
		}

		// These entries tell the executor to uninstall GK and give it this host's fully qualified
		// domain name.
		if (isGkInstalled) {
			params.put("UninstallGK", "true");
			params.put("SLDAddr", new CommonService().GetFullyDomainName());
		}

		String softwareFolder = ipr.getRootURI();
		// A trailing separator is added so the installer subfolder names below can be appended
		// directly.
		if (!softwareFolder.endsWith(File.separator)) {
			softwareFolder += File.separator;
		}

		boolean is92Version = false;

		String folder = null;
		// For repositories older than 920, any bitness other than 32 or 64 leaves folder null.
		if (server.getClientBitness() == 32) {
			folder = softwareFolder + "SBOClientInstaller";
		} else if (server.getClientBitness() == 64) {
			folder = softwareFolder + "SBOClientInstaller64";
		}

		// From repository version 920.000.00 on, the installer is taken from the UpgradeCD
		// packages. For example, version "930.100.00" with bitness 64 gives the root plus
		// "\UpgradeCD\Packages.x64\Client".
		if (VersionHelper.compare(ipr.getVersion(), "920.000.00") >= 0) {
			if (server.getClientBitness() == 32) {
				folder = softwareFolder + "\\UpgradeCD\\Packages\\Client";
			} else if (server.getClientBitness() == 64) {
				folder = softwareFolder + "\\UpgradeCD\\Packages.x64\\Client";
			}
			is92Version = true;
		}

		SharedFolderDestination exeFolder = new SharedFolderDestination();
		exeFolder.setURI(folder);

		SharedFolderHandler exeFolderHandler = SharedFolderHandlerBuilder
				.createSharedFolderHandler(exeFolder);
		// The folder is opened through a shared folder handler so this host can test for setup.exe
		// through a path it can reach locally. The finally block closes the handler on every path,
		// including the 2302 error.
		try {
			exeFolderHandler.open();
			File folderFile = new File(
					exeFolderHandler.getReachablePathBySLDOS());
			File f = new File(folderFile, "setup.exe");

			// A missing setup.exe is an error for 920+ repositories, which have no extraction
			// step. Older repositories instead flag the executor to extract the installer first.
			if (!f.exists()) {
				if (is92Version) {
					throw new ODataServiceException(2302,
							new Object[] { folder });
				}

				// if not, put parameter "NeedExtraceSBOClientInstaller" to
				// EXECUTOR
				params.put("NeedExtraceSBOClientInstaller", "true");
			}
		} catch (IOException e) {
			// An IOException is only logged. Registration goes on without the extraction flag, as
			// if setup.exe had been found.
			logger.error(
					LogUtils.getCurMethod()
							+ "software repository uniqueness check failed for path: "
							+ (folder == null ? "" : folder) + "::", e);
		} finally {
			exeFolderHandler.close();
			exeFolder = null;
		}

		params.put("ClientBitness",
				String.valueOf(server.getClientBitness()));
		params.put("MachineID", String.valueOf(lm.getId()));
		params.put("InstallerPath", folder);
		params.put("LicenseServerName", ls.getName());
		params.put("LicenseServerPort", String.valueOf(ls.getPort()));

		// append service account if version >= 8.82 PL 11
		if ("882.075.11".compareTo(sunit.getVersion()) <= 0) {
			// Credentials reach the executor only in the version range that was validated above.
			params.put("ServiceUserName", userName);
			params.put("ServicePassword", password);
		}

		// The cast assumes the current user info is a BaseUser. Its id owns both the task and the
		// logged event.
		BaseUser user = (BaseUser) UserInfoHelper.getUserInfo();
		ExecutorTask exeTask = ExecutorTask.newInstance(
				RegisterPresentationServerRootTask.class.getName(), params,
				user.getId());

		// The event is recorded against the logical machine and linked to the task id. Its id is
		// set back on the task before submission, so the two refer to each other.
		Integer eventId = EventLogger.logEvent(LogicalMachine.class,
				lm.getId(), EventLogger.Category.DeploySBOClient,
				"Deploy SBO Client", user.getId(), exeTask.getTaskId());
		exeTask.setEventId(eventId);

		// "FailAll" is set on the task entity before submission so the manager sees it from the
		// start.
		exeTask.getTaskEntity().setFailMode("FailAll");

		TaskManager.INSTANCE.submitExecutorTask(exeTask);

		// The caller receives the task entity's id, not the executor's task id used for the event.
		return exeTask.getTaskEntity().getId();
	}

	/**
	 * Mirrors presentation server registration for a browser access server, with its own
	 * not-found, offline, already-hosted and workstation error codes. It does not check for GK,
	 * and it always sends INSTALLTYPE "BrowserAccess" and the SLD address.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "RegisterBrowserAccessServerAsync", parameters = {
			"ServiceUnit", "BrowserAccessServerID", "KillAllSessions",
			"UserName", "Password" }, isBindable = true, isSideEffecting = true)
	public Integer registerBrowserServerAsync(SUnit sunit, Integer basID,
			Boolean killAllSessions, String userName, String password) {
		if (sunit == null || basID == null)
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);

		if (killAllSessions == null)
			killAllSessions = false;

		EntityManager em = JPASession.currentEntityManager();

		B1WebServer server = em.find(B1WebServer.class, basID);

		if (server == null) {
			throw new ODataServiceException(3217, new Object[] { basID });
		}

		if (!"Online".equals(server.getStatus()))
			throw new ODataServiceException(1128,
					new Object[] { server.getName() });

		if (server.getHostingUnit() != null)
			throw new ODataServiceException(3216,
					new Object[] { server.getName() });

		LogicalMachine lm = server.getLogicalMachine();

		if (lm == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		if (!"Online".equals(lm.getStatus())) {
			throw new ODataServiceException(1111,
					new Object[] { lm.getHostname() });
		}

		if (WorkstationManager.INSTANCE.getWorkstation(lm.getId().intValue(), -1) == null) {
			throw new ODataServiceException(1121,
					new Object[] { lm.getHostname() });
		}

		LicenseServer ls = sunit.getLicenseServer();
		if (ls == null) {
			throw new ODataServiceException(1000);
		}
		if (!"Online".equals(ls.getStatus())) {
			throw new ODataServiceException(1008);
		}

		// validate username & password if version >= 8.82 PL 11
		if ("882.075.11".compareTo(sunit.getVersion()) <= 0) {
			validateClientAgentServiceAccount(userName, password);
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("ServiceUnitID", String.valueOf(sunit.getId()));
		params.put("BrowserAccessServerID", String.valueOf(server.getId()));
		B1InstallationPackageRepository ipr = sunit
				.getInstallationPackageRepository();

		// Unlike the presentation server path, killing sessions here always includes GK sessions,
		// whether or not GK is installed.
		if (killAllSessions && server.getClient() != null) {
			clientService.killAllSBOClientAndGKSessions(server.getClient());
		}

		String softwareFolder = ipr.getRootURI();
		if (!softwareFolder.endsWith(File.separator)) {
			softwareFolder += File.separator;
		}

		boolean is92Version = false;

		String folder = null;
		if (server.getClientBitness() == 32) {
			folder = softwareFolder + "SBOClientInstaller";
		} else if (server.getClientBitness() == 64) {
			folder = softwareFolder + "SBOClientInstaller64";
		}

		if (VersionHelper.compare(ipr.getVersion(), "920.000.00") >= 0) {
			if (server.getClientBitness() == 32) {
				folder = softwareFolder + "\\UpgradeCD\\Packages\\Client";
			} else if (server.getClientBitness() == 64) {
				folder = softwareFolder + "\\UpgradeCD\\Packages.x64\\Client";
			}
			is92Version = true;
		}

		SharedFolderDestination exeFolder = new SharedFolderDestination();
		exeFolder.setURI(folder);

		SharedFolderHandler exeFolderHandler = SharedFolderHandlerBuilder
				.createSharedFolderHandler(exeFolder);
		try {
			exeFolderHandler.open();
			File folderFile = new File(
					exeFolderHandler.getReachablePathBySLDOS());
			File f = new File(folderFile, "setup.exe");

			// Same rule as for presentation servers: 920+ repositories must already contain
			// setup.exe; older ones mark the installer for extraction.
			if (!f.exists()) {
				if (is92Version) {
					throw new ODataServiceException(2302,
							new Object[] { folder });
				}

				// if not, put parameter "NeedExtraceSBOClientInstaller" to
				// EXECUTOR
				params.put("NeedExtraceSBOClientInstaller", "true");
			}
		} catch (IOException e) {
			logger.error(
					LogUtils.getCurMethod()
							+ "software repository uniqueness check failed for path: "
							+ (folder == null ? "" : folder) + "::", e);
		} finally {
			exeFolderHandler.close();
			exeFolder = null;
		}

		params.put("ClientBitness",
				String.valueOf(server.getClientBitness()));
		params.put("MachineID", String.valueOf(lm.getId()));
		params.put("InstallerPath", folder);
		params.put("LicenseServerName", ls.getName());
		params.put("LicenseServerPort", String.valueOf(ls.getPort()));
		// The install type tells the shared executor task parameters that this is a browser access
		// deployment.
		params.put("INSTALLTYPE", "BrowserAccess");
		params.put("SLDAddr", new CommonService().GetFullyDomainName());

		// append service account if version >= 8.82 PL 11
		if ("882.075.11".compareTo(sunit.getVersion()) <= 0) {
			params.put("ServiceUserName", userName);
			params.put("ServicePassword", password);
		}

		BaseUser user = (BaseUser) UserInfoHelper.getUserInfo();
		ExecutorTask exeTask = ExecutorTask.newInstance(
				RegisterBrowserAccessServerRootTask.class.getName(),
				params, user.getId());

		Integer eventId = EventLogger.logEvent(LogicalMachine.class,
				lm.getId(), EventLogger.Category.DeployBASClient,
				"Deploy BAS Client", user.getId(), exeTask.getTaskId());
		exeTask.setEventId(eventId);

		exeTask.getTaskEntity().setFailMode("FailAll");

		TaskManager.INSTANCE.submitExecutorTask(exeTask);

		return exeTask.getTaskEntity().getId();
	}

	/**
	 * Wraps the private check for callers that pass an account object. A null account gets 4208,
	 * the same code as bad credentials.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "ValidateClientAgentServiceAccount", parameters = { "ClientAgentServiceAccount" }, isBindable = false, isSideEffecting = false)
	public void validateClientAgentServiceAccount(
			ClientAgentServiceAccountParam serviceAccount) {
		if (serviceAccount == null)
			throw new ODataServiceException(4208);

		validateClientAgentServiceAccount(serviceAccount.getUserName(),
				serviceAccount.getPassword());
	}

	/**
	 * Returns one entry per tenant, in the unit's tenant order. A tenant with no simulation task
	 * gets an entry with an empty status.
	 */
	@WebInvoke(method = HttpMethod.GET)
	@WebMethod(name = "GetLastUpgradeSimulations", parameters = { "ServiceUnit" }, isBindable = true, isSideEffecting = false)
	public List<UpgradeSimulationParam> getLastUpgradeSimulations(
			SUnit su) {
		List<UpgradeSimulationParam> usList = new ArrayList<UpgradeSimulationParam>();

		for (Tenant tenant : su.getTenants()) {
			UpgradeSimulationParam upgradeSimulationParam = new UpgradeSimulationParam();
			upgradeSimulationParam.setTenantID(tenant.getId());
			upgradeSimulationParam.setCompanyName(tenant.getCompanyDB()
					.getCompanyName());
			upgradeSimulationParam.setCompanyDBName(tenant.getCompanyDB()
					.getName());

			// find the latest task for tenant
			Task task = TaskUtil.findTenantUpgradeSimulationTask(tenant.getId());
			// The task found is the latest upgrade simulation root task for this tenant; its id,
			// times and version properties fill the entry.
			if (task != null) {
				upgradeSimulationParam.setRootTaskID(task.getId());

				upgradeSimulationParam.setStartTime(task.getStartTime());
				upgradeSimulationParam.setEndTime(task.getEndTime());
				// Duration is the absolute difference of the two getTime values, so it is never
				// negative. It stays unset when either time is missing.
				if (task.getStartTime() != null && task.getEndTime() != null) {
					upgradeSimulationParam.setDuration(Math.abs(task
							.getEndTime().getTime()
							- task.getStartTime().getTime()));
				}

				TaskProperty tp = TaskUtil.findTaskProperty(task,
						"SourceVersion");
				if (tp != null) {
					upgradeSimulationParam.setSourceVersion(tp.getValue());
				}

				tp = TaskUtil.findTaskProperty(task,
						"TargetVersion");
				if (tp != null) {
					upgradeSimulationParam.setTargetVersion(tp.getValue());
				}

				// find failed task
				upgradeSimulationParam.setStatus(task.getStatus());
				// Failure is matched case-insensitively; only failed runs get a failed task, its
				// description and a log folder.
				if ("Failed".equalsIgnoreCase(task.getStatus())) {
					Task failedTask = null;
					Integer recursion = 0;
					Integer maxNumOfRecursions = 20; // in case dead loop issue
					Task leafTask = task;
					// Walks down the task tree by repeatedly asking for a failed leaf below the
					// last one, keeping the last non-null result as the deepest failure. The
					// counter lets iterations 0 to 19 through and breaks on the 21st, so at most
					// 20 lookups happen.
					while (leafTask != null) {
						if (recursion++ >= maxNumOfRecursions) {
							break;
						}

						leafTask = TaskUtil.findLeafTaskByStatus(leafTask,
								"Failed");
						if (leafTask != null) {
							failedTask = leafTask;
						}
					}

					if (failedTask != null) {
						upgradeSimulationParam.setFailedTaskID(failedTask
								.getId());
						upgradeSimulationParam
								.setFailedTaskDescription(failedTask != null ? failedTask
										.getDescription() : "");
						// The log folder is the tenants storage URI joined with the upper-cased
						// company database name, so "sbodemo" becomes "SBODEMO".
						upgradeSimulationParam.setLogFolder(PathUtil.join(su
								.getTenantsStorage().getUri(), tenant
								.getCompanyDB().getName().toUpperCase()));
					}
				}
			} else {
				// An empty status marks a tenant that has never been simulated, as opposed to any
				// real task status.
				upgradeSimulationParam.setStatus(""); // not yet simulated
			}

			usList.add(upgradeSimulationParam);
		}

		return usList;
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "GenerateDomainGroups", parameters = { "ServiceUnit" }, isBindable = true, isSideEffecting = true)
	public void generateDomainGroups(SUnit su) {
		// The setting is checked before the null check, so with "Off" the caller gets 17000 even
		// when no unit is passed.
		String domainGroupsManagementType = settingsDao.getGlobalSettingValue("Global.DomainGroups.Management");
		if ("Off".equals(domainGroupsManagementType)) {
			   throw new ODataServiceException(17000);
		}

		if (su == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		// The handler is built outside the try, so a failure while building it is not wrapped as
		// 14004.
		LDAPServiceHandler handler;
		if ("Impersonate".equals(domainGroupsManagementType)) {
			  PrivilegeAccount privAccount = UserInfoHelper.getPrivAccount();
			  handler = LDAPServiceBuilder.newDomainExecutor(privAccount);
		}
		else {
			  handler = LDAPServiceBuilder.newDomainExecutor();
		}

		try {
			Grp suGroup = su.getGrp();
			String suDomainGroup = suGroup.getDomainGroup();
			// A blank group name is generated and merged into the store, so later runs and
			// deleteServiceUnit use the same name.
			if (StringUtils.isBlank(suDomainGroup)) {
				suDomainGroup = SUnit.generateDomainGroupName(su);
				suGroup.setDomainGroup(suDomainGroup);
				grpDAO.merge(suGroup);
			}

			// Testing for existence first means repeated runs create only the groups that are
			// still missing.
			if (!handler.groupExist(suDomainGroup)) {
				handler.addGroup(suDomainGroup);
			}

			for (Tenant t : su.getTenants()) {
				Grp tenantGroup = t.getGrp();
				String tenantDomainGroup = tenantGroup.getDomainGroup();
				if (StringUtils.isBlank(tenantDomainGroup)) {
					tenantDomainGroup = Tenant.generateDomainGroupName(t);
					tenantGroup.setDomainGroup(tenantDomainGroup);
					grpDAO.merge(tenantGroup);
				}

				if (!handler.groupExist(tenantDomainGroup)) {
					handler.addGroup(tenantDomainGroup);
				}

				// Each tenant group is nested into the unit group on every run, including for
				// tenants whose groups already existed.
				handler.groupAddGroup(suDomainGroup, tenantDomainGroup);

				// Each user of the tenant group is added by the OS user bound to it. Any failure
				// here ends the run with 14004, and groups created earlier stay in LDAP.
				for (User u : t.getGrp().getUsers()) {
					OSUserBinding osUser = userManager.osuserBindingOfUser(u);
					handler.groupAddUser(tenantDomainGroup,
							osUser.getOsUser());
				}
			}
		} catch (ODataServiceException ode) {
			throw ode;
		} catch (Exception e) {
			throw new ODataServiceException(14004, e);
		}
	}

	/**
	 * Authenticates the given credentials, then requires role id 1 among the user's roles. Error
	 * 4208 covers an unknown user or any unexpected failure; 4209 covers a valid user without that
	 * role.
	 */
	private void validateClientAgentServiceAccount(String userName,
			String password) {
		try {
			User loginUser = authenticationService
					.getUser(userName, password);
			if (loginUser == null) {
				throw new ODataServiceException(4208);
			}

			UserInfo userInfo = authenticationService.User2UserInfo(
					userName, loginUser);

			Integer[] roleIds = userInfo.getRoleId();
			boolean isOperator = false;
			// Every role id is checked. Any id equal to 1 sets isOperator, and the Integer is
			// unboxed for the comparison.
			for (Integer id : roleIds) {
				if (id == 1) {
					isOperator = true;
				}
			}

			if (!isOperator) {
				throw new ODataServiceException(4209);
			}
		} catch (ODataServiceException ode) {
			// Service exceptions keep their own code. All other failures, including errors in the
			// authentication call, become 4208, so callers cannot tell a bad password from a
			// lookup error.
			throw ode;
		} catch (Exception ex) {
			throw new ODataServiceException(4208);
		}
	}

	/**
	 * Convenience overload that runs the query with the entity manager of the current JPA session.
	 */
	public static List<ExtensionDeployment> getDeployments(
			SUnit serviceUnit) {
		return getDeployments(serviceUnit, JPASession.currentEntityManager());
	}

	public static List<ExtensionDeployment> getDeployments(
			SUnit serviceUnit, EntityManager em) {
		// Selects deployments on the unit's common database whose extension type differs from the
		// name of ExtensionType.SCRIPT. Script extensions are left out, and an empty list comes
		// back when nothing matches.
		TypedQuery<ExtensionDeployment> query = em
				.createQuery(
						"select ed from ExtensionDeployment ed where ed.commonDatabase = :commonDatabase and ed.extension.type <> :type",
						ExtensionDeployment.class);

		query.setParameter("commonDatabase", serviceUnit.getCommonDB())
				.setParameter("type", ExtensionType.SCRIPT.getName());

		List<ExtensionDeployment> deployments = query.getResultList();

		return deployments;
	}
}
