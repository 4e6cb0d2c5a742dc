/*
 * Turns each entity type configured on an OData service into an EDM entity type builder, in the
 * order the service lists them. Each entry's JPA metamodel type is looked up through the finder
 * and converted by a single JPAEdmEntityTypeBuilder bound to the model namespace.
 */
package com.sap.businessone.odata4j.edm.builder.jpa;

import com.sap.businessone.odata4j.config.EntityTypeFinder;
import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.edm.EdmEntityType;
import com.sap.businessone.odata4j.edm.builder.EdmEntityTypeBuilder;
import com.sap.businessone.odata4j.edm.builder.EdmEntityTypesBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.metamodel.EntityType;

// EdmEntityType.Builder
public class JPAEdmEntityTypesBuilder implements EdmEntityTypesBuilder {
	private EntityTypeFinder finder;
	private EdmEntityTypeBuilder<EntityType<?>> eetb;

	public JPAEdmEntityTypesBuilder(EntityTypeFinder finder, String modelNamespace) {
		this.finder = finder;
		this.eetb = new JPAEdmEntityTypeBuilder(modelNamespace);
	}

	@Override
	public List<EdmEntityType.Builder> builder(ODataService oDataService) {
		List<EdmEntityType.Builder> edmEntityTypes = new ArrayList<EdmEntityType.Builder>();
		for (EntityTypeInfo eti : oDataService.getEntityTypeInfos()) {
			EntityType<?> type = finder.findEntityType(eti);
			// A configured entity with no JPA metamodel match stops the whole build rather than
			// leaving a gap in the list.
			if (type == null) {
				// TODO: ignore or throw exception?
				throw new RuntimeException("EntityType<" + eti + "> can't be found.");
			}
			EdmEntityType.Builder eBuilder = eetb.build(type, eti);
			edmEntityTypes.add(eBuilder);
		}
		return edmEntityTypes;
	}
}
