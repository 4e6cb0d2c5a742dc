package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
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
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroupTracker;

/**
 * Exposed through the data service as the "Events" set, with deletion disabled there.
 */
@Entity
@Table(name = "Events")
@DataService(entitySetName = "Events", entityName = "Event", deletable = false)
public class Event extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	/**
	 * Keep this value fixed so serialized Events stay readable across builds.
	 */
	private static final long serialVersionUID = -6252177679900175218L;

	public Event() {
	}

	/**
	 * With allocationSize 1, every insert draws exactly one value from SEQ_EVENTS_ID, and no block
	 * of ids is reserved in advance.
	 */
	@Id
	@GeneratedValue(generator = "Events")
	@SequenceGenerator(name = "Events", sequenceName = "SEQ_EVENTS_ID", allocationSize = 1)
	@DataServiceColumn(name = "ID")
	private Integer id;

	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "Timestamp")
	private Date timestamp;

	@Column(length = 100)
	@DataServiceColumn(name = "Source")
	private String source;

	@DataServiceColumn(name = "SourceID")
	private Integer sourceId;

	@Column(length = 250)
	@DataServiceColumn(name = "Category")
	private String category;

	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;

	/**
	 * Loaded lazily through _persistence_user_vh; read and write it only through the accessors so
	 * field and holder stay in step.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "User_Id")
	@DataServiceColumn(name = "User")
	private User user;

	/**
	 * Must be set before the first insert and unique across all rows. The column is not updatable,
	 * so later changes to transId are never written.
	 */
	@Column(unique = true, nullable = false, updatable = false)
	@DataServiceColumn(name = "TransactionID")
	private Integer transId;

	@Column(length = 100)
	@DataServiceColumn(name = "Server")
	private String server;

	/**
	 * The inverse side: EventDetail.event owns the join, so changing this list alone writes no
	 * foreign keys.
	 */
	@OneToMany(mappedBy = "event", fetch = FetchType.LAZY)
	@DataServiceColumn(name = "EventDetails")
	private List<EventDetail> eventDetails;

	/**
	 * All accessors route through the _persistence_ methods so unloaded attributes are fetched and
	 * changes reach the listener. Assigning a field directly skips both.
	 */
	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public Date getTimestamp() {
		return _persistence_get_timestamp();
	}

	public void setTimestamp(Date timestamp) {
		_persistence_set_timestamp(timestamp);
	}

	public String getSource() {
		return _persistence_get_source();
	}

	public void setSource(String source) {
		_persistence_set_source(source);
	}

	public Integer getSourceId() {
		return _persistence_get_sourceId();
	}

	public void setSourceId(Integer sourceId) {
		_persistence_set_sourceId(sourceId);
	}

	public String getCategory() {
		return _persistence_get_category();
	}

	public void setCategory(String category) {
		_persistence_set_category(category);
	}

	public String getDescription() {
		return _persistence_get_description();
	}

	public void setDescription(String description) {
		_persistence_set_description(description);
	}

	public User getUser() {
		return _persistence_get_user();
	}

	public void setUser(User user) {
		_persistence_set_user(user);
	}

	public Integer getTransId() {
		return _persistence_get_transId();
	}

	public void setTransId(Integer transId) {
		_persistence_set_transId(transId);
	}

	public String getServer() {
		return _persistence_get_server();
	}

	public void setServer(String server) {
		_persistence_set_server(server);
	}

	/**
	 * Built from the same fields equals compares, so equal events hash alike. For user only the id
	 * counts, which avoids relying on User's own hashCode. Reading user here may load it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_category() == null) ? 0 : _persistence_get_category().hashCode());
		result = prime * result + ((_persistence_get_description() == null) ? 0 : _persistence_get_description().hashCode());
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_server() == null) ? 0 : _persistence_get_server().hashCode());
		result = prime * result + ((_persistence_get_source() == null) ? 0 : _persistence_get_source().hashCode());
		result = prime * result + ((_persistence_get_sourceId() == null) ? 0 : _persistence_get_sourceId().hashCode());
		result = prime * result + ((_persistence_get_timestamp() == null) ? 0 : _persistence_get_timestamp().hashCode());
		result = prime * result + ((_persistence_get_transId() == null) ? 0 : _persistence_get_transId().hashCode());
		result = prime * result + ((_persistence_get_user() == null || _persistence_get_user().getId() == null) ? 0 : _persistence_get_user().getId().hashCode());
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
		// Exact class match: an instance of a subclass never equals an Event.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Event other = (Event) obj;
		if (_persistence_get_category() == null) {
			if (other._persistence_get_category() != null) {
				return false;
			}
		} else if (!_persistence_get_category().equals(other._persistence_get_category())) {
			return false;
		}
		if (_persistence_get_description() == null) {
			if (other._persistence_get_description() != null) {
				return false;
			}
		} else if (!_persistence_get_description().equals(other._persistence_get_description())) {
			return false;
		}
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null) {
				return false;
			}
		} else if (!_persistence_get_id().equals(other._persistence_get_id())) {
			return false;
		}
		if (_persistence_get_server() == null) {
			if (other._persistence_get_server() != null) {
				return false;
			}
		} else if (!_persistence_get_server().equals(other._persistence_get_server())) {
			return false;
		}
		if (_persistence_get_source() == null) {
			if (other._persistence_get_source() != null) {
				return false;
			}
		} else if (!_persistence_get_source().equals(other._persistence_get_source())) {
			return false;
		}
		if (_persistence_get_sourceId() == null) {
			if (other._persistence_get_sourceId() != null) {
				return false;
			}
		} else if (!_persistence_get_sourceId().equals(other._persistence_get_sourceId())) {
			return false;
		}
		if (_persistence_get_timestamp() == null) {
			if (other._persistence_get_timestamp() != null) {
				return false;
			}
		} else if (!_persistence_get_timestamp().equals(other._persistence_get_timestamp())) {
			return false;
		}
		if (_persistence_get_transId() == null) {
			if (other._persistence_get_transId() != null) {
				return false;
			}
		} else if (!_persistence_get_transId().equals(other._persistence_get_transId())) {
			return false;
		}
		// For user only the ids are compared, matching hashCode.
		if (_persistence_get_user() == null) {
			if (other._persistence_get_user() != null) {
				return false;
			}
		} else if (other._persistence_get_user() == null || _persistence_get_user().getId() == null
				|| !_persistence_get_user().getId().equals(other._persistence_get_user().getId())) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Printing 'user' reads through its holder and may load it; eventDetails is left out.
		return "Event [id=" + _persistence_get_id() + ", timestamp=" + _persistence_get_timestamp() + ", source=" + _persistence_get_source()
				+ ", sourceId=" + _persistence_get_sourceId() + ", category=" + _persistence_get_category() + ", description="
				+ _persistence_get_description() + ", user=" + _persistence_get_user() + ", transId=" + _persistence_get_transId() + ", server="
				+ _persistence_get_server() + "]";
	}

	public List<EventDetail> getEventDetails() {
		return _persistence_get_eventDetails();
	}

	public void setEventDetails(List<EventDetail> eventDetails) {
		_persistence_set_eventDetails(eventDetails);
	}

	/**
	 * Reset object that should not be cloned.
	 */
	public Object _persistence_post_clone() {
		// The copy gets its own 'user' holder, so loading or setting the user on one object does
		// not change the other.
		if (_persistence_user_vh != null) {
			_persistence_user_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface) _persistence_user_vh.clone();
		}
		// The copy drops the listener, fetch group, session and cached key, so it is not tracked
		// as the original and does not report changes on the original's behalf.
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Return a shallow copy of the receiver.
	 */
	public Object _persistence_shallow_clone() {
		// Any failure from clone(), checked or not, is rethrown unchanged without wrapping.
		try {
			return clone();
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * PERSISTENCE: Directly get the id field
	 * 
	 */
	protected transient Object _persistence_primaryKey;

	/**
	 * Returns the cached primary key object set through _persistence_setId, not the 'id' field; it
	 * is null until that is set.
	 */
	public Object _persistence_getId() {
		return _persistence_primaryKey;
	}

	/**
	 * PERSISTENCE: Directly set the id field
	 * 
	 */
	public void _persistence_setId(Object id) {
		_persistence_primaryKey = id;
	}

	/**
	 * PERSISTENCE: Transient variable for respective object cacheKey extends {@link CacheKey}
	 * 
	 */
	protected transient CacheKey _persistence_cacheKey;

	public CacheKey _persistence_getCacheKey() {
		return _persistence_cacheKey;
	}

	/**
	 * PERSISTENCE: Set Transient variable for respective object cacheKey extends {@link CacheKey}
	 * 
	 */
	public void _persistence_setCacheKey(CacheKey cacheKey) {
		_persistence_cacheKey = cacheKey;
	}

	/**
	 * PERSISTENCE: Method to be overridden by subclass to return a new instance of the receiver declared by the subclass.
	 * 
	 * @param original
	 *            class
	 * 
	 */
	public Object _persistence_new(PersistenceObject original) {
		// The argument is ignored; this always returns a fresh, untracked Event.
		return new Event();
	}

	/**
	 * PERSISTENCE: Get a particular field value
	 * 
	 */
	public Object _persistence_get(String attributeName) {
		// Names are compared by reference, not with equals, so they must be the same interned
		// constants as these literals. Any other string, including an unknown name, returns null.
		if (attributeName == "sourceId") {
			return sourceId;
		}
		if (attributeName == "server") {
			return server;
		}
		if (attributeName == "eventDetails") {
			return eventDetails;
		}
		if (attributeName == "transId") {
			return transId;
		}
		if (attributeName == "description") {
			return description;
		}
		if (attributeName == "id") {
			return id;
		}
		if (attributeName == "source") {
			return source;
		}
		if (attributeName == "category") {
			return category;
		}
		if (attributeName == "user") {
			return user;
		}
		if (attributeName == "timestamp") {
			return timestamp;
		}
		return null;
	}

	/**
	 * PERSISTENCE: Set a particular field value
	 * 
	 */
	public void _persistence_set(String attributeName, Object value) {
		// Casts are unchecked against the name: a value of the wrong type throws
		// ClassCastException. An unknown or non-interned name is silently ignored.
		if (attributeName == "sourceId") {
			sourceId = (Integer) value;
			return;
		}
		if (attributeName == "server") {
			server = (String) value;
			return;
		}
		if (attributeName == "eventDetails") {
			eventDetails = (List) value;
			return;
		}
		if (attributeName == "transId") {
			transId = (Integer) value;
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
		if (attributeName == "source") {
			source = (String) value;
			return;
		}
		if (attributeName == "category") {
			category = (String) value;
			return;
		}
		if (attributeName == "user") {
			user = (User) value;
			return;
		}
		if (attributeName == "timestamp") {
			timestamp = (Date) value;
			return;
		}
	}

	/**
	 * PERSISTENCE: Return the value of the 'sourceId' attribute.
	 * 
	 */
	public Integer _persistence_get_sourceId() {
		_persistence_checkFetched("sourceId");
		return sourceId;
	}

	/**
	 * PERSISTENCE: Set the value of the 'sourceId' attribute.
	 * 
	 */
	public void _persistence_set_sourceId(Integer sourceId) {
		_persistence_checkFetchedForSet("sourceId");
		_persistence_propertyChange("sourceId", this.sourceId, sourceId);
		this.sourceId = sourceId;
	}

	/**
	 * PERSISTENCE: Return the value of the 'server' attribute.
	 * 
	 */
	public String _persistence_get_server() {
		_persistence_checkFetched("server");
		return server;
	}

	/**
	 * PERSISTENCE: Set the value of the 'server' attribute.
	 * 
	 */
	public void _persistence_set_server(String server) {
		_persistence_checkFetchedForSet("server");
		_persistence_propertyChange("server", this.server, server);
		this.server = server;
	}

	/**
	 * PERSISTENCE: Return the value of the 'eventDetails' attribute.
	 * 
	 */
	public List _persistence_get_eventDetails() {
		_persistence_checkFetched("eventDetails");
		return eventDetails;
	}

	/**
	 * PERSISTENCE: Set the value of the 'eventDetails' attribute.
	 * 
	 */
	public void _persistence_set_eventDetails(List eventDetails) {
		_persistence_checkFetchedForSet("eventDetails");
		_persistence_propertyChange("eventDetails", this.eventDetails, eventDetails);
		this.eventDetails = eventDetails;
	}

	/**
	 * PERSISTENCE: Return the value of the 'transId' attribute.
	 * 
	 */
	public Integer _persistence_get_transId() {
		_persistence_checkFetched("transId");
		return transId;
	}

	/**
	 * PERSISTENCE: Set the value of the 'transId' attribute.
	 * 
	 */
	public void _persistence_set_transId(Integer transId) {
		_persistence_checkFetchedForSet("transId");
		_persistence_propertyChange("transId", this.transId, transId);
		this.transId = transId;
	}

	/**
	 * PERSISTENCE: Return the value of the 'description' attribute.
	 * 
	 */
	public String _persistence_get_description() {
		_persistence_checkFetched("description");
		return description;
	}

	/**
	 * PERSISTENCE: Set the value of the 'description' attribute.
	 * 
	 */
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

	/**
	 * PERSISTENCE: Return the value of the 'source' attribute.
	 * 
	 */
	public String _persistence_get_source() {
		_persistence_checkFetched("source");
		return source;
	}

	/**
	 * PERSISTENCE: Set the value of the 'source' attribute.
	 * 
	 */
	public void _persistence_set_source(String source) {
		_persistence_checkFetchedForSet("source");
		_persistence_propertyChange("source", this.source, source);
		this.source = source;
	}

	/**
	 * PERSISTENCE: Return the value of the 'category' attribute.
	 * 
	 */
	public String _persistence_get_category() {
		_persistence_checkFetched("category");
		return category;
	}

	/**
	 * PERSISTENCE: Set the value of the 'category' attribute.
	 * 
	 */
	public void _persistence_set_category(String category) {
		_persistence_checkFetchedForSet("category");
		_persistence_propertyChange("category", this.category, category);
		this.category = category;
	}

	/**
	 * PERSISTENCE: The shared ValueHolder for mapping: 'user'.
	 */
	@Transient
	@XmlTransient
	protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_user_vh;

	/**
	 * PERSISTENCE: Initialize 'user' value holder.
	 */
	protected void _persistence_initialize_user_vh() {
		// A newly created holder wraps whatever the field holds now and is flagged as new, so the
		// first call that returns the holder syncs it with the field.
		if (_persistence_user_vh == null) {
			_persistence_user_vh = new org.eclipse.persistence.indirection.ValueHolder(user);
			_persistence_user_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * PERSISTENCE: Return the 'user' ValueHolder
	 */
	public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_user_vh() {
		_persistence_initialize_user_vh();
		if (_persistence_user_vh.isCoordinatedWithProperty() || _persistence_user_vh.isNewlyWeavedValueHolder()) {
			User toReturn = _persistence_get_user();
			if (toReturn != _persistence_user_vh.getValue()) {
				_persistence_set_user(toReturn);
			}
		}
		return _persistence_user_vh;
	}

	/**
	 * PERSISTENCE: Set the 'user' ValueHolder.
	 */
	public void _persistence_set_user_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface user_vh) {
		this._persistence_user_vh = user_vh;
		// An uninstantiated holder clears the field, so the next read goes through the holder
		// instead of returning an old reference.
		if (user_vh.isInstantiated()) {
			User vhUser = _persistence_get_user();
			Object newUser = user_vh.getValue();
			if (vhUser != newUser) {
				_persistence_set_user((User) newUser);
			}
		} else {
			this.user = null;
		}
	}

	/**
	 * PERSISTENCE: Return the value of the 'user' attribute.
	 * 
	 */
	public User _persistence_get_user() {
		_persistence_checkFetched("user");
		_persistence_initialize_user_vh();
		// The holder is the authority for 'user': every read overwrites the field with the held
		// value. This may load the related row if the holder is not yet instantiated.
		user = (User) _persistence_user_vh.getValue();
		return user;
	}

	/**
	 * PERSISTENCE: Set the value of the 'user' attribute.
	 * 
	 */
	public void _persistence_set_user(User user) {
		_persistence_checkFetchedForSet("user");
		_persistence_initialize_user_vh();
		// The field is refreshed from the holder first, so the change event carries the value the
		// holder really held as the old value, not a stale field value.
		this.user = (User) _persistence_user_vh.getValue();
		_persistence_propertyChange("user", this.user, user);
		this.user = user;
		// The holder is kept in step with the field; later reads take their value from the holder,
		// not from the field.
		_persistence_user_vh.setValue(user);
	}

	/**
	 * PERSISTENCE: Return the value of the 'timestamp' attribute.
	 * 
	 */
	public Date _persistence_get_timestamp() {
		_persistence_checkFetched("timestamp");
		return timestamp;
	}

	/**
	 * PERSISTENCE: Set the value of the 'timestamp' attribute.
	 * 
	 */
	public void _persistence_set_timestamp(Date timestamp) {
		_persistence_checkFetchedForSet("timestamp");
		_persistence_propertyChange("timestamp", this.timestamp, timestamp);
		this.timestamp = timestamp;
	}

	/**
	 * PERSISTENCE: The listener notified of attribute changes.
	 * 
	 */
	protected transient java.beans.PropertyChangeListener _persistence_listener;

	/**
	 * PERSISTENCE: Return the property change listener.
	 * 
	 */
	public java.beans.PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	/**
	 * PERSISTENCE: Set the property change listener.
	 * 
	 */
	public void _persistence_setPropertyChangeListener(java.beans.PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	/**
	 * PERSISTENCE: Notify registered property change listeners that a property has changed.
	 * 
	 */
	public void _persistence_propertyChange(String propertyName, Object oldValue, Object newValue) {
		// Changes are reported only while a listener is attached. Values are compared by
		// reference: setting the same instance reports nothing, while an equal but distinct
		// instance is still reported.
		if (_persistence_listener != null) {
			if (oldValue != newValue) {
				_persistence_listener.propertyChange(new java.beans.PropertyChangeEvent(this, propertyName, oldValue, newValue));
			}
		}
	}

	/**
	 * PERSISTENCE: The session that reads and writes this object.
	 * 
	 */
	protected transient org.eclipse.persistence.sessions.Session _persistence_session;

	/**
	 * PERSISTENCE: Returns the session that reads and writes this object.
	 * 
	 */
	public org.eclipse.persistence.sessions.Session _persistence_getSession() {
		return _persistence_session;
	}

	/**
	 * PERSISTENCE: Sets the session that reads and writes this object.
	 * 
	 */
	public void _persistence_setSession(org.eclipse.persistence.sessions.Session session) {
		_persistence_session = session;
	}

	/**
	 * PERSISTENCE: The FetchGroup associated with the object.
	 * 
	 */
	@Transient
	@XmlTransient
	protected org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;

	/**
	 * PERSISTENCE: Returns the FetchGroup associated with the object.
	 * 
	 */
	public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}

	/**
	 * PERSISTENCE: Sets the FetchGroup associated with the object.
	 * 
	 */
	public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup fetchGroup) {
		_persistence_fetchGroup = fetchGroup;
	}

	/**
	 * PERSISTENCE: Determine if the object should refresh on the next fetch.
	 * 
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;

	/**
	 * PERSISTENCE: Returns the flag that indicates that on the next fetch the Object should be refreshed.
	 * 
	 */
	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}

	/**
	 * PERSISTENCE: Sets the flag that indicates that on the next fetch the Object should be refreshed.
	 * 
	 */
	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
		_persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}

	/**
	 * PERSISTENCE: Reset the fetch group; does nothing here.
	 * 
	 */
	public void _persistence_resetFetchGroup() {
	}

	/**
	 * PERSISTENCE: Determine if an attribute has been fetched yet.
	 * 
	 */
	public boolean _persistence_isAttributeFetched(String attributeName) {
		// A null fetch group means every attribute is treated as loaded, so no lazy fetch is ever
		// triggered.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attributeName);
	}

	/**
	 * PERSISTENCE: Call processUnfetchedAttribute if attribute not fetched.
	 * 
	 */
	public void _persistence_checkFetched(String attributeName) {
		// Loads the attribute before it is read when the current fetch group left it out.
		if (!_persistence_isAttributeFetched(attributeName)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
		}
	}

	/**
	 * PERSISTENCE: Call processUnfetchedAttributeForSet if attribute not fetched.
	 * 
	 */
	public void _persistence_checkFetchedForSet(String attributeName) {
		// Handles an attribute the fetch group left out before it is overwritten.
		if (!_persistence_isAttributeFetched(attributeName)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attributeName);
		}
	}

	/**
	 * PERSISTENCE: Populate the construction of a relationship property to another entity. Store the actual entities on this property so that they
	 * may be reconstructed later.
	 * 
	 */
	protected transient java.util.List _persistence_relationshipInfo;

	public java.util.List _persistence_getRelationships() {
		return _persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(java.util.List list) {
		_persistence_relationshipInfo = list;
	}

	/**
	 * PERSISTENCE: Hold the link to this entity's data endpoint.
	 * 
	 */
	protected transient org.eclipse.persistence.internal.jpa.rs.metadata.model.Link _persistence_href;

	public org.eclipse.persistence.internal.jpa.rs.metadata.model.Link _persistence_getHref() {
		return _persistence_href;
	}

	public void _persistence_setHref(org.eclipse.persistence.internal.jpa.rs.metadata.model.Link link) {
		_persistence_href = link;
	}

	/**
	 * Rethrows the given throwable unchanged, without declaring checked exceptions.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, so a checked throwable escapes without being
		// declared. The method never returns normally; the RuntimeException return type only lets
		// callers write "throw sneakyThrow(x)".
		throw (T) thrown;
	}
}
