/*
 * Maps one row of the quoted SEVT table to a JPA entity with twelve column fields, reached through
 * public getters and setters. Each public accessor calls a matching _persistence_ accessor. That
 * accessor first checks whether the attribute is in the current fetch group and hands unfetched
 * ones to EclipseLink's EntityManagerImpl. On writes it also reports the old and new value to a
 * registered PropertyChangeListener before storing. The name-keyed _persistence_get and
 * _persistence_set read and write the fields directly, without fetch checks or change events. The
 * remaining members hold per-instance persistence state (primary key object, cache key, listener,
 * fetch group, session, relationships, link) and support shallow cloning and creating blank
 * instances.
 */
package com.sap.businessone.sbo.entity.commondb;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroupTracker;

/**
 * The persistent class for the "SEVT" database table.
 * 
 */
@Entity
@Table(name = "\"SEVT\"")
public class ServerEvent implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
		PersistenceWeavedRest {

	static final long serialVersionUID = 491839942995891950L;

	/**
	 * Primary key taken from the database sequence SEVT_S through the generator named SEVT_ID;
	 * with allocationSize 1 the provider draws one sequence value per new entity rather than
	 * reserving a block of ids.
	 */
	@Id
	@GeneratedValue(generator="SEVT_ID")
	@SequenceGenerator(name="SEVT_ID", sequenceName="SEVT_S", allocationSize=1)
	@Column(name = "\"SequenceID\"")
	private Integer id;

	/**
	 * Every column name is wrapped in escaped double quotes, so the SQL uses quoted identifiers
	 * and the database matches each name with its exact case.
	 */
	@Column(name = "\"SourceDB\"")
	private String sourceDB;	

	/**
	 * Held as text rather than a date type, so this entity does no parsing or validation of the
	 * value.
	 */
	@Column(name = "\"Timestamp\"")
	private String timestamp;

	@Column(name = "\"Status\"")
	private String status;

	@Column(name = "\"Retry\"")
	private Integer retry;

	@Column(name = "\"ObjectType\"")
	private String objectType;

	@Column(name = "\"TransType\"")
	private String transType;

	/**
	 * The column is FieldsInKe while the Java attribute is fieldsInKey; the string keys used by
	 * _persistence_get, _persistence_set and the fetch checks are always the Java attribute names.
	 */
	@Column(name = "\"FieldsInKe\"")
	private Integer fieldsInKey;

	@Column(name = "\"FieldNames\"")
	private String fieldNames;

	@Column(name = "\"FieldValue\"")
	private String fieldValue;

	@Column(name = "\"UserID\"")
	private String userID;

	@Column(name = "\"USER_CODE\"")
	private String userCode;

	/**
	 * No-argument constructor for JPA; every column field starts null and all persistence state
	 * starts null or false.
	 */
	public ServerEvent() {
	}

	/**
	 * Goes through _persistence_get_id instead of the field so an attribute outside the fetch
	 * group is handed to the persistence layer before the value is returned.
	 */
	public Integer getId() {
		return _persistence_get_id();
	}

	/**
	 * Goes through _persistence_set_id, so a registered listener is told of id changes just as for
	 * any other column.
	 */
	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public String getSourceDB() {
		return _persistence_get_sourceDB();
	}

	public void setSourceDB(String sourceDB) {
		_persistence_set_sourceDB(sourceDB);
	}

	public String getTimestamp() {
		return _persistence_get_timestamp();
	}

	public void setTimestamp(String timestamp) {
		_persistence_set_timestamp(timestamp);
	}

	public String getStatus() {
		return _persistence_get_status();
	}

	public void setStatus(String status) {
		_persistence_set_status(status);
	}	

	public Integer getRetry() {
		return _persistence_get_retry();
	}

	public void setRetry(Integer retry) {
		_persistence_set_retry(retry);
	}

	public String getObjectType() {
		return _persistence_get_objectType();
	}

	public void setObjectType(String objectType) {
		_persistence_set_objectType(objectType);
	}	

	public String getTransType() {
		return _persistence_get_transType();
	}

	public void setTransType(String transType) {
		_persistence_set_transType(transType);
	}		

	public Integer getFieldsInKey() {
		return _persistence_get_fieldsInKey();
	}

	public void setFieldsInKey(Integer fieldsInKey) {
		_persistence_set_fieldsInKey(fieldsInKey);
	}	

	public String getFieldNames() {
		return _persistence_get_fieldNames();
	}

	public void setFieldNames(String fieldNames) {
		_persistence_set_fieldNames(fieldNames);
	}	

	public String getFieldValue() {
		return _persistence_get_fieldValue();
	}

	public void setFieldValue(String fieldValue) {
		_persistence_set_fieldValue(fieldValue);
	}	

	public String getUserID() {
		return _persistence_get_userID();
	}

	public void setUserID(String userID) {
		_persistence_set_userID(userID);
	}

	public String getUserCode() {
		return _persistence_get_userCode();
	}

	public void setUserCode(String userCode) {
		_persistence_set_userCode(userCode);
	}


	/**
	 * Folds all twelve column values in a fixed order as result = 31 * result + h, where a null
	 * value gives h = 0. With every field null the result is 31 to the twelfth power, wrapped to
	 * int. Because the values are read through the checked getters, hashing a partly fetched
	 * instance may call EntityManagerImpl for missing attributes. The id is included, so the hash
	 * differs before and after an id is assigned.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_fieldNames() == null) ? 0 : _persistence_get_fieldNames().hashCode());
		result = prime * result + ((_persistence_get_fieldValue() == null) ? 0 : _persistence_get_fieldValue().hashCode());
		result = prime * result + ((_persistence_get_fieldsInKey() == null) ? 0 : _persistence_get_fieldsInKey().hashCode());
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_objectType() == null) ? 0 : _persistence_get_objectType().hashCode());
		result = prime * result + ((_persistence_get_retry() == null) ? 0 : _persistence_get_retry().hashCode());
		result = prime * result + ((_persistence_get_sourceDB() == null) ? 0 : _persistence_get_sourceDB().hashCode());
		result = prime * result + ((_persistence_get_status() == null) ? 0 : _persistence_get_status().hashCode());
		result = prime * result + ((_persistence_get_timestamp() == null) ? 0 : _persistence_get_timestamp().hashCode());
		result = prime * result + ((_persistence_get_transType() == null) ? 0 : _persistence_get_transType().hashCode());
		result = prime * result + ((_persistence_get_userCode() == null) ? 0 : _persistence_get_userCode().hashCode());
		result = prime * result + ((_persistence_get_userID() == null) ? 0 : _persistence_get_userID().hashCode());
		return result;
	}

	/**
	 * Compares the same twelve attributes as hashCode, in the same order, which keeps equal
	 * objects with equal hashes. It returns false at the first difference, and two nulls count as
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
		{
			return true;
		}			
		if (obj == null)
		{
			return false;
		}			
		// Uses exact class identity rather than instanceof, so an instance of any subclass is
		// never equal to a plain ServerEvent.
		if (getClass() != obj.getClass())
		{
			return false;
		}			
		// Reads the other object's values through its checked getters too, so a comparison may
		// also trigger unfetched-attribute handling on the argument.
		ServerEvent other = (ServerEvent) obj;
		if (_persistence_get_fieldNames() == null) {
			if (other._persistence_get_fieldNames() != null)
			{
				return false;
			}				
		} else if (!_persistence_get_fieldNames().equals(other._persistence_get_fieldNames()))
		{
			return false;
		}			
		if (_persistence_get_fieldValue() == null) {
			if (other._persistence_get_fieldValue() != null)
			{
				return false;
			}				
		} else if (!_persistence_get_fieldValue().equals(other._persistence_get_fieldValue()))
		{
			return false;
		}			
		if (_persistence_get_fieldsInKey() == null) {
			if (other._persistence_get_fieldsInKey() != null)
			{
				return false;
			}				
		} else if (!_persistence_get_fieldsInKey().equals(other._persistence_get_fieldsInKey()))
		{
			return false;
		}			
		// The id takes part, so rows with the same data but different ids are unequal, while a
		// not-yet-saved instance with null id only equals another with null id and matching
		// fields.
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null)
			{
				return false;
			}				
		} else if (!_persistence_get_id().equals(other._persistence_get_id()))
		{
			return false;
		}			
		if (_persistence_get_objectType() == null) {
			if (other._persistence_get_objectType() != null)
			{
				return false;
			}				
		} else if (!_persistence_get_objectType().equals(other._persistence_get_objectType()))
		{
			return false;
		}			
		if (_persistence_get_retry() == null) {
			if (other._persistence_get_retry() != null)
			{
				return false;
			}				
		} else if (!_persistence_get_retry().equals(other._persistence_get_retry()))
		{
			return false;
		}			
		if (_persistence_get_sourceDB() == null) {
			if (other._persistence_get_sourceDB() != null)
			{
				return false;
			}				
		} else if (!_persistence_get_sourceDB().equals(other._persistence_get_sourceDB()))
		{
			return false;
		}			
		if (_persistence_get_status() == null) {
			if (other._persistence_get_status() != null)
			{
				return false;
			}				
		} else if (!_persistence_get_status().equals(other._persistence_get_status()))
		{
			return false;
		}			
		if (_persistence_get_timestamp() == null) {
			if (other._persistence_get_timestamp() != null)
			{
				return false;
			}				
		} else if (!_persistence_get_timestamp().equals(other._persistence_get_timestamp()))
		{
			return false;
		}			
		if (_persistence_get_transType() == null) {
			if (other._persistence_get_transType() != null)
			{
				return false;
			}				
		} else if (!_persistence_get_transType().equals(other._persistence_get_transType()))
		{
			return false;
		}			
		if (_persistence_get_userCode() == null) {
			if (other._persistence_get_userCode() != null)
			{
				return false;
			}				
		} else if (!_persistence_get_userCode().equals(other._persistence_get_userCode()))
		{
			return false;
		}			
		if (_persistence_get_userID() == null) {
			if (other._persistence_get_userID() != null)
			{
				return false;
			}				
		} else if (!_persistence_get_userID().equals(other._persistence_get_userID()))
		{
			return false;
		}			
		return true;
	}

    /**
     * Clears the listener, fetch group, session and primary-key object on the copy and returns it.
     * Without this a clone would report changes to the original's listener and carry its session.
     * The cache key, relationship list and link are left as copied.
     */
    public java.lang.Object _persistence_post_clone()
    {
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }
    /**
     * Object.clone copies every field by reference, which works because the class implements
     * Cloneable. Anything thrown is passed to rethrowUnchecked instead of being wrapped.
     */
    public java.lang.Object _persistence_shallow_clone()
    {
        try
        {
            return super.clone();
        }
        catch(java.lang.Throwable exception)
        {
            throw rethrowUnchecked(exception);
        }
    }
    /**
     * The cast to T is unchecked and erased, so the original Throwable is thrown unchanged even
     * when it is checked. The RuntimeException return type exists only so callers can write throw
     * before the call.
     */
    private static <T extends java.lang.Throwable> RuntimeException rethrowUnchecked(java.lang.Throwable t) throws T{
        throw (T)t;
    }
    /**
     * Returns the cached primary-key object set through _persistence_setId, which is kept apart
     * from the id column field; setId does not touch it.
     */
    public java.lang.Object _persistence_getId()
    {
        return _persistence_primaryKey;
    }
    public void _persistence_setId(java.lang.Object _persistence_primaryKey)
    {
        this._persistence_primaryKey = _persistence_primaryKey;
    }
    /**
     * Holds the cache key handed in by the persistence layer; this class only stores and returns
     * it.
     */
    public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey()
    {
        return this._persistence_cacheKey;
    }
    public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey)
    {
        this._persistence_cacheKey = _persistence_cacheKey;
    }
    /**
     * Creates a blank instance through the constructor below; the argument is not used, so every
     * field of the result is null.
     */
    public java.lang.Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject obj) {
        return new ServerEvent(obj);
    }
    /**
     * Ignores its parameter and sets nothing, unlike copying the argument's values.
     */
    public ServerEvent(org.eclipse.persistence.internal.descriptors.PersistenceObject obj) {
    }
    /**
     * Matches the attribute name with ==, so only a String identical to one of these interned
     * literals is found; an equal but separately built String falls through. Reads the raw field
     * without fetch checks and returns null for an unknown name, which cannot be told apart from a
     * null value.
     */
    public java.lang.Object _persistence_get(java.lang.String id) {
        if (id == "fieldsInKey") {
            return this.fieldsInKey;
        }
        if (id == "transType") {
            return this.transType;
        }
        if (id == "fieldNames") {
            return this.fieldNames;
        }
        if (id == "id") {
            return this.id;
        }
        if (id == "fieldValue") {
            return this.fieldValue;
        }
        if (id == "userID") {
            return this.userID;
        }
        if (id == "retry") {
            return this.retry;
        }
        if (id == "userCode") {
            return this.userCode;
        }
        if (id == "sourceDB") {
            return this.sourceDB;
        }
        if (id == "timestamp") {
            return this.timestamp;
        }
        if (id == "status") {
            return this.status;
        }
        if (id == "objectType") {
            return this.objectType;
        }
        return null;
    }
    /**
     * Assigns the raw field without fetch checks or change events. The cast throws
     * ClassCastException if value has the wrong type, for example a String for retry. An unknown
     * name, or one not identical to a literal here, is silently ignored.
     */
    public void _persistence_set(java.lang.String id, java.lang.Object value) {
        if (id == "fieldsInKey") {
            this.fieldsInKey = (java.lang.Integer)value;
            return;
        }
        if (id == "transType") {
            this.transType = (java.lang.String)value;
            return;
        }
        if (id == "fieldNames") {
            this.fieldNames = (java.lang.String)value;
            return;
        }
        if (id == "id") {
            this.id = (java.lang.Integer)value;
            return;
        }
        if (id == "fieldValue") {
            this.fieldValue = (java.lang.String)value;
            return;
        }
        if (id == "userID") {
            this.userID = (java.lang.String)value;
            return;
        }
        if (id == "retry") {
            this.retry = (java.lang.Integer)value;
            return;
        }
        if (id == "userCode") {
            this.userCode = (java.lang.String)value;
            return;
        }
        if (id == "sourceDB") {
            this.sourceDB = (java.lang.String)value;
            return;
        }
        if (id == "timestamp") {
            this.timestamp = (java.lang.String)value;
            return;
        }
        if (id == "status") {
            this.status = (java.lang.String)value;
            return;
        }
        if (id == "objectType") {
            this.objectType = (java.lang.String)value;
            return;
        }
    }
    /**
     * The fetch check runs before the read so a missing attribute is handled first; the same
     * pattern repeats for every column getter below.
     */
    public java.lang.Integer _persistence_get_fieldsInKey() {
        this._persistence_checkFetched("fieldsInKey");
        return this.fieldsInKey;
    }
    /**
     * The order matters in every column setter. The fetch check comes first, the listener is then
     * told while the field still holds the old value, and only afterwards is the new value stored;
     * assigning first would make the event carry the new value twice.
     */
    public void _persistence_set_fieldsInKey(java.lang.Integer fieldsInKey) {
        this._persistence_checkFetchedForSet("fieldsInKey");
        _persistence_propertyChange("fieldsInKey", this.fieldsInKey, fieldsInKey);
        this.fieldsInKey = fieldsInKey;
    }
    public java.lang.String _persistence_get_transType() {
        this._persistence_checkFetched("transType");
        return this.transType;
    }
    public void _persistence_set_transType(java.lang.String transType) {
        this._persistence_checkFetchedForSet("transType");
        _persistence_propertyChange("transType", this.transType, transType);
        this.transType = transType;
    }
    public java.lang.String _persistence_get_fieldNames() {
        this._persistence_checkFetched("fieldNames");
        return this.fieldNames;
    }
    public void _persistence_set_fieldNames(java.lang.String fieldNames) {
        this._persistence_checkFetchedForSet("fieldNames");
        _persistence_propertyChange("fieldNames", this.fieldNames, fieldNames);
        this.fieldNames = fieldNames;
    }
    public java.lang.Integer _persistence_get_id() {
        this._persistence_checkFetched("id");
        return this.id;
    }
    public void _persistence_set_id(java.lang.Integer id) {
        this._persistence_checkFetchedForSet("id");
        _persistence_propertyChange("id", this.id, id);
        this.id = id;
    }
    public java.lang.String _persistence_get_fieldValue() {
        this._persistence_checkFetched("fieldValue");
        return this.fieldValue;
    }
    public void _persistence_set_fieldValue(java.lang.String fieldValue) {
        this._persistence_checkFetchedForSet("fieldValue");
        _persistence_propertyChange("fieldValue", this.fieldValue, fieldValue);
        this.fieldValue = fieldValue;
    }
    public java.lang.String _persistence_get_userID() {
        this._persistence_checkFetched("userID");
        return this.userID;
    }
    public void _persistence_set_userID(java.lang.String userID) {
        this._persistence_checkFetchedForSet("userID");
        _persistence_propertyChange("userID", this.userID, userID);
        this.userID = userID;
    }
    public java.lang.Integer _persistence_get_retry() {
        this._persistence_checkFetched("retry");
        return this.retry;
    }
    public void _persistence_set_retry(java.lang.Integer retry) {
        this._persistence_checkFetchedForSet("retry");
        _persistence_propertyChange("retry", this.retry, retry);
        this.retry = retry;
    }
    public java.lang.String _persistence_get_userCode() {
        this._persistence_checkFetched("userCode");
        return this.userCode;
    }
    public void _persistence_set_userCode(java.lang.String userCode) {
        this._persistence_checkFetchedForSet("userCode");
        _persistence_propertyChange("userCode", this.userCode, userCode);
        this.userCode = userCode;
    }
    public java.lang.String _persistence_get_sourceDB() {
        this._persistence_checkFetched("sourceDB");
        return this.sourceDB;
    }
    public void _persistence_set_sourceDB(java.lang.String sourceDB) {
        this._persistence_checkFetchedForSet("sourceDB");
        _persistence_propertyChange("sourceDB", this.sourceDB, sourceDB);
        this.sourceDB = sourceDB;
    }
    public java.lang.String _persistence_get_timestamp() {
        this._persistence_checkFetched("timestamp");
        return this.timestamp;
    }
    public void _persistence_set_timestamp(java.lang.String timestamp) {
        this._persistence_checkFetchedForSet("timestamp");
        _persistence_propertyChange("timestamp", this.timestamp, timestamp);
        this.timestamp = timestamp;
    }
    public java.lang.String _persistence_get_status() {
        this._persistence_checkFetched("status");
        return this.status;
    }
    public void _persistence_set_status(java.lang.String status) {
        this._persistence_checkFetchedForSet("status");
        _persistence_propertyChange("status", this.status, status);
        this.status = status;
    }
    public java.lang.String _persistence_get_objectType() {
        this._persistence_checkFetched("objectType");
        return this.objectType;
    }
    public void _persistence_set_objectType(java.lang.String objectType) {
        this._persistence_checkFetchedForSet("objectType");
        _persistence_propertyChange("objectType", this.objectType, objectType);
        this.objectType = objectType;
    }
    /**
     * Returns whatever listener was last set, or null when none is registered, in which case
     * setters fire no events.
     */
    public java.beans.PropertyChangeListener _persistence_getPropertyChangeListener() {
        return this._persistence_listener;
    }
    public void _persistence_setPropertyChangeListener(java.beans.PropertyChangeListener Listener) {
        this._persistence_listener = Listener;
    }
    /**
     * Compares values by reference, not equals. Passing the exact same String instance fires
     * nothing, while two distinct Integer objects both holding 5 still produce an event. A null
     * listener suppresses all events.
     */
    public void _persistence_propertyChange(java.lang.String property, java.lang.Object oldValue, java.lang.Object newValue) {
        if (this._persistence_listener != null && oldValue != newValue){
            this._persistence_listener.propertyChange(new java.beans.PropertyChangeEvent(this, property, oldValue, newValue));
        }
    }
    /**
     * The session is only stored here; post_clone clears it on copies.
     */
    public org.eclipse.persistence.sessions.Session _persistence_getSession() {
        return this._persistence_session;
    }
    public void _persistence_setSession(org.eclipse.persistence.sessions.Session _persistence_session) {
        this._persistence_session = _persistence_session;
    }
    /**
     * A null fetch group means every attribute counts as fetched.
     */
    public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
        return this._persistence_fetchGroup;
    }
    public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup) {
        this._persistence_fetchGroup = _persistence_fetchGroup;
    }
    /**
     * Only stores and returns this flag; nothing in this class reads it to refresh anything.
     */
    public boolean _persistence_shouldRefreshFetchGroup() {
        return this._persistence_shouldRefreshFetchGroup;
    }
    public void _persistence_setShouldRefreshFetchGroup(boolean 
        shouldRefreshFetchGroup) {
        this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }
    /**
     * Intentionally empty body: resetting leaves the fetch group field unchanged.
     */
    public void _persistence_resetFetchGroup() {
    }
    /**
     * True when there is no fetch group or when the group lists the attribute. For example, with a
     * group holding only id and status, asking for retry gives false.
     */
    public boolean _persistence_isAttributeFetched(java.lang.String attribute) {
        return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attribute);
    }
    /**
     * Called by every column getter; for an attribute outside the fetch group it passes this
     * instance and the attribute name to EntityManagerImpl.processUnfetchedAttribute.
     */
    public void _persistence_checkFetched(java.lang.String attribute){
        if (!_persistence_isAttributeFetched(attribute)){
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttribute( (org.eclipse.persistence.queries.FetchGroupTracker)this, attribute);
        }
    }
    /**
     * Write-side twin of the check above, used by every column setter and routed to
     * processUnfetchedAttributeForSet instead.
     */
    public void _persistence_checkFetchedForSet(java.lang.String attribute){
        if (!_persistence_isAttributeFetched(attribute)){
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttributeForSet( (org.eclipse.persistence.queries.FetchGroupTracker)this, attribute);
        }
    }
    /**
     * The relationship list is stored and returned as the same reference, with no copy made.
     */
    public java.util.List _persistence_getRelationships() {
        return this._persistence_relationshipInfo;
    }
    public void _persistence_setRelationships(java.util.List relationshipInfo) {
        this._persistence_relationshipInfo = relationshipInfo;
    }

    /**
     * Transient, so Java serialization skips this link; post_clone does not clear it.
     */
    protected transient Link _persistence_href;

    public Link _persistence_getHref() {
        return _persistence_href;
    }

    public void _persistence_setHref(Link link) {
        _persistence_href = link;
    }
    
    // member variables
    protected transient java.lang.Object _persistence_primaryKey;
    /**
     * The cache key, listener, session, relationship list and primary-key object are all
     * transient, so none of them survive Java serialization.
     */
    protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
    protected transient java.beans.PropertyChangeListener _persistence_listener;
    @javax.persistence.Transient 
    @javax.xml.bind.annotation.XmlTransient 
    protected org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;
    /**
     * Starts false and changes only through _persistence_setShouldRefreshFetchGroup.
     */
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    protected transient org.eclipse.persistence.sessions.Session _persistence_session;
    protected transient java.util.List _persistence_relationshipInfo;

}
