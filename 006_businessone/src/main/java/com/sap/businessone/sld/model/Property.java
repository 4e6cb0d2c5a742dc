/*
 * Maps the rows of the Properties table onto an abstract entity that carries EclipseLink's weaving
 * interfaces and implements them itself. Each public getter and setter passes through a matching
 * _persistence_get_ or _persistence_set_ accessor. A read first makes sure the attribute is
 * fetched. A write checks the same, reports the old and new value to the change listener, and only
 * then assigns. The name-keyed _persistence_get and _persistence_set let EclipseLink read and
 * write fields by attribute name. _persistence_shallow_clone and _persistence_post_clone together
 * build copies that share no listener, session or fetch group with their source.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * A named value of an extension, one row per value in the Properties table. The propertyType
 * column holds the layer the row belongs to (Extension, Deployment, Assignment) and picks the
 * subclass it loads as. AssignmentProperty is shipped in its woven form and reaches the weaving
 * state through the members below; the plain subclasses set the protected fields directly.
 * EntityId holds the id of the row's owner in the table its layer names, so the subclasses declare
 * no foreign key on it. PersistenceObject is declared by the woven subclass only: EclipseLink
 * shallow-clones a class that declares it itself and then skips its direct mappings, so the plain
 * subclasses' copies would lose them (the backup of an ExtensionProperty had no id: "primary key update").
 */
