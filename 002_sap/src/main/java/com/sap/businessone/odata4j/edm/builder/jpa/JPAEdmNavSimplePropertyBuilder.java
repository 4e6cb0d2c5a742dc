/*
 * Builds EDM navigation properties for single-valued JPA attributes that reference another entity.
 * Each such attribute gets an association from the owning entity type to the referenced one,
 * created by the inherited defineManyTo with the owner as end1. The constructor indexes the
 * prebuilt entity type and entity set builders by name for these lookups. Collections and
 * attributes of basic or embeddable type yield null. Unless hasAdded is set, the property is also
 * attached to the owning type builder.
 */
package com.sap.businessone.odata4j.edm.builder.jpa;

import com.sap.businessone.odata4j.config.EntityTypeFinder;
import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.core.OFuncs;
import com.sap.businessone.odata4j.edm.EdmAssociation;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.businessone.odata4j.edm.EdmEntityType;
import com.sap.businessone.odata4j.edm.EdmMultiplicity;
import com.sap.businessone.odata4j.edm.EdmNavigationProperty;
import com.sap.businessone.odata4j.edm.builder.EdmNavPropertyBuilder;

import java.util.List;
import java.util.Map;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

import org.core4j.Enumerable;

public class JPAEdmNavSimplePropertyBuilder extends AbstractEdmNavPropertyBuilder implements EdmNavPropertyBuilder {

	private Map<String, EdmEntityType.Builder> eetsByName;
	private Map<String, EdmEntitySet.Builder> eesByName;
	private String modelNamespace;
	private EntityTypeFinder finder;
	/**
	 * When true, the navigation property is returned but not added to the source entity type
	 * builder.
	 */
	private boolean hasAdded;

	public JPAEdmNavSimplePropertyBuilder(List<EdmEntityType.Builder> edmEntityTypes,
			List<EdmEntitySet.Builder> entitySets, EntityTypeFinder finder, String modelNamespace, boolean hasAdded) {
		this.eetsByName = Enumerable.create(edmEntityTypes).toMap(OFuncs.name(EdmEntityType.Builder.class));
		this.eesByName = Enumerable.create(entitySets).toMap(OFuncs.name(EdmEntitySet.Builder.class));
		this.modelNamespace = modelNamespace;
		this.finder = finder;
		this.hasAdded = hasAdded;
	}

	public JPAEdmNavSimplePropertyBuilder(List<EdmEntityType.Builder> edmEntityTypes,
			List<EdmEntitySet.Builder> entitySets, EntityTypeFinder finder, String modelNamespace) {
		this(edmEntityTypes, entitySets, finder, modelNamespace, false);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public EdmNavigationProperty.Builder build(Attribute<?, ?> att, EntityTypeInfo eti) {
		if (att.isCollection()) {
			return null;
		}
		SingularAttribute<?, ?> singularAtt = (SingularAttribute<?, ?>) att;
		Type<?> singularAttType = singularAtt.getType();
		// Only entity-typed attributes are navigations; basic and embeddable singular attributes
		// fall to the else branch and yield null.
		if (singularAttType.getPersistenceType().equals(Type.PersistenceType.ENTITY)) {
			EntityType<?> singularAttEntityType = (EntityType<?>) singularAttType;

			EdmEntityType.Builder fromEntityType = eetsByName.get(eti.getName());
			ODataService oDataService = eti.getODataService();
			// The attribute's Java class must be a configured entity, or there is no EDM target
			// type.
			EntityTypeInfo attrEit = oDataService.getEntityTypeInfoByClass(att.getJavaType());
			if (attrEit == null) {
				throw new IllegalArgumentException(att.getJavaType() + " can't be found in config.");
			}
			EdmEntityType.Builder toEntityType = eetsByName.get(attrEit.getName());
			// Unlike the collection builder, this does not look for an existing association and
			// always defines one. The source sits at end1, so setFromTo below uses end1 to end2.
			EdmAssociation.Builder association = defineManyTo(EdmMultiplicity.ZERO_TO_ONE, fromEntityType, finder.findEntityType(eti),
					toEntityType, singularAttEntityType, modelNamespace,
					eesByName);

			PropInfo propInfo = eti.findProperty(singularAtt.getName());
			EdmNavigationProperty.Builder navigationProperty = EdmNavigationProperty
					.newBuilder(propInfo.getServiceName(), propInfo.getName())
					.setRelationship(association)
					.setFromTo(association.getEnd1(), association.getEnd2());
			if (!hasAdded) {
				fromEntityType.addNavigationProperties(navigationProperty);
			}
			return navigationProperty;
		} else {
			return null;
		}
	}

}
