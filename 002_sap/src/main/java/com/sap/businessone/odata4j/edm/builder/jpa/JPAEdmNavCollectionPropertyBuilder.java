/*
 * Builds EDM navigation properties for JPA collection attributes whose elements are entities,
 * creating or reusing the association that links the two entity types. The constructor indexes the
 * already-built entity types and entity sets by name, and build runs once per attribute. Each
 * newly defined association is created through the inherited defineManyTo. An association already
 * present in the shared list is reused in reverse, so a relationship seen from both sides yields
 * one association. Unless hasAdded is set, each navigation property is also attached to the owning
 * entity type builder.
 */
package com.sap.businessone.odata4j.edm.builder.jpa;

import com.sap.businessone.odata4j.config.EntityTypeFinder;
import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.core.OFuncs;
import com.sap.businessone.odata4j.edm.EdmAssociation;
import com.sap.businessone.odata4j.edm.EdmAssociationEnd;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.businessone.odata4j.edm.EdmEntityType;
import com.sap.businessone.odata4j.edm.EdmMultiplicity;
import com.sap.businessone.odata4j.edm.EdmNavigationProperty;
import com.sap.businessone.odata4j.edm.builder.EdmNavPropertyBuilder;
import com.sap.businessone.odata4j.producer.jpa.JPAMember;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.ManyToMany;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.PluralAttribute;

import org.core4j.Enumerable;
import org.core4j.Predicate1;

public class JPAEdmNavCollectionPropertyBuilder extends AbstractEdmNavPropertyBuilder implements EdmNavPropertyBuilder {

	private Map<String, EdmEntityType.Builder> eetsByName;
	private Map<String, EdmEntitySet.Builder> eesByName;
	private List<EdmAssociation.Builder> associations;
	private String modelNamespace;
	private EntityTypeFinder finder;
	/**
	 * When true, build still makes navigation properties but does not attach them to the source
	 * entity type builder.
	 */
	private boolean hasAdded;

	public JPAEdmNavCollectionPropertyBuilder(List<EdmEntityType.Builder> edmEntityTypes, List<EdmEntitySet.Builder> entitySets,
			List<EdmAssociation.Builder> associations, EntityTypeFinder finder, Set<String> _associationNames, String modelNamespace) {
		this(edmEntityTypes, entitySets, associations, finder, _associationNames, modelNamespace, false);
	}

	public JPAEdmNavCollectionPropertyBuilder(List<EdmEntityType.Builder> edmEntityTypes, List<EdmEntitySet.Builder> entitySets,
			List<EdmAssociation.Builder> associations, EntityTypeFinder finder, Set<String> _associationNames, String modelNamespace, boolean hasAdded) {
		// Both maps are keyed by the builder's name, which is the same name EntityTypeInfo.getName
		// returns, so config entries can be matched to builders below.
		this.eetsByName = Enumerable.create(edmEntityTypes).toMap(OFuncs.name(EdmEntityType.Builder.class));
		this.eesByName = Enumerable.create(entitySets).toMap(OFuncs.name(EdmEntitySet.Builder.class));
		this.modelNamespace = modelNamespace;
		// Kept by reference, so associations defined elsewhere before build runs are visible to
		// the lookup in build.
		this.associations = associations;
		// associationNames is inherited and presumably filled with names already taken.
		this.associationNames.addAll(_associationNames);
		this.finder = finder;
		this.hasAdded = hasAdded;
	}

	@Override
	public EdmNavigationProperty.Builder build(final Attribute<?, ?> att, EntityTypeInfo eti) {
		// Single-valued references are handled by the simple-property builder.
		if (!att.isCollection()) {
			return null;
		}
		@SuppressWarnings("unchecked")
		PluralAttribute<?, ?, ?> pluralAtt = (PluralAttribute<?, ?, ?>) att;
		JPAMember m = JPAMember.create(pluralAtt, null);
		ManyToMany manyToMany = m.getAnnotation(ManyToMany.class);

		// Collections of basic values or embeddables are not navigations; not handled here.
		if (!(pluralAtt.getElementType() instanceof EntityType)) {
			return null;
		}
		@SuppressWarnings("unchecked")
		EntityType<?> pluralAttEntityType = (EntityType<?>) pluralAtt.getElementType();

		// The element class must itself be configured on the service, or no EDM type exists to
		// point at.
		EntityTypeInfo pluraType = eti.getODataService().getEntityTypeInfoByClass(pluralAttEntityType.getJavaType());
		if (pluraType == null) {
			throw new IllegalArgumentException(pluralAttEntityType.getJavaType() + " can't be found in config.");
		}

		final EdmEntityType.Builder fromEntityType = eetsByName.get(eti.getName());
		final EdmEntityType.Builder toEntityType = eetsByName.get(pluraType.getName());
		// Matches an association defined from the other side, with the target as end1 and this
		// source as end2. For example, if OrderLine.order was built first with end1 OrderLine and
		// end2 Order, then Order.lines finds and reuses it.
		EdmAssociation.Builder association = Enumerable.create(associations).firstOrNull(new Predicate1<EdmAssociation.Builder>() {
			@Override
			public boolean apply(EdmAssociation.Builder input) {
				return input.getEnd1().getType().getFullyQualifiedTypeName()
						.equals(toEntityType.getFullyQualifiedTypeName())
						&& input.getEnd2().getType().getFullyQualifiedTypeName()
								.equals(fromEntityType.getFullyQualifiedTypeName());
			}
		});

		EdmAssociationEnd.Builder fromRole, toRole;
		boolean hasExist = association != null;
		if (association == null) {
			// Many-to-many puts the source first, so navigation runs end1 to end2. Otherwise the
			// target becomes end1 with ZERO_TO_ONE, mirroring how the other side would define it,
			// so navigation runs end2 to end1.
			if (manyToMany != null) {
				association = defineManyTo(EdmMultiplicity.MANY, fromEntityType, finder.findEntityType(eti), toEntityType, pluralAttEntityType, modelNamespace,
						eesByName);
				fromRole = association.getEnd1();
				toRole = association.getEnd2();
			} else {
				association = defineManyTo(EdmMultiplicity.ZERO_TO_ONE, toEntityType, pluralAttEntityType, fromEntityType, finder.findEntityType(eti), modelNamespace,
						eesByName);
				fromRole = association.getEnd2();
				toRole = association.getEnd1();
			}
		} else {
			// A reused association has the target as end1 and the source as end2, so the roles are
			// swapped here too.
			fromRole = association.getEnd2();
			toRole = association.getEnd1();
		}

		PropInfo propInfo = eti.findProperty(pluralAtt.getName());
		EdmNavigationProperty.Builder navigationProperty = EdmNavigationProperty
				.newBuilder(propInfo.getServiceName(), propInfo.getName()).setRelationship(association)
				.setFromTo(fromRole, toRole);
		if (!hasAdded) {
			fromEntityType.addNavigationProperties(navigationProperty);
		}
		// Returns null for a reused association, so only calls that defined a new association
		// report their property.
		return hasExist ? null : navigationProperty;
	}

}
