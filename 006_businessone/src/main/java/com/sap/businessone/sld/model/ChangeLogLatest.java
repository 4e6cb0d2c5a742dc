/*
 * Maps one row of the ChangeLogLatests table, keyed by an embedded ChangeLogLatestPK and holding a
 * single int column. Public accessors forward to _persistence_ accessors, which check the fetch
 * group and, on writes, report the change to a registered listener before writing. The other
 * methods hold per-instance session, cache, fetch group and link state for the persistence layer,
 * and a clone hook clears part of that state on copies.
 */
package com.sap.businessone.sld.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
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
 * The persistent class for the ChangeLogLatests database table.
 * 
 */
@Entity
@Table(name="ChangeLogLatests")
public class ChangeLogLatest implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
		PersistenceWeavedRest {

	static final long serialVersionUID = 8002185804317278882L;
	/**
	 * The whole key lives in this one embedded object, so it is read and replaced only as a unit.
	 */
	@EmbeddedId
	private ChangeLogLatestPK changeLogLatestPK;

	/**
	 * The column name LastestID is used as given. The field is a primitive int, so an unset value
	 * reads 0, never null.
	 */
	@Column(name="LastestID")
	private int latestChangeLogId;

	/**
	 * Runtime state set by the persistence layer; the transient fields are dropped by Java
	 * serialization, while the fetch group below survives it.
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

	public ChangeLogLatest() {
	}

	public ChangeLogLatestPK getChangeLogLatestPK() {
		return _persistence_get_changeLogLatestPK();
	}

	public void setChangeLogLatestPK(ChangeLogLatestPK changeLogLatestPK) {
		_persistence_set_changeLogLatestPK(changeLogLatestPK);
	}

	public int getLatestChangeLogId() {
		return _persistence_get_latestChangeLogId();
	}

	public void setLatestChangeLogId(int latestChangeLogId) {
		_persistence_set_latestChangeLogId(latestChangeLogId);
	}

	public Object _persistence_post_clone() {
		// With no value holders here, only the listener, fetch group, session and primary key are
		// reset; the cache key, relationships and href stay as copied.
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	public Object _persistence_shallow_clone() {
		try {
			// Object.clone on a Cloneable class gives a shallow copy that shares the same
			// ChangeLogLatestPK instance with the original.
			return super.clone();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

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

	public Object _persistence_new(PersistenceObject object) {
		return new ChangeLogLatest(object);
	}

	/**
	 * Ignores its argument and leaves both fields unset; _persistence_new builds new instances
	 * through it.
	 */
	public ChangeLogLatest(PersistenceObject object) {
	}

	public Object _persistence_get(String attributeName) {
		// Names match only by reference (==), so only the same interned constants are recognised,
		// and any other name returns null.
		if (attributeName == "changeLogLatestPK") {
			return changeLogLatestPK;
		}
		if (attributeName == "latestChangeLogId") {
			// The int is autoboxed, so this branch returns an Integer and never null.
			return latestChangeLogId;
		}
		return null;
	}

	public void _persistence_set(String attributeName, Object value) {
		if (attributeName == "changeLogLatestPK") {
			changeLogLatestPK = (ChangeLogLatestPK) value;
			return;
		}
		if (attributeName == "latestChangeLogId") {
			// Unboxes the value: null throws NullPointerException, and a non-Integer throws
			// ClassCastException.
			latestChangeLogId = (Integer) value;
			return;
		}
	}

	public ChangeLogLatestPK _persistence_get_changeLogLatestPK() {
		_persistence_checkFetched("changeLogLatestPK");
		return changeLogLatestPK;
	}

	public void _persistence_set_changeLogLatestPK(ChangeLogLatestPK changeLogLatestPK) {
		_persistence_checkFetchedForSet("changeLogLatestPK");
		_persistence_propertyChange("changeLogLatestPK", this.changeLogLatestPK, changeLogLatestPK);
		this.changeLogLatestPK = changeLogLatestPK;
	}

	public int _persistence_get_latestChangeLogId() {
		_persistence_checkFetched("latestChangeLogId");
		return latestChangeLogId;
	}

	public void _persistence_set_latestChangeLogId(int latestChangeLogId) {
		_persistence_checkFetchedForSet("latestChangeLogId");
		// Both sides are boxed with new Integer, which always creates distinct objects. With a
		// listener set, the event therefore fires even when the value is unchanged: setting 5 over
		// 5 still reports 5 to 5.
		_persistence_propertyChange("latestChangeLogId", new Integer(this.latestChangeLogId),
				new Integer(latestChangeLogId));
		this.latestChangeLogId = latestChangeLogId;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	public void _persistence_propertyChange(String propertyName, Object oldValue, Object newValue) {
		// Reference comparison, so for the boxed int above it never suppresses an event.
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
		// Write-side counterpart of the read check, called before the field is assigned.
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
		// Unchecked cast to an erased type variable, so the original throwable propagates as is.
		throw (T) thrown;
	}

}
