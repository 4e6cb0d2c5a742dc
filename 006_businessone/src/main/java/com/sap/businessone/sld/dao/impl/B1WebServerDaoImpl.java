/*
 * Stores, updates and deletes B1WebServer entities, and keeps the records tied to each server in
 * step with it. On premise, persist and merge mostly hand off to the generic DAO, and merge
 * resolves the logical machine first. Otherwise each write checks the client bitness against the
 * machine. It then syncs the server's extension installations with its hosting service unit and
 * grants or revokes folder access for the machine account through FolderPermissionManager. Delete
 * clears bind details and installations before removing the entity. The other methods are JPQL
 * lookups by hosting unit, machine, hostname or name.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.extension.ExtensionPlatform;
import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.businesslogic.ExtensionManager;
import com.sap.businessone.sld.constants.ExtensionStatus;
import com.sap.businessone.sld.function.SBOClientService;
import com.sap.businessone.sld.function.ServiceUnitService;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionInstallation;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.SharedFolder;
import com.sap.businessone.sld.model.UsersStorage;
import com.sap.businessone.sld.permission.FolderPermissionManager;
import com.sap.businessone.sld.permission.PermissionItemPara;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.taskframework.remote.Workstation;
import com.sap.businessone.sld.taskframework.remote.WorkstationManager;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("B1WebServerDAO")
public class B1WebServerDaoImpl extends ServiceProviderGenericDaoImpl<B1WebServer>
{
	private final Logger logger = LoggerFactory.getLogger(B1WebServerDaoImpl.class);

	public B1WebServerDaoImpl()
	{
		// Registers error code 20006 with the base DAO, keyed by this entity's canonical class
		// name, for duplicate B1WebServer rows.
		registerDuplicationErrorCode(B1WebServer.class.getCanonicalName(), 20006);
	}

	/**
	 * Answers whether a logical machine supports a given client bitness; persist and merge reject
	 * the server when it does not.
	 */
	@Autowired
	private SBOClientService clientService;

	/**
	 * Finds an existing installation by deployment and hostname, so createExtensionInstallations
	 * reuses it instead of adding a second one.
	 */
	@Autowired
	private ExtensionDaoImpl extensionDao;

	/**
	 * Persists, merges and deletes the ExtensionInstallation rows that this DAO creates or
	 * detaches.
	 */
	@Autowired
	private ExtensionInstallationDaoImpl installationDao;

	@Override
	public void persist(B1WebServer b1ws) {
		// Names are trimmed before any save, so getByName matches only trimmed values.
		if (b1ws.getName() != null) {
			b1ws.setName(b1ws.getName().trim());
		}

		// On premise only the trimmed entity is saved; the bitness, workstation, installation and
		// permission steps are all skipped.
		if (SystemGlobalSetting.isOnPremise()) {
			super.persist(b1ws);
		} else {
			LogicalMachine lm = b1ws.getLogicalMachine();
			Integer machineID = lm.getId();
			// The bitness check runs before super.persist, so a rejected server with error 1129
			// leaves nothing saved.
			if (!clientService.isBitnessSupported(lm, b1ws.getClientBitness())) {
				throw new ODataServiceException(1129,
						new Object[]{b1ws.getClientBitness(), "Browser Access Server"});
			}
			super.persist(b1ws);
			// Workstation and installation setup runs only when the workstation manager has an
			// entry for this machine ID.
			if (WorkstationManager.INSTANCE.getWorkstation(machineID, -1) != null) {
				// When agents are not single-deployment, the machine's workstation type becomes 0;
				// delete sets it to 1.
				if (!Workstation.isSingleAgentDeployment()) {
					WorkstationManager.INSTANCE.setWorkstationsType(machineID, 0);
				}
				createRemoveExtensionInstallation(b1ws);
			}
			//set permission on UsersStorage and Service Unit folder
			FolderPermissionManager mgr = new FolderPermissionManager();
			// Each helper returns null when its folder is missing or has an empty URI, so the list
			// may hold zero, one or two grants.
			PermissionItemPara userStorageItem = setUserStoragePermission(b1ws);
			PermissionItemPara sharedFolderItem = setSharedFolderPermission(b1ws);
			List<PermissionItemPara> itemList = new ArrayList<>();
			if (userStorageItem != null) {
				itemList.add(userStorageItem);
			}
			if (sharedFolderItem != null) {
				itemList.add(sharedFolderItem);
			}
			mgr.changePermissions(itemList);
			logger.warn("a B1WebServer id:{} name:{} is added successfully.", b1ws.getId(), b1ws.getName());
		}
	}

	/**
	 * Builds a grant for the machine account, the hostname plus "$", on the first UsersStorage
	 * row's URI. It returns null when there is no logical machine, no storage row, or the first
	 * row's URI is empty. Only the first row is used, even if the query returns several.
	 */
	private PermissionItemPara setUserStoragePermission(B1WebServer b1ws) {
		LogicalMachine lm = b1ws.getLogicalMachine();
		if (lm != null) {
			List<UsersStorage> storages = em.createQuery("select s from UsersStorage s", UsersStorage.class)
					.getResultList();
			if (CollectionUtils.isNotEmpty(storages) && !storages.get(0).getUri().isEmpty()) {
				String machineAsUser = lm.getHostname() + "$";
				String action = "setAccessPermission";
				// access rights granted to the machine account on the UserStorage folder
				return new PermissionItemPara(storages.get(0).getUri(), machineAsUser, 270467583L, 3, false, action);
			}
		}
		return null;
	}

	/**
	 * Grants the machine account access to the hosting unit's shared folder. It returns null when
	 * the machine, unit or folder is absent or the folder URI is empty.
	 */
	private PermissionItemPara setSharedFolderPermission(B1WebServer b1ws) {
		LogicalMachine lm = b1ws.getLogicalMachine();
		SUnit su = b1ws.getHostingUnit();
		if (lm != null && su != null && su.getSharedFolder() != null && !su.getSharedFolder().getUri().isEmpty()) {
			String machineAsUser = lm.getHostname() + "$";
			String action = "setAccessPermission";
			// access rights granted to the machine account on the service unit's shared folder
			return new PermissionItemPara(su.getSharedFolder().getUri(), machineAsUser, 270467583L, 3, false, action);
		}
		return null;
	}

	/**
	 * Trims the name, then merges. On premise, a logical machine with no ID gets a newly generated
	 * one. A machine that already has an ID is swapped for the stored machine with the same
	 * hostname before the merge.
	 */
	@Override
	public B1WebServer merge(B1WebServer b1ws) {
		if (b1ws.getName() != null) {
			b1ws.setName(b1ws.getName().trim());
		}

		if (SystemGlobalSetting.isOnPremise()) {
			if (b1ws.getLogicalMachine() != null) {
				if (b1ws.getLogicalMachine().getId() == null) {
					b1ws.getLogicalMachine().setId(
							IdGenerator.getIdGenerator().getNextId(LogicalMachine.class));
				} else {
					String querySql = "select u from LogicalMachine u where u.hostname = :hostname";
					TypedQuery<LogicalMachine> query =
							em.createQuery(querySql, LogicalMachine.class).setParameter("hostname",
									b1ws.getLogicalMachine().getHostname());
					List<LogicalMachine> result = null;
					if (query != null) {
						result = query.getResultList();
						// The first stored machine with that hostname replaces the one carried by
						// the incoming server.
						b1ws.setLogicalMachine(result.get(0));
					}
				}
			}
			b1ws = super.merge(b1ws);
		} else {
			if (!clientService.isBitnessSupported(b1ws.getLogicalMachine(), b1ws.getClientBitness())) {
				throw new ODataServiceException(1129,
						new Object[]{b1ws.getClientBitness(), "Browser Access Server"});
			}
			// A linked client whose bitness differs from the requested client bitness is unlinked.
			// For example, a 64-bit request against a 32-bit client stores no client.
			if (b1ws.getClient() != null && b1ws.getClientBitness() != b1ws.getClient().getBitness()) {
				b1ws.setClient(null);
			}
			b1ws = super.merge(b1ws);
			// Installations are re-evaluated after the merge, so they follow any change to the
			// hosting unit.
			createRemoveExtensionInstallation(b1ws);
			// Only the shared-folder grant is reapplied here; the users-storage grant is set only
			// in persist.
			PermissionItemPara sharedFolderItem = setSharedFolderPermission(b1ws);
			if (sharedFolderItem != null) {
				List<PermissionItemPara> itemList = new ArrayList<>();
				itemList.add(sharedFolderItem);
				new FolderPermissionManager().changePermissions(itemList);
			}
		}
		return b1ws;
	}

	/**
	 * Revokes the machine account's access to the first UsersStorage URI and to every SharedFolder
	 * with a non-empty URI, not just the hosting unit's folder. Revocation items carry zero for
	 * both numeric rights values.
	 */
	private void removeFolderPermission(B1WebServer b1ws) {
		LogicalMachine lm = b1ws.getLogicalMachine();

		String machineAsUser = lm.getHostname() + "$";
		if (lm != null) {
			FolderPermissionManager mgr = new FolderPermissionManager();
			List<PermissionItemPara> itemList = new ArrayList<>();

			String action = "removeAccessPermission";

			List<UsersStorage> storages = em.createQuery("select s from UsersStorage s", UsersStorage.class)
					.getResultList();
			if (CollectionUtils.isNotEmpty(storages) && !storages.get(0).getUri().isEmpty()) {
				itemList.add(new PermissionItemPara(storages.get(0).getUri(), machineAsUser, 0, 0, false, action));
			}
			List<SharedFolder> folders = em.createQuery("select s from SharedFolder s", SharedFolder.class)
					.getResultList();
			if (CollectionUtils.isNotEmpty(folders)) {
				for (SharedFolder folder : folders) {
					if (!folder.getUri().isEmpty()) {
						itemList.add(new PermissionItemPara(folder.getUri(), machineAsUser, 0, 0, false, action));
					}
				}
			}
			mgr.changePermissions(itemList);
		}
	}

	/**
	 * On premise, bind details are removed and then the entity is deleted. Otherwise a server
	 * still attached to a hosting unit is refused with error 3100.
	 */
	@Override
	public void delete(B1WebServer b1ws)
	{
		if (SystemGlobalSetting.isOnPremise()){
			removeBindDetailInfo(b1ws);
			super.delete(b1ws);
		} else {
			if (b1ws.getHostingUnit() != null) {
				throw new ODataServiceException(3100, new Object[]{b1ws.getName()});
			}
			// The workstation type returns to 1. Bind details and installations are cleared before
			// the entity itself so no row still refers to it, and folder access is revoked last.
			WorkstationManager.INSTANCE.setWorkstationsType(b1ws.getLogicalMachine().getId(), 1);
			removeBindDetailInfo(b1ws);
			removeExtensionInstallations(b1ws);
			super.delete(b1ws);
			removeFolderPermission(b1ws);
			logger.warn("B1WebServer id:{} name:{} is deleted successfully.", b1ws.getId(), b1ws.getName());
		}
	}


	public List<B1WebServer> getBAServers() {
		TypedQuery<B1WebServer> query = getEntityManager().createQuery(
				"select bas from B1WebServer bas", B1WebServer.class);
		return query.getResultList();
	}


	/**
	 * Returns the servers whose hosting unit equals the given unit; an empty list when none do.
	 */
	public List<B1WebServer> getBAServers(SUnit su) {
		TypedQuery<B1WebServer> query = getEntityManager().createQuery(
				"select bas from B1WebServer bas where bas.hostingUnit = :hostingUnit",
				B1WebServer.class)
				.setParameter("hostingUnit", su);
		return query.getResultList();
	}


	public List<B1WebServer> getBAServers(LogicalMachine lm) {
		TypedQuery<B1WebServer> query = getEntityManager().createQuery(
				"select bas from B1WebServer bas where bas.logicalMachine = :lm",
				B1WebServer.class)
				.setParameter("lm", lm);
		return query.getResultList();
	}


	/**
	 * Matches on the logical machine's hostname exactly, as getWebServers does.
	 */
	public List<B1WebServer> getBAServers(String hostname) {
		TypedQuery<B1WebServer> query = getEntityManager().createQuery(
				"select bas from B1WebServer bas where bas.logicalMachine.hostname = :hostname",
				B1WebServer.class).setParameter("hostname", hostname);
		return query.getResultList();
	}

	/**
	 * Returns the first server with exactly this name, or null when none matches; the argument
	 * should be trimmed, as stored names are.
	 */
	public B1WebServer getByName(String name) {
		TypedQuery<B1WebServer> query = getEntityManager().createQuery(
				"select bas from B1WebServer bas where bas.name = :name",
				B1WebServer.class).setParameter("name", name);
		List<B1WebServer> result = query.getResultList();
		if (CollectionUtils.isEmpty(result)) {
			return null;
		}
		return result.get(0);
	}


	public List<B1WebServer> getWebServers(String hostname) {
		TypedQuery<B1WebServer> query = getEntityManager().createQuery(
				"select bws from B1WebServer bws where bws.logicalMachine.hostname = :hostname",
				B1WebServer.class)
				.setParameter("hostname", hostname);
		return query.getResultList();
	}

	/**
	 * With no hosting unit, every installation of the server is detached or deleted. With a
	 * hosting unit, existing installations are checked against the unit's common database. If the
	 * server has no installations, new ones are built from the unit's deployments.
	 */
	private void createRemoveExtensionInstallation(B1WebServer b1ws)
	{
		EntityManager em = getEntityManager();
		SUnit serviceUnit = b1ws.getHostingUnit();
		if(serviceUnit == null){
			removeExtensionInstallations(b1ws);
		}else{
			// check the databases of service unit and existing extensionInstallations
			List<ExtensionInstallation> currentInstallations = getExtensionInstallations(b1ws, em);
			if (CollectionUtils.isNotEmpty(currentInstallations))
			{
				for(ExtensionInstallation installation: currentInstallations){
					CommonDB commonDatabase1 = installation.getExtensionDeployment().getCommonDatabase();
					CommonDB commonDatabase2 = serviceUnit.getCommonDB();

					// Only the first installation's deployment database is compared, by reference,
					// with the unit's. A mismatch removes all installations, and this call creates
					// none in their place.
					if(commonDatabase1 != commonDatabase2){
						removeExtensionInstallations(b1ws);
					}
					break;
				}
			}
			else
			{
				createExtensionInstallations(serviceUnit, b1ws, em);
			}
		}

	}

	/**
	 * Installations that also have a presentation server are kept but detached from this web
	 * server; the rest are deleted.
	 */
	private void removeExtensionInstallations(B1WebServer b1ws) {
		List<ExtensionInstallation> installations = getExtensionInstallations(b1ws, em);
		if (CollectionUtils.isEmpty(installations)){
			return;
		}
		for(ExtensionInstallation installation : installations){
			if(null == installation.getPresentationServer()){
				installationDao.delete(installation);
			}else{
				installation.setB1WebServer(null);
				installationDao.merge(installation);
			}
		}
	}

	/**
	 * Nothing is created when the unit has no deployments or the server has no client.
	 */
	private void createExtensionInstallations(SUnit hostingUnit, B1WebServer b1ws, EntityManager em) {
		List<ExtensionDeployment> deployments = ServiceUnitService.getDeployments(hostingUnit, em);
		if (CollectionUtils.isEmpty(deployments) || b1ws.getClient() == null)
		{
			return;
		}
		String platform = null;
		int clientBitness = b1ws.getClientBitness();
		for (ExtensionDeployment deployment : deployments)
		{
			// script extensions are not installed on the web server
			if (deployment.getExtension().getExtensionType() == ExtensionType.SCRIPT) {
				continue;
			}

			platform = deployment.getExtension().getPlatform();
			// A deployment qualifies if its platform is unknown or any-CPU, or matches the client
			// bitness: x86 with 32, x64 with 64. For example, an x64 extension is skipped for a
			// 32-bit client.
			if (platform.equalsIgnoreCase(ExtensionPlatform.UNKNOWN.getName()) || platform.equalsIgnoreCase(ExtensionPlatform.ANY_CPU.getName())
					|| (platform.equalsIgnoreCase(ExtensionPlatform.X86.getName()) && clientBitness == 32)
					|| (platform.equalsIgnoreCase(ExtensionPlatform.X64.getName()) && clientBitness == 64))
			{
				ExtensionInstallation ei = extensionDao.getExtensionInstallation(deployment,
						b1ws.getLogicalMachine().getHostname());
				if (null == ei)
				{
					ei = new ExtensionInstallation(deployment, b1ws);
				}
				ei.setB1WebServer(b1ws);
				Extension extension = deployment.getExtension();
				// Built-in extensions are marked installed at once rather than left at their
				// default status.
				if (ExtensionManager.isBuiltInExtension(extension.getName(),
						extension.getVendor()))
				{
					ei.setStatus(ExtensionStatus.INSTALLED.VALUE);
				}
				installationDao.persist(ei);
			}
		}
	}

	/**
	 * Returns every installation bound to the server, using the entity manager passed in.
	 */
	private static List<ExtensionInstallation> getExtensionInstallations(B1WebServer b1ws, EntityManager em) {
		TypedQuery<ExtensionInstallation> query = em.createQuery(
				"select ei from ExtensionInstallation ei where ei.b1WebServer = :b1WebServer",
				ExtensionInstallation.class);
		query.setParameter("b1WebServer", b1ws);

		return query.getResultList();
	}

	/**
	 * Bulk JPQL delete of the detail rows bound to this server; it runs directly against the
	 * database, not through managed entities.
	 */
	private void removeBindDetailInfo(B1WebServer b1ws) {
		em.createQuery("delete from B1WebServerDetail bd where bd.webServer = :b1webserver")
				.setParameter("b1webserver", b1ws)
				.executeUpdate();
	}

}
