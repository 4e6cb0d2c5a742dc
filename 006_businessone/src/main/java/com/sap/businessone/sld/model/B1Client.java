/*
 * Maps a client record to the B1Clients table through JPA and exposes it as the SBOClient entity
 * of a data service, with a lazily loaded one-to-one LogicalMachine. Each public getter and setter
 * goes through a matching _persistence_get_/_persistence_set_ pair. That pair first checks the
 * attribute against the current fetch group, then reports the change to any registered
 * property-change listener, then writes the field. The logicalMachine field is kept in step with a
 * value holder, and reads always take the holder's value. The remaining members hold EclipseLink
 * tracking state (primary key, cache key, session, fetch group, listener, relationships and REST
 * link), which cloning resets.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroupTracker;

@Entity
@Table(name = "B1Clients")
@DataService(entitySetName = "SBOClients", entityName = "SBOClient")
public class B1Client extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = 1325403924589426559L;

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	@DataServiceColumn(name = "Description")
	@Column(length = 250)
	private String description;

	/**
	 * A freshly constructed instance starts as "Online", including the blank instances that
	 * _persistence_new hands out.
	 */
	@DataServiceColumn(name = "Status")
	@Column(length = 100)
	private String status = "Online";

	@DataServiceColumn(name = "LifeCycleStatus")
	@Column(length = 100)
	private String lifeCycleStatus;

	@DataServiceColumn(name = "Version")
	@Column(length = 100)
	private String version;

	@DataServiceColumn(name = "ServerType")
	@Column(length = 100)
	private String serverType;

	/**
	 * The unique, non-null join column means each client row points at exactly one machine and no
	 * two clients share one. Because the fetch is lazy, the value is read through
	 * _persistence_logicalMachine_vh rather than trusted from this field.
	 */
	@DataServiceColumn(name = "Machine")
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "LogicalMachine_Id", unique = true, nullable = false)
	private LogicalMachine logicalMachine;

	/**
	 * Not persisted and not reachable through _persistence_get/_persistence_set, so the flag is
	 * lost on reload, fires no change event and is ignored by equals, hashCode and toString.
	 */
	@Transient
	private boolean bforBAServer = false;

	/**
	 * Each accessor delegates instead of touching the field so that the fetch-group check and
	 * change notification always run.
	 */
	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		this._persistence_set_id(id);
	}

	public String getDescription() {
		return _persistence_get_description();
	}

	public void setDescription(String description) {
		this._persistence_set_description(description);
	}

	public String getStatus() {
		return _persistence_get_status();
	}

	public void setStatus(String status) {
		this._persistence_set_status(status);
	}

	public String getLifeCycleStatus() {
		return _persistence_get_lifeCycleStatus();
	}

	public void setLifeCycleStatus(String lifeCycleStatus) {
		this._persistence_set_lifeCycleStatus(lifeCycleStatus);
	}

	public String getVersion() {
		return _persistence_get_version();
	}

	public void setVersion(String version) {
		this._persistence_set_version(version);
	}

	public String getServerType() {
		return _persistence_get_serverType();
	}

	public void setServerType(String serverType) {
		this._persistence_set_serverType(serverType);
	}

	public LogicalMachine getLogicalMachine() {
		return _persistence_get_logicalMachine();
	}

	public void setLogicalMachine(LogicalMachine logicalMachine) {
		this._persistence_set_logicalMachine(logicalMachine);
	}

	public boolean isBAServer() {
		return bforBAServer;
	}

	/**
	 * Writes the plain field directly, so no listener is told about the change.
	 */
	public void putBAServer(boolean value) {
		this.bforBAServer = value;
	}

	@DataServiceColumn(name = "Bitness")
	private int bitness;

	public int getBitness() {
		return _persistence_get_bitness();
	}

	public void setBitness(int bitness) {
		this._persistence_set_bitness(bitness);
	}

	@Override
	public int hashCode() {
		// Folds description, id, lifeCycleStatus, machine id, status and version in that order;
		// serverType and bitness do not contribute. With every field null each step adds 0, giving
		// 31^6 = 887503681.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((_persistence_get_description() == null) ? 0 : _persistence_get_description().hashCode());
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result
				+ ((_persistence_get_lifeCycleStatus() == null) ? 0 : _persistence_get_lifeCycleStatus().hashCode());
		// Hashes only the linked machine's id, and reading it goes through the value holder, so
		// this may load the machine. A linked machine whose getId() is null makes this throw
		// NullPointerException.
		result = prime * result
				+ ((_persistence_get_logicalMachine() == null) ? 0 : _persistence_get_logicalMachine().getId().hashCode());
		result = prime * result + ((_persistence_get_status() == null) ? 0 : _persistence_get_status().hashCode());
		result = prime * result + ((_persistence_get_version() == null) ? 0 : _persistence_get_version().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so a subclass instance never equals a B1Client even with
		// identical fields.
		if (getClass() != obj.getClass())
			return false;
		B1Client other = (B1Client) obj;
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
		// The other side's machine is null-checked explicitly before ids are compared, since only
		// this side's null case is covered by the first branch.
		if (_persistence_get_logicalMachine() == null) {
			if (other._persistence_get_logicalMachine() != null)
				return false;
		} else if (other._persistence_get_logicalMachine() == null
				|| !_persistence_get_logicalMachine().getId().equals(other._persistence_get_logicalMachine().getId()))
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

	@Override
	public String toString() {
		// Prints the linked machine through its own toString, which first loads it through the
		// value holder; serverType and bitness are left out.
		return "B1Client [id=" + _persistence_get_id() + ", description=" + _persistence_get_description() + ", status="
				+ _persistence_get_status() + ", lifeCycleStatus=" + _persistence_get_lifeCycleStatus() + ", version=" + _persistence_get_version()
				+ ", logicalMachine=" + _persistence_get_logicalMachine() + "]";
	}

	/**
	 * PersistenceObject method.
	 * Used to reset the cloned state to a new unmanaged state.
	 */
	public Object _persistence_post_clone() {
	        // The holder is cloned so the copy and the original do not share one lazy reference;
	        // without this, setting the machine on one would change the other.
	        if (this._persistence_logicalMachine_vh != null) {
	            this._persistence_logicalMachine_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)this._persistence_logicalMachine_vh.clone();
	        }
	        // Clearing listener, fetch group, session and primary key detaches the copy from the
	        // original's change tracking and lazy loading.
	        this._persistence_listener = null;
	        this._persistence_fetchGroup = null;
	        this._persistence_session = null;
	        this._persistence_primaryKey = null;
	        return this;
	}

	/**
	 * PersistenceObject method.
	 */
	public Object _persistence_shallow_clone() {
		try {
			// Shallow field-by-field copy; any Throwable is rethrown unchecked through
			// sneakyThrow, so callers need not handle CloneNotSupportedException.
			return super.clone();
		} catch (Throwable exception) {
			throw sneakyThrow(exception);
		}
	}

	/**
	 * Primary key cached by EclipseLink, separate from the id field; transient, so it is not
	 * serialized.
	 */
	protected transient Object _persistence_primaryKey;

	/**
	 * PersistenceEntity method.
	 */
	public Object _persistence_getId() {
		return this._persistence_primaryKey;
	}

	public void _persistence_setId(Object primaryKey) {
		this._persistence_primaryKey = primaryKey;
	}

	// Cache key
	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;

	/**
	 * PersistenceEntity method.
	 */
	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() {
		return this._persistence_cacheKey;
	}

	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) {
		this._persistence_cacheKey = cacheKey;
	}

	/**
	 * PersistenceObject method.
	 */
	public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject original) {
		// The original is ignored; the result is a blank instance whose status is already
		// "Online".
		return new B1Client();
	}

	/**
	 * PersistenceObject method.
	 * Returns the field value of the attribute with the given name.
	 */
	public Object _persistence_get(String attributeName) {
		// Names are compared with ==, so a match needs the very same String instance, such as the
		// literal or an interned copy; an equal but separately built string falls through to null.
		// Bitness comes back boxed as Integer.
		if (attributeName == "bitness") {
			return this.bitness;
		}
		if (attributeName == "serverType") {
			return this.serverType;
		}
		if (attributeName == "description") {
			return this.description;
		}
		if (attributeName == "id") {
			return this.id;
		} else if (attributeName == "logicalMachine") {
			return this.logicalMachine;
		}
		if (attributeName == "version") {
			return this.version;
		}
		if (attributeName == "lifeCycleStatus") {
			return this.lifeCycleStatus;
		}
		if (attributeName == "status") {
			return this.status;
		}
		return null;
	}

	/**
	 * PersistenceObject method.
	 * Sets the field value of the attribute with the given name.
	 */
	public void _persistence_set(String attributeName, Object attributeValue) {
		// Writes raw fields with no fetch check or change event, and sets logicalMachine without
		// touching the value holder. A null or non-Integer value for bitness throws
		// NullPointerException or ClassCastException on the cast and unboxing.
		if (attributeName == "bitness") {
			this.bitness = ((Integer)attributeValue).intValue();
		} else {
		if (attributeName == "serverType") {
			this.serverType = ((String)attributeValue);
		} else {
		if (attributeName == "description") {
			this.description = ((String)attributeValue);
		} else {
		if (attributeName == "id") {
			this.id = ((Integer)attributeValue);
		} else if (attributeName == "logicalMachine") {
			this.logicalMachine = (LogicalMachine)attributeValue;
		} else {
		if (attributeName == "version") {
			this.version = ((String)attributeValue);
		} else {
		if (attributeName == "lifeCycleStatus") {
			this.lifeCycleStatus = ((String)attributeValue);
		} else {
		if (attributeName == "status") {
			this.status = ((String)attributeValue);
		}
		}
		}
		}
		}
		}
		}
	}

	public int _persistence_get_bitness() {
		// If bitness is outside the current fetch group, this hands off to EntityManagerImpl
		// before the field is read.
		_persistence_checkFetched("bitness");
		return this.bitness;
	}
	public void _persistence_set_bitness(int bitness) {
		_persistence_checkFetchedForSet("bitness");
		// Each call boxes into two new Integer objects, which are never the same reference, so a
		// registered listener is notified even when the value does not change (64 set to 64).
		_persistence_propertyChange("bitness", new Integer(this.bitness), new Integer(bitness));
		this.bitness = bitness;
	}
	public String _persistence_get_serverType() {
		_persistence_checkFetched("serverType");
		return this.serverType;
	}
	public void _persistence_set_serverType(String serverType) {
		_persistence_checkFetchedForSet("serverType");
		// String values are compared by reference in _persistence_propertyChange, so an equal but
		// distinct String still fires an event, while passing the same instance does not.
		_persistence_propertyChange("serverType", this.serverType, serverType);
		this.serverType = serverType;
	}
	public String _persistence_get_description() {
		_persistence_checkFetched("description");
		return this.description;
	}
	public void _persistence_set_description(String description) {
		_persistence_checkFetchedForSet("description");
		_persistence_propertyChange("description", this.description, description);
		this.description = description;
	}
	public Integer _persistence_get_id() {
		_persistence_checkFetched("id");
		return this.id;
	}
	public void _persistence_set_id(Integer id) {
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}
	/**
	 * Creates the holder on first use, seeded with whatever the field holds, and marks it as newly
	 * created so _persistence_get_logicalMachine_vh resynchronises it.
	 */
	protected void _persistence_initialize_logicalMachine_vh() {
		if (this._persistence_logicalMachine_vh == null) {
			this._persistence_logicalMachine_vh = new org.eclipse.persistence.indirection.ValueHolder(this.logicalMachine);
			this._persistence_logicalMachine_vh.setIsNewlyWeavedValueHolder(true);
		}
	}
	public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_logicalMachine_vh() {
		_persistence_initialize_logicalMachine_vh();
		// For a holder that is new or coordinated with the property, the field's current value is
		// read through the getter and pushed back through the setter if the holder disagrees, so
		// callers get a holder consistent with the field.
		if (this._persistence_logicalMachine_vh.isCoordinatedWithProperty() || this._persistence_logicalMachine_vh.isNewlyWeavedValueHolder()) {
			LogicalMachine logicalMachine = this._persistence_get_logicalMachine();
			if (logicalMachine != this._persistence_logicalMachine_vh.getValue()) {
				this._persistence_set_logicalMachine(logicalMachine);
			}
		}
		return this._persistence_logicalMachine_vh;
	}
	public void _persistence_set_logicalMachine_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface logicalMachine_vh) {
		this._persistence_logicalMachine_vh = logicalMachine_vh;
		// An instantiated holder already carries the machine, so it is copied into the field
		// through the setter, which also fires a change event. Otherwise the field is cleared so
		// the next read pulls the value from the holder.
		if (logicalMachine_vh.isInstantiated()) {
			LogicalMachine logicalMachine = this._persistence_get_logicalMachine();
			Object value = logicalMachine_vh.getValue();
			if (logicalMachine != value) {
				this._persistence_set_logicalMachine((LogicalMachine)value);
			}
		} else {
			this.logicalMachine = null;
		}
	}
	public LogicalMachine _persistence_get_logicalMachine() {
		_persistence_checkFetched("logicalMachine");
		_persistence_initialize_logicalMachine_vh();
		// getValue may trigger the lazy load. The field is overwritten on every read so that it
		// always mirrors the holder.
		this.logicalMachine = (LogicalMachine)this._persistence_logicalMachine_vh.getValue();
		return this.logicalMachine;
	}
	public void _persistence_set_logicalMachine(LogicalMachine logicalMachine) {
		_persistence_checkFetchedForSet("logicalMachine");
		_persistence_initialize_logicalMachine_vh();
		// The field is refreshed from the holder first so the change event reports the real old
		// machine rather than a stale field.
		this.logicalMachine = (LogicalMachine)this._persistence_logicalMachine_vh.getValue();
		_persistence_propertyChange("logicalMachine", this.logicalMachine, logicalMachine);
		this.logicalMachine = logicalMachine;
		// Field and holder are both updated; if only the field changed, the next read would
		// restore the holder's old value.
		this._persistence_logicalMachine_vh.setValue(logicalMachine);
	}
	public String _persistence_get_version() {
		_persistence_checkFetched("version");
		return this.version;
	}
	public void _persistence_set_version(String version) {
		_persistence_checkFetchedForSet("version");
		_persistence_propertyChange("version", this.version, version);
		this.version = version;
	}
	public String _persistence_get_lifeCycleStatus() {
		_persistence_checkFetched("lifeCycleStatus");
		return this.lifeCycleStatus;
	}
	public void _persistence_set_lifeCycleStatus(String lifeCycleStatus) {
		_persistence_checkFetchedForSet("lifeCycleStatus");
		_persistence_propertyChange("lifeCycleStatus", this.lifeCycleStatus, lifeCycleStatus);
		this.lifeCycleStatus = lifeCycleStatus;
	}
	public String _persistence_get_status() {
		_persistence_checkFetched("status");
		return this.status;
	}
	public void _persistence_set_status(String status) {
		_persistence_checkFetchedForSet("status");
		_persistence_propertyChange("status", this.status, status);
		this.status = status;
	}

	protected transient java.beans.PropertyChangeListener _persistence_listener;

	/**
	 * ChangeTracker method.
	 */
	public java.beans.PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	/**
	 * ChangeTracker method.
	 */
	public void _persistence_setPropertyChangeListener(java.beans.PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
		// With no listener registered, nothing is tracked. Otherwise an event is sent only when
		// old and new are different references, so null to null sends nothing.
		if ((this._persistence_listener != null) && (oldValue != newValue)) {
			this._persistence_listener.propertyChange(new java.beans.PropertyChangeEvent(this, property, oldValue, newValue));
		}
	}

	// Store load group.
	@Transient
	@XmlTransient
	protected org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;
	/**
	 * Transient, so a serialized copy comes back with no session.
	 */
	protected transient org.eclipse.persistence.sessions.Session _persistence_session;

	/**
	 * FetchGroupTracker method.
	 */
	public org.eclipse.persistence.sessions.Session _persistence_getSession() {
		return _persistence_session;
	}

	/**
	 * FetchGroupTracker method.
	 */
	public void _persistence_setSession(org.eclipse.persistence.sessions.Session session) {
		this._persistence_session = session;
	}

	/**
	 * FetchGroupTracker method.
	 */
	public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
		return this._persistence_fetchGroup;
	}

	/**
	 * FetchGroupTracker method.
	 */
	public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup fetchGroup) {
		this._persistence_fetchGroup = fetchGroup;
	}

	/**
	 * Transient flag, so it reads false after deserialization.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;

	/**
	 * FetchGroupTracker method.
	 */
	public boolean _persistence_shouldRefreshFetchGroup() {
		return this._persistence_shouldRefreshFetchGroup;
	}
	/**
	 * FetchGroupTracker method.
	 */
	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
		this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}

	/**
	 * FetchGroupTracker method.
	 */
	public void _persistence_resetFetchGroup() {
	}

	/**
	 * FetchGroupTracker method.
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		// A null fetch group means the entity was fully loaded, so every attribute counts as
		// fetched.
		return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	/**
	 * FetchGroupTracker method.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			// Reading an attribute the fetch group left out is delegated to EntityManagerImpl.
			org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	/**
	 * FetchGroupTracker method.
	 */
	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			// The write counterpart of _persistence_checkFetched, used by every setter before the
			// old value is taken.
			org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
		}
	}

	// Value holder for the lazily loaded logicalMachine
	@Transient
	@XmlTransient
	protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_logicalMachine_vh;

	// Relationship Maintenance
	protected transient java.util.List _persistence_relationshipInfo;

	/**
	 * PersistenceWeavedRest method.
	 */
	public java.util.List _persistence_getRelationships() {
		// Returns the stored list itself, so callers share it with this entity.
		return _persistence_relationshipInfo;
	}

	/**
	 * PersistenceWeavedRest method.
	 */
	public void _persistence_setRelationships(java.util.List relationships) {
		this._persistence_relationshipInfo = relationships;
		
	}
	
	// Persistence REST support
	protected transient org.eclipse.persistence.internal.jpa.rs.metadata.model.Link _persistence_href;

	/**
	 * Link used by EclipseLink's REST support; transient, so it is not serialized.
	 */
	public org.eclipse.persistence.internal.jpa.rs.metadata.model.Link _persistence_getHref() {
		return _persistence_href;
	}
	
	public void _persistence_setHref(org.eclipse.persistence.internal.jpa.rs.metadata.model.Link value) {
		this._persistence_href = value;
	}

	// Rethrows the given throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked, so the original throwable propagates unchanged without
		// appearing in any throws clause. The RuntimeException return type lets callers write
		// "throw sneakyThrow(e)" and need no return after it.
		throw (T) thrown;
	}

}
