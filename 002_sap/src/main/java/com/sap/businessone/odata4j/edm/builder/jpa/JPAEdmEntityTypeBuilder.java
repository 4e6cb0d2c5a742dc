/*
 * Builds an EDM entity type from a JPA metamodel entity type and its service configuration. Keys
 * come from the single id attribute. For an embedded id, the keys are the names of the properties
 * built from the embeddable's attributes; otherwise the key is the id's service name. Properties
 * cover the basic and embeddable singular attributes. Each property gets its EDM type,
 * nullability, maximum length and store-generated pattern. The type starts with no navigation
 * properties, and an entity without a single id attribute is rejected.
 */
package com.sap.businessone.odata4j.edm.builder.jpa;

import com.sap.businessone.odata4j.config.EntityTypeFinder;
import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.core.OFuncs;
import com.sap.businessone.odata4j.edm.EdmComplexType;
import com.sap.businessone.odata4j.edm.EdmEntityType;
import com.sap.businessone.odata4j.edm.EdmNavigationProperty;
import com.sap.businessone.odata4j.edm.EdmProperty;
import com.sap.businessone.odata4j.edm.EdmSimpleType;
import com.sap.businessone.odata4j.edm.EdmType;
import com.sap.businessone.odata4j.edm.builder.EdmEntityTypeBuilder;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

import org.apache.commons.lang.StringUtils;
import org.core4j.Enumerable;
import org.core4j.Predicate1;
import org.joda.time.Instant;

