/*
 * Reads ExtensionInstallation rows that belong to one ExtensionDeployment, either as whole
 * entities or as their status strings parsed into ExtensionStatus values.
 */
package com.sap.businessone.sld.repository;

import com.sap.businessone.sld.constants.ExtensionStatus;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionInstallation;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

@Repository("InstallationRepository")
public class ExtensionInstallationRepository extends
		RepositoryBase<ExtensionInstallation> {

	/**
	 * Selects only the status column of the deployment's installations and maps each string
	 * through ExtensionStatus.parse, keeping query order; a deployment with no installations
	 * yields an empty list.
	 */
	public List<ExtensionStatus> getInstallationStatusesByExtensionDeployment(
			ExtensionDeployment extensionDeployment) {
		TypedQuery<String> query = entityManager()
				.createQuery(
						"select e.status from ExtensionInstallation e where e.extensionDeployment = :extensionDeployment",
						String.class);
		query.setParameter("extensionDeployment", extensionDeployment);

		List<String> statuses = query.getResultList();
		// Sized to the result count, since exactly one status is added per row.
		List<ExtensionStatus> statusList = new ArrayList<ExtensionStatus>(
				statuses.size());
		for (String statusString : statuses) {
			statusList.add(ExtensionStatus.parse(statusString));
		}
		return statusList;
	}

	/**
	 * Applies the same deployment filter as the status query but returns the full installation
	 * entities.
	 */
	public List<ExtensionInstallation> findByDeployment(
			ExtensionDeployment extensionDeployment) {
		TypedQuery<ExtensionInstallation> query = entityManager()
				.createQuery(
						"select e from ExtensionInstallation e where e.extensionDeployment = :extensionDeployment",
						ExtensionInstallation.class);
		query.setParameter("extensionDeployment", extensionDeployment);

		return query.getResultList();
	}
}
