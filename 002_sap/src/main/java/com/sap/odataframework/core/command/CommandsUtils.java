/*
 * Carries data both ways between JPA entities and OData entities for one ODataService.
 * jpaEntityToOEntity reads fields through bean getters to build OEntities for responses, and
 * recurses into expanded navigation properties. createNewJPAEntity, applyOProperties and
 * applyOLinks go the other way for requests: they write through setters and resolve linked
 * entities with the EntityManager. typeSafeEntityKey turns an OData key into the id that em.find
 * expects. All bean access goes through read and write, all value conversion goes through
 * toEdmValue and toJavaValue, and reflection failures surface as SystemException.
 */
package com.sap.odataframework.core.command;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.core.Guid;
import com.sap.businessone.odata4j.core.OEntities;
import com.sap.businessone.odata4j.core.OEntity;
import com.sap.businessone.odata4j.core.OEntityKey;
import com.sap.businessone.odata4j.core.OLink;
import com.sap.businessone.odata4j.core.OLinks;
import com.sap.businessone.odata4j.core.OProperties;
import com.sap.businessone.odata4j.core.OProperty;
import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.businessone.odata4j.edm.EdmEntityType;
import com.sap.businessone.odata4j.edm.EdmMultiplicity;
import com.sap.businessone.odata4j.edm.EdmNavigationProperty;
import com.sap.businessone.odata4j.edm.EdmProperty;
import com.sap.businessone.odata4j.edm.EdmSimpleType;
import com.sap.businessone.odata4j.expression.EntitySimpleProperty;
import com.sap.businessone.odata4j.expression.Expression;
import com.sap.businessone.odata4j.format.xml.XmlFormatWriter;
import com.sap.sbo.common.exception.SystemException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.EntityType;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ClassUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Moves data between the JPA entities and the OData entities of a service. OData names are the
 * service names of the configured properties (EntityTypeInfo / PropInfo); values are converted
 * between the Java types of the entity fields and the EDM types of the metadata.
 */
public final class CommandsUtils {

	private CommandsUtils() {
	}

	/**
	 * The JPA id for an OData key: the single key value converted to the id attribute's type, or,
	 * for an id class, an instance of it with the named key values set. A null key gives null.
	 */
	public static Object typeSafeEntityKey(ODataService service, EntityManager em, EntityType<?> jpaEntityType,
			OEntityKey entityKey) {
		if (entityKey == null) {
			return null;
		}
		// For a single id this is the id attribute's type, such as Integer; for a composite key it
		// is the id class.
		Class<?> idType = jpaEntityType.getIdType().getJavaType();
		if (jpaEntityType.hasSingleIdAttribute()) {
			// A single key such as (5) gives its value converted to the id type. A Long 5 becomes
			// Integer 5 by intValue in toJavaValue.
			return toJavaValue(entityKey.asSingleValue(), idType);
		}
		EntityTypeInfo eti = service.getEntityTypeInfoByClass(jpaEntityType.getJavaType());
		try {
			// The id class needs an accessible no-argument constructor, because Class.newInstance
			// is used.
			Object id = idType.newInstance();
			for (OProperty<?> keyValue : entityKey.asComplexProperties()) {
				PropInfo propInfo = eti.findPropertyByServiceName(keyValue.getName());
				// Key names are service names and are mapped to the id class's property names
				// through PropInfo. A key name with no PropInfo is used exactly as given.
				String name = propInfo == null ? keyValue.getName() : propInfo.getName();
				// Each key value is converted to the declared type of its id property before that
				// property's setter is called.
				PropertyUtils.setProperty(id, name,
						toJavaValue(keyValue.getValue(), PropertyUtils.getPropertyType(id, name)));
			}
			return id;
		} catch (Exception e) {
			// Any reflective failure is rethrown wrapped with its cause kept, including a key name
			// that the id class lacks.
			throw new SystemException("P132S101", e);
		}
	}

