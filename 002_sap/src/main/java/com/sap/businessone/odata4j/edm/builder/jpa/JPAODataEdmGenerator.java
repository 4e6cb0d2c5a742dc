/*
 * Assembles the full EDM for an OData service from its JPA metamodel. The parts are built in
 * dependency order. Entity types come first. Entity sets are built from them, associations need
 * both, association sets also need the associations, and function imports need types, sets and
 * complex types. The results go into two schemas: a model schema holding types, associations and
 * complex types, and a container schema holding the default entity container. All names derive
 * from one namespace prefix.
 */
package com.sap.businessone.odata4j.edm.builder.jpa;

import com.sap.businessone.odata4j.config.EntityTypeFinder;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.edm.EdmAssociation;
import com.sap.businessone.odata4j.edm.EdmAssociationSet;
import com.sap.businessone.odata4j.edm.EdmComplexType;
import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.edm.EdmDecorator;
import com.sap.businessone.odata4j.edm.EdmEntityContainer;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.businessone.odata4j.edm.EdmEntityType;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.edm.EdmGenerator;
import com.sap.businessone.odata4j.edm.EdmSchema;
import com.sap.businessone.odata4j.edm.builder.EdmAssociationSetBuilder;
import com.sap.businessone.odata4j.edm.builder.EdmAssociationsBuilder;
import com.sap.businessone.odata4j.edm.builder.EdmComplexTypesBuilder;
import com.sap.businessone.odata4j.edm.builder.EdmEntitySetBuilder;
import com.sap.businessone.odata4j.edm.builder.EdmEntityTypesBuilder;
import com.sap.businessone.odata4j.edm.builder.EdmFunctionBuilder;
import com.sap.businessone.odata4j.edm.builder.EdmFunctionBuilderImpl;

import java.util.List;

public class JPAODataEdmGenerator implements EdmGenerator {

	private final String namespace;
	private final ODataService oDataService;

	/**
	 * Constructs a JPA EDM generator for the given OData service.
	 *
	 * @param oDataService the OData service whose entity types are exposed
	 * @param namespace the namespace for the EDM
	 */
	public JPAODataEdmGenerator(ODataService oDataService, String namespace) {
		this.namespace = namespace;
		this.oDataService = oDataService;
	}

	/**
	 * With namespace "Sales", these three give "SalesEntities", "SalesModel" and "SalesContainer".
	 */
	protected String getEntityContainerName() {
		return namespace + "Entities";
	}

	protected String getModelSchemaNamespace() {
		return namespace + "Model";
	}

	protected String getContainerSchemaNamespace() {
		return namespace + "Container";
	}

	@Override
	public EdmDataServices.Builder generateEdm(EdmDecorator decorator) {
		EntityTypeFinder finder = oDataService.getEntityTypeFinder();
		EdmEntityTypesBuilder eetsBuilder = new JPAEdmEntityTypesBuilder(finder, getModelSchemaNamespace());
		// Every later builder receives this list, so entity types must exist before anything that
		// refers to them.
		List<EdmEntityType.Builder> eets = eetsBuilder.builder(oDataService);
		EdmEntitySetBuilder eeSetBuilder = new JPAEdmEntitySetBuilder(eets);
		List<EdmEntitySet.Builder> eeSet = eeSetBuilder.build(oDataService);

		// Associations need the entity sets as well as the types, so this step must follow the
		// entity set step.
		EdmAssociationsBuilder easBuilder = new JPAEdmAssociationsBuilder(eets, eeSet, finder, getModelSchemaNamespace());
		List<EdmAssociation.Builder> assos = easBuilder.build(oDataService);
		// Takes the association list just built, so association sets can only be made after
		// associations.
		EdmAssociationSetBuilder eaSetBuilder = new JPAEdmAssociationSetBuilder(eets, eeSet, assos,
				finder, getModelSchemaNamespace());
		List<EdmAssociationSet.Builder> associationSets = eaSetBuilder.build(oDataService);

		// Complex types do not depend on entity types but must exist before function imports,
		// which may return them.
		EdmComplexTypesBuilder builder = new JPAEdmComplexTypesBuilderImpl(getModelSchemaNamespace());
		List<EdmComplexType.Builder> complexTypes = builder.build(oDataService);

		EdmFunctionBuilder efBuilder = new EdmFunctionBuilderImpl(eets, eeSet, complexTypes);
		List<EdmFunctionImport.Builder> efunctions = efBuilder.build(oDataService);

		// Marked default so clients resolve unqualified entity sets and functions against this
		// container.
		EdmEntityContainer.Builder container = EdmEntityContainer.newBuilder()
				.setName(getEntityContainerName())
				.setIsDefault(true)
				.addEntitySets(eeSet)
				.addAssociationSets(associationSets);
		container.addFunctionImports(efunctions);
		EdmSchema.Builder modelSchema = EdmSchema.newBuilder().setNamespace(getModelSchemaNamespace())
				.addEntityTypes(eets).addAssociations(assos).addComplexTypes(complexTypes);
		EdmSchema.Builder containerSchema = EdmSchema.newBuilder().setNamespace(getContainerSchemaNamespace())
				.addEntityContainers(container);
		// Both schemas are returned as an unbuilt builder carrying the service, so callers can
		// still adjust it before building.
		return EdmDataServices.newBuilder().addSchemas(modelSchema, containerSchema).setODataService(oDataService);
	}
}
