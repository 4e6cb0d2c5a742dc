/*
 * Stores ExtensionDeployment entities and finds the one deployment that links a given extension to
 * a given common database.
 */
package com.sap.businessone.ext.repository;

import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionDeployment;

import java.util.List;

import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

@Repository("DeploymentRepository")
public class ExtensionDeploymentRepository extends
		RepositoryBase<ExtensionDeployment> {
	public ExtensionDeploymentRepository() {
		super(ExtensionDeployment.class);
	}
	
	public ExtensionDeployment findByExtensionAndCommonDatabase(Extension extension, CommonDB commonDatabase) {
		// The query compares the associations with the passed entity instances, which JPQL matches
		// by their identity, so both arguments should be persisted entities rather than ids.
		TypedQuery<ExtensionDeployment> query = this.entityManager().createQuery("select e from ExtensionDeployment e where e.extension = :extension and e.commonDatabase = :commonDatabase", ExtensionDeployment.class);
		query.setParameter("extension", extension).setParameter("commonDatabase", commonDatabase);
		
		List<ExtensionDeployment> list = query.getResultList();
		// No match returns null. If several deployments match, the first of the unordered list is
		// returned.
		return list.isEmpty() ? null : list.get(0);
	}
}
