/*
 * Maps one row of the TaskTypes table: an integer id, a name of up to 100 characters and a
 * description of up to 250, plus the EclipseLink bookkeeping state for that row. The public
 * getters and setters delegate to the _persistence_get_ and _persistence_set_ accessors. Before a
 * read or write, those accessors check the attribute against the current fetch group, and a setter
 * also reports the old and new value to the registered change listener. The persistence provider
 * itself uses the name-based get and set, the clone pair, and the session, cache key and fetch
 * group members. equals, hashCode and toString also read through the checked accessors.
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
import javax.persistence.Id;
import javax.persistence.Table;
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

/**
 * The data service annotation marks this entity set as not insertable. The implemented EclipseLink
 * interfaces let the provider read fields, track changes and handle partial fetches through plain
 * method calls on the instance.
 */
@Entity
@Table(name = "TaskTypes")
@DataService(entitySetName = "TaskTypes", entityName = "TaskType", insertable = false)
public class TaskType extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
		PersistenceWeavedRest {
	private static final long serialVersionUID = 8654317872750950521L;

	/**
	 * The JPA primary key, published to the data service as ID.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	@Column(length = 100)
	@DataServiceColumn(name = "TaskTypeName", nullable = false)
	private String taskType;

	@Column(length = 250)
	@DataServiceColumn(name = "Description", nullable = false)
	private String description;

	/**
	 * Provider bookkeeping, all transient and absent from equals and hashCode: the primary key
	 * object and cache key it assigns, the change listener and the owning session.
	 */
	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	protected transient PropertyChangeListener _persistence_listener;
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;
	
	/**
	 * Default constructor.
	 */
	public TaskType() {
	}

	/**
	 * Reading through the checked accessor lets an unloaded id be fetched first.
	 */
	public Integer getId() {
		return _persistence_get_id();
	}

	/**
	 * Going through _persistence_set_id lets the listener of a managed instance record the change;
	 * assigning the field directly would leave it untracked.
	 */
	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public String getTaskType() {
		return _persistence_get_taskType();
	}

	public void setTaskType(String type) {
		_persistence_set_taskType(type);
	}

	public String getDescription() {
		return _persistence_get_description();
	}

	public void setDescription(String description) {
		_persistence_set_description(description);
	}

	/**
	 * Folds in description, id and taskType in that order, with null counting as 0. For example,
	 * with only id 5 set: 31*1+0=31, 31*31+5=966, then 966*31+0=29946.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((_persistence_get_description() == null) ? 0 : _persistence_get_description().hashCode());
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result
				+ ((_persistence_get_taskType() == null) ? 0 : _persistence_get_taskType().hashCode());
		return result;
	}

	/**
	 * Equal only to an instance of exactly this class. Compares description, id and taskType,
	 * where two nulls match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TaskType other = (TaskType) obj;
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
		if (_persistence_get_taskType() == null) {
			if (other._persistence_get_taskType() != null)
				return false;
		} else if (!_persistence_get_taskType().equals(other._persistence_get_taskType()))
			return false;
		return true;
	}

	/**
	 * With only id 3 set, this gives "TaskType [id=3, taskType=null, description=null]".
	 */
	@Override
	public String toString() {
		return "TaskType [id=" + _persistence_get_id() + ", taskType=" + _persistence_get_taskType()
				+ ", description=" + _persistence_get_description() + "]";
	}

	/**
	 * Clears the listener, fetch group, session and primary key on a fresh copy, so the copy
	 * reports no changes to the original's listener. The cache key, relationships and href are
	 * kept.
	 */
	public Object _persistence_post_clone() {
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Any throwable from super.clone, checked ones included, leaves here unwrapped through
	 * rethrow.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * This is the provider's primary key object, held apart from the id field; _persistence_setId
	 * never changes id.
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
	 * Ignores its argument and returns a new, empty instance.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new TaskType();
	}

	// Attribute names are compared by identity, as the weaver does
	public Object _persistence_get(String attributeName) {
		// Reads fields directly, with no fetch check. Any name other than these three returns
		// null.
		if (attributeName == "taskType") {
			return taskType;
		}
		if (attributeName == "description") {
			return description;
		}
		if (attributeName == "id") {
			return id;
		}
		return null;
	}

	/**
	 * Assigns raw fields with no fetch check and no change event. An unknown name is ignored, and
	 * a value of the wrong type throws ClassCastException.
	 */
	public void _persistence_set(String attributeName, Object value) {
		if (attributeName == "taskType") {
			taskType = (String) value;
			return;
		}
		if (attributeName == "description") {
			description = (String) value;
			return;
		}
		if (attributeName == "id") {
			id = (Integer) value;
			return;
		}
	}

	/**
	 * The fetch check runs first, so an unloaded attribute is loaded before its field is returned.
	 */
	public String _persistence_get_taskType() {
		_persistence_checkFetched("taskType");
		return taskType;
	}

	/**
	 * The fetch check comes before the change event, so the event carries the loaded old value.
	 * The field is assigned last.
	 */
	public void _persistence_set_taskType(String taskType) {
		_persistence_checkFetchedForSet("taskType");
		_persistence_propertyChange("taskType", this.taskType, taskType);
		this.taskType = taskType;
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

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	/**
	 * Compares references, not equals. Passing the same String object raises no event, but two
	 * distinct equal strings do.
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
	 * Does nothing here.
	 */
	public void _persistence_resetFetchGroup() {
	}

	/**
	 * True when no fetch group is set; otherwise the group decides.
	 */
	public boolean _persistence_isAttributeFetched(String attributeName) {
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attributeName);
	}

	/**
	 * Leaves loading of the missing attribute to EntityManagerImpl.
	 */
	public void _persistence_checkFetched(String attributeName) {
		if (!_persistence_isAttributeFetched(attributeName)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
		}
	}

	/**
	 * Same check as for reads, but routed to the set-specific handler.
	 */
	public void _persistence_checkFetchedForSet(String attributeName) {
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

	/**
	 * The href and relationship list are only stored and returned here; nothing in this class
	 * reads them.
	 */
	public Link _persistence_getHref() {
		return _persistence_href;
	}

	public void _persistence_setHref(Link link) {
		_persistence_href = link;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown unchanged. The
		// RuntimeException return type is never produced; it only lets callers write "throw
		// rethrow(...)".
		throw (T) thrown;
	}

}
