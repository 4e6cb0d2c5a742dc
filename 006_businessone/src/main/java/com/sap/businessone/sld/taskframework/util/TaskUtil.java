/*
 * Static helpers for the task framework, all working through the thread's current JPA
 * EntityManager from JPASession: they look up Task rows and their name/value TaskProperty rows,
 * change status, progress and result fields, and decide whether a task tree has finished. Tasks
 * form a tree through parentTask, and the recursive helpers (changeTaskTreeStatus, getLeafTasks,
 * getTaskProgressPercentage) walk it by querying direct children at each level. Some writers open
 * and commit their own transaction, while addTaskProperty(Task, ...), addTaskProperties and
 * logError only change or persist entities and rely on the caller's transaction. Statuses are
 * plain strings; Java checks compare them case-insensitively and treat Successful, Failed and
 * Cancelled as terminal. When a status or result update throws, the transaction is rolled back and
 * any executor task for that id in TaskManager's running map is removed and woken.
 */
package com.sap.businessone.sld.taskframework.util;

import com.google.gson.Gson;
import com.sap.businessone.base.BaseObject;
import com.sap.businessone.license.exception.LicenseManagerException;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskAuthorization;
import com.sap.businessone.sld.model.TaskOperationRequest;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.TaskType;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.utils.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TaskUtil {
	/**
	 * Public and non-final, so other code can read or replace this capacity at runtime; nothing in
	 * this class uses it.
	 */
	public static Integer ThreadPoolCapacity = 100;

	private static final Logger logger = LoggerFactory.getLogger(TaskUtil.class);

	/**
	 * Weight given to a remote leaf task in getTaskProgressPercentage, so one such task counts as
	 * much as nine local leaf tasks.
	 */
	private static final Integer LongRunningTaskWeighting = 9;

	/**
	 * Returns silently for id 0, a blank name or a task id that is not found. The method runs its
	 * own begin/commit, so it must not be called while a transaction is already active on the same
	 * EntityManager.
	 */
	public static void addTaskProperty(int taskId, String propName, String propVal) {
		if (taskId == 0 || StringUtils.isBlank(propName)) {
			return;
		}

		Task task = getTask(taskId);
		if (task == null) {
			return;
		}

		EntityManager em = JPASession.currentEntityManager();
		em.getTransaction().begin();
		TaskProperty prop = new TaskProperty();
		prop.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
		prop.setName(propName);
		// A null value is stored as an empty string, so readers of getValue never see null for
		// properties written here.
		prop.setValue(propVal == null ? "" : propVal);
		prop.setTask(task);
		em.persist(prop);

		em.getTransaction().commit();
	}

	/**
	 * Opens no transaction, so the caller must already be inside one (finishTask with properties
	 * is such a caller). The new property is also appended to the task's in-memory list, so
	 * findTaskProperty on the same Task instance sees it before any reload.
	 */
	public static void addTaskProperty(Task task, String propName, String propVal) {
		TaskProperty taskProperty = new TaskProperty();
		taskProperty.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
		taskProperty.setName(propName);
		taskProperty.setValue(propVal);
		taskProperty.setTask(task);
		JPASession.currentEntityManager().persist(taskProperty);
		task.getTaskProperties().add(taskProperty);
	}

	/**
	 * A null map is ignored; each entry becomes one TaskProperty through addTaskProperty(Task,
	 * ...), so the caller's transaction is needed here too.
	 */
	public static void addTaskProperties(Task task, Map<String, String> taskProperties) {
		if (taskProperties == null)
			return;
		for (Map.Entry<String, String> taskProperty : taskProperties.entrySet()) {
			addTaskProperty(task, taskProperty.getKey(), taskProperty.getValue());
		}
	}

	/**
	 * em.remove only accepts an entity managed by the current EntityManager, so the property
	 * should come from a lookup in this session.
	 */
	public static void removeTaskProperty(TaskProperty prop) {
		EntityManager em = JPASession.currentEntityManager();
		em.getTransaction().begin();
		em.remove(prop);
		em.getTransaction().commit();
	}

	/**
	 * Throws ODataServiceException 322 for a null task or a blank name. Names match
	 * case-insensitively and the first match in list order wins; null means no such property.
	 */
	public static TaskProperty findTaskProperty(Task task, String propertyName) {
		if (task == null) {
			logger.error(String.format("No task specified; cannot read its property %s", propertyName));
			throw new ODataServiceException(322);
		}

		if (StringUtils.isBlank(propertyName)) {
			logger.error(String.format("No property name specified"));
			throw new ODataServiceException(322);
		}

		// Reads the task's loaded property collection rather than querying, so the result reflects
		// the entity's current in-memory state.
		return task.getTaskProperties().stream().filter(tp -> tp.getName().equalsIgnoreCase(propertyName)).findFirst()
				.orElse(null);
	}
	/**
	 * Same checks and case-insensitive exact-name match as findTaskProperty, but keeps every
	 * match, so repeated names come back in list order.
	 */
	public static List<TaskProperty> findTaskProperties(Task task, String propertyName) {
		if (task == null) {
			logger.error(String.format("No task specified; cannot read its property %s", propertyName));
			throw new ODataServiceException(322);
		}

		if (StringUtils.isBlank(propertyName)) {
			logger.error(String.format("No property name specified"));
			throw new ODataServiceException(322);
		}

		return task.getTaskProperties().stream().filter(tp -> tp.getName().equalsIgnoreCase(propertyName)).collect(Collectors.toList());
	}

	/**
	 * Matches by case-insensitive substring instead of whole name; for example "Tenant" would
	 * match both "TenantName" and "SourceTenant".
	 */
	public static List<TaskProperty> findAllSimilarTaskProperties(Task task, String propertyName) {
		if (task == null) {
			logger.error(String.format("No task specified; cannot read its property %s", propertyName));
			throw new ODataServiceException(322);
		}

		if (StringUtils.isBlank(propertyName)) {
			logger.error(String.format("No property name specified"));
			throw new ODataServiceException(322);
		}

		return task.getTaskProperties().stream().filter(tp -> tp.getName().toLowerCase().contains(propertyName.toLowerCase()))
				.collect(Collectors.toList());
	}

	/**
	 * A property belongs to the class when its name equals the class's simple name, ignoring case;
	 * each such value is parsed as JSON into a new instance, so one task can carry several objects
	 * of the same type.
	 */
	public static <T> List<T> findTaskJsonProperties(Task task, Class<T> clazz) {
		List<T> result = new ArrayList<T>();
		List<TaskProperty> propList = task.getTaskProperties();
		for (TaskProperty tp : propList){
			if (!tp.getName().equalsIgnoreCase(clazz.getSimpleName()))
				continue;
			T v = new Gson().fromJson(tp.getValue(), clazz);
			result.add(v);
        }
		return result;
	}

	/**
	 * Returns the first property named after the class, parsed from JSON, or null when none
	 * exists; later properties with the same name are ignored.
	 */
	public static <T> T findTaskJsonProperty(Task task, Class<T> clazz) {
		List<TaskProperty> propList = task.getTaskProperties();
		for (TaskProperty tp : propList){
			if (!tp.getName().equalsIgnoreCase(clazz.getSimpleName()))
				continue;
			return new Gson().fromJson(tp.getValue(), clazz);
		}
		return null;
	}

	/**
	 * The TaskOperationName property holds a class name that is loaded by reflection; a missing
	 * property or a failed load yields null.
	 */
	public static TaskOperation getTaskOperation(Task task) {
		TaskProperty p = findTaskProperty(task, "TaskOperationName");
		return p == null ? null : getTaskOperationByName(p.getValue());
	}
	
	public static Task getTask(Integer taskId){
		EntityManager em = JPASession.currentEntityManager();
		return em.find(Task.class, taskId);
	}

	/**
	 * refresh reloads the entity state from the database, so status changes committed by other
	 * sessions or threads become visible to the checks below.
	 */
	public static void refreshTask(Task task) {
		if (task != null) {
			JPASession.currentEntityManager().refresh(task);
		}
	}
	
	/**
	 * A missing task counts as failed, so callers treat a deleted task as an error rather than as
	 * still running.
	 */
	public static boolean isTaskFailed(Integer taskId){
		Task task = getTask(taskId);
		refreshTask(task);
		return task == null || "Failed".equalsIgnoreCase(task.getStatus());
	}
	
	public static boolean isTaskSucceed(Integer taskId){
		Task task = getTask(taskId);
		refreshTask(task);
		return task != null && "Successful".equalsIgnoreCase(task.getStatus());
	}

	/**
	 * Root means the task has no parent; a missing task is not a root.
	 */
	public static boolean isRootTask(Integer taskId){
		Task task = getTask(taskId);
		refreshTask(task);		
		return task != null && task.getParentTask() == null;
	}

	/**
	 * A missing task counts as completed, which lets waiting loops stop when the task row is gone.
	 * Terminal statuses are Successful, Failed and Cancelled.
	 */
	public static boolean isTaskCompleted(Integer taskId){
		Task task = getTask(taskId);
		if (task == null)
			return true;
		refreshTask(task);
		return Stream.of("Successful", "Failed", "Cancelled")
				.anyMatch(s -> s.equalsIgnoreCase(task.getStatus()));
	}

	/**
	 * Both a null status argument and a missing task give false.
	 */
	public static boolean isTaskInStatus(Integer taskId, String status) {
		Task task = getTask(taskId);
		refreshTask(task);
		return status != null && task != null && status.equalsIgnoreCase(task.getStatus());
	}


	public static boolean isTaskOnFailMode(Integer taskId, String failMode){
		Task task = getTask(taskId);
		refreshTask(task);
		return failMode != null && task != null && failMode.equalsIgnoreCase(task.getFailMode());
	}

	/**
	 * Follows parentTask links up to the top; the argument must not be null, and a task that is
	 * already a root is returned as is.
	 */
	public static Task findRootTask(Task task) {
		Task rootTask = task;
		while (rootTask.getParentTask() != null) {
			rootTask = rootTask.getParentTask();
		}
		return rootTask;
	}

	/**
	 * Returns only direct children; deeper levels need a recursive caller such as getLeafTasks.
	 */
	public static List<Task> findSubTasks(Integer taskId) {
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks =
			em.createQuery("select t from Task t where t.parentTask.id = :id")
				.setParameter("id", taskId)
				.getResultList();
		return tasks;
	}

	/**
	 * A queueID other than 0 marks a task as attached to the task queue; 0 means detached.
	 */
	public static List<Task> findInCompletedRootTasks() {
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks =
			em.createQuery("select t from Task t where t.parentTask is null and t.queueID <> 0")
				.getResultList();
		return tasks;
	}

	public static List<Task> findTasksAttachedToTaskQueue() {
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks =
			em.createQuery("select t from Task t where t.queueID <> 0")
				.getResultList();
		return tasks;
	}

	public static List<Task> findRootTasksAttachedToTaskQueue() {
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks =
			em.createQuery("select t from Task t where t.queueID <> 0 and t.parentTask is null")
				.getResultList();
		return tasks;
	}

	/**
	 * Setting queueID to 0 on the managed entity is enough, since the change is flushed at commit
	 * without an explicit merge.
	 */
	public static void detachTaskFromTaskQueue(Integer taskId) {
		Task task = getTask(taskId);
		if (task != null) {
			EntityManager em = JPASession.currentEntityManager();
			em.getTransaction().begin();
			task.setQueueID(0);
			em.getTransaction().commit();
		}
	}

	/**
	 * A bulk JPQL update skips the persistence context, so Task entities already loaded in this
	 * session keep their old queueID until refreshed.
	 */
	public static void detachAllTasksFromTaskQueue() {
		EntityManager em = JPASession.currentEntityManager();
		JPASession.beginTransaction();
		Query query = em.createQuery("UPDATE Task t SET t.queueID = 0 WHERE t.queueID <> 0");
		query.executeUpdate();
		JPASession.commitTransaction();
	}

	/**
	 * Weighted average over all leaf tasks, using integer division. Example: a remote leaf at 50%
	 * and a local leaf at 100% give (50*9 + 100*1) / (9 + 1) = 550 / 10 = 55. A task with no
	 * children is its own single leaf, so its own percentage comes back.
	 */
	public static Integer getTaskProgressPercentage(Integer taskId) {
		List<Task> leafTasks = new ArrayList<>();
		getLeafTasks(taskId, leafTasks);

		Integer denominator = 0;
		Integer numerator = 0;
		// remote leaf tasks weigh more in the overall progress
		for (Task t : leafTasks) {
			Integer factor = "RemoteOperationType".equalsIgnoreCase(t.getExecuteType())
					? LongRunningTaskWeighting : 1;
			denominator += factor;
			numerator += t.getProgressPercentage() * factor;
		}
		
		return numerator / denominator;
	}

	/**
	 * A missing task is ignored; the change to the managed entity is written when the transaction
	 * commits.
	 */
	public static void setTaskProgressPercentage(int taskId, int percentage) {
		Task task = getTask(taskId);
		if (task != null) {
			JPASession.beginTransaction();
			task.setProgressPercentage(percentage);
			JPASession.commitTransaction();
		}
	}

	/**
	 * Null, empty or Pending status all count as not started. The task must exist, since there is
	 * no null check before getStatus.
	 */
	public static boolean taskNotStarted(Integer taskId) {
		EntityManager em = JPASession.currentEntityManager();
		Task task = em.find(Task.class, taskId);
		return task.getStatus() == null || task.getStatus().isEmpty() || "Pending".equalsIgnoreCase(task.getStatus());
	}

	/**
	 * Terminal statuses also stamp the end time and reset queueID to 0, which removes the task
	 * from the queue lookups above.
	 */
	public static void changeTaskStatus(Integer taskId, String taskStatus) {
		try {
			EntityManager em = JPASession.currentEntityManager();
			Task taskEntity = em.find(Task.class, taskId);
			logger.info("change task [{} {}] status to {}", taskId, taskEntity.getTaskType(), taskStatus);
			em.getTransaction().begin();
			taskEntity.setStatus(taskStatus);
			if ("Successful".equalsIgnoreCase(taskStatus)
					|| "Failed".equalsIgnoreCase(taskStatus)
					|| "Cancelled".equalsIgnoreCase(taskStatus)) {
				taskEntity.setEndTime(new Date());
				taskEntity.setQueueID(0);
			}
			em.merge(taskEntity);
			em.getTransaction().commit();
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "task change status error for task: " + taskId.toString() + "; status: " + taskStatus + "::", e);
			JPASession.rollbackTransaction();
			notifyCompletedExecutorTask(taskId);
		}
	}

	/**
	 * Depth first and parent before children. With onlyAffectUnoperatedSubTasks set, only children
	 * still Pending, Processing or without status are visited, so finished branches keep their
	 * status; the root itself is changed in both modes.
	 */
	public static void changeTaskTreeStatus(Integer rootTaskId, String taskStatus, boolean onlyAffectUnoperatedSubTasks) {
		changeTaskStatus(rootTaskId, taskStatus);
		List<Task> subTasks = onlyAffectUnoperatedSubTasks ? findUnOperatedSubTasks(rootTaskId) :findSubTasks(rootTaskId);
		for(Task t: subTasks) {
			changeTaskTreeStatus(t.getId(), taskStatus, onlyAffectUnoperatedSubTasks);
		}
	}

	/**
	 * Stores the error code and description as given; failures are handled the same way as in
	 * changeTaskStatus.
	 */
	public static void setTaskResultInfo(Integer taskId, String errorCode, String resultDesc) {
		try {
			EntityManager em = JPASession.currentEntityManager();
			Task taskEntity = em.find(Task.class, taskId);
			if (logger.isDebugEnabled()) {
				logger.debug(
					"Set task [{} {}] result - ErrorCode:[{}] ResultDescription:[{}]",
					taskId,
					taskEntity.getTaskType(),
					errorCode,
					resultDesc);
			}			
			em.getTransaction().begin();
			taskEntity.setErrorCode(errorCode);
			taskEntity.setResultDescription(resultDesc);			
			em.merge(taskEntity);
			em.getTransaction().commit();
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "task set result info failed for task: " + taskId.toString() + "::", e);
			JPASession.rollbackTransaction();
			notifyCompletedExecutorTask(taskId);
		}
	}

	/**
	 * Walks to the innermost cause first, so the stored message and code come from the root
	 * exception rather than from a wrapper.
	 */
	public static void setTaskResultInfo(Integer taskId, String errorCode, Throwable t) {
		while (t.getCause() != null) {
			t = t.getCause();
		}

		try {
			EntityManager em = JPASession.currentEntityManager();
			Task task = em.find(Task.class, taskId);
			if (logger.isDebugEnabled()) {
				logger.debug(
					"Set task [{} {}] result - ErrorCode:[{}] ResultDescription:[{}]",
					taskId,
					task.getTaskType(),
					errorCode,
					t.getMessage());
			}
			em.getTransaction().begin();
			// A code carried by the cause itself (ODataServiceException or SQLException) takes
			// precedence over the errorCode argument, which is used only for other exception
			// types.
			if (t instanceof ODataServiceException) {
				task.setErrorCode(String.valueOf(((ODataServiceException) t).getErrorCode()));
			}
			else if (t instanceof SQLException) {
				task.setErrorCode(String.valueOf(((SQLException) t).getErrorCode()));
			} else {
				task.setErrorCode(errorCode);

			}
			task.setResultDescription(t.getMessage());
			em.merge(task);
			em.getTransaction().commit();
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "task set result info failed for task: " + taskId.toString() + "::", e);
			JPASession.rollbackTransaction();
			notifyCompletedExecutorTask(taskId);
		}
	}

	/**
	 * Same terminal set as isTaskCompleted, but reads the entity as cached in this session without
	 * a refresh, and the task must exist.
	 */
	public static boolean taskOperationExecutionCompleted(Integer taskId) {
		EntityManager em = JPASession.currentEntityManager();
		Task task = em.find(Task.class, taskId);

		return "Successful".equalsIgnoreCase(task.getStatus())
				|| "Failed".equalsIgnoreCase(task.getStatus())
				|| "Cancelled".equalsIgnoreCase(task.getStatus());
	}

	/**
	 * Long-running means executed as a remote operation type or flagged remote on the entity.
	 */
	public static boolean isLongrunningTask(Integer taskId) {
		EntityManager em = JPASession.currentEntityManager();
		Task task = em.find(Task.class, taskId);
		return "RemoteOperationType".equalsIgnoreCase(task.getExecuteType()) || task.getRemote();
	}

	/**
	 * Removes the task id from TaskManager's running map and wakes every thread waiting on that
	 * ExecutorTask's monitor. An id with no entry is only logged.
	 */
	public static void notifyCompletedExecutorTask(Integer taskId) {
	  if (TaskManager.INSTANCE.getRunningExecutorTasks().containsKey(taskId)) {
			ExecutorTask executorTask = TaskManager.INSTANCE.getRunningExecutorTasks().get(taskId);
			if (executorTask != null) {
				try {
					TaskManager.INSTANCE.getRunningExecutorTasks().remove(taskId);
					
					EntityManager em = JPASession.currentEntityManager();
					Task task = em.find(Task.class, taskId);
					logger.info("notifyCompletedExecutorTask: Task [{} {}] completed.", taskId, task.getTaskType());
				} catch (Exception e) {
					logger.error(LogUtils.getCurMethod() + "removing completed task failed for task: " + taskId.toString() + "::", e);
				}
				finally {
					// wake up threads waiting on this executor task
					synchronized (executorTask) {
						executorTask.notifyAll();
					}
				}
			}	
		}
		else {
			logger.info("notifyCompletedExecutorTask: No running executorTask for task {}", taskId);
		}
	}

	/**
	 * True only when every direct sub-task not in Continue fail mode is Failed or Successful and
	 * at least one is Failed. Example: sub-tasks Continue, Failed and Successful give total 2,
	 * failed 1, success 1, so the result is true; a Processing sub-task instead of the Successful
	 * one makes it false.
	 */
	public static boolean allSubTasksCompletedWithError(Integer taskId) {
		if (logger.isDebugEnabled()) {
			logger.debug("allSubTasksCompletedWithError: {}", taskId);
		}
		EntityManager em = JPASession.currentEntityManager();
		Task rootTask = em.find(Task.class, taskId);

		List<Task> subTasks = rootTask.getSubTasks();

		Integer total = subTasks.size();
		Integer failed = 0;
		Integer success = 0;

		for (Task t: subTasks) {
			// Sub-tasks in Continue fail mode leave the count entirely, so their outcome never
			// decides the parent's result.
			if ("Continue".equalsIgnoreCase(t.getFailMode())) {
				total--;
				if (logger.isDebugEnabled()) {
					logger.debug("Skip Task {} with Contiune failMode", t.getId());
				}
				continue;
			}

			if ("Failed".equalsIgnoreCase(t.getStatus())) {
				failed++;
				continue;
			}

			if ("Successful".equalsIgnoreCase(t.getStatus())) {
				success++;
			}			
		}

		return ((failed + success == total) && failed > 0);

	}

	/**
	 * Same counting as allSubTasksCompletedWithError with Cancelled in place of Failed; a single
	 * Failed sub-task makes the sums differ and gives false.
	 */
	public static boolean allSubTasksCompletedWithCancelled(Integer taskId) {
		if (logger.isDebugEnabled()) {
			logger.debug("allSubTasksCompletedWithCancelled: {}", taskId);
		}

		EntityManager em = JPASession.currentEntityManager();
		Task rootTask = em.find(Task.class, taskId);

		List<Task> subTasks = rootTask.getSubTasks();

		Integer total = subTasks.size();
		Integer cancelled = 0;
		Integer success = 0;

		for (Task t : subTasks) {
			if ("Continue".equalsIgnoreCase(t.getFailMode())) {
				total--;
				if (logger.isDebugEnabled()) {
					logger.debug("Skip Task {} with Contiune failMode", t.getId());
				}
				continue;
			}

			if ("Cancelled".equalsIgnoreCase(t.getStatus())) {
				cancelled++;
				continue;
			}

			if ("Successful".equalsIgnoreCase(t.getStatus())) {
				success++;
			}
		}

		return ((cancelled + success == total) && cancelled > 0);
	}

	/**
	 * Needs at least one Cancelled and at least one Failed among the counted sub-tasks, with all
	 * the rest Successful. Example: Cancelled, Failed and Successful give 1 + 1 + 1 == 3 and true;
	 * Cancelled and Successful alone give false.
	 */
	public static boolean allSubTasksCompletedWithCancelledAndFailed(Integer taskId) {
		if (logger.isDebugEnabled()) {
			logger.debug("allSubTasksCompletedWithCancelledAndFailed: {}", taskId);
		}

		EntityManager em = JPASession.currentEntityManager();
		Task rootTask = em.find(Task.class, taskId);

		List<Task> subTasks = rootTask.getSubTasks();

		Integer total = subTasks.size();
		Integer failed = 0;
		Integer cancelled = 0;
		Integer success = 0;

		for (Task t : subTasks) {
			// Each sub-task is reloaded first, so statuses committed by other sessions are counted
			// instead of stale cached values.
			em.refresh(t);
			if ("Continue".equalsIgnoreCase(t.getFailMode())) {
				total--;
				if (logger.isDebugEnabled()) {
					logger.debug("Skip Task {} with Contiune failMode", t.getId());
				}
				continue;
			}

		  if (logger.isDebugEnabled()) {
			  logger.debug(
				  "Task: {} with Status: {}",
					t.getId(),
					t.getStatus()				);
		  }

			if ("Cancelled".equalsIgnoreCase(t.getStatus())) {
				cancelled++;
				continue;
			}

			if ("Successful".equalsIgnoreCase(t.getStatus())) {
				success++;
				continue;				
			}

			if ("Failed".equalsIgnoreCase(t.getStatus())) {
				failed++;
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug(
				"total: {} success: {} cancelled: {} failed: {}",
				total,
				success,
				cancelled,
				failed);
		}

		return ((cancelled + failed + success == total) && cancelled > 0 && failed > 0);
	}

	/**
	 * An empty result means every direct sub-task not in Continue mode is Successful. The explicit
	 * "is null" check is needed because a null status never satisfies "<>". The same holds for a null
	 * failMode, so sub-tasks without one are checked as well. A task with no sub-tasks
	 * yields true.
	 */
	public static boolean allSubTasksCompletedWithoutError(Integer taskId) {
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks = 
			em.createQuery("select t from Task t where t.parentTask.id =:id and (t.status <> :status or t.status is null) and (t.failMode <> :failMode or t.failMode is null)")
				.setParameter("id", taskId)
				.setParameter("status", "Successful")
				.setParameter("failMode", "Continue")
				.getResultList();
		return tasks.size() == 0;
	}

	/**
	 * Not yet operated means Pending, Processing or no status; these are the sub-tasks
	 * changeTaskTreeStatus still changes in its restricted mode.
	 */
	public static List<Task> findUnOperatedSubTasks(Integer parentTaskId) {		
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks = 
			em.createQuery("select t from Task t where t.parentTask.id =:id and (t.status = 'Pending'  or t.status is null or t.status = 'Processing')")
				.setParameter("id", parentTaskId)
				.getResultList();		
		return tasks;
	}

	/**
	 * Collects leaves into the caller's list by depth-first recursion; a task without children is
	 * added as a leaf itself, so the list gets at least one entry per call.
	 */
	public static void getLeafTasks(Integer taskId, List<Task> leafTasks) {
		List<Task> subTasks = findSubTasks(taskId);
		if (subTasks.isEmpty()) {
			EntityManager em = JPASession.currentEntityManager();
			Task root = em.find(Task.class, taskId);
			leafTasks.add(root);
		} else {
			for (Task t: subTasks) {
				getLeafTasks(t.getId(), leafTasks);
			}
		}		
	}

	/**
	 * Uses the DataService annotation's entityName when set and non-empty, and otherwise the
	 * class's simple name.
	 */
	public static String getODataEntityName(Class<? extends BaseObject> clazz) {
		DataService dataServiceAnnon = clazz.getAnnotation(DataService.class);

		if (dataServiceAnnon == null)
			return clazz.getSimpleName();

		String dataServiceColumnName = dataServiceAnnon.entityName();
		if(dataServiceColumnName == null || dataServiceColumnName.isEmpty()) {
			dataServiceColumnName = clazz.getSimpleName();
		}
		return dataServiceColumnName;
	}

	/**
	 * An equality test never matches a null status, which is why tasks without status need the
	 * separate query below.
	 */
	private static List<Task> findSubTasksWithStatus(Integer parentTaskId, String status) {
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks = 
			em.createQuery("select t from Task t where t.parentTask.id =:id and t.status =:status")
				.setParameter("id", parentTaskId)
				.setParameter("status", status)
				.getResultList();
		return tasks;
	}

	private static List<Task> findSubTasksWithEmptyStatus(Integer parentTaskId) {
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks = 
			em.createQuery("select t from Task t where t.parentTask.id =:id and t.status is null")
				.setParameter("id", parentTaskId)
				.getResultList();
		return tasks;
	}

	/**
	 * Includes tasks with null status explicitly, since "<>" alone would drop them.
	 */
	private static List<Task> findSubTasksOtherThanStatus(Integer parentTaskId, String status) {
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks = 
			em.createQuery("select t from Task t where t.parentTask.id =:id and (t.status <> :status or t.status is null)")
				.setParameter("id", parentTaskId)
				.setParameter("status", status)
				.getResultList();
		return tasks;
	}

	/**
	 * Needs a public no-argument constructor; any failure, including a class that does not
	 * implement TaskOperation, is logged and returns null.
	 */
	private static TaskOperation getTaskOperationByName(String opClassName) {
		TaskOperation op = null;
		try {
			Class<?> c = Class.forName(opClassName);
			op = (TaskOperation) c.newInstance();
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "getting task operation failed for operation: " + opClassName + "::", e);
		}
		return op;
	}

	/**
	 * Marks the task Failed with an end time and fills code and description from the innermost
	 * cause, but persists nothing, so the caller must commit. Exceptions of an unlisted type get
	 * code 302 and the 302 message followed by the exception's toString.
	 */
	public static String logError(Throwable t, Task task) {
		task.setEndTime(new Date());
		task.setStatus("Failed");
		while (t.getCause() != null) {
			t = t.getCause();
		}
		String message = null;
		if (t instanceof ODataServiceException) {
			task.setErrorCode(String.valueOf(((ODataServiceException) t).getErrorCode()));
			message = t.getLocalizedMessage();
		}else if (t instanceof SQLException) {
			task.setErrorCode(String.valueOf(((SQLException) t).getErrorCode()));
			message = t.getLocalizedMessage();
		}else if (t instanceof LicenseManagerException) {
			task.setErrorCode(String.valueOf(((LicenseManagerException) t).getErrorCode()));
			message = ((LicenseManagerException) t).getErrorMessage();
		} else {
			task.setErrorCode("302");
			message = new ODataServiceException(302).getLocalizedMessage() + t;
		}
		task.setResultDescription(message);

		return message;
	}
	
	/**
	 * Only the presence of the UnmanagedTransaction property counts; its value is ignored, and a
	 * missing task makes findTaskProperty throw.
	 */
	public static boolean isNonTransactionalTaskQueue(Integer taskId) {
		Task rootTask = getTask(taskId);
		TaskProperty prop = findTaskProperty(rootTask, "UnmanagedTransaction");
		return prop != null;
	}
	
	/**
	 * Likewise, the presence of a Concurrency property alone marks the sub-tasks as concurrent.
	 */
	public static boolean isConcurrentSubTasks(Integer taskId){
		Task task = getTask(taskId);
		TaskProperty prop = findTaskProperty(task, "Concurrency");
		return prop != null;
	}

	/**
	 * The trial request id is matched as the string value of the TrialRequest_ID property. Only
	 * root tasks whose status is not one of the four listed end states are returned, and a null
	 * status never satisfies the "<>" tests.
	 */
	public static List<Task> findInProcessTasksForTrialRequest(Integer trialRequestId) {
		EntityManager em = JPASession.currentEntityManager();
		List<TaskProperty> tps =
				em.createQuery("select tp from TaskProperty tp where tp.name ='TrialRequest_ID' and tp.value =:val " +
								"and tp.task.parentTask is null and tp.task.status <> 'Successful' and tp.task.status <> 'Failed' " +
								"and tp.task.status <> 'Cancelled'" +
								"and tp.task.status <> 'Rejected'"
						, TaskProperty.class).setParameter("val", trialRequestId.toString())
						.getResultList();
		List<Task> tasks = new ArrayList<>();
		for (TaskProperty tp : tps){
			tasks.add(tp.getTask());
		}
		return tasks;
	}

	public static List<Task> findPendingRootTasks() {
		EntityManager em = JPASession.currentEntityManager();
		return em.createQuery("SELECT t FROM Task t WHERE t.status=:status and t.parentTask is null", Task.class).setParameter("status", "Pending").getResultList();
	}

	/**
	 * Paused, Processing and WaitingForWorkstation all count as running; positional parameters
	 * fill the IN list.
	 */
	public static List<Task> findRunningRootTasks() {
		EntityManager em = JPASession.currentEntityManager();
		return em.createQuery("SELECT t FROM Task t WHERE t.status in (?1,?2,?3) and t.parentTask is null", Task.class)
				.setParameter(1, "Paused")
				.setParameter(2, "Processing")
				.setParameter(3, "WaitingForWorkstation")
				.getResultList();
	}

	/**
	 * Returns null for a null task or a blank type string; otherwise looks up the TaskType by that
	 * string.
	 */
	public static TaskType findTaskType(Task task) {
		TaskType taskType = null;
		if (task != null) {
			if (StringUtils.isNotBlank(task.getTaskType())) {
				taskType = findTaskType(task.getTaskType());
			}
		}

		return taskType;
	}

	/**
	 * Joins the task to its ServiceRequestURI property; the query has no ordering, so when several
	 * tasks match, which one is returned is not fixed.
	 */
	public static Task findRootTaskByStatusAndServiceRequestURI(String taskStatus, String serviceRequestUri) {
		EntityManager em = JPASession.currentEntityManager();
		Task task = null;
		List<Task> tasks =
				em.createQuery("select t from Task t, TaskProperty tp where t.status=:status and t.parentTask is null and t.id = tp.task.id " +
										"and tp.name = 'ServiceRequestURI' and tp.value = :serviceRequestUri"
								, Task.class).setParameter("status", taskStatus)
						.setParameter("serviceRequestUri", serviceRequestUri)
						.getResultList();

		if (CollectionUtils.isNotEmpty(tasks)) {
			task = tasks.get(0);
		}

		return task;
	}

	public static Task findUnfinishedRootTaskWithServiceRequestURI(String serviceRequestUri) {
		EntityManager em = JPASession.currentEntityManager();
		Task task = null;
		List<Task> tasks =
				em.createQuery("select t from Task t, TaskProperty tp where t.parentTask is null and t.status <> 'Successful'" +
										"and t.status <> 'Failed'" +
										"and t.status <> 'Cancelled'" +
										"and t.status <> 'Rejected'" +
										"and t.id = tp.task.id " +
										"and tp.name = 'ServiceRequestURI' and tp.value = :serviceRequestUri"
								, Task.class).setParameter("serviceRequestUri", serviceRequestUri)
						.getResultList();

		if (CollectionUtils.isNotEmpty(tasks)) {
			task = tasks.get(0);
		}

		return task;

	}

	/**
	 * Same lookup as the overload above, but leaves out the given task id so a caller can look for
	 * another unfinished task with the same URI.
	 */
	public static Task findUnfinishedRootTaskWithServiceRequestURI(String serviceRequestUri, int exceptTaskId) {
		EntityManager em = JPASession.currentEntityManager();
		Task task = null;
		List<Task> tasks =
				em.createQuery("select t from Task t, TaskProperty tp where t.parentTask is null and t.status <> 'Successful' " +
										"and t.status <> 'Failed' " +
										"and t.status <> 'Cancelled' " +
										"and t.status <> 'Rejected' " +
										"and t.id <> :exceptTaskId" +
										" and t.id = tp.task.id " +
										"and tp.name = 'ServiceRequestURI' and tp.value = :serviceRequestUri"
								, Task.class)
						.setParameter("exceptTaskId", exceptTaskId)
						.setParameter("serviceRequestUri", serviceRequestUri)
						.getResultList();

		if (CollectionUtils.isNotEmpty(tasks)) {
			task = tasks.get(0);
		}

		return task;

	}

  public static String findTaskServiceRequestURI(Task task) {
    String requestUri = null;
    TaskProperty tp = findTaskProperty(task, "ServiceRequestURI");
    return (tp == null) ? requestUri : tp.getValue();
  }


  /**
   * Blank input skips the query; the first matching TaskType is returned, or null.
   */
  public static TaskType findTaskType(String taskTypeVal) {
		TaskType taskType = null;

		if (StringUtils.isNotBlank(taskTypeVal)) {
			EntityManager em = JPASession.currentEntityManager();
			List<TaskType> taskTypes = em.createQuery("select t from TaskType t where t.taskType = :taskType", TaskType.class)
					.setParameter("taskType", taskTypeVal)
					.getResultList();
			if (CollectionUtils.isNotEmpty(taskTypes)) {
				taskType = taskTypes.get(0);
			}
		}

		return taskType;
	}

	/**
	 * Looks up the authorization row for a task type id and group id; the first match or null.
	 */
	public static TaskAuthorization findTaskAuthorization(int taskTypeId, int grpId) {
		TaskAuthorization taskAuth = null;
		EntityManager em = JPASession.currentEntityManager();
		List<TaskAuthorization> taskAuths =
				em.createQuery("select t from TaskAuthorization t where t.taskType.id = :taskTypeId and t.grp.id = :grpId", TaskAuthorization.class)
						.setParameter("taskTypeId", taskTypeId)
						.setParameter("grpId", grpId)
						.getResultList();
		if (CollectionUtils.isNotEmpty(taskAuths)) {
			taskAuth = taskAuths.get(0);
		}
		return taskAuth;
	}

	/**
	 * Resolves the task's TaskType first; a null task, null group or unknown type gives null.
	 */
	public static TaskAuthorization findTaskAuthorization(Task task, Integer grpId) {
		TaskAuthorization taskAuth = null;
		if (task != null && grpId != null) {
			TaskType taskType = TaskUtil.findTaskType(task);
			if (taskType != null) {
				taskAuth = TaskUtil.findTaskAuthorization(taskType.getId(), grpId);
			}
		}
		return taskAuth;
	}

	/**
	 * Returns one direct sub-task of type CreateTenant, or null when the parent has none.
	 */
	public static Task findCreateTenantSubTask(int parentTaskId) {
		Task task = null;

		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks =
				em.createQuery("select t from Task t where t.taskType = :taskType and t.parentTask.id = :pId", Task.class)
						.setParameter("taskType", "CreateTenant")
						.setParameter("pId", parentTaskId)
						.getResultList();
		if (CollectionUtils.isNotEmpty(tasks)) {
			task = tasks.get(0);
		}

		return task;
	}

	/**
	 * Picks the most recently started TenantUpgrade task on this tenant whose UpgradeSimulation
	 * property is the string "true"; setMaxResults(1) limits the fetch to that one row.
	 */
	public static Task findTenantUpgradeSimulationTask(int tenantId) {
		Task task = null;

		EntityManager em = JPASession.currentEntityManager();
		TypedQuery<Task> query = em.createQuery("select t from Task t join t.taskProperties p where t.taskType = :taskType and t.resourceType = 'Tenant' and t.resourceID = :tenantId and p.name = :propertyName and p.value = :propertyValue order by t.startTime desc", Task.class);
		query.setParameter("taskType", "TenantUpgrade");
		query.setParameter("tenantId", tenantId);
		query.setParameter("propertyName", "UpgradeSimulation");
		query.setParameter("propertyValue", "true");
		query.setMaxResults(1);
		List<Task> tasks = query.getResultList();
		if (CollectionUtils.isNotEmpty(tasks)) {
			task = tasks.get(0);
		}

		return task;
	}

	/**
	 * Only queries when the parent itself has the requested status (ignoring case), then returns
	 * one direct child with that status, or null.
	 */
	public static Task findLeafTaskByStatus(Task parentTask, String taskStatus) {
		Task task = null;

		if (taskStatus != null && taskStatus.equalsIgnoreCase(parentTask.getStatus())) {
			EntityManager em = JPASession.currentEntityManager();
			TypedQuery<Task> query = em.createQuery("select t from Task t where t.parentTask.id = :parentTaskId and t.status = :status", Task.class);
			query.setParameter("parentTaskId", parentTask.getId());
			query.setParameter("status", taskStatus);
			query.setMaxResults(1);
			List<Task> tasks = query.getResultList();
			if (CollectionUtils.isNotEmpty(tasks)) {
				task = tasks.get(0);
			}
		}

		return task;
	}

	/**
	 * The first operation request linked to the task id, or null.
	 */
	public static TaskOperationRequest findTaskOperationRequestByTask(int taskId) {
		TaskOperationRequest req = null;

		EntityManager em = JPASession.currentEntityManager();
		List<TaskOperationRequest> reqs = em.createQuery("select t from TaskOperationRequest t where t.task.id = :taskId", TaskOperationRequest.class).setParameter("taskId", taskId).getResultList();
		if (CollectionUtils.isNotEmpty(reqs)) {
			req = reqs.get(0);
		}

		return req;
	}

	/**
	 * True when the root task has at least one direct child of the given type.
	 */
	public static boolean hasSubTasksWithTypeVal(Task rootTask, String taskTypeVal){
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks =
				em.createQuery("select t from Task t where t.taskType =:taskType and t.parentTask.id = :pId", Task.class)
						.setParameter("taskType", taskTypeVal)
						.setParameter("pId", rootTask.getId())
						.getResultList();
		return CollectionUtils.isNotEmpty(tasks);
	}

	/**
	 * Error code 0 marks the task Successful and any other value Failed; for example 0 stores code
	 * "0" and Successful. A missing task is ignored.
	 */
	public static void finishTask(int taskId, int errorCode) {
		EntityManager em = JPASession.currentEntityManager();
		Task task = em.find(Task.class, taskId);
		if (task == null)
			return;

		JPASession.beginTransaction();
		task.setEndTime(new Date());
		task.setErrorCode(String.valueOf(errorCode));
		task.setStatus(errorCode == 0 ? "Successful" : "Failed");
		JPASession.commitTransaction();
	}

	public static void finishTask(int taskId, int errorCode, Map<String, String> taskProperties) {
		EntityManager em = JPASession.currentEntityManager();
		Task task = em.find(Task.class, taskId);
		if (task == null)
			return;

		// Properties are added inside this same transaction, which addTaskProperty(Task, ...)
		// requires since it opens none itself.
		JPASession.beginTransaction();
		task.setEndTime(new Date());
		task.setErrorCode(String.valueOf(errorCode));
		task.setStatus(errorCode == 0 ? "Successful" : "Failed");
		TaskUtil.addTaskProperties(task, taskProperties);
		JPASession.commitTransaction();
	}
}
