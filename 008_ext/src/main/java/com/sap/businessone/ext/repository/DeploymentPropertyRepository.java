/*
 * Finds deployment-level properties for ExtensionService by way of the extension assignments that
 * use each deployment.
 */
package com.sap.businessone.ext.repository;

import com.sap.businessone.sld.model.DeploymentProperty;

import java.util.List;

import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

@Repository("DeploymentPropertyRepository")
public class DeploymentPropertyRepository extends RepositoryBase<DeploymentProperty> {
	public DeploymentPropertyRepository() {
		super(DeploymentProperty.class);
	}
	
	/**
	 * Joins every DeploymentProperty with every ExtensionAssignment and keeps the pairs where the
	 * assignment points at the property's deployment and matches the company database name and
	 * extension id. A property therefore counts only if such an assignment exists.
	 */
	public DeploymentProperty getDeploymentProperty(int extensionId, String companyDBName, String propName) {
		TypedQuery<DeploymentProperty> query = this.entityManager().createQuery(
				"select dp from DeploymentProperty dp, ExtensionAssignment ea where dp.name=:name and ea.companyDatabase.name = :companyDBName and " +
				"ea.extensionDeployment.extension.id=:id and dp.deployment=ea.extensionDeployment", DeploymentProperty.class)
				.setParameter("companyDBName", companyDBName)
				.setParameter("name", propName)
				.setParameter("id", extensionId);
				
		List<DeploymentProperty> result = query.getResultList();
		// Several matching pairs can yield the same property; the first row is returned, and no
		// row gives null.
		if (result.size() > 0) {
			return result.get(0);
		} else {
			return null;
		}
	}
}
