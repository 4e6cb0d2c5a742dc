/*
 * Maps a workflow server row (name, port, version, status, monitoring data, access URL, hosting
 * unit, logical machine) to a JPA entity that EclipseLink can lazy-load, change-track and partly
 * fetch. Every public getter and setter goes through a matching
 * _persistence_get_/_persistence_set_ method. That method first makes sure the attribute has been
 * fetched and, on a set, reports the old and new value to any attached change listener before
 * storing it. The two relations are also kept in value holders, so the field and its holder must
 * be updated together. The remaining _persistence_ members store the per-instance state the
 * persistence layer attaches: cache key, session, fetch group, listener and REST links.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.model.sp.ServiceProviderGenericObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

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
 * The entity is also exposed under the data service set WorkflowServers, and each field tagged
 * with DataServiceColumn appears there under the column name given in its annotation.
 */
@Entity
@Table(name = "WorkflowServers")
@DataService(entitySetName = "WorkflowServers", entityName = "WorkflowServer")
public class WorkflowServer extends ServiceProviderGenericObject implements Cloneable, PersistenceWeaved,
        PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy,
        ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	private static final long serialVersionUID = -3560263194751697451L;

	/**
	 * Primary key; _persistence_getId further down returns a separate cache-level key object, not
	 * this value.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Required and unique across all rows, at most 100 characters, so two servers cannot share a
	 * name.
	 */
	@Basic(optional = false)
	@Column(length = 100, name = "Name", unique = true)
	@DataServiceColumn(name = "Name")
	private String name;

	/**
	 * Required on insert; the Integer type still lets a new, unsaved instance hold null.
	 */
	@Basic(optional = false)
	@DataServiceColumn(name = "Port")
	private Integer port;

	/**
	 * Many servers may point at the same hosting unit; the value is loaded only when first read
	 * through _persistence_get_hostingUnit.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "HostingUnit_Id")
	@DataServiceColumn(name = "ServiceUnit")
	private SUnit hostingUnit;

	/**
	 * Required, and the join column is unique, so one logical machine can back at most one
	 * workflow server.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "LogicalMachine_Id", nullable = false, unique = true)
	@DataServiceColumn(name = "Machine")
	private LogicalMachine logicalMachine;

	@Column(length = 100)
	@DataServiceColumn(name = "Version")
	private String version;

	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;

	/**
	 * The three monitoring fields carry no DataServiceColumn annotation, unlike the other
	 * persistent fields, and are read and written through the overridden monitoring accessors.
	 */
	@Column(length = 100)
	private String monitoringStatus;

	@Column(length = 2048)
	private String monitoringMessage;

	@Temporal(TemporalType.TIMESTAMP)
	private Date monitoringTime;

	/**
	 * New instances start as "Online"; rows loaded from the database replace this with the stored
	 * value.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status = "Online";

	@Column(length = 100)
	@DataServiceColumn(name = "LifeCycleStatus")
	private String lifeCycleStatus;

	/**
	 * Up to 2048 characters and explicitly optional, so null is a valid value.
	 */
	@Column(length = 2048)
	@Basic(optional = true)
	@DataServiceColumn(name = "AccessURL")
	private String accessUrl;

	// State maintained by EclipseLink weaving (lazy loading, change tracking, fetch groups, REST)
	protected transient Object _persistence_primaryKey;
	/**
	 * Cache key and primary key are Java-transient, so they are dropped when the object is
	 * serialized and must be set again by the persistence layer.
	 */
	protected transient CacheKey _persistence_cacheKey;
	/**
	 * The relation holders are excluded from JPA mapping and from JAXB output, but unlike the
	 * fields marked transient they still take part in Java serialization.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_hostingUnit_vh;
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_logicalMachine_vh;
	/**
	 * Listener that receives every attribute change via _persistence_propertyChange; while it is
	 * null, setters report nothing.
	 */
	protected transient PropertyChangeListener _persistence_listener;
	/**
	 * Null means the entity is fully fetched; otherwise only attributes in this group count as
	 * loaded.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	/**
	 * Flag stored and returned for the persistence layer; nothing else in this class reads it.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	/**
	 * Session the entity is attached to, cleared on clone.
	 */
	protected transient Session _persistence_session;
	/**
	 * Relationship list and href are REST-related state, only stored and returned by their
	 * accessors here.
	 */
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;

	/**
	 * All public accessors delegate to the _persistence_ variants, so even ordinary reads and
	 * writes check fetch state and fire change events.
	 */
	@Override
	public Integer getId() {
		return this._persistence_get_id();
	}

	@Override
	public void setId(final Integer id) {
		this._persistence_set_id(id);
	}

	@Override
	public String getName() {
		return this._persistence_get_name();
	}

	public void setName(final String name) {
		this._persistence_set_name(name);
	}

	public Integer getPort() {
		return this._persistence_get_port();
	}

	public void setPort(final Integer port) {
		this._persistence_set_port(port);
	}

	/**
	 * Reading the hosting unit may trigger a database load, because the value comes from the lazy
	 * value holder.
	 */
	public SUnit getHostingUnit() {
		return this._persistence_get_hostingUnit();
	}

	public void setHostingUnit(final SUnit hostingUnit) {
		this._persistence_set_hostingUnit(hostingUnit);
	}

	@Override
	public LogicalMachine getLogicalMachine() {
		return this._persistence_get_logicalMachine();
	}

	public void setLogicalMachine(final LogicalMachine logicalMachine) {
		this._persistence_set_logicalMachine(logicalMachine);
	}

	@Override
	public String getVersion() {
		return this._persistence_get_version();
	}

	public void setVersion(final String version) {
		this._persistence_set_version(version);
	}

	public String getDescription() {
		return this._persistence_get_description();
	}

	public void setDescription(final String description) {
		this._persistence_set_description(description);
	}

	@Override
	public String getStatus() {
		return this._persistence_get_status();
	}

	public void setStatus(final String status) {
		this._persistence_set_status(status);
	}

	@Override
	public String getLifeCycleStatus() {
		return this._persistence_get_lifeCycleStatus();
	}

	public void setLifeCycleStatus(final String lifeCycleStatus) {
		this._persistence_set_lifeCycleStatus(lifeCycleStatus);
	}

	/**
	 * Built from the _persistence_ getters, so printing can load lazy attributes; hostingUnit is
	 * left out, while logicalMachine is loaded and printed through its own toString.
	 */
	@Override
	public String toString() {
		return "WorkflowServer [id=" + this._persistence_get_id() + ", name=" + this._persistence_get_name() + ", port=" + this._persistence_get_port()
		        + ", logicalMachine=" + this._persistence_get_logicalMachine() + ", version=" + this._persistence_get_version() + ", description="
		        + this._persistence_get_description() + ", monitoringStatus=" + this._persistence_get_monitoringStatus() + ", monitoringMessage="
		        + this._persistence_get_monitoringMessage() + ", monitoringTime=" + this._persistence_get_monitoringTime() + ", status="
		        + this._persistence_get_status() + ", lifeCycleStatus=" + this._persistence_get_lifeCycleStatus() + ", accessUrl="
		        + this._persistence_get_accessUrl() + "]";
	}

	/**
	 * Standard 31-multiplier hash over twelve attributes in alphabetical order, with null counting
	 * as 0; hostingUnit is not included. Because all these fields are mutable, the hash changes
	 * after any setter call, so an instance must not be modified while it sits in a hash-based
	 * collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each step folds one attribute in: for example, with only id=7 set and everything else
		// null, result goes 31, 961, 29798, then 31*29798 + 7 ... and so on.
		result = prime * result + ((this._persistence_get_accessUrl() == null) ? 0 : this._persistence_get_accessUrl().hashCode());
		result = prime * result + ((this._persistence_get_description() == null) ? 0 : this._persistence_get_description().hashCode());
		result = prime * result + ((this._persistence_get_id() == null) ? 0 : this._persistence_get_id().hashCode());
		result = prime * result + ((this._persistence_get_lifeCycleStatus() == null) ? 0 : this._persistence_get_lifeCycleStatus().hashCode());
		result = prime * result + ((this._persistence_get_logicalMachine() == null) ? 0 : this._persistence_get_logicalMachine().hashCode());
		result = prime * result + ((this._persistence_get_monitoringMessage() == null) ? 0 : this._persistence_get_monitoringMessage().hashCode());
		result = prime * result + ((this._persistence_get_monitoringStatus() == null) ? 0 : this._persistence_get_monitoringStatus().hashCode());
		result = prime * result + ((this._persistence_get_monitoringTime() == null) ? 0 : this._persistence_get_monitoringTime().hashCode());
		result = prime * result + ((this._persistence_get_name() == null) ? 0 : this._persistence_get_name().hashCode());
		result = prime * result + ((this._persistence_get_port() == null) ? 0 : this._persistence_get_port().hashCode());
		result = prime * result + ((this._persistence_get_status() == null) ? 0 : this._persistence_get_status().hashCode());
		result = prime * result + ((this._persistence_get_version() == null) ? 0 : this._persistence_get_version().hashCode());
		return result;
	}

	/**
	 * Value equality over the same twelve attributes that hashCode uses, keeping the two
	 * consistent; hostingUnit is ignored in both.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match, so an instance of a subclass never equals a WorkflowServer even with
		// identical values.
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final WorkflowServer other = (WorkflowServer)obj;
		// Each block treats two nulls as equal and otherwise uses the attribute's own equals; the
		// first mismatch returns false.
		if (this._persistence_get_accessUrl() == null) {
			if (other._persistence_get_accessUrl() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_accessUrl().equals(other._persistence_get_accessUrl())) {
			return false;
		}
		if (this._persistence_get_description() == null) {
			if (other._persistence_get_description() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_description().equals(other._persistence_get_description())) {
			return false;
		}
		if (this._persistence_get_id() == null) {
			if (other._persistence_get_id() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_id().equals(other._persistence_get_id())) {
			return false;
		}
		if (this._persistence_get_lifeCycleStatus() == null) {
			if (other._persistence_get_lifeCycleStatus() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_lifeCycleStatus().equals(other._persistence_get_lifeCycleStatus())) {
			return false;
		}
		// This comparison loads the logical machine on both sides and relies on LogicalMachine's
		// own equals.
		if (this._persistence_get_logicalMachine() == null) {
			if (other._persistence_get_logicalMachine() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_logicalMachine().equals(other._persistence_get_logicalMachine())) {
			return false;
		}
		if (this._persistence_get_monitoringMessage() == null) {
			if (other._persistence_get_monitoringMessage() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_monitoringMessage().equals(other._persistence_get_monitoringMessage())) {
			return false;
		}
		if (this._persistence_get_monitoringStatus() == null) {
			if (other._persistence_get_monitoringStatus() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_monitoringStatus().equals(other._persistence_get_monitoringStatus())) {
			return false;
		}
		if (this._persistence_get_monitoringTime() == null) {
			if (other._persistence_get_monitoringTime() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_monitoringTime().equals(other._persistence_get_monitoringTime())) {
			return false;
		}
		if (this._persistence_get_name() == null) {
			if (other._persistence_get_name() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_name().equals(other._persistence_get_name())) {
			return false;
		}
		if (this._persistence_get_port() == null) {
			if (other._persistence_get_port() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_port().equals(other._persistence_get_port())) {
			return false;
		}
		if (this._persistence_get_status() == null) {
			if (other._persistence_get_status() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_status().equals(other._persistence_get_status())) {
			return false;
		}
		if (this._persistence_get_version() == null) {
			if (other._persistence_get_version() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_version().equals(other._persistence_get_version())) {
			return false;
		}
		return true;
	}

	public String getAccessUrl() {
		return this._persistence_get_accessUrl();
	}

	public void setAccessUrl(final String accessUrl) {
		this._persistence_set_accessUrl(accessUrl);
	}

	@Override
	public String getMonitoringStatus() {
		return this._persistence_get_monitoringStatus();
	}

	@Override
	public void setMonitoringStatus(final String monitoringStatus) {
		this._persistence_set_monitoringStatus(monitoringStatus);
	}

	@Override
	public Date getMonitoringTime() {
		return this._persistence_get_monitoringTime();
	}

	@Override
	public void setMonitoringTime(final Date monitoringTime) {
		this._persistence_set_monitoringTime(monitoringTime);
	}

	@Override
	public String getMonitoringMessage() {
		return this._persistence_get_monitoringMessage();
	}

	@Override
	public void setMonitoringMessage(final String monitoringMessage) {
		this._persistence_set_monitoringMessage(monitoringMessage);
	}

	/**
	 * When run on a copy made by _persistence_shallow_clone, this gives the copy its own value
	 * holders so that setting a relation on the copy does not change the source's holders.
	 */
	public Object _persistence_post_clone() {
		if (this._persistence_hostingUnit_vh != null) {
			this._persistence_hostingUnit_vh = (WeavedAttributeValueHolderInterface)this._persistence_hostingUnit_vh.clone();
		}
		if (this._persistence_logicalMachine_vh != null) {
			this._persistence_logicalMachine_vh = (WeavedAttributeValueHolderInterface)this._persistence_logicalMachine_vh.clone();
		}
		// Listener, fetch group, session and primary key belong to the source instance's
		// persistence context, so the copy starts without them; the cache key field is left as
		// copied.
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}

	/**
	 * Field-by-field copy via Object.clone, which works because the class implements Cloneable;
	 * relation holders are still shared until _persistence_post_clone runs.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		}
		catch (final Throwable exception) {
			// The throwable is passed on unchanged and undeclared through rethrow, so callers see
			// the original exception rather than a wrapper.
			throw rethrow(exception);
		}
	}

	/**
	 * Returns the key object set by the persistence layer, independent of the id field and getId.
	 */
	public Object _persistence_getId() {
		return this._persistence_primaryKey;
	}

	public void _persistence_setId(final Object primaryKey) {
		this._persistence_primaryKey = primaryKey;
	}

	public CacheKey _persistence_getCacheKey() {
		return this._persistence_cacheKey;
	}

	public void _persistence_setCacheKey(final CacheKey key) {
		this._persistence_cacheKey = key;
	}

	/**
	 * Ignores the passed object and always returns a fresh, empty instance whose status is
	 * "Online".
	 */
	public Object _persistence_new(final PersistenceObject object) {
		return new WorkflowServer();
	}

	// Attribute names passed in by EclipseLink are interned, so identity comparison is used
	public Object _persistence_get(final String attributeName) {
		// Reads the raw field with no fetch check, no value-holder access and no event, so a lazy
		// relation read here may still be null when it has not been loaded.
		if (attributeName == "hostingUnit") {
			return this.hostingUnit;
		}
		if (attributeName == "monitoringTime") {
			return this.monitoringTime;
		}
		if (attributeName == "accessUrl") {
			return this.accessUrl;
		}
		if (attributeName == "description") {
			return this.description;
		}
		if (attributeName == "monitoringMessage") {
			return this.monitoringMessage;
		}
		if (attributeName == "version") {
			return this.version;
		}
		if (attributeName == "port") {
			return this.port;
		}
		if (attributeName == "monitoringStatus") {
			return this.monitoringStatus;
		}
		if (attributeName == "name") {
			return this.name;
		}
		if (attributeName == "id") {
			return this.id;
		}
		if (attributeName == "logicalMachine") {
			return this.logicalMachine;
		}
		if (attributeName == "lifeCycleStatus") {
			return this.lifeCycleStatus;
		}
		if (attributeName == "status") {
			return this.status;
		}
		// An unrecognised attribute name, including one equal in content but not the same String
		// instance, falls through to null.
		return null;
	}

	/**
	 * Raw field write with no fetch check, event or holder update; an unknown name is silently
	 * ignored, and a value of the wrong type throws ClassCastException from the cast.
	 */
	public void _persistence_set(final String attributeName, final Object value) {
		if (attributeName == "hostingUnit") {
			this.hostingUnit = (SUnit)value;
			return;
		}
		if (attributeName == "monitoringTime") {
			this.monitoringTime = (Date)value;
			return;
		}
		if (attributeName == "accessUrl") {
			this.accessUrl = (String)value;
			return;
		}
		if (attributeName == "description") {
			this.description = (String)value;
			return;
		}
		if (attributeName == "monitoringMessage") {
			this.monitoringMessage = (String)value;
			return;
		}
		if (attributeName == "version") {
			this.version = (String)value;
			return;
		}
		if (attributeName == "port") {
			this.port = (Integer)value;
			return;
		}
		if (attributeName == "monitoringStatus") {
			this.monitoringStatus = (String)value;
			return;
		}
		if (attributeName == "name") {
			this.name = (String)value;
			return;
		}
		if (attributeName == "id") {
			this.id = (Integer)value;
			return;
		}
		if (attributeName == "logicalMachine") {
			this.logicalMachine = (LogicalMachine)value;
			return;
		}
		if (attributeName == "lifeCycleStatus") {
			this.lifeCycleStatus = (String)value;
			return;
		}
		if (attributeName == "status") {
			this.status = (String)value;
			return;
		}
	}

	/**
	 * Creates a holder on first use, seeded with the current field value and flagged as newly
	 * created so _persistence_get_hostingUnit_vh knows to reconcile it with the field.
	 */
	protected void _persistence_initialize_hostingUnit_vh() {
		if (this._persistence_hostingUnit_vh == null) {
			this._persistence_hostingUnit_vh = new ValueHolder(this.hostingUnit);
			this._persistence_hostingUnit_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * Returns the holder after syncing it: when the holder is tied to the property or was just
	 * created here, the value read through the getter is pushed back through the setter if it
	 * differs by reference from the holder's value.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_hostingUnit_vh() {
		this._persistence_initialize_hostingUnit_vh();
		if (this._persistence_hostingUnit_vh.isCoordinatedWithProperty()
		        || this._persistence_hostingUnit_vh.isNewlyWeavedValueHolder()) {
			final SUnit unit = this._persistence_get_hostingUnit();
			// Reference comparison; the setter runs only when field and holder point at different
			// objects, which avoids a redundant change event.
			if (unit != this._persistence_hostingUnit_vh.getValue()) {
				this._persistence_set_hostingUnit(unit);
			}
		}
		return this._persistence_hostingUnit_vh;
	}

	/**
	 * Installs a holder supplied by the persistence layer, then brings the field in line with it.
	 */
	public void _persistence_set_hostingUnit_vh(final WeavedAttributeValueHolderInterface valueHolder) {
		this._persistence_hostingUnit_vh = valueHolder;
		if (valueHolder.isInstantiated()) {
			final SUnit unit = this._persistence_get_hostingUnit();
			final Object value = valueHolder.getValue();
			if (unit != value) {
				this._persistence_set_hostingUnit((SUnit)value);
			}
		}
		else {
			// An uninstantiated holder has not loaded its value yet, so the field is cleared
			// rather than left holding an object that may no longer match the holder.
			this.hostingUnit = null;
		}
	}

	/**
	 * Checks that the attribute was fetched, ensures a holder exists, then copies the holder's
	 * value into the field; a lazy holder may run its query at this point.
	 */
	public SUnit _persistence_get_hostingUnit() {
		this._persistence_checkFetched("hostingUnit");
		this._persistence_initialize_hostingUnit_vh();
		this.hostingUnit = (SUnit)this._persistence_hostingUnit_vh.getValue();
		return this.hostingUnit;
	}

	/**
	 * Reading the holder before the change event means the event reports the real previous value
	 * even when the field had not been loaded yet.
	 */
	public void _persistence_set_hostingUnit(final SUnit hostingUnit) {
		this._persistence_checkFetchedForSet("hostingUnit");
		this._persistence_initialize_hostingUnit_vh();
		this.hostingUnit = (SUnit)this._persistence_hostingUnit_vh.getValue();
		this._persistence_propertyChange("hostingUnit", this.hostingUnit, hostingUnit);
		// Field and holder are both set to the new value so later reads through either path agree.
		this.hostingUnit = hostingUnit;
		this._persistence_hostingUnit_vh.setValue(hostingUnit);
	}

	/**
	 * Scalar getters only make sure the attribute is fetched before returning the field; they
	 * never fire events.
	 */
	public Date _persistence_get_monitoringTime() {
		this._persistence_checkFetched("monitoringTime");
		return this.monitoringTime;
	}

	/**
	 * Scalar setters follow a fixed order: check the attribute is fetched, report old and new
	 * value, then assign, so the listener sees the value as it stood before the write.
	 */
	public void _persistence_set_monitoringTime(final Date monitoringTime) {
		this._persistence_checkFetchedForSet("monitoringTime");
		this._persistence_propertyChange("monitoringTime", this.monitoringTime, monitoringTime);
		this.monitoringTime = monitoringTime;
	}

	public String _persistence_get_accessUrl() {
		this._persistence_checkFetched("accessUrl");
		return this.accessUrl;
	}

	public void _persistence_set_accessUrl(final String accessUrl) {
		this._persistence_checkFetchedForSet("accessUrl");
		this._persistence_propertyChange("accessUrl", this.accessUrl, accessUrl);
		this.accessUrl = accessUrl;
	}

	public String _persistence_get_description() {
		this._persistence_checkFetched("description");
		return this.description;
	}

	public void _persistence_set_description(final String description) {
		this._persistence_checkFetchedForSet("description");
		this._persistence_propertyChange("description", this.description, description);
		this.description = description;
	}

	public String _persistence_get_monitoringMessage() {
		this._persistence_checkFetched("monitoringMessage");
		return this.monitoringMessage;
	}

	public void _persistence_set_monitoringMessage(final String monitoringMessage) {
		this._persistence_checkFetchedForSet("monitoringMessage");
		this._persistence_propertyChange("monitoringMessage", this.monitoringMessage, monitoringMessage);
		this.monitoringMessage = monitoringMessage;
	}

	public String _persistence_get_version() {
		this._persistence_checkFetched("version");
		return this.version;
	}

	public void _persistence_set_version(final String version) {
		this._persistence_checkFetchedForSet("version");
		this._persistence_propertyChange("version", this.version, version);
		this.version = version;
	}

	public Integer _persistence_get_port() {
		this._persistence_checkFetched("port");
		return this.port;
	}

	public void _persistence_set_port(final Integer port) {
		this._persistence_checkFetchedForSet("port");
		this._persistence_propertyChange("port", this.port, port);
		this.port = port;
	}

	public String _persistence_get_monitoringStatus() {
		this._persistence_checkFetched("monitoringStatus");
		return this.monitoringStatus;
	}

	public void _persistence_set_monitoringStatus(final String monitoringStatus) {
		this._persistence_checkFetchedForSet("monitoringStatus");
		this._persistence_propertyChange("monitoringStatus", this.monitoringStatus, monitoringStatus);
		this.monitoringStatus = monitoringStatus;
	}

	public String _persistence_get_name() {
		this._persistence_checkFetched("name");
		return this.name;
	}

	public void _persistence_set_name(final String name) {
		this._persistence_checkFetchedForSet("name");
		this._persistence_propertyChange("name", this.name, name);
		this.name = name;
	}

	public Integer _persistence_get_id() {
		this._persistence_checkFetched("id");
		return this.id;
	}

	public void _persistence_set_id(final Integer id) {
		this._persistence_checkFetchedForSet("id");
		this._persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	/**
	 * Same holder pattern as for hostingUnit, applied to the one-to-one logical machine relation.
	 */
	protected void _persistence_initialize_logicalMachine_vh() {
		if (this._persistence_logicalMachine_vh == null) {
			this._persistence_logicalMachine_vh = new ValueHolder(this.logicalMachine);
			this._persistence_logicalMachine_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * Reconciles the holder with the property the same way _persistence_get_hostingUnit_vh does,
	 * calling the setter only when the references differ.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_logicalMachine_vh() {
		this._persistence_initialize_logicalMachine_vh();
		if (this._persistence_logicalMachine_vh.isCoordinatedWithProperty()
		        || this._persistence_logicalMachine_vh.isNewlyWeavedValueHolder()) {
			final LogicalMachine machine = this._persistence_get_logicalMachine();
			if (machine != this._persistence_logicalMachine_vh.getValue()) {
				this._persistence_set_logicalMachine(machine);
			}
		}
		return this._persistence_logicalMachine_vh;
	}

	/**
	 * As with hostingUnit, an uninstantiated holder leaves the field null until the holder is
	 * read.
	 */
	public void _persistence_set_logicalMachine_vh(final WeavedAttributeValueHolderInterface valueHolder) {
		this._persistence_logicalMachine_vh = valueHolder;
		if (valueHolder.isInstantiated()) {
			final LogicalMachine machine = this._persistence_get_logicalMachine();
			final Object value = valueHolder.getValue();
			if (machine != value) {
				this._persistence_set_logicalMachine((LogicalMachine)value);
			}
		}
		else {
			this.logicalMachine = null;
		}
	}

	/**
	 * Reading the machine goes through the holder and may load it, which also happens inside
	 * equals, hashCode and toString.
	 */
	public LogicalMachine _persistence_get_logicalMachine() {
		this._persistence_checkFetched("logicalMachine");
		this._persistence_initialize_logicalMachine_vh();
		this.logicalMachine = (LogicalMachine)this._persistence_logicalMachine_vh.getValue();
		return this.logicalMachine;
	}

	/**
	 * The old value for the event comes from the holder, and the new machine is then written into
	 * both the field and the holder.
	 */
	public void _persistence_set_logicalMachine(final LogicalMachine logicalMachine) {
		this._persistence_checkFetchedForSet("logicalMachine");
		this._persistence_initialize_logicalMachine_vh();
		this.logicalMachine = (LogicalMachine)this._persistence_logicalMachine_vh.getValue();
		this._persistence_propertyChange("logicalMachine", this.logicalMachine, logicalMachine);
		this.logicalMachine = logicalMachine;
		this._persistence_logicalMachine_vh.setValue(logicalMachine);
	}

	public String _persistence_get_lifeCycleStatus() {
		this._persistence_checkFetched("lifeCycleStatus");
		return this.lifeCycleStatus;
	}

	public void _persistence_set_lifeCycleStatus(final String lifeCycleStatus) {
		this._persistence_checkFetchedForSet("lifeCycleStatus");
		this._persistence_propertyChange("lifeCycleStatus", this.lifeCycleStatus, lifeCycleStatus);
		this.lifeCycleStatus = lifeCycleStatus;
	}

	public String _persistence_get_status() {
		this._persistence_checkFetched("status");
		return this.status;
	}

	public void _persistence_set_status(final String status) {
		this._persistence_checkFetchedForSet("status");
		this._persistence_propertyChange("status", this.status, status);
		this.status = status;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return this._persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(final PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	/**
	 * Sends one event per actual change; nothing is sent when no listener is attached.
	 */
	public void _persistence_propertyChange(final String propertyName, final Object oldValue, final Object newValue) {
		// Identity check, not equals: assigning the very same object sends no event, while an
		// equal but distinct String or Date does send one.
		if (this._persistence_listener != null && oldValue != newValue) {
			this._persistence_listener.propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
		}
	}

	public Session _persistence_getSession() {
		return this._persistence_session;
	}

	public void _persistence_setSession(final Session session) {
		this._persistence_session = session;
	}

	public FetchGroup _persistence_getFetchGroup() {
		return this._persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(final FetchGroup group) {
		this._persistence_fetchGroup = group;
	}

	public boolean _persistence_shouldRefreshFetchGroup() {
		return this._persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(final boolean shouldRefresh) {
		this._persistence_shouldRefreshFetchGroup = shouldRefresh;
	}

	public void _persistence_resetFetchGroup() {
	}

	/**
	 * A null fetch group counts as fully fetched, so every attribute passes; otherwise the group
	 * decides.
	 */
	public boolean _persistence_isAttributeFetched(final String attributeName) {
		return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attributeName);
	}

	/**
	 * For an attribute outside the fetch group, EntityManagerImpl handles it before the caller
	 * reads the field.
	 */
	public void _persistence_checkFetched(final String attributeName) {
		if (!this._persistence_isAttributeFetched(attributeName)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
		}
	}

	/**
	 * Write-side counterpart of _persistence_checkFetched, called first by every setter so an
	 * unfetched attribute is handled before its old value is reported and overwritten.
	 */
	public void _persistence_checkFetchedForSet(final String attributeName) {
		if (!this._persistence_isAttributeFetched(attributeName)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attributeName);
		}
	}

	/**
	 * REST relationship list is stored and returned as given, without copying.
	 */
	public List _persistence_getRelationships() {
		return this._persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(final List list) {
		this._persistence_relationshipInfo = list;
	}

	/**
	 * The link object is stored and returned as given.
	 */
	public Link _persistence_getHref() {
		return this._persistence_href;
	}

	public void _persistence_setHref(final Link link) {
		this._persistence_href = link;
	}

	// Rethrows any throwable without declaring it as a checked exception
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// Type erasure makes this cast unchecked, so the throwable leaves unchanged even if
		// checked; the RuntimeException return type is never produced but lets callers write
		// "throw rethrow(e)".
		throw (T)thrown;
	}
}
