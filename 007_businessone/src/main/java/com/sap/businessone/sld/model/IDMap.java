/*
 * Stores a uniquely named integer counter as a row in the IDMaps table, with the persistent state
 * held in id, name and nextIdentity. The public getters and setters go through the
 * _persistence_get_/_persistence_set_ accessors. Those accessors first test the attribute against
 * the current fetch group, and setters then report the change to any attached listener before
 * writing the field. EclipseLink reads and writes fields by attribute name through
 * _persistence_get and _persistence_set, which skip both steps. It keeps its per-instance
 * bookkeeping (primary key, cache key, session, fetch group, relationships) in the transient
 * fields.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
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

@Entity
@Table(name = "IDMaps")
public class IDMap extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
		PersistenceWeavedRest {

	private static final long serialVersionUID = 2042722971634139615L;

	/**
	 * Taken from database sequence SEQ_IDMAPS_ID; with allocationSize 1 each new row costs one
	 * sequence call, and no block of values is reserved ahead.
	 */
	@Id
	@Column(name = "ID")
	@GeneratedValue(generator = "IDMaps_SEQ")
	@SequenceGenerator(name = "IDMaps_SEQ", sequenceName = "SEQ_IDMAPS_ID", allocationSize = 1)
	private Integer id;
	/**
	 * Required and unique at the database, up to 100 characters; inserting a second row with an
	 * existing name fails there, not in this class.
	 */
	@Basic(optional = false)
	@Column(unique = true, length = 100)
	private String name;
	/**
	 * Required; the entity only stores this value and nothing in this class advances it.
	 */
	@Basic(optional = false)
	private Integer nextIdentity;

	// EclipseLink weaving state
	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	/**
	 * When null, setters write the field without raising any change event.
	 */
	protected transient PropertyChangeListener _persistence_listener;
	/**
	 * Excluded from both JPA mapping and XML binding; while null, every attribute counts as
	 * fetched.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;

	public IDMap() {
		super();
	}

	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public String getName() {
		return _persistence_get_name();
	}

	public void setName(String name) {
		_persistence_set_name(name);
	}

	public Integer getNextIdentity() {
		return _persistence_get_nextIdentity();
	}

	public void setNextIdentity(Integer nextIdentity) {
		_persistence_set_nextIdentity(nextIdentity);
	}

	/**
	 * Mixes id, name and nextIdentity with multiplier 31, a null field adding 0; all three null
	 * gives 31*(31*(31*1+0)+0)+0 = 29791. Since every field feeds the hash, none may change while
	 * the object sits in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_name() == null) ? 0 : _persistence_get_name().hashCode());
		result = prime * result
				+ ((_persistence_get_nextIdentity() == null) ? 0 : _persistence_get_nextIdentity().hashCode());
		return result;
	}

	/**
	 * Requires the exact same class, so a subclass instance never equals an IDMap; two null fields
	 * count as equal, and all three fields must match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IDMap other = (IDMap) obj;
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null)
				return false;
		} else if (!_persistence_get_id().equals(other._persistence_get_id()))
			return false;
		if (_persistence_get_name() == null) {
			if (other._persistence_get_name() != null)
				return false;
		} else if (!_persistence_get_name().equals(other._persistence_get_name()))
			return false;
		if (_persistence_get_nextIdentity() == null) {
			if (other._persistence_get_nextIdentity() != null)
				return false;
		} else if (!_persistence_get_nextIdentity().equals(other._persistence_get_nextIdentity()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "IDMap [id=" + _persistence_get_id() + ", name=" + _persistence_get_name() + ", nextIdentity="
				+ _persistence_get_nextIdentity() + "]";
	}

	/**
	 * Clears the tracking links on the copy made by _persistence_shallow_clone so it does not
	 * report to the source's listener or session; the cache key and relationship info stay as
	 * copied.
	 */
	public Object _persistence_post_clone() {
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Any Throwable from super.clone(), checked or not, is passed to rethrow and thrown unchanged,
	 * so this method declares no exception.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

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

	/**
	 * The argument is not used; the result is a fresh instance with every field unset.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new IDMap();
	}

	// attribute names are interned, so identity comparison is used
	public Object _persistence_get(String attribute) {
		// A name that matches none of the three literals by reference, such as a copy of "name"
		// built at runtime, falls through to null.
		if (attribute == "nextIdentity") {
			return nextIdentity;
		}
		if (attribute == "name") {
			return name;
		}
		if (attribute == "id") {
			return id;
		}
		return null;
	}

	/**
	 * An unknown attribute name is ignored without error; a value of the wrong type throws
	 * ClassCastException at the cast.
	 */
	public void _persistence_set(String attribute, Object value) {
		if (attribute == "nextIdentity") {
			nextIdentity = (Integer) value;
			return;
		}
		if (attribute == "name") {
			name = (String) value;
			return;
		}
		if (attribute == "id") {
			id = (Integer) value;
			return;
		}
	}

	public Integer _persistence_get_nextIdentity() {
		// Checked before the read so an attribute left out of the fetch group is handled by
		// EclipseLink instead of returning the unloaded field value.
		_persistence_checkFetched("nextIdentity");
		return nextIdentity;
	}

	public void _persistence_set_nextIdentity(Integer nextIdentity) {
		// The fetch check runs first so that the old value handed to the listener is the loaded
		// one; the event goes out before the field is overwritten.
		_persistence_checkFetchedForSet("nextIdentity");
		_persistence_propertyChange("nextIdentity", this.nextIdentity, nextIdentity);
		this.nextIdentity = nextIdentity;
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

	public Integer _persistence_get_id() {
		_persistence_checkFetched("id");
		return id;
	}

	public void _persistence_set_id(Integer id) {
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
		// Compares by reference: an event fires when two different Integer objects hold the same
		// number, and none fires for the same object or for null to null.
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
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	/**
	 * Reads pass through here from every _persistence_get_ accessor; only attributes missing from
	 * a non-null fetch group reach EntityManagerImpl.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker) this, attribute);
		}
	}

	/**
	 * Counterpart for writes, called by every _persistence_set_ accessor before the change event.
	 */
	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker) this, attribute);
		}
	}

	public List _persistence_getRelationships() {
		return _persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(List list) {
		_persistence_relationshipInfo = list;
	}

	/**
	 * Link for this entity's REST representation, held with the other transient bookkeeping and
	 * set only through _persistence_setHref.
	 */
	protected transient Link _persistence_href;

	public Link _persistence_getHref() {
		return _persistence_href;
	}

	public void _persistence_setHref(Link link) {
		_persistence_href = link;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so a checked Throwable is thrown as is without
		// wrapping; the RuntimeException return type only lets callers write "throw rethrow(...)"
		// and it never returns.
		throw (T) thrown;
	}

}
