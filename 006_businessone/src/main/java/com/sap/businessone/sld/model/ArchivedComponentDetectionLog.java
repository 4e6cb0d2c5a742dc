/*
 * Stores one archived component-detection record per row of table ArchivedComponentDetectionLogs
 * and exposes it as the OData entity set ArchivedComponentDetectionLog. Every public getter and
 * setter, as well as copy, equals, hashCode and toString, goes through the
 * _persistence_get_/_persistence_set_ accessors. Those accessors first ask the fetch group whether
 * the attribute is loaded. On a set, they then report the old and new values to any registered
 * PropertyChangeListener before storing. _persistence_get and _persistence_set give name-based
 * field access that skips the fetch checks and the change events.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;
import java.util.Objects;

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

@Entity
@Table(name = "ArchivedComponentDetectionLogs")
@DataService(entitySetName = "ArchivedComponentDetectionLog", entityName = "ArchivedComponentDetectionLog")
public class ArchivedComponentDetectionLog  extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = 2210723282958721757L;
	/**
	 * Primary key. Only setId and the name-based _persistence_set write it, and copy leaves it
	 * alone, so a copied record keeps its own key.
	 */
	@Id
	@DataServiceColumn(name = "id")
	private Integer id;

	/**
	 * The machine is held as a plain id and hostname, not as a mapped relation, so the row keeps
	 * the values copy read from the source log's machine.
	 */
	@DataServiceColumn(name = "LogicalMachineId")
	private Integer logicalMachineId;

	@Column(length = 100)
	@DataServiceColumn(name = "LogicalMachineHostname")
	private String logicalMachineHostname;

	/**
	 * Stored with timestamp precision. Together with version and componentKey it forms the key
	 * that equals and hashCode use.
	 */
	@DataServiceColumn(name = "QueryTime")
	@Temporal(TemporalType.TIMESTAMP)
	private Date queryTime;

	/**
	 * Read back through getKey rather than a getComponentKey method.
	 */
	@Column(length = 255)
	@DataServiceColumn(name = "ComponentKey")
	private String componentKey;

	@Column(length = 255)
	@DataServiceColumn(name = "Name")
	private String name;

	@Column(length = 255)
	@DataServiceColumn(name = "Version")
	private String version;

	@Column(length=255)
	@DataServiceColumn(name = "DeploymentStatus")
	private String deploymentStatus;
	
	@Column(length= 255)
	@DataServiceColumn(name = "Description")
	private String description;

	@Column(length = 255)
	@DataServiceColumn(name = "Result")
	private String result;

	/**
	 * Goes through the tracked setter, so a registered listener sees the key change like any other
	 * field.
	 */
	public void setId(final Integer id) {
		_persistence_set_id(id);
	}
	
	public Integer getId() {
		return _persistence_get_id();
	}
	
	/**
	 * logicalMachineId, logicalMachineHostname, queryTime, componentKey, name and version have no
	 * public setters. Only copy or the name-based _persistence_set write them.
	 */
	public Integer getLogicalMachineId() {
		return _persistence_get_logicalMachineId();
	}
	
	public String getLogicalMachineHostname() {
		return _persistence_get_logicalMachineHostname();
	}
	
	public Date getQueryTime() {
		return _persistence_get_queryTime();
	}
	
	public String getKey() {
		return _persistence_get_componentKey();
	}
	
	public String getName() {
		return _persistence_get_name();
	}
	
	public String getVersion() {
		return _persistence_get_version();
	}

	public String getDeploymentStatus() {
		return _persistence_get_deploymentStatus();

	}

	public void setDeploymentStatus(String deploymentStatus) {
		_persistence_set_deploymentStatus(deploymentStatus);
	}

	public String getDescription() {
		return _persistence_get_description();
	}

	public void setDescription(String description) {
		_persistence_set_description(description);
	}

	public String getResult() {
		return _persistence_get_result();
	}

	public void setResult(String result) {
		_persistence_set_result(result);
	}

	/**
	 * Hashes the same three fields that equals compares, so equal records share a hash. id, name,
	 * status, description and result play no part. Each read passes the fetch check first.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(_persistence_get_queryTime(), _persistence_get_version(), _persistence_get_componentKey());
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		// instanceof also rejects null, so equals(null) returns false, and it accepts subclasses.
		if (!(obj instanceof ArchivedComponentDetectionLog)) {
			return false;
		}

		final ArchivedComponentDetectionLog other = (ArchivedComponentDetectionLog) obj;
		// Objects.equals treats two nulls as equal. For example, two records with null queryTime,
		// version "1.0" and key "A" are equal whatever their ids or results.
		return Objects.equals(_persistence_get_queryTime(), other._persistence_get_queryTime())
				&& Objects.equals(_persistence_get_version(), other._persistence_get_version())
				&& Objects.equals(_persistence_get_componentKey(), other._persistence_get_componentKey());
	}

	@Override
	public String toString() {
		// The value labelled id here is logicalMachineId, not the record's own id.
		return "LogicalMachine [id=" + _persistence_get_logicalMachineId() + ", QueryTime=" + _persistence_get_queryTime()
				+ ", Component=" + _persistence_get_componentKey() + ", Version=" + _persistence_get_version() + "]";
	}

	/**
	 * Overwrites every persisted field except id from the given log, each through a tracked
	 * setter, so a listener gets one event per field whose reference changes.
	 * record.getLogicalMachine() must not be null. If it is, a NullPointerException is thrown
	 * after componentKey and name have already been written.
	 */
	public void copy(final ComponentDetectionLog record) {
		_persistence_set_componentKey(record.getKey());
		_persistence_set_name(record.getName());
		_persistence_set_logicalMachineHostname(record.getLogicalMachine().getHostname());
		_persistence_set_logicalMachineId(record.getLogicalMachine().getId());
		_persistence_set_queryTime(record.getQueryTime());
		_persistence_set_version(record.getVersion());
		_persistence_set_deploymentStatus(record.getDeploymentStatus());
		_persistence_set_description(record.getDescription());
		_persistence_set_result(record.getResult());
	}
	
    /**
     * Runs on a fresh shallow clone. It clears the listener, fetch group, session and cached
     * primary key, so the copy neither reports changes to the original's listener nor shares its
     * session. The cache key, relationships and href are kept. Returns this.
     */
    public Object _persistence_post_clone() {
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    /**
     * Field-by-field copy via super.clone(). Any Throwable, including CloneNotSupportedException,
     * is rethrown unchecked through rethrow, so this method declares no checked exception.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Key object handed in by the persistence layer through _persistence_setId. It is separate
     * from the id column field and, being transient, is skipped by Java serialization.
     */
    protected transient Object _persistence_primaryKey;

    /**
     * @see org.eclipse.persistence.internal.descriptors.PersistenceObject
     */
    public Object _persistence_getId() {
        return this._persistence_primaryKey;
    }

    /**
     * @see org.eclipse.persistence.internal.descriptors.PersistenceObject
     */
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
     * The factory argument is ignored. The result is a blank instance with every field null.
     */
    public Object _persistence_new(PersistenceObject factory) {
        return new ArchivedComponentDetectionLog();
    }

    /**
     * Reads fields directly by attribute name, with no fetch check. Names are compared with ==, so
     * only a String that is the same instance as these literals matches, as literals and interned
     * strings are. Any other name, known or not, yields null.
     */
    public Object _persistence_get(String attributeName) {
        if (attributeName == "result")
            return this.result;
        if (attributeName == "deploymentStatus")
            return this.deploymentStatus;
        if (attributeName == "logicalMachineHostname")
            return this.logicalMachineHostname;
        if (attributeName == "queryTime")
            return this.queryTime;
        if (attributeName == "name")
            return this.name;
        if (attributeName == "logicalMachineId")
            return this.logicalMachineId;
        if (attributeName == "description")
            return this.description;
        if (attributeName == "id")
            return this.id;
        if (attributeName == "componentKey")
            return this.componentKey;
        if (attributeName == "version")
            return this.version;
        return null;
    }

    /**
     * Writes fields directly, with no fetch check and no change event. value is cast to the
     * field's type, so a wrong type throws ClassCastException. An unmatched name is silently
     * ignored.
     */
    public void _persistence_set(String attributeName, Object value) {
        if (attributeName == "result") {
            this.result = (String) value;
            return;
        }
        if (attributeName == "deploymentStatus") {
            this.deploymentStatus = (String) value;
            return;
        }
        if (attributeName == "logicalMachineHostname") {
            this.logicalMachineHostname = (String) value;
            return;
        }
        if (attributeName == "queryTime") {
            this.queryTime = (Date) value;
            return;
        }
        if (attributeName == "name") {
            this.name = (String) value;
            return;
        }
        if (attributeName == "logicalMachineId") {
            this.logicalMachineId = (Integer) value;
            return;
        }
        if (attributeName == "description") {
            this.description = (String) value;
            return;
        }
        if (attributeName == "id") {
            this.id = (Integer) value;
            return;
        }
        if (attributeName == "componentKey") {
            this.componentKey = (String) value;
            return;
        }
        if (attributeName == "version") {
            this.version = (String) value;
            return;
        }
    }
    
    /**
     * Each _persistence_get_ accessor first passes an unfetched attribute to the entity manager,
     * then returns the raw field.
     */
    public String _persistence_get_result() {
        this._persistence_checkFetched("result");
        return this.result;
    }

    /**
     * Each _persistence_set_ accessor keeps this order. The fetch check runs first, and the event
     * fires before the assignment, so the field still holds the old value when it is passed to the
     * listener.
     */
    public void _persistence_set_result(String result) {
        this._persistence_checkFetchedForSet("result");
        this._persistence_propertyChange("result", this.result, result);
        this.result = result;
    }

    public String _persistence_get_deploymentStatus() {
        this._persistence_checkFetched("deploymentStatus");
        return this.deploymentStatus;
    }

    public void _persistence_set_deploymentStatus(String deploymentStatus) {
        this._persistence_checkFetchedForSet("deploymentStatus");
        this._persistence_propertyChange("deploymentStatus", this.deploymentStatus, deploymentStatus);
        this.deploymentStatus = deploymentStatus;
    }

    public String _persistence_get_logicalMachineHostname() {
        this._persistence_checkFetched("logicalMachineHostname");
        return this.logicalMachineHostname;
    }

    public void _persistence_set_logicalMachineHostname(String logicalMachineHostname) {
        this._persistence_checkFetchedForSet("logicalMachineHostname");
        this._persistence_propertyChange("logicalMachineHostname", this.logicalMachineHostname, logicalMachineHostname);
        this.logicalMachineHostname = logicalMachineHostname;
    }

    public Date _persistence_get_queryTime() {
        this._persistence_checkFetched("queryTime");
        return this.queryTime;
    }

    public void _persistence_set_queryTime(Date queryTime) {
        this._persistence_checkFetchedForSet("queryTime");
        this._persistence_propertyChange("queryTime", this.queryTime, queryTime);
        this.queryTime = queryTime;
    }

    public String _persistence_get_name() {
        this._persistence_checkFetched("name");
        return this.name;
    }

    public void _persistence_set_name(String name) {
        this._persistence_checkFetchedForSet("name");
        this._persistence_propertyChange("name", this.name, name);
        this.name = name;
    }

    public Integer _persistence_get_logicalMachineId() {
        this._persistence_checkFetched("logicalMachineId");
        return this.logicalMachineId;
    }

    public void _persistence_set_logicalMachineId(Integer logicalMachineId) {
        this._persistence_checkFetchedForSet("logicalMachineId");
        this._persistence_propertyChange("logicalMachineId", this.logicalMachineId, logicalMachineId);
        this.logicalMachineId = logicalMachineId;
    }

    public String _persistence_get_description() {
        this._persistence_checkFetched("description");
        return this.description;
    }

    public void _persistence_set_description(String description) {
        this._persistence_checkFetchedForSet("description");
        this._persistence_propertyChange("description", this.description, description);
        this.description = description;
    }

    public Integer _persistence_get_id() {
        this._persistence_checkFetched("id");
        return this.id;
    }

    public void _persistence_set_id(Integer id) {
        this._persistence_checkFetchedForSet("id");
        this._persistence_propertyChange("id", this.id, id);
        this.id = id;
    }

    public String _persistence_get_componentKey() {
        this._persistence_checkFetched("componentKey");
        return this.componentKey;
    }

    public void _persistence_set_componentKey(String componentKey) {
        this._persistence_checkFetchedForSet("componentKey");
        this._persistence_propertyChange("componentKey", this.componentKey, componentKey);
        this.componentKey = componentKey;
    }

    public String _persistence_get_version() {
        this._persistence_checkFetched("version");
        return this.version;
    }

    public void _persistence_set_version(String version) {
        this._persistence_checkFetchedForSet("version");
        this._persistence_propertyChange("version", this.version, version);
        this.version = version;
    }

    /**
     * PersistenceWeavedChangeTracking implementation.
     */
    protected transient PropertyChangeListener _persistence_listener;

    /**
     * @see ChangeTracker
     */
    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return this._persistence_listener;
    }

    /**
     * @see ChangeTracker
     */
    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        this._persistence_listener = listener;
    }

    /**
     * Fires only when a listener is registered and the old and new values differ by reference.
     * Setting "OK" over an equal but distinct "OK" String still fires. Setting the same instance,
     * or null over null, does not.
     */
    public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
        if (this._persistence_listener != null) {
            if (oldValue != newValue) {
                this._persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
            }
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

    /**
     * @see FetchGroupTracker
     */
    public FetchGroup _persistence_getFetchGroup() {
        return this._persistence_fetchGroup;
    }

    /**
     * @see FetchGroupTracker
     */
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
     * Check if attribute is fetched.
     */
    public boolean _persistence_isAttributeFetched(String attributeName) {
        // A null fetch group means the whole entity is loaded, so every attribute counts as
        // fetched. Otherwise the group must contain the attribute.
        return (this._persistence_fetchGroup == null || this._persistence_getFetchGroup().containsAttributeInternal(attributeName));
    }

    /**
     * Does nothing when the attribute is fetched. Otherwise it hands the entity and attribute name
     * to EntityManagerImpl before the read proceeds.
     */
    public void _persistence_checkFetched(String attributeName) {
        if (!_persistence_isAttributeFetched(attributeName)) {
            EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
        }
    }

    /**
     * Same check as for reads, but it calls the set-specific EntityManagerImpl handler before a
     * write.
     */
    public void _persistence_checkFetchedForSet(String attributeName) {
        if (!_persistence_isAttributeFetched(attributeName)) {
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attributeName);
        }
    }
    
    /**
     * Relationship list and link slots for the REST persistence interface. This class only stores
     * and returns them.
     */
    protected transient List _persistence_relationshipInfo;
    
    public List _persistence_getRelationships() {
        return this._persistence_relationshipInfo;
    }
    
    public void _persistence_setRelationships(List relationshipInfo) {
        _persistence_relationshipInfo = relationshipInfo;
    }
    
    protected transient Link _persistence_href;
    
    public Link _persistence_getHref() {
        return this._persistence_href;
    }
    
    public void _persistence_setHref(Link href) {
        _persistence_href = href;
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so a checked exception escapes
        // without being declared. The RuntimeException return type lets callers write throw
        // rethrow(...), which ends the method without a return value.
        throw (T) thrown;
    }
}