@Entity
@Table(name = "Properties")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "propertyType")
public abstract class Property extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = 5149906370735521904L;

	/**
	 * Taken from SEQ_PROPERTIES_ID, one value per insert, and null on a new property until it is
	 * persisted.
	 */
	@Id
	@GeneratedValue(generator = "Properties")
	@SequenceGenerator(name = "Properties", sequenceName = "SEQ_PROPERTIES_ID", allocationSize = 1)
	@DataServiceColumn(name = "ID")
	@Column(name = "Id")
	protected Integer id;

	/**
	 * Marked updatable = false for the data service, as are name, description and configurable.
	 * value carries no such flag, so it is the field a data service client can change.
	 */
	@Column(name = "ValidValuesInfo", length = 4000)
	@DataServiceColumn(name = "ValidValuesInfo", updatable = false)
	protected String validValuesInfo;

	/**
	 * No length is given, so the column gets the JPA default length of 255.
	 */
	@Column(name = "Name")
	@DataServiceColumn(name = "PropertyName", updatable = false)
	protected String name;

	@Column(name = "Value", length = 4000)
	@DataServiceColumn(name = "PropertyValue")
	protected String value;

	@DataServiceColumn(name = "Description", updatable = false)
	protected String description;

	/**
	 * A primitive boolean, so it is false on a new property until it is set.
	 */
	@DataServiceColumn(name = "Configurable", updatable = false)
	protected boolean configurable;

	/**
	 * The discriminator value of the row, kept equal to it by the subclasses' constructors.
	 */
	protected String propertyType;

	// State kept for EclipseLink weaving (identity, change tracking, fetch groups, REST)
	protected transient Object _persistence_primaryKey;
	/**
	 * The cache entry EclipseLink attaches to this object; it is only stored and returned here.
	 */
	protected transient CacheKey _persistence_cacheKey;
	/**
	 * Set by EclipseLink for change tracking. While it is null, setters report no change.
	 */
	protected transient PropertyChangeListener _persistence_listener;
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	/**
	 * A flag for EclipseLink, read and written through its two accessors and left as it was by
	 * _persistence_post_clone.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	/**
	 * The session this object belongs to. _persistence_post_clone clears it so a copy is not tied
	 * to its source's session.
	 */
	protected transient Session _persistence_session;
	/**
	 * State for EclipseLink's REST support, together with the href below. Both are only stored and
	 * returned here, and _persistence_post_clone leaves them as they were.
	 */
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;

	/**
	 * The public accessors delegate to the _persistence_ methods rather than touching the field.
	 * That way an unfetched attribute is loaded, and a change is reported, before the field is
	 * read or changed.
	 */
	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public String getValidValuesInfo() {
		return _persistence_get_validValuesInfo();
	}

	public void setValidValuesInfo(String validValuesInfo) {
		_persistence_set_validValuesInfo(validValuesInfo);
	}

	public String getName() {
		return _persistence_get_name();
	}

	public void setName(String name) {
		_persistence_set_name(name);
	}

	public String getValue() {
		return _persistence_get_value();
	}

	public void setValue(String value) {
		_persistence_set_value(value);
	}

	public String getDescription() {
		return _persistence_get_description();
	}

	public void setDescription(String description) {
		_persistence_set_description(description);
	}

	public boolean getConfigurable() {
		return _persistence_get_configurable();
	}

	public void setConfigurable(boolean configurable) {
		_persistence_set_configurable(configurable);
	}

	public String getPropertyType() {
		return _persistence_get_propertyType();
	}

	public void setPropertyType(String propertyType) {
		_persistence_set_propertyType(propertyType);
	}

	/**
	 * Clears the listener, fetch group, session and cached primary key, then returns this. An
	 * object cleaned this way neither reports to a listener nor carries a session or key from its
	 * source. The cache key, relationship list and href are left as they were.
	 */
	public Object _persistence_post_clone() {
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Makes a field-by-field copy through super.clone(). A CloneNotSupportedException is rethrown
	 * unchecked as IllegalStateException.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Woven subclasses return their own new instance; for the plain ones a new instance of the
	 * runtime class is made through its no-argument constructor.
	 */
	public Object _persistence_new(PersistenceObject object) {
		// Property is abstract, so getClass() is always a concrete subclass. The argument is not
		// used, and a missing or inaccessible no-argument constructor ends in
		// IllegalStateException.
		try {
			return getClass().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the primary key that EclipseLink sets through _persistence_setId, not the id field.
	 * It is null after _persistence_post_clone until it is set again.
	 */
	public Object _persistence_getId() {
		return _persistence_primaryKey;
	}

	public void _persistence_setId(Object primaryKey) {
		_persistence_primaryKey = primaryKey;
	}

	public CacheKey _persistence_getCacheKey() {
		return _persistence_cacheKey;
	}

	public void _persistence_setCacheKey(CacheKey key) {
		_persistence_cacheKey = key;
	}

	// Attribute names are compared by identity, as EclipseLink passes interned names
	public Object _persistence_get(String attribute) {
		if (attribute == "id") {
			return id;
		}
		if (attribute == "validValuesInfo") {
			return validValuesInfo;
		}
		if (attribute == "name") {
			return name;
		}
		if (attribute == "value") {
			return value;
		}
		if (attribute == "description") {
			return description;
		}
		if (attribute == "configurable") {
			return configurable;
		}
		if (attribute == "propertyType") {
			return propertyType;
		}
		// Reached for any name not listed above, including a name that is equal to a listed one
		// but is not the same String instance.
		return null;
	}

	/**
	 * Uses the same identity matching as _persistence_get. An unknown name is ignored without
	 * error, and a value of the wrong type fails with ClassCastException.
	 */
	public void _persistence_set(String attribute, Object value) {
		if (attribute == "id") {
			id = (Integer) value;
			return;
		}
		if (attribute == "validValuesInfo") {
			validValuesInfo = (String) value;
			return;
		}
		if (attribute == "name") {
			name = (String) value;
			return;
		}
		if (attribute == "value") {
			// this. is needed because the parameter named value hides the field.
			this.value = (String) value;
			return;
		}
		if (attribute == "description") {
			description = (String) value;
			return;
		}
		if (attribute == "configurable") {
			// Unboxing into the primitive field means a null value here throws
			// NullPointerException.
			configurable = (Boolean) value;
			return;
		}
		if (attribute == "propertyType") {
			propertyType = (String) value;
			return;
		}
	}

	public Integer _persistence_get_id() {
		// The fetch check comes first, so a partially loaded object fills in id before it is
		// returned.
		_persistence_checkFetched("id");
		return id;
	}

	public void _persistence_set_id(Integer id) {
		// Order matters. The fetch check comes first, so the reported old value is the loaded one.
		// The event is sent before assignment, while this.id still holds the old value. Every
		// _persistence_set_ method below follows this order.
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	public String _persistence_get_validValuesInfo() {
		_persistence_checkFetched("validValuesInfo");
		return validValuesInfo;
	}

	public void _persistence_set_validValuesInfo(String validValuesInfo) {
		_persistence_checkFetchedForSet("validValuesInfo");
		_persistence_propertyChange("validValuesInfo", this.validValuesInfo, validValuesInfo);
		this.validValuesInfo = validValuesInfo;
	}

	public String _persistence_get_name() {
		_persistence_checkFetched("name");
		return name;
	}

	public void _persistence_set_name(String name) {
		_persistence_checkFetchedForSet("name");
		_persistence_propertyChange("name", this.name, name);
		this.name = name;
	}

	public String _persistence_get_value() {
		_persistence_checkFetched("value");
		return value;
	}

	public void _persistence_set_value(String value) {
		_persistence_checkFetchedForSet("value");
		_persistence_propertyChange("value", this.value, value);
		this.value = value;
	}

	public String _persistence_get_description() {
		_persistence_checkFetched("description");
		return description;
	}

	public void _persistence_set_description(String description) {
		_persistence_checkFetchedForSet("description");
		_persistence_propertyChange("description", this.description, description);
		this.description = description;
	}

	public boolean _persistence_get_configurable() {
		_persistence_checkFetched("configurable");
		return configurable;
	}

	public void _persistence_set_configurable(boolean configurable) {
		_persistence_checkFetchedForSet("configurable");
		// Both arguments are autoboxed to Boolean. Because the cached TRUE and FALSE instances are
		// used, the reference test in _persistence_propertyChange fires only when the value really
		// changes.
		_persistence_propertyChange("configurable", this.configurable, configurable);
		this.configurable = configurable;
	}

	public String _persistence_get_propertyType() {
		_persistence_checkFetched("propertyType");
		return propertyType;
	}

	public void _persistence_set_propertyType(String propertyType) {
		_persistence_checkFetchedForSet("propertyType");
		_persistence_propertyChange("propertyType", this.propertyType, propertyType);
		this.propertyType = propertyType;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	/**
	 * Installed by EclipseLink when change tracking starts; _persistence_post_clone sets it back
	 * to null.
	 */
	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
		// The values are compared by reference, so two distinct but equal String instances still
		// produce an event. No event is sent while no listener is set.
		if (_persistence_listener != null && oldValue != newValue) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
		}
	}

	public Session _persistence_getSession() {
		return _persistence_session;
	}

	public void _persistence_setSession(Session session) {
		_persistence_session = session;
	}

	public FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(FetchGroup group) {
		_persistence_fetchGroup = group;
	}

	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
		_persistence_shouldRefreshFetchGroup = shouldRefresh;
	}

	public void _persistence_resetFetchGroup() {
	}

	public boolean _persistence_isAttributeFetched(String attribute) {
		// A null fetch group means the object was loaded whole, so every attribute counts as
		// fetched. Example: with a group holding only name, asking for value returns false.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			// Hands the missing attribute to EclipseLink's EntityManagerImpl before the caller
			// reads the field.
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			// The write-side counterpart, called by each _persistence_set_ method before it sends
			// its change event.
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
		}
	}

	public List _persistence_getRelationships() {
		return _persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(List list) {
		_persistence_relationshipInfo = list;
	}

	public Link _persistence_getHref() {
		return _persistence_href;
	}

	public void _persistence_setHref(Link link) {
		_persistence_href = link;
	}
}
