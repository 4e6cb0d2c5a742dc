/*
 * Creates extension deployments for a company database. createExtensionDeployment builds a
 * deployment from extension and database references, copies the extension's Deployment-layer
 * properties and merges in caller-supplied values. It then either persists the deployment directly
 * or first replaces an existing deployment of the same vendor and name, refusing while that one is
 * assigned or in an in-progress or failed state. The other provider methods have empty bodies or
 * return null.
 */
package com.sap.businessone.sld.ext;

import com.sap.businessone.ext.businesslogic.ExtensionDeploymentProvider;
import com.sap.businessone.ext.businesslogic.ExtensionItemDeploymentProvider;
import com.sap.businessone.ext.businessmodel.ExtensionDeploymentParam;
import com.sap.businessone.sld.businessmodel.Property;
import com.sap.businessone.ext.dao.ExtensionStatus;
import com.sap.businessone.ext.repository.ExtensionDataRepository;
import com.sap.businessone.ext.service.ExtensionDeploymentService;
import com.sap.businessone.extension.ExtensionType;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExtensionDeploymentProviderImpl implements ExtensionDeploymentProvider {

	@Autowired
	private ExtensionDataRepository extensionRepository;

	private List<ExtensionItemDeploymentProvider> itemDeploymentProviders;

	@Override
	public void undeploy(ExtensionDeployment deployment) {
	}

	@Override
	public ExtensionStatus getStatus(ExtensionDeployment deployment) {
		return null;
	}

	@Override
	public void delete(ExtensionDeployment deployment) {
	}

	@Override
	public void validateDeployment(Integer extensionId, Integer commonDatabaseId) {
	}

	@Override
	public ExtensionDeployment createExtensionDeployment(ExtensionDeploymentParam deployment) {
		ExtensionDeployment extDeployment = new ExtensionDeployment();
		EntityManager em = JPASession.currentEntityManager();

		// getReference returns a lazy reference without running a query; the extension is loaded
		// when its properties are read below, so a missing id surfaces there rather than here.
		Extension extension = em.getReference(Extension.class, deployment.getExtensionId());
		CommonDB commonDatabase = em.getReference(CommonDB.class, deployment.getCommonDatabaseId());
		extDeployment.setExtension(extension);
		extDeployment.setCommonDatabase(commonDatabase);

		List<DeploymentProperty> deploymentProperties = new ArrayList<DeploymentProperty>();

		for (ExtensionProperty extProp : extension.getProperties()) {
			// Only properties whose layer is exactly Deployment are copied as defaults.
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

		// Passed-in values override defaults with the same name; unknown names are added
		if (null != deployment.getProperties()) {
			boolean mergeFlag = false;
			for (Property prop : deployment.getProperties()) {
				// Cleared for each passed-in property; names appended by earlier iterations are
				// also searched, so a repeated unknown name ends up as one property holding its
				// last value.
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
					// Appended properties carry only deployment, name and value; description,
					// configurable flag and valid-values info stay unset.
					DeploymentProperty dp = new DeploymentProperty();
					dp.setDeployment(extDeployment);
					dp.setName(propName);
					dp.setValue(prop.getValue());
					deploymentProperties.add(dp);
				}
			}
		}

		extDeployment.setProperties(deploymentProperties);

		EntityTransaction tx = em.getTransaction();
		// A transaction is begun only when none is active, yet the commit at the end of the method
		// runs in both cases.
		if (!tx.isActive()) {
			tx.begin();
		}
		// Extensions of type LIGHT_WEIGHT_MV skip the lookup below and are persisted as an
		// additional deployment.
		if(extDeployment.getExtension().getExtensionType()!=ExtensionType.LIGHT_WEIGHT_MV){
			// An existing deployment of the same extension in this company database is replaced
			TypedQuery<ExtensionDeployment> query = em.createQuery("select ed from ExtensionDeployment ed where ed.extension.vendor = :vendor and ed.extension.name = :name" +
					" and ed.commonDatabase = :commonDatabase", ExtensionDeployment.class);
			Extension deployingExtension =  extDeployment.getExtension();
			query.setParameter("vendor", deployingExtension.getVendor());
			query.setParameter("name", deployingExtension.getName());
			query.setParameter("commonDatabase", extDeployment.getCommonDatabase());
			List<ExtensionDeployment> deployments = query.getResultList();
			if (!deployments.isEmpty()) {
				// Only the first matching deployment is checked and replaced.
				ExtensionDeployment ed = deployments.get(0);
				if (!ed.getAssignments().isEmpty()) {
					throw new ODataServiceException(9059, "Upgrade is not possible; extension is assigned to one or more companys");
				}
				
				ExtensionDeploymentService deploymentService = WebContext.getBeanFactory().getBean(ExtensionDeploymentService.class);
				// The status comes from the deployment service bean, not from this provider's
				// getStatus, which returns null; each in-progress or failed status below throws
				// its own error code.
				ExtensionStatus status = deploymentService.getStatus(ed);
				if(status == ExtensionStatus.INSTALLING) {
					throw new ODataServiceException(9066);
				}
				if(status == ExtensionStatus.UPGRADING) {
					throw new ODataServiceException(9067);
				}
				if(status == ExtensionStatus.UNINSTALLING) {
					throw new ODataServiceException(9068);
				}
				if(status == ExtensionStatus.INSTALLATION_FAILED) {
					throw new ODataServiceException(9069);
				}
				if(status == ExtensionStatus.UPGRADE_FAILED ) {
					throw new ODataServiceException(9070);
				}
				if(status == ExtensionStatus.UNINSTALLATION_FAILED) {
					throw new ODataServiceException(9071);
				}
				// Reached only for statuses not rejected above; the old deployment is removed in
				// the same transaction that persists its replacement.
				em.remove(ed);
				// A replaced deployment still waiting to install keeps TO_INSTALL; any other
				// accepted status, including null, marks the new one TO_UPGRADE.
				if(status == ExtensionStatus.TO_INSTALL) {
					extDeployment.setStatus(ExtensionStatus.TO_INSTALL.VALUE);
				} else {
					extDeployment.setStatus(ExtensionStatus.TO_UPGRADE.VALUE);
				}
			}			
			// When no earlier deployment exists, no status is set here, so the new deployment
			// keeps whatever status the entity starts with.
			em.persist(extDeployment);
			if (!deployments.isEmpty()) {
			}
		} else {
			em.persist(extDeployment);
		}
		tx.commit();
		return extDeployment;
	}

	@Override
	public void deploy(ExtensionDeployment deployment, List<ExtensionDeployment> deployments) {
	}

}
