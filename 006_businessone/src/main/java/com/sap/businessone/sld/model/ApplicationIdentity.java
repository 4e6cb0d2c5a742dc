/*
 * JPA entity for the ApplicationIdentities table, exposed over OData as the ApplicationIdentifiers
 * set. It records a named application with a unique token, a status and a description. Every
 * public getter and setter, and also toString, equals and hashCode, goes through the
 * _persistence_get_/_persistence_set_ accessors. Each read first checks with the fetch group that
 * the attribute is loaded, and each write reports old and new values to any attached change
 * listener before storing. The remaining _persistence_ members carry per-instance EclipseLink
 * state: session, cache key, primary key, fetch group, relationship info and REST link.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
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
@Table(name = "ApplicationIdentities")
@DataService(entitySetName = "ApplicationIdentifiers", entityName = "ApplicationIdentifier")
public class ApplicationIdentity extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker,
		PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	private static final long serialVersionUID = -2193492238818395078L;

	/**
	 * Ids come from the SEQ_APPLICATIONIDENTITIES_ID sequence with an allocation size of 1, so
	 * each insert draws exactly one sequence value instead of reserving a block in memory.
	 */
	@Id
	@GeneratedValue(generator="ApplicationIdentities")
	@SequenceGenerator(
		name = "ApplicationIdentities", 
		sequenceName = "SEQ_APPLICATIONIDENTITIES_ID",
		allocationSize = 1)
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Up to 100 characters. The field initializer makes every new instance start as "Active" until
	 * a status is set.
	 */
	@Column(length=100)
	@DataServiceColumn(name = "Status")
	private String status = "Active";

	/**
	 * Required and unique, up to 250 characters. OData clients see this field under the column
	 * name Identifier, not token.
	 */
	@Basic(optional=false)
	@Column(unique=true, length=250)
	@DataServiceColumn(name = "Identifier")
	private String token;

	/**
	 * Required and unique, at most 20 characters, so no two rows can share a name.
	 */
	@Basic(optional=false)
	@Column(unique=true, length=20)
	@DataServiceColumn(name = "Name")
	private String name;

	/**
	 * Optional, up to 250 characters.
	 */
	@Column(length=250)
	@DataServiceColumn(name = "Description")
	private String description;

	public Integer getId() {
		return this._persistence_get_id();
	}

	public void setId(final Integer id) {
		this._persistence_set_id(id);
	}

	public String getToken() {
		return this._persistence_get_token();
	}

	public void setToken(final String token) {
		this._persistence_set_token(token);
	}

	public String getName() {
		return this._persistence_get_name();
	}

	public void setName(final String name) {
		this._persistence_set_name(name);
	}

	public String getDescription() {
		return this._persistence_get_description();
	}

	public void setDescription(final String description) {
		this._persistence_set_description(description);
	}

	public String getStatus() {
		return this._persistence_get_status();
	}

	public void setStatus(final String status) {
		this._persistence_set_status(status);
	}

	/**
	 * Reads every field through the fetch-checked getters, so an unfetched attribute goes through
	 * EclipseLink's unfetched-attribute handling just to be printed. A null field prints as
	 * "null".
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ApplicationIdentity [id=");
		builder.append(this._persistence_get_id());
		builder.append(", status=");
		builder.append(this._persistence_get_status());
		builder.append(", token=");
		builder.append(this._persistence_get_token());
		builder.append(", name=");
		builder.append(this._persistence_get_name());
		builder.append(", description=");
		builder.append(this._persistence_get_description());
		builder.append("]");
		return builder.toString();
	}

	/**
	 * True only for the same runtime class with equal description, id, name, status and token,
	 * compared in that order. Two nulls count as equal. An instance of a subclass is never equal
	 * to an instance of this class. Each field is read through the fetch check.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		final ApplicationIdentity other = (ApplicationIdentity) obj;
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
		if (_persistence_get_name() == null) {
			if (other._persistence_get_name() != null)
				return false;
		} else if (!_persistence_get_name().equals(other._persistence_get_name()))
			return false;
		if (_persistence_get_status() == null) {
			if (other._persistence_get_status() != null)
				return false;
		} else if (!_persistence_get_status().equals(other._persistence_get_status()))
			return false;
		if (_persistence_get_token() == null) {
			if (other._persistence_get_token() != null)
				return false;
		} else if (!_persistence_get_token().equals(other._persistence_get_token()))
			return false;
		return true;
	}

	/**
	 * Hashes the same five fields as equals in the same order, so equal objects get equal hashes,
	 * and a null field adds 0. With every field null the value runs 1, 31, 961, 29791, 923521 and
	 * ends at 28629151.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (_persistence_get_description() == null ? 0 : _persistence_get_description().hashCode());
		result = prime * result + (_persistence_get_id() == null ? 0 : _persistence_get_id().hashCode());
		result = prime * result + (_persistence_get_name() == null ? 0 : _persistence_get_name().hashCode());
		result = prime * result + (_persistence_get_status() == null ? 0 : _persistence_get_status().hashCode());
		result = prime * result + (_persistence_get_token() == null ? 0 : _persistence_get_token().hashCode());
		return result;
	}

	/**
	 * Nulls the listener, fetch group, session and primary key on a copy, so the copy neither
	 * reports changes to the original's listener nor stays bound to its session. The cache key,
	 * relationships, href and refresh flag are left as they were.
	 */
	public Object _persistence_post_clone() {
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}
	
	/**
	 * Copies through super.clone(). Whatever it throws, checked or unchecked, is passed through
	 * rethrow unchanged.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (final Throwable e) {
			throw rethrow(e);
		}
	}
	
	/**
	 * Transient, so it is left out of Java serialization. _persistence_post_clone resets it.
	 */
	protected transient Object _persistence_primaryKey;
	
	/**
	 * INTERNAL: Return the id value.
	 */
	public Object _persistence_getId() {
		return this._persistence_primaryKey;
	}

	/**
	 * INTERNAL: Set the id value.
	 */
	public void _persistence_setId(final Object id) {
			this._persistence_primaryKey = id;
	}
	
	/**
	 * Set and read by EclipseLink. Unlike the primary key, it is kept when a copy goes through
	 * _persistence_post_clone.
	 */
	protected transient CacheKey _persistence_cacheKey;
	
	/**
	 * Return the cached primary key for the object.
	 */
	public CacheKey _persistence_getCacheKey() {
		return this._persistence_cacheKey;
	}

	/**
	 * Set the cached primary key for the object.
	 */
	public void _persistence_setCacheKey(final CacheKey cacheKey) {
		this._persistence_cacheKey = cacheKey;
	}
	
	public Object _persistence_new(final PersistenceObject to) {
		return new ApplicationIdentity();
	}
	
	/**
	 * Reads the raw fields with no fetch check. Names are compared with ==, so a match needs the
	 * same String instance as the literal (for example the interned "status"). Any other name,
	 * including an equal but separately built String, returns null.
	 */
	public Object _persistence_get(final String attribute) {
		if (attribute == "name")
			return this.name;
		if (attribute == "description")
			return this.description;
		if (attribute == "id")
			return this.id;
		if (attribute == "status")
			return this.status;
		if (attribute == "token")
			return this.token;
		return null;
	}

	/**
	 * Writes the raw fields with no fetch check and no change event. Values are cast to the
	 * field's type, so a wrong type throws ClassCastException. An unknown name, or one that is not
	 * the same String instance, changes nothing.
	 */
	public void _persistence_set(final String attribute, final Object value) {
		if (attribute == "name") {
			this.name = (String) value;
			return;
		}
		if (attribute == "description") {
			this.description = (String) value;
			return;
		}
		if (attribute == "id") {
			this.id = (Integer) value;
			return;
		}
		if (attribute == "status") {
			this.status = (String) value;
			return;
		}
		if (attribute == "token") {
			this.token = (String) value;
			return;
		}
	}

	/**
	 * Null until EclipseLink attaches one. While it is null, setters store the value without
	 * reporting anything.
	 */
	protected transient PropertyChangeListener _persistence_listener;

	public String _persistence_get_name() {
		this._persistence_checkFetched("name");
		return this.name;
	}

	/**
	 * The fetch check runs before the old value is read and reported. Only after the listener has
	 * seen both values is the field overwritten, so the event always carries the value that was
	 * replaced.
	 */
	public void _persistence_set_name(final String name) {
		this._persistence_checkFetchedForSet("name");
		this._persistence_propertyChange("name", this.name, name);
		this.name = name;
	}

	public String _persistence_get_description() {
		this._persistence_checkFetched("description");
		return this.description;
	}

	public void _persistence_set_description(final String description) {
		this._persistence_checkFetchedForSet("description");
		this._persistence_propertyChange("description", this.description, description);
		this.description = description;
	}

	public Integer _persistence_get_id() {
		this._persistence_checkFetched("id");
		return this.id;
	}

	public void _persistence_set_id(final Integer id) {
		this._persistence_checkFetchedForSet("id");
		this._persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	public String _persistence_get_status() {
		this._persistence_checkFetched("status");
		return this.status;
	}

	public void _persistence_set_status(final String status) {
		this._persistence_checkFetchedForSet("status");
		this._persistence_propertyChange("status", this.status, status);
		this.status = status;
	}

	public String _persistence_get_token() {
		this._persistence_checkFetched("token");
		return this.token;
	}

	public void _persistence_set_token(final String token) {
		this._persistence_checkFetchedForSet("token");
		this._persistence_propertyChange("token", this.token, token);
		this.token = token;
	}

	/**
	 * INTERNAL: All entities use a PropertyChangeListener for fine-grain notification back to the weaved entity.
	 */
	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return this._persistence_listener;
	}

	/**
	 * INTERNAL: All entities use a PropertyChangeListener for fine-grain notification back to the weaved entity.
	 */
	public void _persistence_setPropertyChangeListener(final PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	/**
	 * INTERNAL: All entities use a PropertyChangeListener for fine-grain notification back to the weaved entity.
	 */
	public void _persistence_propertyChange(final String attribute, final Object oldValue, final Object newValue) {
		// No event is sent without a listener, or when old and new are the same reference (both
		// null included). Equal but distinct Strings still produce one event.
		if (this._persistence_listener != null) {
			if (oldValue != newValue) {
				this._persistence_listener.propertyChange(new PropertyChangeEvent(this, attribute, oldValue, newValue));
			}
		}
	}
	
	/**
	 * Transient, and cleared on clone, so a copy starts with no session.
	 */
	protected transient Session _persistence_session;

	/**
	 * INTERNAL: All entities have an EclipseLink Session.
	 */
	public Session _persistence_getSession() {
		return this._persistence_session;
	}

	/**
	 * INTERNAL: All entities have an EclipseLink Session.
	 */
	public void _persistence_setSession(final Session session) {
		this._persistence_session = session;
	}
	
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	
	/**
	 * All entities have an EclipseLink FetchGroup.
	 */
	public FetchGroup _persistence_getFetchGroup() {
		return this._persistence_fetchGroup;
	}

	/**
	 * All entities have an EclipseLink FetchGroup.
	 */
	public void _persistence_setFetchGroup(final FetchGroup fetchGroup) {
		this._persistence_fetchGroup = fetchGroup;
	}

	/**
	 * Only stored and returned here. This class never reads it itself.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;

	/**
	 * Flag telling whether the FetchGroup should be refreshed.
	 */
	public boolean _persistence_shouldRefreshFetchGroup() {
		return this._persistence_shouldRefreshFetchGroup;
	}

	/**
	 * Flag telling whether the FetchGroup should be refreshed.
	 */
	public void _persistence_setShouldRefreshFetchGroup(final boolean shouldRefreshFetchGroup) {
		this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}
	
	public void _persistence_resetFetchGroup() {
	}

	/**
	 * A null fetch group means the whole object is loaded, so every attribute counts as fetched.
	 */
	public boolean _persistence_isAttributeFetched(final String attribute) {
		return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	/**
	 * Called by every getter before it reads a field. An attribute outside the fetch group is
	 * passed to EntityManagerImpl for handling first.
	 */
	public void _persistence_checkFetched(final String attribute) {
		if (!this._persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	/**
	 * Called by every setter before the change event. Unfetched attributes go to the set-specific
	 * handler, so the old value is handled before it is reported.
	 */
	public void _persistence_checkFetchedForSet(final String attribute) {
		if (!this._persistence_isAttributeFetched(attribute)) {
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
		return this._persistence_relationshipInfo;
	}

	/**
	 * Direct relationship info can be cached in a collection on the object.
	 */
	public void _persistence_setRelationships(final List relationshipInfo) {
		this._persistence_relationshipInfo = relationshipInfo;
	}
	
	/**
	 * REST link for this instance. It is transient and kept across _persistence_post_clone.
	 */
	protected transient Link _persistence_href;
	
	public Link _persistence_getHref() {
		return this._persistence_href;
	}

	public void _persistence_setHref(Link href) {
		this._persistence_href = href;
	}
	
	/**
	 * Throws any Throwable without declaring it. The unchecked cast to T, with T taken as a
	 * RuntimeException at the call site, lets checked exceptions pass through too. The
	 * RuntimeException return type lets callers write throw rethrow(e), so the catch block ends in
	 * a throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}
}
