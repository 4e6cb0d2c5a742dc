/*
 * A JPA entity mapped to the Execs table and exposed through a data service as Executors, holding
 * an integer key, a lazily loaded one-to-one link to a LogicalMachine and a task count. Each
 * public getter and setter goes through a _persistence_ accessor. That accessor checks the fetch
 * group, fires a change event to any registered listener and then touches the field. The machine
 * link lives both in the logicalMachine field and in a value holder, and the accessors keep the
 * two in step by reading the holder first. The other methods store per-instance persistence state
 * such as cache key, session, fetch group, relationships and href.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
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

@Entity
@Table(name = "Execs")
@DataService(entitySetName = "Executors", entityName = "Executor")
public class Exec extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = -6918164852223423506L;

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * The join column is declared non-null and unique, so in the schema each LogicalMachine is
	 * linked by at most one Exec row.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "LogicalMachine_Id", nullable = false, unique = true)
	@DataServiceColumn(name = "Machine")
	private LogicalMachine logicalMachine;

	@DataServiceColumn(name = "TaskCount", insertable = false)
	private Integer tcount = 0;

	// State maintained by EclipseLink weaving
	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_logicalMachine_vh;
	protected transient PropertyChangeListener _persistence_listener;
	/**
	 * Null means no fetch group applies, and every attribute counts as fetched.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;

	public Exec() {
		super();
	}

	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public LogicalMachine getLogicalMachine() {
		return _persistence_get_logicalMachine();
	}

	public void setLogicalMachine(LogicalMachine m) {
		_persistence_set_logicalMachine(m);
	}

	public Integer getTcount() {
		return _persistence_get_tcount();
	}

	public void setTcount(Integer tcount) {
		_persistence_set_tcount(tcount);
	}

	/**
	 * Hashes id and tcount only, matching equals. For example, id 5 and tcount 0 give 31*1+5 = 36,
	 * then 31*36+0 = 1116.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_tcount() == null) ? 0 : _persistence_get_tcount().hashCode());
		return result;
	}

	/**
	 * Compares only id and tcount, with two nulls counting as equal. Using getClass keeps
	 * subclasses unequal. Both reads go through the fetch checks.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Exec other = (Exec) obj;
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null)
				return false;
		} else if (!_persistence_get_id().equals(other._persistence_get_id()))
			return false;
		if (_persistence_get_tcount() == null) {
			if (other._persistence_get_tcount() != null)
				return false;
		} else if (!_persistence_get_tcount().equals(other._persistence_get_tcount()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Exec [id=" + _persistence_get_id() + ", tcount=" + _persistence_get_tcount() + "]";
	}

	/**
	 * Clones the value holder so the copy does not share lazy-loading state with the source. It
	 * then detaches the copy from the listener, fetch group, session and cached primary key.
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
	 * Any throwable, including CloneNotSupportedException, is rethrown unchecked through
	 * sneakyThrow, so this method declares no exceptions.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Returns the cached primary key object, which is separate from the id field and is cleared by
	 * _persistence_post_clone.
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
	 * Ignores its argument and returns a fresh, empty Exec.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new Exec();
	}

	// Attribute names are interned by EclipseLink, so identity comparison is used
	public Object _persistence_get(String attributeName) {
		// Reads the raw field with no fetch check or loading, so logicalMachine can be null while
		// the holder is unloaded. An unmatched name returns null.
		if (attributeName == "tcount") {
			return tcount;
		}
		if (attributeName == "id") {
			return id;
		}
		if (attributeName == "logicalMachine") {
			return logicalMachine;
		}
		return null;
	}

	/**
	 * Writes the raw field with no change event. An unmatched name is ignored, and a value of the
	 * wrong type throws ClassCastException.
	 */
	public void _persistence_set(String attributeName, Object value) {
		if (attributeName == "tcount") {
			tcount = (Integer) value;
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
	}

	public Integer _persistence_get_tcount() {
		_persistence_checkFetched("tcount");
		return tcount;
	}

	public void _persistence_set_tcount(Integer tcount) {
		_persistence_checkFetchedForSet("tcount");
		// The event fires before the assignment, so the old value passed is still the current
		// field.
		_persistence_propertyChange("tcount", this.tcount, tcount);
		this.tcount = tcount;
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
	 * Creates the holder lazily, wrapping whatever the field holds. It is flagged as newly created
	 * so that _persistence_get_logicalMachine_vh syncs it with the field.
	 */
	protected void _persistence_initialize_logicalMachine_vh() {
		if (_persistence_logicalMachine_vh == null) {
			_persistence_logicalMachine_vh = new ValueHolder(logicalMachine);
			_persistence_logicalMachine_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public WeavedAttributeValueHolderInterface _persistence_get_logicalMachine_vh() {
		_persistence_initialize_logicalMachine_vh();
		// A coordinated or newly created holder may lag the field. Reading through the getter and,
		// if the references differ, writing through the setter puts both on the same object.
		if (_persistence_logicalMachine_vh.isCoordinatedWithProperty()
				|| _persistence_logicalMachine_vh.isNewlyWeavedValueHolder()) {
			LogicalMachine machine = _persistence_get_logicalMachine();
			if (machine != _persistence_logicalMachine_vh.getValue()) {
				_persistence_set_logicalMachine(machine);
			}
		}
		return _persistence_logicalMachine_vh;
	}

	public void _persistence_set_logicalMachine_vh(WeavedAttributeValueHolderInterface valueHolder) {
		_persistence_logicalMachine_vh = valueHolder;
		// An instantiated holder's value is copied into the field through the setter, which fires
		// a change event. Otherwise the field is cleared, so the next getter loads through the
		// holder.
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

	public LogicalMachine _persistence_get_logicalMachine() {
		_persistence_checkFetched("logicalMachine");
		_persistence_initialize_logicalMachine_vh();
		// The holder is the source of truth. Reading it can trigger the lazy load, and the field
		// is overwritten with the result.
		logicalMachine = (LogicalMachine) _persistence_logicalMachine_vh.getValue();
		return logicalMachine;
	}

	public void _persistence_set_logicalMachine(LogicalMachine logicalMachine) {
		_persistence_checkFetchedForSet("logicalMachine");
		_persistence_initialize_logicalMachine_vh();
		// Loads the current value from the holder first, so the change event reports the real old
		// machine rather than a stale or null field.
		this.logicalMachine = (LogicalMachine) _persistence_logicalMachine_vh.getValue();
		_persistence_propertyChange("logicalMachine", this.logicalMachine, logicalMachine);
		this.logicalMachine = logicalMachine;
		// Updates the holder as well as the field, so later getters, which read the holder, return
		// the new machine.
		_persistence_logicalMachine_vh.setValue(logicalMachine);
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	public void _persistence_propertyChange(String propertyName, Object oldValue, Object newValue) {
		// Compares by reference. Passing the same object fires nothing, but two distinct Integer
		// objects of equal value still fire an event.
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

	public void _persistence_resetFetchGroup() {
	}

	public boolean _persistence_isAttributeFetched(String attributeName) {
		// With no fetch group, every attribute counts as fetched. Otherwise the group decides by
		// attribute name.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attributeName);
	}

	public void _persistence_checkFetched(String attributeName) {
		if (!_persistence_isAttributeFetched(attributeName)) {
			// Unfetched attributes are handed to EntityManagerImpl before the getter returns the
			// field.
			EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
		}
	}

	public void _persistence_checkFetchedForSet(String attributeName) {
		if (!_persistence_isAttributeFetched(attributeName)) {
			// The set path has its own EntityManagerImpl hook, called before the change event and
			// the write.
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

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the throwable passes through unchanged. The
		// RuntimeException return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
