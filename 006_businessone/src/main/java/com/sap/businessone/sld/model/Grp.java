/*
 * Maps a user group to the Grps table and exposes it to a data service as the Groups entity set.
 * Each group has a required, unique name of up to 100 characters, an optional domain group, and
 * lazily loaded many-to-many links to users through UserGrpBindings and to roles through GrpRoles.
 * Every public getter and setter routes through a matching _persistence_get_ or _persistence_set_
 * method. Those methods first check whether the attribute is in the current fetch group and hand
 * it to EclipseLink's EntityManagerImpl if it is not; setters then tell a registered
 * PropertyChangeListener about the edit before storing. The other members hold per-instance state
 * for EclipseLink: cached primary key, cache key, session, fetch group, relationship info and REST
 * link.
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
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * Implements EclipseLink's persistence, fetch-group, change-tracking and REST interfaces, so the
 * provider reads, writes and tracks this entity through the _persistence_ methods below.
 */
@Entity
@Table(name = "Grps")
@DataService(entitySetName = "Groups", entityName = "Group")
public class Grp extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
        FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
        PersistenceWeavedRest {

    private static final long serialVersionUID = 1692261373765344183L;

    /**
     * Primary key, published to the data service as ID; equals and hashCode rely on it together
     * with name.
     */
    @Id
    @DataServiceColumn(name = "ID")
    private Integer id;

    /**
     * Not optional and unique in the table; the second field that equals and hashCode compare.
     */
    @Basic(optional = false)
    @Column(unique = true, length = 100)
    @DataServiceColumn(name = "Name")
    private String name;

    /**
     * Owning side of the user link: each row of UserGrpBindings pairs a Grp_Id with a User_Id, and
     * the list is fetched lazily.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "UserGrpBindings", joinColumns = {@JoinColumn(name = "Grp_Id")}, inverseJoinColumns = {@JoinColumn(name = "User_Id")})
    @DataServiceColumn(name = "Users")
    private List<User> users;

    /**
     * Owning side of the role link through GrpRoles, also fetched lazily.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "GrpRoles", joinColumns = {@JoinColumn(name = "Grp_Id")}, inverseJoinColumns = {@JoinColumn(name = "Role_Id")})
    @DataServiceColumn(name = "Roles")
    private List<Role> roles;

    @DataServiceColumn(name = "DomainGroup")
    private String domainGroup;

    /**
     * Primary key held apart from the id field; _persistence_post_clone clears it on copies.
     */
    protected transient Object _persistence_primaryKey;
    protected transient CacheKey _persistence_cacheKey;
    protected transient PropertyChangeListener _persistence_listener;
    /**
     * Kept out of both the table mapping and XML output; while it is null, every attribute counts
     * as fetched.
     */
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    protected transient Session _persistence_session;
    protected transient List _persistence_relationshipInfo;
    protected transient Link _persistence_href;

    /**
     * Goes through _persistence_get_id, so an unfetched id is handed to EntityManagerImpl before
     * it is returned.
     */
    public Integer getId() {
        return _persistence_get_id();
    }

    public void setId(Integer id) {
        _persistence_set_id(id);
    }

    public String getName() {
        return _persistence_get_name();
    }

    /**
     * Goes through _persistence_set_name, which runs the fetch check and fires a property change
     * before storing.
     */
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

    public String getDomainGroup() {
        return _persistence_get_domainGroup();
    }

    public void setDomainGroup(String domainGroup) {
        _persistence_set_domainGroup(domainGroup);
    }

    /**
     * Mixes id and name with the usual multiplier 31; for example id 7 and a null name give
     * (31*1+7)*31+0 = 1178. Both reads go through the fetch-checking getters.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
        result = prime * result + ((_persistence_get_name() == null) ? 0 : _persistence_get_name().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so an instance of a subclass never equals a Grp.
        if (getClass() != obj.getClass())
            return false;
        Grp other = (Grp) obj;
        // Two null ids count as a match, so two unsaved groups with the same name are equal.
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
        // Shows only id and name and leaves out the lazy user and role lists.
        return "Grp [id=" + _persistence_get_id() + ", name=" + _persistence_get_name() + "]";
    }

    /**
     * Runs on a copy made by _persistence_shallow_clone. It drops the listener, fetch group,
     * session and cached primary key, while cache key, relationship info, href and the field
     * values stay as copied.
     */
    public Object _persistence_post_clone() {
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * Delegates to super.clone; any throwable, checked or not, is rethrown through sneakyThrow, so
     * this method declares none.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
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
     * Returns a new, empty Grp; the argument is not used.
     */
    public Object _persistence_new(PersistenceObject object) {
        return new Grp();
    }

    /**
     * Reads the raw field for the named attribute with no fetch check and no change event. Returns
     * null for any name other than the five mapped fields.
     */
    public Object _persistence_get(String attribute) {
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
        if (attribute == "domainGroup") {
            return domainGroup;
        }
        return null;
    }

    /**
     * Writes the raw field with no fetch check and no property change. Unknown names are ignored,
     * and a value of the wrong type fails with a ClassCastException.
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
        if (attribute == "domainGroup") {
            domainGroup = (String) value;
            return;
        }
    }

    public List _persistence_get_roles() {
        _persistence_checkFetched("roles");
        return roles;
    }

    /**
     * Order matters: the fetch check runs before the event, so the listener gets the loaded old
     * value. The event fires before the assignment, so this.roles still holds the old value when
     * it is read.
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

    public void _persistence_set_users(List users) {
        _persistence_checkFetchedForSet("users");
        _persistence_propertyChange("users", this.users, users);
        this.users = users;
    }

    public String _persistence_get_domainGroup() {
        _persistence_checkFetched("domainGroup");
        return domainGroup;
    }

    public void _persistence_set_domainGroup(String domainGroup) {
        _persistence_checkFetchedForSet("domainGroup");
        _persistence_propertyChange("domainGroup", this.domainGroup, domainGroup);
        this.domainGroup = domainGroup;
    }

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        _persistence_listener = listener;
    }

    /**
     * Fires only when a listener is attached and the old and new values are different references.
     * Setting the same object again sends no event, but two equal yet distinct strings do.
     */
    public void _persistence_propertyChange(String attribute, Object oldValue, Object newValue) {
        if (_persistence_listener != null && oldValue != newValue) {
            _persistence_listener.propertyChange(new PropertyChangeEvent(this, attribute, oldValue, newValue));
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

    /**
     * Empty body: calling it leaves the fetch group and the refresh flag unchanged.
     */
    public void _persistence_resetFetchGroup() {}

    /**
     * For example, a fetch group holding only id and name reports users as unfetched; with no
     * fetch group, every attribute reports as fetched.
     */
    public boolean _persistence_isAttributeFetched(String attribute) {
        return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    /**
     * Getters call this before reading their field, so EntityManagerImpl can deal with an
     * attribute outside the fetch group first.
     */
    public void _persistence_checkFetched(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    /**
     * Setter variant of _persistence_checkFetched; it calls processUnfetchedAttributeForSet
     * instead.
     */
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

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets this throw with no throws clause for checked types. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

}
