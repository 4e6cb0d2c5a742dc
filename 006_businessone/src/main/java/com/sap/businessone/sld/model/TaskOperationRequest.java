/*
 * Maps a request made against a task to the TaskOperationRequest table and to an OData entity set
 * with inserts disabled; the request holds an applicant user and group, an optional processor, two
 * timestamps, a processed flag and comments. Every public getter and setter goes through a
 * _persistence_get_ or _persistence_set_ pair. Each pair first asks the fetch group whether the
 * attribute is loaded, and the setters also report the old and new value to any property change
 * listener that has been set. The four to-one relations are kept both in a plain field and in a
 * value holder so they can load lazily, and the accessors keep the two in step. The other members
 * give EclipseLink its per-instance state: primary key, cache key, session, fetch group and REST
 * data, plus a shallow-clone hook.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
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
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

@Table(name = "TaskOperationRequest")
@Entity
@DataService(insertable = false, entitySetName = "TaskOperationRequests", entityName = "TaskOperationRequest")
public class TaskOperationRequest extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	private static final long serialVersionUID = 8377012574133742022L;

	/**
	 * Primary key, exposed to OData as ID; public access goes through _persistence_get_id and
	 * _persistence_set_id, so fetch-group checks and change events apply to it.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;
	
	/**
	 * Lazy relation whose join column is NOT NULL. The field can lag behind _persistence_task_vh
	 * until _persistence_get_task copies the holder's value back, so read it through the getter
	 * rather than directly.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="Task_Id", nullable = false)
	@DataServiceColumn(name = "Task")
	private Task task;
	
	/**
	 * Lazy, NOT NULL relation to the requesting user; kept in step with _persistence_applicant_vh
	 * the same way as task.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="Applicant_Id", nullable = false)
	@DataServiceColumn(name = "Applicant")
	private User applicant;
	
	/**
	 * Lazy, NOT NULL relation to the applicant's group; kept in step with
	 * _persistence_applicantGrp_vh.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="ApplicantGroup_Id", nullable = false)
	@DataServiceColumn(name = "ApplicantGroup")
	private Grp applicantGrp;
	
	/**
	 * The only relation whose join column allows null, so a request may have no processor yet.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name="Processor_Id")
	@DataServiceColumn(name = "Processor")
	private User processor;
	
	/**
	 * Public, but only writes made through setCreatedDate reach the change listener; assigning the
	 * field directly sends no event.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "CreatedDate")
	public Date createdDate;
	
	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "LastModifiedDate")
	public Date lastModifiedDate;

	@DataServiceColumn(name = "Processed")
	public Boolean processed;
	
	/**
	 * Column is limited to 250 characters.
	 */
	@Column(length=250)
	@DataServiceColumn(name = "Comments")
	private String comments;

	/**
	 * EclipseLink's cached key object, kept apart from id and set only through _persistence_setId;
	 * _persistence_post_clone clears it on a copy.
	 */
	protected transient Object _persistence_primaryKey;

	protected transient CacheKey _persistence_cacheKey;

	/**
	 * Null until first needed; _persistence_initialize_task_vh then creates a holder wrapping the
	 * current task field.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_task_vh;

	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_processor_vh;

	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_applicant_vh;

	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_applicantGrp_vh;

	/**
	 * Receives the events built in _persistence_propertyChange; while it is null, setters report
	 * nothing.
	 */
	protected transient PropertyChangeListener _persistence_listener;

	/**
	 * Null means every attribute counts as fetched (see _persistence_isAttributeFetched).
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;

	protected transient Session _persistence_session;

	/**
	 * Relationship list and link used by EclipseLink's REST support; plain holders with no logic.
	 */
	protected transient List _persistence_relationshipInfo;

	protected transient Link _persistence_href;

	/**
	 * Each public accessor below delegates to its _persistence_ counterpart, so reads may trigger
	 * lazy loading and writes fire change events.
	 */
	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public Task getTask() {
		return _persistence_get_task();
	}

	public void setTask(Task task) {
		_persistence_set_task(task);
	}

	public User getApplicant() {
		return _persistence_get_applicant();
	}

	public void setApplicant(User applicant) {
		_persistence_set_applicant(applicant);
	}

	public Grp getApplicantGrp() {
		return _persistence_get_applicantGrp();
	}

	public void setApplicantGrp(Grp applicantGrp) {
		_persistence_set_applicantGrp(applicantGrp);
	}

	public User getProcessor() {
		return _persistence_get_processor();
	}

	public void setProcessor(User processor) {
		_persistence_set_processor(processor);
	}

	public Date getLastModifiedDate() {
		return _persistence_get_lastModifiedDate();
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		_persistence_set_lastModifiedDate(lastModifiedDate);
	}

	public Boolean getProcessed() {
		return _persistence_get_processed();
	}

	public void setProcessed(Boolean processed) {
		_persistence_set_processed(processed);
	}

	public String getComments() {
		return _persistence_get_comments();
	}

	public void setComments(String comments) {
		_persistence_set_comments(comments);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Combines nine attributes with the usual 31 multiplier, in the same order equals compares
		// them. A null adds 0, and each relation adds only the hash of its target's getId().
		// Because the values come through the _persistence_get_ accessors, hashing can load lazy
		// relations. With every attribute null, each step only multiplies by 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_createdDate() == null) ? 0 : _persistence_get_createdDate().hashCode());
		result = prime * result + ((_persistence_get_applicant() == null) ? 0 : _persistence_get_applicant().getId().hashCode());
		result = prime * result + ((_persistence_get_applicantGrp() == null) ? 0 : _persistence_get_applicantGrp().getId().hashCode());
		result = prime * result + ((_persistence_get_comments() == null) ? 0 : _persistence_get_comments().hashCode());
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_lastModifiedDate() == null) ? 0 : _persistence_get_lastModifiedDate().hashCode());
		result = prime * result + ((_persistence_get_processed() == null) ? 0 : _persistence_get_processed().hashCode());
		result = prime * result + ((_persistence_get_processor() == null) ? 0 : _persistence_get_processor().getId().hashCode());
		result = prime * result + ((_persistence_get_task() == null) ? 0 : _persistence_get_task().getId().hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// The getClass check means a subclass instance never equals a TaskOperationRequest.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TaskOperationRequest other = (TaskOperationRequest) obj;
		// Compares the same nine attributes that hashCode uses, so equal objects hash alike.
		if (_persistence_get_createdDate() == null) {
			if (other._persistence_get_createdDate() != null)
				return false;
		} else if (!_persistence_get_createdDate().equals(other._persistence_get_createdDate()))
			return false;
		// Relations are compared by getId() alone, so two distinct User objects with the same id
		// count as equal; the other-side null check comes before its getId() call.
		if (_persistence_get_applicant() == null) {
			if (other._persistence_get_applicant() != null)
				return false;
		} else if (other._persistence_get_applicant() == null
				|| !_persistence_get_applicant().getId().equals(other._persistence_get_applicant().getId()))
			return false;
		if (_persistence_get_applicantGrp() == null) {
			if (other._persistence_get_applicantGrp() != null)
				return false;
		} else if (other._persistence_get_applicantGrp() == null
				|| !_persistence_get_applicantGrp().getId().equals(other._persistence_get_applicantGrp().getId()))
			return false;
		if (_persistence_get_comments() == null) {
			if (other._persistence_get_comments() != null)
				return false;
		} else if (!_persistence_get_comments().equals(other._persistence_get_comments()))
			return false;
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null)
				return false;
		} else if (!_persistence_get_id().equals(other._persistence_get_id()))
			return false;
		if (_persistence_get_lastModifiedDate() == null) {
			if (other._persistence_get_lastModifiedDate() != null)
				return false;
		} else if (!_persistence_get_lastModifiedDate().equals(other._persistence_get_lastModifiedDate()))
			return false;
		if (_persistence_get_processed() == null) {
			if (other._persistence_get_processed() != null)
				return false;
		} else if (!_persistence_get_processed().equals(other._persistence_get_processed()))
			return false;
		if (_persistence_get_processor() == null) {
			if (other._persistence_get_processor() != null)
				return false;
		} else if (other._persistence_get_processor() == null
				|| !_persistence_get_processor().getId().equals(other._persistence_get_processor().getId()))
			return false;
		if (_persistence_get_task() == null) {
			if (other._persistence_get_task() != null)
				return false;
		} else if (other._persistence_get_task() == null
				|| !_persistence_get_task().getId().equals(other._persistence_get_task().getId()))
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Calls the relation getters, so printing can load the lazy relations, and it embeds each
		// related object's own toString.
		return "TaskOperationRequest [id=" + _persistence_get_id() + ", task=" + _persistence_get_task()
				+ ", applicant=" + _persistence_get_applicant() + ", applicantGrp=" + _persistence_get_applicantGrp()
				+ ", processor=" + _persistence_get_processor() + ", createdDate=" + _persistence_get_createdDate()
				+ ", lastModifiedDate=" + _persistence_get_lastModifiedDate() + ", processed="
				+ _persistence_get_processed() + ", comments=" + _persistence_get_comments() + "]";
	}

	public Date getCreatedDate() {
		return _persistence_get_createdDate();
	}

	public void setCreatedDate(Date createdDate) {
		_persistence_set_createdDate(createdDate);
	}

	/**
	 * Runs on a copy made by _persistence_shallow_clone. That copy still shares the source's value
	 * holders, so each non-null holder is cloned to give the copy its own. Listener, fetch group,
	 * session and primary key are then dropped so the copy starts untracked, while cache key,
	 * relationship list, href and the refresh flag keep their copied values.
	 */
	public Object _persistence_post_clone() {
		if (_persistence_task_vh != null) {
			_persistence_task_vh = (WeavedAttributeValueHolderInterface) _persistence_task_vh.clone();
		}
		if (_persistence_processor_vh != null) {
			_persistence_processor_vh = (WeavedAttributeValueHolderInterface) _persistence_processor_vh.clone();
		}
		if (_persistence_applicant_vh != null) {
			_persistence_applicant_vh = (WeavedAttributeValueHolderInterface) _persistence_applicant_vh.clone();
		}
		if (_persistence_applicantGrp_vh != null) {
			_persistence_applicantGrp_vh = (WeavedAttributeValueHolderInterface) _persistence_applicantGrp_vh.clone();
		}
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Any throwable from super.clone() is rethrown unchanged through rethrow$ instead of being
	 * wrapped.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Returns the cached key object, not the id field; the two are set independently.
	 */
	public Object _persistence_getId() {
		return _persistence_primaryKey;
	}

	public void _persistence_setId(Object o) {
		_persistence_primaryKey = o;
	}

	public CacheKey _persistence_getCacheKey() {
		return _persistence_cacheKey;
	}

	public void _persistence_setCacheKey(CacheKey key) {
		_persistence_cacheKey = key;
	}

	/**
	 * Ignores its argument and returns a new empty instance.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new TaskOperationRequest();
	}

	// Attribute names are passed in as interned strings, so identity comparison is used.
	public Object _persistence_get(String s) {
		if (s == "processed") {
			return processed;
		}
		if (s == "createdDate") {
			return createdDate;
		}
		if (s == "comments") {
			return comments;
		}
		if (s == "task") {
			return task;
		}
		if (s == "lastModifiedDate") {
			return lastModifiedDate;
		}
		if (s == "id") {
			return id;
		}
		if (s == "processor") {
			return processor;
		}
		if (s == "applicant") {
			return applicant;
		}
		if (s == "applicantGrp") {
			return applicantGrp;
		}
		// An unknown name yields null, the same result as a known attribute whose value is null.
		return null;
	}

	/**
	 * Writes fields directly, with no fetch check and no change event, and it leaves the value
	 * holders untouched. If a holder already exists, a relation set here is replaced by the
	 * holder's value on the next _persistence_get_ call for it. An unknown name is ignored, and a
	 * value of the wrong type throws ClassCastException.
	 */
	public void _persistence_set(String s, Object o) {
		if (s == "processed") {
			processed = (Boolean) o;
			return;
		}
		if (s == "createdDate") {
			createdDate = (Date) o;
			return;
		}
		if (s == "comments") {
			comments = (String) o;
			return;
		}
		if (s == "task") {
			task = (Task) o;
			return;
		}
		if (s == "lastModifiedDate") {
			lastModifiedDate = (Date) o;
			return;
		}
		if (s == "id") {
			id = (Integer) o;
			return;
		}
		if (s == "processor") {
			processor = (User) o;
			return;
		}
		if (s == "applicant") {
			applicant = (User) o;
			return;
		}
		if (s == "applicantGrp") {
			applicantGrp = (Grp) o;
			return;
		}
	}

	/**
	 * Checks the fetch group before reading the field, so EclipseLink can handle an unloaded
	 * attribute first.
	 */
	public Boolean _persistence_get_processed() {
		_persistence_checkFetched("processed");
		return processed;
	}

	public void _persistence_set_processed(Boolean processed) {
		// Fires the event with the old value before assigning, which is why the old value is
		// passed explicitly; the same order holds in each scalar setter below.
		_persistence_checkFetchedForSet("processed");
		_persistence_propertyChange("processed", this.processed, processed);
		this.processed = processed;
	}

	public Date _persistence_get_createdDate() {
		_persistence_checkFetched("createdDate");
		return createdDate;
	}

	public void _persistence_set_createdDate(Date createdDate) {
		_persistence_checkFetchedForSet("createdDate");
		_persistence_propertyChange("createdDate", this.createdDate, createdDate);
		this.createdDate = createdDate;
	}

	public String _persistence_get_comments() {
		_persistence_checkFetched("comments");
		return comments;
	}

	public void _persistence_set_comments(String comments) {
		_persistence_checkFetchedForSet("comments");
		_persistence_propertyChange("comments", this.comments, comments);
		this.comments = comments;
	}

	/**
	 * Creates the holder once, wrapping whatever the field holds now; the newly-created flag makes
	 * _persistence_get_task_vh resync it on its first call.
	 */
	protected void _persistence_initialize_task_vh() {
		if (_persistence_task_vh == null) {
			_persistence_task_vh = new ValueHolder(task);
			_persistence_task_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * When the holder is coordinated with the property or newly created, the task is read through
	 * the getter and pushed back through the setter if it is not the same object as the holder's
	 * value. Otherwise the holder is returned as is.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_task_vh() {
		_persistence_initialize_task_vh();
		if (_persistence_task_vh.isCoordinatedWithProperty() || _persistence_task_vh.isNewlyWeavedValueHolder()) {
			Task task = _persistence_get_task();
			if (task != _persistence_task_vh.getValue()) {
				_persistence_set_task(task);
			}
		}
		return _persistence_task_vh;
	}

	/**
	 * Installs a holder from EclipseLink. An instantiated holder's value goes through the setter
	 * when it differs from the current task, which fires a change event. A holder not yet
	 * instantiated clears the field, so no stale object is read before the holder loads.
	 */
	public void _persistence_set_task_vh(WeavedAttributeValueHolderInterface wavhi) {
		_persistence_task_vh = wavhi;
		if (wavhi.isInstantiated()) {
			Task task = _persistence_get_task();
			Object value = wavhi.getValue();
			if (task != value) {
				_persistence_set_task((Task) value);
			}
		} else {
			this.task = null;
		}
	}

	/**
	 * The holder is treated as the source of truth: on each call its value, which may trigger a
	 * lazy load, is copied into the field and returned.
	 */
	public Task _persistence_get_task() {
		_persistence_checkFetched("task");
		_persistence_initialize_task_vh();
		task = (Task) _persistence_task_vh.getValue();
		return task;
	}

	/**
	 * The field is first refreshed from the holder so the event reports the holder's value as the
	 * old value; then field and holder both take the new task.
	 */
	public void _persistence_set_task(Task task) {
		_persistence_checkFetchedForSet("task");
		_persistence_initialize_task_vh();
		this.task = (Task) _persistence_task_vh.getValue();
		_persistence_propertyChange("task", this.task, task);
		this.task = task;
		_persistence_task_vh.setValue(task);
	}

	public Date _persistence_get_lastModifiedDate() {
		_persistence_checkFetched("lastModifiedDate");
		return lastModifiedDate;
	}

	public void _persistence_set_lastModifiedDate(Date lastModifiedDate) {
		_persistence_checkFetchedForSet("lastModifiedDate");
		_persistence_propertyChange("lastModifiedDate", this.lastModifiedDate, lastModifiedDate);
		this.lastModifiedDate = lastModifiedDate;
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
	 * Same holder pattern as task, applied to the nullable processor relation.
	 */
	protected void _persistence_initialize_processor_vh() {
		if (_persistence_processor_vh == null) {
			_persistence_processor_vh = new ValueHolder(processor);
			_persistence_processor_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * Resyncs the processor holder on first use or when it is coordinated with the property, as
	 * _persistence_get_task_vh does.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_processor_vh() {
		_persistence_initialize_processor_vh();
		if (_persistence_processor_vh.isCoordinatedWithProperty()
				|| _persistence_processor_vh.isNewlyWeavedValueHolder()) {
			User user = _persistence_get_processor();
			if (user != _persistence_processor_vh.getValue()) {
				_persistence_set_processor(user);
			}
		}
		return _persistence_processor_vh;
	}

	/**
	 * A holder not yet instantiated clears processor; an instantiated one has its value applied
	 * through the setter when it differs.
	 */
	public void _persistence_set_processor_vh(WeavedAttributeValueHolderInterface wavhi) {
		_persistence_processor_vh = wavhi;
		if (wavhi.isInstantiated()) {
			User user = _persistence_get_processor();
			Object value = wavhi.getValue();
			if (user != value) {
				_persistence_set_processor((User) value);
			}
		} else {
			processor = null;
		}
	}

	/**
	 * Copies the holder's value, possibly loaded lazily, into the field before returning it.
	 */
	public User _persistence_get_processor() {
		_persistence_checkFetched("processor");
		_persistence_initialize_processor_vh();
		processor = (User) _persistence_processor_vh.getValue();
		return processor;
	}

	/**
	 * Refreshes the field from the holder before firing the event, then updates field and holder
	 * together.
	 */
	public void _persistence_set_processor(User processor) {
		_persistence_checkFetchedForSet("processor");
		_persistence_initialize_processor_vh();
		this.processor = (User) _persistence_processor_vh.getValue();
		_persistence_propertyChange("processor", this.processor, processor);
		this.processor = processor;
		_persistence_processor_vh.setValue(processor);
	}

	/**
	 * Same holder pattern for applicant.
	 */
	protected void _persistence_initialize_applicant_vh() {
		if (_persistence_applicant_vh == null) {
			_persistence_applicant_vh = new ValueHolder(applicant);
			_persistence_applicant_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public WeavedAttributeValueHolderInterface _persistence_get_applicant_vh() {
		_persistence_initialize_applicant_vh();
		if (_persistence_applicant_vh.isCoordinatedWithProperty()
				|| _persistence_applicant_vh.isNewlyWeavedValueHolder()) {
			User user = _persistence_get_applicant();
			if (user != _persistence_applicant_vh.getValue()) {
				_persistence_set_applicant(user);
			}
		}
		return _persistence_applicant_vh;
	}

	/**
	 * Applies an instantiated holder's user through the setter, or clears applicant when the
	 * holder is not yet instantiated.
	 */
	public void _persistence_set_applicant_vh(WeavedAttributeValueHolderInterface wavhi) {
		_persistence_applicant_vh = wavhi;
		if (wavhi.isInstantiated()) {
			User user = _persistence_get_applicant();
			Object value = wavhi.getValue();
			if (user != value) {
				_persistence_set_applicant((User) value);
			}
		} else {
			applicant = null;
		}
	}

	/**
	 * Reads applicant from its holder and stores it in the field, like the other relation getters.
	 */
	public User _persistence_get_applicant() {
		_persistence_checkFetched("applicant");
		_persistence_initialize_applicant_vh();
		applicant = (User) _persistence_applicant_vh.getValue();
		return applicant;
	}

	/**
	 * Old value for the event comes from the holder, not from the possibly stale field.
	 */
	public void _persistence_set_applicant(User applicant) {
		_persistence_checkFetchedForSet("applicant");
		_persistence_initialize_applicant_vh();
		this.applicant = (User) _persistence_applicant_vh.getValue();
		_persistence_propertyChange("applicant", this.applicant, applicant);
		this.applicant = applicant;
		_persistence_applicant_vh.setValue(applicant);
	}

	/**
	 * Same holder pattern for applicantGrp.
	 */
	protected void _persistence_initialize_applicantGrp_vh() {
		if (_persistence_applicantGrp_vh == null) {
			_persistence_applicantGrp_vh = new ValueHolder(applicantGrp);
			_persistence_applicantGrp_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public WeavedAttributeValueHolderInterface _persistence_get_applicantGrp_vh() {
		_persistence_initialize_applicantGrp_vh();
		if (_persistence_applicantGrp_vh.isCoordinatedWithProperty()
				|| _persistence_applicantGrp_vh.isNewlyWeavedValueHolder()) {
			Grp grp = _persistence_get_applicantGrp();
			if (grp != _persistence_applicantGrp_vh.getValue()) {
				_persistence_set_applicantGrp(grp);
			}
		}
		return _persistence_applicantGrp_vh;
	}

	/**
	 * Applies an instantiated holder's group through the setter, or clears applicantGrp when the
	 * holder is not yet instantiated.
	 */
	public void _persistence_set_applicantGrp_vh(WeavedAttributeValueHolderInterface wavhi) {
		_persistence_applicantGrp_vh = wavhi;
		if (wavhi.isInstantiated()) {
			Grp grp = _persistence_get_applicantGrp();
			Object value = wavhi.getValue();
			if (grp != value) {
				_persistence_set_applicantGrp((Grp) value);
			}
		} else {
			applicantGrp = null;
		}
	}

	/**
	 * Reads applicantGrp from its holder and stores it in the field.
	 */
	public Grp _persistence_get_applicantGrp() {
		_persistence_checkFetched("applicantGrp");
		_persistence_initialize_applicantGrp_vh();
		applicantGrp = (Grp) _persistence_applicantGrp_vh.getValue();
		return applicantGrp;
	}

	/**
	 * Refreshes from the holder, fires the event, then sets field and holder to the new group.
	 */
	public void _persistence_set_applicantGrp(Grp applicantGrp) {
		_persistence_checkFetchedForSet("applicantGrp");
		_persistence_initialize_applicantGrp_vh();
		this.applicantGrp = (Grp) _persistence_applicantGrp_vh.getValue();
		_persistence_propertyChange("applicantGrp", this.applicantGrp, applicantGrp);
		this.applicantGrp = applicantGrp;
		_persistence_applicantGrp_vh.setValue(applicantGrp);
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	/**
	 * Fires only when a listener is set and the two references differ, comparing by identity.
	 * Setting comments to a new String "a" over an existing "a" still fires an event; setting the
	 * same object again, or null over null, does not.
	 */
	public void _persistence_propertyChange(String s, Object o, Object o1) {
		if (_persistence_listener != null && o != o1) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, s, o, o1));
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

	/**
	 * Replacing the group changes which attributes _persistence_isAttributeFetched treats as
	 * loaded.
	 */
	public void _persistence_setFetchGroup(FetchGroup group) {
		_persistence_fetchGroup = group;
	}

	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean z) {
		_persistence_shouldRefreshFetchGroup = z;
	}

	public void _persistence_resetFetchGroup() {}

	/**
	 * With no fetch group every attribute counts as loaded; otherwise only those the group
	 * contains. For example, a group holding just id and task sends getComments() down the
	 * unfetched path.
	 */
	public boolean _persistence_isAttributeFetched(String s) {
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(s);
	}

	/**
	 * Hands an unloaded attribute to EntityManagerImpl before the caller reads the field.
	 */
	public void _persistence_checkFetched(String s) {
		if (!_persistence_isAttributeFetched(s)) {
			EntityManagerImpl.processUnfetchedAttribute(this, s);
		}
	}

	/**
	 * Setter variant; it is called before the old value is read for the change event.
	 */
	public void _persistence_checkFetchedForSet(String s) {
		if (!_persistence_isAttributeFetched(s)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, s);
		}
	}

	/**
	 * Plain holder for REST relationship data; no logic is attached.
	 */
	public List _persistence_getRelationships() {
		return _persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(List list) {
		_persistence_relationshipInfo = list;
	}

	public Link _persistence_getHref() {
		return _persistence_href;
	}

	/**
	 * Stores the link as given, with no check.
	 */
	public void _persistence_setHref(Link link) {
		_persistence_href = link;
	}

	// Rethrows a checked throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original throwable propagates unchanged; the
		// RuntimeException return type only lets callers write throw rethrow$(...).
		throw (T) thrown;
	}
}
