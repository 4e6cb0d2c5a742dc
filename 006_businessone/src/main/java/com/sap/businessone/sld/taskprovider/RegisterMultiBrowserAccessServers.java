/*
 * Builds, in create, the whole task tree for provisioning several browser access servers on one
 * service unit: a persisted parent on the service unit, built with concurrency, and two children
 * for each server ID, a client deployment and a registration root task. For each server, create
 * ends the client's sessions when a client is set, picks the client installer folder by bitness
 * and repository version, and checks that setup.exe is there. It also gathers the license server,
 * machine and SLD address into the child's parameters. newExecutorTask returns null, and only
 * create builds the tree.
 */
package com.sap.businessone.sld.taskprovider;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.CommonService;
import com.sap.businessone.sld.function.SBOClientService;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.LogicalMachine;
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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterMultiBrowserAccessServers extends ExecutorTaskProvider {

	/**
	 * The bean is looked up from the web context each time an instance is constructed, including
	 * the one that create makes.
	 */
	private SBOClientService clientService = WebContext.getBeanFactory()
			.getBean(SBOClientService.class);
	
	private static final Logger logger = LoggerFactory.getLogger(RegisterMultiBrowserAccessServers.class);
	
	public static ExecutorTask create(Map<String, String> parameters,
			List<Integer> basServerIds, Integer userId) {
		RegisterMultiBrowserAccessServers taskprovider = new RegisterMultiBrowserAccessServers();
		EntityManager em = taskprovider.getEntityManager();
		// ServiceUnitID must parse as an integer; the parent is keyed on it and every child gets
		// it back as a string.
		Integer suId = Integer.parseInt(parameters.get("ServiceUnitID"));

		Task register = new TaskEntityBuilder(em,
				"RegisterMultiBrowserAccessServersRoot",
				new HashMap<String, String>(), userId).description(
				"Register Browser Access Servers to Service Unit").concurrency().build();

		register.setResourceType("ServiceUnit");
		register.setResourceID(suId);
		register.setFailMode("Continue");

		em.persist(register);

		// Flushing writes the parent row before its ID is read for the composite.
		em.flush();

		CompositeExecutorTask ptask = new CompositeExecutorTask(
				register.getId());
		
		// Each server adds two children in order, deploy then register. An empty list leaves the
		// parent with no children.
		for (Integer basServerId : basServerIds) {
			Map<String, String> params = new HashMap<>();

			params.put("ServiceUnitID", String.valueOf(suId));

			params.put("BrowserAccessServerID", String.valueOf(basServerId));
			params.put("ServiceUnitProvisioning", "true");
			// The repository and license server are looked up again on each pass with the same
			// IDs, and both IDs must parse as integers.
			B1InstallationPackageRepository ipr = em.find(
					B1InstallationPackageRepository.class,
					Integer.parseInt(parameters.get("B1InstallationPackageRepositoryID")));
			// find returns null for an unknown server ID, and getLogicalMachine then throws
			// NullPointerException.
			B1WebServer bas = em.find(B1WebServer.class, basServerId);
			LogicalMachine lm = bas.getLogicalMachine();

			if (bas.getClient() != null) {
				taskprovider.clientService.killAllSBOClientAndGKSessions(bas
						.getClient());

			}
			 LicenseServer ls = em.find(LicenseServer.class,
					 Integer.parseInt(parameters.get("LicenseServerID")));
			
			//compat Upgrade CD Installation package, set folder to \\UpgradeCD\\Packages\\Client[.x64] on 920
			String softwareFolder = ipr.getRootURI();
			// A separator is appended so that subfolder names join cleanly to the repository root.
			if (!softwareFolder.endsWith(File.separator)) {
				softwareFolder += File.separator;
			}
			boolean is92Version = false;
			String folder = null;
			// Example: bitness 64 with a version below 920.000.00 gives root +
			// "SBOClientInstaller64". A bitness other than 32 or 64 leaves folder null.
			if(bas.getClientBitness() == 32){
				folder = softwareFolder + "SBOClientInstaller";
			}else if(bas.getClientBitness() == 64){
				folder = softwareFolder + "SBOClientInstaller64";
			}
			// For version 920.000.00 or later, the folder is replaced by the UpgradeCD client path
			// for the bitness, and is92Version is set.
			if(VersionHelper.compare(ipr.getVersion(), "920.000.00") >= 0){
				if(bas.getClientBitness() == 32){
					folder = softwareFolder + "\\UpgradeCD\\Packages\\Client";
				}else if(bas.getClientBitness() == 64){
					folder = softwareFolder + "\\UpgradeCD\\Packages.x64\\Client";
				}
				is92Version = true;
			}
			//check setup.exe existence
			SharedFolderDestination exeFolder = new SharedFolderDestination();
			exeFolder.setURI(folder);	
			SharedFolderHandler exeFolderHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(exeFolder);
			try {
				exeFolderHandler.open();
				File folderFile = new File(exeFolderHandler.getReachablePathBySLDOS());
				// A missing setup.exe raises error 2302 with the folder for version 920.000.00 and
				// later. For older versions it only adds NeedExtraceSBOClientInstaller=true to the
				// deploy child's parameters.
				if(!new File(folderFile, "setup.exe").exists()){
					if(is92Version){
						throw new ODataServiceException(2302,
								new Object[]{folder});
					}
					params.put("NeedExtraceSBOClientInstaller", "true");
				}
			} catch (IOException e) {
				logger.error(LogUtils.getCurMethod() + "software repository uniqueness check failed for path: " + 
						(folder == null? "" : (folder+ "::")), e);
			}finally{
				// The handler is closed on every path, including after a thrown
				// ODataServiceException.
				exeFolderHandler.close();
				exeFolder = null;
			}

			params.put("ClientBitness", String.valueOf(bas.getClientBitness()));
			params.put("MachineID", String.valueOf(lm.getId()));
			params.put("InstallerPath", folder);
			params.put("LicenseServerName", ls.getName());
			params.put("LicenseServerPort", String.valueOf(ls.getPort()));
			params.put("Version", parameters.get("Version"));
			params.put("ServerType", parameters.get("ServerType"));

			// add browser access type
			params.put("INSTALLTYPE", "BrowserAccess");

			// add fully qualified domain name of the SLD
			String slddomain = new CommonService()
					.GetFullyDomainName();
			params.put("SLDAddr", slddomain);
			
			// The service credentials are copied only when the user name is not blank; the
			// password is not checked.
			if (StringUtils.isNotBlank(parameters.get("ServiceUserName"))) {
				params.put("ServiceUserName", parameters.get("ServiceUserName"));
				params.put("ServicePassword", parameters.get("ServicePassword"));
			}
			
			// Task for DeploySBOClient
			ptask.addExecutorTask(ExecutorTask.newInstance(
					DeploySBOClientTask.class.getName(), params, userId));
			// add deployment dependency
			Map<String, String> params2 = new HashMap<>();
			// The registration child gets only the service unit, server and machine IDs.
			// RegisterBrowserAccessServerRootTask then passes this map, minus
			// BrowserAccessServerID, on to DeploySBOClientRootTask.
			params2.put("ServiceUnitID", String.valueOf(suId));
			params2.put("BrowserAccessServerID", String.valueOf(basServerId));
			params2.put("MachineID", String.valueOf(lm.getId()));
			ptask.addExecutorTask(ExecutorTask.newInstance(
					RegisterBrowserAccessServerRootTask.class.getName(), params2, userId));
		}

		return ptask;
	}

	/**
	 * Returns null; the task tree for this provider is assembled entirely in create.
	 */
	@Override
	public ExecutorTask newExecutorTask(Map<String, String> taskProperties,
			Integer userId) {
		// do nothing here
		return null;
	}

}
