/*
 * Manages extension deployments on common databases. It offers an OData-bound Undeploy operation,
 * a status computed from installation rows, and a query interceptor that fills in that status. It
 * also creates deployment records, merging their properties and replacing an earlier deployment of
 * the same extension, and it removes installations per common database. Repositories are injected
 * or passed in, and creation works in the current JPA session's EntityManager. Undeploy may also
 * clear extension data inside the common database through a separately opened EntityManager.
 */
package com.sap.businessone.sld.businesslogic;

import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.extension.entity.ExtensionInfo;
import com.sap.businessone.odata4j.annotation.QueryInterceptor;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sbo.entitymanager.SBOEntityManagerFactory;
import com.sap.businessone.sbo.entitymanager.SBOEntityProfile;
import com.sap.businessone.sld.businessmodel.ExtensionDeploymentParam;
import com.sap.businessone.sld.businessmodel.Property;
import com.sap.businessone.sld.constants.ExtensionStatus;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.DeploymentProperty;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionInstallation;
import com.sap.businessone.sld.model.ExtensionProperty;
import com.sap.businessone.sld.repository.ExtensionDeploymentRepository;
import com.sap.businessone.sld.repository.ExtensionInstallationRepository;
import com.sap.businessone.sld.utils.AssertUtils;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.VersionUtility;
import com.sap.businessone.sld.xapp.XAppService;
import com.sap.businessone.sld.xapp.XAppServiceImpl;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;

import org.core4j.Predicate1;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Registered as the bean named DeploymentService. createExtensionDeployment fetches this bean
 * again by type to read statuses.
 */
@Service("DeploymentService")
public class ExtensionDeploymentService {

	@Autowired
	private ExtensionInstallationRepository installationRepository;
	@Autowired
	private ExtensionDeploymentRepository deploymentRepository;
	/**
	 * Built directly rather than injected, so both constructors leave it as a fresh
	 * XAppServiceImpl.
	 */
	private XAppService xappService = new XAppServiceImpl();

	private static final Logger logger = LoggerFactory.getLogger(ExtensionDeploymentService.class);
	
	/**
	 * Used by Spring, which then fills the two repositories through field injection.
	 */
	public ExtensionDeploymentService() {
	}

	public ExtensionDeploymentService(
			ExtensionInstallationRepository installationRepository,
			ExtensionDeploymentRepository deploymentRepository) {
			this.installationRepository = installationRepository;
			this.deploymentRepository = deploymentRepository;
	}

	/**
	 * Reads the status of every installation of this deployment and folds them into one value with
	 * ExtensionStatus.combine.
	 */
	public ExtensionStatus getStatus(ExtensionDeployment deployment) {
		List<ExtensionStatus> statuses = installationRepository.getInstallationStatusesByExtensionDeployment(deployment);
		return ExtensionStatus.combine(statuses);
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "Undeploy", parameters = "deployment", isBindable = true, isSideEffecting = true)
	public void undeploy(ExtensionDeployment deployment) {
		AssertUtils.notNull(deployment);
		AssertUtils.notNull(deployment.getId());
		validateUndeployment(deployment);

		Extension extension = deployment.getExtension();
		List<ExtensionInstallation> installations = installationRepository.findByDeployment(deployment);
		if (installations != null && !installations.isEmpty()) {
			if (isLightWeight(extension)) {
				boolean allUninstalled = true;
				for (ExtensionInstallation installation : installations) {
					ExtensionStatus status = ExtensionStatus.parse(installation.getStatus());
					// Already uninstalled entries are left unchanged and do not block the deletion
					// below.
					if (status == ExtensionStatus.UNINSTALLED) {
						continue;
					}
	
					if (status == ExtensionStatus.TO_INSTALL
							|| status == ExtensionStatus.INSTALLATION_FAILED
							|| status == ExtensionStatus.TO_UPGRADE
							|| status == ExtensionStatus.UPGRADE_FAILED
							|| status == ExtensionStatus.FAILED
							|| status == ExtensionStatus.TO_UNINSTALL
							|| status == ExtensionStatus.UNINSTALLING) {
						installation.setStatus(ExtensionStatus.UNINSTALLED.VALUE);
					} else {
						allUninstalled = false;
						installation.setStatus(ExtensionStatus.TO_UNINSTALL.VALUE);
					}
					// Each examined installation is saved immediately, so the status changes
					// persist even when the method returns early below.
					installationRepository.update(installation);
				}
	
				// Returning here keeps the deployment and all its installation rows; only their
				// statuses were updated.
				if(!allUninstalled) {
					return;
				}
			}
	
			// Other extension types skip the status pass and have their installations deleted
			// straight away.
			for (ExtensionInstallation installation : installations) {
				installationRepository.delete(installation);
			}
	
			// for common databases older than 882.072.09, the extension info
			// in the common database is cleared before the deployment is deleted
			if (isNeedCommonDatabaseUpdating(deployment)) {
				updateDeletionToCommonDatabase(deployment);
			}
		}
		// Runs whether or not installations existed. The XApp service is told before the
		// deployment row is removed.
		xappService.onExtensionUnDeployed(extension, deployment);
		deploymentRepository.delete(deployment);
	}

