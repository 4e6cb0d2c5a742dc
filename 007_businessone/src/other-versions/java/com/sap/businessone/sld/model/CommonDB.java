/*
 * Maps one row of the CommonDBs table, whose name must be unique within a server instance, and
 * exposes it as the CommonDatabase entity of the CommonDatabases data service set. Each public
 * getter and setter goes through a matching _persistence_get_ or _persistence_set_ accessor. That
 * accessor first asks the fetch group whether the attribute was loaded; a setter also reports the
 * change to a registered PropertyChangeListener before storing the value. The link to the server
 * instance is kept in an EclipseLink value holder, so it can be loaded lazily and stays in step
 * with the plain field. The other members are the hooks that EclipseLink's internal interfaces
 * require: attribute access by name, cloning, primary key, cache key, session and fetch-group
 * bookkeeping.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.monitor.Monitorable;

import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * The table constraint enforces uniqueness of Name per DBSvrInstance_Id. The persistence
 * interfaces let EclipseLink track changes, partial fetches and the lazy server-instance link
 * directly on each instance.
 */
@Entity
@Table(name = "CommonDBs", uniqueConstraints = @UniqueConstraint(columnNames = { "Name", "DBSvrInstance_Id" }))
@DataService(entitySetName = "CommonDatabases", entityName = "CommonDatabase")
public class CommonDB extends BaseObject implements Monitorable,
		Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker,
		PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	private static final long serialVersionUID = -2461502240706614368L;
	// Primary key. equals and hashCode include it, so the same record compared before and after it
	// receives an id does not match.
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;
	// Required, and marked not updatable through the data service.
	@Basic(optional = false)
	@Column(length = 100)
	@DataServiceColumn(name = "Name", updatable = false)
	private String name;
	// Nullable, so a database may have no server instance. Read it through
	// _persistence_get_dbSvrInstance rather than directly: until the value holder has been
	// consulted, this field can be stale.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DBSvrInstance_Id", nullable = true)
	@DataServiceColumn(name = "DatabaseInstance")
	private DBServerInstance dbSvrInstance;
	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;
	// A new instance starts as "Online" and, below, "Running". Both defaults come from these
	// initializers, so they apply to every constructor call, including _persistence_new.
	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status = "Online";
	@Column(length = 100)
	@DataServiceColumn(name = "LifeCycleStatus")
	private String lifeCycleStatus = "Running";
	@Column(length = 100)
	@DataServiceColumn(name = "Version")
	private String version;
	// TemporalType.DATE stores only the date part, so any time of day set here is not kept after a
	// round trip to the table.
	@DataServiceColumn(name = "CreationDate")
	@Temporal(TemporalType.DATE)
	private Date creationDate;
	/*
	 * For monitoring load
	 */
	@Column(length = 100)
	private String monitoringStatus;
	// Unlike creationDate, this is stored as a full timestamp.
	@Temporal(TemporalType.TIMESTAMP)
	private Date monitoringTime;
	@Column(length = 2048)
	private String monitoringMessage;
	// ExtensionDeployment.commonDatabase owns the link. CascadeType.ALL makes persist, merge and
	// remove on this record apply to its deployments too.
	@OneToMany(mappedBy = "commonDatabase", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	@DataServiceColumn(name = "ExtensionDeployments")
	private List<ExtensionDeployment> extensionDeployments;
	// Not stored in the table and read with no fetch check, yet it still takes part in equals and
	// hashCode.
	@Transient
	private String auxiliaryProperties;
	// EclipseLink's own primary-key object, held apart from the id field. It is reached through
	// _persistence_getId and _persistence_setId and is cleared when a copy is made.
	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	protected transient List _persistence_relationshipInfo;

	public CommonDB() {
		super();
	}

	// Mapped properties are read and written only through the _persistence_ accessors, so
	// fetch-group checks and change events apply. Touching the fields directly would skip both.
	@Override
	public Integer getId() {
		return _persistence_get_id();
	}

	@Override
	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public String getName() {
		return _persistence_get_name();
	}

	public void setName(String name) {
		_persistence_set_name(name);
	}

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

	@Override
	public void setMonitoringTime(Date monitoringTime) {
		_persistence_set_monitoringTime(monitoringTime);
	}

	// May load the linked server instance on first call, since the value comes from the value
	// holder.
	public DBServerInstance getDbSvrInstance() {
		return _persistence_get_dbSvrInstance();
	}

	public void setDbSvrInstance(DBServerInstance dbSvrInstance) {
		_persistence_set_dbSvrInstance(dbSvrInstance);
	}

	public String getDescription() {
		return _persistence_get_description();
	}

	public void setDescription(String description) {
		_persistence_set_description(description);
	}

	public String getStatus() {
		return _persistence_get_status();
	}

	public void setStatus(String status) {
		_persistence_set_status(status);
	}

	public String getLifeCycleStatus() {
		return _persistence_get_lifeCycleStatus();
	}

	public void setLifeCycleStatus(String lifeCycleStatus) {
		_persistence_set_lifeCycleStatus(lifeCycleStatus);
	}

	public String getVersion() {
		return _persistence_get_version();
	}

	public void setVersion(String version) {
		_persistence_set_version(version);
	}

	// Accessed directly, with no fetch check and no change event, so the listener never hears of
	// changes to this value.
	public String getAuxiliaryProperties() {
		return auxiliaryProperties;
	}

	public void setAuxiliaryProperties(String auxiliaryProperties) {
		this.auxiliaryProperties = auxiliaryProperties;
	}

	public Date getCreationDate() {
		return _persistence_get_creationDate();
	}

	public void setCreationDate(Date creationDate) {
		_persistence_set_creationDate(creationDate);
	}

	// Returns the entity's own list object. Changes made to it are made to the entity's
	// collection.
	public List<ExtensionDeployment> getExtensionDeployments() {
		return _persistence_get_extensionDeployments();
	}

	public void setExtensionDeployments(
			List<ExtensionDeployment> extensionDeployments) {
		_persistence_set_extensionDeployments(extensionDeployments);
	}

	// Starts at 1 and, for each value, does result*31 + its hash, with null counting as 0. For
	// example, two null values turn 1 into 31 and then 961. It uses the same eleven values that
	// equals compares and leaves out monitoringMessage and extensionDeployments.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((auxiliaryProperties == null) ? 0 : auxiliaryProperties
						.hashCode());
		result = prime
				* result
				+ ((_persistence_get_creationDate() == null) ? 0
						: _persistence_get_creationDate().hashCode());
		// Read through the getter, so computing the hash may first load the linked server
		// instance.
		result = prime
				* result
				+ ((_persistence_get_dbSvrInstance() == null) ? 0
						: _persistence_get_dbSvrInstance().hashCode());
		result = prime
				* result
				+ ((_persistence_get_description() == null) ? 0
						: _persistence_get_description().hashCode());
		result = prime
				* result
				+ ((_persistence_get_id() == null) ? 0 : _persistence_get_id()
						.hashCode());
		result = prime
				* result
				+ ((_persistence_get_lifeCycleStatus() == null) ? 0
						: _persistence_get_lifeCycleStatus().hashCode());
		result = prime
				* result
				+ ((_persistence_get_monitoringStatus() == null) ? 0
						: _persistence_get_monitoringStatus().hashCode());
		result = prime
				* result
				+ ((_persistence_get_monitoringTime() == null) ? 0
						: _persistence_get_monitoringTime().hashCode());
		result = prime
				* result
				+ ((_persistence_get_name() == null) ? 0 : _persistence_get_name()
						.hashCode());
		result = prime
				* result
				+ ((_persistence_get_status() == null) ? 0 : _persistence_get_status()
						.hashCode());
		result = prime
				* result
				+ ((_persistence_get_version() == null) ? 0 : _persistence_get_version()
						.hashCode());
		return result;
	}

	// Compares the same eleven values that hashCode uses, so equal objects always hash alike. Two
	// nulls count as a match.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Demands the exact same class, so an instance of a subclass is never equal to a CommonDB.
		if (getClass() != obj.getClass())
			return false;
		CommonDB other = (CommonDB) obj;
		// auxiliaryProperties has no accessor, so the other object's field is read directly.
		if (auxiliaryProperties == null) {
			if (other.auxiliaryProperties != null)
				return false;
		} else if (!auxiliaryProperties.equals(other.auxiliaryProperties))
			return false;
		if (_persistence_get_creationDate() == null) {
			if (other._persistence_get_creationDate() != null)
				return false;
		} else if (!_persistence_get_creationDate().equals(other._persistence_get_creationDate()))
			return false;
		if (_persistence_get_dbSvrInstance() == null) {
			if (other._persistence_get_dbSvrInstance() != null)
				return false;
		} else if (!_persistence_get_dbSvrInstance().equals(other._persistence_get_dbSvrInstance()))
			return false;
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
		if (_persistence_get_lifeCycleStatus() == null) {
			if (other._persistence_get_lifeCycleStatus() != null)
				return false;
		} else if (!_persistence_get_lifeCycleStatus().equals(other._persistence_get_lifeCycleStatus()))
			return false;
		if (_persistence_get_monitoringStatus() == null) {
			if (other._persistence_get_monitoringStatus() != null)
				return false;
		} else if (!_persistence_get_monitoringStatus().equals(other._persistence_get_monitoringStatus()))
			return false;
		if (_persistence_get_monitoringTime() == null) {
			if (other._persistence_get_monitoringTime() != null)
				return false;
		} else if (!_persistence_get_monitoringTime().equals(other._persistence_get_monitoringTime()))
			return false;
		if (_persistence_get_name() == null) {
			if (other._persistence_get_name() != null)
				return false;
		} else if (!_persistence_get_name().equals(other._persistence_get_name()))
			return false;
		if (_persistence_get_status() == null) {
			if (other._persistence_get_status() != null)
				return false;
		} else if (!_persistence_get_status().equals(other._persistence_get_status()))
			return false;
		if (_persistence_get_version() == null) {
			if (other._persistence_get_version() != null)
				return false;
		} else if (!_persistence_get_version().equals(other._persistence_get_version()))
			return false;
		return true;
	}

	// Lists the deployments collection but omits dbSvrInstance and monitoringMessage.
	@Override
	public String toString() {
		return "CommonDB [id=" + _persistence_get_id() + ", name=" + _persistence_get_name()
				+ ", description=" + _persistence_get_description() + ", status=" + _persistence_get_status()
				+ ", lifeCycleStatus=" + _persistence_get_lifeCycleStatus() + ", version="
				+ _persistence_get_version() + ", creationDate=" + _persistence_get_creationDate()
				+ ", monitoringStatus=" + _persistence_get_monitoringStatus() + ", monitoringTime="
				+ _persistence_get_monitoringTime() + ", extensionDeployments="
				+ _persistence_get_extensionDeployments() + ", auxiliaryProperties="
				+ auxiliaryProperties + "]";
	}

	@Override
	public String getMonitoringMessage() {
		return _persistence_get_monitoringMessage();
	}

	@Override
	public void setMonitoringMessage(String monitoringMessage) {
		_persistence_set_monitoringMessage(monitoringMessage);
	}

	// Runs on the copy from _persistence_shallow_clone. It clones the value holder so the copy
	// does not share it with the source. It then clears listener, fetch group, session and primary
	// key, so tracking state from the source does not carry over.
	public Object _persistence_post_clone() {
		if (_persistence_dbSvrInstance_vh != null) {
			_persistence_dbSvrInstance_vh = (WeavedAttributeValueHolderInterface) _persistence_dbSvrInstance_vh.clone();
		}
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	// Object.clone copies every field, which is possible because the class implements Cloneable.
	// Any failure is rethrown unchecked, so no exception needs declaring.
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable thrown) {
			// sneakyThrow never returns normally. The throw keyword only marks this branch as
			// ending the method.
			throw sneakyThrow(thrown);
		}
	}

	public Object _persistence_getId() {
		return _persistence_primaryKey;
	}

	public void _persistence_setId(Object primaryKey) {
		_persistence_primaryKey = primaryKey;
	}

	// Cache key assigned by EclipseLink. _persistence_post_clone does not clear it.
	public CacheKey _persistence_getCacheKey() {
		return _persistence_cacheKey;
	}

	public void _persistence_setCacheKey(CacheKey key) {
		_persistence_cacheKey = key;
	}

	// Ignores the original and returns a fresh instance carrying the "Online" and "Running"
	// defaults.
	public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject original) {
		return new CommonDB();
	}

	// Attribute names are compared by identity, as EclipseLink passes interned names.
	public Object _persistence_get(String attributeName) {
		// Reads raw fields, with no fetch check and no lazy load. For "dbSvrInstance" it returns
		// the plain field, not the holder's value. An unknown name, including
		// "auxiliaryProperties", yields null.
		if (attributeName == "monitoringTime") {
			return monitoringTime;
		}
		if (attributeName == "monitoringStatus") {
			return monitoringStatus;
		}
		if (attributeName == "name") {
			return name;
		}
		if (attributeName == "extensionDeployments") {
			return extensionDeployments;
		}
		if (attributeName == "description") {
			return description;
		}
		if (attributeName == "id") {
			return id;
		}
		if (attributeName == "creationDate") {
			return creationDate;
		}
		if (attributeName == "monitoringMessage") {
			return monitoringMessage;
		}
		if (attributeName == "dbSvrInstance") {
			return dbSvrInstance;
		}
		if (attributeName == "version") {
			return version;
		}
		if (attributeName == "lifeCycleStatus") {
			return lifeCycleStatus;
		}
		if (attributeName == "status") {
			return status;
		}
		return null;
	}

	// Writes raw fields, with no fetch check and no change event. An unknown name is silently
	// ignored, and a value of the wrong type throws ClassCastException at the cast.
	public void _persistence_set(String attributeName, Object value) {
		if (attributeName == "monitoringTime") {
			monitoringTime = (Date) value;
			return;
		}
		if (attributeName == "monitoringStatus") {
			monitoringStatus = (String) value;
			return;
		}
		if (attributeName == "name") {
			name = (String) value;
			return;
		}
		if (attributeName == "extensionDeployments") {
			extensionDeployments = (List) value;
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
		if (attributeName == "creationDate") {
			creationDate = (Date) value;
			return;
		}
		if (attributeName == "monitoringMessage") {
			monitoringMessage = (String) value;
			return;
		}
		if (attributeName == "dbSvrInstance") {
			dbSvrInstance = (DBServerInstance) value;
			return;
		}
		if (attributeName == "version") {
			version = (String) value;
			return;
		}
		if (attributeName == "lifeCycleStatus") {
			lifeCycleStatus = (String) value;
			return;
		}
		if (attributeName == "status") {
			status = (String) value;
			return;
		}
	}

	// Each plain accessor first confirms the attribute is fetched, so an unfetched attribute is
	// dealt with before its field is read.
	public Date _persistence_get_monitoringTime() {
		this._persistence_checkFetched("monitoringTime");
		return monitoringTime;
	}

	public void _persistence_set_monitoringTime(Date monitoringTime) {
		this._persistence_checkFetchedForSet("monitoringTime");
		// The event is fired before the assignment so that this.monitoringTime still holds the old
		// value the event must carry. The setters below keep the same order.
		_persistence_propertyChange("monitoringTime", this.monitoringTime, monitoringTime);
		this.monitoringTime = monitoringTime;
	}

	public String _persistence_get_monitoringStatus() {
		this._persistence_checkFetched("monitoringStatus");
		return monitoringStatus;
	}

	public void _persistence_set_monitoringStatus(String monitoringStatus) {
		this._persistence_checkFetchedForSet("monitoringStatus");
		_persistence_propertyChange("monitoringStatus", this.monitoringStatus, monitoringStatus);
		this.monitoringStatus = monitoringStatus;
	}

	public String _persistence_get_name() {
		this._persistence_checkFetched("name");
		return name;
	}

	public void _persistence_set_name(String name) {
		this._persistence_checkFetchedForSet("name");
		_persistence_propertyChange("name", this.name, name);
		this.name = name;
	}

	// Uses the raw List type, because name-based access passes values as Object.
	public List _persistence_get_extensionDeployments() {
		this._persistence_checkFetched("extensionDeployments");
		return extensionDeployments;
	}

	public void _persistence_set_extensionDeployments(List extensionDeployments) {
		this._persistence_checkFetchedForSet("extensionDeployments");
		_persistence_propertyChange("extensionDeployments", this.extensionDeployments, extensionDeployments);
		this.extensionDeployments = extensionDeployments;
	}

	public String _persistence_get_description() {
		this._persistence_checkFetched("description");
		return description;
	}

	public void _persistence_set_description(String description) {
		this._persistence_checkFetchedForSet("description");
		_persistence_propertyChange("description", this.description, description);
		this.description = description;
	}

	public Integer _persistence_get_id() {
		this._persistence_checkFetched("id");
		return id;
	}

	public void _persistence_set_id(Integer id) {
		this._persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	public Date _persistence_get_creationDate() {
		this._persistence_checkFetched("creationDate");
		return creationDate;
	}

	public void _persistence_set_creationDate(Date creationDate) {
		this._persistence_checkFetchedForSet("creationDate");
		_persistence_propertyChange("creationDate", this.creationDate, creationDate);
		this.creationDate = creationDate;
	}

	public String _persistence_get_monitoringMessage() {
		this._persistence_checkFetched("monitoringMessage");
		return monitoringMessage;
	}

	public void _persistence_set_monitoringMessage(String monitoringMessage) {
		this._persistence_checkFetchedForSet("monitoringMessage");
		_persistence_propertyChange("monitoringMessage", this.monitoringMessage, monitoringMessage);
		this.monitoringMessage = monitoringMessage;
	}

	// Makes sure the holder exists, then takes its value, which may trigger a load. The value is
	// copied into the plain field so that field and holder agree on return.
	public DBServerInstance _persistence_get_dbSvrInstance() {
        this._persistence_checkFetched("dbSvrInstance");

        _persistence_initialize_dbSvrInstance_vh();
		dbSvrInstance = (DBServerInstance)_persistence_dbSvrInstance_vh.getValue();

        return this.dbSvrInstance;
	}

	// Reads the current value from the holder first, so the change event carries the real old
	// value rather than a possibly stale field.
	public void _persistence_set_dbSvrInstance(DBServerInstance dbSvrInstance) {
        this._persistence_checkFetchedForSet("dbSvrInstance");

        _persistence_initialize_dbSvrInstance_vh();

        this.dbSvrInstance = (DBServerInstance) _persistence_dbSvrInstance_vh.getValue();

        _persistence_propertyChange("dbSvrInstance", this.dbSvrInstance, dbSvrInstance);

        this.dbSvrInstance = dbSvrInstance;
        // The holder must also get the new value. Otherwise the next get would overwrite the field
        // with the holder's old one.
        this._persistence_dbSvrInstance_vh.setValue(dbSvrInstance);
	}

	public String _persistence_get_version() {
		this._persistence_checkFetched("version");
		return version;
	}

	public void _persistence_set_version(String version) {
		this._persistence_checkFetchedForSet("version");
		_persistence_propertyChange("version", this.version, version);
		this.version = version;
	}

	public String _persistence_get_lifeCycleStatus() {
		this._persistence_checkFetched("lifeCycleStatus");
		return lifeCycleStatus;
	}

	public void _persistence_set_lifeCycleStatus(String lifeCycleStatus) {
		this._persistence_checkFetchedForSet("lifeCycleStatus");
		_persistence_propertyChange("lifeCycleStatus", this.lifeCycleStatus, lifeCycleStatus);
		this.lifeCycleStatus = lifeCycleStatus;
	}

	public String _persistence_get_status() {
		this._persistence_checkFetched("status");
		return status;
	}

	public void _persistence_set_status(String status) {
		this._persistence_checkFetchedForSet("status");
		_persistence_propertyChange("status", this.status, status);
		this.status = status;
	}

    //Weaved 
@Transient
@XmlTransient
protected WeavedAttributeValueHolderInterface _persistence_dbSvrInstance_vh;

// On first use, wraps whatever the field holds in a plain ValueHolder and flags it as new. For an
// instance made with new whose server instance was never set, the holder wraps null.
protected void _persistence_initialize_dbSvrInstance_vh() {
	if (_persistence_dbSvrInstance_vh == null) {
		_persistence_dbSvrInstance_vh = new org.eclipse.persistence.indirection.ValueHolder(dbSvrInstance);
		_persistence_dbSvrInstance_vh.setIsNewlyWeavedValueHolder(true);
	}
}

// Hands the holder to EclipseLink. When the holder is new or coordinated with the field, it
// re-reads the value through the getter. If that object differs by reference from the holder's
// value, it is pushed back through the setter so both match.
public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_dbSvrInstance_vh() {
	_persistence_initialize_dbSvrInstance_vh();
	if (_persistence_dbSvrInstance_vh.isCoordinatedWithProperty() || _persistence_dbSvrInstance_vh.isNewlyWeavedValueHolder()) {
		DBServerInstance newDbSvrInstance = this._persistence_get_dbSvrInstance();
		if (newDbSvrInstance != _persistence_dbSvrInstance_vh.getValue()) {
			this._persistence_set_dbSvrInstance(newDbSvrInstance);
		}
	}
	return _persistence_dbSvrInstance_vh;
}

// EclipseLink installs its own holder here. If the holder is already instantiated, the field is
// synced to its value through the setter, which fires a change event when the object differs.
public void _persistence_set_dbSvrInstance_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface valueHolder) {
	this._persistence_dbSvrInstance_vh = valueHolder;
	if (valueHolder.isInstantiated()) {
		DBServerInstance newDbSvrInstance = this._persistence_get_dbSvrInstance();
		Object value = valueHolder.getValue();
		if (newDbSvrInstance != value) {
			this._persistence_set_dbSvrInstance((DBServerInstance) value);
		}
	} else {
		// Until loaded, the field must not keep an old object. The next getter call fills it from
		// the new holder.
		this.dbSvrInstance = null;
	}
}

 //Weaved 
protected transient PropertyChangeListener _persistence_listener;

// Listener that EclipseLink registers to track changes. It is null until set, and the copy made by
// _persistence_post_clone starts with none.
public PropertyChangeListener _persistence_getPropertyChangeListener() {
	return _persistence_listener;
}

public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
	_persistence_listener = listener;
}

