/*
 * Collects the EDM associations of a service in two passes over each entity type's properties, the
 * first using a simple-navigation builder and the second a collection-navigation builder. The
 * collection builder receives the same associations list that both passes add to, together with a
 * set of the names found in the first pass. Because that name set is taken before the second pass
 * begins, it never includes associations added during the second pass.
 */
package com.sap.businessone.odata4j.edm.builder.jpa;

import com.sap.businessone.odata4j.config.EntityTypeFinder;
import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.edm.EdmAssociation;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.businessone.odata4j.edm.EdmEntityType;
import com.sap.businessone.odata4j.edm.EdmNavigationProperty;
import com.sap.businessone.odata4j.edm.builder.EdmAssociationsBuilder;
import com.sap.businessone.odata4j.edm.builder.EdmNavPropertyBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.metamodel.Attribute;

public class JPAEdmAssociationsBuilder implements EdmAssociationsBuilder {

	private EntityTypeFinder finder;
	private String modelNamespace;
	private List<EdmEntityType.Builder> edmEntityTypes;
	private List<EdmEntitySet.Builder> entitySets;
	
	public JPAEdmAssociationsBuilder(
			List<EdmEntityType.Builder> edmEntityTypes,
			List<EdmEntitySet.Builder> entitySets, EntityTypeFinder finder,
			String modelNamespace) {
		this.modelNamespace = modelNamespace;
		this.edmEntityTypes = edmEntityTypes;
		this.entitySets = entitySets;
		this.finder = finder;
	}

	@Override
	public List<EdmAssociation.Builder> build(ODataService oDataService) {
		List<EdmAssociation.Builder> associations = new ArrayList<EdmAssociation.Builder>();
		// Unlike the builder in the association-set code, this one is constructed without the
		// trailing boolean argument.
		EdmNavPropertyBuilder simpleNavBuilder = new JPAEdmNavSimplePropertyBuilder(
				edmEntityTypes, entitySets, finder, modelNamespace);

		for (EntityTypeInfo eti : oDataService.getEntityTypeInfos()) {
			for (PropInfo propInfo : eti.getProperties()) {
				Attribute<?, ?> attr = finder.findAttribute(eti,
						propInfo.getName());

				EdmNavigationProperty.Builder naviBuilder = simpleNavBuilder
						.build(attr, eti);
				// A null navigation builder means the property yields no association here, so it
				// is skipped.
				if (naviBuilder != null) {
					associations.add(naviBuilder.getRelationship());
				}
			}
		}
		
		// The list passed in is the same one returned at the end, so the collection builder sees
		// it grow as the second pass appends to it.
		EdmNavPropertyBuilder collectionNavBuilder = new JPAEdmNavCollectionPropertyBuilder(
				edmEntityTypes, entitySets, associations, finder,
				getAssociationNames(associations), modelNamespace);

		for (EntityTypeInfo eti : oDataService.getEntityTypeInfos()) {
			for (PropInfo propInfo : eti.getProperties()) {
				Attribute<?, ?> attr = finder.findAttribute(eti,
						propInfo.getName());

				EdmNavigationProperty.Builder naviBuilder = collectionNavBuilder
						.build(attr, eti);
				if (naviBuilder != null) {
					associations.add(naviBuilder.getRelationship());
				}
			}
		}
		
		return associations;
	}

	/**
	 * Returns the distinct association names. It is called once, after the first pass.
	 */
	private Set<String> getAssociationNames(
			List<EdmAssociation.Builder> _associations) {
		Set<String> associationNames = new HashSet<String>();
		for (EdmAssociation.Builder asso : _associations) {
			associationNames.add(asso.getName());
		}
		return associationNames;
	}

}
