/*
 * JPA entity for rows of the AffinityGroups table: an integer id and a name of up to 250
 * characters, also exposed as the AffinityGroups OData entity set. The public getters and setters
 * go through the _persistence_get_/_persistence_set_ accessors. Each of these first asks the fetch
 * group whether the attribute is loaded. On a set, it then reports the old and new value to the
 * EclipseLink change listener before writing the field. The other _persistence_ members hold
 * per-instance EclipseLink state: session, cache key, primary key, fetch group, relationship info
 * and REST link.
 */
package com.sap.businessone.sld.model;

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

@Entity
@Table(name = "AffinityGroups")
@DataService(entitySetName = "AffinityGroups", entityName = "AffinityGroup")
public class AffinityGroup implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	
	/**
	 * No generator is declared, so the id must be assigned before the entity is persisted.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	@DataServiceColumn(name = "Name")
	@Column(length=250)
	private String name;
	
	static final long serialVersionUID = 6758011511872574237L;
	
	public AffinityGroup() {
	}

	public Integer getId() {
		return this._persistence_get_id();
	}

	/**
	 * When a listener is attached and the new value is a different reference, this fires a change
	 * event named "id".
	 */
	public void setId(final Integer id) {
		this._persistence_set_id(id);
	}

	public String getName() {
		return this._persistence_get_name();
	}

	public void setName(final String name) {
		this._persistence_set_name(name);
	}

	/**
	 * Transient, so Java serialization leaves it out. _persistence_post_clone resets it to null.
	 */
	protected transient Object _persistence_primaryKey;

	/**
	 * Nulls the listener, fetch group, session and primary key on a copy, so the copy neither
	 * reports changes to the original's listener nor shares its session. The cache key,
	 * relationship info, href and refresh flag are kept.
	 */
	public Object _persistence_post_clone() {
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}

	/**
	 * Field-by-field copy via Object.clone. Any failure, checked or not, is passed on unchanged
	 * through rethrow.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * INTERNAL: Return the id value.
	 */
	@Override
	public Object _persistence_getId() {
		return _persistence_primaryKey;
	}

	/**
	 * INTERNAL: Set the id value.
	 */
	public void _persistence_setId(final Object id) {
		_persistence_primaryKey = id;
	}

	/**
	 * Set and read by EclipseLink. It survives _persistence_post_clone, unlike the primary key.
	 */
	protected transient CacheKey _persistence_cacheKey;

	/**
	 * Return the cached primary key for the object.
	 */
	public CacheKey _persistence_getCacheKey() {
		return _persistence_cacheKey;
	}

	/**
	 * Set the cached primary key for the object.
	 */
	public void _persistence_setCacheKey(final CacheKey cacheKey) {
		_persistence_cacheKey = cacheKey;
	}

	public Object _persistence_new(final PersistenceObject to) {
		return new AffinityGroup(to);
	}

	public AffinityGroup(final PersistenceObject original) {
	}

	/**
	 * Reads the fields directly, with no fetch check. Names are compared with ==, so only the same
	 * String instance as the literal matches (for example the interned "name"), and any other name
	 * returns null.
	 */
	public Object _persistence_get(final String attribute) {
		if (attribute == "name")
			return name;
		if (attribute == "id")
			return id;
		return null;
	}

	/**
	 * Writes the fields directly, with no fetch check and no change event. The value is cast to
	 * the field's type, so a wrong type throws ClassCastException, and an unknown name is ignored.
	 */
	public void _persistence_set(final String attribute, final Object value) {
		if (attribute == "name") {
			name = (String) value;
			return;
		}
		if (attribute == "id") {
			id = (Integer) value;
			return;
		}
	}

	/**
	 * Null until EclipseLink attaches one. While it is null, setters write without reporting
	 * anything.
	 */
	protected transient PropertyChangeListener _persistence_listener;

	public String _persistence_get_name() {
		this._persistence_checkFetched("name");
		return name;
	}

	/**
	 * The order matters. The fetch check runs first, so an unloaded name is handled before its old
	 * value is read. Then the listener sees old and new values, and only after that is the field
	 * overwritten.
	 */
	public void _persistence_set_name(final String name) {
		this._persistence_checkFetchedForSet("name");
		this._persistence_propertyChange("name", this.name, name);
		this.name = name;
	}

	public Integer _persistence_get_id() {
		this._persistence_checkFetched("id");
		return id;
	}

	public void _persistence_set_id(final Integer id) {
		this._persistence_checkFetchedForSet("id");
		this._persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	/**
	 * INTERNAL: All entities use a PropertyChangeListener for fine-grain notification back to the weaved entity.
	 */
	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	/**
	 * INTERNAL: All entities use a PropertyChangeListener for fine-grain notification back to the weaved entity.
	 */
	public void _persistence_setPropertyChangeListener(final PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	/**
	 * INTERNAL: All entities use a PropertyChangeListener for fine-grain notification back to the weaved entity.
	 */
	public void _persistence_propertyChange(final String attribute, final Object oldValue, final Object newValue) {
		// No event is sent without a listener, or when old and new are the same reference (both
		// null included). Two equal but distinct Strings still produce one event.
		if (_persistence_listener != null) {
			if (oldValue != newValue) {
				_persistence_listener.propertyChange(new PropertyChangeEvent(this, attribute, oldValue, newValue));
			}
		}
	}

	/**
	 * Transient, and cleared on clone, so a copy starts detached from any session.
	 */
	protected transient Session _persistence_session;

	/**
	 * INTERNAL: All entities have an EclipseLink Session.
	 */
	public Session _persistence_getSession() {
		return _persistence_session;
	}

	/**
	 * INTERNAL: All entities have an EclipseLink Session.
	 */
	public void _persistence_setSession(final Session session) {
		_persistence_session = session;
	}

	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	/**
	 * All entities have an EclipseLink FetchGroup.
	 */
	public FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}

	/**
	 * All entities have an EclipseLink FetchGroup.
	 */
	public void _persistence_setFetchGroup(final FetchGroup fetchGroup) {
		_persistence_fetchGroup = fetchGroup;
	}

	/**
	 * Only stored and returned here. Nothing else in this class reads it.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;

	/**
	 * Flag telling whether the FetchGroup should be refreshed.
	 */
	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}

	/**
	 * Flag telling whether the FetchGroup should be refreshed.
	 */
	public void _persistence_setShouldRefreshFetchGroup(final boolean shouldRefreshFetchGroup) {
		_persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}

	public void _persistence_resetFetchGroup() {
		// empty method body
	}

	/**
	 * A null fetch group means the whole object is loaded, so every attribute counts as fetched.
	 */
	public boolean _persistence_isAttributeFetched(final String attribute) {
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	public void _persistence_checkFetched(final String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	/**
	 * Same test as the read check, but unfetched attributes go to the set-specific
	 * EntityManagerImpl handler.
	 */
	public void _persistence_checkFetchedForSet(final String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
		}
	}

	/**
	 * Raw List that EclipseLink fills. It is transient and kept across _persistence_post_clone.
	 */
	protected transient List _persistence_relationshipInfo;

	/**
	 * Return the any direct relationship info for the object.
	 */
	public List _persistence_getRelationships() {
		return _persistence_relationshipInfo;
	}

	/**
	 * Direct relationship info can be cached in a collection on the object.
	 */
	public void _persistence_setRelationships(final List relationshipInfo) {
		_persistence_relationshipInfo = relationshipInfo;
	}

	/**
	 * REST link for this instance. It is transient and kept across _persistence_post_clone.
	 */
	protected transient Link _persistence_href;
	
	public Link _persistence_getHref() {
		return _persistence_href;
	}

	public void _persistence_setHref(Link href) {
		_persistence_href = href;
	}

	/**
	 * Throws any Throwable without declaring it. The cast to T is unchecked, and at the call site
	 * T becomes a RuntimeException, so checked exceptions pass through as well. The
	 * RuntimeException return type lets callers write throw rethrow(e), so the catch block ends in
	 * a throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}
}
