/*
 * Maps one row of the TenantsStorages table: a storage location with a required, unique URI, a
 * mount point, a status that starts as "Available", a description, and a monitoring status, time
 * and message. Public accessors, including the overriding id and monitoring ones, delegate to
 * _persistence_get_ and _persistence_set_ methods. These check the fetch group and notify the
 * change listener before a value is read or replaced. The provider drives the name-based get and
 * set, clone and bookkeeping members. equals and hashCode use only id, uri, status and
 * description; the mount point and monitoring fields take no part.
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
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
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
 * Extends BaseSharedFolder. Unlike TaskType, the data service annotation here sets no insertable
 * flag. The EclipseLink interfaces let the provider manage instances through direct calls.
 */
@Entity
@Table(name = "TenantsStorages")
@DataService(entitySetName = "TenantsStorages", entityName = "TenantsStorage")
public class TenantsStorage extends BaseSharedFolder implements Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	private static final long serialVersionUID = -3313633100314063661L;

	/**
	 * The JPA primary key, published as ID. getId and setId override the supertype's accessors.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Declared non-optional, and unique in the schema, with room for 2000 characters.
	 */
	@Basic(optional = false)
	@Column(unique = true, length = 2000)
	@DataServiceColumn(name = "URI")
	private String uri;

	@Column(length = 2000)
	@DataServiceColumn(name = "MountPoint")
	private String mountPoint;

	/**
	 * Every new instance, including those from _persistence_new, starts as "Available". The
	 * initializer writes the field directly, so no change event is raised for it.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status = "Available";

	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;

	@Column(length = 100)
	private String monitoringStatus;

	/**
	 * Stored as a full timestamp, date and time of day.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date monitoringTime;

	@Column(length = 2048)
	private String monitoringMessage;

	/**
	 * Provider bookkeeping, all transient: assigned primary key object, cache key, change listener
	 * and session.
	 */
	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	protected transient PropertyChangeListener _persistence_listener;
	/**
	 * Skipped by both JPA and JAXB. A null value means every attribute counts as loaded.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;

	/**
	 * Reads through the checked accessor, so an unloaded id is fetched first.
	 */
	@Override
	public Integer getId() {
		return _persistence_get_id();
	}

	/**
	 * Routing through _persistence_set_id lets a managed instance's listener see the new id.
	 */
	@Override
	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	/**
	 * Reads through the checked accessor, like every public getter here.
	 */
	public String getUri() {
		return _persistence_get_uri();
	}

	public void setUri(String uri) {
		_persistence_set_uri(uri);
	}

	public String getStatus() {
		return _persistence_get_status();
	}

	/**
	 * Replacing the default "Available" through this setter raises a change event, unlike the
	 * initializer.
	 */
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
	 * Folds in description, id, status and uri in that order, with null counting as 0. For
	 * example, with only id 1 set and status cleared to null: 31, then 31*31+1=962, 962*31=29822,
	 * 29822*31=924482.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((_persistence_get_description() == null) ? 0 : _persistence_get_description().hashCode());
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_status() == null) ? 0 : _persistence_get_status().hashCode());
		result = prime * result + ((_persistence_get_uri() == null) ? 0 : _persistence_get_uri().hashCode());
		return result;
	}

	/**
	 * Equal only to an instance of exactly this class. Checks description, id, status and uri in
	 * turn, where two nulls match. Two rows that differ only in mount point or monitoring data
	 * compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TenantsStorage other = (TenantsStorage) obj;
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
		if (_persistence_get_uri() == null) {
			if (other._persistence_get_uri() != null)
				return false;
		} else if (!_persistence_get_uri().equals(other._persistence_get_uri()))
			return false;
		return true;
	}

	/**
	 * Labels the URI as "uRI" and leaves out the mount point and monitoring fields.
	 */
	@Override
	public String toString() {
		return "TenantsStorage [id=" + _persistence_get_id() + ", uRI=" + _persistence_get_uri() + ", status="
				+ _persistence_get_status() + ", description=" + _persistence_get_description() + "]";
	}

	/**
	 * Each monitoring accessor overrides a supertype member and goes through the checked
	 * accessors.
	 */
	@Override
	public String getMonitoringStatus() {
		return _persistence_get_monitoringStatus();
	}

	@Override
	public void setMonitoringStatus(String monitoringStatus) {
		_persistence_set_monitoringStatus(monitoringStatus);
	}

	@Override
	public Date getMonitoringTime() {
		return _persistence_get_monitoringTime();
	}

	/**
	 * The Date is handed over as the same object. Changing it in place later bypasses the setter,
	 * so no event is raised.
	 */
	@Override
	public void setMonitoringTime(Date monitoringTime) {
		_persistence_set_monitoringTime(monitoringTime);
	}

	@Override
	public String getMonitoringMessage() {
		return _persistence_get_monitoringMessage();
	}

	@Override
	public void setMonitoringMessage(String monitoringMessage) {
		_persistence_set_monitoringMessage(monitoringMessage);
	}

	/**
	 * The mount point has its own checked accessors but no part in equality.
	 */
	public String getMountPoint() {
		return _persistence_get_mountPoint();
	}

	public void setMountPoint(String mountPoint) {
		_persistence_set_mountPoint(mountPoint);
	}

	/**
	 * Strips the listener, fetch group, session and primary key from a fresh copy, so edits to the
	 * copy are not reported to the original's listener. The cache key, relationships and href
	 * stay.
	 */
	public Object _persistence_post_clone() {
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * A throwable from super.clone leaves unwrapped through rethrow, checked or not.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * The provider's primary key object, stored apart from the id field.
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

	/**
	 * Ignores its argument. The result starts with status "Available" and every other field null.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new TenantsStorage();
	}

	// Attribute names are compared by identity, as the weaver does
	public Object _persistence_get(String attributeName) {
		// Reads fields directly without a fetch check. An unknown name returns null.
		if (attributeName == "mountPoint") {
			return mountPoint;
		}
		if (attributeName == "monitoringTime") {
			return monitoringTime;
		}
		if (attributeName == "monitoringStatus") {
			return monitoringStatus;
		}
		if (attributeName == "description") {
			return description;
		}
		if (attributeName == "id") {
			return id;
		}
		if (attributeName == "monitoringMessage") {
			return monitoringMessage;
		}
		if (attributeName == "uri") {
			return uri;
		}
		if (attributeName == "status") {
			return status;
		}
		return null;
	}

	/**
	 * Raw assignment with no fetch check and no event. An unknown name does nothing, and a value
	 * of the wrong type throws ClassCastException.
	 */
	public void _persistence_set(String attributeName, Object value) {
		if (attributeName == "mountPoint") {
			mountPoint = (String) value;
			return;
		}
		if (attributeName == "monitoringTime") {
			monitoringTime = (Date) value;
			return;
		}
		if (attributeName == "monitoringStatus") {
			monitoringStatus = (String) value;
			return;
		}
		if (attributeName == "description") {
			description = (String) value;
			return;
		}
		if (attributeName == "id") {
			id = (Integer) value;
			return;
		}
		if (attributeName == "monitoringMessage") {
			monitoringMessage = (String) value;
			return;
		}
		if (attributeName == "uri") {
			uri = (String) value;
			return;
		}
		if (attributeName == "status") {
			status = (String) value;
			return;
		}
	}

	/**
	 * The fetch check runs before the field is read, so an unloaded value is loaded first.
	 */
	public String _persistence_get_mountPoint() {
		_persistence_checkFetched("mountPoint");
		return mountPoint;
	}

	/**
	 * Checks the fetch group first, so the event gets the loaded old value, then reports it, then
	 * assigns.
	 */
	public void _persistence_set_mountPoint(String mountPoint) {
		_persistence_checkFetchedForSet("mountPoint");
		_persistence_propertyChange("mountPoint", this.mountPoint, mountPoint);
		this.mountPoint = mountPoint;
	}

	public Date _persistence_get_monitoringTime() {
		_persistence_checkFetched("monitoringTime");
		return monitoringTime;
	}

	/**
	 * The event compares Date references, so a new Date holding the same instant still raises an
	 * event.
	 */
	public void _persistence_set_monitoringTime(Date monitoringTime) {
		_persistence_checkFetchedForSet("monitoringTime");
		_persistence_propertyChange("monitoringTime", this.monitoringTime, monitoringTime);
		this.monitoringTime = monitoringTime;
	}

	public String _persistence_get_monitoringStatus() {
		_persistence_checkFetched("monitoringStatus");
		return monitoringStatus;
	}

	public void _persistence_set_monitoringStatus(String monitoringStatus) {
		_persistence_checkFetchedForSet("monitoringStatus");
		_persistence_propertyChange("monitoringStatus", this.monitoringStatus, monitoringStatus);
		this.monitoringStatus = monitoringStatus;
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

	public Integer _persistence_get_id() {
		_persistence_checkFetched("id");
		return id;
	}

	public void _persistence_set_id(Integer id) {
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	public String _persistence_get_monitoringMessage() {
		_persistence_checkFetched("monitoringMessage");
		return monitoringMessage;
	}

	public void _persistence_set_monitoringMessage(String monitoringMessage) {
		_persistence_checkFetchedForSet("monitoringMessage");
		_persistence_propertyChange("monitoringMessage", this.monitoringMessage, monitoringMessage);
		this.monitoringMessage = monitoringMessage;
	}

	public String _persistence_get_uri() {
		_persistence_checkFetched("uri");
		return uri;
	}

	public void _persistence_set_uri(String uri) {
		_persistence_checkFetchedForSet("uri");
		_persistence_propertyChange("uri", this.uri, uri);
		this.uri = uri;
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

	/**
	 * Fires only with a listener set and different references. For example, passing the very
	 * String already held raises nothing, while a distinct but equal String does.
	 */
	public void _persistence_propertyChange(String propertyName, Object oldValue, Object newValue) {
		if (_persistence_listener != null && oldValue != newValue) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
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
	 * Does nothing here.
	 */
	public void _persistence_resetFetchGroup() {
	}

	/**
	 * True when no fetch group is set; otherwise membership in the group decides.
	 */
	public boolean _persistence_isAttributeFetched(String attributeName) {
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attributeName);
	}

	/**
	 * Hands loading of an unfetched attribute to EntityManagerImpl.
	 */
	public void _persistence_checkFetched(String attributeName) {
		if (!_persistence_isAttributeFetched(attributeName)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
		}
	}

	/**
	 * The write-side counterpart of the read check, with its own handler.
	 */
	public void _persistence_checkFetchedForSet(String attributeName) {
		if (!_persistence_isAttributeFetched(attributeName)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attributeName);
		}
	}

	/**
	 * Stored for the provider and returned unchanged; no member here reads it.
	 */
	public List _persistence_getRelationships() {
		return _persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(List list) {
		_persistence_relationshipInfo = list;
	}

	/**
	 * The href is likewise only stored and returned.
	 */
	public Link _persistence_getHref() {
		return _persistence_href;
	}

	public void _persistence_setHref(Link link) {
		_persistence_href = link;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The erased cast throws the original throwable unchanged. The return type exists only so
		// that callers can write "throw rethrow(...)" and end the branch.
		throw (T) thrown;
	}
}
