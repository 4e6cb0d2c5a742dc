/*
 * Looks up and deletes ExtensionDeployment rows through the JPA entity manager inherited from
 * RepositoryBase, where a deployment pairs one extension with one common database.
 */
package com.sap.businessone.sld.repository;

import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionDeployment;

import java.util.List;

import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

@Repository("DeploymentRepository")
public class ExtensionDeploymentRepository extends
		RepositoryBase<ExtensionDeployment> {

	/**
	 * Delegates unchanged to RepositoryBase.delete, which removes the entity through the entity
	 * manager.
	 */
	@Override
	public void delete(ExtensionDeployment extensionDeployment) {
		super.delete(extensionDeployment);
	}

	public ExtensionDeployment findByExtensionAndCommonDatabase(
			Extension extension, CommonDB commonDatabase) {
		// Both parameters are bound as entities, so rows are matched on the referenced extension
		// and common database rather than on any name field.
		TypedQuery<ExtensionDeployment> query = entityManager()
				.createQuery(
						"select e from ExtensionDeployment e where e.extension = :extension "
								+ "and e.commonDatabase = :commonDatabase",
						ExtensionDeployment.class);
		query.setParameter("extension", extension).setParameter(
				"commonDatabase", commonDatabase);
		List<ExtensionDeployment> list = query.getResultList();
		// No match gives null. With several matches, whichever row the query yields first is
		// returned.
		return list.isEmpty() ? null : list.get(0);
	}
}
