/*
 * A JPA entity stored in table MobileServices and exposed through DataService annotations as
 * entity set MobileServices. Every public getter and setter delegates to a _persistence_get_ or
 * _persistence_set_ accessor. The getter checks that the attribute belongs to the current fetch
 * group before returning the field. The setter runs the same check, reports old and new values to
 * the change listener, then stores the field. The hostingUnit and logicalMachine relations also
 * live in value holders that the accessors keep in step with the plain fields. EclipseLink
 * installs the session, cache key, fetch group and listener through the interface methods, and
 * copies are made by _persistence_shallow_clone followed by _persistence_post_clone.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.sp.ServiceProviderGenericObject;
import com.sap.businessone.sld.utils.StringUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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
 * Cloneable lets the super.clone() call in _persistence_shallow_clone reach Object.clone without
 * CloneNotSupportedException, provided no superclass overrides clone to refuse.
 */
@Entity
@Table(name = "MobileServices")
@DataService(entitySetName = "MobileServices", entityName = "MobileService")
public class MobileService extends ServiceProviderGenericObject implements Cloneable, PersistenceWeaved,
		PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy,
		ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = -5614503124613445300L;

	/**
	 * Primary key. No generation strategy is declared, so a caller must set it. It takes part in
	 * equals and hashCode like every other compared attribute.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Non-optional and declared unique with length 100 on the column. setName itself checks
	 * neither rule.
	 */
	@Basic(optional = false)
	@Column(name = "Name", unique = true, length = 100)
	@DataServiceColumn(name = "Name")
	private String name;

	/**
	 * Optional lazy one-to-one. Reads and writes go through _persistence_logicalMachine_vh, so
	 * this field is only a cached copy of the holder's value.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "LogicalMachine_Id", nullable = true)
	@DataServiceColumn(name = "Machine")
	private LogicalMachine logicalMachine;

	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;

	/**
	 * A new instance starts as "Online" until setStatus is called. The same holds for
	 * lifeCycleStatus ("Running") and port (0) below.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status = "Online";

	@Column(length = 100)
	@DataServiceColumn(name = "LifeCycleStatus")
	private String lifeCycleStatus = "Running";

	/**
	 * Declared non-optional, so the default 0 keeps a freshly built instance persistable when no
	 * port is given.
	 */
	@Basic(optional = false)
	@DataServiceColumn(name = "Port")
	private Integer port = 0;

	/**
	 * Unlike most fields, the three monitoring fields carry no DataServiceColumn. They are reached
	 * through the overridden monitoring accessors instead.
	 */
	@Column(length = 100)
	private String monitoringStatus;

	@Temporal(TemporalType.TIMESTAMP)
	private Date monitoringTime;

	@Column(length = 2048)
	private String monitoringMessage;

	@Column(length = 2048)
	@DataServiceColumn(name = "AccessURL")
	private String accessURL;

	/**
	 * Lazy many-to-one. Like logicalMachine, its live value sits in _persistence_hostingUnit_vh
	 * and this field mirrors it.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "HostingUnit_Id")
	@DataServiceColumn(name = "ServiceUnit")
	private SUnit hostingUnit;

	/**
	 * Inverse side of the one-to-one: mappedBy points at MobileServiceDetail.mobileService, which
	 * holds the join column. No value holder wraps it here, so reads return the field directly
	 * after the fetch check.
	 */
	@OneToOne(mappedBy = "mobileService")
	@DataServiceColumn(name = "ServerDetail")
	private MobileServiceDetail detail;

	// State used by EclipseLink weaving (lazy loading, change tracking, fetch groups)
	protected transient Object _persistence_primaryKey;
	/**
	 * Cache key that EclipseLink stores through _persistence_setCacheKey. _persistence_post_clone
	 * leaves it in place on a copy.
	 */
	protected transient CacheKey _persistence_cacheKey;
	/**
	 * Holder for the lazy hostingUnit value. While null, _persistence_initialize_hostingUnit_vh
	 * builds one seeded from the field on first use.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_hostingUnit_vh;
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_logicalMachine_vh;
	/**
	 * Receives PropertyChangeEvents from _persistence_propertyChange. While null, setters store
	 * values without reporting anything.
	 */
	protected transient PropertyChangeListener _persistence_listener;
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	/**
	 * Flag that EclipseLink sets and reads; no method here acts on it.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;

	public String getAccessURL() {
		return _persistence_get_accessURL();
	}

	/**
	 * Validation runs before the store, so a rejected URL leaves the old value and fires no change
	 * event. An empty value skips isValidUrl and is stored as given. A non-empty value that
	 * isValidUrl rejects throws ODataServiceException with code 513.
	 */
	public void setAccessURL(String accessURL) {
		if (!StringUtils.isEmpty(accessURL) && !StringUtils.isValidUrl(accessURL)) {
			throw new ODataServiceException(513);
		}
		_persistence_set_accessURL(accessURL);
	}

	@Override
	public Integer getId() {
		return _persistence_get_id();
	}

	@Override
	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	@Override
	public String getName() {
		return _persistence_get_name();
	}

	/**
	 * No uniqueness or length check happens here, unlike setAccessURL.
	 */
	public void setName(String name) {
		_persistence_set_name(name);
	}

	@Override
	public LogicalMachine getLogicalMachine() {
		return _persistence_get_logicalMachine();
	}

	public void setLogicalMachine(LogicalMachine logicalMachine) {
		_persistence_set_logicalMachine(logicalMachine);
	}

	public String getDescription() {
		return _persistence_get_description();
	}

	public void setDescription(String description) {
		_persistence_set_description(description);
	}

	@Override
	public String getStatus() {
		return _persistence_get_status();
	}

	public void setStatus(String status) {
		_persistence_set_status(status);
	}

	@Override
	public String getLifeCycleStatus() {
		return _persistence_get_lifeCycleStatus();
	}

	public void setLifeCycleStatus(String lifeCycleStatus) {
		_persistence_set_lifeCycleStatus(lifeCycleStatus);
	}

	public Integer getPort() {
		return _persistence_get_port();
	}

	public void setPort(Integer port) {
		_persistence_set_port(port);
	}

	public MobileServiceDetail getDetail() {
		return _persistence_get_detail();
	}

	public void setDetail(MobileServiceDetail detail) {
		_persistence_set_detail(detail);
	}

	public SUnit getHostingUnit() {
		return _persistence_get_hostingUnit();
	}

	public void setHostingUnit(SUnit hostingUnit) {
		_persistence_set_hostingUnit(hostingUnit);
	}

	/**
	 * Folds ten attributes with multiplier 31, treating null as 0. Both relations contribute only
	 * their id's hash, but reading them still goes through the getters and may load them. Int
	 * overflow wraps silently; for example, all ten terms null gives 31^10 wrapped to -1796951359.
	 * The result changes whenever any of these attributes is set, so a mutated instance can no
	 * longer be found in a hash-based set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_description() == null) ? 0 : _persistence_get_description().hashCode());
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_lifeCycleStatus() == null) ? 0 : _persistence_get_lifeCycleStatus().hashCode());
		result = prime * result + ((_persistence_get_logicalMachine() == null) ? 0 : Objects.hashCode(_persistence_get_logicalMachine().getId()));
		result = prime * result + ((_persistence_get_name() == null) ? 0 : _persistence_get_name().hashCode());
		result = prime * result + ((_persistence_get_port() == null) ? 0 : _persistence_get_port().hashCode());
		result = prime * result + ((_persistence_get_status() == null) ? 0 : _persistence_get_status().hashCode());
		result = prime * result + ((_persistence_get_accessURL() == null) ? 0 : _persistence_get_accessURL().hashCode());
		result = prime * result + ((_persistence_get_detail() == null) ? 0 : _persistence_get_detail().hashCode());
		result = prime * result + ((_persistence_get_hostingUnit() == null) ? 0 : Objects.hashCode(_persistence_get_hostingUnit().getId()));
		return result;
	}

	/**
	 * The exact-class test means an instance of a subclass never equals a MobileService, even with
	 * identical attributes.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MobileService other = (MobileService) obj;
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
		// logicalMachine is compared only by id, and a null on just one side is unequal. Calling
		// getId().equals assumes this side's machine has a non-null id.
		if (_persistence_get_logicalMachine() == null) {
			if (other._persistence_get_logicalMachine() != null)
				return false;
		} else if (other._persistence_get_logicalMachine() == null
				|| !_persistence_get_logicalMachine().getId().equals(other._persistence_get_logicalMachine().getId()))
			return false;
		if (_persistence_get_name() == null) {
			if (other._persistence_get_name() != null)
				return false;
		} else if (!_persistence_get_name().equals(other._persistence_get_name()))
			return false;
		if (_persistence_get_port() == null) {
			if (other._persistence_get_port() != null)
				return false;
		} else if (!_persistence_get_port().equals(other._persistence_get_port()))
			return false;
		if (_persistence_get_status() == null) {
			if (other._persistence_get_status() != null)
				return false;
		} else if (!_persistence_get_status().equals(other._persistence_get_status()))
			return false;
		if (_persistence_get_accessURL() == null) {
			if (other._persistence_get_accessURL() != null)
				return false;
		} else if (!_persistence_get_accessURL().equals(other._persistence_get_accessURL()))
			return false;
		// detail and hostingUnit, below, are compared with their own equals rather than by id.
		if (_persistence_get_detail() == null) {
			if (other._persistence_get_detail() != null)
				return false;
		} else if (!_persistence_get_detail().equals(other._persistence_get_detail()))
			return false;
		if (_persistence_get_hostingUnit() == null) {
			if (other._persistence_get_hostingUnit() != null)
				return false;
		} else if (!_persistence_get_hostingUnit().equals(other._persistence_get_hostingUnit()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// logicalMachine, detail and the monitoring fields are left out. hostingUnit is read
		// through its getter, so printing can load it.
		return "MobileService [id=" + _persistence_get_id() + ", name=" + _persistence_get_name() + ", description=" + _persistence_get_description() + ", status=" + _persistence_get_status()
				+ ", hostingUnit=" + _persistence_get_hostingUnit() + ", lifeCycleStatus=" + _persistence_get_lifeCycleStatus() + ", port=" + _persistence_get_port() + ", accessURL=" + _persistence_get_accessURL() + "]";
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

	@Override
	public String getMonitoringMessage() {
		return _persistence_get_monitoringMessage();
	}

	@Override
	public void setMonitoringMessage(String monitoringMessage) {
		_persistence_set_monitoringMessage(monitoringMessage);
	}

	@Override
	public String getVersion() {
		return null;
	}

	/**
	 * Runs on a copy from _persistence_shallow_clone. Cloning both value holders stops the copy
	 * from sharing lazy state with the source. Clearing the listener, fetch group, session and
	 * cached primary key detaches the copy from change tracking and its session. Returns the same
	 * instance.
	 */
	public Object _persistence_post_clone() {
		if (_persistence_hostingUnit_vh != null) {
			_persistence_hostingUnit_vh = (WeavedAttributeValueHolderInterface) _persistence_hostingUnit_vh.clone();
		}
		if (_persistence_logicalMachine_vh != null) {
			_persistence_logicalMachine_vh = (WeavedAttributeValueHolderInterface) _persistence_logicalMachine_vh.clone();
		}
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Field-by-field copy via super.clone(). Any Throwable, including a checked
	 * CloneNotSupportedException, is rethrown unchecked through sneakyThrow, so the method needs
	 * no throws clause.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Returns the primary key object that EclipseLink stored, which is held apart from the id
	 * attribute. _persistence_post_clone clears it on copies.
	 */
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

	/**
	 * The argument is ignored. The result is a blank instance with only the field defaults set.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new MobileService();
	}

	/**
	 * Reads the raw field, skipping fetch checks, value holders and events. For hostingUnit and
	 * logicalMachine it may therefore be null or stale until a getter copies the holder's value
	 * in. Names are compared with ==, so only the same interned String instance, such as a
	 * literal, matches. An unknown name returns null.
	 */
	public Object _persistence_get(String s) {
		if (s == "hostingUnit") {
			return hostingUnit;
		}
		if (s == "monitoringTime") {
			return monitoringTime;
		}
		if (s == "accessURL") {
			return accessURL;
		}
		if (s == "description") {
			return description;
		}
		if (s == "monitoringMessage") {
			return monitoringMessage;
		}
		if (s == "port") {
			return port;
		}
		if (s == "monitoringStatus") {
			return monitoringStatus;
		}
		if (s == "name") {
			return name;
		}
		if (s == "id") {
			return id;
		}
		if (s == "logicalMachine") {
			return logicalMachine;
		}
		if (s == "detail") {
			return detail;
		}
		if (s == "lifeCycleStatus") {
			return lifeCycleStatus;
		}
		if (s == "status") {
			return status;
		}
		return null;
	}

	/**
	 * Writes the raw field with no fetch check, no change event and no value-holder update. Names
	 * match by reference as in _persistence_get, and an unknown name does nothing. A value of the
	 * wrong type throws ClassCastException.
	 */
	public void _persistence_set(String s, Object o) {
		if (s == "hostingUnit") {
			hostingUnit = (SUnit) o;
			return;
		}
		if (s == "monitoringTime") {
			monitoringTime = (Date) o;
			return;
		}
		if (s == "accessURL") {
			accessURL = (String) o;
			return;
		}
		if (s == "description") {
			description = (String) o;
			return;
		}
		if (s == "monitoringMessage") {
			monitoringMessage = (String) o;
			return;
		}
		if (s == "port") {
			port = (Integer) o;
			return;
		}
		if (s == "monitoringStatus") {
			monitoringStatus = (String) o;
			return;
		}
		if (s == "name") {
			name = (String) o;
			return;
		}
		if (s == "id") {
			id = (Integer) o;
			return;
		}
		if (s == "logicalMachine") {
			logicalMachine = (LogicalMachine) o;
			return;
		}
		if (s == "detail") {
			detail = (MobileServiceDetail) o;
			return;
		}
		if (s == "lifeCycleStatus") {
			lifeCycleStatus = (String) o;
			return;
		}
		if (s == "status") {
			status = (String) o;
			return;
		}
	}

	/**
	 * Creates the holder only once, seeded with the current field value. It is marked newly weaved
	 * so the first _persistence_get_hostingUnit_vh call copies the value back through the setter.
	 */
	protected void _persistence_initialize_hostingUnit_vh() {
		if (_persistence_hostingUnit_vh == null) {
			_persistence_hostingUnit_vh = new ValueHolder(hostingUnit);
			_persistence_hostingUnit_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * If the holder is coordinated with the property or freshly created, the current value is read
	 * through the getter. When it differs by reference from the holder's value, it is pushed back
	 * through the setter, which can fire a change event.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_hostingUnit_vh() {
		_persistence_initialize_hostingUnit_vh();
		if (_persistence_hostingUnit_vh.isCoordinatedWithProperty()
				|| _persistence_hostingUnit_vh.isNewlyWeavedValueHolder()) {
			SUnit unit = _persistence_get_hostingUnit();
			if (unit != _persistence_hostingUnit_vh.getValue()) {
				_persistence_set_hostingUnit(unit);
			}
		}
		return _persistence_hostingUnit_vh;
	}

	/**
	 * The argument must not be null, since isInstantiated is called on it. An instantiated
	 * holder's value is copied into the field through the setter, with an event if it differs by
	 * reference. Otherwise the field is cleared, so the next getter takes its value from the
	 * holder.
	 */
	public void _persistence_set_hostingUnit_vh(WeavedAttributeValueHolderInterface wavhi) {
		_persistence_hostingUnit_vh = wavhi;
		if (wavhi.isInstantiated()) {
			SUnit unit = _persistence_get_hostingUnit();
			Object value = wavhi.getValue();
			if (unit != value) {
				_persistence_set_hostingUnit((SUnit) value);
			}
		} else {
			hostingUnit = null;
		}
	}

	/**
	 * Overwrites the field with the holder's value on every read. Any value placed in the field by
	 * _persistence_set is therefore lost here.
	 */
	public SUnit _persistence_get_hostingUnit() {
		_persistence_checkFetched("hostingUnit");
		_persistence_initialize_hostingUnit_vh();
		hostingUnit = (SUnit) _persistence_hostingUnit_vh.getValue();
		return hostingUnit;
	}

	/**
	 * The old value is taken from the holder first, so the change event reports the real previous
	 * value even when the field had been cleared. The field and holder are then both set to the
	 * new value.
	 */
	public void _persistence_set_hostingUnit(SUnit hostingUnit) {
		_persistence_checkFetchedForSet("hostingUnit");
		_persistence_initialize_hostingUnit_vh();
		this.hostingUnit = (SUnit) _persistence_hostingUnit_vh.getValue();
		_persistence_propertyChange("hostingUnit", this.hostingUnit, hostingUnit);
		this.hostingUnit = hostingUnit;
		_persistence_hostingUnit_vh.setValue(hostingUnit);
	}

	public Date _persistence_get_monitoringTime() {
		_persistence_checkFetched("monitoringTime");
		return monitoringTime;
	}

	/**
	 * Like the other scalar setters, it checks the fetch group, then reports the change, then
	 * assigns. The listener therefore sees the old value still in the field.
	 */
	public void _persistence_set_monitoringTime(Date monitoringTime) {
		_persistence_checkFetchedForSet("monitoringTime");
		_persistence_propertyChange("monitoringTime", this.monitoringTime, monitoringTime);
		this.monitoringTime = monitoringTime;
	}

	public String _persistence_get_accessURL() {
		_persistence_checkFetched("accessURL");
		return accessURL;
	}

	public void _persistence_set_accessURL(String accessURL) {
		_persistence_checkFetchedForSet("accessURL");
		_persistence_propertyChange("accessURL", this.accessURL, accessURL);
		this.accessURL = accessURL;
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

	public String _persistence_get_monitoringMessage() {
		_persistence_checkFetched("monitoringMessage");
		return monitoringMessage;
	}

	public void _persistence_set_monitoringMessage(String monitoringMessage) {
		_persistence_checkFetchedForSet("monitoringMessage");
		_persistence_propertyChange("monitoringMessage", this.monitoringMessage, monitoringMessage);
		this.monitoringMessage = monitoringMessage;
	}

	public Integer _persistence_get_port() {
		_persistence_checkFetched("port");
		return port;
	}

	public void _persistence_set_port(Integer port) {
		_persistence_checkFetchedForSet("port");
		_persistence_propertyChange("port", this.port, port);
		this.port = port;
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

	/**
	 * Same lazy creation as _persistence_initialize_hostingUnit_vh, for logicalMachine.
	 */
	protected void _persistence_initialize_logicalMachine_vh() {
		if (_persistence_logicalMachine_vh == null) {
			_persistence_logicalMachine_vh = new ValueHolder(logicalMachine);
			_persistence_logicalMachine_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * Mirrors _persistence_get_hostingUnit_vh: it resyncs through the getter and setter when the
	 * holder is coordinated or new.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_logicalMachine_vh() {
		_persistence_initialize_logicalMachine_vh();
		if (_persistence_logicalMachine_vh.isCoordinatedWithProperty()
				|| _persistence_logicalMachine_vh.isNewlyWeavedValueHolder()) {
			LogicalMachine machine = _persistence_get_logicalMachine();
			if (machine != _persistence_logicalMachine_vh.getValue()) {
				_persistence_set_logicalMachine(machine);
			}
		}
		return _persistence_logicalMachine_vh;
	}

	/**
	 * Mirrors _persistence_set_hostingUnit_vh. The holder must be non-null, and an uninstantiated
	 * holder clears the field.
	 */
	public void _persistence_set_logicalMachine_vh(WeavedAttributeValueHolderInterface wavhi) {
		_persistence_logicalMachine_vh = wavhi;
		if (wavhi.isInstantiated()) {
			LogicalMachine machine = _persistence_get_logicalMachine();
			Object value = wavhi.getValue();
			if (machine != value) {
				_persistence_set_logicalMachine((LogicalMachine) value);
			}
		} else {
			logicalMachine = null;
		}
	}

	public LogicalMachine _persistence_get_logicalMachine() {
		_persistence_checkFetched("logicalMachine");
		_persistence_initialize_logicalMachine_vh();
		logicalMachine = (LogicalMachine) _persistence_logicalMachine_vh.getValue();
		return logicalMachine;
	}

	/**
	 * Reads the old value from the holder before reporting, then stores the new value in both the
	 * field and the holder, as _persistence_set_hostingUnit does.
	 */
	public void _persistence_set_logicalMachine(LogicalMachine logicalMachine) {
		_persistence_checkFetchedForSet("logicalMachine");
		_persistence_initialize_logicalMachine_vh();
		this.logicalMachine = (LogicalMachine) _persistence_logicalMachine_vh.getValue();
		_persistence_propertyChange("logicalMachine", this.logicalMachine, logicalMachine);
		this.logicalMachine = logicalMachine;
		_persistence_logicalMachine_vh.setValue(logicalMachine);
	}

	/**
	 * detail has no value holder, so after the fetch check the field is returned as is.
	 */
	public MobileServiceDetail _persistence_get_detail() {
		_persistence_checkFetched("detail");
		return detail;
	}

	public void _persistence_set_detail(MobileServiceDetail detail) {
		_persistence_checkFetchedForSet("detail");
		_persistence_propertyChange("detail", this.detail, detail);
		this.detail = detail;
	}

	public String _persistence_get_lifeCycleStatus() {
		_persistence_checkFetched("lifeCycleStatus");
		return lifeCycleStatus;
	}

	public void _persistence_set_lifeCycleStatus(String lifeCycleStatus) {
		_persistence_checkFetchedForSet("lifeCycleStatus");
		_persistence_propertyChange("lifeCycleStatus", this.lifeCycleStatus, lifeCycleStatus);
		this.lifeCycleStatus = lifeCycleStatus;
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
	 * Fires only when a listener is set and old and new differ by reference. Autoboxed Integers
	 * from -128 to 127 are shared, so setPort(5) twice fires once. setPort(1000) twice fires
	 * twice, because each boxing makes a new instance. Equal but distinct Strings also fire.
	 */
	public void _persistence_propertyChange(String s, Object o, Object o1) {
		if (_persistence_listener != null && o != o1) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, s, o, o1));
		}
	}

	public Session _persistence_getSession() {
		return _persistence_session;
	}

	public void _persistence_setSession(Session session) {
		_persistence_session = session;
	}

	/**
	 * Read by _persistence_isAttributeFetched on every accessor call, so replacing the group
	 * changes which reads and writes trigger unfetched-attribute handling.
	 */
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

	/**
	 * A null group means fully fetched. Otherwise membership is decided by
	 * FetchGroup.containsAttributeInternal.
	 */
	public boolean _persistence_isAttributeFetched(String s) {
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(s);
	}

	/**
	 * Called at the start of each getter. Any attribute outside the fetch group is handed to
	 * EntityManagerImpl.processUnfetchedAttribute before the field is read.
	 */
	public void _persistence_checkFetched(String s) {
		if (!_persistence_isAttributeFetched(s)) {
			EntityManagerImpl.processUnfetchedAttribute(this, s);
		}
	}

	/**
	 * Setter counterpart of _persistence_checkFetched, passing unfetched attributes to
	 * processUnfetchedAttributeForSet before the new value is reported and stored.
	 */
	public void _persistence_checkFetchedForSet(String s) {
		if (!_persistence_isAttributeFetched(s)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, s);
		}
	}

	/**
	 * Plain storage that EclipseLink fills in; nothing in this class reads the list itself. The
	 * same holds for the link kept by _persistence_setHref.
	 */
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

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T erases at runtime, so any Throwable leaves without a throws
		// declaration. The RuntimeException return type lets callers write throw sneakyThrow(e),
		// but the method never returns normally.
		throw (T) thrown;
	}
}