// Fires only when a listener exists and old and new differ by reference. So setStatus("Online") on
// a fresh instance fires nothing, since both literals are the same interned string, while an equal
// but distinct String does fire.
public void _persistence_propertyChange(String name, Object oldValue, Object newValue) {
	if (_persistence_listener != null && oldValue != newValue) {
		_persistence_listener.propertyChange(new java.beans.PropertyChangeEvent(this, name, oldValue, newValue));
	}
}

 //Weaved 
@Transient
@XmlTransient
protected FetchGroup _persistence_fetchGroup;

// Flag kept for EclipseLink, read and written only through the two methods below.
protected transient boolean _persistence_shouldRefreshFetchGroup = false;

public FetchGroup _persistence_getFetchGroup() {
	return _persistence_fetchGroup;
}

public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
	_persistence_fetchGroup = fetchGroup;
}

public boolean _persistence_shouldRefreshFetchGroup() {
	return _persistence_shouldRefreshFetchGroup;
}

public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
	_persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
}

public void _persistence_resetFetchGroup() {
}

// A null fetch group means the object was loaded in full, so every attribute counts as fetched.
public boolean _persistence_isAttributeFetched(String attributeName) {
	return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attributeName);
}

// An attribute outside the fetch group is handed to EntityManagerImpl before its field is
// returned.
public void _persistence_checkFetched(String attributeName) {
	if (!_persistence_isAttributeFetched(attributeName)) {
		org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
	}
}

// Same check as for reads, but routed to the set-side handler before a setter changes the field.
public void _persistence_checkFetchedForSet(String attributeName) {
	if (!_persistence_isAttributeFetched(attributeName)) {
		org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttributeForSet(this, attributeName);
	}
 }

 //Weaved 
protected transient Session _persistence_session;

// Session that EclipseLink attaches. It is cleared on a copy by _persistence_post_clone.
public org.eclipse.persistence.sessions.Session _persistence_getSession() {
	return _persistence_session;
}

public void _persistence_setSession(org.eclipse.persistence.sessions.Session session) {
	_persistence_session = session;
}

// Relationship info stored for EclipseLink. This class only holds it and never reads it.
public java.util.List _persistence_getRelationships() {
	return _persistence_relationshipInfo;
}

public void _persistence_setRelationships(java.util.List relationshipInfo) {
	_persistence_relationshipInfo = relationshipInfo;
}

// Rethrows any throwable without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	// T is erased, so the cast performs no runtime check. The original throwable, checked or not,
	// propagates unchanged.
	throw (T) thrown;
}

}
