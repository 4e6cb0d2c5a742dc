/*
 * Persists and deletes extension deployments and, when the system runs on demand, keeps the
 * related records in step. On-demand persist validates, may mirror an add-on into the common
 * database through a separate entity manager and transaction, and rebuilds the deployment's
 * properties from the extension. It then saves the deployment and creates installations for
 * matching presentation servers and web servers. On-demand delete refuses assigned or built-in
 * deployments, bulk-removes their installations and blanks the common-database row, leaving a
 * blank-version row that a later persist removes. On-demand persists run under one static lock,
 * and the remaining public methods are lookups by common database, extension or deployment.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.extension.ExtensionPlatform;
import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.extension.entity.ExtensionInfo;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sbo.entitymanager.SBOEntityManagerFactory;
import com.sap.businessone.sbo.entitymanager.SBOEntityProfile;
import com.sap.businessone.sld.businesslogic.ExtensionDeploymentService;
import com.sap.businessone.sld.businesslogic.ExtensionManager;
import com.sap.businessone.sld.constants.ExtensionStatus;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.DeploymentProperty;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionInstallation;
import com.sap.businessone.sld.model.ExtensionProperty;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.repository.ExtensionDeploymentRepository;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.VersionUtility;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("ExtensionDeploymentDAO")
public class ExtensionDeploymentDaoImpl extends GenericDAOImpl<ExtensionDeployment> {
	private static final Logger logger = LoggerFactory.getLogger(ExtensionDeploymentDaoImpl.class);

	/**
	 * Used only to run validityCheck on each supplied deployment property before an on-demand
	 * persist.
	 */
	@Autowired
	private DeploymentPropertyDaoImpl deploymentPropDao;

	/**
	 * Supplies the status of an existing deployment for the checks in validateUpgrade.
	 */
	@Autowired
	private ExtensionDeploymentService extensionDeploymentService;

	@Autowired
	private ExtensionDeploymentRepository deploymentRepository;

	/**
	 * Static, so it serializes on-demand persists across all instances of this DAO in the JVM;
	 * persist and persistToCommonDatabase both take it, which works because Java monitors are
	 * reentrant.
	 */
	private static Object lock = new Object();

	/**
	 * Persist extension deployment normally. When on demand, also persist the
	 * extension to the common database if needed.
	 */
	@Override
	public void persist(ExtensionDeployment deployment) {
		// Off demand there is no validation, common-database sync, property rebuild or
		// installation creation; the deployment is saved exactly as given.
		if (SystemGlobalSetting.isOnDemand()) {
			synchronized (lock) {
				// validate
				validatePersist(deployment);

				// persist to common database
				if (isNeedCommonDatabaseUpdating(deployment)) {
					// Runs before prePersist and super.persist because it sets the sari id that is
					// then saved with the deployment, and any failure throws before anything local
					// is written.
					persistToCommonDatabase(deployment);
				}

				// Runs before the save so the rebuilt property list is stored with the deployment.
				prePersist(deployment);
				// persist deployment
				super.persist(deployment);

				// Runs after the save so the new installations refer to an already persisted
				// deployment.
				postPersist(deployment);
			}
		} else {
			super.persist(deployment);
		}
	}

	/**
	 * Looks up deployments of the same extension name and vendor in the same common database and
	 * checks only the first one found; each transitional, failed or pending-uninstall status
	 * throws its own error code, while any other status or no match passes.
	 */
	private void validateUpgrade(ExtensionDeployment deployment) {
		TypedQuery<ExtensionDeployment> query = getEntityManager().createQuery(
				"select e from ExtensionDeployment e where e.commonDatabase = :commonDatabase and e.extension.name = :extensionName and e.extension.vendor = :extensionVendor",
				ExtensionDeployment.class);
		query.setParameter("commonDatabase", deployment.getCommonDatabase());
		query.setParameter("extensionName", deployment.getExtension().getName());
		query.setParameter("extensionVendor", deployment.getExtension().getVendor());
		List<ExtensionDeployment> deployments = query.getResultList();
		if (!deployments.isEmpty()) {
			ExtensionDeployment currentDeployment = deployments.get(0);
			ExtensionStatus status = extensionDeploymentService.getStatus(currentDeployment);
			if (status == ExtensionStatus.INSTALLING) {
				throw new ODataServiceException(9066);
			}
			if (status == ExtensionStatus.UPGRADING) {
				throw new ODataServiceException(9067);
			}
			if (status == ExtensionStatus.UNINSTALLING) {
				throw new ODataServiceException(9068);
			}
			if (status == ExtensionStatus.INSTALLATION_FAILED) {
				throw new ODataServiceException(9069);
			}
			if (status == ExtensionStatus.UPGRADE_FAILED) {
				throw new ODataServiceException(9070);
			}
			if (status == ExtensionStatus.UNINSTALLATION_FAILED) {
				throw new ODataServiceException(9071);
			}
			if (status == ExtensionStatus.TO_UNINSTALL) {
				throw new ODataServiceException(9072);
			}
		}
	}

	/**
	 * Rebuilds the deployment's property list from the extension's Deployment-layer properties, in
	 * the extension's order. A deployment property with a matching name keeps its value, but its
	 * configurable flag, description, valid values and back-reference are refreshed. An unmatched
	 * extension property becomes a new deployment property carrying the extension's value, and
	 * deployment properties without a matching Deployment-layer extension property are dropped.
	 * Example: extension A (Deployment) and B (other layer), deployment A=5 and C, gives just A=5.
	 */
	private void prePersist(ExtensionDeployment deployment) {

		// construct deployment properties.
		List<ExtensionProperty> extensionProperties = deployment.getExtension().getProperties();
		if (extensionProperties != null) {
			List<DeploymentProperty> deploymentProperties = deployment.getProperties();
			// Gives the inner loop an empty list to scan instead of null; the list is replaced at
			// the end anyway.
			if (deploymentProperties == null) {
				deploymentProperties = new ArrayList<DeploymentProperty>();
				deployment.setProperties(deploymentProperties);
			}

			List<DeploymentProperty> newProps = new ArrayList<DeploymentProperty>();
			for (ExtensionProperty prop : extensionProperties) {

				if (!StringUtils.equals(prop.getLayer(), "Deployment")) {
					continue;
				}

				// Names are compared exactly, and only the first deployment property with that
				// name is reused, so later duplicates are dropped.
				boolean flag = false;
				for (DeploymentProperty dp : deploymentProperties) {
					if (StringUtils.equals(prop.getName(), dp.getName())) {
						dp.setConfigurable(prop.getConfigurable());
						dp.setDeployment(deployment);
						dp.setDescription(prop.getDescription());
						dp.setValidValuesInfo(prop.getValidValuesInfo());
						newProps.add(dp);
						flag = true;
						break;
					}
				}
				if (!flag) {
					newProps.add(new DeploymentProperty(prop.getName(), prop.getValue(), prop.getConfigurable(),
							prop.getDescription(), prop.getValidValuesInfo(), deployment));
				}
			}

			deployment.setProperties(newProps);
		} else {
			// With no extension properties, any properties supplied on the deployment are
			// discarded.
			deployment.setProperties(null);
		}
	}

	/**
	 * Validate extension deployment.
	 */
	private void validatePersist(ExtensionDeployment deployment) {
		if (isExtensionDeploymentExist(deployment)) {
			throw new ODataServiceException(9057);
		}

		validateExtensionProperties(deployment);
		// TODO validate assignment
	}

	/**
	 * SCRIPT extensions get no installations. Built-in extensions get INSTALLED; otherwise
	 * TO_UPGRADE is used when the deployment itself is TO_UPGRADE. XAPP is then forced to
	 * INSTALLED, and in every other case the status is whatever the ExtensionInstallation
	 * constructor sets.
	 */
	private void postPersist(ExtensionDeployment deployment) {
		Extension extension = deployment.getExtension();
		if (extension.getExtensionType() != ExtensionType.SCRIPT) {
			boolean isUpgrading = ExtensionStatus.parse(deployment.getStatus()) == ExtensionStatus.TO_UPGRADE;
			List<ExtensionInstallation> installations = new ArrayList<ExtensionInstallation>();
			ExtensionInstallation installation;

			for (PresentationServer ps : getPresentationServers(deployment)) {
				// Servers without a client get no installation.
				if (ps.getClient() == null) {
					continue;
				}
				int clientBitness = ps.getClientBitness();
				String platform = deployment.getExtension().getPlatform();

				// Accepts UNKNOWN and ANY_CPU on any client, X86 only on 32-bit clients and X64
				// only on 64-bit clients; any other platform string is skipped. Example: platform
				// X64 with client bitness 32 fails every clause, so no installation is made.
				if (!platform.equalsIgnoreCase(ExtensionPlatform.UNKNOWN.getName())
						&& !platform.equalsIgnoreCase(ExtensionPlatform.ANY_CPU.getName())
						&& !(platform.equalsIgnoreCase(ExtensionPlatform.X86.getName()) && clientBitness == 32)
						&& !(platform.equalsIgnoreCase(ExtensionPlatform.X64.getName()) && clientBitness == 64)) {
					continue;
				}

				installation = new ExtensionInstallation(deployment, ps);

				// built-in extension is deployed to PS, deployment should make
				// it installed
				if (ExtensionManager.isBuiltInExtension(extension.getName(), extension.getVendor())) {
					installation.setStatus(ExtensionStatus.INSTALLED.VALUE);
				} else if (isUpgrading) {
					installation.setStatus(ExtensionStatus.TO_UPGRADE.VALUE);
				}

				// XAPP extension is deployed to PS, deployment should make it
				// installed
				if (extension.getExtensionType() == ExtensionType.XAPP) {
					// Placed after the built-in/upgrade branch so it overrides a TO_UPGRADE
					// status.
					installation.setStatus(ExtensionStatus.INSTALLED.VALUE);
				}
				getEntityManager().persist(installation);
				installations.add(installation);
			}

			// A web server on the same host as a presentation-server installation is attached to
			// that installation rather than getting its own; hostnames are compared exactly, and
			// only the first matching installation receives it.
			boolean found = false;
			for (B1WebServer ws : getB1WebServers(deployment)) {
				found = false;
				for (ExtensionInstallation ei : installations) {
					// attach the web server to the installation on the same host
					if ((null != ei.getPresentationServer()
							&& StringUtils.equals(ei.getPresentationServer().getLogicalMachine().getHostname(),
									ws.getLogicalMachine().getHostname()))) {
						ei.setB1WebServer(ws);
						getEntityManager().persist(ei);
						found = true;
						break;
					}
				}

				// Only unattached web servers with a client get a separate installation, filtered
				// by the same platform rule and given statuses by the same rules as presentation
				// servers.
				if (!found && ws.getClient() != null) {
					int clientBitness = ws.getClientBitness();
					String platform = deployment.getExtension().getPlatform();

					if (!platform.equalsIgnoreCase(ExtensionPlatform.UNKNOWN.getName())
							&& !platform.equalsIgnoreCase(ExtensionPlatform.ANY_CPU.getName())
							&& !(platform.equalsIgnoreCase(ExtensionPlatform.X86.getName()) && clientBitness == 32)
							&& !(platform.equalsIgnoreCase(ExtensionPlatform.X64.getName()) && clientBitness == 64)) {
						continue;
					}

					ExtensionInstallation ei = new ExtensionInstallation(deployment, ws);

					// built-in extension is deployed to Hub, deployment should
					// make it installed
					if (ExtensionManager.isBuiltInExtension(extension.getName(), extension.getVendor())) {
						ei.setStatus(ExtensionStatus.INSTALLED.VALUE);
					} else if (isUpgrading) {
						ei.setStatus(ExtensionStatus.TO_UPGRADE.VALUE);
					}

					// deployment should make it installed
					if (extension.getExtensionType() == ExtensionType.XAPP) {
						ei.setStatus(ExtensionStatus.INSTALLED.VALUE);
					}

					getEntityManager().persist(ei);
				}
			}
		}
	}

	/**
	 * Returns the presentation servers of the first SUnit bound to the deployment's common
	 * database, or an immutable empty list when there is none.
	 */
	public List<PresentationServer> getPresentationServers(ExtensionDeployment deployment) {
		TypedQuery<SUnit> query = getEntityManager().createQuery("select su from SUnit su where su.commonDB = :commonDB",
				SUnit.class);
		query.setParameter("commonDB", deployment.getCommonDatabase());
		List<SUnit> result = query.getResultList(); // There should be only 1
													// SUnit for a commondb.
		if (result.size() > 0) {
			SUnit su = result.get(0);
			return su.getPresentationServers();
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Same SUnit lookup as getPresentationServers, returning its web servers instead.
	 */
	public List<B1WebServer> getB1WebServers(ExtensionDeployment deployment) {
		TypedQuery<SUnit> query = getEntityManager().createQuery("select su from SUnit su where su.commonDB = :commonDB",
				SUnit.class);
		query.setParameter("commonDB", deployment.getCommonDatabase());
		List<SUnit> result = query.getResultList();
		if (0 < result.size()) {
			SUnit su = result.get(0);
			return su.getB1WebServers();
		} else {
			return Collections.emptyList();
		}

	}

	/**
	 * Mirrors the extension into the common database and stores that row's id on the deployment as
	 * its sari id. Rows with the same name and vendor but a blank version are removed. Every other
	 * such row counts as already deployed: it is overwritten from the extension when its signature
	 * differs, and its id becomes the sari id, so with several rows the last one in the result
	 * wins. A new row with the next id is inserted only when none counts.
	 */
	private void persistToCommonDatabase(ExtensionDeployment deployment) {
		synchronized (lock) {
			Extension deployingExtension = deployment.getExtension();
			EntityManager em = getEm(deployment);
			EntityTransaction tran = em.getTransaction();
			tran.begin();
			try {
				List<ExtensionInfo> modifiedEIs = new ArrayList<ExtensionInfo>();
				// The PESSIMISTIC_READ lock holds these rows until the transaction commits or
				// rolls back.
				List<ExtensionInfo> extensionsWithSameNameAndVendor = getExtensionInfoWithSameNameAndVendor(em,
						deployingExtension.getName(), deployingExtension.getVendor());
				boolean deployed = false;

				if (!extensionsWithSameNameAndVendor.isEmpty()) {
					List<ExtensionInfo> deletedExtensions = new ArrayList<ExtensionInfo>();
					// there could be more than one record with same name and
					// vendor but different version
					for (ExtensionInfo ei : extensionsWithSameNameAndVendor) {
						// updateDeletionToCommonDatabase clears the version, so blank-version rows
						// are what an earlier deletion left behind.
						if (StringUtils.isBlank(ei.getVersion())) {
							deletedExtensions.add(ei);
						} else {
							if (!ei.isSignatureEqual(deployingExtension)) {
								ei.mergeFrom(deployingExtension);
								ei.loadFiles();
								em.merge(ei);
								modifiedEIs.add(ei);
							}
							deployed = true;
							deployment.setSariId(ei.getId());
						}
					}

					// delete tombstone records
					for (ExtensionInfo exi : deletedExtensions) {
						em.remove(exi);
					}
				}

				// have not deployed this extension to this common database
				// yet.
				if (!deployed) {
					ExtensionInfo ext = new ExtensionInfo(deployingExtension);
					ext.loadFiles();
					Integer sariId = insert(em, ext);
					deployment.setSariId(sariId);
					modifiedEIs.add(ext);
				}
				logger.info("commiting transactions...");
				// Streams are closed only after a successful commit; on failure the catch blocks
				// skip this loop.
				tran.commit();

				logger.info("closing streams...");
				for (ExtensionInfo ei : modifiedEIs) {
					// close streams opened from original extension and not
					// closed when making JPA merge
					ei.closeStreams();
				}
			} catch (ODataServiceException ex) {
				// Rolls back and rethrows unchanged so the caller sees the original error code;
				// other exceptions are wrapped in a new ODataServiceException below.
				if (tran.isActive()) {
					tran.rollback();
				}
				logger.error(
						LogUtils.getCurMethod() + "Error while updating common database for common DB: "
								+ (deployment == null ? "" : deployment.getCommonDatabase().getName()) + "::",
						ex);
				throw ex;
			} catch (Exception e) {
				if (tran.isActive()) {
					tran.rollback();
				}
				logger.error(
						LogUtils.getCurMethod() + "Error while updating common database for common DB: "
								+ (deployment == null ? "" : deployment.getCommonDatabase().getName()) + "::",
						e);
				throw new ODataServiceException(e);
			} finally {
				// If the transaction is still active after the try and catches, it is rolled back
				// and error 9061 is thrown; in every path the entity manager is closed.
				if (tran.isActive()) {
					logger.info("updating common database timeout or transaction commit timeout.");
					tran.rollback();
					em.close();
					throw new ODataServiceException(9061);
				} else {
					em.close();
				}
			}
		}
	}

	/**
	 * Validate the extension properties in an extension deployment.
	 */
	private void validateExtensionProperties(ExtensionDeployment ext) {
		// A null or empty list passes; otherwise validityCheck decides, and any failure is
		// whatever that call throws.
		List<DeploymentProperty> extPropList = ext.getProperties();
		if (extPropList != null && extPropList.size() > 0) {
			for (DeploymentProperty prop : extPropList) {
				deploymentPropDao.validityCheck(prop, false);
			}
		}
	}

	/**
	 * The PESSIMISTIC_READ lock only takes effect inside the caller's open transaction on em.
	 */
	private List<ExtensionInfo> getExtensionInfoWithSameNameAndVendor(EntityManager em, String name, String vendor) {
		TypedQuery<ExtensionInfo> query = em.createQuery(
				"select e from ExtensionInfo e where e.name = :name and e.vendor = :vendor", ExtensionInfo.class);
		return query.setParameter("name", name).setParameter("vendor", vendor)
				.setLockMode(LockModeType.PESSIMISTIC_READ).getResultList();
	}

	/**
	 * Sets the id explicitly from getNextId before persisting and returns it so the caller can
	 * store it as the sari id.
	 */
	private Integer insert(EntityManager em, ExtensionInfo ext) {
		Integer nextId = getNextId(em);
		ext.setId(nextId);
		em.persist(ext);
		return nextId;
	}

	/**
	 * Takes the highest existing id under a PESSIMISTIC_READ lock and adds one; an empty table
	 * (null max) or a negative max gives 1. Example: ids 3 and 7 give 8.
	 */
	private Integer getNextId(EntityManager em) {
		TypedQuery<Integer> query = em.createQuery("select max(e.id) from ExtensionInfo e", Integer.class);
		Integer maxId = query.setLockMode(LockModeType.PESSIMISTIC_READ).getSingleResult();
		return (maxId == null) ? Integer.valueOf(1)
				: (maxId < 0) ? Integer.valueOf(1) : Integer.valueOf(maxId + 1);
	}

	/**
	 * Opens a new entity manager on the deployment's common database through its database server
	 * instance; the caller owns it and must close it.
	 */
	private EntityManager getEm(ExtensionDeployment deployment) {
		CommonDB commonDB = deployment.getCommonDatabase();
		String databaseName = commonDB.getName();
		String password = commonDB.getDbSvrInstance().getPassword();
		boolean isTrusted = commonDB.getDbSvrInstance().getIsTrustedConnection();
		return SBOEntityManagerFactory.createEntityManager(SBOEntityProfile.CommonEntityProfile,
				commonDB.getDbSvrInstance(), databaseName);
	}

	@Override
	public void delete(ExtensionDeployment deployment) {
		// The on-demand checks and cleanup run before the local delete, so a validation error
		// leaves the deployment in place; off demand the deployment is deleted without them.
		if (SystemGlobalSetting.isOnDemand()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Delete " + deployment.toString());
			}

			validateDeletion(deployment);

			// remove related installations first
			removeExtensionInstallation(deployment);

			// if need to clean common database
			if (isNeedCommonDatabaseUpdating(deployment)) {
				updateDeletionToCommonDatabase(deployment);
			}
		}
		super.delete(deployment);
	}

	/**
	 * Deletion needs an empty assignment collection and a non-built-in extension; each failed
	 * check throws its own error code.
	 */
	private void validateDeletion(ExtensionDeployment deployment) {
		if (!deployment.getAssignments().isEmpty()) {
			throw new ODataServiceException(9101);
		}
		Extension extension = deployment.getExtension();

		if (ExtensionManager.isBuiltInExtension(extension.getName(), extension.getVendor())) {
			throw new ODataServiceException(9040);
		}
	}

	/**
	 * A bulk JPQL delete bypasses cascades and does not update installation entities already
	 * loaded in the persistence context.
	 */
	private void removeExtensionInstallation(ExtensionDeployment deployment) {
		EntityManager em = getEntityManager();
		TypedQuery<ExtensionInstallation> query = em.createQuery(
				"delete from ExtensionInstallation ei where ei.extensionDeployment = :deployment",
				ExtensionInstallation.class);
		query.setParameter("deployment", deployment).executeUpdate();
	}

	/**
	 * Clears the version and both file streams of the common-database row, leaving the
	 * blank-version row that persistToCommonDatabase removes next time. Failures are logged and
	 * never rethrown, so delete goes on to remove the local deployment even when the common
	 * database is unreachable or the update fails.
	 */
	private void updateDeletionToCommonDatabase(ExtensionDeployment deployment) {
		EntityManager commonEntityManager = null;
		EntityTransaction tran = null;
		try {
			commonEntityManager = getEm(deployment);
			tran = commonEntityManager.getTransaction();
		} catch (Throwable th) {
			logger.error(LogUtils.getCurMethod() + "Error while connecting to common database for deployment: "
					+ (deployment == null ? "" : deployment.getCommonDatabase().getName()) + "::", th);
			if (commonEntityManager != null && commonEntityManager.isOpen()) {
				commonEntityManager.close();
			}
			return;
		}
		try {
			// The row is addressed by a composite key of sari id, extension name and namespace.
			ExtensionInfo.ExtensionInfoId addonId = new ExtensionInfo.ExtensionInfoId();
			addonId.setId(deployment.getSariId());
			addonId.setName(deployment.getExtension().getName());
			addonId.setNamespace(deployment.getExtension().getNamespace());
			tran.begin();
			ExtensionInfo ext = commonEntityManager.getReference(ExtensionInfo.class, addonId);
			if (ext != null) {
				ext.setVersion(null);
				ext.setInstallationPackageStream(null);
				ext.setInstallationParamsFileStream(null);

				commonEntityManager.merge(ext);
			}
			tran.commit();
		} catch (Exception e) {
			if (tran.isActive()) {
				tran.rollback();
			}
			logger.error(LogUtils.getCurMethod() + "Error while deleting in common database for deployment: "
					+ (deployment == null ? "" : deployment.getCommonDatabase().getName()) + "::", e);
		} finally {
			if (commonEntityManager != null && commonEntityManager.isOpen()) {
				commonEntityManager.close();
			}
		}
	}

	/**
	 * Shared by persist and delete so the same deployments are both mirrored into and blanked in
	 * the common database; any other extension type, or a version at or above the threshold, gives
	 * false.
	 */
	private boolean isNeedCommonDatabaseUpdating(ExtensionDeployment deployment) {
		// update only when it's add-on and common database version is below
		// 882.072.09
		Extension ext = deployment.getExtension();
		String version = deployment.getCommonDatabase().getVersion();
		if (ExtensionType.ADD_ON == ext.getExtensionType()
				&& VersionUtility.compareVersion(version, "882.072.09") < 0) {
			return true;
		}
		return false;

	}

	/**
	 * Matches by extension entity and common database and returns the first result, or null when
	 * none match.
	 */
	public ExtensionDeployment getExtensionDeployment(Extension ext, CommonDB commonDb) {
		TypedQuery<ExtensionDeployment> query = getEntityManager().createQuery(
				"select ed from ExtensionDeployment ed where ed.commonDatabase=:commonDb and ed.extension=:extension",
				ExtensionDeployment.class);
		query.setParameter("commonDb", commonDb);
		query.setParameter("extension", ext);
		List<ExtensionDeployment> eds = query.getResultList();
		if (eds.size() > 0) {
			return eds.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Matches by extension name and vendor rather than entity identity, so deployments of
	 * different extension entities sharing both come back; the list may be empty.
	 */
	public List<ExtensionDeployment> getExtensionDeployments(String extName, String vendor, CommonDB commonDb) {

		TypedQuery<ExtensionDeployment> query = em
				.createQuery(
						"select ed from ExtensionDeployment ed "
								+ "where ed.extension.vendor = :vendor and ed.extension.name = :name and ed.commonDatabase = :commonDatabase",
						ExtensionDeployment.class);
		query.setParameter("vendor", vendor);
		query.setParameter("name", extName);
		query.setParameter("commonDatabase", commonDb);

		return query.getResultList();
	}

	/**
	 * <p>
	 * Judge if a {@link ExtensionDeployment} instance is already exist.
	 * </p>
	 * 
	 * @param deployment
	 *            The object which being validated.
	 * @return true if {@code deployment} is exist, and false vice versa.
	 */
	public boolean isExtensionDeploymentExist(ExtensionDeployment deployment) {
		EntityManager em = getEntityManager();
		Query query = em.createQuery(
				"select ed from ExtensionDeployment ed where ed.extension.id = ?1 and ed.commonDatabase.id = ?2");
		// Any row with the same extension id and common database id means the deployment exists,
		// so both entities need ids.
		query.setParameter(1, deployment.getExtension().getId()).setParameter(2,
				deployment.getCommonDatabase().getId());
		return !query.getResultList().isEmpty();
	}

	public List<ExtensionInstallation> getInstallations(ExtensionDeployment deployment) {
		TypedQuery<ExtensionInstallation> query = em.createQuery(
				"select e from ExtensionInstallation e where e.extensionDeployment = :deployment",
				ExtensionInstallation.class);
		query.setParameter("deployment", deployment);
		// Wraps the result in a new ArrayList that callers can modify without touching the query's
		// own list.
		return new ArrayList<ExtensionInstallation>(query.getResultList());

	}
}
