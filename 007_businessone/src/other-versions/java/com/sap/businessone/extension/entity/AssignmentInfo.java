/*
 * Maps one row of table OARI, keyed by the AddOnID column, to an object holding a one-letter
 * startup group, a status flag, an event order and a shared folder path. Every public getter and
 * setter goes through a _persistence_get_ or _persistence_set_ accessor. That accessor first asks
 * the fetch group whether the attribute is loaded, and on writes it reports the old and new value
 * to the registered PropertyChangeListener before storing. getStartupMode and setStartupMode
 * translate between the stored letters and readable mode names. The remaining members hold
 * EclipseLink's per-instance state: key object, cache key, session, fetch group, listener and
 * relationship list.
 */
package com.sap.businessone.extension.entity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;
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

/**
 * Implements Cloneable so that _persistence_shallow_clone can call Object.clone without it
 * throwing.
 */
@Entity
@Table(name = "OARI")
public class AssignmentInfo implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
		PersistenceWeavedRest {

	/**
	 * Mapped primary key column; EclipseLink's own key object is held apart from it in
	 * _persistence_primaryKey.
	 */
	@Id
	@Column(name = "AddOnID")
	private Integer id;
	/**
	 * One-letter startup group; M, A, D and C are the letters the startup-mode methods understand,
	 * and any other stored value reads back as Manual.
	 */
	@Column(name = "EGroup")
	private String group;

	@Column(name = "AStatus")
	private String status;

	@Column(name = "EventOrder")
	private Integer eventOrder;

	@Column(name = "SHFolder")
	private String sharedFolder;

	static final long serialVersionUID = 6979897829479328224L;

	/**
	 * Defaults a new row to group M (Manual) and status Y; these are plain field writes, so no
	 * change event is raised.
	 */
	public AssignmentInfo() {
		this.group = "M";
		this.status = "Y";
	}

	/**
	 * Like every public accessor below, delegates to the matching _persistence_ accessor so that
	 * the fetch check and change notification apply.
	 */
	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public Integer getEventOrder() {
		return _persistence_get_eventOrder();
	}

	public void setEventOrder(Integer eventOrder) {
		_persistence_set_eventOrder(eventOrder);
	}

	public String getSharedFolder() {
		return _persistence_get_sharedFolder();
	}

	public void setSharedFolder(String sharedFolder) {
		_persistence_set_sharedFolder(sharedFolder);
	}

	public String getGroup() {
		return _persistence_get_group();
	}

	public void setGroup(String group) {
		_persistence_set_group(group);
	}

	public String getStatus() {
		return _persistence_get_status();
	}

	public void setStatus(String status) {
		_persistence_set_status(status);
	}

	/**
	 * Maps the stored letter to a name, e.g. A gives Automatic and C gives Mandatory;
	 * StringUtils.equals is null-safe, so a null or unrecognised group falls through to Manual,
	 * the same result as M.
	 */
	public String getStartupMode() {
		if(StringUtils.equals(_persistence_get_group(), "M"))
			return "Manual";
		else if(StringUtils.equals(_persistence_get_group(), "A"))
			return "Automatic";
		else if(StringUtils.equals(_persistence_get_group(), "D"))
			return "Disabled";
		else if(StringUtils.equals(_persistence_get_group(), "C"))
			return "Mandatory";
			
		return "Manual";
	}
	
	/**
	 * Reverse of getStartupMode, e.g. Disabled stores D; matching is case-sensitive, and null or
	 * an unknown name leaves the group unchanged. Each write goes through _persistence_set_group,
	 * so listeners see it.
	 */
	public void setStartupMode(String mode) {
		if("Manual".equals(mode)){
			_persistence_set_group("M");
		}else	if("Automatic".equals(mode)){
			_persistence_set_group("A");
		}else	if("Disabled".equals(mode)){
			_persistence_set_group("D");
		}else	if("Mandatory".equals(mode)){
			_persistence_set_group("C");
		}
	}

	/**
	 * Overload of setStatus(String) that stores Y for true and N for false, with the same fetch
	 * check and change event.
	 */
	public void setStatus(boolean isEnabled) {
		_persistence_set_status(isEnabled ? "Y" : "N");

	}

	/**
	 * PUBLIC: Return the primary key.
	 */
	public Object _persistence_getId() {
		// Returns EclipseLink's key object, which is separate from the mapped id field and is
		// cleared by _persistence_post_clone.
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
		// Clears the tracking state that a copy from _persistence_shallow_clone would otherwise
		// share with the original: listener, fetch group, session and key object. Mapped column
		// values are kept.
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
			// Copies every field, mapped and tracking alike; because the class is Cloneable this
			// exception cannot occur, but as a checked exception it must be handled, so it is
			// wrapped as unchecked.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * PUBLIC: Create a new instance.
	 */
	public Object _persistence_new(final PersistenceObject parent) {
		return new AssignmentInfo(parent);
	}

	/**
	 * Constructor used by _persistence_new; unlike the no-arg constructor it sets no defaults, so
	 * group and status start null.
	 */
	public AssignmentInfo(final PersistenceObject parent) {
		super();
	}

	/**
	 * Return the value of the named attribute.
	 */
	public Object _persistence_get(final String attribute) {
		// Raw read by attribute name that skips the fetch check. The == tests compare references,
		// so only an interned name such as a string literal matches, and any other name returns
		// null.
		if (attribute == "sharedFolder") {
			return this.sharedFolder;
		}

		if (attribute == "id") {
			return this.id;
		}

		if (attribute == "eventOrder") {
			return this.eventOrder;
		}

		if (attribute == "group") {
			return this.group;
		}

		if (attribute == "status") {
			return this.status;
		}

		return null;
	}

	/**
	 * Set the value of the named attribute.
	 */
	public void _persistence_set(final String attribute, final Object value) {
		// Raw write with no fetch check and no change event; the value is cast to the field's
		// type, so a wrong type throws ClassCastException, and an unknown name is ignored.
		if (attribute == "sharedFolder") {
			this.sharedFolder = (java.lang.String) value;
			return;
		}

		if (attribute == "id") {
			this.id = (java.lang.Integer) value;
			return;
		}

		if (attribute == "eventOrder") {
			this.eventOrder = (java.lang.Integer) value;
			return;
		}

		if (attribute == "group") {
			this.group = (java.lang.String) value;
			return;
		}

		if (attribute == "status") {
			this.status = (java.lang.String) value;
		}
	}

	/**
	 * PUBLIC: Return the property attribute.
	 */
	public java.lang.String _persistence_get_sharedFolder() {
		this._persistence_checkFetched("sharedFolder");
		return this.sharedFolder;
	}

	/**
	 * PUBLIC: Set the property attribute.
	 */
	public void _persistence_set_sharedFolder(final java.lang.String sharedFolder) {
		// Order matters: the fetch check runs first, the event then reports the field's current
		// value as the old one, and only afterwards is the field overwritten.
		this._persistence_checkFetchedForSet("sharedFolder");
		_persistence_propertyChange("sharedFolder", this.sharedFolder, sharedFolder);
		this.sharedFolder = sharedFolder;
	}

	/**
	 * PUBLIC: Return the property attribute.
	 */
	public java.lang.Integer _persistence_get_id() {
		this._persistence_checkFetched("id");
		return this.id;
	}

	/**
	 * PUBLIC: Set the property attribute.
	 */
	public void _persistence_set_id(final java.lang.Integer id) {
		this._persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	/**
	 * PUBLIC: Return the property attribute.
	 */
	public java.lang.Integer _persistence_get_eventOrder() {
		this._persistence_checkFetched("eventOrder");
		return this.eventOrder;
	}

	/**
	 * PUBLIC: Set the property attribute.
	 */
	public void _persistence_set_eventOrder(final java.lang.Integer eventOrder) {
		this._persistence_checkFetchedForSet("eventOrder");
		_persistence_propertyChange("eventOrder", this.eventOrder, eventOrder);
		this.eventOrder = eventOrder;
	}

	/**
	 * PUBLIC: Return the property attribute.
	 */
	public java.lang.String _persistence_get_group() {
		this._persistence_checkFetched("group");
		return this.group;
	}

	/**
	 * PUBLIC: Set the property attribute.
	 */
	public void _persistence_set_group(final java.lang.String group) {
		// Reached from both setGroup and setStartupMode, so both paths raise the same event.
		this._persistence_checkFetchedForSet("group");
		_persistence_propertyChange("group", this.group, group);
		this.group = group;
	}

	/**
	 * PUBLIC: Return the property attribute.
	 */
	public java.lang.String _persistence_get_status() {
		this._persistence_checkFetched("status");
		return this.status;
	}

	/**
	 * PUBLIC: Set the property attribute.
	 */
	public void _persistence_set_status(final java.lang.String status) {
		this._persistence_checkFetchedForSet("status");
		_persistence_propertyChange("status", this.status, status);
		this.status = status;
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
		// Fires only when a listener is registered and the two values are different references.
		// Both null or the same instance sends nothing, while an equal but distinct String still
		// sends an event.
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

	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	protected transient boolean _persistence_shouldRefreshFetchGroup;

	public void _persistence_resetFetchGroup() {
	}

	public boolean _persistence_isAttributeFetched(final String attribute) {
		// A null fetch group means the whole object is loaded, so every attribute counts as
		// fetched.
		return this._persistence_fetchGroup == null
				|| this._persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	public void _persistence_checkFetched(final String attribute) {
		if (!this._persistence_isAttributeFetched(attribute)) {
			// Hands this entity and the attribute name to EclipseLink's EntityManagerImpl to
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
