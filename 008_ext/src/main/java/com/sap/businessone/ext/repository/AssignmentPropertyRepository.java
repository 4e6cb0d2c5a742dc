/*
 * Finds assignment-level properties for ExtensionService, reaching the company database and the
 * extension through the property's assignment.
 */
package com.sap.businessone.ext.repository;

import com.sap.businessone.sld.model.AssignmentProperty;

import java.util.List;

import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

@Repository("AssignmentPropertyRepository")
public class AssignmentPropertyRepository extends RepositoryBase<AssignmentProperty> {
	public AssignmentPropertyRepository() {
		super(AssignmentProperty.class);
	}
	
	/**
	 * A property matches only when its assignment belongs to the named company database and to a
	 * deployment of the given extension. Both conditions are navigated as paths from
	 * ap.assignment.
	 */
	public AssignmentProperty getAssignmentProperty(int extensionId, String companyDBName, String propName) {
		TypedQuery<AssignmentProperty> query = this.entityManager().createQuery(
				"select ap from AssignmentProperty ap where ap.assignment.companyDatabase.name=:companyDBName and ap.assignment.extensionDeployment.extension.id = :extensionId and ap.name=:name", AssignmentProperty.class)
				.setParameter("companyDBName", companyDBName)
				.setParameter("extensionId", extensionId)
				.setParameter("name", propName);
				
		List<AssignmentProperty> result = query.getResultList();
		// If several rows match, the first of the unordered result list is returned. No match
		// gives null, which the caller turns into an error.
		if (result.size() > 0) {
			return result.get(0);
		} else {
			return null;
		}
	}
}
