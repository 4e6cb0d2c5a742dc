/*
 * Maps the identity provider's main configuration (an id, SSO and SLO URLs and a creation time) to
 * the SAML2IDPCONFIG table through JPA with EclipseLink. The public getters and setters never
 * touch the fields directly. They go through the _persistence_get_ and _persistence_set_ methods,
 * which check the attribute against the current fetch group and, on a set, report the old and new
 * values to the change listener EclipseLink installs. The remaining _persistence_ members hold
 * EclipseLink's per-instance state (primary key, cache key, session, fetch group) and give it
 * access to fields by attribute name.
 */
package com.sap.businessone.sld.saml2.idp.model;

import com.sap.businessone.base.BaseObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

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
 * The entity to store the main idp configurations, status information
 */
@Entity
@Table(name = "SAML2IDPCONFIG")
public class IdpConfigEntity extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker,
		PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = 1L;

	/**
	 * The primary key, read and written under the attribute name "id" by the reflective accessors
	 * below.
	 */
	@Id
	private String id;

	private String ssoUrl;

	private String sloUrl;

	/**
	 * Boxed so that an unset creation time stays null instead of 0. Nothing in this class fills it
	 * in.
	 */
	private Long creationTime;

	/**
	 * Reading through _persistence_get_id lets an attribute outside the fetch group be handled
	 * before it is returned. Every public accessor below follows this pattern.
	 */
	public String getId() {
		return _persistence_get_id();
	}

	/**
	 * Writing through _persistence_set_id raises a change event. A direct assignment to the field
	 * would not be seen by change tracking.
	 */
	public void setId(String id) {
		_persistence_set_id(id);
	}

	public String getSSOUrl() {
		return _persistence_get_ssoUrl();
	}

	public void setSSOUrl(String ssoUrl) {
		_persistence_set_ssoUrl(ssoUrl);
	}

	public String getSLOUrl() {
		return _persistence_get_sloUrl();
	}

	public void setSLOUrl(String sloUrl) {
		_persistence_set_sloUrl(sloUrl);
	}

	public Long getCreationTime() {
		return _persistence_get_creationTime();
	}

	public void setCreationTime(Long creationTime) {
		_persistence_set_creationTime(creationTime);
	}

	/**
	 * creationTime is not included in the text. Each accessor call runs the same fetch check as
	 * the public getters.
	 */
	@Override
	public String toString() {
		return "IdpConfigEntity [id=" + _persistence_get_id() + ", ssoUrl=" + _persistence_get_ssoUrl() + ", sloUrl=" + _persistence_get_sloUrl() + "]";
	}

	/**
	 * EclipseLink's bookkeeping for this instance. The transient keyword keeps these fields out of
	 * both the table mapping and Java serialization.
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
	 * Clears the listener, fetch group, session and primary key so a copy carries none of that
	 * tracking state. The cache key, relationships and href are left as they are.
	 */
	public Object _persistence_post_clone() {
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}

	/**
	 * Return a shallow clone of the object.
	 */
	@Override
	public Object _persistence_shallow_clone() {
		try {
			// Any throwable, including a checked one, passes through rethrow unchanged, which is
			// why this method declares no exception.
			return super.clone();
		} catch (Throwable throwable) {
			throw IdpConfigEntity.rethrow(throwable);
		}
	}

	/**
	 * Return the primary key of the object.
	 */
	@Override
	public Object _persistence_getId() {
		return this._persistence_primaryKey;
	}

	/**
	 * Set the primary key of the object.
	 */
	@Override
	public void _persistence_setId(Object object) {
		this._persistence_primaryKey = object;
	}

	/**
	 * Return the cache-key of the object.
	 */
	@Override
	public CacheKey _persistence_getCacheKey() {
		return this._persistence_cacheKey;
	}

	/**
	 * Set the cache-key of the object.
	 */
	@Override
	public void _persistence_setCacheKey(CacheKey key) {
		this._persistence_cacheKey = key;
	}

	/**
	 * Return a new instance of the receiver's class.
	 */
	public Object _persistence_new(PersistenceObject cloneTo) {
		// The cloneTo argument is ignored, and the result is a blank instance with every field
		// unset.
		return new IdpConfigEntity();
	}

	/**
	 * Reflective get.
	 */
	@Override
	public Object _persistence_get(String attributeName) {
		// Names are compared by reference with ==, so only a String that is the same instance as
		// one of these literals, such as an interned constant, matches. An equal string built at
		// runtime falls through to null. Reads here skip the fetch check.
		if (attributeName == "creationTime") {
			return this.creationTime;
		}
		if (attributeName == "ssoUrl") {
			return this.ssoUrl;
		}
		if (attributeName == "id") {
			return this.id;
		}
		if (attributeName == "sloUrl") {
			return this.sloUrl;
		}

		return null;
	}

	/**
	 * Reflective set.
	 */
	@Override
	public void _persistence_set(String attributeName, Object objectParam) {

		// Names are matched by reference, as in _persistence_get. An unknown name is silently
		// ignored, and a value of the wrong type fails the cast with ClassCastException. No fetch
		// check or change event runs on this path.
		if (attributeName == "creationTime") {
			this.creationTime = (Long) objectParam;
			return;
		}
		if (attributeName == "ssoUrl") {
			this.ssoUrl = (String) objectParam;
			return;
		}
		if (attributeName == "id") {
			this.id = (String) objectParam;
			return;
		}
		if (attributeName == "sloUrl") {
			this.sloUrl = (String) objectParam;
			return;
		}

	}

	/**
	 * PersistenceWeavedFetchGroups implementation.
	 */
	public Long _persistence_get_creationTime() {
		// Runs before the read so that an attribute outside the current fetch group is passed to
		// EclipseLink first.
		this._persistence_checkFetched("creationTime");
		return this.creationTime;
	}

	/**
	 * PersistenceWeavedFetchGroups implementation.
	 */
	public void _persistence_set_creationTime(Long objectParam) {
		this._persistence_checkFetchedForSet("creationTime");
		// The event is raised before the assignment, while the field still holds the old value to
		// report.
		this._persistence_propertyChange("creationTime", this.creationTime, objectParam);
		this.creationTime = objectParam;
	}

	/**
	 * PersistenceWeavedFetchGroups implementation.
	 */
	public String _persistence_get_ssoUrl() {
		this._persistence_checkFetched("ssoUrl");
		return this.ssoUrl;
	}

	/**
	 * PersistenceWeavedFetchGroups implementation.
	 */
	public void _persistence_set_ssoUrl(String objectParam) {
		this._persistence_checkFetchedForSet("ssoUrl");
		this._persistence_propertyChange("ssoUrl", this.ssoUrl, objectParam);
		this.ssoUrl = objectParam;
	}

	/**
	 * PersistenceWeavedFetchGroups implementation.
	 */
	public String _persistence_get_id() {
		this._persistence_checkFetched("id");
		return this.id;
	}

	/**
	 * PersistenceWeavedFetchGroups implementation.
	 */
	public void _persistence_set_id(String objectParam) {
		this._persistence_checkFetchedForSet("id");
		this._persistence_propertyChange("id", this.id, objectParam);
		this.id = objectParam;
	}

	/**
	 * PersistenceWeavedFetchGroups implementation.
	 */
	public String _persistence_get_sloUrl() {
		this._persistence_checkFetched("sloUrl");
		return this.sloUrl;
	}

	/**
	 * PersistenceWeavedFetchGroups implementation.
	 */
	public void _persistence_set_sloUrl(String objectParam) {
		this._persistence_checkFetchedForSet("sloUrl");
		this._persistence_propertyChange("sloUrl", this.sloUrl, objectParam);
		this.sloUrl = objectParam;
	}

	/**
	 * ChangeTracker implementation.
	 */
	@Override
	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return this._persistence_listener;
	}

	/**
	 * ChangeTracker implementation.
	 */
	@Override
	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	/**
	 * Notify the listener when the value of an attribute changes.
	 */
	public void _persistence_propertyChange(String attributeName, Object oldValue, Object newValue) {
		// With no listener installed, change tracking is off and nothing happens. The != test
		// compares references. Autoboxed 5L comes from Long's cache each time, so setting it twice
		// raises one event, while 1000L is boxed anew on each call and raises two.
		if (this._persistence_listener != null) {
			if (oldValue != newValue) {
				this._persistence_listener.propertyChange(new PropertyChangeEvent(this, attributeName, oldValue, newValue));
			}
		}
	}

	/**
	 * FetchGroupTracker implementation.
	 */
	@Override
	public Session _persistence_getSession() {
		return this._persistence_session;
	}

	/**
	 * FetchGroupTracker implementation.
	 */
	@Override
	public void _persistence_setSession(Session session) {
		this._persistence_session = session;
	}

	/**
	 * FetchGroupTracker implementation.
	 */
	@Override
	public FetchGroup _persistence_getFetchGroup() {
		return this._persistence_fetchGroup;
	}

	/**
	 * FetchGroupTracker implementation.
	 */
	@Override
	public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
		this._persistence_fetchGroup = fetchGroup;
	}

	/**
	 * FetchGroupTracker implementation.
	 */
	@Override
	public boolean _persistence_shouldRefreshFetchGroup() {
		return this._persistence_shouldRefreshFetchGroup;
	}

	/**
	 * FetchGroupTracker implementation.
	 */
	@Override
	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
		this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}

	/**
	 * FetchGroupTracker implementation.
	 */
	@Override
	public void _persistence_resetFetchGroup() {

	}

	/**
	 * FetchGroupTracker implementation.
	 */
	@Override
	public boolean _persistence_isAttributeFetched(String attribute) {
		// A null fetch group means the entity was fully loaded, so every attribute counts as
		// fetched. Otherwise only attributes named in the group do.
		return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	/**
	 * FetchGroupTracker implementation.
	 */
	public void _persistence_checkFetched(String attribute) {
		// Only an attribute outside the fetch group is passed to
		// EntityManagerImpl.processUnfetchedAttribute, before the getter reads the field.
		if (!this._persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	/**
	 * FetchGroupTracker implementation.
	 */
	public void _persistence_checkFetchedForSet(String attribute) {
		// The write-side counterpart of _persistence_checkFetched. It uses
		// processUnfetchedAttributeForSet so that sets are routed separately from reads.
		if (!this._persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
		}
	}

	/**
	 * PersistenceWeavedRest implementation.
	 */
	public List _persistence_getRelationships() {
		return this._persistence_relationshipInfo;
	}

	/**
	 * PersistenceWeavedRest implementation.
	 */
	public void _persistence_setRelationships(List links) {
		this._persistence_relationshipInfo = links;
	}

	/**
	 * PersistenceWeavedRest implementation.
	 */
	public Link _persistence_getHref() {
		return this._persistence_href;
	}

	/**
	 * PersistenceWeavedRest implementation.
	 */
	@Override
	public void _persistence_setHref(Link href) {
		this._persistence_href = href;
	}

	/**
	 * Declared to return RuntimeException so callers can write throw rethrow(t). The unchecked
	 * cast to T lets a checked throwable leave without a throws clause, and the method never
	 * returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
		throw (T) exception;
	}

}
