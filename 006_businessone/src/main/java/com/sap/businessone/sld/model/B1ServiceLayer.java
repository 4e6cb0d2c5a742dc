/*
 * Persists one service-layer record in the B1ServiceLayers table and exposes it through the
 * DataService annotations as an OData entity set. Every public accessor goes through a matching
 * _persistence_get_ or _persistence_set_ method. Those methods first check the fetch group,
 * handing unfetched attributes to EntityManagerImpl. Setters then report the change to the
 * registered PropertyChangeListener before storing the value. The logicalMachine and hostingUnit
 * relationships also pass through value holders, which lets them load lazily. The fields at the
 * end keep per-instance persistence state: fetch group, listener, session, cache key and primary
 * key. The clone methods reset that state on copies.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.model.sp.ServiceProviderGenericObject;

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
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;

/**
 * The class implements the persistence tracking interfaces itself, so all lazy-loading,
 * fetch-group and change-tracking state lives in the transient fields declared at the bottom of
 * this class.
 */
@Entity
@Table(name = "B1ServiceLayers")
@DataService(entitySetName = "B1ServiceLayers", entityName = "B1ServiceLayer")
public class B1ServiceLayer extends ServiceProviderGenericObject implements Cloneable, PersistenceWeaved,
		PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy,
		ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = 1L;
	
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;
	
	/**
	 * This field is non-optional and unique, holding at most 100 characters, so two rows can never
	 * share a name.
	 */
	@Basic(optional = false)
	@Column(name = "Name", unique = true, length = 100)
	@DataServiceColumn(name = "Name")
	private String name;
	
	@Column(length = 2000)
	@Basic(optional = true)
	@DataServiceColumn(name = "URL")
	private String url;
	
	@Column(name = "AccessURL", length = 2000)
	@DataServiceColumn(name = "AccessURL")
	private String accessUrl;
	
	@Column(length = 100)
	@DataServiceColumn(name = "Version")
	private String version;
	
	/**
	 * The join column is both non-null and unique, so each logical machine backs at most one row
	 * here. Reads and writes of this field go through _persistence_logicalMachine_vh.
	 */
	@OneToOne(fetch=FetchType.LAZY)
	@JoinColumn(name = "LogicalMachine_Id", nullable = false, unique = true)
	@DataServiceColumn(name = "Machine")
	private LogicalMachine logicalMachine;
	
	/**
	 * This join column may be null, and many rows may point at the same unit. Like logicalMachine,
	 * it is reached through a value holder.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name = "HostingUnit_Id")
	@DataServiceColumn(name = "ServiceUnit")
	private SUnit hostingUnit;
	
	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;
	
	/**
	 * These initial values hold for objects built with new until a setter or a load replaces them.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status = "Online";
	
	@Column(length = 100)
	@DataServiceColumn(name = "LifeCycleStatus")
	private String lifeCycleStatus = "Running";
	
	@Column(length = 100)
	@DataServiceColumn(name = "ServerType")
	private String serverType = "Unknown";
	
	/**
	 * The three monitoring fields carry no DataServiceColumn, unlike the fields above, and they
	 * are left out of equals, hashCode and toString.
	 */
	@Column(length = 100)
	private String monitoringStatus;
	
	@Temporal(javax.persistence.TemporalType.TIMESTAMP)
	private Date monitoringTime;
	
	@Column(length = 2048)
	private String monitoringMessage;
	
	/**
	 * Getters go through the _persistence_get_ methods rather than the field, so a fetch-group
	 * check and, for relationships, a lazy load happen before the value is returned.
	 */
	@Override
	public Integer getId() {
		return _persistence_get_id();
	}

	@Override
	public void setId(Integer id) {
		_persistence_set_id(id);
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
	public String getName() {
		return _persistence_get_name();
	}

	public void setName(String objName) {
		_persistence_set_name(objName);
	}
	
	public String getUrl() {
		return _persistence_get_url();
	}

	public void setUrl(String url) {
		_persistence_set_url(url);
	}	
	
	public String getAccessUrl() {
		return _persistence_get_accessUrl();
	}

	public void setAccessUrl(String accessUrl) {
		_persistence_set_accessUrl(accessUrl);
	}
	
	@Override
	public String getVersion() {
		return _persistence_get_version();
	}

	public void setVersion(String version) {
		_persistence_set_version(version);
	}

	@Override
	public LogicalMachine getLogicalMachine() {
		return _persistence_get_logicalMachine();
	}

	public void setLogicalMachine(LogicalMachine logicalMachine) {
		_persistence_set_logicalMachine(logicalMachine);
	}

	public SUnit getHostingUnit() {
		return _persistence_get_hostingUnit();
	}

	public void setHostingUnit(SUnit hostingUnit) {
		_persistence_set_hostingUnit(hostingUnit);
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
	
	@Override
	public String getMonitoringStatus() {
		return _persistence_get_monitoringStatus();
	}

	@Override
	public void setMonitoringStatus(String monitoringStatus) {
		_persistence_set_monitoringStatus(monitoringStatus);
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
	 * Eleven fields are folded in with multiplier 31. Relationships contribute only their id's
	 * hash, and monitoring fields are left out. If all eleven were null, the result would be 31 to
	 * the 11th power, wrapped to int by overflow. Reading hostingUnit or logicalMachine here may
	 * trigger their lazy load.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_description() == null) ? 0 : _persistence_get_description().hashCode());
		result = prime * result + ((_persistence_get_hostingUnit() == null) ? 0 : _persistence_get_hostingUnit().getId().hashCode());
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_lifeCycleStatus() == null) ? 0 : _persistence_get_lifeCycleStatus().hashCode());
		result = prime * result + ((_persistence_get_logicalMachine() == null) ? 0 : _persistence_get_logicalMachine().getId().hashCode());
		result = prime * result + ((_persistence_get_name() == null) ? 0 : _persistence_get_name().hashCode());
		result = prime * result + ((_persistence_get_status() == null) ? 0 : _persistence_get_status().hashCode());
		result = prime * result + ((_persistence_get_url() == null) ? 0 : _persistence_get_url().hashCode());
		result = prime * result + ((_persistence_get_accessUrl() == null) ? 0 : _persistence_get_accessUrl().hashCode());
		result = prime * result + ((_persistence_get_version() == null) ? 0 : _persistence_get_version().hashCode());
		result = prime * result + ((_persistence_get_serverType() == null) ? 0 : _persistence_get_serverType().hashCode());
		return result;
	}

	/**
	 * Compares exactly the same eleven fields that hashCode uses, so equal objects hash alike.
	 * getClass is compared rather than instanceof, so a subclass instance never equals a
	 * B1ServiceLayer.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		B1ServiceLayer other = (B1ServiceLayer) obj;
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
		// Related entities count as equal when their ids are equal, even if they are different
		// instances.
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
		if (_persistence_get_status() == null) {
			if (other._persistence_get_status() != null)
				return false;
		} else if (!_persistence_get_status().equals(other._persistence_get_status()))
			return false;
		if (_persistence_get_url() == null) {
			if (other._persistence_get_url() != null)
				return false;
		} else if (!_persistence_get_url().equals(other._persistence_get_url()))
			return false;
		if (_persistence_get_accessUrl() == null) {
			if (other._persistence_get_accessUrl() != null)
				return false;
		} else if (!_persistence_get_accessUrl().equals(other._persistence_get_accessUrl()))
			return false;
		if (_persistence_get_version() == null) {
			if (other._persistence_get_version() != null)
				return false;
		} else if (!_persistence_get_version().equals(other._persistence_get_version()))
			return false;
		if (_persistence_get_hostingUnit() == null) {
			if (other._persistence_get_hostingUnit() != null)
				return false;
		} else if (other._persistence_get_hostingUnit() == null
				|| !_persistence_get_hostingUnit().getId().equals(other._persistence_get_hostingUnit().getId()))
			return false;
		if (_persistence_get_serverType() == null) {
			if (other._persistence_get_serverType() != null)
				return false;
		} else if (!_persistence_get_serverType().equals(other._persistence_get_serverType()))
			return false;
		return true;
	}

	/**
	 * Printing logicalMachine and hostingUnit calls their own toString, which may load them. The
	 * url value is printed under the label UEL.
	 */
	@Override
	public String toString() {
		return "B1ServiceLayer [id=" + _persistence_get_id() + ", name=" + _persistence_get_name() + ", logicalMachine=" + _persistence_get_logicalMachine()
				+ ", hostingUnit=" + _persistence_get_hostingUnit() + ", description=" + _persistence_get_description() + ", status=" + _persistence_get_status() + ", UEL=" + _persistence_get_url()
				+ ", AccessURL=" + _persistence_get_accessUrl() + ", Version=" + _persistence_get_version() + ", lifeCycleStatus=" + _persistence_get_lifeCycleStatus() + ", serverType=" + _persistence_get_serverType() + "]";
	}
	
	public String getServerType() {
		return _persistence_get_serverType();
	}

	public void setServerType(String serverType) {
		_persistence_set_serverType(serverType);
	}

	
	/**
	 * Object-level method for maintaining lazy/indirection after a clone.
	 */
	public Object _persistence_post_clone() {
		// The value holders are cloned so the copy and the original do not share one lazy
		// relationship state.
		if (this._persistence_hostingUnit_vh != null) {
			this._persistence_hostingUnit_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)this._persistence_hostingUnit_vh.clone();
		}
		if (this._persistence_logicalMachine_vh != null) {
			this._persistence_logicalMachine_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)this._persistence_logicalMachine_vh.clone();
		}
		// These lines drop the listener, fetch group, session and cached primary key. The copy
		// therefore starts detached from the original's change tracking and session.
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_setSession(null);
		this._persistence_primaryKey = null;
		return this;
	}

	/**
	 * Object-level method to provide members to be accessed directly during deepClone.
	 */
	public Object _persistence_shallow_clone() {
		// Any Throwable from super.clone, including CloneNotSupportedException, is rethrown
		// unchanged through rethrow instead of being wrapped.
		try {
			return super.clone();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Object-level method to access the id of the object.
	 */
	public Object _persistence_getId() {
		// The _persistence_primaryKey field is kept apart from the id field and is not derived
		// from it here.
		return this._persistence_primaryKey;
	}

	/**
	 * Object-level method to access the id of the object.
	 */
	public void _persistence_setId(Object id) {
		this._persistence_primaryKey = id;
	}

	/**
	 * Object-level method to access the cache key of the object.
	 */
	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey(){
		return this._persistence_cacheKey;
	}

	/**
	 * Object-level method to access the cache key of the object.
	 */
	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey){
		this._persistence_cacheKey = cacheKey;
	}

	/**
	 * Object-level method to create a new instance of the object.
	 */
	public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject original){
		// The original argument is ignored; a plain new instance with the default status values is
		// returned.
		return new com.sap.businessone.sld.model.B1ServiceLayer();
	}

	/**
	 * Object-level method to access a weaved attribute.
	 * NOTE: this method is for internal use only.
	 */
	public Object _persistence_get(String attributeName) {
		// Names are matched with ==, by reference, so callers must pass interned strings such as
		// literals. A runtime-built name with the same text, or any unknown name, falls through to
		// null. Fields are read directly, with no fetch check or lazy load.
		if (attributeName == "hostingUnit") {
			return hostingUnit;
		}
		if (attributeName == "monitoringTime") {
			return monitoringTime;
		}
		if (attributeName == "accessUrl") {
			return accessUrl;
		}
		if (attributeName == "description") {
			return description;
		}
		if (attributeName == "monitoringMessage") {
			return monitoringMessage;
		}
		if (attributeName == "version") {
			return version;
		}
		if (attributeName == "url") {
			return url;
		}
		if (attributeName == "serverType") {
			return serverType;
		}
		if (attributeName == "monitoringStatus") {
			return monitoringStatus;
		}
		if (attributeName == "name") {
			return name;
		}
		if (attributeName == "id") {
			return id;
		}
		if (attributeName == "logicalMachine") {
			return logicalMachine;
		}
		if (attributeName == "lifeCycleStatus") {
			return lifeCycleStatus;
		}
		if (attributeName == "status") {
			return status;
		}
		return null;
	}

	/**
	 * Object-level method to set a weaved attribute.
	 * NOTE: this method is for internal use only, the specified change will not be tracked.
	 */
	public void _persistence_set(String name, Object value) {
		// Matching uses the same reference rule as _persistence_get. An unknown name is silently
		// ignored, and a value of the wrong type throws ClassCastException from the cast. Value
		// holders are not updated.
		if (name == "hostingUnit") {
			this.hostingUnit = ((com.sap.businessone.sld.model.SUnit)value);
			return;
		}
		if (name == "monitoringTime") {
			this.monitoringTime = ((java.util.Date)value);
			return;
		}
		if (name == "accessUrl") {
			this.accessUrl = ((String)value);
			return;
		}
		if (name == "description") {
			this.description = ((String)value);
			return;
		}
		if (name == "monitoringMessage") {
			this.monitoringMessage = ((String)value);
			return;
		}
		if (name == "version") {
			this.version = ((String)value);
			return;
		}
		if (name == "url") {
			this.url = ((String)value);
			return;
		}
		if (name == "serverType") {
			this.serverType = ((String)value);
			return;
		}
		if (name == "monitoringStatus") {
			this.monitoringStatus = ((String)value);
			return;
		}
		if (name == "name") {
			this.name = ((String)value);
			return;
		}
		if (name == "id") {
			this.id = ((Integer)value);
			return;
		}
		if (name == "logicalMachine") {
			this.logicalMachine = ((com.sap.businessone.sld.model.LogicalMachine)value);
			return;
		}
		if (name == "lifeCycleStatus") {
			this.lifeCycleStatus = ((String)value);
			return;
		}
		if (name == "status") {
			this.status = ((String)value);
			return;
		}
	}

	 /**
	  * Creates a holder only once, wrapping the current field value. It is flagged as newly
	  * created so the next call to the holder getter syncs the field back through the setter.
	  */
	 protected void _persistence_initialize_hostingUnit_vh() {
		if (this._persistence_hostingUnit_vh == null) {
			this._persistence_hostingUnit_vh = new org.eclipse.persistence.indirection.ValueHolder(hostingUnit);
			this._persistence_hostingUnit_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_hostingUnit_vh() {
		_persistence_initialize_hostingUnit_vh();
		// When the holder was replaced or just created, the value is re-read through the getter
		// and pushed back through the setter if the reference differs. That setter call fires a
		// change event.
		if (_persistence_hostingUnit_vh.isCoordinatedWithProperty() || _persistence_hostingUnit_vh.isNewlyWeavedValueHolder()) {
			// ValueHolder was either replaced or instantiated, need to set attribute directly.
			com.sap.businessone.sld.model.SUnit attributeValue = this._persistence_get_hostingUnit();
			if (attributeValue != _persistence_hostingUnit_vh.getValue()) {
				this._persistence_set_hostingUnit(attributeValue);
			}
		}
		return _persistence_hostingUnit_vh;
	}

	/**
	 * Installs a holder supplied from outside.
	 */
	public void _persistence_set_hostingUnit_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface hostingUnit_vh) {
		this._persistence_hostingUnit_vh = hostingUnit_vh;
		// An instantiated holder has its value copied into the field through the tracked setter.
		// Otherwise the field is cleared, and the next getter pulls the value from the holder.
		if(hostingUnit_vh.isInstantiated()) {
			com.sap.businessone.sld.model.SUnit attributeValue = this._persistence_get_hostingUnit();
			Object newValue = hostingUnit_vh.getValue();
			if (attributeValue != newValue) {
				this._persistence_set_hostingUnit((com.sap.businessone.sld.model.SUnit)newValue);
			}
		} else {
			this.hostingUnit = null;
		}
	}

	/**
	 * The field is overwritten from the holder on every read, so the holder, not the field,
	 * decides the current value. getValue on an uninstantiated holder may load the related unit.
	 */
	public SUnit _persistence_get_hostingUnit() {
		_persistence_checkFetched("hostingUnit");
		_persistence_initialize_hostingUnit_vh();
		hostingUnit = (com.sap.businessone.sld.model.SUnit)_persistence_hostingUnit_vh.getValue();
		return hostingUnit;
	}

	/**
	 * The old value is taken from the holder before the event fires, so the listener sees the real
	 * previous unit rather than a stale field. Then both the field and the holder get the new
	 * value.
	 */
	public void _persistence_set_hostingUnit(SUnit hostingUnit) {
		_persistence_checkFetchedForSet("hostingUnit");
		_persistence_initialize_hostingUnit_vh();
		this.hostingUnit = (com.sap.businessone.sld.model.SUnit)_persistence_hostingUnit_vh.getValue();
		_persistence_propertyChange("hostingUnit", this.hostingUnit, hostingUnit);
		this.hostingUnit = hostingUnit;
		_persistence_hostingUnit_vh.setValue(hostingUnit);
	}

	public Date _persistence_get_monitoringTime() {
		_persistence_checkFetched("monitoringTime");
		return monitoringTime;
	}

	/**
	 * The event must fire before the assignment. Assigning first would make old and new the same
	 * reference, and _persistence_propertyChange would then report nothing. The remaining scalar
	 * setters below follow this order.
	 */
	public void _persistence_set_monitoringTime(Date monitoringTime) {
		_persistence_checkFetchedForSet("monitoringTime");
		_persistence_propertyChange("monitoringTime", this.monitoringTime, monitoringTime);
		this.monitoringTime = monitoringTime;
	}

	public String _persistence_get_accessUrl() {
		_persistence_checkFetched("accessUrl");
		return accessUrl;
	}

	public void _persistence_set_accessUrl(String accessUrl) {
		_persistence_checkFetchedForSet("accessUrl");
		_persistence_propertyChange("accessUrl", this.accessUrl, accessUrl);
		this.accessUrl = accessUrl;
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

	public String _persistence_get_version() {
		_persistence_checkFetched("version");
		return version;
	}

	public void _persistence_set_version(String version) {
		_persistence_checkFetchedForSet("version");
		_persistence_propertyChange("version", this.version, version);
		this.version = version;
	}

	public String _persistence_get_url() {
		_persistence_checkFetched("url");
		return url;
	}

	public void _persistence_set_url(String url) {
		_persistence_checkFetchedForSet("url");
		_persistence_propertyChange("url", this.url, url);
		this.url = url;
	}

	public String _persistence_get_serverType() {
		_persistence_checkFetched("serverType");
		return serverType;
	}

	public void _persistence_set_serverType(String serverType) {
		_persistence_checkFetchedForSet("serverType");
		_persistence_propertyChange("serverType", this.serverType, serverType);
		this.serverType = serverType;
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
	  * Works the same way as the hostingUnit holder setup, but for logicalMachine.
	  */
	 protected void _persistence_initialize_logicalMachine_vh() {
		if (this._persistence_logicalMachine_vh == null) {
			this._persistence_logicalMachine_vh = new org.eclipse.persistence.indirection.ValueHolder(logicalMachine);
			this._persistence_logicalMachine_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * Syncs logicalMachine the same way as _persistence_get_hostingUnit_vh: for a replaced or new
	 * holder, a differing value goes back through the tracked setter.
	 */
	public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_logicalMachine_vh() {
		_persistence_initialize_logicalMachine_vh();
		if (_persistence_logicalMachine_vh.isCoordinatedWithProperty() || _persistence_logicalMachine_vh.isNewlyWeavedValueHolder()) {
			// ValueHolder was either replaced or instantiated, need to set attribute directly.
			com.sap.businessone.sld.model.LogicalMachine attributeValue = this._persistence_get_logicalMachine();
			if (attributeValue != _persistence_logicalMachine_vh.getValue()) {
				this._persistence_set_logicalMachine(attributeValue);
			}
		}
		return _persistence_logicalMachine_vh;
	}

	/**
	 * An instantiated holder's value is copied in through the setter; otherwise the field is
	 * nulled so the getter reads from the holder.
	 */
	public void _persistence_set_logicalMachine_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface logicalMachine_vh) {
		this._persistence_logicalMachine_vh = logicalMachine_vh;
		if(logicalMachine_vh.isInstantiated()) {
			com.sap.businessone.sld.model.LogicalMachine attributeValue = this._persistence_get_logicalMachine();
			Object newValue = logicalMachine_vh.getValue();
			if (attributeValue != newValue) {
				this._persistence_set_logicalMachine((com.sap.businessone.sld.model.LogicalMachine)newValue);
			}
		} else {
			this.logicalMachine = null;
		}
	}

	/**
	 * The field is always refreshed from the holder, which may load the logical machine on first
	 * access.
	 */
	public LogicalMachine _persistence_get_logicalMachine() {
		_persistence_checkFetched("logicalMachine");
		_persistence_initialize_logicalMachine_vh();
		logicalMachine = (com.sap.businessone.sld.model.LogicalMachine)_persistence_logicalMachine_vh.getValue();
		return logicalMachine;
	}

	/**
	 * The previous value is read from the holder before the change event, then the field and
	 * holder are updated together.
	 */
	public void _persistence_set_logicalMachine(LogicalMachine logicalMachine) {
		_persistence_checkFetchedForSet("logicalMachine");
		_persistence_initialize_logicalMachine_vh();
		this.logicalMachine = (com.sap.businessone.sld.model.LogicalMachine)_persistence_logicalMachine_vh.getValue();
		_persistence_propertyChange("logicalMachine", this.logicalMachine, logicalMachine);
		this.logicalMachine = logicalMachine;
		_persistence_logicalMachine_vh.setValue(logicalMachine);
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
	
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_hostingUnit_vh;

	/**
	 * Set only through _persistence_setId and cleared by _persistence_post_clone. It is
	 * independent of the mapped id field.
	 */
	protected transient Object _persistence_primaryKey;

	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;

	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_logicalMachine_vh;

	/**
	 * When this listener is null, _persistence_propertyChange does nothing, so setters change
	 * fields without reporting.
	 */
	protected transient PropertyChangeListener _persistence_listener;

	/**
	 * A null fetch group means every attribute counts as fetched; see
	 * _persistence_isAttributeFetched.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	/**
	 * Whether the fetch group should be refreshed.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;

	/**
	 * INTERNAL:
	 * The session of this entity.
	 */
	protected transient org.eclipse.persistence.sessions.Session _persistence_session;

	/**
	 * INTERNAL:
	 * Return the Fetch Group.
	 */
	public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup(){
		return this._persistence_fetchGroup;
	}

	/**
	 * INTERNAL:
	 * Set the Fetch Group.
	 */
	public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup fetchGroup){
		this._persistence_fetchGroup = fetchGroup;
	}

	/**
	 * INTERNAL:
	 * Does nothing.
	 */
	public void _persistence_resetFetchGroup(){
	}

	/**
	 * INTERNAL:
	 * Check via the fetch group if this attribute is already fetched.
	 */
	public boolean _persistence_isAttributeFetched(String attribute){
		// Example: with a fetch group holding only name, a call with description returns false,
		// and _persistence_get_description then hands the read to processUnfetchedAttribute.
		return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	/**
	 * INTERNAL:
	 * Check via the fetch group if this attribute is already fetched and let the entity manager handle it if not.
	 * @param attribute
	 */
	public void _persistence_checkFetched(String attribute){
		// This is the first step of every _persistence_get_ method, so unfetched attributes are
		// resolved before their field is read.
		if ((!_persistence_isAttributeFetched(attribute))){
			org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	/**
	 * INTERNAL:
	 * Check via the fetch group if this attribute is already fetched and let the entity manager handle the set if not.
	 * @param attribute
	 */
	public void _persistence_checkFetchedForSet(String attribute){
		// This is the first step of every _persistence_set_ method, so an unfetched attribute is
		// dealt with before its old value is read for the change event.
		if ((!_persistence_isAttributeFetched(attribute))){
			org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
		}
	}

	/**
	 * INTERNAL:
	 * Return if this fetch group should be used or refreshed.
	 */
	public boolean _persistence_shouldRefreshFetchGroup(){
		return this._persistence_shouldRefreshFetchGroup;
	}

	/**
	 * INTERNAL:
	 * Set if this fetch group should be used or refreshed.
	 */
	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup){
		this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}

	/**
	 * INTERNAL:
	 * Get the property change listener.
	 */
	public PropertyChangeListener _persistence_getPropertyChangeListener(){
		return this._persistence_listener;
	}

	/**
	 * INTERNAL:
	 * Set the property change listener.
	 */
	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener){
		this._persistence_listener = listener;
	}

	/**
	 * INTERNAL:
	 * Notify the listener of a changed attribute value.
	 */
	public void _persistence_propertyChange(String attributeName, Object oldValue, Object newValue) {
		// An event fires only when a listener is present and the two values differ by reference.
		// Two distinct but equal Strings still produce an event; setting the same reference
		// produces none.
		if (_persistence_getPropertyChangeListener() == null) {
		} else if (oldValue != newValue) {
			_persistence_getPropertyChangeListener().propertyChange(new java.beans.PropertyChangeEvent(this, attributeName, oldValue, newValue));
		}
	}

	/**
	 * INTERNAL:
	 * Return the session for this entity.
	 */
	public org.eclipse.persistence.sessions.Session _persistence_getSession(){
		return this._persistence_session;
	}

	/**
	 * INTERNAL:
	 * Set the session for this entity.
	 */
	public void _persistence_setSession(org.eclipse.persistence.sessions.Session session){
		this._persistence_session = session;
	}

	/**
	 * These two fields are plain transient holders with no logic; they are set and read only
	 * through the accessors below.
	 */
	protected transient List _persistence_relationshipInfo;

	protected transient Link _persistence_href;

	public List _persistence_getRelationships() {
		return this._persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(List relationships) {
		this._persistence_relationshipInfo = relationships;
	}

	public Link _persistence_getHref() {
		return this._persistence_href;
	}

	public void _persistence_setHref(Link link) {
		this._persistence_href = link;
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The generic cast is erased at runtime, so the original Throwable, even a checked one,
		// propagates unwrapped. The RuntimeException return type lets callers write throw
		// rethrow(e) to satisfy the compiler.
		throw (T) thrown;
	}

}