	/**
	 * The OData entity for a JPA entity, in the entity set of its class: its properties (only the
	 * $select ones, keys always), its key, and one link per navigation property, with the related
	 * entities inline for those named in $expand ("Orders/Lines" expands Orders and, in them,
	 * Lines).
	 */
	public static OEntity jpaEntityToOEntity(EdmDataServices metadata, EdmEntitySet entitySet,
			EntityType<?> jpaEntityType, Object jpaEntity, List<EntitySimpleProperty> expand,
			List<EntitySimpleProperty> select) {
		ODataService service = metadata.getODataService();
		// The object's own class is tried first; the declared JPA type's configuration is used
		// only when that class has none.
		EntityTypeInfo eti = service.getEntityTypeInfoByClass(jpaEntity.getClass());
		if (eti == null) {
			eti = service.getEntityTypeInfoByClass(jpaEntityType.getJavaType());
		} else if (!eti.getEntitySetName().equals(entitySet.getName())) {
			// an entity reached through a navigation property belongs to the set of its own class
			entitySet = metadata.getEdmEntitySet(eti.getEntitySetName());
		}
		EdmEntityType entityType = entitySet.getType();
		// An empty set, meaning no $select, lets every property through.
		Set<String> selected = names(select);

		List<OProperty<?>> properties = new ArrayList<OProperty<?>>();
		Map<String, Object> keyValues = new LinkedHashMap<String, Object>();
		for (EdmProperty edmProperty : entityType.getProperties()) {
			// Keys are emitted even when $select leaves them out, because the entity key is built
			// from them.
			boolean isKey = entityType.getKeys().contains(edmProperty.getName());
			// A property is skipped only when a $select exists and names neither it nor "*". With
			// $select=Name, Code is dropped but the key DocEntry stays.
			if (!isKey && !selected.isEmpty() && !selected.contains(edmProperty.getName())
					&& !selected.contains("*")) {
				continue;
			}
			// Every metadata property must have a PropInfo, because its JPA field name is
			// dereferenced here to read the value.
			PropInfo propInfo = eti.findPropertyByServiceName(edmProperty.getName());
			Object value = toEdmValue(read(jpaEntity, propInfo.getName()));
			// Complex-typed properties are always sent as a null of their type name; only simple
			// properties carry the value that was read.
			properties.add(edmProperty.getType().isSimple()
					? OProperties.simple(edmProperty.getName(), (EdmSimpleType<?>) edmProperty.getType(), value)
					: OProperties.null_(edmProperty.getName(), edmProperty.getType().getFullyQualifiedTypeName()));
			if (isKey) {
				// The key uses the value as stored in the new OProperty, so key and property
				// agree.
				keyValues.put(edmProperty.getName(), properties.get(properties.size() - 1).getValue());
			}
		}
		// One key property gives a single-value key. Several give a named key, such as
		// DocEntry=1,LineNum=0, in metadata order, because the LinkedHashMap keeps insertion
		// order.
		OEntityKey key = keyValues.size() == 1 ? OEntityKey.create(keyValues.values().iterator().next())
				: OEntityKey.create(keyValues);

		List<OLink> links = new ArrayList<OLink>();
		for (EdmNavigationProperty navigation : entityType.getNavigationProperties()) {
			String name = navigation.getName();
			// Navigation links also obey $select, and nothing forces them in the way keys are
			// forced, so $select=Name drops every link.
			if (!selected.isEmpty() && !selected.contains(name) && !selected.contains("*")) {
				continue;
			}
			String relation = XmlFormatWriter.related + name;
			// The href is relative: set name, key string and navigation name. With key string
			// "(5)", this gives "Customers(5)/Orders".
			String href = entitySet.getName() + key.toKeyString() + "/" + name;
			boolean toMany = navigation.getToRole().getMultiplicity() == EdmMultiplicity.MANY;
			// null means the property is not expanded, so only a deferred link is added. An empty
			// list means it is expanded but with nothing deeper.
			List<EntitySimpleProperty> nested = expanded(expand, name);
			if (nested == null) {
				links.add(toMany ? OLinks.relatedEntities(relation, name, href) : OLinks.relatedEntity(relation, name, href));
				continue;
			}
			// The target set is found from the navigation's target entity type, not from the
			// source set.
			EdmEntitySet targetSet = metadata.getEdmEntitySet(navigation.getToRole().getType());
			EntityTypeInfo targetEti = service.getEntityTypeInfoByEntitySetName(targetSet.getName());
			EntityType<?> targetJpaType = service.getEntityTypeFinder().findEntityType(targetEti);
			Object value = read(jpaEntity, eti.findPropertyByServiceName(name).getName());
			if (toMany) {
				List<OEntity> related = new ArrayList<OEntity>();
				if (value != null) {
					for (Object target : (Collection<?>) value) {
						// Related entities get only the nested expansions and a null $select, so
						// all of their properties are included.
						related.add(jpaEntityToOEntity(metadata, targetSet, targetJpaType, target, nested, null));
					}
				}
				// A null collection still yields an inline link with an empty list, so the
				// relation reads as expanded and empty.
				links.add(OLinks.relatedEntitiesInline(relation, name, href, related));
			} else {
				// A null single target is inlined as null; it does not fall back to a deferred
				// link.
				links.add(OLinks.relatedEntityInline(relation, name, href, value == null ? null
						: jpaEntityToOEntity(metadata, targetSet, targetJpaType, value, nested, null)));
			}
		}
		return OEntities.create(entitySet, key, properties, links);
	}

