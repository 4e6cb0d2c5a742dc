/*
 * Maps one row of the LogicalMachineLogs table: a timestamped reading of CPU and memory values for
 * one LogicalMachine, also exposed to the data service as MachineLogs. Public getters and setters
 * never touch fields directly. They route through the _persistence_ accessors, which first ask the
 * fetch group whether the attribute was loaded and, for writes, report old and new values to the
 * change listener EclipseLink installs. The machine relation is lazy: its value lives in a value
 * holder, and the accessors keep the logicalMachine field and that holder in step.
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
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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
 * Besides the JPA mapping, the class implements EclipseLink's weaving interfaces itself, so
 * EclipseLink can clone, track and lazily load it through the methods below.
 */
@Entity
@Table(name = "LogicalMachineLogs")
@DataService(entitySetName = "MachineLogs", entityName = "MachineLog")
public class LogicalMachineLog extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity,
        PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
        PersistenceWeavedChangeTracking, PersistenceWeavedRest {
    private static final long serialVersionUID = 2210723282958721757L;

    @Id
    @DataServiceColumn(name = "id")
    private Integer id;

    /**
     * The join column is not nullable, so every log row names exactly one machine; a machine has
     * many rows (META-INF/sldservice-tables.sql gives Machine_id no unique key). The relation is loaded lazily through
     * _persistence_logicalMachine_vh.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "Machine_id", nullable = false)
    private LogicalMachine logicalMachine;

    /**
     * TIMESTAMP keeps both the date and the time of day, so two readings taken on the same day
     * stay distinct.
     */
    @DataServiceColumn(name = "QueryTime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date queryTime;

    /**
     * All four reading values are free text capped at 255 characters by the column length; nothing
     * here parses them as numbers.
     */
    @Column(length = 255)
    @DataServiceColumn(name = "CpuCapacity")
    private String cpuCapacity;

    @Column(length = 255)
    @DataServiceColumn(name = "CpuStatus")
    private String cpuStatus;

    @Column(length = 255)
    @DataServiceColumn(name = "MemCapacity")
    private String memCapacity;

    @Column(length = 255)
    @DataServiceColumn(name = "MemUtilization")
    private String memUtilization;

    // State maintained by EclipseLink weaving
    protected transient Object _persistence_primaryKey;
    /**
     * Cache key EclipseLink assigns when the object enters its identity cache; transient, so it is
     * not serialized.
     */
    protected transient CacheKey _persistence_cacheKey;
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_logicalMachine_vh;
    /**
     * Listener that receives each attribute change; while it is null, setters fire no events.
     */
    protected transient PropertyChangeListener _persistence_listener;
    /**
     * A null fetch group means the object is fully loaded; a non-null one lists the attributes
     * that are, and the rest go through the unfetched-attribute handling on first access.
     */
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    /**
     * Session the object was read through; cleared on the copy in _persistence_post_clone.
     */
    protected transient Session _persistence_session;
    /**
     * Relationship data and link for REST output, stored and returned unchanged by the accessors
     * near the end.
     */
    protected transient List _persistence_relationshipInfo;
    protected transient Link _persistence_href;

    /**
     * Public accessors delegate to the _persistence_ methods so every read passes the fetch check
     * and every write also notifies the listener.
     */
    public Integer getId() {
        return _persistence_get_id();
    }

    public void setId(Integer id) {
        _persistence_set_id(id);
    }

    /**
     * Reading the machine goes through the value holder and may load the relation at that point.
     */
    public LogicalMachine getLogicalMachine() {
        return _persistence_get_logicalMachine();
    }

    public void setLogicalMachine(LogicalMachine logicalMachine) {
        _persistence_set_logicalMachine(logicalMachine);
    }

    public Date getQueryTime() {
        return _persistence_get_queryTime();
    }

    public void setQueryTime(Date queryTime) {
        _persistence_set_queryTime(queryTime);
    }

    public String getCpuCapacity() {
        return _persistence_get_cpuCapacity();
    }

    public void setCpuCapacity(String cpuCapacity) {
        _persistence_set_cpuCapacity(cpuCapacity);
    }

    public String getCpuStatus() {
        return _persistence_get_cpuStatus();
    }

    public void setCpuStatus(String cpuStatus) {
        _persistence_set_cpuStatus(cpuStatus);
    }

    public String getMemCapacity() {
        return _persistence_get_memCapacity();
    }

    public void setMemCapacity(String memCapacity) {
        _persistence_set_memCapacity(memCapacity);
    }

    public String getMemUtilization() {
        return _persistence_get_memUtilization();
    }

    public void setMemUtilization(String memUtlization) {
        _persistence_set_memUtilization(memUtlization);
    }

    /**
     * Hashes only the five reading values and leaves out id and machine; since equals compares
     * those five too, equal logs always share a hash. Each getter runs the fetch check, so hashing
     * a partly fetched log may load missing attributes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(_persistence_get_queryTime(), _persistence_get_cpuCapacity(), _persistence_get_cpuStatus(), _persistence_get_memCapacity(), _persistence_get_memUtilization());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Also rejects null, because null is an instance of no class.
        if (!(obj instanceof LogicalMachineLog))
            return false;
        // The exact class check means an instance of a subclass never equals a LogicalMachineLog,
        // even with the same values.
        if (getClass() != obj.getClass())
            return false;
        LogicalMachineLog rhs = (LogicalMachineLog) obj;
        // Compares the machine first, which reads it through the value holder and may load it,
        // then the id and the readings; Objects.equals treats null on both sides as equal.
        return Objects.equals(_persistence_get_logicalMachine(), rhs._persistence_get_logicalMachine()) && Objects.equals(_persistence_get_queryTime(), rhs._persistence_get_queryTime()) && Objects.equals(_persistence_get_id(), rhs._persistence_get_id()) && Objects.equals(_persistence_get_cpuCapacity(), rhs._persistence_get_cpuCapacity()) && Objects.equals(_persistence_get_cpuStatus(), rhs._persistence_get_cpuStatus())
                && Objects.equals(_persistence_get_memCapacity(), rhs._persistence_get_memCapacity()) && Objects.equals(_persistence_get_memUtilization(), rhs._persistence_get_memUtilization());
    }

    @Override
    public String toString() {
        // Leaves out the machine, so printing a log never reads the relation.
        return "LogicalMachine [id=" + _persistence_get_id() + ", QueryTime=" + _persistence_get_queryTime() + ", CPUCapacity=" + _persistence_get_cpuCapacity() + ", CPUUtlization=" + _persistence_get_cpuStatus() + ", MemCapacity=" + _persistence_get_memCapacity()
                + ", MemUtlization=" + _persistence_get_memUtilization() + "]";
    }

    /**
     * Runs on a copy made by _persistence_shallow_clone. The value holder is cloned so the copy
     * and the original stop sharing one holder object, and the listener, fetch group, session and
     * primary key are cleared so the copy starts detached from the source's tracking; cache key,
     * relationship list and link stay as copied.
     */
    public Object _persistence_post_clone() {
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
     * Field-by-field copy via super.clone(); any throwable, including the checked
     * CloneNotSupportedException, is rethrown unchecked, so the method needs no throws clause.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Returns the primary key object EclipseLink cached, which is kept apart from the id field and
     * is null right after a clone.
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
     * Ignores its argument and returns an empty instance for EclipseLink to fill.
     */
    public Object _persistence_new(PersistenceObject object) {
        return new LogicalMachineLog();
    }

    // Attribute names passed in by EclipseLink are interned, so identity comparison is used
    public Object _persistence_get(String attributeName) {
        // Reads raw fields with no fetch check and no value-holder access, so for logicalMachine
        // it returns whatever the field holds, possibly null while the relation is unloaded. A
        // name not listed returns null.
        if (attributeName == "memCapacity") {
            return memCapacity;
        }
        if (attributeName == "queryTime") {
            return queryTime;
        }
        if (attributeName == "memUtilization") {
            return memUtilization;
        }
        if (attributeName == "cpuCapacity") {
            return cpuCapacity;
        }
        if (attributeName == "id") {
            return id;
        }
        if (attributeName == "logicalMachine") {
            return logicalMachine;
        }
        if (attributeName == "cpuStatus") {
            return cpuStatus;
        }
        return null;
    }

    /**
     * Writes raw fields without fetch checks or change events; an unknown name is ignored, and a
     * value of the wrong type throws ClassCastException.
     */
    public void _persistence_set(String attributeName, Object value) {
        if (attributeName == "memCapacity") {
            memCapacity = (String) value;
            return;
        }
        if (attributeName == "queryTime") {
            queryTime = (Date) value;
            return;
        }
        if (attributeName == "memUtilization") {
            memUtilization = (String) value;
            return;
        }
        if (attributeName == "cpuCapacity") {
            cpuCapacity = (String) value;
            return;
        }
        if (attributeName == "id") {
            id = (Integer) value;
            return;
        }
        if (attributeName == "logicalMachine") {
            logicalMachine = (LogicalMachine) value;
            return;
        }
        if (attributeName == "cpuStatus") {
            cpuStatus = (String) value;
            return;
        }
    }

    /**
     * Each simple getter runs the fetch check before reading, so an attribute outside the fetch
     * group is handed to EntityManagerImpl instead of being returned unchecked.
     */
    public String _persistence_get_memCapacity() {
        _persistence_checkFetched("memCapacity");
        return memCapacity;
    }

    /**
     * Setters check the fetch group, fire the change with the still-current field as old value,
     * and only then assign; assigning first would make the event carry the new value as both old
     * and new.
     */
    public void _persistence_set_memCapacity(String memCapacity) {
        _persistence_checkFetchedForSet("memCapacity");
        _persistence_propertyChange("memCapacity", this.memCapacity, memCapacity);
        this.memCapacity = memCapacity;
    }

    public Date _persistence_get_queryTime() {
        _persistence_checkFetched("queryTime");
        return queryTime;
    }

    public void _persistence_set_queryTime(Date queryTime) {
        _persistence_checkFetchedForSet("queryTime");
        _persistence_propertyChange("queryTime", this.queryTime, queryTime);
        this.queryTime = queryTime;
    }

    public String _persistence_get_memUtilization() {
        _persistence_checkFetched("memUtilization");
        return memUtilization;
    }

    public void _persistence_set_memUtilization(String memUtilization) {
        _persistence_checkFetchedForSet("memUtilization");
        _persistence_propertyChange("memUtilization", this.memUtilization, memUtilization);
        this.memUtilization = memUtilization;
    }

    public String _persistence_get_cpuCapacity() {
        _persistence_checkFetched("cpuCapacity");
        return cpuCapacity;
    }

    public void _persistence_set_cpuCapacity(String cpuCapacity) {
        _persistence_checkFetchedForSet("cpuCapacity");
        _persistence_propertyChange("cpuCapacity", this.cpuCapacity, cpuCapacity);
        this.cpuCapacity = cpuCapacity;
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
     * Creates the holder on first use, wrapping whatever the field holds, and marks it as newly
     * created so _persistence_get_logicalMachine_vh knows to sync it.
     */
    protected void _persistence_initialize_logicalMachine_vh() {
        if (_persistence_logicalMachine_vh == null) {
            _persistence_logicalMachine_vh = new ValueHolder(logicalMachine);
            _persistence_logicalMachine_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Returns the holder EclipseLink uses for the relation, creating it first if needed.
     */
    public WeavedAttributeValueHolderInterface _persistence_get_logicalMachine_vh() {
        _persistence_initialize_logicalMachine_vh();
        // When the holder tracks the property or was just created, the value read through the
        // getter is compared by reference with the holder's value, and the setter runs only if
        // they differ, which also fires a change event.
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
     * Installs a holder supplied by EclipseLink. If it is already instantiated, its value goes
     * through the setter so field, holder and listener agree; otherwise the field is nulled and
     * the holder stays the only source until the getter reads it.
     */
    public void _persistence_set_logicalMachine_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_logicalMachine_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            LogicalMachine machine = _persistence_get_logicalMachine();
            Object value = valueHolder.getValue();
            if (machine != value) {
                _persistence_set_logicalMachine((LogicalMachine) value);
            }
        } else {
            logicalMachine = null;
        }
    }

    /**
     * Always reads through the holder, which loads the machine on first access if the holder is
     * lazy, and caches the result in the field.
     */
    public LogicalMachine _persistence_get_logicalMachine() {
        _persistence_checkFetched("logicalMachine");
        _persistence_initialize_logicalMachine_vh();
        logicalMachine = (LogicalMachine) _persistence_logicalMachine_vh.getValue();
        return logicalMachine;
    }

    /**
     * Refreshes the field from the holder before firing, so the event's old value is the real
     * machine even if it was never loaded; then field and holder both take the new value, keeping
     * them the same.
     */
    public void _persistence_set_logicalMachine(LogicalMachine logicalMachine) {
        _persistence_checkFetchedForSet("logicalMachine");
        _persistence_initialize_logicalMachine_vh();
        this.logicalMachine = (LogicalMachine) _persistence_logicalMachine_vh.getValue();
        _persistence_propertyChange("logicalMachine", this.logicalMachine, logicalMachine);
        this.logicalMachine = logicalMachine;
        _persistence_logicalMachine_vh.setValue(logicalMachine);
    }

    public String _persistence_get_cpuStatus() {
        _persistence_checkFetched("cpuStatus");
        return cpuStatus;
    }

    public void _persistence_set_cpuStatus(String cpuStatus) {
        _persistence_checkFetchedForSet("cpuStatus");
        _persistence_propertyChange("cpuStatus", this.cpuStatus, cpuStatus);
        this.cpuStatus = cpuStatus;
    }

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        _persistence_listener = listener;
    }

    /**
     * Compares by reference, not equals: setting the same String instance, or null over null,
     * fires nothing, while an equal but distinct String still fires. With no listener no event
     * object is built.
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
     * Does nothing; the fetch group changes only through _persistence_setFetchGroup.
     */
    public void _persistence_resetFetchGroup() {}

    /**
     * A null fetch group counts every attribute as fetched; otherwise the group must list the
     * name, e.g. with a group holding id and queryTime, cpuStatus reports false.
     */
    public boolean _persistence_isAttributeFetched(String attributeName) {
        return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attributeName);
    }

    /**
     * Passes this object and the attribute name to EntityManagerImpl.processUnfetchedAttribute
     * only when the attribute is not fetched; fetched attributes return at once.
     */
    public void _persistence_checkFetched(String attributeName) {
        if (!_persistence_isAttributeFetched(attributeName)) {
            EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
        }
    }

    /**
     * Same check as _persistence_checkFetched, but an unfetched attribute goes to the set-specific
     * EntityManagerImpl call.
     */
    public void _persistence_checkFetchedForSet(String attributeName) {
        if (!_persistence_isAttributeFetched(attributeName)) {
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attributeName);
        }
    }

    /**
     * Stored and returned as is; this class never reads or builds the list.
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

    // Rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and does nothing at run time; T is inferred as RuntimeException
        // at the call, so checked throwables pass through undeclared. The return type only lets
        // callers write throw rethrow(e); the method never returns.
        throw (T) thrown;
    }
}
