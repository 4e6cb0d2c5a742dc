/*
 * Maps one row of the Tasks table as a JPA entity: a unit of work with type, status, progress,
 * timing, result text and log, linked to a parent task and its sub tasks, to a task it depends on,
 * to the creating user and to its TaskProperty rows. Each public getter and setter delegates to a
 * matching _persistence_ accessor. That accessor first asks the fetch group whether the attribute
 * was loaded; a setter then reports the old and new values to any registered
 * PropertyChangeListener before storing. The parentTask and createdBy references are also kept in
 * value holders, and their accessors copy between holder and field so the two agree. The
 * EclipseLink interfaces the class implements are served by name-keyed raw reads and writes,
 * primary and cache key slots, session and fetch group slots, and a shallow clone followed by
 * _persistence_post_clone, which detaches the copy.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.jpa.TaskEntityListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroupTracker;

/**
 * The Task entity records a task. The TaskProperties record the detail
 * information and the parameters of the task. A task may point to a parent
 * task and may contain sub tasks.
 */
@Entity
@Table(name = "Tasks")
@DataService(entityName = "Task", entitySetName = "Tasks", insertable = false, deletable = false)
@EntityListeners(TaskEntityListener.class)
public class Task extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = -5256741491933175647L;

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;

	@Column(length = 100)
	@DataServiceColumn(name = "Token")
	private String token;

	@Column(length = 100)
	@DataServiceColumn(name = "ResourceType")
	private String resourceType;

	@Column(length = 100)
	@DataServiceColumn(name = "ResourceID")
	private Integer resourceID;

	/**
	 * optional = false declares this attribute as required, so the mapping treats a null taskType
	 * as not allowed.
	 */
	@Basic(optional = false)
	@Column(length = 100)
	@DataServiceColumn(name = "TaskType")
	private String taskType;

	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status;

	@DataServiceColumn(name = "ErrorCode")
	private String errorCode;

	/**
	 * The length is Integer.MAX_VALUE, the largest int, so the declared size of this text column
	 * sets no practical limit on result text.
	 */
	@Column(length = 2147483647)
	@DataServiceColumn(name = "ResultDescription")
	private String resultDescription;

	@DataServiceColumn(name = "ExecuteType")
	private String executeType;

	/**
	 * Owning side of the parent link: ParentTask_Id is written from this field. Cascading PERSIST
	 * means that persisting a child also persists a new parent it points to. Reads go through
	 * _persistence_parentTask_vh, so this field can lag the holder until an accessor copies the
	 * holder's value into it.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "ParentTask_Id")
	@DataServiceColumn(name = "ParentTask")
	private Task parentTask;

	/**
	 * Inverse side, mapped by each child's parentTask field. JPA writes nothing from this list, so
	 * a task becomes a sub task only when its own parentTask is set.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "parentTask")
	@DataServiceColumn(name = "SubTasks")
	private List<Task> subTasks;

	@Column(length = 100)
	@DataServiceColumn(name = "FailMode")
	private String failMode;

	@Basic(optional = false)
	@DataServiceColumn(name = "ProgressPercentage")
	private Integer progressPercentage;

	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "StartTime")
	private Date startTime;

	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "EndTime")
	private Date endTime;

	/**
	 * Lazy single reference through the CreatedBy_Id column. Like parentTask it is mirrored in a
	 * value holder, and equals and hashCode rely on User's own equals and hashCode for it.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "CreatedBy_Id")
	@DataServiceColumn(name = "CreatedBy")
	private User createdBy;

	@Basic(optional = false)
	@DataServiceColumn(name = "Archived")
	private Boolean archived;

	@Basic(optional = false)
	@DataServiceColumn(name = "QueueID")
	private Integer queueID;

	/**
	 * Same Integer.MAX_VALUE length as resultDescription, so the log text column has no practical
	 * size limit either.
	 */
	@Column(length = 2147483647)
	@DataServiceColumn(name = "Log")
	private String log;

	/**
	 * A required plain Integer, separate from the read-only dependentTask mapping below. Changing
	 * only dependentTask would not reach the column, which is why setDependentTask also sets this
	 * value.
	 */
	@Basic(optional = false)
	@DataServiceColumn(name = "DependentTaskID")
	private Integer dependentTaskID;

	/**
	 * The task this one waits for, read through the DependentTaskID column. That column holds 0
	 * when there is none, so no foreign key is declared on it.
	 */
	@ManyToOne
	@JoinColumn(name = "DependentTaskID", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	private Task dependentTask;

	/**
	 * Inverse side, keyed by TaskProperty's task field. Cascading PERSIST persists new properties
	 * found in this list together with the task, but each property must itself point back to this
	 * task for the link to be stored.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "task", cascade = { CascadeType.PERSIST })
	@DataServiceColumn(name = "TaskParameters")
	private List<TaskProperty> taskProperties;

	@DataServiceColumn(name = "Remote")
	private Boolean remote;

	/**
	 * @return the task id.
	 */
	public Integer getId() {
		// Like every public accessor here, this goes through the _persistence_ method, so an
		// attribute missing from the fetch group is handed to the entity manager before the value
		// is returned.
		return _persistence_get_id();
	}

	/**
	 * @param id
	 *            the task id to set.
	 */
	public void setId(Integer id) {
		// The tracked setter reports the old and new id to any change listener before the field is
		// overwritten.
		_persistence_set_id(id);
	}

	/**
	 * @return the description of task.
	 */
	public String getDescription() {
		return _persistence_get_description();
	}

	/**
	 * @param description
	 *            the description of task to set.
	 */
	public void setDescription(String description) {
		_persistence_set_description(description);
	}

	/**
	 * @return the token of task.
	 */
	public String getToken() {
		return _persistence_get_token();
	}

	/**
	 * @param token
	 *            the token of task to set.
	 */
	public void setToken(String token) {
		_persistence_set_token(token);
	}

	/**
	 * @return the resource type.
	 */
	public String getResourceType() {
		return _persistence_get_resourceType();
	}

	/**
	 * @param resourceType
	 *            the resource type to set.
	 */
	public void setResourceType(String resourceType) {
		this._persistence_set_resourceType(resourceType);
	}

	/**
	 * @return the resource id.
	 */
	public Integer getResourceID() {
		return _persistence_get_resourceID();
	}

	/**
	 * @param resourceID
	 *            the resource id to set
	 */
	public void setResourceID(Integer resourceID) {
		_persistence_set_resourceID(resourceID);
	}

	/**
	 * @return the type of task.
	 */
	public String getTaskType() {
		return _persistence_get_taskType();
	}

	/**
	 * @param taskType
	 *            the type of task to set.
	 */
	public void setTaskType(String taskType) {
		_persistence_set_taskType(taskType);
	}

	/**
	 * @return the status of task.
	 */
	public String getStatus() {
		return _persistence_get_status();
	}

	/**
	 * @param status
	 *            the status of task to set.
	 */
	public void setStatus(String status) {
		_persistence_set_status(status);
	}

	/**
	 * @return the error code of task.
	 */
	public String getErrorCode() {
		return _persistence_get_errorCode();
	}

	/**
	 * @param errorCode
	 *            the error code of task to set.
	 */
	public void setErrorCode(String errorCode) {
		_persistence_set_errorCode(errorCode);
	}

	public List<TaskProperty> getTaskProperties() {
		// Returns the stored list itself, not a copy, so adding or removing elements changes this
		// entity's collection directly.
		return _persistence_get_taskProperties();
	}

	public void setTaskProperties(List<TaskProperty> taskProperties) {
		_persistence_set_taskProperties(taskProperties);
	}

	/**
	 * @return the task result description.
	 */
	public String getResultDescription() {
		return _persistence_get_resultDescription();
	}

	/**
	 * @param resultDescription
	 *            the task result description to set.
	 */
	public void setResultDescription(String resultDescription) {
		_persistence_set_resultDescription(resultDescription);
	}

	/**
	 * @return the execute type of task.
	 */
	public String getExecuteType() {
		return _persistence_get_executeType();
	}

	/**
	 * @param executeType
	 *            the execute type of task to set.
	 */
	public void setExecuteType(String executeType) {
		_persistence_set_executeType(executeType);
	}

	/**
	 * @return the parent task.
	 */
	public Task getParentTask() {
		// Reads through the parent's value holder; the field is refreshed from the holder on every
		// call.
		return _persistence_get_parentTask();
	}

	/**
	 * @return the sub task list of a parent.
	 */
	public List<Task> getSubTasks() {
		// Returns the mapped list as stored. This collection has no value holder, only the
		// fetch-group check.
		return _persistence_get_subTasks();
	}

	/**
	 * @param subTasks
	 *            the sub task list to set.
	 */
	public void setSubTasks(List<Task> subTasks) {
		_persistence_set_subTasks(subTasks);
	}

	/**
	 * @param parentTask
	 *            the parent task to set.
	 */
	public void setParentTask(Task parentTask) {
		// Updates both the field and its value holder and reports the change, but does not add
		// this task to the parent's subTasks list; callers keep the two sides consistent
		// themselves.
		_persistence_set_parentTask(parentTask);
	}

	/**
	 * @return the fail mode.
	 */
	public String getFailMode() {
		return _persistence_get_failMode();
	}

	/**
	 * @param failMode
	 *            the fail mode to set.
	 */
	public void setFailMode(String failMode) {
		_persistence_set_failMode(failMode);
	}

	/**
	 * @return the progress percentage of the task.
	 */
	public Integer getProgressPercentage() {
		return _persistence_get_progressPercentage();
	}

	/**
	 * @param progressPercentage
	 *            the progress percentage of task to set.
	 */
	public void setProgressPercentage(Integer progressPercentage) {
		_persistence_set_progressPercentage(progressPercentage);
	}

	/**
	 * @return the start time of task.
	 */
	public Date getStartTime() {
		return _persistence_get_startTime();
	}

	/**
	 * @param startTime
	 *            the start time of task to set.
	 */
	public void setStartTime(Date startTime) {
		_persistence_set_startTime(startTime);
	}

	/**
	 * @return the end time of task.
	 */
	public Date getEndTime() {
		return _persistence_get_endTime();
	}

	/**
	 * @param endTime
	 *            the end time of the task to set.
	 */
	public void setEndTime(Date endTime) {
		_persistence_set_endTime(endTime);
	}

	/**
	 * @return the created by user of task.
	 */
	public User getCreatedBy() {
		// Reads through the createdBy value holder, which overwrites the field before it is
		// returned.
		return _persistence_get_createdBy();
	}

	/**
	 * @param createdBy
	 *            the created by user of task to set.
	 */
	public void setCreatedBy(User createdBy) {
		_persistence_set_createdBy(createdBy);
	}

	/**
	 * @return the archived flag of task.
	 */
	public Boolean getArchived() {
		return _persistence_get_archived();
	}

	/**
	 * @param archived
	 *            the archived flag of task to set.
	 */
	public void setArchived(Boolean archived) {
		_persistence_set_archived(archived);
	}

	/**
	 * @return the queue id.
	 */
	public Integer getQueueID() {
		return _persistence_get_queueID();
	}

	/**
	 * @param queueID
	 *            the queue id to set.
	 */
	public void setQueueID(Integer queueID) {
		_persistence_set_queueID(queueID);
	}

	/**
	 * @return the task log.
	 */
	public String getLog() {
		return _persistence_get_log();
	}

	/**
	 * @param log
	 *            the task log to set.
	 */
	public void setLog(String log) {
		_persistence_set_log(log);
	}

	/**
	 * @return the dependent task id.
	 */
	public Integer getDependentTaskID() {
		return _persistence_get_dependentTaskID();
	}

	/**
	 * @param dependentTaskID
	 *            the dependent task id to set.
	 */
	public void setDependentTaskID(Integer dependentTaskID) {
		_persistence_set_dependentTaskID(dependentTaskID);
	}

	public Task getDependentTask() {
		return _persistence_get_dependentTask();
	}

	/**
	 * Also sets the DependentTaskID column, which is the one written.
	 */
	public void setDependentTask(Task dependentTask) {
		// Set first, so two change events fire in order: one for dependentTask, then one for
		// dependentTaskID.
		_persistence_set_dependentTask(dependentTask);
		// The other task must already have an id. The conditional mixes int 0 with Integer, so
		// Java unboxes getId(), and a null id throws NullPointerException after dependentTask has
		// already been replaced. With no dependency the column becomes 0: setDependentTask(null)
		// leaves dependentTask null and DependentTaskID 0.
		setDependentTaskID(dependentTask == null ? 0 : dependentTask.getId());
	}

	/**
	 * @return the remote flag of task.
	 */
	public Boolean getRemote() {
		return _persistence_get_remote();
	}

	/**
	 * @param remote
	 *            the remote flag of task to set.
	 */
	public void setRemote(Boolean remote) {
		_persistence_set_remote(remote);
	}

	@Override
	public int hashCode() {
		// Folds 21 attributes in a fixed order with the multiply-by-31 scheme, counting null as 0.
		// For example, starting from 1 with archived = Boolean.TRUE (hash 1231), the first step
		// gives 31 * 1 + 1231 = 1262; later steps wrap around as Java int arithmetic does. Every
		// mutable column feeds the result, so changing a field after the task is used as a HashSet
		// element or HashMap key moves it to another bucket.
		final int prime = 31;
		int result = 1;
		// Values come through the tracked getters rather than the fields, so hashing an entity
		// with unfetched attributes runs the fetch-group handling for each of them and reads
		// createdBy and parentTask through their holders.
		result = prime * result + ((_persistence_get_archived() == null) ? 0 : _persistence_get_archived().hashCode());
		result = prime * result
				+ ((_persistence_get_createdBy() == null) ? 0 : _persistence_get_createdBy().hashCode());
		result = prime * result
				+ ((_persistence_get_dependentTaskID() == null) ? 0 : _persistence_get_dependentTaskID().hashCode());
		result = prime * result
				+ ((_persistence_get_description() == null) ? 0 : _persistence_get_description().hashCode());
		result = prime * result + ((_persistence_get_endTime() == null) ? 0 : _persistence_get_endTime().hashCode());
		result = prime * result
				+ ((_persistence_get_errorCode() == null) ? 0 : _persistence_get_errorCode().hashCode());
		result = prime * result
				+ ((_persistence_get_executeType() == null) ? 0 : _persistence_get_executeType().hashCode());
		result = prime * result
				+ ((_persistence_get_failMode() == null) ? 0 : _persistence_get_failMode().hashCode());
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_log() == null) ? 0 : _persistence_get_log().hashCode());
		// Only the parent's id is mixed in, not the parent's full hash. subTasks, taskProperties
		// and the dependentTask object are left out entirely, so hashing never walks from a child
		// to its parent and back.
		result = prime * result
				+ (_persistence_get_parentTask() == null ? 0 : Objects.hashCode(_persistence_get_parentTask().getId()));
		result = prime
				* result
				+ ((_persistence_get_progressPercentage() == null) ? 0 : _persistence_get_progressPercentage()
						.hashCode());
		result = prime * result + ((_persistence_get_queueID() == null) ? 0 : _persistence_get_queueID().hashCode());
		result = prime * result + ((_persistence_get_remote() == null) ? 0 : _persistence_get_remote().hashCode());
		result = prime * result
				+ ((_persistence_get_resourceID() == null) ? 0 : _persistence_get_resourceID().hashCode());
		result = prime * result
				+ ((_persistence_get_resourceType() == null) ? 0 : _persistence_get_resourceType().hashCode());
		result = prime
				* result
				+ ((_persistence_get_resultDescription() == null) ? 0 : _persistence_get_resultDescription().hashCode());
		result = prime * result + ((_persistence_get_startTime() == null) ? 0 : _persistence_get_startTime().hashCode());
		result = prime * result + ((_persistence_get_status() == null) ? 0 : _persistence_get_status().hashCode());
		result = prime * result + ((_persistence_get_taskType() == null) ? 0 : _persistence_get_taskType().hashCode());
		result = prime * result + ((_persistence_get_token() == null) ? 0 : _persistence_get_token().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Checks the same 21 attributes that hashCode uses, keeping the two consistent. getClass()
		// rather than instanceof means an instance of a subclass never equals a plain Task.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Task other = (Task) obj;
		if (_persistence_get_archived() == null) {
			if (other._persistence_get_archived() != null)
				return false;
		} else if (!_persistence_get_archived().equals(other._persistence_get_archived()))
			return false;
		// The creating users are compared with User.equals, read through the value holders on both
		// sides.
		if (_persistence_get_createdBy() == null) {
			if (other._persistence_get_createdBy() != null)
				return false;
		} else if (!_persistence_get_createdBy().equals(other._persistence_get_createdBy()))
			return false;
		if (_persistence_get_dependentTaskID() == null) {
			if (other._persistence_get_dependentTaskID() != null)
				return false;
		} else if (!_persistence_get_dependentTaskID().equals(other._persistence_get_dependentTaskID()))
			return false;
		if (_persistence_get_description() == null) {
			if (other._persistence_get_description() != null)
				return false;
		} else if (!_persistence_get_description().equals(other._persistence_get_description()))
			return false;
		if (_persistence_get_endTime() == null) {
			if (other._persistence_get_endTime() != null)
				return false;
		} else if (!_persistence_get_endTime().equals(other._persistence_get_endTime()))
			return false;
		if (_persistence_get_errorCode() == null) {
			if (other._persistence_get_errorCode() != null)
				return false;
		} else if (!_persistence_get_errorCode().equals(other._persistence_get_errorCode()))
			return false;
		if (_persistence_get_executeType() == null) {
			if (other._persistence_get_executeType() != null)
				return false;
		} else if (!_persistence_get_executeType().equals(other._persistence_get_executeType()))
			return false;
		if (_persistence_get_failMode() == null) {
			if (other._persistence_get_failMode() != null)
				return false;
		} else if (!_persistence_get_failMode().equals(other._persistence_get_failMode()))
			return false;
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null)
				return false;
		} else if (!_persistence_get_id().equals(other._persistence_get_id()))
			return false;
		if (_persistence_get_log() == null) {
			if (other._persistence_get_log() != null)
				return false;
		} else if (!_persistence_get_log().equals(other._persistence_get_log()))
			return false;
		// Parents match when both are null, or both are present with equal ids. Two parents whose
		// ids are both null also match, since Objects.equals(null, null) is true.
		if (_persistence_get_parentTask() == null) {
			if (other._persistence_get_parentTask() != null)
				return false;
		} else if (other._persistence_get_parentTask() == null
				|| !Objects.equals(_persistence_get_parentTask().getId(), other._persistence_get_parentTask().getId()))
			return false;
		if (_persistence_get_progressPercentage() == null) {
			if (other._persistence_get_progressPercentage() != null)
				return false;
		} else if (!_persistence_get_progressPercentage().equals(other._persistence_get_progressPercentage()))
			return false;
		if (_persistence_get_queueID() == null) {
			if (other._persistence_get_queueID() != null)
				return false;
		} else if (!_persistence_get_queueID().equals(other._persistence_get_queueID()))
			return false;
		if (_persistence_get_remote() == null) {
			if (other._persistence_get_remote() != null)
				return false;
		} else if (!_persistence_get_remote().equals(other._persistence_get_remote()))
			return false;
		if (_persistence_get_resourceID() == null) {
			if (other._persistence_get_resourceID() != null)
				return false;
		} else if (!_persistence_get_resourceID().equals(other._persistence_get_resourceID()))
			return false;
		if (_persistence_get_resourceType() == null) {
			if (other._persistence_get_resourceType() != null)
				return false;
		} else if (!_persistence_get_resourceType().equals(other._persistence_get_resourceType()))
			return false;
		if (_persistence_get_resultDescription() == null) {
			if (other._persistence_get_resultDescription() != null)
				return false;
		} else if (!_persistence_get_resultDescription().equals(other._persistence_get_resultDescription()))
			return false;
		if (_persistence_get_startTime() == null) {
			if (other._persistence_get_startTime() != null)
				return false;
		} else if (!_persistence_get_startTime().equals(other._persistence_get_startTime()))
			return false;
		if (_persistence_get_status() == null) {
			if (other._persistence_get_status() != null)
				return false;
		} else if (!_persistence_get_status().equals(other._persistence_get_status()))
			return false;
		if (_persistence_get_taskType() == null) {
			if (other._persistence_get_taskType() != null)
				return false;
		} else if (!_persistence_get_taskType().equals(other._persistence_get_taskType()))
			return false;
		if (_persistence_get_token() == null) {
			if (other._persistence_get_token() != null)
				return false;
		} else if (!_persistence_get_token().equals(other._persistence_get_token()))
			return false;
		// Reached only when every one of the 21 compared attributes matched.
		return true;
	}

	@Override
	public String toString() {
		// Lists the scalar columns and the creating user, rendered by User's toString. The parent,
		// sub tasks, properties and dependent task object are left out. Values come through the
		// tracked getters, so printing also runs the fetch-group check.
		return "Task [id=" + _persistence_get_id() + ", description=" + _persistence_get_description() + ", token="
				+ _persistence_get_token() + ", resourceType=" + _persistence_get_resourceType() + ", resourceID="
				+ _persistence_get_resourceID() + ", taskType=" + _persistence_get_taskType() + ", status="
				+ _persistence_get_status() + ", errorCode=" + _persistence_get_errorCode() + ", resultDescription="
				+ _persistence_get_resultDescription() + ", executeType=" + _persistence_get_executeType()
				+ ", failMode=" + _persistence_get_failMode() + ", progressPercentage="
				+ _persistence_get_progressPercentage() + ", startTime=" + _persistence_get_startTime() + ", endTime="
				+ _persistence_get_endTime() + ", createdBy=" + _persistence_get_createdBy() + ", archived="
				+ _persistence_get_archived() + ", queueID=" + _persistence_get_queueID() + ", log="
				+ _persistence_get_log() + ", dependentTaskID=" + _persistence_get_dependentTaskID() + ", remote="
				+ _persistence_get_remote() + "]";
	}

    /**
     * Runs on a shallow copy, which starts out sharing the source's parentTask and createdBy
     * holders. Each non-null holder is replaced by its clone so that setValue calls on the copy do
     * not reach the source. The listener, fetch group, session and cached primary key are then
     * cleared, so the copy fires no events and belongs to no session until these are set again.
     */
    public Object _persistence_post_clone() {
        if (this._persistence_parentTask_vh != null) {
            this ._persistence_parentTask_vh = (WeavedAttributeValueHolderInterface)_persistence_parentTask_vh.clone();
        }
        if (this._persistence_createdBy_vh != null) {
            this ._persistence_createdBy_vh = (WeavedAttributeValueHolderInterface)_persistence_createdBy_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * Delegates to super.clone() for the copy that _persistence_post_clone then adjusts. Any
     * Throwable from it, checked or not, is rethrown unchanged through sneakyThrow, so the method
     * declares no exceptions.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Cached primary key object, distinct from the id column. It is set and read only through
     * _persistence_setId and _persistence_getId and is cleared by _persistence_post_clone; being
     * transient, it is dropped by Java serialization.
     */
    protected transient Object _persistence_primaryKey;

    protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;

    /**
     * Returns the cached key object, not the id column. Note that getId and _persistence_getId
     * differ only by an underscore yet read different things.
     */
    public Object _persistence_getId() {
        return this._persistence_primaryKey;
    }

    public void _persistence_setId(Object primaryKey) {
        this._persistence_primaryKey = primaryKey;
    }

    /**
     * The cache key slot is only stored and returned here; _persistence_post_clone leaves it as
     * copied.
     */
    public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() {
        return this._persistence_cacheKey;
    }

    public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) {
        this._persistence_cacheKey = cacheKey;
    }

    /**
     * Ignores source and returns a new Task from the no-argument constructor, with no field
     * copied.
     */
    public Object _persistence_new(PersistenceObject source) {
        return new Task();
    }

    /**
     * Raw read by attribute name, covering all 24 persistent fields. It skips the fetch check, the
     * value holders and change events, and returns null for an unknown name. Names are compared
     * with ==, so the argument must be the same interned String as the literal; an equal but
     * separately built string matches nothing and yields null.
     */
    public Object _persistence_get(String attribute) {
        if (attribute == "queueID") {
            return this.queueID;
        }
        if (attribute == "resourceID") {
            return this.resourceID;
        }
        if (attribute == "log") {
            return this.log;
        }
        // Returns the field as it stands, which may not yet match what _persistence_parentTask_vh
        // carries.
        if (attribute == "parentTask") {
            return this.parentTask;
        }
        if (attribute == "subTasks") {
            return this.subTasks;
        }
        if (attribute == "description") {
            return this.description;
        }
        if (attribute == "errorCode") {
            return this.errorCode;
        }
        if (attribute == "remote") {
            return this.remote;
        }
        if (attribute == "token") {
            return this.token;
        }
        if (attribute == "taskProperties") {
            return this.taskProperties;
        }
        if (attribute == "executeType") {
            return this.executeType;
        }
        if (attribute == "archived") {
            return this.archived;
        }
        if (attribute == "taskType") {
            return this.taskType;
        }
        if (attribute == "dependentTaskID") {
            return this.dependentTaskID;
        }
        if (attribute == "dependentTask") {
            return this.dependentTask;
        }
        if (attribute == "createdBy") {
            return this.createdBy;
        }
        if (attribute == "failMode") {
            return this.failMode;
        }
        if (attribute == "progressPercentage") {
            return this.progressPercentage;
        }
        if (attribute == "startTime") {
            return this.startTime;
        }
        if (attribute == "id") {
            return this.id;
        }
        if (attribute == "resultDescription") {
            return this.resultDescription;
        }
        if (attribute == "endTime") {
            return this.endTime;
        }
        if (attribute == "resourceType") {
            return this.resourceType;
        }
        if (attribute == "status") {
            return this.status;
        }
        return null;
    }

    /**
     * Raw write by attribute name, without fetch checks, holder updates or change events. An
     * unknown name is ignored, and a value of the wrong type fails with ClassCastException. Names
     * are matched with == exactly as in _persistence_get.
     */
    public void _persistence_set(String attribute, Object value) {
        if (attribute == "queueID") {
            this.queueID = (Integer)value;
            return;
        }
        if (attribute == "resourceID") {
            this.resourceID = (Integer)value;
            return;
        }
        if (attribute == "log") {
            this.log = (String)value;
            return;
        }
        // Writes only the field and leaves _persistence_parentTask_vh unchanged. The next
        // _persistence_get_parentTask copies the holder's value back into the field, which
        // discards this value unless the holder already agrees.
        if (attribute == "parentTask") {
            this.parentTask = (Task)value;
            return;
        }
        if (attribute == "subTasks") {
            // The raw List cast checks only that the value is a List; element types are not
            // checked here.
            this.subTasks = (List)value;
            return;
        }
        if (attribute == "description") {
            this.description = (String)value;
            return;
        }
        if (attribute == "errorCode") {
            this.errorCode = (String)value;
            return;
        }
        if (attribute == "remote") {
            this.remote = (Boolean)value;
            return;
        }
        if (attribute == "token") {
            this.token = (String)value;
            return;
        }
        if (attribute == "taskProperties") {
            this.taskProperties = (List)value;
            return;
        }
        if (attribute == "executeType") {
            this.executeType = (String)value;
            return;
        }
        if (attribute == "archived") {
            this.archived = (Boolean)value;
            return;
        }
        if (attribute == "taskType") {
            this.taskType = (String)value;
            return;
        }
        if (attribute == "dependentTaskID") {
            this.dependentTaskID = (Integer)value;
            return;
        }
        if (attribute == "dependentTask") {
            this.dependentTask = (Task)value;
            return;
        }
        // As with parentTask, only the field changes; _persistence_get_createdBy later overwrites
        // it from the createdBy holder.
        if (attribute == "createdBy") {
            this.createdBy = (User)value;
            return;
        }
        if (attribute == "failMode") {
            this.failMode = (String)value;
            return;
        }
        if (attribute == "progressPercentage") {
            this.progressPercentage = (Integer)value;
            return;
        }
        if (attribute == "startTime") {
            this.startTime = (Date)value;
            return;
        }
        if (attribute == "id") {
            this.id = (Integer)value;
            return;
        }
        if (attribute == "resultDescription") {
            this.resultDescription = (String)value;
            return;
        }
        if (attribute == "endTime") {
            this.endTime = (Date)value;
            return;
        }
        if (attribute == "resourceType") {
            this.resourceType = (String)value;
            return;
        }
        if (attribute == "status") {
            this.status = (String)value;
            return;
        }
    }

    public Integer _persistence_get_queueID() {
        _persistence_checkFetched("queueID");
        return this.queueID;
    }

    /**
     * The change event is sent before the assignment, while this.queueID still holds the old
     * value. Every tracked setter below follows this same order; reversing it would report the new
     * value as both old and new.
     */
    public void _persistence_set_queueID(Integer queueID) {
        _persistence_checkFetchedForSet("queueID");
        _persistence_propertyChange("queueID", this.queueID, queueID);
        this.queueID = queueID;
    }

    public Integer _persistence_get_resourceID() {
        _persistence_checkFetched("resourceID");
        return this.resourceID;
    }

    public void _persistence_set_resourceID(Integer resourceID) {
        _persistence_checkFetchedForSet("resourceID");
        _persistence_propertyChange("resourceID", this.resourceID, resourceID);
        this.resourceID = resourceID;
    }

    public String _persistence_get_log() {
        _persistence_checkFetched("log");
        return this.log;
    }

    public void _persistence_set_log(String log) {
        _persistence_checkFetchedForSet("log");
        _persistence_propertyChange("log", this.log, log);
        this.log = log;
    }

    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_parentTask_vh;

    /**
     * Creates the value holder of the parent task if it does not exist yet.
     */
    protected void _persistence_initialize_parentTask_vh() {
        if (_persistence_parentTask_vh == null) {
            // Wraps whatever the field holds now, possibly null, and flags the holder as newly
            // created so that _persistence_get_parentTask_vh resyncs it.
            _persistence_parentTask_vh = new ValueHolder(parentTask);
            _persistence_parentTask_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    public WeavedAttributeValueHolderInterface _persistence_get_parentTask_vh() {
        _persistence_initialize_parentTask_vh();
        // Syncs only when the holder is coordinated with the property or was just created here.
        // The getter's result is compared by reference with the holder's value; on a mismatch the
        // setter updates field and holder together and fires a change event.
        if (_persistence_parentTask_vh.isCoordinatedWithProperty() || _persistence_parentTask_vh.isNewlyWeavedValueHolder()) {
            Task parentTask = this._persistence_get_parentTask();
            if (parentTask != _persistence_parentTask_vh.getValue()) {
                _persistence_set_parentTask(parentTask);
            }
        }
        return _persistence_parentTask_vh;
    }

    public void _persistence_set_parentTask_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_parentTask_vh = valueHolder;
        // An instantiated holder already carries its value, so the value is pushed into the field
        // through the setter, which fires a change event if the value differs. An uninstantiated
        // holder has not produced its value yet, so the field is nulled and the next getter reads
        // through the holder instead of returning a stale object.
        if (valueHolder.isInstantiated()) {
            Task parentTask = this._persistence_get_parentTask();
            Object valueFromValueHolder = valueHolder.getValue(); 
            if (parentTask != valueFromValueHolder) {
                _persistence_set_parentTask((Task)valueFromValueHolder);
            }
        } else {
            parentTask = null;
        }
    }

    public Task _persistence_get_parentTask() {
        _persistence_checkFetched("parentTask");
        _persistence_initialize_parentTask_vh();
        // The field is overwritten from the holder on every read, so the holder is the source of
        // truth and the field only mirrors it.
        parentTask = (Task)_persistence_parentTask_vh.getValue();
        return this.parentTask;
    }

    public void _persistence_set_parentTask(Task parentTask) {
        _persistence_checkFetchedForSet("parentTask");
        _persistence_initialize_parentTask_vh();
        // Reloading the field from the holder first makes the change event carry the holder's
        // current value as the old value, rather than a possibly stale field.
        this.parentTask = (Task)_persistence_parentTask_vh.getValue();
        _persistence_propertyChange("parentTask", this.parentTask, parentTask);
        this.parentTask = parentTask;
        // Field and holder get the same object, so the next read, which copies from the holder,
        // returns it.
        _persistence_parentTask_vh.setValue(parentTask);
    }

    public List _persistence_get_subTasks() {
        _persistence_checkFetched("subTasks");
        return this.subTasks;
    }

    public void _persistence_set_subTasks(List subTasks) {
        _persistence_checkFetchedForSet("subTasks");
        _persistence_propertyChange("subTasks", this.subTasks, subTasks);
        this.subTasks = subTasks;
    }

    public String _persistence_get_description() {
        _persistence_checkFetched("description");
        return this.description;
    }

    public void _persistence_set_description(String description) {
        _persistence_checkFetchedForSet("description");
        _persistence_propertyChange("description", this.description, description);
        this.description = description;
    }

    public String _persistence_get_errorCode() {
        _persistence_checkFetched("errorCode");
        return this.errorCode;
    }

    public void _persistence_set_errorCode(String errorCode) {
        _persistence_checkFetchedForSet("errorCode");
        _persistence_propertyChange("errorCode", this.errorCode, errorCode);
        this.errorCode = errorCode;
    }

    public Boolean _persistence_get_remote() {
        _persistence_checkFetched("remote");
        return this.remote;
    }

    public void _persistence_set_remote(Boolean remote) {
        _persistence_checkFetchedForSet("remote");
        _persistence_propertyChange("remote", this.remote, remote);
        this.remote = remote;
    }

    public String _persistence_get_token() {
        _persistence_checkFetched("token");
        return this.token;
    }

    public void _persistence_set_token(String token) {
        _persistence_checkFetchedForSet("token");
        _persistence_propertyChange("token", this.token, token);
        this.token = token;
    }

    public List _persistence_get_taskProperties() {
        _persistence_checkFetched("taskProperties");
        return this.taskProperties;
    }

    public void _persistence_set_taskProperties(List taskProperties) {
        _persistence_checkFetchedForSet("taskProperties");
        _persistence_propertyChange("taskProperties", this.taskProperties, taskProperties);
        this.taskProperties = taskProperties;
    }

    public String _persistence_get_executeType() {
        _persistence_checkFetched("executeType");
        return this.executeType;
    }

    public void _persistence_set_executeType(String executeType) {
        _persistence_checkFetchedForSet("executeType");
        _persistence_propertyChange("executeType", this.executeType, executeType);
        this.executeType = executeType;
    }

    public Boolean _persistence_get_archived() {
        _persistence_checkFetched("archived");
        return this.archived;
    }

    public void _persistence_set_archived(Boolean archived) {
        _persistence_checkFetchedForSet("archived");
        _persistence_propertyChange("archived", this.archived, archived);
        this.archived = archived;
    }

    public String _persistence_get_taskType() {
        _persistence_checkFetched("taskType");
        return this.taskType;
    }

    public void _persistence_set_taskType(String taskType) {
        _persistence_checkFetchedForSet("taskType");
        _persistence_propertyChange("taskType", this.taskType, taskType);
        this.taskType = taskType;
    }

    public Integer _persistence_get_dependentTaskID() {
        _persistence_checkFetched("dependentTaskID");
        return this.dependentTaskID;
    }

    public void _persistence_set_dependentTaskID(Integer dependentTaskID) {
        _persistence_checkFetchedForSet("dependentTaskID");
        _persistence_propertyChange("dependentTaskID", this.dependentTaskID, dependentTaskID);
        this.dependentTaskID = dependentTaskID;
    }

    public Task _persistence_get_dependentTask() {
        // This ManyToOne declares no fetch type, so JPA's default of eager applies, and it has no
        // value holder: the field is returned directly after the fetch check.
        _persistence_checkFetched("dependentTask");
        return this.dependentTask;
    }

    public void _persistence_set_dependentTask(Task dependentTask) {
        _persistence_checkFetchedForSet("dependentTask");
        // Fires its own event, separate from the one setDependentTask then causes for
        // dependentTaskID.
        _persistence_propertyChange("dependentTask", this.dependentTask, dependentTask);
        this.dependentTask = dependentTask;
    }

    /**
     * Holder for the creating user, kept out of JPA and XML mapping like the parent holder, and
     * null until first use.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_createdBy_vh;

    /**
     * Creates the value holder of the creating user if it does not exist yet.
     */
    protected void _persistence_initialize_createdBy_vh() {
        if (_persistence_createdBy_vh == null) {
            // Wraps the current field value, possibly null, and flags the holder as newly created
            // so _persistence_get_createdBy_vh resyncs it.
            _persistence_createdBy_vh = new ValueHolder(createdBy);
            _persistence_createdBy_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    public WeavedAttributeValueHolderInterface _persistence_get_createdBy_vh() {
        _persistence_initialize_createdBy_vh();
        // Same coordination rule as for the parent: on a reference mismatch, the setter realigns
        // field and holder and fires an event.
        if (_persistence_createdBy_vh.isCoordinatedWithProperty() || _persistence_createdBy_vh.isNewlyWeavedValueHolder()) {
            User createdBy = this._persistence_get_createdBy();
            if (createdBy != _persistence_createdBy_vh.getValue()) {
                _persistence_set_createdBy(createdBy);
            }
        }
        return _persistence_createdBy_vh;
    }

    public void _persistence_set_createdBy_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_createdBy_vh = valueHolder;
        // An instantiated holder's value is pushed into the field; otherwise the field is nulled
        // so the next read goes through the holder.
        if (valueHolder.isInstantiated()) {
            User createdBy = this._persistence_get_createdBy();
            Object valueFromValueHolder = valueHolder.getValue(); 
            if (createdBy != valueFromValueHolder) {
                _persistence_set_createdBy((User)valueFromValueHolder);
            }
        } else {
            createdBy = null;
        }
    }

    public User _persistence_get_createdBy() {
        _persistence_checkFetched("createdBy");
        _persistence_initialize_createdBy_vh();
        // The holder wins on every read; a value put into the field by _persistence_set is
        // replaced here.
        createdBy = (User)_persistence_createdBy_vh.getValue();
        return this.createdBy;
    }

    public void _persistence_set_createdBy(User createdBy) {
        _persistence_checkFetchedForSet("createdBy");
        _persistence_initialize_createdBy_vh();
        // The field is loaded from the holder first so the change event reports the holder's value
        // as the old one.
        this.createdBy = (User)_persistence_createdBy_vh.getValue();
        _persistence_propertyChange("createdBy", this.createdBy, createdBy);
        this.createdBy = createdBy;
        _persistence_createdBy_vh.setValue(createdBy);
    }

    public String _persistence_get_failMode() {
        _persistence_checkFetched("failMode");
        return this.failMode;
    }

    public void _persistence_set_failMode(String failMode) {
        _persistence_checkFetchedForSet("failMode");
        _persistence_propertyChange("failMode", this.failMode, failMode);
        this.failMode = failMode;
    }

    public Integer _persistence_get_progressPercentage() {
        _persistence_checkFetched("progressPercentage");
        return this.progressPercentage;
    }

    public void _persistence_set_progressPercentage(Integer progressPercentage) {
        _persistence_checkFetchedForSet("progressPercentage");
        _persistence_propertyChange("progressPercentage", this.progressPercentage, progressPercentage);
        this.progressPercentage = progressPercentage;
    }

    public Date _persistence_get_startTime() {
        _persistence_checkFetched("startTime");
        return this.startTime;
    }

    public void _persistence_set_startTime(Date startTime) {
        _persistence_checkFetchedForSet("startTime");
        _persistence_propertyChange("startTime", this.startTime, startTime);
        this.startTime = startTime;
    }

    public Integer _persistence_get_id() {
        _persistence_checkFetched("id");
        return this.id;
    }

    public void _persistence_set_id(Integer id) {
        _persistence_checkFetchedForSet("id");
        _persistence_propertyChange("id", this.id, id);
        this.id = id;
    }

    public String _persistence_get_resultDescription() {
        _persistence_checkFetched("resultDescription");
        return this.resultDescription;
    }

    public void _persistence_set_resultDescription(String resultDescription) {
        _persistence_checkFetchedForSet("resultDescription");
        _persistence_propertyChange("resultDescription", this.resultDescription, resultDescription);
        this.resultDescription = resultDescription;
    }

    public Date _persistence_get_endTime() {
        _persistence_checkFetched("endTime");
        return this.endTime;
    }

    public void _persistence_set_endTime(Date endTime) {
        _persistence_checkFetchedForSet("endTime");
        _persistence_propertyChange("endTime", this.endTime, endTime);
        this.endTime = endTime;
    }

    public String _persistence_get_resourceType() {
        _persistence_checkFetched("resourceType");
        return this.resourceType;
    }

    public void _persistence_set_resourceType(String resourceType) {
        _persistence_checkFetchedForSet("resourceType");
        _persistence_propertyChange("resourceType", this.resourceType, resourceType);
        this.resourceType = resourceType;
    }

    public String _persistence_get_status() {
        _persistence_checkFetched("status");
        return this.status;
    }

    public void _persistence_set_status(String status) {
        _persistence_checkFetchedForSet("status");
        _persistence_propertyChange("status", this.status, status);
        this.status = status;
    }

    /**
     * Null means no events are sent; _persistence_post_clone resets it to null on copies.
     */
    protected transient PropertyChangeListener _persistence_listener;

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
     }
    
    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        _persistence_listener = listener;
    }
    
    public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
        // Events fire only when a listener is registered and the values differ by reference.
        // Setting the same String object again is silent, while an equal String built separately
        // still fires an event; two nulls never do.
        if (_persistence_listener != null && oldValue != newValue) {
            _persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
        }
    }

    /**
     * Null means every attribute counts as fetched; otherwise only the attributes the group names
     * do.
     */
    @Transient
    @XmlTransient
    protected org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;

    /**
     * Only stored and returned by the accessors below; nothing in this class reads it for its own
     * decisions.
     */
    protected transient boolean _persistence_shouldRefreshFetchGroup;

    /**
     * Transient, so it is not serialized; _persistence_post_clone clears it so a copy is not bound
     * to the source's session.
     */
    protected transient org.eclipse.persistence.sessions.Session _persistence_session;

    public org.eclipse.persistence.sessions.Session _persistence_getSession() {
        return _persistence_session;
    }

    public void _persistence_setSession(org.eclipse.persistence.sessions.Session session) {
        this._persistence_session = session;
    }

    public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
    }

    public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup fetchGroup) {
        this._persistence_fetchGroup = fetchGroup;
    }

    public boolean _persistence_shouldRefreshFetchGroup() {
        return _persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
        this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }
    
    public void _persistence_resetFetchGroup() {
    }

    public boolean _persistence_isAttributeFetched(String attribute) {
        // With no fetch group this is true for any name. For example, with a fetch group naming
        // only id and status, asking about log returns false and the getters take the unfetched
        // path.
        return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    public void _persistence_checkFetched(String attribute) {
        if (! _persistence_isAttributeFetched(attribute)) {
            // An unfetched attribute is passed, together with this entity, to EclipseLink's
            // EntityManagerImpl before the caller reads the field.
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    public void _persistence_checkFetchedForSet(String attribute) {
        if (! _persistence_isAttributeFetched(attribute)) {
            // Same check on the write path, using the set-side handler, so a setter never
            // overwrites an attribute the fetch group did not cover without that handler running
            // first.
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }

    /**
     * Relationship info kept as given, transient, and not cleared by _persistence_post_clone.
     */
    protected transient List _persistence_relationshipInfo;

    public List _persistence_getRelationships() {
        return this._persistence_relationshipInfo;
    }

    public void _persistence_setRelationships(List relationships) {
        this._persistence_relationshipInfo = relationships;
    }

    /**
     * Link slot for EclipseLink's REST support, transient and stored as given.
     */
    protected transient Link _persistence_href;

    public Link _persistence_getHref() {
        return _persistence_href;
    }

    public void _persistence_setHref(Link link) {
        _persistence_href = link;
    }

    /**
     * Rethrows the given throwable without declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // as is. At a call site like throw sneakyThrow(t), Java infers T as RuntimeException, so
        // no checked exception needs declaring. The RuntimeException return type only lets the
        // caller end that path with throw; the method never returns normally.
        throw (T) thrown;
    }

}
