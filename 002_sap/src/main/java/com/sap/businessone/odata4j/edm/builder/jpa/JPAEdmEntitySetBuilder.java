/*
 * Creates one entity set per entity type info of the service. Each set is named by the info's
 * entity-set name and bound to the entity-type builder whose name equals the info's name. If any
 * entity type has no builder, the build fails with IllegalArgumentException.
 */
package com.sap.businessone.odata4j.edm.builder.jpa;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.businessone.odata4j.edm.EdmEntityType;
import com.sap.businessone.odata4j.edm.builder.EdmEntitySetBuilder;

import java.util.ArrayList;
import java.util.List;

public class JPAEdmEntitySetBuilder implements EdmEntitySetBuilder {

	private List<EdmEntityType.Builder> eets;

	public JPAEdmEntitySetBuilder(List<EdmEntityType.Builder> eets) {
		this.eets = eets;
	}

	@Override
	public List<EdmEntitySet.Builder> build(ODataService oDataService) {
		List<EdmEntitySet.Builder> entitySets = new ArrayList<EdmEntitySet.Builder>();
		for (EntityTypeInfo eti : oDataService.getEntityTypeInfos()) {
			EdmEntityType.Builder eBuilder = getEdmEntityTypeBuilder(eti.getName());
			if (eBuilder == null)
				throw new IllegalArgumentException(
						"Entity Type can't be find in " + eti.toString());

			EdmEntitySet.Builder ees = EdmEntitySet.newBuilder()
					.setName(eti.getEntitySetName()).setEntityType(eBuilder);

			entitySets.add(ees);
		}
		return entitySets;
	}

	/**
	 * Linear search that returns the first builder with an equal name, or null when none matches.
	 */
	private EdmEntityType.Builder getEdmEntityTypeBuilder(String name) {
		for (EdmEntityType.Builder builder : eets) {
			if (builder.getName().equals(name))
				return builder;
		}
		return null;
	}

}
