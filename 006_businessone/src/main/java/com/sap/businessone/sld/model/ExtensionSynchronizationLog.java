/*
 * A JPA entity that records one extension synchronization run: its start and end times, user,
 * type, status, success and failure counts, and a lazily loaded list of detail rows. Every public
 * getter and setter goes through a per-attribute accessor. The getter first checks the fetch group
 * and hands any unfetched attribute to EntityManagerImpl. The setter also reports the old and new
 * value to the registered PropertyChangeListener before storing the new one. The remaining
 * `_persistence_` members hold EclipseLink bookkeeping (primary key, cache key, session, fetch
 * group, REST link), which the persistence provider reads and sets on the instance.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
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
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * The data-service annotation exposes the entity under the set name ExtensionSynchronizationLogs
 * with insert, update and delete all disabled, so it is offered read-only there while JPA can
 * still write it.
 */
@Entity
@Table(name = "ExtensionSynchronizationLogs")
@DataService(entitySetName = "ExtensionSynchronizationLogs", entityName = "ExtensionSynchronizationLog", insertable = false, updatable = false, deletable = false)
public class ExtensionSynchronizationLog extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = 7531814739461554085L;

	/**
	 * With allocationSize 1, each new row takes exactly the next value of the database sequence;
	 * no block of ids is reserved in memory.
	 */
	@Id
	@GeneratedValue(generator = "ExtensionSynchronizationLogs")
	@SequenceGenerator(name = "ExtensionSynchronizationLogs", sequenceName = "SEQ_EXTENSIONSYNCHRONIZATIONLOGS_ID", allocationSize = 1)
	@DataServiceColumn(name = "ID")
	private Integer id;

	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "StartTime")
	private Date startTime;

	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "EndTime")
	private Date endTime;

	@Column
	@DataServiceColumn(name = "UserName")
	private String userName;

	/**
	 * Type and status are required and capped at 100 characters, so persisting either as null or
	 * longer fails at the provider or database.
	 */
	@Basic(optional = false)
	@Column(length = 100)
	@DataServiceColumn(name = "Type")
	private String type;

	@Basic(optional = false)
	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status;

	@Column
	@DataServiceColumn(name = "SuccessCount")
	private Integer successCount;

	@Column
	@DataServiceColumn(name = "FailureCount")
	private Integer failureCount;

	/**
	 * The detail rows own the foreign key through their extensionSynchronizationLog field, and
	 * every entity operation on this log cascades to them.
	 */
	@OneToMany(mappedBy = "extensionSynchronizationLog", fetch = FetchType.LAZY, cascade = { CascadeType.ALL })
	@DataServiceColumn(name = "ExtensionSyncLogDetails")
	private List<ExtensionSynchronizationLogDetail> logDetails;

	/**
	 * Provider-side identity kept apart from the mapped id field; it is cleared on clone while the
	 * cache key is not.
	 */
	protected transient Object _persistence_primaryKey;

	protected transient CacheKey _persistence_cacheKey;

	protected transient PropertyChangeListener _persistence_listener;

	/**
	 * Unlike its neighbours, this field lacks the Java transient keyword: it is left out of JPA
	 * mapping and XML binding but still goes through Java serialization.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	/**
	 * Set through the fetch-group tracker methods below; nothing in this class reads it other than
	 * its own getter.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;

	protected transient Session _persistence_session;

	protected transient List _persistence_relationshipInfo;

	protected transient Link _persistence_href;

	/**
	 * Every public accessor below goes through the matching
	 * `_persistence_get_`/`_persistence_set_` method, so reads can load unfetched state and writes
	 * reach the change listener.
	 */
	public Integer getId() {

		return this._persistence_get_id();
	}

	public void setId(Integer id) {

		this._persistence_set_id(id);
	}

	public Date getStartTime() {

		return this._persistence_get_startTime();
	}

	public void setStartTime(Date startTime) {

		this._persistence_set_startTime(startTime);
	}

	public Date getEndTime() {

		return this._persistence_get_endTime();
	}

	public void setEndTime(Date endTime) {

		this._persistence_set_endTime(endTime);
	}

	public String getUserName() {

		return this._persistence_get_userName();
	}

	public void setUserName(String userName) {

		this._persistence_set_userName(userName);
	}

	public String getType() {

		return this._persistence_get_type();
	}

	public void setType(String type) {

		this._persistence_set_type(type);
	}

	public String getStatus() {

		return this._persistence_get_status();
	}

	public void setStatus(String status) {

		this._persistence_set_status(status);
	}

	public Integer getSuccessCount() {

		return this._persistence_get_successCount();
	}

	public void setSuccessCount(Integer successCount) {

		this._persistence_set_successCount(successCount);
	}

	public Integer getFailureCount() {

		return this._persistence_get_failureCount();
	}

	public void setFailureCount(Integer failureCount) {

		this._persistence_set_failureCount(failureCount);
	}

	public List<ExtensionSynchronizationLogDetail> getLogDetails() {

		return this._persistence_get_logDetails();
	}

	public void setLogDetails(List<ExtensionSynchronizationLogDetail> logDetails) {

		this._persistence_set_logDetails(logDetails);
	}

	/**
	 * Hashes the same six fields that equals compares, leaving out both counts and the detail
	 * list; with all six null the result is 31^6 = 887503681.
	 */
	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;
		result = prime * result + ((this._persistence_get_endTime() == null) ? 0 : this._persistence_get_endTime().hashCode());
		result = prime * result + ((this._persistence_get_id() == null) ? 0 : this._persistence_get_id().hashCode());
		result = prime * result + ((this._persistence_get_startTime() == null) ? 0 : this._persistence_get_startTime().hashCode());
		result = prime * result + ((this._persistence_get_status() == null) ? 0 : this._persistence_get_status().hashCode());
		result = prime * result + ((this._persistence_get_type() == null) ? 0 : this._persistence_get_type().hashCode());
		result = prime * result + ((this._persistence_get_userName() == null) ? 0 : this._persistence_get_userName().hashCode());
		return result;
	}

	/**
	 * Compares by exact runtime class, so an instance of a subclass is never equal to a base
	 * instance. It also reads through the fetch-checking accessors, so comparing a partially
	 * fetched entity may trigger loading of its missing attributes.
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		ExtensionSynchronizationLog other = (ExtensionSynchronizationLog) obj;
		if (this._persistence_get_endTime() == null) {
			if (other._persistence_get_endTime() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_endTime().equals(other._persistence_get_endTime())) {
			return false;
		}
		if (this._persistence_get_id() == null) {
			if (other._persistence_get_id() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_id().equals(other._persistence_get_id())) {
			return false;
		}
		if (this._persistence_get_startTime() == null) {
			if (other._persistence_get_startTime() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_startTime().equals(other._persistence_get_startTime())) {
			return false;
		}
		if (this._persistence_get_status() == null) {
			if (other._persistence_get_status() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_status().equals(other._persistence_get_status())) {
			return false;
		}
		if (this._persistence_get_type() == null) {
			if (other._persistence_get_type() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_type().equals(other._persistence_get_type())) {
			return false;
		}
		if (this._persistence_get_userName() == null) {
			if (other._persistence_get_userName() != null) {
				return false;
			}
		}
		else if (!this._persistence_get_userName().equals(other._persistence_get_userName())) {
			return false;
		}
		return true;
	}

	/**
	 * Omits failureCount and the detail list, so printing never touches the lazy collection; the
	 * other fields are still read through the fetch-checking accessors.
	 */
	@Override
	public String toString() {

		//@formatter:off
		return "ExtensionSyncLog [id=" + this._persistence_get_id() + ", startTime=" + this._persistence_get_startTime()
				+ ", endTime=" + this._persistence_get_endTime() + ", userName=" + this._persistence_get_userName()
				+ ", type=" + this._persistence_get_type() + ", status=" + this._persistence_get_status()
				+ ", successCount=" + this._persistence_get_successCount() + "]";
		//@formatter:on
	}

	/**
	 * Resets the listener, fetch group, session and provider primary key on a fresh clone, so the
	 * copy is not tied to the original's tracking. Cache key, href, relationship list and the
	 * refresh flag are left as copied.
	 */
	public Object _persistence_post_clone() {

		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}

	/**
	 * Shallow copy through Object.clone, which is permitted because the class implements
	 * Cloneable; the detail list reference is shared, not copied.
	 */
	public Object _persistence_shallow_clone() {

		try {
			return super.clone();
		}
		catch (Throwable exception) {
			// sneakyThrow always throws, so this throw statement only satisfies the compiler's
			// need for a return path.
			throw sneakyThrow(exception);
		}
	}

	public Object _persistence_getId() {

		return this._persistence_primaryKey;
	}

	public void _persistence_setId(Object primaryKey) {

		this._persistence_primaryKey = primaryKey;
	}

	public CacheKey _persistence_getCacheKey() {

		return this._persistence_cacheKey;
	}

	public void _persistence_setCacheKey(CacheKey key) {

		this._persistence_cacheKey = key;
	}

	/**
	 * The argument is ignored; a blank instance is returned every time.
	 */
	public Object _persistence_new(PersistenceObject object) {

		return new ExtensionSynchronizationLog();
	}

	/**
	 * Raw field read by attribute name that bypasses the fetch check and the listener; an
	 * unrecognised name yields null.
	 */
	public Object _persistence_get(String attributeName) {

		if (attributeName == "successCount") {
			return this.successCount;
		}
		if (attributeName == "startTime") {
			return this.startTime;
		}
		if (attributeName == "id") {
			return this.id;
		}
		if (attributeName == "endTime") {
			return this.endTime;
		}
		if (attributeName == "userName") {
			return this.userName;
		}
		if (attributeName == "type") {
			return this.type;
		}
		if (attributeName == "logDetails") {
			return this.logDetails;
		}
		if (attributeName == "failureCount") {
			return this.failureCount;
		}
		if (attributeName == "status") {
			return this.status;
		}
		return null;
	}

	/**
	 * Raw field write by attribute name that skips the fetch check and the change listener. A
	 * value of the wrong type throws ClassCastException, and an unrecognised name is silently
	 * ignored.
	 */
	public void _persistence_set(String attributeName, Object value) {

		if (attributeName == "successCount") {
			this.successCount = (Integer) value;
			return;
		}
		if (attributeName == "startTime") {
			this.startTime = (Date) value;
			return;
		}
		if (attributeName == "id") {
			this.id = (Integer) value;
			return;
		}
		if (attributeName == "endTime") {
			this.endTime = (Date) value;
			return;
		}
		if (attributeName == "userName") {
			this.userName = (String) value;
			return;
		}
		if (attributeName == "type") {
			this.type = (String) value;
			return;
		}
		if (attributeName == "logDetails") {
			this.logDetails = (List) value;
			return;
		}
		if (attributeName == "failureCount") {
			this.failureCount = (Integer) value;
			return;
		}
		if (attributeName == "status") {
			this.status = (String) value;
			return;
		}
	}

	public Integer _persistence_get_successCount() {

		this._persistence_checkFetched("successCount");
		return this.successCount;
	}

	/**
	 * The order is fetch check, then change notification while the field still holds the old
	 * value, then assignment; swapping the last two would report the new value as old.
	 */
	public void _persistence_set_successCount(Integer successCount) {

		this._persistence_checkFetchedForSet("successCount");
		this._persistence_propertyChange("successCount", this.successCount, successCount);
		this.successCount = successCount;
	}

	public Date _persistence_get_startTime() {

		this._persistence_checkFetched("startTime");
		return this.startTime;
	}

	public void _persistence_set_startTime(Date startTime) {

		this._persistence_checkFetchedForSet("startTime");
		this._persistence_propertyChange("startTime", this.startTime, startTime);
		this.startTime = startTime;
	}

	public Integer _persistence_get_id() {

		this._persistence_checkFetched("id");
		return this.id;
	}

	public void _persistence_set_id(Integer id) {

		this._persistence_checkFetchedForSet("id");
		this._persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	public Date _persistence_get_endTime() {

		this._persistence_checkFetched("endTime");
		return this.endTime;
	}

	public void _persistence_set_endTime(Date endTime) {

		this._persistence_checkFetchedForSet("endTime");
		this._persistence_propertyChange("endTime", this.endTime, endTime);
		this.endTime = endTime;
	}

	public String _persistence_get_userName() {

		this._persistence_checkFetched("userName");
		return this.userName;
	}

	public void _persistence_set_userName(String userName) {

		this._persistence_checkFetchedForSet("userName");
		this._persistence_propertyChange("userName", this.userName, userName);
		this.userName = userName;
	}

	public String _persistence_get_type() {

		this._persistence_checkFetched("type");
		return this.type;
	}

	public void _persistence_set_type(String type) {

		this._persistence_checkFetchedForSet("type");
		this._persistence_propertyChange("type", this.type, type);
		this.type = type;
	}

	/**
	 * Returns the stored list itself, after the same fetch check as the scalar attributes.
	 */
	public List _persistence_get_logDetails() {

		this._persistence_checkFetched("logDetails");
		return this.logDetails;
	}

	/**
	 * The listener receives the old and new list references, so replacing the collection is
	 * reported but adding to the existing list through the getter is not.
	 */
	public void _persistence_set_logDetails(List logDetails) {

		this._persistence_checkFetchedForSet("logDetails");
		this._persistence_propertyChange("logDetails", this.logDetails, logDetails);
		this.logDetails = logDetails;
	}

	public Integer _persistence_get_failureCount() {

		this._persistence_checkFetched("failureCount");
		return this.failureCount;
	}

	public void _persistence_set_failureCount(Integer failureCount) {

		this._persistence_checkFetchedForSet("failureCount");
		this._persistence_propertyChange("failureCount", this.failureCount, failureCount);
		this.failureCount = failureCount;
	}

	public String _persistence_get_status() {

		this._persistence_checkFetched("status");
		return this.status;
	}

	public void _persistence_set_status(String status) {

		this._persistence_checkFetchedForSet("status");
		this._persistence_propertyChange("status", this.status, status);
		this.status = status;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {

		return this._persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {

		this._persistence_listener = listener;
	}

	/**
	 * The guard compares references, not equals: setting a distinct but equal Integer or String
	 * fires an event, while passing the very instance already stored does not. Nothing is sent
	 * while no listener is registered.
	 */
	public void _persistence_propertyChange(String propertyName, Object oldValue, Object newValue) {

		if (this._persistence_listener != null && oldValue != newValue) {
			this._persistence_listener.propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
		}
	}

	public Session _persistence_getSession() {

		return this._persistence_session;
	}

	public void _persistence_setSession(Session session) {

		this._persistence_session = session;
	}

	public FetchGroup _persistence_getFetchGroup() {

		return this._persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(FetchGroup group) {

		this._persistence_fetchGroup = group;
	}

	public boolean _persistence_shouldRefreshFetchGroup() {

		return this._persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {

		this._persistence_shouldRefreshFetchGroup = shouldRefresh;
	}

	public void _persistence_resetFetchGroup() {
	}

	/**
	 * A null fetch group means the whole entity was loaded, so every attribute counts as fetched;
	 * otherwise only names in the group do.
	 */
	public boolean _persistence_isAttributeFetched(String attributeName) {

		return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attributeName);
	}

	/**
	 * Used on reads; a fetched attribute costs only the membership test above.
	 */
	public void _persistence_checkFetched(String attributeName) {

		if (!this._persistence_isAttributeFetched(attributeName)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
		}
	}

	/**
	 * The write-side counterpart of the read check, sent to a separate EntityManagerImpl method so
	 * a set can be handled differently from a get.
	 */
	public void _persistence_checkFetchedForSet(String attributeName) {

		if (!this._persistence_isAttributeFetched(attributeName)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attributeName);
		}
	}

	public List _persistence_getRelationships() {

		return this._persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(List list) {

		this._persistence_relationshipInfo = list;
	}

	public Link _persistence_getHref() {

		return this._persistence_href;
	}

	/**
	 * Stored as given; nothing in this class builds or checks the link.
	 */
	public void _persistence_setHref(Link link) {

		this._persistence_href = link;
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {

		throw (T) thrown;
	}
}
