/*
 * Persists a logical machine (host name, description, status strings, OS type, a lazily loaded
 * affinity group and a list of logs) as a JPA entity in table LogicalMachines, and exposes it
 * through the DataService annotations as entity set Machines. The static factories cut a server
 * name down to its host part and take an id from IdGenerator. The plain getters and setters route
 * through the _persistence_ accessors, which check the attribute against the current fetch group
 * and report every write to a registered PropertyChangeListener before storing it. The affinity
 * group is read and written through a value holder that wraps its field, and cloning clears the
 * transient listener, fetch group, session and primary key.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;
import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * Besides the mapped fields, the class carries the transient tracking state (listener, session,
 * fetch group, cache key, relationship and link data) that the implemented persistence interfaces
 * read and write.
 */
@Entity
@Table(name = "LogicalMachines")
@DataService(entitySetName = "Machines", entityName = "Machine")
public class LogicalMachine extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker,
		PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	private static final long serialVersionUID = 8024445061106227294L;

	/**
	 * Each constant keeps a display text, and toString returns that text, so status strings stored
	 * on the entity can be turned back into constants by parse.
	 */
	public enum MachineStatus {
		UNKNOWN("Unknown"),
		NOT_FOUND("Not found"),
		ONLINE("Online"),
		OFFLINE("Offline"),
		STARTING("Starting"),
		PROCESSING("Processing"),
		RESTART_REQUIRED("Restart Required");

		private final String description;

		MachineStatus(String description) {
			this.description = description;
		}

		/**
		 * Matching is exact and case-sensitive, and anything unmatched falls back to UNKNOWN:
		 * "Online" gives ONLINE, while "online", an unknown text or null all give UNKNOWN, because
		 * equals(null) is false.
		 */
		public static MachineStatus parse(String description) {
			return Stream.of(MachineStatus.values()).filter(e -> e.description.equals(description)).findFirst()
					.orElse(MachineStatus.UNKNOWN);
		}

		@Override
		public String toString() {
			return description;
		}
	}

	/**
	 * No generation strategy is declared, so the id must be set before persisting; the factories
	 * below take it from IdGenerator.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;
	/**
	 * Required and unique across all machines, at most 100 characters; equals and hashCode include
	 * it.
	 */
	@Basic(optional = false)
	@Column(unique = true, length = 100)
	@DataServiceColumn(name = "Hostname")
	private String hostname;
	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;
	/**
	 * Defaults to "Online", which is the display text of MachineStatus.ONLINE, so parse on a new
	 * machine gives ONLINE.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status = "Online";
	@Column(length = 100)
	@DataServiceColumn(name = "LifeCycleStatus")
	private String lifeCycleStatus = "Running";
	/**
	 * Loaded only on first access; with cascade PERSIST, persisting this machine also persists new
	 * log entries in the list, while other operations such as removal are not cascaded to them.
	 */
	@OneToMany(mappedBy = "LogicalMachine", fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
	@DataServiceColumn(name = "LogicalMachineLogs")
	private List<LogicalMachineLog> machineLogs;
	/**
	 * Nullable join column AffinityGroupId; reads and writes go through
	 * _persistence_affinityGroup_vh rather than the field alone.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "AffinityGroupId", nullable = true)
	@DataServiceColumn(name = "AffinityGroup")
	private AffinityGroup affinityGroup;
	@Column(length = 100)
	@DataServiceColumn(name = "OsType")
	private String osType;

	/**
	 * Throws NullPointerException on a null serverName, since trim is called on it.
	 */
	public static LogicalMachine newInstanceWithoutID(String serverName) {
		// Splits the trimmed name at the first backslash only, so " srv01\\SQL " becomes ["srv01",
		// "SQL"].
		String[] uris = serverName.trim().split("\\\\", 2);
		// With a backslash the part before it is the host ("srv01"); without one the split yields
		// a single element and the whole trimmed name is used.
		String hostname = uris.length > 1 ? uris[0] : serverName.trim();
		LogicalMachine lm = new LogicalMachine();
		lm.setHostname(hostname);
		// Assign ID
		lm.setId(IdGenerator.getIdGenerator().getNextId(LogicalMachine.class));
		return lm;
	}

	public static LogicalMachine newLogicalMachine(String serverName) {
		LogicalMachine lm = newInstanceWithoutID(serverName);
		// The returned machine holds the id from this second generator call.
		lm.setId(IdGenerator.getIdGenerator().getNextId(LogicalMachine.class));
		return lm;
	}

	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public String getHostname() {
		return _persistence_get_hostname();
	}

	public void setHostname(String hostname) {
		_persistence_set_hostname(hostname);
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

	public List<LogicalMachineLog> getMachineLogs() {
		return _persistence_get_machineLogs();
	}

	public void setMachineLogs(List<LogicalMachineLog> machineLogs) {
		_persistence_set_machineLogs(machineLogs);
	}

	public String getOsType() {
		// Callers never get null here: an unset OS type comes back as an empty string.
		return _persistence_get_osType() == null ? "" : _persistence_get_osType();
	}

	public void setOsType(String osType) {
		_persistence_set_osType(osType);
	}

	public AffinityGroup getAffinityGroup() {
		return _persistence_get_affinityGroup();
	}

	public void setAffinityGroup(AffinityGroup affinityGroup) {
		_persistence_set_affinityGroup(affinityGroup);
	}

	/**
	 * Drops everything from the first colon, so "srv01:30015" gives "srv01"; an empty host name
	 * splits into no tokens and gives "".
	 */
	public String getHostnameOnly() {
		String[] hl = StringUtils.split(getHostname(), ":");
		return hl.length > 0 ? hl[0] : "";
	}

	@Override
	public int hashCode() {
		// Uses the same five attributes as equals, so equal machines hash alike; osType, logs and
		// affinity group are left out, and reading through the accessors may trigger loading of
		// unfetched attributes.
		return Objects.hash(_persistence_get_description(), _persistence_get_hostname(), _persistence_get_id(), _persistence_get_lifeCycleStatus(),
				_persistence_get_status());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Exact class comparison, so instances of subclasses are never equal to a LogicalMachine.
		if (obj == null || getClass() != obj.getClass())
			return false;
		LogicalMachine other = (LogicalMachine) obj;
		return Objects.equals(_persistence_get_description(), other._persistence_get_description())
				&& Objects.equals(_persistence_get_hostname(), other._persistence_get_hostname())
				&& Objects.equals(_persistence_get_id(), other._persistence_get_id())
				&& Objects.equals(_persistence_get_lifeCycleStatus(), other._persistence_get_lifeCycleStatus())
				&& Objects.equals(_persistence_get_status(), other._persistence_get_status());
	}

	/**
	 * Covers only the five basic attributes; the lazy logs and affinity group are not touched, so
	 * printing does not load them.
	 */
	@Override
	public String toString() {
		return "LogicalMachine [id=" + _persistence_get_id() + ", hostname=" + _persistence_get_hostname() + ", description=" + _persistence_get_description() + ", status=" + _persistence_get_status()
				+ ", lifeCycleStatus=" + _persistence_get_lifeCycleStatus() + "]";
	}

	/**
	 * Gives the copy its own value holder so it does not share lazy state with the source, and
	 * clears listener, fetch group, session and primary key so the copy starts untracked.
	 */
	public Object _persistence_post_clone() { if(_persistence_affinityGroup_vh != null) { _persistence_affinityGroup_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)_persistence_affinityGroup_vh.clone(); } _persistence_listener = null; _persistence_fetchGroup = null; _persistence_session = null; _persistence_primaryKey = null; return this; }

	/**
	 * Relies on Cloneable; a CloneNotSupportedException or any other failure is rethrown as-is
	 * through rethrowUnchecked instead of being wrapped.
	 */
	public Object _persistence_shallow_clone() { try { return super.clone(); } catch(Throwable t) { throw rethrowUnchecked(t); } }

	/*
	 * Persistence weaved methods
	 */
	protected transient Object _persistence_primaryKey;
	/**
	 * The primary key object and cache key are held only in memory for the persistence layer and
	 * are not serialized.
	 */
	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;

	public Object _persistence_getId() { return this._persistence_primaryKey; }

	public void _persistence_setId(Object id) { this._persistence_primaryKey = id; }

	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return this._persistence_cacheKey; }

	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) { this._persistence_cacheKey = cacheKey; }

	/**
	 * The argument is ignored; the result is always a fresh, empty LogicalMachine.
	 */
	public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject original) { return new LogicalMachine(); }

	/**
	 * Names are compared by reference, so the attribute name must be the same interned String as
	 * the literals here; an equal but distinct String, or an unknown name, returns null.
	 */
	public Object _persistence_get(String attribute) {
		if(attribute == "hostname") {
			return hostname;
		}
		if(attribute == "osType") {
			return osType;
		}
		if(attribute == "description") {
			return description;
		}
		if(attribute == "machineLogs") {
			return machineLogs;
		}
		if(attribute == "id") {
			return id;
		}
		if(attribute == "affinityGroup") {
			return affinityGroup;
		}
		if(attribute == "lifeCycleStatus") {
			return lifeCycleStatus;
		}
		if(attribute == "status") {
			return status;
		}
		return null;
	}

	/**
	 * Reads and writes the raw fields directly, with no fetch check and no change event; an
	 * unknown name is silently ignored, and a value of the wrong type throws ClassCastException.
	 */
	public void _persistence_set(String attribute, Object value) {
		if(attribute == "hostname") {
			hostname = (String)value;
			return;
		}
		if(attribute == "osType") {
			osType = (String)value;
			return;
		}
		if(attribute == "description") {
			description = (String)value;
			return;
		}
		if(attribute == "machineLogs") {
			machineLogs = (List)value;
			return;
		}
		if(attribute == "id") {
			id = (Integer)value;
			return;
		}
		if(attribute == "affinityGroup") {
			affinityGroup = (AffinityGroup)value;
			return;
		}
		if(attribute == "lifeCycleStatus") {
			lifeCycleStatus = (String)value;
			return;
		}
		if(attribute == "status") {
			status = (String)value;
			return;
		}
	}

	/**
	 * Each scalar getter below first makes sure the attribute belongs to the fetched set, then
	 * returns the field.
	 */
	public String _persistence_get_hostname() {
		_persistence_checkFetched("hostname");
		return hostname;
	}
	/**
	 * Each scalar setter checks fetch state, reports old and new value to the listener, and only
	 * then stores the new value, so the event sees the previous value.
	 */
	public void _persistence_set_hostname(String hostname) {
		_persistence_checkFetchedForSet("hostname");
		_persistence_propertyChange("hostname", this.hostname, hostname);
		this.hostname = hostname;	}
	public String _persistence_get_osType() {
		_persistence_checkFetched("osType");
		return osType;
	}
	public void _persistence_set_osType(String osType) {
		_persistence_checkFetchedForSet("osType");
		_persistence_propertyChange("osType", this.osType, osType);
		this.osType = osType;	}
	public String _persistence_get_description() {
		_persistence_checkFetched("description");
		return description;
	}
	public void _persistence_set_description(String description) {
		_persistence_checkFetchedForSet("description");
		_persistence_propertyChange("description", this.description, description);
		this.description = description;	}
	public List _persistence_get_machineLogs() {
		_persistence_checkFetched("machineLogs");
		return machineLogs;
	}
	public void _persistence_set_machineLogs(List machineLogs) {
		_persistence_checkFetchedForSet("machineLogs");
		_persistence_propertyChange("machineLogs", this.machineLogs, machineLogs);
		this.machineLogs = machineLogs;	}
	public Integer _persistence_get_id() {
		_persistence_checkFetched("id");
		return id;
	}
	public void _persistence_set_id(Integer id) {
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = id;	}
	/**
	 * Wraps the affinity group for lazy loading; it is excluded from JPA mapping and XML binding.
	 */
	@Transient
	@XmlTransient
	protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_affinityGroup_vh;

	/**
	 * Creates the holder on first use around the current field value and marks it newly created,
	 * so the accessors below can tell it was not supplied by the persistence layer.
	 */
	protected void _persistence_initialize_affinityGroup_vh() {
		if (_persistence_affinityGroup_vh == null) {
			_persistence_affinityGroup_vh = new org.eclipse.persistence.indirection.ValueHolder(affinityGroup);
			_persistence_affinityGroup_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_affinityGroup_vh() {
		_persistence_initialize_affinityGroup_vh();
		// A newly created or property-coordinated holder is brought in line with the field before
		// it is handed out; any difference found is written back through the setter.
		if (_persistence_affinityGroup_vh.isCoordinatedWithProperty() || _persistence_affinityGroup_vh.isNewlyWeavedValueHolder()) {
			AffinityGroup newAffinityGroup = this._persistence_get_affinityGroup();
			if (newAffinityGroup != _persistence_affinityGroup_vh.getValue()) {
				this._persistence_set_affinityGroup(newAffinityGroup);
			}
		}
		return _persistence_affinityGroup_vh;
	}

	/**
	 * Installing an instantiated holder pushes its value through the setter when it differs by
	 * reference from what the getter returns.
	 */
	public void _persistence_set_affinityGroup_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface affinityGroup_vh) {
		_persistence_affinityGroup_vh = affinityGroup_vh;
		if(_persistence_affinityGroup_vh.isInstantiated()) {
			AffinityGroup newAffinityGroup = this._persistence_get_affinityGroup();
			Object oldAffinityGroup = affinityGroup_vh.getValue();
			if (newAffinityGroup != oldAffinityGroup) {
				this._persistence_set_affinityGroup((AffinityGroup)oldAffinityGroup);
			}
		} else {
			// An uninstantiated holder means the group is not loaded yet, so the field is cleared
			// and the next get reads through the holder.
			this.affinityGroup = null;	
		}
	}

	public AffinityGroup _persistence_get_affinityGroup() {
		_persistence_checkFetched("affinityGroup");
		_persistence_initialize_affinityGroup_vh();
		// The field is refreshed from the holder on every read, so the holder's value, loaded
		// lazily, always wins over the raw field.
		affinityGroup = (AffinityGroup) _persistence_affinityGroup_vh.getValue();
		return affinityGroup;
	}

	public void _persistence_set_affinityGroup(AffinityGroup affinityGroup) {
		_persistence_checkFetchedForSet("affinityGroup");
		_persistence_initialize_affinityGroup_vh();
		// Pulls the holder's current value into the field first, so the change event below carries
		// the real previous group rather than a stale field.
		this.affinityGroup = (AffinityGroup) _persistence_affinityGroup_vh.getValue();
		_persistence_propertyChange("affinityGroup", this.affinityGroup, affinityGroup);
		this.affinityGroup = affinityGroup;
		// Field and holder are both updated, keeping later reads through the getter consistent
		// with this write.
		_persistence_affinityGroup_vh.setValue(affinityGroup);	}
	public String _persistence_get_lifeCycleStatus() {
		_persistence_checkFetched("lifeCycleStatus");
		return lifeCycleStatus;
	}
	public void _persistence_set_lifeCycleStatus(String lifeCycleStatus) {
		_persistence_checkFetchedForSet("lifeCycleStatus");
		_persistence_propertyChange("lifeCycleStatus", this.lifeCycleStatus, lifeCycleStatus);
		this.lifeCycleStatus = lifeCycleStatus;	}
	public String _persistence_get_status() {
		_persistence_checkFetched("status");
		return status;
	}
	public void _persistence_set_status(String status) {
		_persistence_checkFetchedForSet("status");
		_persistence_propertyChange("status", this.status, status);
		this.status = status;	}
	/**
	 * While null, no change events are sent; the persistence layer registers it to learn which
	 * attributes changed.
	 */
	protected transient PropertyChangeListener _persistence_listener;
	
	public PropertyChangeListener _persistence_getPropertyChangeListener() { return this._persistence_listener; }
	
	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) { this._persistence_listener = listener; }
	
	public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
		if (this._persistence_listener != null) {
			// Only a reference difference counts as a change, so setting an equal but distinct
			// String still fires an event, while setting the same object does not.
			if (oldValue != newValue) {
				this._persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
			}}}
	/**
	 * Session this instance is attached to, kept only in memory and cleared on clone.
	 */
	protected transient Session _persistence_session;
	
	public Session _persistence_getSession() { return _persistence_session; }
	
	public void _persistence_setSession(Session session) { this._persistence_session = session; }
	
	/**
	 * When non-null, lists the attributes loaded so far; null means every attribute is loaded.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	
	public FetchGroup _persistence_getFetchGroup() { return _persistence_fetchGroup; }
	
	public void _persistence_setFetchGroup(FetchGroup fetchGroup) { this._persistence_fetchGroup = fetchGroup; }
	
	/**
	 * Kept only in memory; read and set through the two accessors below for the persistence layer.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	
	public boolean _persistence_shouldRefreshFetchGroup() {
		return this._persistence_shouldRefreshFetchGroup;
	}
	
	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
		this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}
	
	public void _persistence_resetFetchGroup() { }
	
	/**
	 * With no fetch group every attribute counts as fetched, so both checks below do nothing.
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		return (this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attribute));
	}
	
	/**
	 * Hands an unfetched attribute to EntityManagerImpl before the getter returns the field.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}
	
	/**
	 * Same check before a write, using the set-specific handler.
	 */
	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
		}
	}
	
	/**
	 * Relationship information for the REST interface, held only in memory with no processing
	 * here.
	 */
	protected transient java.util.List _persistence_relationshipInfo;

	public java.util.List _persistence_getRelationships() { return this._persistence_relationshipInfo; }

	public void _persistence_setRelationships(java.util.List relationshipInfo) { this._persistence_relationshipInfo = relationshipInfo; }

	/**
	 * Link to this entity for the REST interface, kept only in memory.
	 */
	protected transient org.eclipse.persistence.internal.jpa.rs.metadata.model.Link _persistence_href;

	public org.eclipse.persistence.internal.jpa.rs.metadata.model.Link _persistence_getHref() { return this._persistence_href; }

	public void _persistence_setHref(org.eclipse.persistence.internal.jpa.rs.metadata.model.Link href) { this._persistence_href = href; }

	/**
	 * Generic type erasure makes the cast to T unchecked, so any Throwable, checked ones included,
	 * is thrown unchanged; the declared return type only lets callers write "throw".
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T { throw (T) throwable; }

}
