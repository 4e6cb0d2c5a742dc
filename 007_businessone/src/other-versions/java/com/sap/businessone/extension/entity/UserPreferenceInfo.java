/*
 * Maps a row of table ARI1 that records, for one user code and one add-on id, an add-on type
 * letter and an enable flag that defaults to Y. The pair userCode plus addOnId forms the key,
 * whose shape is given by the nested AddOnAssignmentId class named in @IdClass. Public accessors
 * go through _persistence_ accessors, which check the fetch group before reads and writes and
 * report changes to a PropertyChangeListener. equals, hashCode and toString all read through those
 * same checked getters. The remaining members carry EclipseLink's per-instance key, cache,
 * session, fetch-group and relationship state.
 */
package com.sap.businessone.extension.entity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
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
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

@Entity
@Table(name = "ARI1")
@IdClass(UserPreferenceInfo.AddOnAssignmentId.class)
public class UserPreferenceInfo implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
		PersistenceWeavedRest {

	/**
	 * User Code
	 */
	@Id
	@Column(name = "User_Code", length = 8)
	private String userCode;

	/**
	 * Addon id
	 */
	@Id
	@Column(name = "AddOnID")
	private Integer addOnId;

	/**
	 * Addon type
	 */
	@Column(name = "AddOnType", length = 1, nullable = false)
	private String addOnType;

	/**
	 * Enable Flag
	 */
	@Column(name = "EnableFlag", length = 1)
	private String enableFlag;

	static final long serialVersionUID = -8416107034124257454L;

	/**
	 * Sets only the enable flag default; addOnType stays null, and because its column is declared
	 * non-nullable it must be set before the row is written.
	 */
	public UserPreferenceInfo() {
		super();
		this.enableFlag = "Y";
	}
	
	/**
	 * Builds a row for one user and add-on with type D and flag Y; the fields are written
	 * directly, with no fetch checks or change events.
	 */
	public UserPreferenceInfo(String userCode, Integer addOnId) {
		super();
		this.enableFlag = "Y";
		this.userCode = userCode;
		this.addOnId = addOnId;
		this.addOnType = "D";
	}

	/**
	 * Each public accessor delegates to its _persistence_ counterpart, so reads pass the fetch
	 * check and writes notify the listener.
	 */
	public String getUserCode() {
		return _persistence_get_userCode();
	}

	public void setUserCode(String userCode) {
		_persistence_set_userCode(userCode);
	}

	public Integer getAddOnId() {
		return _persistence_get_addOnId();
	}

	public void setAddOnId(Integer addOnId) {
		_persistence_set_addOnId(addOnId);
	}

	public String getAddOnType() {
		return _persistence_get_addOnType();
	}

	public void setAddOnType(String addOnType) {
		_persistence_set_addOnType(addOnType);
	}

	public String getEnableFlag() {
		return _persistence_get_enableFlag();
	}

	public void setEnableFlag(String enableFlag) {
		_persistence_set_enableFlag(enableFlag);
	}

	@Override
	public int hashCode() {
		// Combines all four values, not only the key, using the usual 31 multiplier, with a null
		// value counting as 0; each getter call goes through the fetch check.
		final int prime = 31;
		int result = 1;
		result = prime * result + (_persistence_get_userCode() == null ? 0 : _persistence_get_userCode().hashCode());
		result = prime * result + (_persistence_get_addOnId() == null ? 0 : _persistence_get_addOnId().hashCode());
		result = prime * result + (_persistence_get_addOnType() == null ? 0 : _persistence_get_addOnType().hashCode());
		result = prime * result + (_persistence_get_enableFlag() == null ? 0 : _persistence_get_enableFlag().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Two instances are equal only when they are of exactly the same class and all four values
		// match, key and non-key alike, with a null field matching only a null field. The other
		// side is read through its public getters, so its fetch check runs too.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserPreferenceInfo addOnAssi = (UserPreferenceInfo) obj;

		if (_persistence_get_userCode() == null) {
			if (addOnAssi.getUserCode() != null)
				return false;
		} else if (!_persistence_get_userCode().equals(addOnAssi.getUserCode()))
			return false;
		if (_persistence_get_addOnId() == null) {
			if (addOnAssi.getAddOnId() != null)
				return false;
		} else if (!_persistence_get_addOnId().equals(addOnAssi.getAddOnId()))
			return false;
		if (_persistence_get_addOnType() == null) {
			if (addOnAssi.getAddOnType() != null)
				return false;
		} else if (!_persistence_get_addOnType().equals(addOnAssi.getAddOnType()))
			return false;
		if (_persistence_get_enableFlag() == null) {
			if (addOnAssi.getEnableFlag() != null)
				return false;
		} else if (!_persistence_get_enableFlag().equals(addOnAssi.getEnableFlag()))
			return false;

		return true;
	}

	@Override
	public String toString() {
		// Reads through the checked getters, so printing an entity runs the fetch check for each
		// attribute.
		return "ARI1 [userCode=" + _persistence_get_userCode() + ",addOnId=" + _persistence_get_addOnId()
				+ ",addOnType=" + _persistence_get_addOnType() + ",enableFlage=" + _persistence_get_enableFlag() + "]";
	}
	
	/**
	 * Builds a key object from the given user code and add-on id; the key's fields are
	 * package-private and have no setters, so this factory gives code outside the package a way to
	 * fill one.
	 */
	public static AddOnAssignmentId createAddOnAssignmentId(String userCode, Integer addOnId){
		AddOnAssignmentId id = new AddOnAssignmentId();
		id.userCode = userCode;
		id.addOnId = addOnId;
		return id;
	}

	/**
	 * Composite key type; two keys are equal when both the user code and the add-on id match.
	 */
	@Embeddable
	public static class AddOnAssignmentId {

		String userCode;
		Integer addOnId;

		@Override
		public int hashCode() {
			// Worked example: userCode null and addOnId 5 give 31*1+0 = 31, then 31*31+5 = 966.
			final int prime = 31;
			int result = 1;
			result = prime * result + (userCode == null ? 0 : userCode.hashCode());
			result = prime * result + (addOnId == null ? 0 : addOnId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			AddOnAssignmentId assid = (AddOnAssignmentId) obj;

			// Each part matches when the references are identical, which covers both being null,
			// or when equals agrees; a null on only one side fails.
			return (userCode == assid.userCode || (userCode != null && userCode.equals(assid.userCode)))
					&& (addOnId == assid.addOnId || (addOnId != null && addOnId
							.equals(assid.addOnId)));
		
		}

		public String getUserCode() {
			return userCode;
		}

		public Integer getAddOnId() {
			return addOnId;
		}

	}

	/**
	 * PUBLIC: Return the primary key.
	 */
	public Object _persistence_getId() {
		// EclipseLink's key object, held apart from the two @Id fields and cleared by
		// _persistence_post_clone.
		return this._persistence_primaryKey;
	}

	/**
	 * PUBLIC: Set the primary key.
	 */
	public void _persistence_setId(Object id) {
		this._persistence_primaryKey = id;
	}

	protected transient CacheKey _persistence_cacheKey;

	/**
	 * PUBLIC: Return the cache key.
	 */
	public CacheKey _persistence_getCacheKey() {
		return this._persistence_cacheKey;
	}

	/**
	 * PUBLIC: Set the cache key.
	 */
	public void _persistence_setCacheKey(CacheKey cacheKey) {
		this._persistence_cacheKey = cacheKey;
	}

	protected transient Object _persistence_primaryKey;

	/**
	 * PUBLIC: Clear the listener, fetch group, session and primary key of the
	 * clone.
	 */
	public Object _persistence_post_clone() {
		// Drops the copy's listener, fetch group, session and key object so that it shares no
		// tracking state with the original; column values stay.
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}

	/**
	 * Shallow clone.
	 */
	public Object _persistence_shallow_clone() {
		try {
			// Field-by-field copy; since the class is Cloneable the catch is never reached, but
			// the checked exception must still be handled.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * PUBLIC: Create a new instance.
	 */
	public Object _persistence_new(final PersistenceObject parent) {
		return new UserPreferenceInfo(parent);
	}

	/**
	 * Constructor used by _persistence_new; it sets no defaults, so enableFlag starts null here,
	 * unlike in the other two constructors.
	 */
	public UserPreferenceInfo(final PersistenceObject parent) {
		super();
	}

	/**
	 * Return the value of the named attribute.
	 */
	public Object _persistence_get(final String attribute) {
		// Raw read with no fetch check; names are compared by reference, so an interned name such
		// as a literal is needed, and an unknown name yields null.
		if (attribute == "addOnId") {
			return this.addOnId;
		}

		if (attribute == "addOnType") {
			return this.addOnType;
		}

		if (attribute == "enableFlag") {
			return this.enableFlag;
		}

		if (attribute == "userCode") {
			return this.userCode;
		}

		return null;
	}

	/**
	 * Set the value of the named attribute.
	 */
	public void _persistence_set(final String attribute, final Object value) {
		// Raw write with no fetch check or event; the cast throws ClassCastException on a wrong
		// type, and an unknown name is ignored.
		if (attribute == "addOnId") {
			this.addOnId = (java.lang.Integer) value;
			return;
		}

		if (attribute == "addOnType") {
			this.addOnType = (java.lang.String) value;
			return;
		}

		if (attribute == "enableFlag") {
			this.enableFlag = (java.lang.String) value;
			return;
		}

		if (attribute == "userCode") {
			this.userCode = (java.lang.String) value;
		}
	}

	/**
	 * PUBLIC: Return the property attribute.
	 */
	public java.lang.Integer _persistence_get_addOnId() {
		this._persistence_checkFetched("addOnId");
		return this.addOnId;
	}

	/**
	 * PUBLIC: Set the property attribute.
	 */
	public void _persistence_set_addOnId(final java.lang.Integer addOnId) {
		// Fetch check first, then the event carrying the still-current old value, then the store;
		// swapping the last two steps would report the new value as the old one.
		this._persistence_checkFetchedForSet("addOnId");
		_persistence_propertyChange("addOnId", this.addOnId, addOnId);
		this.addOnId = addOnId;
	}

	/**
	 * PUBLIC: Return the property attribute.
	 */
	public java.lang.String _persistence_get_addOnType() {
		this._persistence_checkFetched("addOnType");
		return this.addOnType;
	}

	/**
	 * PUBLIC: Set the property attribute.
	 */
	public void _persistence_set_addOnType(final java.lang.String addOnType) {
		this._persistence_checkFetchedForSet("addOnType");
		_persistence_propertyChange("addOnType", this.addOnType, addOnType);
		this.addOnType = addOnType;
	}

	/**
	 * PUBLIC: Return the property attribute.
	 */
	public java.lang.String _persistence_get_enableFlag() {
		this._persistence_checkFetched("enableFlag");
		return this.enableFlag;
	}

	/**
	 * PUBLIC: Set the property attribute.
	 */
	public void _persistence_set_enableFlag(final java.lang.String enableFlag) {
		this._persistence_checkFetchedForSet("enableFlag");
		_persistence_propertyChange("enableFlag", this.enableFlag, enableFlag);
		this.enableFlag = enableFlag;
	}

	/**
	 * PUBLIC: Return the property attribute.
	 */
	public java.lang.String _persistence_get_userCode() {
		this._persistence_checkFetched("userCode");
		return this.userCode;
	}

	/**
	 * PUBLIC: Set the property attribute.
	 */
	public void _persistence_set_userCode(final java.lang.String userCode) {
		this._persistence_checkFetchedForSet("userCode");
		_persistence_propertyChange("userCode", this.userCode, userCode);
		this.userCode = userCode;
	}

	/**
	 * Transient, used by change tracking.
	 */
	protected transient PropertyChangeListener _persistence_listener;

	/**
	 * Used by change tracking.
	 */
	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return this._persistence_listener;
	}

	/**
	 * Used by change tracking.
	 */
	public void _persistence_setPropertyChangeListener(final PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	/**
	 * Used by change tracking.
	 */
	public void _persistence_propertyChange(final String attribute, final Object oldValue, final Object newValue) {
		// Compares by reference: no event when both values are null or the same object, but an
		// equal yet distinct value still sends one.
		if (this._persistence_listener != null && oldValue != newValue) {
			this._persistence_listener.propertyChange(new PropertyChangeEvent(this,
					attribute, oldValue, newValue));
		}
	}

	public Session _persistence_getSession() {
		return this._persistence_session;
	}

	public void _persistence_setSession(final Session session) {
		this._persistence_session = session;
	}

	protected transient Session _persistence_session;

	public FetchGroup _persistence_getFetchGroup() {
		return this._persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(final FetchGroup fetchGroup) {
		this._persistence_fetchGroup = fetchGroup;
	}

	public boolean _persistence_shouldRefreshFetchGroup() {
		return this._persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(final boolean shouldRefresh) {
		this._persistence_shouldRefreshFetchGroup = shouldRefresh;
	}

	/**
	 * Excluded from the column mapping and from JAXB output.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	protected transient boolean _persistence_shouldRefreshFetchGroup;

	public void _persistence_resetFetchGroup() {
	}

	public boolean _persistence_isAttributeFetched(final String attribute) {
		// No fetch group means the entity is fully loaded, so each attribute counts as fetched.
		return this._persistence_fetchGroup == null
				|| this._persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	public void _persistence_checkFetched(final String attribute) {
		if (!this._persistence_isAttributeFetched(attribute)) {
			// Passes this entity and the attribute name to EclipseLink's EntityManagerImpl to
			// handle the unloaded attribute; the ForSet variant below does the same before writes.
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	public void _persistence_checkFetchedForSet(final String attribute) {
		if (!this._persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
		}
	}

	public List _persistence_getRelationships() {
		return this._persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(final List relationshipInfo) {
		this._persistence_relationshipInfo = relationshipInfo;
	}

	protected transient List _persistence_relationshipInfo;
}