	/**
	 * A new instance of the JPA entity class with the OData entity's properties and, with
	 * withLinks, its links. On create, properties that have a configured default value start
	 * with it; otherwise the id is taken from the OData entity's key.
	 */
	public static Object createNewJPAEntity(ODataService service, EntityManager em, EntityType<?> jpaEntityType,
			OEntity oEntity, boolean withLinks, boolean isCreate) {
		Object jpaEntity;
		try {
			// The entity class needs an accessible no-argument constructor.
			jpaEntity = jpaEntityType.getJavaType().newInstance();
		} catch (Exception e) {
			throw new SystemException("P132S101", e);
		}
		EntityTypeInfo eti = service.getEntityTypeInfoByClass(jpaEntityType.getJavaType());
		// Defaults are written first so that any property sent in the request overwrites them in
		// applyOProperties.
		if (isCreate) {
			for (PropInfo propInfo : eti.getProperties()) {
				if (propInfo.getDefValue() != null) {
					// Defaults are converted to the field's type, so the text "0" becomes Integer
					// 0 through ConvertUtils, and "N" becomes the enum constant N.
					write(jpaEntity, propInfo.getName(), toJavaValue(propInfo.getDefValue(), propInfo.getType()));
				}
			}
		}
		applyOProperties(service, em, jpaEntityType, oEntity.getProperties(), jpaEntity);
		// The id is set from the key only on update and only for a single id attribute. It is
		// written after the properties, so the URI key wins over a key value in the body.
		// Composite ids are not written here.
		if (!isCreate && oEntity.getEntityKey() != null && jpaEntityType.hasSingleIdAttribute()) {
			write(jpaEntity, eti.getIdName(), typeSafeEntityKey(service, em, jpaEntityType, oEntity.getEntityKey()));
		}
		if (withLinks) {
			// With withLinks false, navigation fields are left as the constructor and defaults
			// made them.
			applyOLinks(service, em, jpaEntityType, oEntity.getLinks(), jpaEntity);
		}
		return jpaEntity;
	}

	/**
	 * Sets the entity's fields from the OData properties of the configured names; properties the
	 * entity type does not configure are ignored.
	 */
	public static void applyOProperties(ODataService service, EntityManager em, EntityType<?> jpaEntityType,
			List<OProperty<?>> properties, Object jpaEntity) {
		EntityTypeInfo eti = service.getEntityTypeInfoByClass(jpaEntityType.getJavaType());
		for (OProperty<?> property : properties) {
			PropInfo propInfo = eti.findPropertyByServiceName(property.getName());
			// Only simple values are written; complex-typed properties are skipped.
			if (propInfo == null || !property.getType().isSimple()) {
				continue;
			}
			// A null value for a primitive field is dropped by write, leaving the field as it was.
			write(jpaEntity, propInfo.getName(), toJavaValue(property.getValue(), propInfo.getType()));
		}
	}