	@SuppressWarnings("deprecation")
	private static boolean isNeedCommonDatabaseUpdating(ExtensionDeployment deployment) {
		Extension ext = deployment.getExtension();
		String version = deployment.getCommonDatabase().getVersion();
		if (ExtensionType.ADD_ON == ext.getExtensionType()
				&& VersionUtility.compareVersion(version, "882.072.09") < 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Opens a new EntityManager on the deployment's common database, using its server instance and
	 * name. The caller must close it.
	 */
	private static EntityManager getEm(ExtensionDeployment deployment) {
		CommonDB commonDB = deployment.getCommonDatabase();
		String databaseName = commonDB.getName();
		return SBOEntityManagerFactory.createEntityManager(
				SBOEntityProfile.CommonEntityProfile,
				commonDB.getDbSvrInstance(), databaseName);
	}

	/**
	 * Failures are logged and never thrown, so undeploy continues even when the common database
	 * cannot be reached or updated.
	 */
	private static void updateDeletionToCommonDatabase(
			ExtensionDeployment deployment) {
		EntityManager commonEntityManager = null;
		EntityTransaction tran = null;
		// A connection failure returns early, after closing the EntityManager if it had been
		// opened.
		try {
			commonEntityManager = getEm(deployment);
			tran = commonEntityManager.getTransaction();
		} catch (Throwable th) {
			logger.error(LogUtils.getCurMethod() + "Error while connecting to common database::", th);
			if(commonEntityManager != null)
			{
				if (commonEntityManager.isOpen()) {
					commonEntityManager.close();
				}
			}
			return;
		}
		
		try {
			// The record is located by a composite key built from the SARI id and the extension's
			// name and namespace.
			ExtensionInfo.ExtensionInfoId addonId = new ExtensionInfo.ExtensionInfoId();
			addonId.setId(deployment.getSariId());
			addonId.setName(deployment.getExtension().getName());
			addonId.setNamespace(deployment.getExtension().getNamespace());

			tran.begin();

			// JPA may return an unloaded proxy here, so a missing row can surface as an exception
			// on the setters below. The catch block rolls back and logs that exception.
			ExtensionInfo ext = commonEntityManager.getReference(
					ExtensionInfo.class, addonId);
			if (ext != null) {
				// The row is kept, but its version and both package streams are cleared.
				ext.setVersion(null);
				ext.setInstallationPackageStream(null);
				ext.setInstallationParamsFileStream(null);
				commonEntityManager.merge(ext);
			}

			tran.commit();
		} catch (Exception e) {
			// Rolls back only if the transaction is still active, because a failed commit may
			// already have ended it.
			if (tran.isActive()) {
				tran.rollback();
			}
			logger.error(LogUtils.getCurMethod() + "Error while doing deletion in common database::", e);
		} finally{
			if (commonEntityManager != null && commonEntityManager.isOpen()) {
				commonEntityManager.close();
			}
		}
	}

	/**
	 * Rejects with 9101 when any assignment exists, and with 9040 for a built-in extension
	 * identified by name and vendor.
	 */
	private void validateUndeployment(ExtensionDeployment deployment) {
		List<ExtensionAssignment> assignments = deployment.getAssignments();
		if (assignments != null && !assignments.isEmpty()) {
			throw new ODataServiceException(9101);
		}

		Extension extension = deployment.getExtension();
		if (ExtensionManager.isBuiltInExtension(extension.getName(), extension.getVendor())) {
			throw new ODataServiceException(9040);
		}
	}
	
	@QueryInterceptor(ExtensionDeployment.class)
	public Predicate1<ExtensionDeployment> filterExtensionDeployment() {
		return new Predicate1<ExtensionDeployment>() {
			@Override
			public boolean apply(ExtensionDeployment input) {
			    input.setStatus(ExtensionDeploymentService.this.getStatus(input).VALUE);
				return true;
			}
		};
	}

	/**
	 * These four extension types count as light-weight for undeploy's status handling.
	 */
	private boolean isLightWeight(Extension extension) {
		ExtensionType type = extension.getExtensionType();
		return type == ExtensionType.LIGHT_WEIGHT || type == ExtensionType.LIGHT_WEIGHT_MV 
				|| type == ExtensionType.XAPP || type == ExtensionType.LIGHT_WEIGHT_XAPP;
	}

	/**
	 * Removes only the installations of each deployment in the database; the deployment rows
	 * themselves stay. A null list does nothing.
	 */
	public void deleteByCommonDatabase(CommonDB commonDatabase) {
	    List<ExtensionDeployment> deployments = commonDatabase.getExtensionDeployments();
	    if (deployments != null) {
	        for (ExtensionDeployment deployment : deployments) {
	            delete(deployment);
	        }	        
	    }
	}

	private void delete(ExtensionDeployment deployment) {
	    List<ExtensionInstallation> installations = installationRepository.findByDeployment(deployment);
		if (installations != null) {
			for (ExtensionInstallation installation : installations) {
				installationRepository.delete(installation);
			}			
		}		
	}
	
	/**
	 * Starts from the extension's properties in the Deployment layer, then applies request
	 * properties. A request property with a matching name overrides that value, and any other is
	 * appended with only a name and value. Example: extension A=1, B=2 plus request B=5, C=7 gives
	 * A=1, B=5, C=7, where C has no description or valid-values info.
	 */
	public ExtensionDeployment createExtensionDeployment(ExtensionDeploymentParam deployment) {
		ExtensionDeployment extDeployment = new ExtensionDeployment();
		EntityManager em = JPASession.currentEntityManager();
		// The extension id arrives as a string; a non-numeric value throws NumberFormatException
		// here.
		Extension extension = em.getReference(Extension.class,
				Integer.parseInt(deployment.getExtensionId()));
		CommonDB commonDatabase = em.getReference(CommonDB.class,
				deployment.getCommonDatabaseId());
		extDeployment.setExtension(extension);
		extDeployment.setCommonDatabase(commonDatabase);
		// get extension properties
		List<DeploymentProperty> deploymentProperties = new ArrayList<DeploymentProperty>();
		for (ExtensionProperty extProp : extension.getProperties()) {
			if (!"Deployment".equals(extProp.getLayer())) {
				continue;
			}

			DeploymentProperty dp = new DeploymentProperty();
			dp.setDeployment(extDeployment);
			dp.setName(extProp.getName());
			dp.setValue(extProp.getValue());
			dp.setDescription(extProp.getDescription());
			dp.setConfigurable(extProp.getConfigurable());
			dp.setValidValuesInfo(extProp.getValidValuesInfo());
			deploymentProperties.add(dp);
		}

		if (null != deployment.getProperties()) {
			boolean mergeFlag = false;
			for (Property prop : deployment.getProperties()) {
				mergeFlag = false;
				String propName = prop.getName();
				for (DeploymentProperty deployProp : deploymentProperties) {
					// Only the first property with the same name is overwritten, because the loop
					// breaks on the first match.
					if (deployProp.getName().equals(propName)) {
						deployProp.setValue(prop.getValue());
						mergeFlag = true;
						break;
					}
				}

				if (!mergeFlag) {
					DeploymentProperty dp = new DeploymentProperty();
					dp.setDeployment(extDeployment);
					dp.setName(propName);
					dp.setValue(prop.getValue());
					deploymentProperties.add(dp);
				}
			}
		}
		extDeployment.setProperties(deploymentProperties);
		// Reuses the session's transaction, beginning it only if it is inactive, and commits it at
		// the end either way.
		EntityTransaction tx = em.getTransaction();
		if (!tx.isActive()){
			tx.begin();
		}
		
		// LIGHT_WEIGHT_MV deployments skip the lookup below and are persisted directly, so
		// existing deployments of the same extension remain.
		if (extDeployment.getExtension().getExtensionType() != ExtensionType.LIGHT_WEIGHT_MV) {
			// Finds deployments of any extension with the same vendor and name on the same common
			// database, regardless of version.
			TypedQuery<ExtensionDeployment> query = em
					.createQuery(
							"select ed from ExtensionDeployment ed where ed.extension.vendor = :vendor and ed.extension.name = :name and ed.commonDatabase = :commonDatabase",
							ExtensionDeployment.class);
			Extension deployingExtension = extDeployment.getExtension();
			query.setParameter("vendor", deployingExtension.getVendor());
			query.setParameter("name", deployingExtension.getName());
			query.setParameter("commonDatabase",
					extDeployment.getCommonDatabase());

			List<ExtensionDeployment> deployments = query.getResultList();
			if (!deployments.isEmpty()) {

				
				// Only the first match is checked and replaced.
				ExtensionDeployment ed = deployments.get(0);
				if (!ed.getAssignments().isEmpty()) {
				throw new ODataServiceException(9059, new Object[] { "Upgrade is not possible; extension is assigned to one or more companys" });
				}

				// The status is read through the Spring bean fetched from WebContext rather than
				// through this instance.
				ExtensionDeploymentService deploymentService = WebContext
						.getBeanFactory().getBean(
								ExtensionDeploymentService.class);
				ExtensionStatus status = deploymentService.getStatus(ed);
				// The six in-progress or failed statuses each reject the upgrade with their own
				// code, 9066 to 9071.
				if (status == ExtensionStatus.INSTALLING) {
					throw new ODataServiceException(9066);
				} else if (status == ExtensionStatus.UPGRADING) {
					throw new ODataServiceException(9067);
				} else if (status == ExtensionStatus.UNINSTALLING) {
					throw new ODataServiceException(9068);
				} else if (status == ExtensionStatus.INSTALLATION_FAILED) {
					throw new ODataServiceException(9069);
				} else if (status == ExtensionStatus.UPGRADE_FAILED) {
					throw new ODataServiceException(9070);
				} else if (status == ExtensionStatus.UNINSTALLATION_FAILED) {
					throw new ODataServiceException(9071);
				}
				// The old deployment is removed in the same transaction before the new one is
				// persisted.
				em.remove(ed);

				
				// A deployment still waiting to install stays TO_INSTALL; any other status that
				// reaches here marks the new record TO_UPGRADE.
				if (status == ExtensionStatus.TO_INSTALL) {
					extDeployment.setStatus(ExtensionStatus.TO_INSTALL.VALUE);
				} else {
					extDeployment.setStatus(ExtensionStatus.TO_UPGRADE.VALUE);
				}
			}

			em.persist(extDeployment);
			
			if(!deployments.isEmpty()) {
			}
			
		} else {
			em.persist(extDeployment);
		}
		tx.commit();
		return extDeployment;
	}
	
	/**
	 * Delegates to the ExtensionManager bean; both ids must be non-null because they are unboxed.
	 */
	public void validateDeployment(Integer extensionId, Integer commonDatabaseId) {
		ExtensionManager extensionManager = WebContext.getBeanFactory()
				.getBean(ExtensionManager.class);

		extensionManager.validateDeployment(extensionId.intValue(), commonDatabaseId.intValue());
	}
}
