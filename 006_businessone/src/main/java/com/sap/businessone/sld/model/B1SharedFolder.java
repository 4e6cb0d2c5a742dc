/*
 * Maps one shared-folder record (table B1SharedFolders, exposed as entity set SBOSharedFolders) as
 * a JPA entity that carries its own EclipseLink persistence hooks. Each public getter and setter
 * routes through a matching _persistence_get_ or _persistence_set_ accessor. Reads first check
 * that the attribute lies in the current fetch group, and writes also report the old and new
 * values to the change-tracking listener before storing. The tenant link is kept in a value holder
 * so it can be loaded lazily, and the plain tenant field is resynchronized from that holder on
 * each access. Transient fields hold the session, cache key, primary key and listener that the
 * persistence layer attaches and that cloning resets.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.model.sharedFolder.BaseSharedFolder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * Equality is defined by field values rather than by the primary key alone, so two instances with
 * the same id but a different status are unequal.
 */
@Entity
@Table(name = "B1SharedFolders")
@DataService(entitySetName = "SBOSharedFolders", entityName = "SBOSharedFolder")
public class B1SharedFolder extends BaseSharedFolder implements Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = 3729893109144994707L;

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Marked mandatory at the mapping level with optional = false, and limited to 2000 characters
	 * by the column definition.
	 */
	@Basic(optional = false)
	@Column(length = 2000)
	@DataServiceColumn(name = "URI")
	private String uri;

	/**
	 * The Tenant side owns this link through its b1SharedFolder attribute, so this table holds no
	 * join column. All operations cascade to the tenant, and the reference is reached lazily
	 * through _persistence_tenant_vh.
	 */
	@OneToOne(mappedBy="b1SharedFolder", fetch = FetchType.LAZY, cascade=CascadeType.ALL)
	@DataServiceColumn(name = "Tenant")
	private Tenant tenant;

	/**
	 * Starts as "Available" for any instance built with new, including those returned by
	 * _persistence_new.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status = "Available";

	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;

	/**
	 * These three monitoring fields carry no DataServiceColumn, and they are also left out of
	 * equals, hashCode and toString.
	 */
	@Column(length = 100)
	private String monitoringStatus;
	@Temporal(TemporalType.TIMESTAMP)
	private Date monitoringTime;
	@Column(length = 2048)
	private String monitoringMessage;

	/**
	 * Public accessors go through the tracked accessors rather than the field, so every call runs
	 * the fetch-group check, and every set also raises a change event.
	 */
	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public String getUri() {
		return _persistence_get_uri();
	}

	public void setUri(String uri) {
		_persistence_set_uri(uri);
	}

	public String getStatus() {
		return _persistence_get_status();
	}

	public void setStatus(String status) {
		_persistence_set_status(status);
	}

	public String getDescription() {
		return _persistence_get_description();
	}

	public void setDescription(String description) {
		_persistence_set_description(description);
	}

	/**
	 * Folds description, id, status, tenant id and uri into the hash using a multiplier of 31,
	 * while the monitoring fields are left out so monitoring updates never change the hash. With
	 * every value null the result runs 1, 31, 961, 29791, 923521, 28629151. Reading through the
	 * accessors runs the fetch checks and resolves the lazy tenant.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((_persistence_get_description() == null) ? 0 : _persistence_get_description().hashCode());
		result = prime * result
				+ ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result
				+ ((_persistence_get_status() == null) ? 0 : _persistence_get_status().hashCode());
		// Only the tenant's id contributes, matching equals, so the tenant's other state never
		// affects the hash.
		result = prime * result
				+ ((_persistence_get_tenant() == null) ? 0 : _persistence_get_tenant().getId().hashCode());
		result = prime * result
				+ ((_persistence_get_uri() == null) ? 0 : _persistence_get_uri().hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;

		// Requires an exact class match, so a subclass instance never equals a B1SharedFolder.
		if (getClass() != obj.getClass())
			return false;
		B1SharedFolder other = (B1SharedFolder) obj;
		if (_persistence_get_description() == null) {
			if (other._persistence_get_description() != null)
				return false;
		} else if (!_persistence_get_description().equals(other._persistence_get_description()))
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
		// Tenants are compared by id only, and a null tenant matches only another null tenant.
		if (_persistence_get_tenant() == null) {
			if (other._persistence_get_tenant() != null)
				return false;
		} else if (other._persistence_get_tenant() == null
				|| !_persistence_get_tenant().getId().equals(other._persistence_get_tenant().getId()))
			return false;
		if (_persistence_get_uri() == null) {
			if (other._persistence_get_uri() != null)
				return false;
		} else if (!_persistence_get_uri().equals(other._persistence_get_uri()))
			return false;
		return true;
	}

	/**
	 * Tenant and monitoring fields are omitted, so printing never touches the lazy tenant holder.
	 */
	public String toString() {
		return "B1SharedFolder [id=" + _persistence_get_id() + ", uri=" + _persistence_get_uri() + ", status=" + _persistence_get_status() + ", description=" + _persistence_get_description()
				+ "]";
	}

	public Tenant getTenant() {
		return _persistence_get_tenant();
	}

	public void setTenant(Tenant tenant) {
		_persistence_set_tenant(tenant);
	}

	public String getMonitoringStatus() {
		return _persistence_get_monitoringStatus();
	}

	public void setMonitoringStatus(String monitoringStatus) {
		_persistence_set_monitoringStatus(monitoringStatus);
	}

	public Date getMonitoringTime() {
		return _persistence_get_monitoringTime();
	}

	public void setMonitoringTime(Date monitoringTime) {
		_persistence_set_monitoringTime(monitoringTime);
	}

	public String getMonitoringMessage() {
		return _persistence_get_monitoringMessage();
	}

	public void setMonitoringMessage(String monitoringMessage) {
		_persistence_set_monitoringMessage(monitoringMessage);
	}

	/**
	 * Runs on the copy produced by _persistence_shallow_clone. The tenant holder is cloned so the
	 * copy and the original stop sharing one lazy-load state. Listener, fetch group, session and
	 * primary key are cleared so the copy starts free of the original's tracking, while the cache
	 * key is left as copied.
	 */
	public Object _persistence_post_clone() {
		if (this._persistence_tenant_vh != null) {
			this._persistence_tenant_vh = ((WeavedAttributeValueHolderInterface) this._persistence_tenant_vh.clone());
		}
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}

	/**
	 * Object.clone copies every field, transient ones included, which is why
	 * _persistence_post_clone must run afterwards. Any Throwable from the copy is passed through
	 * unchanged by rethrow.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Key object set by the persistence layer, kept separately from the mapped id field and
	 * cleared on clone.
	 */
	protected transient Object _persistence_primaryKey;

	public Object _persistence_getId() {
		return this._persistence_primaryKey;
	}

	public void _persistence_setId(Object id) {
		this._persistence_primaryKey = id;
	}

	protected transient CacheKey _persistence_cacheKey;

	public CacheKey _persistence_getCacheKey() {
		return this._persistence_cacheKey;
	}

	public void _persistence_setCacheKey(CacheKey cacheKey) {
		this._persistence_cacheKey = cacheKey;
	}

	/**
	 * Ignores the original and returns a blank instance that holds only the field defaults, such
	 * as status "Available".
	 */
	public Object _persistence_new(PersistenceObject original) {
		return new B1SharedFolder();
	}

	/**
	 * Names are matched by reference with ==, so the argument must be the very String instance of
	 * the literal, such as an interned constant. An equal but separate string, or an unknown name,
	 * returns null. The raw field is returned with no fetch check and no holder sync, so tenant
	 * can read null while its holder is still unloaded.
	 */
	public Object _persistence_get(String attributeName) {
		if (attributeName == "monitoringTime") {
			return this.monitoringTime;
		}
		if (attributeName == "monitoringStatus") {
			return this.monitoringStatus;
		}
		if (attributeName == "description") {
			return this.description;
		}
		if (attributeName == "id") {
			return this.id;
		}
		if (attributeName == "monitoringMessage") {
			return this.monitoringMessage;
		}
		if (attributeName == "uri") {
			return this.uri;
		}
		if (attributeName == "tenant") {
			return this.tenant;
		}
		if (attributeName == "status") {
			return this.status;
		}
		return null;
	}

	/**
	 * Uses the same reference matching and writes raw fields without firing events. An unknown
	 * name is ignored, and a value of the wrong type fails the cast with ClassCastException.
	 */
	public void _persistence_set(String attributeName, Object value) {
		if (attributeName == "monitoringTime") {
			this.monitoringTime = ((Date) value);
			return;
		}
		if (attributeName == "monitoringStatus") {
			this.monitoringStatus = ((String) value);
			return;
		}
		if (attributeName == "description") {
			this.description = ((String) value);
			return;
		}
		if (attributeName == "id") {
			this.id = ((Integer) value);
			return;
		}
		if (attributeName == "monitoringMessage") {
			this.monitoringMessage = ((String) value);
			return;
		}
		if (attributeName == "uri") {
			this.uri = ((String) value);
			return;
		}
		if (attributeName == "tenant") {
			this.tenant = ((Tenant) value);
			return;
		}
		if (attributeName == "status") {
			this.status = ((String) value);
			return;
		}
	}

	/**
	 * Every scalar getter follows this shape: check the attribute is fetched, then return the
	 * field.
	 */
	public Date _persistence_get_monitoringTime() {
		_persistence_checkFetched("monitoringTime");
		return this.monitoringTime;
	}

	/**
	 * Every scalar setter follows this shape: fetch check for set, then the change event, then
	 * assignment. The event must come first so the listener still sees the value being replaced.
	 */
	public void _persistence_set_monitoringTime(Date value) {
		_persistence_checkFetchedForSet("monitoringTime");
		_persistence_propertyChange("monitoringTime", this.monitoringTime, value);
		this.monitoringTime = value;
	}

	public String _persistence_get_monitoringStatus() {
		_persistence_checkFetched("monitoringStatus");
		return this.monitoringStatus;
	}

	public void _persistence_set_monitoringStatus(String value) {
		_persistence_checkFetchedForSet("monitoringStatus");
		_persistence_propertyChange("monitoringStatus", this.monitoringStatus, value);
		this.monitoringStatus = value;
	}

	public String _persistence_get_description() {
		_persistence_checkFetched("description");
		return this.description;
	}

	public void _persistence_set_description(String value) {
		_persistence_checkFetchedForSet("description");
		_persistence_propertyChange("description", this.description, value);
		this.description = value;
	}

	public Integer _persistence_get_id() {
		_persistence_checkFetched("id");
		return this.id;
	}

	public void _persistence_set_id(Integer value) {
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, value);
		this.id = value;
	}

	public String _persistence_get_monitoringMessage() {
		_persistence_checkFetched("monitoringMessage");
		return this.monitoringMessage;
	}

	public void _persistence_set_monitoringMessage(String value) {
		_persistence_checkFetchedForSet("monitoringMessage");
		_persistence_propertyChange("monitoringMessage", this.monitoringMessage, value);
		this.monitoringMessage = value;
	}

	public String _persistence_get_uri() {
		_persistence_checkFetched("uri");
		return this.uri;
	}

	public void _persistence_set_uri(String value) {
		_persistence_checkFetchedForSet("uri");
		_persistence_propertyChange("uri", this.uri, value);
		this.uri = value;
	}

	/**
	 * Creates the holder on first use, wrapping whatever the field holds at that moment, and flags
	 * it as new so _persistence_get_tenant_vh knows to resync it.
	 */
	protected void _persistence_initialize_tenant_vh() {
		if (this._persistence_tenant_vh == null) {
			this._persistence_tenant_vh = new ValueHolder(this.tenant);
			this._persistence_tenant_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public WeavedAttributeValueHolderInterface _persistence_get_tenant_vh() {
		_persistence_initialize_tenant_vh();
		// When the holder is coordinated with the property or newly created, and its value differs
		// by reference from the tenant just read, the tracked setter writes that tenant back so
		// the returned holder and field agree.
		if ((this._persistence_tenant_vh.isCoordinatedWithProperty()) || (this._persistence_tenant_vh.isNewlyWeavedValueHolder())) {
			Tenant value = _persistence_get_tenant();
			if (value != this._persistence_tenant_vh.getValue()) {
				_persistence_set_tenant(value);
			}
		}
		return this._persistence_tenant_vh;
	}

	/**
	 * The argument must not be null, since isInstantiated is called on it. An instantiated holder
	 * has its value copied into the field through the tracked setter, firing an event only when
	 * the reference differs. Otherwise the field is nulled so the next read goes through the
	 * holder.
	 */
	public void _persistence_set_tenant_vh(WeavedAttributeValueHolderInterface value) {
		this._persistence_tenant_vh = value;
		if (value.isInstantiated()) {
			Tenant currentTenant = _persistence_get_tenant();
			Object heldValue = value.getValue();
			if (currentTenant != heldValue) {
				_persistence_set_tenant((Tenant) heldValue);
			}
		} else {
			this.tenant = null;
		}
	}

	/**
	 * The holder is the source of truth: each read overwrites the field with whatever the holder's
	 * getValue yields.
	 */
	public Tenant _persistence_get_tenant() {
		_persistence_checkFetched("tenant");
		_persistence_initialize_tenant_vh();
		this.tenant = ((Tenant) this._persistence_tenant_vh.getValue());
		return this.tenant;
	}

	/**
	 * Refreshes the field from the holder first, so the event's old value is the holder's value
	 * rather than a stale field. It then sets both field and holder so they stay in step.
	 */
	public void _persistence_set_tenant(Tenant value) {
		_persistence_checkFetchedForSet("tenant");
		_persistence_initialize_tenant_vh();
		this.tenant = ((Tenant) this._persistence_tenant_vh.getValue());
		_persistence_propertyChange("tenant", this.tenant, value);
		this.tenant = value;
		this._persistence_tenant_vh.setValue(value);
	}

	public String _persistence_get_status() {
		_persistence_checkFetched("status");
		return this.status;
	}

	public void _persistence_set_status(String value) {
		_persistence_checkFetchedForSet("status");
		_persistence_propertyChange("status", this.status, value);
		this.status = value;
	}

	protected transient PropertyChangeListener _persistence_listener;

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return this._persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	/**
	 * Fires only when a listener is attached and the two values differ by reference. For example,
	 * replacing "Available" with a separately built "Available" string still fires, while passing
	 * the same instance does not.
	 */
	public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
		if ((this._persistence_listener != null) && (oldValue != newValue)) {
			this._persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
		}
	}

	protected transient Session _persistence_session;

	public Session _persistence_getSession() {
		return this._persistence_session;
	}

	public void _persistence_setSession(Session session) {
		this._persistence_session = session;
	}

	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	public FetchGroup _persistence_getFetchGroup() {
		return this._persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
		this._persistence_fetchGroup = fetchGroup;
	}

	protected transient boolean _persistence_shouldRefreshFetchGroup;

	public boolean _persistence_shouldRefreshFetchGroup() {
		return this._persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
		this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}

	public void _persistence_resetFetchGroup() {
	}

	/**
	 * A null fetch group means the whole object is loaded, so every attribute counts as fetched.
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		return (this._persistence_fetchGroup == null) || (this._persistence_fetchGroup.containsAttributeInternal(attribute));
	}

	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_tenant_vh;

	/**
	 * Control passes to EntityManagerImpl only for an attribute outside a non-null fetch group.
	 * The set path below uses its own handler.
	 */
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

	/**
	 * Relationship and link storage for the REST interface, held transiently and only read or
	 * written through these accessors.
	 */
	protected transient List _persistence_relationshipInfo;

	public List _persistence_getRelationships() {
		return this._persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(List relationshipList) {
		this._persistence_relationshipInfo = relationshipList;
	}

	protected transient Link _persistence_href;

	public Link _persistence_getHref() {
		return this._persistence_href;
	}

	public void _persistence_setHref(Link href) {
		this._persistence_href = href;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original Throwable is thrown as is. The
		// RuntimeException return type lets callers write throw rethrow(e) so the enclosing method
		// still type-checks.
		throw (T) thrown;
	}
}
