/*
 * A JPA entity mapped to the BackupServices table and published as the BackupServices OData entity
 * set. It records a service bound one-to-one to a LogicalMachine, with its name, port, version,
 * status and monitoring fields. Every public getter and setter delegates to a matching
 * _persistence_get_ or _persistence_set_ method. That method first asks the fetch group whether
 * the attribute is loaded and, on set, sends a PropertyChangeEvent to any registered listener
 * before storing the value. The logicalMachine reference is read and written through a value
 * holder so it can load lazily. The remaining _persistence_ members hold per-instance EclipseLink
 * state and give name-based field access and cloning.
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
 * Implementing these EclipseLink interfaces lets the persistence provider drive lazy loading,
 * fetch groups, attribute change tracking and REST links through the _persistence_ members below.
 */
@Entity
@Table(name = "BackupServices")
@DataService(entitySetName = "BackupServices", entityName = "BackupService")
public class BackupService extends ServiceProviderGenericObject implements Cloneable, PersistenceWeaved,
		PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy,
		ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = -2378278106993904502L;

	/**
	 * Primary key; equals and hashCode include it, so two unsaved instances with null ids are
	 * still equal if every other compared field matches.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;
	
	/**
	 * Required and unique across the table, at most 100 characters; a duplicate name is refused by
	 * the database when the row is inserted or updated.
	 */
	@Basic(optional = false)
	@Column(name = "Name", unique = true, length = 100)
	@DataServiceColumn(name = "Name")
	private String name;
	
	/**
	 * Declared non-optional, so the mapping treats a null port as invalid.
	 */
	@Basic(optional = false)
	@DataServiceColumn(name = "Port")
	private Integer port;

	/**
	 * Lazily loaded; the join column is non-null and unique, so every row must name a machine and
	 * each LogicalMachine carries at most one BackupService. Reads and writes go through
	 * _persistence_logicalMachine_vh as well as this field.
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
	 * The three monitoring fields carry no DataServiceColumn, unlike the others, so they are
	 * persisted but not given OData column names here.
	 */
	@Column(length = 100)
	private String monitoringStatus;
	
	@Column(length = 2048)
	private String monitoringMessage;

	@Temporal(TemporalType.TIMESTAMP)
	private Date monitoringTime;

	/**
	 * New instances start as "Online" until a setter or a database load replaces it.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status = "Online";
	
	@Column(length = 100)
	@DataServiceColumn(name = "LifeCycleStatus")
	private String lifeCycleStatus;

	@Column(length = 2048)
	@DataServiceColumn(name = "Link")
	private String link;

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

	public void setName(String name) {
		_persistence_set_name(name);
	}
	
	public Integer getPort() {
		return _persistence_get_port();
	}

	public void setPort(Integer port) {
		_persistence_set_port(port);
	}

	/**
	 * Returns the machine through the value holder, so the first call on a lazily loaded instance
	 * may load it from the database.
	 */
	@Override
	public LogicalMachine getLogicalMachine() {
		return _persistence_get_logicalMachine();
	}

	/**
	 * Updates both the field and the value holder and reports the change to any listener.
	 */
	public void setLogicalMachine(LogicalMachine logicalMachine) {
		_persistence_set_logicalMachine(logicalMachine);
	}
	
	@Override
	public String getVersion() {
		return _persistence_get_version();
	}

	public void setVersion(String version) {
		_persistence_set_version(version);
	}
	
	public String getDescription() {
		return _persistence_get_description();
	}

	public void setDescription(String description) {
		_persistence_set_description(description);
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

	public String getLink() {
		return _persistence_get_link();
	}

	public void setLink(String link) {
		_persistence_set_link(link);
	}

	/**
	 * Standard 31-based combination of every persistent field except monitoringMessage. The
	 * machine contributes only its id, which goes through the lazy getter and may load it. Because
	 * all these fields are mutable, changing one while the object sits in a hash-based collection
	 * leaves it in the wrong bucket.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_description() == null) ? 0 : _persistence_get_description().hashCode());
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_lifeCycleStatus() == null) ? 0 : _persistence_get_lifeCycleStatus().hashCode());
		// The machine's id is hashed rather than the machine itself, matching the id comparison in
		// equals.
		result = prime * result + ((_persistence_get_logicalMachine() == null) ? 0 : _persistence_get_logicalMachine().getId().hashCode());
		result = prime * result + ((_persistence_get_monitoringStatus() == null) ? 0 : _persistence_get_monitoringStatus().hashCode());
		result = prime * result + ((_persistence_get_monitoringTime() == null) ? 0 : _persistence_get_monitoringTime().hashCode());
		result = prime * result + ((_persistence_get_name() == null) ? 0 : _persistence_get_name().hashCode());
		result = prime * result + ((_persistence_get_port() == null) ? 0 : _persistence_get_port().hashCode());
		result = prime * result + ((_persistence_get_status() == null) ? 0 : _persistence_get_status().hashCode());
		result = prime * result + ((_persistence_get_version() == null) ? 0 : _persistence_get_version().hashCode());
		result = prime * result + ((_persistence_get_link() == null) ? 0 : _persistence_get_link().hashCode());
		return result;
	}

	/**
	 * Compares the same fields as hashCode, each null-safely, and requires an exact class match.
	 * Two instances differing only in monitoringMessage are therefore equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BackupService other = (BackupService) obj;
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
		// Machines compare by id only, so two distinct LogicalMachine objects with the same id
		// count as equal; a null machine on exactly one side makes the instances unequal.
		if (_persistence_get_logicalMachine() == null) {
			if (other._persistence_get_logicalMachine() != null)
				return false;
		} else if (other._persistence_get_logicalMachine() == null
				|| !_persistence_get_logicalMachine().getId().equals(other._persistence_get_logicalMachine().getId()))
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
		if (_persistence_get_version() == null) {
			if (other._persistence_get_version() != null)
				return false;
		} else if (!_persistence_get_version().equals(other._persistence_get_version()))
			return false;
		if (_persistence_get_link() == null) {
			if (other._persistence_get_link() != null)
				return false;
		} else if (!_persistence_get_link().equals(other._persistence_get_link()))
			return false;
		return true;
	}

	/**
	 * Leaves out logicalMachine and monitoringMessage, so printing an instance does not go through
	 * the machine's value holder.
	 */
	@Override
	public String toString() {
		return "BackupService [id=" + _persistence_get_id() + ", name=" + _persistence_get_name() + ", port=" + _persistence_get_port() + ", version="
				+ _persistence_get_version() + ", description=" + _persistence_get_description() + ", status=" + _persistence_get_status() 
				+ ", monitoringStatus=" + _persistence_get_monitoringStatus() + ", monitoringTime=" + _persistence_get_monitoringTime()
				+ ", lifeCycleStatus=" + _persistence_get_lifeCycleStatus() + ", link=" + _persistence_get_link() + "]";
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
     * Runs on the result of _persistence_shallow_clone and returns that same instance. The machine
     * value holder is cloned so the copy does not share it with the source. The listener, fetch
     * group, session and cached primary key are cleared so the copy is not tied to the source's
     * tracking state.
     */
    public Object _persistence_post_clone() {
        if ( _persistence_logicalMachine_vh != null) {
            this. _persistence_logicalMachine_vh = ( org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface) _persistence_logicalMachine_vh.clone();
        }
        this. _persistence_listener = (java.beans.PropertyChangeListener)null;
        this. _persistence_fetchGroup = (org.eclipse.persistence.queries.FetchGroup)null;
        this. _persistence_session = (org.eclipse.persistence.sessions.Session)null;
        this. _persistence_primaryKey = (java.lang.Object)null;
        return this;
    }
    /**
     * Field-by-field copy via Object.clone, allowed because the class implements Cloneable; any
     * throwable is rethrown unchanged and unchecked through rethrow.
     */
    public Object _persistence_shallow_clone() {
      try {
        return super.clone();
      } catch (Throwable ex) {
        throw rethrow(ex);
      }
    }
    /**
     * Primary key object held for EclipseLink, separate from the id field; being transient, Java
     * serialization drops it.
     */
    protected transient  java.lang.Object _persistence_primaryKey;
    public Object _persistence_getId() {
        return  _persistence_primaryKey;
    }
    public void _persistence_setId(Object id) {
         _persistence_primaryKey = id;
    } 
    /**
     * Identity-map cache entry this instance belongs to, set and read by the persistence layer.
     */
    protected transient  org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
    public CacheKey _persistence_getCacheKey() {
        return  _persistence_cacheKey;
    }
    public void _persistence_setCacheKey(CacheKey cacheKey) {
         _persistence_cacheKey = cacheKey;
    }
    /**
     * Returns a fresh empty instance; the original argument is not consulted.
     */
    public Object _persistence_new(PersistenceObject original) {
        return new BackupService();
    }
    /**
     * Reads fields directly by attribute name, with no fetch check and no change event. Names are
     * matched with ==, by reference, so the argument must be the same String instance as these
     * literals; literals and interned strings qualify. For example "port" returns the port field,
     * while new String("port") falls through and returns null, as any unknown name does.
     */
    public Object _persistence_get(String attribute) {
        if (attribute == "monitoringTime") {
            return monitoringTime;
        }
        if (attribute == "port") {
            return port;
        }
        if (attribute == "monitoringStatus") {
            return monitoringStatus;
        }
        if (attribute == "link") {
            return link;
        }
        if (attribute == "name") {
            return name;
        }
        if (attribute == "description") {
            return description;
        }
        if (attribute == "id") {
            return id;
        }
        if (attribute == "logicalMachine") {
            return logicalMachine;
        }
        if (attribute == "monitoringMessage") {
            return monitoringMessage;
        }
        if (attribute == "version") {
            return version;
        }
        if (attribute == "lifeCycleStatus") {
            return lifeCycleStatus;
        }
        if (attribute == "status") {
            return status;
        }
        return null;
    }
    /**
     * Writes the matching field directly, with the same reference matching as _persistence_get. An
     * unknown name is ignored, and a value of the wrong type throws ClassCastException from the
     * cast. Setting logicalMachine here does not touch _persistence_logicalMachine_vh.
     */
    public void _persistence_set(String attribute, Object value) {
        if (attribute == "monitoringTime") {
            monitoringTime = (Date)value;
        } else if (attribute == "port") {
            port = (Integer)value;
        } else if (attribute == "monitoringStatus") {
            monitoringStatus = (String)value;
        } else if (attribute == "link") {
            link = (String)value;
        } else if (attribute == "name") {
            name = (String)value;
        } else if (attribute == "description") {
            description = (String)value;
        } else if (attribute == "id") {
            id = (Integer)value;
        } else if (attribute == "logicalMachine") {
            logicalMachine = (LogicalMachine)value;
        } else if (attribute == "monitoringMessage") {
            monitoringMessage = (String)value;
        } else if (attribute == "version") {
            version = (String)value;
        } else if (attribute == "lifeCycleStatus") {
            lifeCycleStatus = (String)value;
        } else if (attribute == "status") {
            status = (String)value;
        }
    }
    @Transient
    @XmlTransient
    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_logicalMachine_vh;
    /**
     * Change-tracking listener; while it is null, setters create no events.
     */
    protected transient PropertyChangeListener _persistence_listener;
    /**
     * Each _persistence_get_ method checks the fetch group first, so reading an attribute left out
     * of a partial load hands control to EntityManagerImpl before the field is returned.
     */
    public Date _persistence_get_monitoringTime() {
        _persistence_checkFetched("monitoringTime");
        return monitoringTime;
    }
    /**
     * Every setter keeps this order: fetch check, change event carrying the current field as the
     * old value, then assignment. Assigning first would make the event report the new value as the
     * old one.
     */
    public void _persistence_set_monitoringTime(Date monitoringTime) {
        _persistence_checkFetchedForSet("monitoringTime");
        _persistence_propertyChange("monitoringTime", this.monitoringTime, monitoringTime);
        this.monitoringTime = monitoringTime;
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
    public String _persistence_get_link() {
        _persistence_checkFetched("link");
        return link;
    }
    public void _persistence_set_link(String link) {
        _persistence_checkFetchedForSet("link");
        _persistence_propertyChange("link", this.link, link);
        this.link = link;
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
    /**
     * Wraps the current field value in a new ValueHolder only if none exists, flagging it as newly
     * created so _persistence_get_logicalMachine_vh will sync it.
     */
    protected void _persistence_initialize_logicalMachine_vh() {
        if (_persistence_logicalMachine_vh == null) {
            this. _persistence_logicalMachine_vh = new ValueHolder(logicalMachine);
            _persistence_logicalMachine_vh.setIsNewlyWeavedValueHolder(true);
        }
    }
    /**
     * Returns the holder, first making sure it exists. When the holder is coordinated with the
     * property or newly created, the machine is reread through the getter. If that result is not
     * the same object as the holder's value, the setter stores it.
     */
    public WeavedAttributeValueHolderInterface _persistence_get_logicalMachine_vh() {
        _persistence_initialize_logicalMachine_vh();
        if (_persistence_logicalMachine_vh.isCoordinatedWithProperty() || _persistence_logicalMachine_vh.isNewlyWeavedValueHolder()) {
            LogicalMachine newLogicalMachine = _persistence_get_logicalMachine();
            if (newLogicalMachine != this._persistence_logicalMachine_vh.getValue()) {
                _persistence_set_logicalMachine(newLogicalMachine);
            }
        }
        return _persistence_logicalMachine_vh;
    }
    /**
     * Installs a holder supplied by the persistence layer; the argument must be non-null or
     * isInstantiated throws. An instantiated holder brings the field in line through the setter,
     * which also fires a change event. Otherwise the field is nulled so the next read goes through
     * the holder.
     */
    public void _persistence_set_logicalMachine_vh(WeavedAttributeValueHolderInterface logicalMachine_vh) {
        this._persistence_logicalMachine_vh = logicalMachine_vh;
        if (logicalMachine_vh.isInstantiated()) {
            LogicalMachine newLogicalMachine = _persistence_get_logicalMachine();
            Object value = logicalMachine_vh.getValue();
            if (newLogicalMachine != value) {
                _persistence_set_logicalMachine((LogicalMachine) value);
            }
        } else {
            this.logicalMachine = null;
        }
    }
    /**
     * The holder's getValue may trigger the lazy load; its result is copied into the field so
     * field and holder agree.
     */
    public LogicalMachine _persistence_get_logicalMachine() {
        _persistence_checkFetched("logicalMachine");
        _persistence_initialize_logicalMachine_vh();
        this.logicalMachine = (LogicalMachine) _persistence_logicalMachine_vh.getValue();
        return logicalMachine;
    }
    public void _persistence_set_logicalMachine(LogicalMachine logicalMachine) {
        _persistence_checkFetchedForSet("logicalMachine");
        _persistence_initialize_logicalMachine_vh();
        // The field is refreshed from the holder before the event, so the listener sees the real
        // previous machine even if the field was never loaded.
        this.logicalMachine = (LogicalMachine) _persistence_logicalMachine_vh.getValue();
        _persistence_propertyChange("logicalMachine", this.logicalMachine, logicalMachine);
        this.logicalMachine = logicalMachine;
        // Both field and holder take the new value so later reads through either return it.
        this._persistence_logicalMachine_vh.setValue(logicalMachine);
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
        return  _persistence_listener;
    }
    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
         _persistence_listener = listener;
    }
    /**
     * Fires only when a listener is set and old and new differ by reference. Setting an equal but
     * distinct String still fires, while passing the same instance, or null over a null field,
     * does not.
     */
    public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
        if ( _persistence_listener!=null && oldValue != newValue) {
             _persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
        }
    }
    /**
     * Session the instance is attached to; cleared on clone.
     */
    protected transient  org.eclipse.persistence.sessions.Session _persistence_session;
    public Session _persistence_getSession() {
        return  _persistence_session;
    }
    public void _persistence_setSession(Session session) {
         _persistence_session = session;
    } 
    /**
     * Describes a partial load; null means the instance was fully loaded and every attribute
     * counts as fetched.
     */
    @Transient
    @XmlTransient
    protected org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;
    /**
     * Flag set and read by the persistence layer through the two accessors below; nothing else in
     * this class acts on it.
     */
    protected transient  boolean _persistence_shouldRefreshFetchGroup;
    public FetchGroup _persistence_getFetchGroup() {
        return  _persistence_fetchGroup;
    }
    public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
         _persistence_fetchGroup = fetchGroup;
    } 
    public boolean _persistence_shouldRefreshFetchGroup() {
        return  _persistence_shouldRefreshFetchGroup;
    }
    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
         _persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    } 
    public void _persistence_resetFetchGroup() {
    }
    /**
     * Example: with a fetch group containing only id and name, this returns false for "port", so
     * getPort() first calls EntityManagerImpl.processUnfetchedAttribute.
     */
    public boolean _persistence_isAttributeFetched(String attribute) {
        return  _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
    } 
    public void _persistence_checkFetched(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        } 
    }
    /**
     * The write path uses the separate processUnfetchedAttributeForSet entry point instead of the
     * read-path handler.
     */
    public void _persistence_checkFetchedForSet(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        } 
    } 
    /**
     * Relationship info held for the persistence layer's REST support, alongside _persistence_href
     * below.
     */
    protected transient  java.util.List _persistence_relationshipInfo;
    public List _persistence_getRelationships() {
        return  _persistence_relationshipInfo;
    }
    public void _persistence_setRelationships(List info) {
         _persistence_relationshipInfo = info;
    }
    protected transient  org.eclipse.persistence.internal.jpa.rs.metadata.model.Link _persistence_href;
    public Link _persistence_getHref() {
        return  _persistence_href;
    }
    public void _persistence_setHref(Link href) {
         _persistence_href = href;
    }
    /**
     * The cast targets the type parameter T, which the caller sees as RuntimeException, so checked
     * throwables such as CloneNotSupportedException escape without wrapping. It never returns
     * normally; the throw in the caller only lets that method end in a throw statement.
     */
    private static <T extends java.lang.Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    } 
}
