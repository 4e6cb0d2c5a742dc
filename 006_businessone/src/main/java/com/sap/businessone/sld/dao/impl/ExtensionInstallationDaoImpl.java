/*
 * Saves installation changes under guarded status transitions and removes a deployment once all
 * its installations are uninstalled. For entity proxies that carry the previous entity, merge
 * rejects moves out of the uninstall states, and entry into an active or finished uninstall that
 * skips a pending one. After the merge, an UNINSTALLED installation whose siblings are all
 * UNINSTALLED deletes its deployment, unless the deployment has assignments or a built-in
 * extension. delete uses the same sibling check but removes the deployment only when the removed
 * installation's server has a hosting unit.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.jpa.EntityProxy;
import com.sap.businessone.sld.businesslogic.ExtensionManager;
import com.sap.businessone.sld.constants.ExtensionStatus;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionInstallation;
import com.sap.odataframework.dao.GenericDAOImpl;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.TypedQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("ExtensionInstallationDAO")
public class ExtensionInstallationDaoImpl extends GenericDAOImpl<ExtensionInstallation> {

	/**
	 * Deployment removal goes through this DAO's delete, so its on-demand validation and cleanup
	 * apply.
	 */
	@Autowired
	private ExtensionDeploymentDaoImpl deploymentDao;

	@Override
	public void persist(ExtensionInstallation instance) {
		super.persist(instance);
	}

	@Override
	public ExtensionInstallation merge(ExtensionInstallation installation) {
		// Only proxies expose the previous entity, so plain instances are merged without the
		// transition check.
		if (installation instanceof EntityProxy) {
			ExtensionInstallation originalInstallation = (ExtensionInstallation) ((EntityProxy) installation)
					.getOldEntity();
			ExtensionStatus originalStatus = ExtensionStatus.parse(originalInstallation.getStatus());
			ExtensionStatus currentStatus = ExtensionStatus.parse(installation.getStatus());

			// Once in TO_UNINSTALL, UNINSTALLING or UNINSTALLED, a status may only move among
			// those and UNINSTALLATION_FAILED, and UNINSTALLING, UNINSTALLED or
			// UNINSTALLATION_FAILED can only be entered from TO_UNINSTALL or UNINSTALLING.
			// Examples: INSTALLED to UNINSTALLING is rejected, TO_UNINSTALL to UNINSTALLING
			// passes, UNINSTALLED to INSTALLED is rejected.
			if (((originalStatus == ExtensionStatus.TO_UNINSTALL || originalStatus == ExtensionStatus.UNINSTALLING || originalStatus == ExtensionStatus.UNINSTALLED)
					&& (currentStatus != ExtensionStatus.TO_UNINSTALL && currentStatus != ExtensionStatus.UNINSTALLING
							&& currentStatus != ExtensionStatus.UNINSTALLED && currentStatus != ExtensionStatus.UNINSTALLATION_FAILED))
					|| ((originalStatus != ExtensionStatus.TO_UNINSTALL && originalStatus != ExtensionStatus.UNINSTALLING) && (currentStatus == ExtensionStatus.UNINSTALLING
							|| currentStatus == ExtensionStatus.UNINSTALLED || currentStatus == ExtensionStatus.UNINSTALLATION_FAILED))) {
				throw new ODataServiceException(9073,
						new Object[] { installation.getStatus() });
			}
		}

		ExtensionInstallation returnValue = super.merge(installation);
		ExtensionDeployment deployment = installation.getExtensionDeployment();
		// Checked after the merge, so the new status is already in the persistence context when
		// the sibling query runs.
		if (ExtensionStatus.UNINSTALLED.VALUE.equals(installation.getStatus())) {
			if (isUninstalled(deployment, installation)) {
				Extension extension = deployment.getExtension();

				if (deployment.getAssignments().isEmpty()
						&& !ExtensionManager.isBuiltInExtension(extension.getName(), extension.getVendor())) {
					deploymentDao.delete(installation.getExtensionDeployment());
				}
			}
		}

		return returnValue;
	}

	@Override
	public void delete(ExtensionInstallation instance) {
		super.delete(instance);

		ExtensionDeployment deployment = instance.getExtensionDeployment();

		// no more installations
		if (isUninstalled(deployment, instance)) {
			// The deployment is removed only when the deleted installation's presentation server
			// or web server has a hosting unit; otherwise it stays even with no active
			// installations left.
			if ((null != instance.getPresentationServer() && instance.getPresentationServer().getHostingUnit() != null)
					|| (null != instance.getB1WebServer() && instance.getB1WebServer().getHostingUnit() != null)) {
				deploymentDao.delete(instance.getExtensionDeployment());
			}
		}
	}

	/*
	 * true if every other installation of the deployment is 'UNINSTALLED'
	 */
	public boolean isUninstalled(ExtensionDeployment deployment, ExtensionInstallation currentInstallation) {
		// Excludes the given installation and locks the others with PESSIMISTIC_READ; an empty
		// result, including a deployment with no other installations, gives true.
		EntityManager em = getEntityManager();
		TypedQuery<ExtensionInstallation> query = em
				.createQuery(
						"select e from ExtensionInstallation e where e.extensionDeployment = :deployment and e <> :currentInstallation and e.status <> :status",
						ExtensionInstallation.class);
		query.setParameter("deployment", deployment);
		query.setParameter("currentInstallation", currentInstallation);
		query.setParameter("status", ExtensionStatus.UNINSTALLED.VALUE).setLockMode(LockModeType.PESSIMISTIC_READ);
		return query.getResultList().size() == 0;
	}
}
