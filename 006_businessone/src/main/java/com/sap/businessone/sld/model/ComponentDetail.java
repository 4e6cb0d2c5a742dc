/*
 * Maps the abstract root of a single-table hierarchy and carries the weaving members itself, so
 * the persistence runtime can track identity, cache key, attribute changes, fetch groups and REST
 * links on every subclass instance. Public getters and setters never touch the fields directly.
 * They go through the _persistence_get_ and _persistence_set_ accessors, which first ask the fetch
 * group whether the attribute is loaded. Setters also report the change to the registered listener
 * before storing the value. The reflective _persistence_get and _persistence_set pair skips both
 * steps. Equality and hashing combine id and externalUrls, read through the same fetch-checked
 * accessors.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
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
 * Details of a landscape component, one row per component in the ComponentDetails table. The
 * SPType column tells the kinds apart (SldDetail, B1WebServerDetail, MobileServiceDetail). The first two are shipped in
 * their woven form and reach the weaving state through the members below; MobileServiceDetail is
 * plain.
 */
@DataService(entitySetName = "ComponentDetails", entityName = "ComponentDetail")
@Entity
@Table(name = "ComponentDetails")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "SPType")
public abstract class ComponentDetail extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = -2308447812391275671L;

	/**
	 * No generator is declared, so the id must be assigned before the row is persisted.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * The addresses the component is reached at from outside; EndpointUtils reads the SLD row's
	 * value as the server's external address.
	 */
	@Column(name = "ExternalUrls", length = 2000)
	@DataServiceColumn(name = "ExternalUrls")
	private String externalUrls;

	// State kept for EclipseLink weaving (identity, change tracking, fetch groups, REST)
	protected transient Object _persistence_primaryKey;
	/**
	 * Unlike the listener, fetch group, session and primary key, this reference is left as it is
	 * by _persistence_post_clone.
	 */
	protected transient CacheKey _persistence_cacheKey;
	/**
	 * Receives a PropertyChangeEvent from every accessor setter that changes a value; while it is
	 * null, setters only assign.
	 */
	protected transient PropertyChangeListener _persistence_listener;
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;

	/**
	 * Reading through the fetch check means an unfetched id is first handed to
	 * EntityManagerImpl.processUnfetchedAttribute.
	 */
	public Integer getId() {
		return _persistence_get_id();
	}

	/**
	 * Goes through the change-tracking setter, so a registered listener sees the id change.
	 */
	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public String getExternalUrls() {
		return _persistence_get_externalUrls();
	}

	public void setExternalUrls(String externalUrls) {
		_persistence_set_externalUrls(externalUrls);
	}

	/**
	 * Hashes the same two values equals compares, so equal instances hash alike, and nulls are
	 * accepted by Objects.hash. The hash moves when id or externalUrls is set, so an instance must
	 * not be changed while it sits in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(_persistence_get_id(), _persistence_get_externalUrls());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// getClass rather than instanceof, so instances of two different subclasses never compare
		// equal, even with the same id and URLs.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ComponentDetail other = (ComponentDetail) obj;
		return Objects.equals(_persistence_get_id(), other._persistence_get_id())
				&& Objects.equals(_persistence_get_externalUrls(), other._persistence_get_externalUrls());
	}

	/**
	 * Meant for the copy made by _persistence_shallow_clone. It clears per-instance runtime state
	 * so the copy does not share it with the original. It returns the same object, so the call can
	 * be chained.
	 */
	public Object _persistence_post_clone() {
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Field-by-field copy via Object.clone; since the class implements Cloneable, the catch branch
	 * turns an unexpected failure into an unchecked exception.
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
		// Class.newInstance needs an accessible no-argument constructor; an abstract runtime class
		// or a missing constructor ends in an IllegalStateException wrapping the reflection error.
		// The argument is not used.
		try {
			return getClass().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The runtime's primary-key object is kept apart from the mapped id field: setId does not
	 * change it, and _persistence_setId does not change id.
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
		// A name built at runtime, such as "i" + "d", is a different String object and falls
		// through to the null return.
		if (attribute == "id") {
			return id;
		}
		if (attribute == "externalUrls") {
			return externalUrls;
		}
		return null;
	}

	public void _persistence_set(String attribute, Object value) {
		// No fetch check and no change event here, unlike _persistence_set_id. A value of the
		// wrong type throws ClassCastException, and unknown names are silently ignored.
		if (attribute == "id") {
			id = (Integer) value;
			return;
		}
		if (attribute == "externalUrls") {
			externalUrls = (String) value;
		}
	}

	public Integer _persistence_get_id() {
		_persistence_checkFetched("id");
		return id;
	}

	public void _persistence_set_id(Integer id) {
		_persistence_checkFetchedForSet("id");
		// The event fires before the assignment, so the listener can still read the old value from
		// the field.
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	public String _persistence_get_externalUrls() {
		_persistence_checkFetched("externalUrls");
		return externalUrls;
	}

	public void _persistence_set_externalUrls(String externalUrls) {
		_persistence_checkFetchedForSet("externalUrls");
		_persistence_propertyChange("externalUrls", this.externalUrls, externalUrls);
		this.externalUrls = externalUrls;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
		// Compares by reference. Setting externalUrls from null to null sends nothing, but
		// replacing "a" with a new String holding "a" still sends an event. Likewise, setting id
		// to 1000 twice through autoboxing fires twice, since Integer values outside the boxing
		// cache are distinct objects.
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
		// With a fetch group present, only attributes named in it count as fetched; for example, a
		// group holding only "id" makes reading externalUrls go through processUnfetchedAttribute.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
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
