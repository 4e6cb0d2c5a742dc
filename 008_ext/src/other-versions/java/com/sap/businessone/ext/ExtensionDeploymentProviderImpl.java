/*
 * Builds and saves an extension deployment for a common database. createExtensionDeployment copies
 * the extension's "Deployment"-layer properties as defaults and merges the request's properties
 * over them. Unless the extension is LIGHT_WEIGHT_MV, it then looks for an existing deployment of
 * the same vendor and name on that database, refuses if that one is assigned or in a busy or
 * failed state, and otherwise removes it and gives the new deployment an install or upgrade
 * status.
 */
package com.sap.businessone.ext;

import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.businesslogic.ExtensionDeploymentProvider;
import com.sap.businessone.sld.businesslogic.ExtensionDeploymentService;
import com.sap.businessone.sld.businessmodel.ExtensionDeploymentParam;
import com.sap.businessone.sld.businessmodel.Property;
import com.sap.businessone.sld.constants.ExtensionStatus;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.DeploymentProperty;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionProperty;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Component;

@Component
public class ExtensionDeploymentProviderImpl implements
		ExtensionDeploymentProvider {

	public void deploy(ExtensionDeployment deployment,
			List<ExtensionDeployment> deployments) {
	}

	public void validateDeployment(String extensionId, Integer commonDatabaseId) {
	}

	public void undeploy(ExtensionDeployment deployment) {
	}


	public ExtensionStatus getStatus(ExtensionDeployment deployment) {
		return null;
	}

	public void delete(ExtensionDeployment deployment) {
	}

	/**
	 * The extension and database are obtained with getReference, so a missing row shows up as an
	 * exception only when the reference is first read, not here.
	 */
	public ExtensionDeployment createExtensionDeployment(ExtensionDeploymentParam deployment) {

		ExtensionDeployment extDeployment = new ExtensionDeployment();

		EntityManager em = JPASession.currentEntityManager();

		Extension extension = em.getReference(Extension.class,
				Integer.parseInt(deployment.getExtensionId()));

		CommonDB commonDatabase = em.getReference(CommonDB.class,
				deployment.getCommonDatabaseId());

		extDeployment.setExtension(extension);
		extDeployment.setCommonDatabase(commonDatabase);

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

		// parameter values override defaults; unknown names are added as new properties
		if (null != deployment.getProperties()) {
			boolean mergeFlag = false;
			// Example: defaults x=1 with request x=4, y=7 give x=4 and a new y=7 that has no
			// description or configurable flag.
			for (Property prop : deployment.getProperties()) {
				mergeFlag = false;
				String propName = prop.getName();
				for (DeploymentProperty deployProp : deploymentProperties) {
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

		// A transaction already running is joined, but the commit at the end runs either way, so a
		// caller's open transaction is committed by this method.
		EntityTransaction tx = em.getTransaction();
		if (!tx.isActive()) {
			tx.begin();
		}
		
		// LIGHT_WEIGHT_MV extensions skip the replacement search and are persisted as they are,
		// without a status being set here.
		if(extDeployment.getExtension().getExtensionType() != ExtensionType.LIGHT_WEIGHT_MV){
		    // find an existing deployment of the same extension, remove it and mark the new one for install or upgrade
		    TypedQuery<ExtensionDeployment> query =
				em.createQuery(
					"select ed from ExtensionDeployment ed where ed.extension.vendor = :vendor and ed.extension.name = :name and ed.commonDatabase = :commonDatabase",
					ExtensionDeployment.class);
			
			Extension deployingExtension = extDeployment.getExtension();
						
			query.setParameter("vendor",deployingExtension.getVendor());
			query.setParameter("name",deployingExtension.getName());
			query.setParameter("commonDatabase", extDeployment.getCommonDatabase());
			// Matching on vendor and name rather than id finds a deployment of another version of
			// the same extension on this database.
			List<ExtensionDeployment> deployments = query.getResultList();
			
			if(!deployments.isEmpty()){
				// Only the first match is checked and replaced.
				ExtensionDeployment ed = deployments.get(0);
				if(!ed.getAssignments().isEmpty()){
					// Assignments on the old deployment block the replacement, since removing it
					// would leave them without a deployment.
					throw new ODataServiceException(9059,
							new Object[]{"Upgrade is not possible; extension is assigned to one or more companys"});
				}
				ExtensionDeploymentService  deploymentService = 
					WebContext.getBeanFactory().getBean(ExtensionDeploymentService.class);
				// Each in-progress or failed status below throws its own error code, which stops
				// the replacement before anything is removed.
				ExtensionStatus status = deploymentService.getStatus(ed);
				
				if(status == ExtensionStatus.INSTALLING){
					throw new ODataServiceException(9066);
				}
				if(status == ExtensionStatus.UPGRADING){
					throw new ODataServiceException(9067);
				}
				if(status ==  ExtensionStatus.UNINSTALLING){
					throw new ODataServiceException(9068);
				}
				
				if(status == ExtensionStatus.INSTALLATION_FAILED){
					throw new ODataServiceException(9069);
				}
				if(status == ExtensionStatus.UPGRADE_FAILED){
					throw new ODataServiceException(9070);
				}
				if(status ==  ExtensionStatus.UNINSTALLATION_FAILED){
					throw new ODataServiceException(9071);
				}
								
				// The old deployment is removed before the new one is persisted, and both take
				// effect at the same commit.
				em.remove(ed);
				
				// A deployment still waiting to install passes that status on; any other status
				// that got past the checks makes the new deployment an upgrade.
				if (status == ExtensionStatus.TO_INSTALL){
					extDeployment.setStatus(ExtensionStatus.TO_INSTALL.VALUE);
				}else{
					extDeployment.setStatus(ExtensionStatus.TO_UPGRADE.VALUE);
				}								
			}	
			// When no earlier deployment exists, the new one is persisted without a status being
			// set here.
			em.persist(extDeployment);
			if (!deployments.isEmpty()) {
			}
			
		}else{
			em.persist(extDeployment);
		}
		
		tx.commit();
		return extDeployment;

	}

}
