/*
 * Maps a row of the Users table to a JPA entity published as the Users entity set. It carries an
 * integer key, a status string, a deleted flag and two lazily loaded collections, groups and user
 * bindings. Each public property accessor delegates to a _persistence_get_ or _persistence_set_
 * method. A read first checks the fetch group; a write checks it, reports the old and new values
 * to the change listener, and then stores. The other _persistence_ methods hold the per-instance
 * state EclipseLink keeps on a managed object and let it create, clone, read and write instances
 * by attribute name.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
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
 * Implements the EclipseLink weaving interfaces directly, so the library finds key, cache,
 * fetch-group, change-tracking and REST-link support on the instance through the _persistence_
 * members below.
 */
@Entity
@Table(name = "Users")
@DataService(entitySetName = "Users", 
	entityName = "User")
public class User extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
		PersistenceWeavedRest {

	private static final long serialVersionUID = 1282488699011152877L;

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	@ManyToMany(mappedBy = "users", fetch = FetchType.LAZY)
	@DataServiceColumn(name = "Groups")
	private List<Grp> grps;

	@OneToMany(mappedBy = "user", fetch = FetchType.LAZY)
	@DataServiceColumn(name = "SBOUserBindings")
	private List<B1UserBinding> b1UserBindings;

	/**
	 * Every new instance starts as "Inactive" rather than null, including those made by
	 * _persistence_new; the column holds up to 100 characters.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status = "Inactive";

	/**
	 * A Boolean, so null is a third state; equals treats two nulls as equal and hashCode counts
	 * null as 0.
	 */
	@DataServiceColumn(name = "Deleted")
	private Boolean deleted;

	// EclipseLink weaving state
	protected transient Object _persistence_primaryKey;

	protected transient CacheKey _persistence_cacheKey;

	protected transient PropertyChangeListener _persistence_listener;

	/**
	 * Null means the instance is not partially loaded, and every attribute then counts as fetched.
	 * Unlike the neighbouring fields it lacks the transient keyword, so Java serialization keeps
	 * it, while the annotations keep it out of the mapping and the XML binding.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	protected transient boolean _persistence_shouldRefreshFetchGroup;

	protected transient Session _persistence_session;

	protected transient List _persistence_relationshipInfo;

	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public List<B1UserBinding> getB1UserBindings() {
		return _persistence_get_b1UserBindings();
	}

	public List<Grp> getGrps() {
		return _persistence_get_grps();
	}

	public void setGrps(List<Grp> grps) {
		_persistence_set_grps(grps);
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public void setB1UserBindings(List<B1UserBinding> b1UserBindings) {
		_persistence_set_b1UserBindings(b1UserBindings);
	}

	public String getStatus() {
		return _persistence_get_status();
	}

	public void setStatus(String status) {
		_persistence_set_status(status);
	}

	public Boolean getDeleted() {
		return _persistence_get_deleted();
	}

	public void setDeleted(Boolean deleted) {
		_persistence_set_deleted(deleted);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Example: deleted null, id 5 and status null give 31*1+0 = 31, then 31*31+5 = 966, then
		// 31*966+0 = 29946. Each value is read through the fetch-checked accessors.
		int result = 1;
		result = prime * result
				+ ((_persistence_get_deleted() == null) ? 0 : _persistence_get_deleted().hashCode());
		result = prime * result
				+ ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result
				+ ((_persistence_get_status() == null) ? 0 : _persistence_get_status().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so an instance of a subclass is never equal to a plain
		// User. Only deleted, id and status are compared; the group and binding lists are ignored.
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		if (_persistence_get_deleted() == null) {
			if (other._persistence_get_deleted() != null)
				return false;
		} else if (!_persistence_get_deleted().equals(other._persistence_get_deleted()))
			return false;
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null)
				return false;
		} else if (!_persistence_get_id().equals(other._persistence_get_id()))
			return false;
		if (_persistence_get_status() == null) {
			if (other._persistence_get_status() != null)
				return false;
		} else if (!_persistence_get_status().equals(other._persistence_get_status()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Leaves out the two collections, so printing does not read the lazy lists.
		return "User [id=" + _persistence_get_id() + ", status=" + _persistence_get_status() + ", deleted="
				+ _persistence_get_deleted() + "]";
	}

	/**
	 * Clears the listener, fetch group, session and primary key so the copy is not tied to the
	 * source's tracking; the cache key, relationship list and link are left untouched.
	 */
	public Object _persistence_post_clone() {
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	public Object _persistence_shallow_clone() {
		try {
			// Any failure from clone, checked or not, leaves through rethrow unchanged rather than
			// wrapped.
			return super.clone();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public Object _persistence_getId() {
		return _persistence_primaryKey;
	}

	public void _persistence_setId(Object o) {
		_persistence_primaryKey = o;
	}

	public CacheKey _persistence_getCacheKey() {
		return _persistence_cacheKey;
	}

	public void _persistence_setCacheKey(CacheKey key) {
		_persistence_cacheKey = key;
	}

	public Object _persistence_new(PersistenceObject object) {
		// Ignores its argument and returns a blank User whose status is already "Inactive".
		return new User();
	}

	// attribute names are interned by EclipseLink, so identity comparison is used
	public Object _persistence_get(String s) {
		// Reads the field directly, skipping the fetch check; an unknown name returns null. Only
		// the interned literal matches: a name made with new String("status") fails the == test
		// unless it is interned first.
		if (s == "b1UserBindings")
			return b1UserBindings;
		if (s == "deleted")
			return deleted;
		if (s == "id")
			return id;
		if (s == "grps")
			return grps;
		if (s == "status")
			return status;
		return null;
	}

	public void _persistence_set(String s, Object o) {
		// Writes the field directly, with no fetch check and no change event. An unknown name is
		// ignored, and a value of the wrong type throws ClassCastException from the cast.
		if (s == "b1UserBindings") {
			b1UserBindings = (List) o;
			return;
		}
		if (s == "deleted") {
			deleted = (Boolean) o;
			return;
		}
		if (s == "id") {
			id = (Integer) o;
			return;
		}
		if (s == "grps") {
			grps = (List) o;
			return;
		}
		if (s == "status") {
			status = (String) o;
			return;
		}
	}

	public List _persistence_get_b1UserBindings() {
		_persistence_checkFetched("b1UserBindings");
		return b1UserBindings;
	}

	public void _persistence_set_b1UserBindings(List b1UserBindings) {
		// Order matters: the fetch check runs first, then the event is built from the old field
		// value, and only then is the field overwritten. Assigning first would report the new
		// value as the old one. The other setters below follow the same order.
		_persistence_checkFetchedForSet("b1UserBindings");
		_persistence_propertyChange("b1UserBindings", this.b1UserBindings, b1UserBindings);
		this.b1UserBindings = b1UserBindings;
	}

	public Boolean _persistence_get_deleted() {
		_persistence_checkFetched("deleted");
		return deleted;
	}

	public void _persistence_set_deleted(Boolean deleted) {
		_persistence_checkFetchedForSet("deleted");
		_persistence_propertyChange("deleted", this.deleted, deleted);
		this.deleted = deleted;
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

	public List _persistence_get_grps() {
		_persistence_checkFetched("grps");
		return grps;
	}

	public void _persistence_set_grps(List grps) {
		_persistence_checkFetchedForSet("grps");
		_persistence_propertyChange("grps", this.grps, grps);
		this.grps = grps;
	}

	public String _persistence_get_status() {
		_persistence_checkFetched("status");
		return status;
	}

	public void _persistence_set_status(String status) {
		_persistence_checkFetchedForSet("status");
		_persistence_propertyChange("status", this.status, status);
		this.status = status;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	public void _persistence_propertyChange(String s, Object o, Object o1) {
		// Compares by reference, not with equals. Setting status to a different String object with
		// the same text still fires an event, while passing the very same object fires none. No
		// event is sent when no listener is attached.
		if (_persistence_listener != null && o != o1)
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, s, o, o1));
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

	public void _persistence_setShouldRefreshFetchGroup(boolean z) {
		_persistence_shouldRefreshFetchGroup = z;
	}

	public void _persistence_resetFetchGroup() {
	}

	public boolean _persistence_isAttributeFetched(String s) {
		// A null fetch group means a full load, so every name counts as fetched; otherwise the
		// group decides membership.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(s);
	}

	public void _persistence_checkFetched(String s) {
		// Only attributes outside the fetch group are handed to EntityManagerImpl, which deals
		// with the unfetched read before the caller returns the field.
		if (!_persistence_isAttributeFetched(s))
			EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker) this, s);
	}

	public void _persistence_checkFetchedForSet(String s) {
		// Uses the same test as reads but routes to the set-specific handler, so a write to an
		// unfetched attribute is dealt with before the field changes.
		if (!_persistence_isAttributeFetched(s))
			EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker) this, s);
	}

	public List _persistence_getRelationships() {
		return _persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(List list) {
		_persistence_relationshipInfo = list;
	}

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
		// The cast to T is unchecked and erased, so the original throwable is thrown as is.
		// Callers write throw rethrow(e) only so the compiler sees the catch block end.
		throw (T) thrown;
	}
}
