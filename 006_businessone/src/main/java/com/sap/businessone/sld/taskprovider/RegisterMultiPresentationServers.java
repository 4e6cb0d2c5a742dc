/*
 * Builds one task tree that deploys the B1 client to several presentation servers and then
 * registers each one with a service unit. The static create persists a root task, then for each
 * server id adds two children in order: a DeploySBOClientTask and a
 * RegisterPresentationServerRootTask. Before queuing a deployment it closes open client sessions
 * on that server. It also checks the shared installer folder for setup.exe and records the outcome
 * in the child's parameters. The inherited newExecutorTask entry point returns null, so create is
 * the only way to get a tree from this provider.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.CommonService;
import com.sap.businessone.sld.function.SBOClientService;
import com.sap.businessone.sld.model.B1Client;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.taskframework.core.CompositeExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProvider;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.VersionHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterMultiPresentationServers extends ExecutorTaskProvider {

	/**
	 * Looked up from the web context's bean factory each time an instance is made; create reaches
	 * it through the throwaway provider instance, because create itself is static.
	 */
	private SBOClientService clientService = WebContext.getBeanFactory().getBean(
			SBOClientService.class);
	private static final Logger logger = LoggerFactory
			.getLogger(RegisterMultiPresentationServers.class);

	public static ExecutorTask create(Map<String, String> parameters,
			List<Integer> appServerIds, Integer userId) {
		// The instance only supplies the entity manager and the client service; it is not part of
		// the returned tree.
		RegisterMultiPresentationServers taskprovider = new RegisterMultiPresentationServers();
		EntityManager em = taskprovider.getEntityManager();

		// ServiceUnitID must be present and numeric, or parseInt throws before anything is
		// persisted.
		Integer suId = Integer.parseInt(parameters.get("ServiceUnitID"));
		// Register =================================================================================================
		Task register = new TaskEntityBuilder(em,
				"RegisterMultiPresentationServersRoot", new HashMap<String, String>(),
				userId).description("Register Presentation Servers to Service Unit")
				.concurrency().build();
		register.setResourceType("ServiceUnit");
		register.setResourceID(suId);
		// Continue fail mode on the root, together with concurrency(), lets the other servers'
		// children go on when one server's deployment fails.
		register.setFailMode("Continue");
		em.persist(register);
		// The flush makes the generated id available to register.getId() for the composite task.
		em.flush();
		CompositeExecutorTask ptask = new CompositeExecutorTask(
				register.getId());

		// Each server adds exactly two children, deploy then register, so three server ids give
		// six children under one root.
		for (Integer appServerId : appServerIds) {

			// Deploy SBO Client =================================================================================================
			Map<String, String> params = new HashMap<>();
			params.put("ServiceUnitID", String.valueOf(suId));
			params.put("PresentationServerID", String.valueOf(appServerId));
			params.put("ServiceUnitProvisioning", "true");

			// This lookup and the license server lookup use the same ids on every pass, so they
			// return the same rows for every server.
			B1InstallationPackageRepository ipr = em.find(
					B1InstallationPackageRepository.class, Integer
							.parseInt(parameters.get("B1InstallationPackageRepositoryID")));

			PresentationServer ps = em.find(
					PresentationServer.class, appServerId);
			LogicalMachine lm = ps.getLogicalMachine();
			boolean isGkInstalled = false;
			// try to check if the gk installed on this machine
			// kill all-user B1 client and GK sessions
			List<B1Client> clients = taskprovider.clientService.retrieveSBOClients(lm.getId(), ps.getClientBitness());
			// Only the first retrieved client is used to decide whether GK is installed; with no
			// clients the flag stays false.
			if (CollectionUtils.isNotEmpty(clients)) {
				B1Client client = clients.get(0);
				isGkInstalled = taskprovider.clientService.isGKInstalled(client);
			}
			// Sessions are closed only when the server has a client; when GK is installed the GK
			// sessions are closed as well.
			if (ps.getClient() != null && isGkInstalled) {
				taskprovider.clientService.killAllSBOClientAndGKSessions(ps.getClient());
			} else if (ps.getClient() != null) {
				taskprovider.clientService.killAllSBOClientSessions(ps.getClient());
			}
			// if the gk is installed, need to uninstall it
			if (isGkInstalled) {	
				// These flags ask the deploy child to remove GK and pass it this host's fully
				// qualified domain name.
				params.put("UninstallGK", "true");
				params.put("SLDAddr", new CommonService().GetFullyDomainName());
			}

			LicenseServer ls = em.find(LicenseServer.class,
					Integer.parseInt(parameters.get("LicenseServerID")));

			String softwareFolder = ipr.getRootURI();
			// Adding the separator makes the installer folder names below append cleanly to the
			// repository root.
			if (!softwareFolder.endsWith(File.separator)) {
				softwareFolder = softwareFolder + File.separator;
			}
			
			boolean is92Version = false;
			String folder = null;
			// A bitness other than 32 or 64 leaves folder null for the older layout.
			if (ps.getClientBitness() == 32) {	
				folder = softwareFolder + "SBOClientInstaller";				
			} else if (ps.getClientBitness() == 64) {
				folder = softwareFolder + "SBOClientInstaller64";
			} 
			
			// since 9.2 version
			// use "UpgradeCD\Packages\Client" for 32 bits or "UpgradeCD\Packages.x64\Client" for 64 bits replace old SBOClientInstaller folder
			if (VersionHelper.compare(ipr.getVersion(), "920.000.00") >= 0) {
				// A version of "920.000.00" or later overrides the folder chosen above with the
				// UpgradeCD client path for the same bitness.
				if (ps.getClientBitness() == 32) {	
					folder = softwareFolder + "\\UpgradeCD\\Packages\\Client";				
				} else if (ps.getClientBitness() == 64) {
					folder = softwareFolder + "\\UpgradeCD\\Packages.x64\\Client";
				}
				is92Version = true;
			}
			
			// make sure the setup.exe exists before proceed them.
			SharedFolderDestination exeFolder = new SharedFolderDestination();
			exeFolder.setURI(folder);
			SharedFolderHandler exeFolderHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(exeFolder);
			try {
				exeFolderHandler.open();
				// The folder is reached through the path the shared folder handler exposes to this
				// host, after open.
				File folderFile = new File(exeFolderHandler.getReachablePathBySLDOS());
				File exeFile = new File(folderFile, "setup.exe");
				// For 9.2 and later a missing setup.exe is fatal. ODataServiceException propagates
				// out of create, since create declares no checked exceptions, so no tree is
				// returned. For older packages the deploy child is told to extract the installer
				// instead.
				if(!exeFile.exists()) {
					if(is92Version) {
						throw new ODataServiceException(2302, new Object[]{folder});
					} else {
						params.put("NeedExtraceSBOClientInstaller", "true");
					}
				}
			} catch (IOException e) {				
				// An I/O failure is only logged; the loop goes on and queues the deployment
				// without the extract flag.
				logger.error(LogUtils.getCurMethod()
						+ "software repository uniqueness check failed for path: " +
								(folder == null ? "" : (folder + "::")), e);
			} finally {
				// The handler is closed in every case, including when the 2302 exception is
				// thrown.
				exeFolderHandler.close();
				exeFolder = null;
			}
			
			params.put("ClientBitness", String.valueOf(ps.getClientBitness()));
			params.put("MachineID", String.valueOf(lm.getId()));
			params.put("InstallerPath", folder);

			params.put("LicenseServerName", ls.getName());
			params.put("LicenseServerPort", String.valueOf(ls.getPort()));
			params.put("Version", parameters.get("Version"));
			params.put("ServerType", parameters.get("ServerType"));
			// The service password is copied only with a non-blank user name; otherwise neither
			// key is set.
			if(StringUtils.isNotBlank(parameters.get("ServiceUserName"))){
				params.put("ServiceUserName", parameters.get("ServiceUserName"));
				params.put("ServicePassword", parameters.get("ServicePassword"));
			}

			// Deploy is added before registration for the same server; that order is the order of
			// the composite's children.
			ptask.addExecutorTask(ExecutorTask.newInstance(
					DeploySBOClientTask.class.getName(), params, userId));

			// Register Presentation Server =================================================================================================

			Map<String, String> params2 = new HashMap<>();
			// These three keys feed RegisterPresentationServerRootTask, which takes the server id
			// out and passes the rest on to client deployment.
			params2.put("ServiceUnitID", String.valueOf(suId));
			params2.put("PresentationServerID", String.valueOf(appServerId));
			params2.put("MachineID", String.valueOf(lm.getId()));
			ptask.addExecutorTask(ExecutorTask.newInstance(
					RegisterPresentationServerRootTask.class.getName(), params2, userId));

		}

		return ptask;

	}

	/**
	 * Always null; this provider builds its tasks only through the static create.
	 */
	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		return null;
	}
}
