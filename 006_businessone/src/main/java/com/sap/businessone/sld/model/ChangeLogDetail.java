/*
 * Maps one row of the ChangeLogDetails table: a single property's name with its old and new
 * values, tied lazily to a parent ChangeLog. The public getters and setters forward to the
 * _persistence_ accessors, which first check the fetch group and, on writes, report the change to
 * the registered PropertyChangeListener before updating the field. The changeLog reference is kept
 * in step with a value holder, so reads go through the holder and writes update both. Equality,
 * hashing and both string forms use the id and the three property columns but never the parent
 * link. A clone hook clears per-session state from shallow copies.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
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
 * The persistent class for the ChangeLogDetails database table.
 * 
 */
@Entity
@Table(name = "ChangeLogDetails")
@DataService(entitySetName = "ChangeLogDetails", insertable = false, updatable = false, deletable = false)
public class ChangeLogDetail extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity,
        PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
        PersistenceWeavedChangeTracking, PersistenceWeavedRest {

    private static final long serialVersionUID = 8783821845968001118L;
    
    /**
     * Matches the 1024-character length declared on the old and new value columns; nothing in this
     * class truncates or checks values against it.
     */
    public static final Integer MAX_VALUE_LENGTH = 1024;

    @Id
    @DataServiceColumn(name = "ID")
    private Integer id;

    /**
     * Loaded lazily: this field only mirrors _persistence_changeLog_vh, so it should be read and
     * written through the accessors, which keep the two in step.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ChangeLog_Id", nullable = false)
    @DataServiceColumn(name = "ChangeLog")
    private ChangeLog changeLog;

    @Column(length = 250)
    @DataServiceColumn(name = "PropertyName")
    private String propertyName;

    @Column(length = 1024)
    @DataServiceColumn(name = "PropertyOldValue")
    private String propertyOldValue;

    @Column(length = 1024)
    @DataServiceColumn(name = "PropertyNewValue")
    private String propertyNewValue;

    /**
     * Per-instance runtime state set by the persistence layer. Fields marked with the transient
     * keyword are dropped by Java serialization, while the value holder and fetch group below are
     * only excluded from mapping and XML, so they do survive it.
     */
    protected transient Object _persistence_primaryKey;
    protected transient CacheKey _persistence_cacheKey;
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_changeLog_vh;
    protected transient PropertyChangeListener _persistence_listener;
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    protected transient Session _persistence_session;
    protected transient List _persistence_relationshipInfo;
    protected transient Link _persistence_href;

    public ChangeLogDetail() {
    }

    /**
     * Every public accessor forwards to its _persistence_ counterpart, so reads go through the
     * fetch-group check and writes raise change events.
     */
    public Integer getId() {
        return _persistence_get_id();
    }

    public void setId(Integer id) {
        _persistence_set_id(id);
    }

    public ChangeLog getChangeLog() {
        return _persistence_get_changeLog();
    }

    public void setChangeLog(ChangeLog changeLog) {
        _persistence_set_changeLog(changeLog);
    }

    public String getPropertyName() {
        return _persistence_get_propertyName();
    }

    public void setPropertyName(String propertyName) {
        _persistence_set_propertyName(propertyName);
    }

    public String getPropertyOldValue() {
        return _persistence_get_propertyOldValue();
    }

    public void setPropertyOldValue(String propertyOldValue) {
        _persistence_set_propertyOldValue(propertyOldValue);
    }

    public String getPropertyNewValue() {
        return _persistence_get_propertyNewValue();
    }

    public void setPropertyNewValue(String propertyNewValue) {
        _persistence_set_propertyNewValue(propertyNewValue);
    }

    @Override
    public int hashCode() {
        // Hashes id, propertyName, propertyNewValue and propertyOldValue in that order, each null
        // counting as 0; changeLog is left out, so hashing never reads the lazy parent. With all
        // four null the result runs 1, 31, 961, 29791, 923521.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
        result = prime * result 
                + ((_persistence_get_propertyName() == null) ? 0 : _persistence_get_propertyName().hashCode());
        result = prime
                * result
                + ((_persistence_get_propertyNewValue() == null) ? 0 : _persistence_get_propertyNewValue().hashCode());
        result = prime
                * result
                + ((_persistence_get_propertyOldValue() == null) ? 0 : _persistence_get_propertyOldValue().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals a ChangeLogDetail
        // even with identical fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ChangeLogDetail other = (ChangeLogDetail) obj;
        // Compares the same four fields as hashCode, each null-safe, which keeps the hashes of
        // equal objects equal; changeLog is not compared.
        if (_persistence_get_id() == null) {
            if (other._persistence_get_id() != null) {
                return false;
            }
        } else if (!_persistence_get_id().equals(other._persistence_get_id())) {
            return false;
        }
        if (_persistence_get_propertyName() == null) {
            if (other._persistence_get_propertyName() != null) {
                return false;
            }
        } else if (!_persistence_get_propertyName().equals(other._persistence_get_propertyName())) {
            return false;
        }
        if (_persistence_get_propertyNewValue() == null) {
            if (other._persistence_get_propertyNewValue() != null) {
                return false;
            }
        } else if (!_persistence_get_propertyNewValue().equals(other._persistence_get_propertyNewValue())) {
            return false;
        }
        if (_persistence_get_propertyOldValue() == null) {
            if (other._persistence_get_propertyOldValue() != null) {
                return false;
            }
        } else if (!_persistence_get_propertyOldValue().equals(other._persistence_get_propertyOldValue())) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ChangeLogDetail [id=" + _persistence_get_id() + ", propertyName=" + _persistence_get_propertyName()
                + ", propertyOldValue=" + _persistence_get_propertyOldValue()
                + ", propertyNewValue=" + _persistence_get_propertyNewValue() + "]";
    }

    /**
     * Same text as toString but without the id.
     */
    public String toSecurityString() {
        return "ChangeLogDetail [propertyName=" + _persistence_get_propertyName()
                + ", propertyOldValue=" + _persistence_get_propertyOldValue()
                + ", propertyNewValue=" + _persistence_get_propertyNewValue() + "]";
    }

    public Object _persistence_post_clone() {
        // A shallow copy shares the holder object with the original, so the holder is cloned to
        // keep the two parent links independent.
        if (_persistence_changeLog_vh != null) {
            _persistence_changeLog_vh = (WeavedAttributeValueHolderInterface) _persistence_changeLog_vh.clone();
        }
        // The copy starts with no listener, fetch group, session or primary key; the cache key,
        // relationship list and href stay as copied.
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_shallow_clone() {
        try {
            // Field-by-field copy through the superclass; pair it with _persistence_post_clone to
            // reset the shared state listed there.
            return super.clone();
        } catch (Throwable thrown) {
            // rethrow declares a RuntimeException return only so this can be written as a throw
            // statement; the original throwable, checked or not, is what actually propagates.
            throw rethrow(thrown);
        }
    }

    public Object _persistence_getId() {
        // Primary key object held separately from the id field; _persistence_post_clone clears it
        // on copies.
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
     * Ignores its argument and returns a fresh instance with every field unset.
     */
    public Object _persistence_new(PersistenceObject object) {
        return new ChangeLogDetail();
    }

    /**
     * Reads a field by name with no fetch check and no value holder, so changeLog comes back as
     * the raw field, which can be null while the holder is not loaded. Names are compared with ==,
     * so only the same interned string constants match, and any other name yields null.
     */
    public Object _persistence_get(String attributeName) {
        if (attributeName == "propertyOldValue") {
            return propertyOldValue;
        }
        if (attributeName == "propertyName") {
            return propertyName;
        }
        if (attributeName == "changeLog") {
            return changeLog;
        }
        if (attributeName == "propertyNewValue") {
            return propertyNewValue;
        }
        if (attributeName == "id") {
            return id;
        }
        return null;
    }

    /**
     * Raw field write: no fetch check, no change event, and for changeLog the value holder is not
     * updated. Unknown names are ignored, and a value of the wrong type throws ClassCastException.
     */
    public void _persistence_set(String attributeName, Object value) {
        if (attributeName == "propertyOldValue") {
            propertyOldValue = (String) value;
            return;
        }
        if (attributeName == "propertyName") {
            propertyName = (String) value;
            return;
        }
        if (attributeName == "changeLog") {
            changeLog = (ChangeLog) value;
            return;
        }
        if (attributeName == "propertyNewValue") {
            propertyNewValue = (String) value;
            return;
        }
        if (attributeName == "id") {
            id = (Integer) value;
            return;
        }
    }

    public String _persistence_get_propertyOldValue() {
        _persistence_checkFetched("propertyOldValue");
        return propertyOldValue;
    }

    public void _persistence_set_propertyOldValue(String propertyOldValue) {
        _persistence_checkFetchedForSet("propertyOldValue");
        // The event is raised while the field still holds the old value, so listeners see the
        // state before the write.
        _persistence_propertyChange("propertyOldValue", this.propertyOldValue, propertyOldValue);
        this.propertyOldValue = propertyOldValue;
    }

    public String _persistence_get_propertyName() {
        _persistence_checkFetched("propertyName");
        return propertyName;
    }

    public void _persistence_set_propertyName(String propertyName) {
        _persistence_checkFetchedForSet("propertyName");
        _persistence_propertyChange("propertyName", this.propertyName, propertyName);
        this.propertyName = propertyName;
    }

    protected void _persistence_initialize_changeLog_vh() {
        // Wraps the current field value in a new holder only when none exists, and marks it as
        // newly created so that _persistence_get_changeLog_vh resyncs it on first use.
        if (_persistence_changeLog_vh == null) {
            _persistence_changeLog_vh = new ValueHolder(changeLog);
            _persistence_changeLog_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    public WeavedAttributeValueHolderInterface _persistence_get_changeLog_vh() {
        _persistence_initialize_changeLog_vh();
        // For a coordinated or newly created holder, the parent is re-read through the getter, and
        // the setter is called only if that value is not the same object the holder now returns.
        if (_persistence_changeLog_vh.isCoordinatedWithProperty()
                || _persistence_changeLog_vh.isNewlyWeavedValueHolder()) {
            ChangeLog log = _persistence_get_changeLog();
            if (log != _persistence_changeLog_vh.getValue()) {
                _persistence_set_changeLog(log);
            }
        }
        return _persistence_changeLog_vh;
    }

    public void _persistence_set_changeLog_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_changeLog_vh = valueHolder;
        // An already loaded holder has its value copied into the field through the setter, raising
        // a change event when it differs. An unloaded holder clears the field, so the next getter
        // loads through the holder instead.
        if (valueHolder.isInstantiated()) {
            ChangeLog log = _persistence_get_changeLog();
            Object value = valueHolder.getValue();
            if (log != value) {
                _persistence_set_changeLog((ChangeLog) value);
            }
        } else {
            changeLog = null;
        }
    }

    public ChangeLog _persistence_get_changeLog() {
        _persistence_checkFetched("changeLog");
        _persistence_initialize_changeLog_vh();
        // Each read refreshes the field from the holder, which may load the parent at this point;
        // the field's own value is never returned unchecked.
        changeLog = (ChangeLog) _persistence_changeLog_vh.getValue();
        return changeLog;
    }

    public void _persistence_set_changeLog(ChangeLog changeLog) {
        _persistence_checkFetchedForSet("changeLog");
        _persistence_initialize_changeLog_vh();
        // The field is refreshed from the holder first, so the change event reports the parent
        // actually held rather than a stale field value.
        this.changeLog = (ChangeLog) _persistence_changeLog_vh.getValue();
        _persistence_propertyChange("changeLog", this.changeLog, changeLog);
        this.changeLog = changeLog;
        // Field and holder are both set, so later reads through either one agree.
        _persistence_changeLog_vh.setValue(changeLog);
    }

    public String _persistence_get_propertyNewValue() {
        _persistence_checkFetched("propertyNewValue");
        return propertyNewValue;
    }

    public void _persistence_set_propertyNewValue(String propertyNewValue) {
        _persistence_checkFetchedForSet("propertyNewValue");
        _persistence_propertyChange("propertyNewValue", this.propertyNewValue, propertyNewValue);
        this.propertyNewValue = propertyNewValue;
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

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        _persistence_listener = listener;
    }

    public void _persistence_propertyChange(String propertyName, Object oldValue, Object newValue) {
        // Fires only when a listener is set and old and new are different objects: equal but
        // distinct strings still count as a change, while setting the same reference again fires
        // nothing.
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
     * Left empty, so the fetch group changes only through _persistence_setFetchGroup.
     */
    public void _persistence_resetFetchGroup() {}

    public boolean _persistence_isAttributeFetched(String attributeName) {
        // With no fetch group every attribute counts as fetched; otherwise the group decides.
        return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attributeName);
    }

    public void _persistence_checkFetched(String attributeName) {
        // An attribute outside the fetch group is handed to EntityManagerImpl before the caller
        // reads the field.
        if (!_persistence_isAttributeFetched(attributeName)) {
            EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
        }
    }

    public void _persistence_checkFetchedForSet(String attributeName) {
        // Same check as for reads, but through the set-specific EntityManagerImpl method, before
        // the caller writes the field.
        if (!_persistence_isAttributeFetched(attributeName)) {
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attributeName);
        }
    }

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

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast targets an erased type variable, so no check happens at run time and the
        // throwable is thrown as it is.
        throw (T) thrown;
    }
}