public class JPAEdmEntityTypeBuilder implements
		EdmEntityTypeBuilder<EntityType<?>> {

	private String modelNamespace;

	public JPAEdmEntityTypeBuilder(String modelNamespace) {
		this.modelNamespace = modelNamespace;
	}

	@Override
	public EdmEntityType.Builder build(EntityType<?> et,
			EntityTypeInfo eti) {

		ODataService os = eti.getODataService();

		List<String> keys = new ArrayList<String>();

		SingularAttribute<?, ?> idAttribute = null;
		// Only entities with one id attribute are handled; all others reach the exception below.
		if (et.hasSingleIdAttribute()) {
			
			idAttribute = getIdAttribute(et);
			
			if (idAttribute
					.getPersistentAttributeType() == Attribute.PersistentAttributeType.EMBEDDED) {

				// getProperties looks up an entity type info for the embeddable's class, so the
				// service must know that class, or the lookup fails.
				keys = Enumerable
						.create(getProperties(modelNamespace, (ManagedType<?>) idAttribute
								.getType(), os))
						.select(OFuncs.name(EdmProperty.Builder.class)).toList();

			} else {

				// Single-element key list holding the service name of the id property.
				keys = Enumerable.create(
						new String[] { eti.findProperty(
								idAttribute.getName()).getServiceName() })
						.toList();

			}

			List<EdmProperty.Builder> properties = getProperties(modelNamespace,
					et, os);

			List<EdmNavigationProperty.Builder> navigationProperties = new ArrayList<EdmNavigationProperty.Builder>();

			EdmEntityType.Builder eet = EdmEntityType.newBuilder()
					.setNamespace(modelNamespace).setName(eti.getName())
					.addKeys(keys).addProperties(properties)
					.addNavigationProperties(navigationProperties);

			return eet;

		} else {
			throw new IllegalArgumentException("IdClass not yet supported");
		}

	}

	/**
	 * Walks the configured properties in order and uses the finder to get each JPA attribute. It
	 * skips attributes that cannot be resolved, collection attributes and singular attributes of
	 * any other persistence type, for example entity references. An embeddable id is flattened
	 * into its own component properties.
	 */
	private List<EdmProperty.Builder> getProperties(String modelNamespace,
			ManagedType<?> et, ODataService os) {
		List<EdmProperty.Builder> properties = new ArrayList<EdmProperty.Builder>();
		EntityTypeInfo eti = os.getEntityTypeInfoByClass(et.getJavaType());
		EntityTypeFinder finder = os.getEntityTypeFinder();
		for (PropInfo propInfo : eti.getProperties()) {
			Attribute<?, ?> att = finder.findAttribute(eti, propInfo.getName());

			if (att == null)
				continue;

			if (att.isCollection())
				continue;

			SingularAttribute<?, ?> sa = (SingularAttribute<?, ?>) att;

			Type<?> type = sa.getType();

			if (sa.isId()
					&& type.getPersistenceType() == Type.PersistenceType.EMBEDDABLE) {
				// Recurses into the embeddable id type, so its fields appear as top-level
				// properties rather than as one complex property.
				properties.addAll(getProperties(modelNamespace,
						(ManagedType<?>) sa.getType(), os));

			} else if (type.getPersistenceType().equals(
					Type.PersistenceType.BASIC)
					|| type.getPersistenceType().equals(
							Type.PersistenceType.EMBEDDABLE)) {

				EdmProperty.Builder prop = toEdmProperty(et, modelNamespace, sa,
						os);
				properties.add(prop);

			}
		}
		return properties;

	}

	/**
	 * Chooses the EDM type: an embedded attribute gets a complex type named after the Java class's
	 * simple name in the model namespace, an enum becomes String, and anything else goes through
	 * toEdmType.
	 */
	private EdmProperty.Builder toEdmProperty(ManagedType<?> managedType,
			String modelNamespace,
			SingularAttribute<?, ?> sa,
			ODataService os) {

		EntityTypeInfo eti = os.getEntityTypeInfoByClass(managedType
				.getJavaType());
		PropInfo propInfo = eti.findProperty(sa.getName());

		String name = propInfo.getServiceName();

		EdmType type = null;

		if (sa.getPersistentAttributeType() == Attribute.PersistentAttributeType.EMBEDDED) {
			String simpleName = sa.getJavaType().getSimpleName();

			type = EdmComplexType.newBuilder().setNamespace(modelNamespace)
					.setName(simpleName).build();

		} else if (sa.getBindableJavaType().isEnum()) {
			type = EdmSimpleType.STRING;
		} else {

			type = toEdmType(sa);
		}

                // Id properties are never nullable, whatever the metamodel says about optionality.
                boolean nullable = sa.isId() ? false : sa.isOptional();
                
		String storeGeneratedPattern = null;
		// Marked "Identity" when @GeneratedValue uses IDENTITY, SEQUENCE, or AUTO with a blank
		// generator. For example, AUTO with generator "gen" leaves the pattern unset.
		if (sa.isId()) {
			GeneratedValue gValue = ((AnnotatedElement) sa.getJavaMember())
					.getAnnotation(GeneratedValue.class);
			if (gValue != null
					&& (gValue.strategy() == GenerationType.IDENTITY
							|| gValue.strategy() == GenerationType.SEQUENCE || (gValue
							.strategy() == GenerationType.AUTO && StringUtils
							.isBlank(gValue.generator()))))
				storeGeneratedPattern = "Identity";
		}

		Integer maxLength = null;
		// Max length is taken from @Column only for String and Binary types. For example,
		// @Column(length = 50) on a String gives 50, while @Column on an int gives no max length.
		// A column without an explicit length yields JPA's default of 255.
		if (sa.getJavaMember() instanceof AnnotatedElement) {
			Column col = ((AnnotatedElement) sa.getJavaMember())
					.getAnnotation(Column.class);
			if (col != null
					&& Enumerable
							.create(new EdmType[] { EdmSimpleType.BINARY,
									EdmSimpleType.STRING }).contains(type)) {
				maxLength = col.length();
			}
		}
		EdmProperty.Builder builder = EdmProperty
				.newBuilder(name).setDstName(propInfo.getServiceName())
				.setType(type).setNullable(nullable)
				.setMaxLength(maxLength);

		if (storeGeneratedPattern != null) {
                    builder.setStoreGeneratedPattern(storeGeneratedPattern);
                }
		return builder;
	}

	protected EdmSimpleType<?> toEdmType(
			SingularAttribute<?, ?> sa) {
		Class<?> javaType = sa.getType().getJavaType();

		if (javaType.equals(Date.class) || javaType.equals(Calendar.class)) {
			TemporalType temporal = getTemporalType(sa);
			if (temporal == null)
				return EdmSimpleType.DATETIME;
			switch (temporal) {
			case TIME:
				return EdmSimpleType.TIME;
			case DATE:
			case TIMESTAMP:
				return EdmSimpleType.DATETIME;
			}
		}

		if (javaType.equals(Time.class)) {
			return EdmSimpleType.TIME;
		}

		if (javaType.equals(Instant.class))
			return EdmSimpleType.DATETIME;

		if (javaType.equals(Timestamp.class))
			return EdmSimpleType.DATETIME;

		EdmSimpleType<?> rt = EdmSimpleType.forJavaType(javaType);

		if (rt != null)
			return rt;

		throw new UnsupportedOperationException(javaType.toString());
	}

	protected TemporalType getTemporalType(
			SingularAttribute<?, ?> sa) {
		Member member = sa.getJavaMember();
		Temporal temporal = null;

		if (member instanceof Field) {
			temporal = ((Field) member).getAnnotation(Temporal.class);
		} else if (member instanceof Method) {
			temporal = ((Method) member).getAnnotation(Temporal.class);
		}

		return (temporal == null) ? null : temporal.value();
	}

	/**
	 * Returns the first singular attribute flagged as id, or null if there is none. It is only
	 * called after hasSingleIdAttribute has confirmed one exists.
	 */
	private <X> SingularAttribute<? super X, ?> getIdAttribute(
			EntityType<X> et) {
		return Enumerable.create(et.getSingularAttributes()).firstOrNull(
				new Predicate1<SingularAttribute<? super X, ?>>() {

					@Override
					public boolean apply(
							SingularAttribute<? super X, ?> input) {
						return input.isId();
					}

				});
	}

}
