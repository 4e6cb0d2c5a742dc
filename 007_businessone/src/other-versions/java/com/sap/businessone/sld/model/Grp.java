/*
 * Persists a named group in the Grps table, linked many-to-many to users through UserGrpBindings
 * and to roles through GrpRoles, both loaded lazily. The DataService annotations publish it as
 * entity set Groups, with entity Group, and map each field to a column name. The public accessors
 * delegate to _persistence_get_/_persistence_set_ methods. Those check the attribute against the
 * fetch group and raise a property-change event before writing. EclipseLink itself reads and
 * writes fields by name through _persistence_get and _persistence_set. Equality, hashing and
 * toString read only id and name, so comparing or printing a group never touches the lazy lists.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

@Entity
@Table(name = "Grps")
@DataService(entitySetName = "Groups", entityName = "Group")
public class Grp extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
		PersistenceWeavedRest {

	private static final long serialVersionUID = 1692261373765344183L;

	/**
	 * No generator is declared, so the caller must assign the id before the group is persisted.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;
	/**
	 * Required and unique at the database, up to 100 characters.
	 */
	@Basic(optional = false)
	@Column(unique = true, length = 100)
	@DataServiceColumn(name = "Name")
	private String name;
	/**
	 * Rows in UserGrpBindings pair Grp_Id with User_Id; the list is loaded on first access, not
	 * with the group.
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "UserGrpBindings", joinColumns = @JoinColumn(name = "Grp_Id"), inverseJoinColumns = @JoinColumn(name = "User_Id"))
	@DataServiceColumn(name = "Users")
	private List<User> users;
	/**
	 * Rows in GrpRoles pair Grp_Id with Role_Id, loaded lazily like users.
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "GrpRoles", joinColumns = @JoinColumn(name = "Grp_Id"), inverseJoinColumns = @JoinColumn(name = "Role_Id"))
	@DataServiceColumn(name = "Roles")
	private List<Role> roles;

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

	public Grp() {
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

	public List<User> getUsers() {
		return _persistence_get_users();
	}

	public void setUsers(List<User> users) {
		_persistence_set_users(users);
	}

	public List<Role> getRoles() {
		return _persistence_get_roles();
	}

	public void setRoles(List<Role> roles) {
		_persistence_set_roles(roles);
	}

	/**
	 * Uses id and name only, a null contributing 0; id 5 with a null name gives 31*(31*1+5)+0 =
	 * 1116. Neither field may change while the group sits in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_name() == null) ? 0 : _persistence_get_name().hashCode());
		return result;
	}

	/**
	 * Requires the exact same class; users and roles are ignored, so two groups with equal id and
	 * name are equal whatever their memberships.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Grp other = (Grp) obj;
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
		return true;
	}

	@Override
	public String toString() {
		// Leaves out users and roles, so printing a group never loads its lazy lists.
		return "Grp [id=" + _persistence_get_id() + ", name=" + _persistence_get_name() + "]";
	}

	/**
	 * Clears the tracking links on the copy from _persistence_shallow_clone; the users and roles
	 * references remain shared with the source.
	 */
	public Object _persistence_post_clone() {
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Any Throwable from super.clone(), checked or not, is rethrown unchanged through rethrow.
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
	 * The argument is not used; the result is an empty group.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new Grp();
	}

	// attribute names are interned, so identity comparison is used
	public Object _persistence_get(String attribute) {
		// A name that matches none of the four literals by reference returns null.
		if (attribute == "roles") {
			return roles;
		}
		if (attribute == "name") {
			return name;
		}
		if (attribute == "id") {
			return id;
		}
		if (attribute == "users") {
			return users;
		}
		return null;
	}

	/**
	 * The lists are assigned through raw casts, so element types are not checked here; an unknown
	 * attribute name is ignored.
	 */
	public void _persistence_set(String attribute, Object value) {
		if (attribute == "roles") {
			roles = (List) value;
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
		if (attribute == "users") {
			users = (List) value;
			return;
		}
	}

	/**
	 * The fetch check runs before returning the list reference; the lazy loading itself is left to
	 * EclipseLink.
	 */
	public List _persistence_get_roles() {
		_persistence_checkFetched("roles");
		return roles;
	}

	/**
	 * The event compares references, so passing back the same list after changing it in place
	 * raises no change event; only a different list object does.
	 */
	public void _persistence_set_roles(List roles) {
		_persistence_checkFetchedForSet("roles");
		_persistence_propertyChange("roles", this.roles, roles);
		this.roles = roles;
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

	public List _persistence_get_users() {
		_persistence_checkFetched("users");
		return users;
	}

	/**
	 * As with roles, only a new list object triggers the listener; the old value is read after the
	 * fetch check.
	 */
	public void _persistence_set_users(List users) {
		_persistence_checkFetchedForSet("users");
		_persistence_propertyChange("users", this.users, users);
		this.users = users;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	/**
	 * An event fires only with a listener attached and when old and new are different objects;
	 * null to null is skipped.
	 */
	public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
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

	/**
	 * A null fetch group means the whole entity was loaded, so every attribute passes.
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	/**
	 * Every _persistence_get_ accessor passes through here; only attributes missing from a
	 * non-null fetch group reach EntityManagerImpl.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker) this, attribute);
		}
	}

	/**
	 * Write-side counterpart, called by every _persistence_set_ accessor before the change event.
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

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The erased cast lets a checked Throwable escape undeclared; the method always throws and
		// never returns its RuntimeException.
		throw (T) thrown;
	}

}
