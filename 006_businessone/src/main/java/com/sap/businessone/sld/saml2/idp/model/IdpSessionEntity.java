/*
 * Keeps an SLDIdPSessionImpl as Java-serialized bytes in a BLOB column of the SAML2IDPSESSION
 * table, keyed by an id and stamped with a creation time. toEntity serializes a session into a new
 * entity, and toObject reads it back, both through standard Java object streams. The public
 * accessors go through _persistence_get_ and _persistence_set_ methods, which check the fetch
 * group and notify EclipseLink's change listener. The remaining _persistence_ members keep
 * EclipseLink's per-instance state and access to fields by attribute name.
 */
package com.sap.businessone.sld.saml2.idp.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.sld.saml2.idp.servlets.SLDIdPSessionImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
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

@Entity
@Table(name = "SAML2IDPSESSION")
public class IdpSessionEntity extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker,
		PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = 1L;

	@Id
	private String id;

	/**
	 * Holds the bytes written by toEntity. toObject reads them back and throws if they are null.
	 */
	@Lob
	@Column(name = "metadata", columnDefinition = "BLOB", nullable = false)
	private byte[] metadata;

	/**
	 * Milliseconds since the epoch, taken from System.currentTimeMillis by toEntity. Null until
	 * set.
	 */
	private Long creationTime;

	public String getId() {
		return _persistence_get_id();
	}

	public void setId(String id) {
		_persistence_set_id(id);
	}

	/**
	 * Returns the stored array itself, not a copy, so writing into it changes the entity's data
	 * without raising a change event.
	 */
	public byte[] getMetadata() {
		return _persistence_get_metadata();
	}

	public void setMetadata(byte[] metadata) {
		_persistence_set_metadata(metadata);
	}

	public Long getCreationTime() {
		return _persistence_get_creationTime();
	}

	public void setCreationTime(Long creationTime) {
		_persistence_set_creationTime(creationTime);
	}

	/**
	 * Requires both id and metadata. If either is null it throws a RuntimeException instead of
	 * returning null. Unreadable bytes raise IOException, a class not on the classpath raises
	 * ClassNotFoundException, and an object of another type fails the cast with
	 * ClassCastException.
	 */
	public SLDIdPSessionImpl toObject() throws ClassNotFoundException, IOException {
		SLDIdPSessionImpl result = null;
		if (_persistence_get_id() != null && _persistence_get_metadata() != null) {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(_persistence_get_metadata()));
			result = (SLDIdPSessionImpl) ois.readObject();
		} else {
			throw new RuntimeException("Can't perform transform with empty entity");
		}
		return result;
	}

	/**
	 * Always builds a new entity rather than updating one. A null identity or session is rejected
	 * with IllegalArgumentException before anything is created. If any object reachable from the
	 * session is not serializable, writeObject throws NotSerializableException, which the caller
	 * receives as an IOException.
	 */
	public static IdpSessionEntity toEntity(String identity, final SLDIdPSessionImpl idpSession) throws IOException {
		if (identity == null) {
			throw new IllegalArgumentException("Can't perform transform with empty identity");
		}
		if (idpSession == null) {
			throw new IllegalArgumentException("Can't perform transform with empty idp config object");
		}

		IdpSessionEntity entity = new IdpSessionEntity();
		entity.setId(identity);
		// A newly constructed entity has no creation time, so this branch always runs and each
		// call stamps the current time.
		if (entity.getCreationTime() == null) {
			entity.setCreationTime(System.currentTimeMillis());
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Both the object stream and the BufferedOutputStream hold written bytes back. flush must
		// come before bos.toByteArray, or the array could be short or empty.
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(bos));
		oos.writeObject(idpSession);
		oos.flush();
		entity.setMetadata(bos.toByteArray());

		return entity;
	}

	/**
	 * Per-instance EclipseLink state. Declaring these fields transient leaves them unmapped to
	 * columns and skipped by Java serialization.
	 */
	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	protected transient PropertyChangeListener _persistence_listener;
	/**
	 * Not transient, so the two annotations are what keep it out of the table and out of XML
	 * binding.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;

	/**
	 * Resets the tracking state a copy would otherwise share with its source. The cache key,
	 * relationships and href are not reset.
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
			// Passes any throwable from clone on unchanged through rethrow, so no checked
			// exception has to be declared here.
			return super.clone();
		} catch (Throwable throwable) {
			throw IdpSessionEntity.rethrow(throwable);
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
		return new IdpSessionEntity();
	}

	/**
	 * Reflective get.
	 */
	@Override
	public Object _persistence_get(String attributeName) {
		// Matches by reference with ==, so only the same String instance as the literal is found.
		// Any other name yields null. Like the reflective set below, this path skips the fetch
		// check and the change event.
		if (attributeName == "metadata") {
			return this.metadata;
		}
		if (attributeName == "creationTime") {
			return this.creationTime;
		}
		if (attributeName == "id") {
			return this.id;
		}

		return null;
	}

	/**
	 * Reflective set.
	 */
	@Override
	public void _persistence_set(String attributeName, Object objectParam) {

		// An unmatched name is ignored without error, and a value of the wrong type fails the
		// cast.
		if (attributeName == "metadata") {
			this.metadata = (byte[]) objectParam;
			return;
		}
		if (attributeName == "creationTime") {
			this.creationTime = (Long) objectParam;
			return;
		}
		if (attributeName == "id") {
			this.id = (String) objectParam;
			return;
		}

	}

	/**
	 * PersistenceWeavedFetchGroups implementation.
	 */
	public byte[] _persistence_get_metadata() {
		// The fetch check runs before the field is read, so the large metadata column can be
		// handled when the current fetch group leaves it out.
		this._persistence_checkFetched("metadata");
		return this.metadata;
	}

	/**
	 * PersistenceWeavedFetchGroups implementation.
	 */
	public void _persistence_set_metadata(byte[] objectParam) {
		this._persistence_checkFetchedForSet("metadata");
		// The change test compares array references. A new array with identical contents still
		// raises an event, while editing the current array's elements and setting it again raises
		// none.
		this._persistence_propertyChange("metadata", this.metadata, objectParam);
		this.metadata = objectParam;
	}

	/**
	 * PersistenceWeavedFetchGroups implementation.
	 */
	public Long _persistence_get_creationTime() {
		this._persistence_checkFetched("creationTime");
		return this.creationTime;
	}

	/**
	 * PersistenceWeavedFetchGroups implementation.
	 */
	public void _persistence_set_creationTime(Long objectParam) {
		this._persistence_checkFetchedForSet("creationTime");
		this._persistence_propertyChange("creationTime", this.creationTime, objectParam);
		this.creationTime = objectParam;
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
		// Does nothing when no listener is installed. The old and new values are compared by
		// identity, not by equals, so only the very same instance suppresses the event.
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
		// A null fetch group counts as a full load, so every attribute passes. Otherwise the group
		// must list the attribute.
		return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	/**
	 * FetchGroupTracker implementation.
	 */
	public void _persistence_checkFetched(String attribute) {
		// Hands only attributes outside the fetch group to
		// EntityManagerImpl.processUnfetchedAttribute, before the getter returns the field.
		if (!this._persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	/**
	 * FetchGroupTracker implementation.
	 */
	public void _persistence_checkFetchedForSet(String attribute) {
		// Same test as for reads, but routed to processUnfetchedAttributeForSet so writes are
		// handled separately.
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
	 * Lets a checked throwable escape as if unchecked. Because the declared return type is
	 * RuntimeException, callers can write throw rethrow(t), although the method never returns
	 * normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
		throw (T) exception;
	}

}
