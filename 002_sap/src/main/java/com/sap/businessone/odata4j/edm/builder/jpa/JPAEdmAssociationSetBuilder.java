/*
 * Builds the EDM association sets for a service in two passes over every property of every entity
 * type. The first pass runs a simple-navigation builder on each property's JPA attribute and keeps
 * both the association it yields and a matching association set. The second pass runs a
 * collection-navigation builder, which is given the association names gathered in the first pass,
 * and adds only association sets. Each set is linked to two entity sets by resolving each
 * association end's type to its entity type info and then looking up that info's entity-set name.
 */
package com.sap.businessone.odata4j.edm.builder.jpa;

import com.sap.businessone.odata4j.config.EntityTypeFinder;
import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.core.OFuncs;
import com.sap.businessone.odata4j.edm.EdmAssociation;
import com.sap.businessone.odata4j.edm.EdmAssociationEnd;
import com.sap.businessone.odata4j.edm.EdmAssociationSet;
import com.sap.businessone.odata4j.edm.EdmAssociationSetEnd;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.businessone.odata4j.edm.EdmEntityType;
import com.sap.businessone.odata4j.edm.EdmNavigationProperty;
import com.sap.businessone.odata4j.edm.builder.EdmAssociationSetBuilder;
import com.sap.businessone.odata4j.edm.builder.EdmNavPropertyBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.metamodel.Attribute;

import org.core4j.Enumerable;

public class JPAEdmAssociationSetBuilder implements EdmAssociationSetBuilder {

	private EntityTypeFinder finder;
	private String modelNamespace;
	private List<EdmEntityType.Builder> edmEntityTypes;
	private List<EdmEntitySet.Builder> entitySets;
	private List<EdmAssociation.Builder> associations;
	/**
	 * Index of the entity-set builders keyed by name, built once in the constructor from
	 * entitySets, so entity sets added to that list later are not found here.
	 */
	private Map<String, EdmEntitySet.Builder> eesByName;

	public JPAEdmAssociationSetBuilder(
			List<EdmEntityType.Builder> edmEntityTypes,
			List<EdmEntitySet.Builder> entitySets,
			List<EdmAssociation.Builder> associations, EntityTypeFinder finder,
			String modelNamespace) {
		this.modelNamespace = modelNamespace;
		this.edmEntityTypes = edmEntityTypes;
		this.entitySets = entitySets;
		this.eesByName = Enumerable.create(entitySets).toMap(
				OFuncs.name(EdmEntitySet.Builder.class));
		this.associations = associations;
		this.finder = finder;
	}

	@Override
	public List<EdmAssociationSet.Builder> build(ODataService oDataService) {

		List<EdmAssociationSet.Builder> associationSets = new ArrayList<EdmAssociationSet.Builder>();
		// Holds only the associations from the first pass; it exists to supply their names to the
		// collection-navigation builder.
		List<EdmAssociation.Builder> _associations = new ArrayList<EdmAssociation.Builder>();
		EdmNavPropertyBuilder simpleNavBuilder = new JPAEdmNavSimplePropertyBuilder(
				edmEntityTypes, entitySets, finder, modelNamespace, true);

		for (EntityTypeInfo eti : oDataService.getEntityTypeInfos()) {
			for (PropInfo propInfo : eti.getProperties()) {

				Attribute<?, ?> attr = finder.findAttribute(eti,
						propInfo.getName());

				EdmNavigationProperty.Builder naviBuilder = simpleNavBuilder
						.build(attr, eti);
				// Properties for which the builder returns null add nothing; only non-null
				// navigation builders produce an association set.
				if (naviBuilder != null) {
					_associations.add(naviBuilder.getRelationship());
					associationSets.add(getAssocSet(oDataService, naviBuilder));
				}

			}
		}

		// Built only after the first pass has finished, because it needs the complete set of
		// first-pass association names.
		EdmNavPropertyBuilder collectionNavBuilder = new JPAEdmNavCollectionPropertyBuilder(
				edmEntityTypes, entitySets, associations, finder,
				getAssociationNames(_associations), modelNamespace, true);

		for (EntityTypeInfo eti : oDataService.getEntityTypeInfos()) {
			for (PropInfo propInfo : eti.getProperties()) {
				Attribute<?, ?> attr = finder.findAttribute(eti,
						propInfo.getName());

				EdmNavigationProperty.Builder naviBuilder = collectionNavBuilder
						.build(attr, eti);
				if (naviBuilder != null) {
					// Unlike the first pass, the association itself is not recorded in
					// _associations; only the set is kept.
					associationSets.add(getAssocSet(oDataService, naviBuilder));
				}
			}
		}
		return associationSets;
	}

	/**
	 * Collects the names of the given associations into a set, so duplicate names count once.
	 */
	private Set<String> getAssociationNames(
			List<EdmAssociation.Builder> _associations) {
		Set<String> associationNames = new HashSet<String>();
		for (EdmAssociation.Builder asso : _associations) {
			associationNames.add(asso.getName());
		}
		return associationNames;
	}

	/**
	 * Treats end1 as the "from" role and end2 as the "to" role. Both end types must be known to
	 * the service by name, and their entity-set names must be present in eesByName.
	 */
	private EdmAssociationSet.Builder getAssocSet(ODataService oDataService,
			EdmNavigationProperty.Builder navi) {
		EdmAssociation.Builder assoc = navi.getRelationship();

		EdmAssociationEnd.Builder from = assoc.getEnd1();
		EdmAssociationEnd.Builder to = assoc.getEnd2();
		
		EntityTypeInfo fromType = oDataService.getEntityTypeInfoByName(from
				.getType().getName());

		EntityTypeInfo toType = oDataService.getEntityTypeInfoByName(to
				.getType().getName());

		EdmEntitySet.Builder fromEntitySet = eesByName.get(fromType
				.getEntitySetName());
		EdmEntitySet.Builder toEntitySet = eesByName
				.get(toType.getEntitySetName());

		// Each association set takes its association's name, and each of its ends pairs the
		// association role with the entity set it resolved.
		return EdmAssociationSet
				.newBuilder()
				.setName(assoc.getName())
				.setAssociation(assoc)
				.setEnds(
						EdmAssociationSetEnd.newBuilder().setRole(from)
								.setEntitySet(fromEntitySet),
						EdmAssociationSetEnd.newBuilder().setRole(to)
								.setEntitySet(toEntitySet));
	}

}