	/**
	 * Sets the entity's navigation fields from the OData links: an inline entity becomes a new
	 * JPA entity, a link by URI ("Customers(1)") the entity found under that key. A collection
	 * field gets the entities added.
	 */
	public static void applyOLinks(ODataService service, EntityManager em, EntityType<?> jpaEntityType,
			List<OLink> links, Object jpaEntity) {
		EntityTypeInfo eti = service.getEntityTypeInfoByClass(jpaEntityType.getJavaType());
		for (OLink link : links) {
			// The link title is matched as the navigation property's service name.
			PropInfo propInfo = eti.findPropertyByServiceName(link.getTitle());
			if (propInfo == null) {
				continue;
			}
			EntityTypeInfo targetEti = service.getEntityTypeInfoByClass(propInfo.getComponentType());
			EntityType<?> targetJpaType = service.getEntityTypeFinder().findEntityType(targetEti);
			List<Object> targets = new ArrayList<Object>();
			if (link.isInline()) {
				// A single inline entity is put in a one-element list so both shapes share the
				// loop; a null one is skipped inside it.
				List<OEntity> related = link.isCollection() ? link.getRelatedEntities()
						: Collections.singletonList(link.getRelatedEntity());
				for (OEntity entity : related) {
					if (entity != null) {
						// Inline entities are built as new entities, with defaults and their own
						// links, recursively down the inline tree.
						targets.add(createNewJPAEntity(service, em, targetJpaType, entity, true, true));
					}
				}
			} else if (link.getHref() != null) {
				String href = link.getHref();
				// Only the text from the last "(" onward is parsed, so "Customers(5)" gives "(5)".
				// An href with no "(" makes substring throw StringIndexOutOfBoundsException.
				OEntityKey key = OEntityKey.parse(href.substring(href.lastIndexOf('(')));
				Object target = em.find(targetJpaType.getJavaType(), typeSafeEntityKey(service, em, targetJpaType, key));
				// A key that matches no row adds nothing, so the field is left as it was rather
				// than set to null.
				if (target != null) {
					targets.add(target);
				}
			}
			if (propInfo.isCollection()) {
				@SuppressWarnings("unchecked")
				Collection<Object> values = (Collection<Object>) read(jpaEntity, propInfo.getName());
				if (values == null) {
					// A missing collection is created to fit the declared type: a HashSet for Set
					// fields and an ArrayList otherwise. It is stored first, so addAll fills the
					// instance the entity holds.
					values = Set.class.isAssignableFrom(propInfo.getType()) ? new HashSet<Object>() : new ArrayList<Object>();
					write(jpaEntity, propInfo.getName(), values);
				}
				values.addAll(targets);
			} else if (!targets.isEmpty()) {
				// A single-valued field takes the first target. A link that resolved to nothing
				// leaves the field untouched.
				write(jpaEntity, propInfo.getName(), targets.get(0));
			}
		}
	}

	/**
	 * Whole paths are collected as given. A null list gives an empty set, which callers read as no
	 * $select.
	 */
	private static Set<String> names(List<EntitySimpleProperty> properties) {
		Set<String> names = new HashSet<String>();
		if (properties != null) {
			for (EntitySimpleProperty property : properties) {
				names.add(property.getPropertyName());
			}
		}
		return names;
	}

	/**
	 * null when the navigation property is not expanded; else the expansions below it.
	 */
	private static List<EntitySimpleProperty> expanded(List<EntitySimpleProperty> expand, String name) {
		if (expand == null) {
			return null;
		}
		// Stays null until a path matches, which keeps "not expanded" (null) apart from "expanded
		// with nothing deeper" (empty list).
		List<EntitySimpleProperty> nested = null;
		for (EntitySimpleProperty property : expand) {
			String path = property.getPropertyName();
			// The "/" check stops prefixes from matching, so the name "Order" does not take the
			// path "Orders".
			if (path.equals(name) || path.startsWith(name + "/")) {
				if (nested == null) {
					nested = new ArrayList<EntitySimpleProperty>();
				}
				// Only the part below this level is kept. For Orders, "Orders/Lines" adds "Lines"
				// and a plain "Orders" adds nothing.
				if (path.length() > name.length()) {
					nested.add(Expression.simpleProperty(path.substring(name.length() + 1)));
				}
			}
		}
		return nested;
	}

