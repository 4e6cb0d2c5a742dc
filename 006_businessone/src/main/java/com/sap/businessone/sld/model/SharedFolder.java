/*
 * Maps one row of the SharedFolders table to a JPA entity that is also published as an OData
 * entity set, holding a folder's URI, status and description plus three monitoring fields. Every
 * public getter and setter goes through a _persistence_get_x or _persistence_set_x pair. The
 * getter first asks the fetch group whether the attribute is loaded. The setter makes the same
 * check, sends a property change event to the EclipseLink listener, and only then assigns the
 * field. The other _persistence_ members hold per-instance state that EclipseLink reads and
 * writes, and give by-name access to the fields.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.model.sharedFolder.BaseSharedFolder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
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
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

@Entity
@Table(name = "SharedFolders")
@DataService(entitySetName = "SharedFolders", entityName = "SharedFolder")
public class SharedFolder extends BaseSharedFolder implements Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = 2997110272025380526L;

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * The unique constraint is only declared here; nothing in this class checks for a duplicate
	 * URI before saving.
	 */
	@Basic(optional = false)
	@Column(unique = true, length = 2000)
	@DataServiceColumn(name = "URI")
	private String uri;

	/**
	 * New instances start as Available through this initializer; a loaded row replaces it through
	 * _persistence_set.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status = "Available";

	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;

	// not part of OData, used to track and maintain service

	@Column(length = 100)
	private String monitoringStatus;

	/**
	 * Stored with both date and time of day, not only the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date monitoringTime;

	@Column(length = 2048)
	private String monitoringMessage;

	// EclipseLink weaving state
	protected transient Object _persistence_primaryKey;
	/**
	 * Set by EclipseLink to this instance's identity-map entry; unlike the primary key,
	 * _persistence_post_clone does not clear it.
	 */
	protected transient CacheKey _persistence_cacheKey;
	/**
	 * When non-null, every setter sends it an event whose new value is not the same reference as
	 * the old one.
	 */
	protected transient PropertyChangeListener _persistence_listener;
	/**
	 * Null means every attribute counts as loaded; when set, reading or writing an attribute it
	 * lacks is first handed to EntityManagerImpl. It is marked transient only for JPA and JAXB,
	 * not with the Java keyword, so unlike the other weaving fields Java serialization still
	 * writes it.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;

	/**
	 * Also used by _persistence_new to make blank instances.
	 */
	public SharedFolder() {
		super();
	}

	@Override
	public Integer getId() {
		// Goes through the fetch-group check, so on a partially loaded instance EntityManagerImpl
		// handles the unloaded id before it is returned.
		return _persistence_get_id();
	}

	@Override
	public void setId(Integer id) {
		// Uses the notifying setter, so a registered listener sees the key change like any other
		// attribute change.
		_persistence_set_id(id);
	}

	public String getUri() {
		return _persistence_get_uri();
	}

	public void setUri(String uri) {
		_persistence_set_uri(uri);
	}

	public String getStatus() {
		return _persistence_get_status();
	}

	public void setStatus(String status) {
		_persistence_set_status(status);
	}

	public String getDescription() {
		return _persistence_get_description();
	}

	public void setDescription(String description) {
		_persistence_set_description(description);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Folds description, id, status and uri in that order with the usual multiply-by-31 step,
		// using 0 for null. The monitoring fields are left out, so folders that differ only in
		// monitoring data hash alike. With all four null the result is 1, 31, 961, 29791 and
		// finally 923521.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_description() == null) ? 0 : _persistence_get_description().hashCode());
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_status() == null) ? 0 : _persistence_get_status().hashCode());
		result = prime * result + ((_persistence_get_uri() == null) ? 0 : _persistence_get_uri().hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact class, so an instance of a subclass never equals a SharedFolder even
		// when its fields match.
		if (getClass() != obj.getClass()) {
			return false;
		}
		SharedFolder other = (SharedFolder) obj;
		// Compares the same four attributes as hashCode, keeping the two consistent, and counts
		// two nulls as equal. Each read goes through the fetch-checked getter.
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
		if (_persistence_get_status() == null) {
			if (other._persistence_get_status() != null) {
				return false;
			}
		} else if (!_persistence_get_status().equals(other._persistence_get_status())) {
			return false;
		}
		if (_persistence_get_uri() == null) {
			if (other._persistence_get_uri() != null) {
				return false;
			}
		} else if (!_persistence_get_uri().equals(other._persistence_get_uri())) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Each of the four values passes the fetch-group check; the monitoring fields are not
		// printed.
		return "SharedFolder [id=" + _persistence_get_id() + ", uRI=" + _persistence_get_uri() + ", status="
				+ _persistence_get_status() + ", description=" + _persistence_get_description() + "]";
	}

	/**
	 * @return the monitoringStatus
	 */
	@Override
	public String getMonitoringStatus() {
		return _persistence_get_monitoringStatus();
	}

	/**
	 * @param monitoringStatus
	 *            the monitoringStatus to set
	 */
	@Override
	public void setMonitoringStatus(String monitoringStatus) {
		_persistence_set_monitoringStatus(monitoringStatus);
	}

	/**
	 * @return the monitoringTime
	 */
	@Override
	public Date getMonitoringTime() {
		return _persistence_get_monitoringTime();
	}

	/**
	 * @param monitoringTime
	 *            the monitoringTime to set
	 */
	@Override
	public void setMonitoringTime(Date monitoringTime) {
		_persistence_set_monitoringTime(monitoringTime);
	}

	/**
	 * @return the monitoringMessage
	 */
	@Override
	public String getMonitoringMessage() {
		return _persistence_get_monitoringMessage();
	}

	/**
	 * @param monitoringMessage
	 *            the monitoringMessage to set
	 */
	@Override
	public void setMonitoringMessage(String monitoringMessage) {
		_persistence_set_monitoringMessage(monitoringMessage);
	}

	/**
	 * Runs on a copy after _persistence_shallow_clone. It drops the listener, fetch group, session
	 * and primary key, so the clone does not share change tracking or a session with its source.
	 * The cache key, relationships, href and refresh flag are still copied by reference.
	 */
	public Object _persistence_post_clone() {
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Object.clone copies every field by reference, including the weaving state; any Throwable is
	 * passed on unchanged through rethrow.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Holds the key EclipseLink caches, separate from the id field; setId does not update it.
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
	 * Ignores its argument and returns a blank instance whose status is Available.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new SharedFolder();
	}

	// attribute names are passed in interned, so identity comparison is used
	public Object _persistence_get(String attributeName) {
		// A name not listed here, or an equal string that is not the same instance, yields null;
		// for example, new String("id") returns null.
		if (attributeName == "monitoringTime") {
			return monitoringTime;
		}
		if (attributeName == "monitoringStatus") {
			return monitoringStatus;
		}
		if (attributeName == "description") {
			return description;
		}
		if (attributeName == "id") {
			return id;
		}
		if (attributeName == "monitoringMessage") {
			return monitoringMessage;
		}
		if (attributeName == "uri") {
			return uri;
		}
		if (attributeName == "status") {
			return status;
		}
		return null;
	}

	/**
	 * Assigns the field directly, skipping both the fetch check and the listener. A value of the
	 * wrong type throws ClassCastException, and an unknown name is silently ignored.
	 */
	public void _persistence_set(String attributeName, Object value) {
		if (attributeName == "monitoringTime") {
			monitoringTime = (Date) value;
			return;
		}
		if (attributeName == "monitoringStatus") {
			monitoringStatus = (String) value;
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
		if (attributeName == "monitoringMessage") {
			monitoringMessage = (String) value;
			return;
		}
		if (attributeName == "uri") {
			uri = (String) value;
			return;
		}
		if (attributeName == "status") {
			status = (String) value;
			return;
		}
	}

	public Date _persistence_get_monitoringTime() {
		_persistence_checkFetched("monitoringTime");
		return monitoringTime;
	}

	public void _persistence_set_monitoringTime(Date monitoringTime) {
		// The fetch check runs first, so the old value given to the listener is the loaded one.
		// The event is sent before the assignment, so this.monitoringTime still holds the old
		// value at that point.
		_persistence_checkFetchedForSet("monitoringTime");
		_persistence_propertyChange("monitoringTime", this.monitoringTime, monitoringTime);
		this.monitoringTime = monitoringTime;
	}

	public String _persistence_get_monitoringStatus() {
		_persistence_checkFetched("monitoringStatus");
		return monitoringStatus;
	}

	public void _persistence_set_monitoringStatus(String monitoringStatus) {
		_persistence_checkFetchedForSet("monitoringStatus");
		_persistence_propertyChange("monitoringStatus", this.monitoringStatus, monitoringStatus);
		this.monitoringStatus = monitoringStatus;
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
		// The key follows the same order of check, notify, assign; an id change is reported to the
		// listener like any other change.
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	public String _persistence_get_monitoringMessage() {
		_persistence_checkFetched("monitoringMessage");
		return monitoringMessage;
	}

	public void _persistence_set_monitoringMessage(String monitoringMessage) {
		_persistence_checkFetchedForSet("monitoringMessage");
		_persistence_propertyChange("monitoringMessage", this.monitoringMessage, monitoringMessage);
		this.monitoringMessage = monitoringMessage;
	}

	public String _persistence_get_uri() {
		_persistence_checkFetched("uri");
		return uri;
	}

	public void _persistence_set_uri(String uri) {
		_persistence_checkFetchedForSet("uri");
		_persistence_propertyChange("uri", this.uri, uri);
		this.uri = uri;
	}

	public String _persistence_get_status() {
		_persistence_checkFetched("status");
		return status;
	}

	public void _persistence_set_status(String status) {
		_persistence_checkFetchedForSet("status");
		_persistence_propertyChange("status", this.status, status);
		this.status = status;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	public void _persistence_propertyChange(String attributeName, Object oldValue, Object newValue) {
		// Compares by reference, so setting an equal but distinct String still sends an event.
		// Setting the same reference, including null over null, sends none.
		if (_persistence_listener != null && oldValue != newValue) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, attributeName, oldValue, newValue));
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
		// A missing fetch group means the instance was fully loaded, so every attribute counts as
		// fetched.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attributeName);
	}

	public void _persistence_checkFetched(String attributeName) {
		if (!_persistence_isAttributeFetched(attributeName)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
		}
	}

	public void _persistence_checkFetchedForSet(String attributeName) {
		if (!_persistence_isAttributeFetched(attributeName)) {
			// For writes, EntityManagerImpl is reached through its set-side entry point rather
			// than the read-side one.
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

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T has no effect at run time, so the original Throwable is thrown as it is.
		// The RuntimeException return type lets callers write throw rethrow(...) and end the catch
		// block without a return.
		throw (T) thrown;
	}

}
