/*
 * Looks up extension-level properties by extension id and name, limited to a single fixed layer
 * and with no company database scope.
 */
package com.sap.businessone.ext.repository;

import com.sap.businessone.sld.model.ExtensionProperty;

import java.util.List;

import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

@Repository("ExtensionPropertyRepository")
public class ExtensionPropertyRepository extends
		RepositoryBase<ExtensionProperty> {
	
	public ExtensionPropertyRepository() {
		super(ExtensionProperty.class);
	}
	
	/**
	 * The layer parameter is always the literal "Repository", so properties stored under any other
	 * layer value are never returned here, even with matching id and name.
	 */
	public ExtensionProperty getExtensionProperty(int extensionId, String propName) {
		TypedQuery<ExtensionProperty> query = this.entityManager().createQuery(
				"select ep from ExtensionProperty ep where ep.extension.id = :id and ep.layer=:layer and ep.name=:name", ExtensionProperty.class)
				.setParameter("id", extensionId)
				.setParameter("layer", "Repository")
				.setParameter("name", propName);
				
		List<ExtensionProperty> result = query.getResultList();
		// Returns the first match of the unordered list, or null when nothing matches.
		if (result.size() > 0) {
			return result.get(0);
		} else {
			return null;
		}
	}
}