	private static Object read(Object bean, String name) {
		try {
			return PropertyUtils.getProperty(bean, name);
		} catch (Exception e) {
			throw new SystemException("P132S101", e);
		}
	}

	private static void write(Object bean, String name, Object value) {
		try {
			// null is not written into a primitive field. A new entity's int field keeps 0. The
			// type lookup also fails early for an unknown property name.
			if (value == null && PropertyUtils.getPropertyType(bean, name).isPrimitive()) {
				return;
			}
			PropertyUtils.setProperty(bean, name, value);
		} catch (Exception e) {
			throw new SystemException("P132S101", e);
		}
	}

	/**
	 * Java values in the form the EDM types take: enums by name; dates and numbers stay as they
	 * are (OProperties converts dates).
	 */
	private static Object toEdmValue(Object value) {
		// An enum constant becomes its name, such as OPEN, which toJavaValue turns back with
		// Enum.valueOf.
		return value instanceof Enum ? ((Enum<?>) value).name() : value;
	}

	/**
	 * An OData value (or the text of a default value) converted to the Java type of an entity
	 * field: numbers between number types, EDM date-times to Date, Timestamp, Calendar, text to
	 * enums, numbers and booleans.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object toJavaValue(Object value, Class<?> type) {
		// A null type means no conversion, so the value is returned as it is.
		if (value == null || type == null) {
			return value;
		}
		// Primitive targets are compared as their wrappers, so an Integer already fits an int
		// field.
		Class<?> boxed = type.isPrimitive() ? ClassUtils.primitiveToWrapper(type) : type;
		// A value that already has the target type is returned at once, with no copy.
		if (boxed.isInstance(value)) {
			return value;
		}
		if (type.isEnum()) {
			// The value's text is used as the constant name; a name that does not match throws
			// IllegalArgumentException.
			return Enum.valueOf((Class<Enum>) type, value.toString());
		}
		// Joda values become java.util.Date so that the Date branch below handles them. Local
		// values use the default time zone, and a LocalTime is placed on today's date.
		if (value instanceof LocalDateTime) {
			value = ((LocalDateTime) value).toDate();
		} else if (value instanceof DateTime) {
			value = ((DateTime) value).toDate();
		} else if (value instanceof LocalTime) {
			value = ((LocalTime) value).toDateTimeToday().toDate();
		}
		// Dates move by their epoch milliseconds into the SQL types or a default-zone Calendar, so
		// a Date of 0 becomes Timestamp 0.
		if (value instanceof Date) {
			long millis = ((Date) value).getTime();
			if (boxed == Timestamp.class) {
				return new Timestamp(millis);
			} else if (boxed == java.sql.Date.class) {
				return new java.sql.Date(millis);
			} else if (boxed == Time.class) {
				return new Time(millis);
			} else if (Calendar.class.isAssignableFrom(boxed)) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(millis);
				return calendar;
			} else if (boxed.isAssignableFrom(Date.class)) {
				return value;
			}
		}
		// Number targets convert by narrowing or widening. A Long 300 for a Byte field becomes 44
		// by byteValue.
		if (value instanceof Number && Number.class.isAssignableFrom(boxed)) {
			Number number = (Number) value;
			if (boxed == Integer.class) {
				return number.intValue();
			} else if (boxed == Long.class) {
				return number.longValue();
			} else if (boxed == Short.class) {
				return number.shortValue();
			} else if (boxed == Byte.class) {
				return number.byteValue();
			} else if (boxed == Double.class) {
				return number.doubleValue();
			} else if (boxed == Float.class) {
				return number.floatValue();
			} else if (boxed == BigDecimal.class) {
				// BigDecimal is built from the number's text, so Double 0.1 becomes exactly 0.1,
				// not its binary expansion.
				return new BigDecimal(number.toString());
			} else if (boxed == BigInteger.class) {
				// BigInteger drops any fraction, so 12.9 becomes 12.
				return new BigDecimal(number.toString()).toBigInteger();
			}
		}
		if (value instanceof Guid && boxed == String.class) {
			return value.toString();
		}
		// Every other case goes through the value's text with ConvertUtils, so "true" becomes
		// Boolean true and "42" becomes Long 42 for a Long field.
		return ConvertUtils.convert(value.toString(), boxed);
	}
}
