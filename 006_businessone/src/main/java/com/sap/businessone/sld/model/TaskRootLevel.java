/*
 * Maps one row of a task view table to a JPA entity with fourteen columns, and also tags it for a
 * data service under the entity set name TasksRootLevel. Each public getter and setter delegates
 * to a per-field _persistence_get_ or _persistence_set_ accessor. Before touching the field, that
 * accessor checks it against the current fetch group, and a setter also reports the old and new
 * value to the registered PropertyChangeListener. Beside the column fields the class keeps
 * EclipseLink bookkeeping state: cached primary key, cache key, session, fetch group, listener,
 * REST relationships and link, each exposed through plain accessors from the interfaces it
 * implements. Equality and hashing rest only on id and taskType.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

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

@DataService(entitySetName = "TasksRootLevel", entityName = "TaskRootLevel")
@Entity
@Table(name="Tasks_RootLevel_View_v01")
@SuppressWarnings("serial")
public class TaskRootLevel extends BaseObject implements Cloneable,
		PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker,
		PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
		PersistenceWeavedRest {
	private static final long serialVersionUID = -7551192078720636386L;

	/**
	 * Primary key of the entity; the generic _persistence_get and _persistence_set reach it under
	 * the attribute name "id".
	 */
	@Id
	@DataServiceColumn(name = "Id")
	private Integer id;

	@DataServiceColumn(name = "ServiceUnit")
	private String serviceUnit;

	@DataServiceColumn(name = "ServiceUnitId")
	private Integer serviceUnitId;


	@DataServiceColumn(name = "Customer")
	private String customer;	

	@DataServiceColumn(name = "CustomerId")
	private Integer customerId;
	
	
	@DataServiceColumn(name = "RelatedResource")
	private String relatedResource;
	
	@DataServiceColumn(name = "Description")
	private String description;
	
	@DataServiceColumn(name = "TaskType")
	private String taskType;
	
	@DataServiceColumn(name = "Status")
	private String status;
	
	@DataServiceColumn(name = "ErrorCode")
	private String errorCode;
	
	@DataServiceColumn(name = "ResultDescription")
	private String resultDescription;
	
	@DataServiceColumn(name = "ProgressPercentage")
	private Integer progressPercentage;
	
    /**
     * TIMESTAMP keeps both date and time of day when the java.util.Date is mapped, and endTime
     * below is mapped the same way.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @DataServiceColumn(name = "StartTime")
	private Date startTime;
    
    @Temporal(TemporalType.TIMESTAMP)
    @DataServiceColumn(name = "EndTime")
	private Date endTime;

	
    public TaskRootLevel() {
		super();
	}
	/**
	 * Every public accessor goes through the _persistence_ variant, so reads pass the fetch-group
	 * check and writes also notify the change listener; the generic _persistence_get and
	 * _persistence_set skip both.
	 */
	public Integer getId() {
		return this._persistence_get_id();
	}
	public void setId(Integer id) {
		this._persistence_set_id(id);
	}
	public String getServiceUnit() {
		return this._persistence_get_serviceUnit();
	}
	public void setServiceUnit(String serviceUnit) {
		this._persistence_set_serviceUnit(serviceUnit);
	}

	public Integer getServiceUnitId() {
		return this._persistence_get_serviceUnitId();
	}
	public void setServiceUnitId(Integer serviceUnitId) {
		this._persistence_set_serviceUnitId(serviceUnitId);
	}	

	public String getCustomer() {
		return this._persistence_get_customer();
	}
	
	public void setCustomer(String customer) {
		this._persistence_set_customer(customer);
	}	
	
	public Integer getCustomerId() {
		return this._persistence_get_customerId();
	}
	public void setCustomerId(Integer customerId) {
		this._persistence_set_customerId(customerId);
	}
	
	
	public String getRelatedResource() {
		return this._persistence_get_relatedResource();
	}
	public void setRelatedResource(String relatedResource) {
		this._persistence_set_relatedResource(relatedResource);
	}
	public String getDescription() {
		return this._persistence_get_description();
	}
	public void setDescription(String description) {
		this._persistence_set_description(description);
	}
	public String getTaskType() {
		return this._persistence_get_taskType();
	}
	public void setTaskType(String taskType) {
		this._persistence_set_taskType(taskType);
	}

	public String getStatus() {
		return this._persistence_get_status();
	}
	public void setStatus(String status) {
		this._persistence_set_status(status);
	}
	public Integer getProgressPercentage() {
		return this._persistence_get_progressPercentage();
	}
	public void setProgressPercentage(Integer progressPercentage) {
		this._persistence_set_progressPercentage(progressPercentage);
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
		
	public String getErrorCode() {
		return this._persistence_get_errorCode();
	}
	public void setErrorCode(String errorCode) {
		this._persistence_set_errorCode(errorCode);
	}

	public String getResultDescription() {
		return this._persistence_get_resultDescription();
	}
	public void setResultDescription(String resultDescription) {
		this._persistence_set_resultDescription(resultDescription);
	}
	
	/**
	 * Static, so it returns the same constant for every instance.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	/**
	 * Uses the same two fields as equals, which keeps equal objects hashing alike; with id 5 and
	 * taskType null, 31*1+5 gives 36, then 36*31+0 gives 1116, and with both null the result is
	 * 961.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_taskType() == null) ? 0 : _persistence_get_taskType().hashCode());
		return result;
	}
	/**
	 * Requires the exact same runtime class, so an instance of a subclass never equals a
	 * TaskRootLevel, and two nulls in the same field count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TaskRootLevel other = (TaskRootLevel) obj;
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null)
				return false;
		} else if (!_persistence_get_id().equals(other._persistence_get_id()))
			return false;
		if (_persistence_get_taskType() == null) {
			if (other._persistence_get_taskType() != null)
				return false;
		} else if (!_persistence_get_taskType().equals(other._persistence_get_taskType()))
			return false;
		return true;
	}
	/**
	 * Reads through the fetch-checked accessors, so printing an entity whose fetch group lacks one
	 * of these four fields runs the unfetched-attribute handling.
	 */
	@Override
	public String toString() {
		return "W1TaskRootLevel [id=" + _persistence_get_id() + ", description="
				+ _persistence_get_description() + ", taskType=" + _persistence_get_taskType()
				+ ", progressPercentage=" + _persistence_get_progressPercentage() + "]";
	}
	// ----------------- Weaved ---------------
	
	/**
	 * INTERNAL:
	 */
	protected transient Object _persistence_primaryKey;

	/**
	 * INTERNAL:
	 */
	protected transient CacheKey _persistence_cacheKey;

	/**
	 * INTERNAL:
	 */
	public Object _persistence_post_clone() {
		// The copy must not share change reporting with the source, or its edits would reach the
		// source's listener.
		this._persistence_setPropertyChangeListener(null);
		
		// Drops the fetch group and the session, so the copy treats every attribute as fetched and
		// is tied to no session.
		this._persistence_setFetchGroup(null);
		this._persistence_setSession(null);

		// clear primaryKey
		this._persistence_setId(null);
		
		// The column values copied by the shallow clone are kept as they are, and only the
		// bookkeeping above is reset.
		return this;
	}
	
	/**
	 * INTERNAL:
	 */
	public Object _persistence_shallow_clone() {
		try{
			// A thrown CloneNotSupportedException or anything else leaves through sneakyThrow with
			// its original type, not wrapped.
			return super.clone();
		}catch(Throwable ex){
			// rethrow unchanged, without declaring checked exceptions
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * INTERNAL:
	 */
	public Object _persistence_getId() {
		// Holds the cached key object set by _persistence_setId, which is kept apart from the id
		// field read by getId; clearing one leaves the other unchanged.
		return  _persistence_primaryKey;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_setId(Object primaryKey) {
		_persistence_primaryKey = primaryKey;
	}
	
	/**
	 * INTERNAL:
	 */
	public CacheKey _persistence_getCacheKey() {
		return _persistence_cacheKey;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_setCacheKey(CacheKey cacheKey){
		_persistence_cacheKey = cacheKey;
	}
	
	/**
	 * INTERNAL:
	 * Create a new instance for factory.
	 */
	public Object _persistence_new(PersistenceObject factory) {
		// Ignores the factory argument and returns a new instance whose fields are all null.
		return new TaskRootLevel();
	}

	/**
	 * INTERNAL:
	 */
	public Object _persistence_get(String attributeName) {
		// Names are matched with ==, so a caller must pass the same interned string, such as a
		// literal; an unknown name falls through to null, which looks the same as a field holding
		// null.
		if (attributeName == "description") {
			return description;
		}
		if (attributeName == "errorCode") {
			return errorCode;
		}
		if (attributeName == "relatedResource") {
			return relatedResource;
		}
		if (attributeName == "taskType") {
			return taskType;
		}
		if (attributeName == "serviceUnit") {
			return serviceUnit;
		}
		if (attributeName == "customerId") {
			return customerId;
		}
		if (attributeName == "progressPercentage") {
			return progressPercentage;
		}
		if (attributeName == "startTime") {
			return startTime;
		}
		if (attributeName == "id") {
			return id;
		}
		if (attributeName == "resultDescription") {
			return resultDescription;
		}
		if (attributeName == "endTime") {
			return endTime;
		}
		if (attributeName == "serviceUnitId") {
			return serviceUnitId;
		}
		if (attributeName == "customer") {
			return customer;
		}
		if (attributeName == "status") {
			return status;
		}
		return null;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_set(String attributeName, Object value) {
		// Reads and writes the field directly, so no fetch check runs and no change event fires. A
		// value of the wrong type throws ClassCastException, and an unknown name is ignored.
		if (attributeName == "description") {
			description = (String)value;
			return;
		}
		if (attributeName == "errorCode") {
			errorCode = (String)value;
			return;
		}
		if (attributeName == "relatedResource") {
			relatedResource = (String)value;
			return;
		}
		if (attributeName == "taskType") {
			taskType = (String)value;
			return;
		}
		if (attributeName == "serviceUnit") {
			serviceUnit = (String)value;
			return;
		}
		if (attributeName == "customerId") {
			customerId = (Integer)value;
			return;
		}
		if (attributeName == "progressPercentage") {
			progressPercentage = (Integer)value;
			return;
		}
		if (attributeName == "startTime") {
			startTime = (Date)value;
			return;
		}
		if (attributeName == "id") {
			id = (Integer)value;
			return;
		}
		if (attributeName == "resultDescription") {
			resultDescription = (String)value;
			return;
		}
		if (attributeName == "endTime") {
			endTime = (Date)value;
			return;
		}
		if (attributeName == "serviceUnitId") {
			serviceUnitId = (Integer)value;
			return;
		}
		if (attributeName == "customer") {
			customer = (String)value;
			return;
		}
		if (attributeName == "status") {
			status = (String)value;
			return;
		}
	}
	
	/**
	 * INTERNAL:
	 */
	public String _persistence_get_description() {
		// The fetch check runs before the read, so the field is handled by EntityManagerImpl first
		// when the current fetch group leaves it out.
		_persistence_checkFetched("description");
		return description;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_set_description(String description) {
		// Fires the change event before assigning, because this.description still holds the old
		// value that the event must carry; swapping these lines would report the new value twice.
		_persistence_checkFetchedForSet("description");
		_persistence_propertyChange("description", this.description, description);
		this.description = description;
	}
	
	/**
	 * INTERNAL:
	 */
	public String _persistence_get_errorCode() {
		// Same check-then-read pattern as _persistence_get_description, as in each getter below.
		_persistence_checkFetched("errorCode");
		return errorCode;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_set_errorCode(String errorCode) {
		// Same order as _persistence_set_description: check, report the old and new value, then
		// store, as in each setter below.
		_persistence_checkFetchedForSet("errorCode");
		_persistence_propertyChange("errorCode", this.errorCode, errorCode);
		this.errorCode = errorCode;
	}
	
	/**
	 * INTERNAL:
	 */
	public String _persistence_get_relatedResource() {
		_persistence_checkFetched("relatedResource");
		return relatedResource;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_set_relatedResource(String relatedResource) {
		_persistence_checkFetchedForSet("relatedResource");
		_persistence_propertyChange("relatedResource", this.relatedResource, relatedResource);
		this.relatedResource = relatedResource;
	}
	
	/**
	 * INTERNAL:
	 */
	public String _persistence_get_taskType() {
		_persistence_checkFetched("taskType");
		return taskType;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_set_taskType(String taskType) {
		_persistence_checkFetchedForSet("taskType");
		_persistence_propertyChange("taskType", this.taskType, taskType);
		this.taskType = taskType;
	}
	
	/**
	 * INTERNAL:
	 */
	public String _persistence_get_serviceUnit() {
		_persistence_checkFetched("serviceUnit");
		return serviceUnit;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_set_serviceUnit(String serviceUnit) {
		_persistence_checkFetchedForSet("serviceUnit");
		_persistence_propertyChange("serviceUnit", this.serviceUnit, serviceUnit);
		this.serviceUnit = serviceUnit;
	}
	
	/**
	 * INTERNAL:
	 */
	public Integer _persistence_get_customerId() {
		_persistence_checkFetched("customerId");
		return customerId;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_set_customerId(Integer customerId) {
		_persistence_checkFetchedForSet("customerId");
		_persistence_propertyChange("customerId", this.customerId, customerId);
		this.customerId = customerId;
	}
	
	/**
	 * INTERNAL:
	 */
	public Integer _persistence_get_progressPercentage() {
		_persistence_checkFetched("progressPercentage");
		return progressPercentage;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_set_progressPercentage(Integer progressPercentage) {
		_persistence_checkFetchedForSet("progressPercentage");
		_persistence_propertyChange("progressPercentage", this.progressPercentage, progressPercentage);
		this.progressPercentage = progressPercentage;
	}
	
	/**
	 * INTERNAL:
	 */
	public Date _persistence_get_startTime() {
		_persistence_checkFetched("startTime");
		return startTime;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_set_startTime(Date startTime) {
		_persistence_checkFetchedForSet("startTime");
		_persistence_propertyChange("startTime", this.startTime, startTime);
		this.startTime = startTime;
	}
	
	/**
	 * INTERNAL:
	 */
	public Integer _persistence_get_id() {
		// Used by getId, hashCode, equals and toString, so each of them passes this fetch check.
		_persistence_checkFetched("id");
		return id;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_set_id(Integer id) {
		// Changes the id field only; the cached key returned by _persistence_getId stays as it
		// was.
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	
	/**
	 * INTERNAL:
	 */
	public String _persistence_get_resultDescription() {
		_persistence_checkFetched("resultDescription");
		return resultDescription;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_set_resultDescription(String resultDescription) {
		_persistence_checkFetchedForSet("resultDescription");
		_persistence_propertyChange("resultDescription", this.resultDescription, resultDescription);
		this.resultDescription = resultDescription;
	}
	
	/**
	 * INTERNAL:
	 */
	public Date _persistence_get_endTime() {
		_persistence_checkFetched("endTime");
		return endTime;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_set_endTime(Date endTime) {
		_persistence_checkFetchedForSet("endTime");
		_persistence_propertyChange("endTime", this.endTime, endTime);
		this.endTime = endTime;
	}
	
	/**
	 * INTERNAL:
	 */
	public Integer _persistence_get_serviceUnitId() {
		_persistence_checkFetched("serviceUnitId");
		return serviceUnitId;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_set_serviceUnitId(Integer serviceUnitId) {
		_persistence_checkFetchedForSet("serviceUnitId");
		_persistence_propertyChange("serviceUnitId", this.serviceUnitId, serviceUnitId);
		this.serviceUnitId = serviceUnitId;
	}

	/**
	 * Lacks the INTERNAL doc of its neighbours but follows the same check-then-read pattern.
	 */
	public String _persistence_get_customer() {
		_persistence_checkFetched("customer");
		return customer;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_set_customer(String customer) {
		_persistence_checkFetchedForSet("customer");
		_persistence_propertyChange("customer", this.customer, customer);
		this.customer = customer;
	}
	
	/**
	 * INTERNAL:
	 */
	public String _persistence_get_status() {
		_persistence_checkFetched("status");
		return status;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_set_status(String status) {
		_persistence_checkFetchedForSet("status");
		_persistence_propertyChange("status", this.status, status);
		this.status = status;
	}
	
	// --- ChangeTracker ---

  	/**
  	 * INTERNAL:
  	 */
  	protected transient PropertyChangeListener _persistence_listener;
  
  	/**
  	 * INTERNAL:
  	 */
	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		// Returns null until a listener is set, and again after _persistence_post_clone clears it.
		return _persistence_listener;
	}
  
	/**
	 * INTERNAL:
	 */
	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}  

	/**
	 * INTERNAL:
	 */
	public void _persistence_propertyChange(String attributeName, Object oldValue, Object newValue) {
		// Sends an event only when a listener is set and the two references differ. Setting the
		// same object again sends nothing, while equal but distinct objects, such as two separate
		// Integer instances of 200, still send one.
		if (_persistence_listener != null && oldValue != newValue) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, attributeName, oldValue, newValue));
		}
	}

	// --- FetchGroupTracker ---

	/**
	 * INTERNAL:
	 */
	protected transient Session _persistence_session;

	/**
	 * INTERNAL:
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	
	/**
	 * INTERNAL:
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;

	/**
	 * INTERNAL:
	 */
	public Session _persistence_getSession() {
		// Returns null until a session is set, and again after _persistence_post_clone.
		return _persistence_session;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_setSession(Session session) {
		_persistence_session = session;
	}

	/**
	 * INTERNAL:
	 */
	public FetchGroup _persistence_getFetchGroup() {
		// Null means no fetch group, which _persistence_isAttributeFetched reads as every
		// attribute being fetched.
		return _persistence_fetchGroup;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
		_persistence_fetchGroup = fetchGroup;
	}
	
	/**
	 * INTERNAL:
	 */
	public boolean _persistence_shouldRefreshFetchGroup(){
		// Only stores and returns the flag; nothing in this class reads it.
		return _persistence_shouldRefreshFetchGroup;
	}

	/**
	 * INTERNAL:
	 */
	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh){
		_persistence_shouldRefreshFetchGroup = shouldRefresh;
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_resetFetchGroup() {
	}
	
	/**
	 * INTERNAL:
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		// With no fetch group every attribute counts as fetched; otherwise the group's
		// containsAttributeInternal decides.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_checkFetched(String attribute) {
		// Hands off to EntityManagerImpl only when the attribute is missing from the fetch group,
		// so the common no-group case costs one null check.
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}
	
	/**
	 * INTERNAL:
	 */
	public void _persistence_checkFetchedForSet(String attribute) {
		// Differs from _persistence_checkFetched only in calling the set-side handler, which runs
		// before the setter's change event and assignment.
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
		}
	}

	// --- PersistenceWeavedRest ---
	
    /**
     * INTERNAL:
     * Store this entity's relationship info.
     */
    protected transient List _persistence_relationshipInfo;
    
    /**
     * Returns whatever list was last stored, or null if none was set.
     */
    public List _persistence_getRelationships() {
        return this._persistence_relationshipInfo;
    }
    
    /**
     * Stores the list reference as given.
     */
    public void _persistence_setRelationships(List relationships) {
        this._persistence_relationshipInfo = relationships;
    }
	
    /*
     * INTERNAL:
     * Store this entity's REST link.
     */
    protected transient Link _persistence_href;
    
    @Override
    public Link _persistence_getHref() {
        return this._persistence_href;
    }
    
    @Override
    public void _persistence_setHref(Link href) {
        // Stores the link reference as given.
        this._persistence_href = href;
    }

    /**
     * T is erased at runtime, so the cast does nothing and the original throwable propagates.
     * Because T is inferred as unchecked at the call site, callers need no throws clause, and the
     * RuntimeException return type lets them write throw sneakyThrow(ex). The method never returns
     * normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
