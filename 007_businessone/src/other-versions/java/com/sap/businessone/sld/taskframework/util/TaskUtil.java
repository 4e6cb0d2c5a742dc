/*
 * Static helpers over persisted Task entities, all reached through the current entity manager that
 * JPASession hands out. They read and write task properties (plain or Gson JSON keyed by a class's
 * simple name), check and change task status, walk the parent/child task tree, and run queries
 * that find root tasks by status, queue attachment or service request URI. Most status checks look
 * the task up and then refresh it so they see what is in the database. Most writes open and commit
 * their own transaction, but addTaskProperty(Task, ...) and logError only change entities and
 * leave committing to the caller. When a status or result write fails, notifyCompletedExecutorTask
 * drops the task's entry from TaskManager's running map and wakes threads waiting on it.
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state lives in the database behind the session's entity manager; the class itself holds only
 * the three static fields below, and every method is static.
 */
public final class TaskUtil {

	/**
	 * Public and non-final, so other code can change it at run time.
	 */
	public static Integer ThreadPoolCapacity = 100;
	private final static Logger logger = LoggerFactory.getLogger(TaskUtil.class);
	/**
	 * Weight of a leaf task whose execute type is "RemoteOperationType" in
	 * getTaskProgressPercentage; such a leaf counts nine times as much as an ordinary one.
	 */
	private static final Integer LongRunningTaskWeighting = 9;


	/**
	 * Returns silently on id 0, a blank name or an unknown task, and stores a null value as an
	 * empty string. It begins and commits its own transaction, so it must not be called while one
	 * is already active on the session's entity manager. Unlike the Task overload it does not
	 * append to task.getTaskProperties(), so a lookup on the same loaded Task may miss the new
	 * property until the task is refreshed.
	 */
	public static void addTaskProperty(int taskId, String propName, String propVal) {
		if (taskId == 0 || StringUtils.isBlank(propName))
			return;
		
		Task task = getTask(taskId);
		if (task == null)
			return;

		EntityManager em = JPASession.currentEntityManager();
		em.getTransaction().begin();
		TaskProperty prop = new TaskProperty();
		// The id comes from IdGenerator per entity class and must be set before persist.
		prop.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
		prop.setName(propName);
		prop.setValue(propVal == null ? "" : propVal);
		prop.setTask(task);
		em.persist(prop);
		em.getTransaction().commit();
	}

	/**
	 * No checks and no transaction: the caller must have one open and commit it. The value is
	 * stored as given, null included. The property is also appended to the in-memory list so later
	 * lookups on the same Task object find it.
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
	 * Runs in its own transaction; prop must be managed by the current entity manager, since JPA's
	 * remove rejects detached entities.
	 */
	public static void removeTaskProperty(TaskProperty prop) {
		EntityManager em = JPASession.currentEntityManager();
		em.getTransaction().begin();
		em.remove(prop);
		em.getTransaction().commit();
	}

	/**
	 * Match is case-insensitive and the first one in list order wins; returns null for a null
	 * task, a blank name or no match.
	 */
	public static TaskProperty findTaskProperty(Task task, String propertyName) {
		TaskProperty prop = null;
		if (task == null || StringUtils.isBlank(propertyName))
			return prop;
		List<TaskProperty> propList = task.getTaskProperties();
		for (TaskProperty tp : propList) {
			if (tp.getName().equalsIgnoreCase(propertyName)) {
				prop = tp;
				break;
			}
		}
		return prop;
	}
	
	/**
	 * Collects every case-insensitive match in list order. Only null or empty names give an empty
	 * list, so a whitespace name is searched as is, and task must not be null.
	 */
	public static List<TaskProperty> findTaskProperties(Task task, String propertyName){
		List<TaskProperty> result = new ArrayList<TaskProperty>();
		if(propertyName == null || propertyName.isEmpty())
			return result;
		
		List<TaskProperty> propList = task.getTaskProperties();
		for(TaskProperty tp: propList){
			if(tp.getName().equalsIgnoreCase(propertyName)){
				result.add(tp);
			}
		}
		return result;
	}

	/**
	 * The property name is clazz's simple name, so for a class Foo the properties named "Foo" or
	 * "foo" are each parsed by Gson into a Foo, keeping list order.
	 */
	public static <T> List<T> findTaskJsonProperties(Task task, Class<T> clazz){
		List<T> result = new ArrayList<T>();
		List<TaskProperty> propList = task.getTaskProperties();
		for(TaskProperty tp: propList){
			if(tp.getName().equalsIgnoreCase(clazz.getSimpleName())){
				T v = new Gson().fromJson(tp.getValue(), clazz);
				result.add(v);
			}
		}
		return result;

	}

	/**
	 * Same matching as findTaskJsonProperties but parses and returns only the first match, or null
	 * if none.
	 */
	public static <T> T findTaskJsonProperty(Task task, Class<T> clazz){
		List<TaskProperty> propList = task.getTaskProperties();
		for (TaskProperty tp : propList) {
			if (tp.getName().equalsIgnoreCase(clazz.getSimpleName())) {
				T v = new Gson().fromJson(tp.getValue(), clazz);
				return v;
			}
		}
		return null;
	}
	
	/**
	 * The "TaskOperationName" property holds a class name that is loaded and instantiated anew on
	 * each call. Returns null if the property is missing or the class cannot be built (the error
	 * is logged by getTaskOperationByName).
	 */
	public static TaskOperation getTaskOperation(Task task){
		TaskOperation op = null;
		TaskProperty p = findTaskProperty(task, "TaskOperationName");
		if(p != null){
			String packageName= p.getValue();
			op = getTaskOperationByName(packageName);
		}
		return op;
	}
	
	/**
	 * em.find returns null when no Task has this id.
	 */
	public static Task getTask(Integer taskId) {
		EntityManager em = JPASession.currentEntityManager();
		return em.find(Task.class, taskId);
	}

	/**
	 * refresh reloads the entity from the database, overwriting any unflushed in-memory changes on
	 * it.
	 */
	public static void refreshTask(Task task) {
		if (task == null)
			return;
		JPASession.currentEntityManager().refresh(task);
	}

	/**
	 * Refreshing first means a status committed elsewhere is seen; a missing task counts as
	 * failed.
	 */
	public static boolean isTaskFailed(Integer taskId) {
		Task task = getTask(taskId);
		refreshTask(task);
		return task == null || "Failed".equalsIgnoreCase(task.getStatus());
	}

	/**
	 * A missing task counts as not successful.
	 */
	public static boolean isTaskSucceed(Integer taskId) {
		Task task = getTask(taskId);
		refreshTask(task);
		return task != null && "Successful".equalsIgnoreCase(task.getStatus());
	}
	
	/**
	 * True only for an existing task with no parent.
	 */
	public static boolean isRootTask(Integer taskId) {
		Task task = getTask(taskId);
		refreshTask(task);
		return task != null && task.getParentTask() == null;
	}

	/**
	 * A missing task counts as completed, as does any of the three terminal statuses, compared
	 * case-insensitively.
	 */
	public static boolean isTaskCompleted(Integer taskId) {
		Task task = getTask(taskId);
		refreshTask(task);
		return task == null
				|| "Successful".equalsIgnoreCase(task.getStatus())
				|| "Failed".equalsIgnoreCase(task.getStatus())
				|| "Cancelled".equalsIgnoreCase(task.getStatus());
	}

	/**
	 * False when either the status argument is null or the task is missing; otherwise a
	 * case-insensitive comparison.
	 */
	public static boolean isTaskInStatus(Integer taskId, String status) {
		Task task = getTask(taskId);
		refreshTask(task);
		return status != null && task != null && status.equalsIgnoreCase(task.getStatus());
	}
	
	/**
	 * Same pattern as isTaskInStatus, applied to the task's fail mode.
	 */
	public static boolean isTaskOnFailMode(Integer taskId, String failMode) {
		Task task = getTask(taskId);
		refreshTask(task);
		return failMode != null && task != null && failMode.equalsIgnoreCase(task.getFailMode());
	}
	
	/**
	 * Follows parent links in memory until a task with no parent; task must not be null and the
	 * chain must end.
	 */
	public static Task findRootTask(Task task){
		Task rootTask = task;
		while(rootTask.getParentTask() != null){
			rootTask = rootTask.getParentTask();
		}
		return rootTask;
	}

	/**
	 * Direct children only, matched by parent id.
	 */
	public static List<Task> findSubTasks(Integer taskId) {
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks = em.createQuery("select t from Task t where t.parentTask.id = :id")
				.setParameter("id", taskId)
				.getResultList();
		return tasks;
	}

	/**
	 * Selection is by queue attachment, not by status: root tasks whose queueID is not 0.
	 */
	public static List<Task> findInCompletedRootTasks(){
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks = em.createQuery("select t from Task t where t.parentTask is null and t.queueID <> 0")
				.getResultList();
		return tasks;
	}
	
	/**
	 * Tasks at any depth of the tree whose queueID is not 0.
	 */
	public static List<Task> findTasksAttachedToTaskQueue(){
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks = em.createQuery("select t from Task t where t.queueID <> 0")
				.getResultList();
		return tasks;		
	}
	
	public static List<Task> findRootTasksAttachedToTaskQueue(){
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks = em.createQuery("select t from Task t where t.queueID <> 0 and t.parentTask is null")
				.getResultList();
		return tasks;		
	}
	
	/**
	 * The task is loaded by this entity manager and stays managed, so setting queueID inside the
	 * transaction is flushed on commit; unknown ids are ignored.
	 */
	public static void detachTaskFromTaskQueue(Integer taskId){
		Task task = getTask(taskId);
		if(task != null){
			EntityManager em = JPASession.currentEntityManager();
			em.getTransaction().begin();
			task.setQueueID(0);
			em.getTransaction().commit();
		}
	}
	/**
	 * A bulk JPQL update skips the persistence context, so Task entities already loaded keep their
	 * old queueID until refreshed.
	 */
	public static void detachAllTasksFromTaskQueue(){		
		EntityManager em = JPASession.currentEntityManager();		
		JPASession.beginTransaction();
		Query query  = em.createQuery("UPDATE Task t SET t.queueID = 0 WHERE t.queueID <> 0");
		query.executeUpdate();
		JPASession.commitTransaction();
	}
		
	/**
	 * Weighted average of leaf progress. Example: an ordinary leaf at 100 and a remote leaf at 50
	 * give denominator 1 + 9 = 10 and numerator 100 + 450 = 550, so 55. A task with no children is
	 * its own single leaf.
	 */
	public static Integer getTaskProgressPercentage(Integer taskId) {
		List<Task> leafTasks = new ArrayList<Task>();
		getLeafTasks(taskId, leafTasks);
		Integer denominator = 0;
		Integer numerator = 0;
		for (Task t : leafTasks) {
			Integer factor = "RemoteOperationType".equalsIgnoreCase(t.getExecuteType()) ? LongRunningTaskWeighting : 1;
			denominator += 1 * factor;
			numerator += t.getProgressPercentage() * factor;
		}

		// Integer division truncates, so 557 / 10 yields 55.
		return numerator / denominator;
	}

	/**
	 * Unknown ids are ignored; the transaction goes through JPASession's helpers.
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
	 * No refresh, so the status read is whatever this entity manager has cached; null, empty and
	 * "Pending" all mean not started, and the task must exist.
	 */
	public static boolean taskNotStarted(Integer taskId) {
		EntityManager em = JPASession.currentEntityManager();
		Task task = em.find(Task.class, taskId);
		return task.getStatus() == null || task.getStatus().isEmpty() || "Pending".equalsIgnoreCase(task.getStatus());
	}

	/**
	 * Terminal statuses also stamp the end time and detach the task from the queue. Any exception,
	 * including an unknown id that leaves taskEntity null, is logged, an active transaction is
	 * rolled back, and notifyCompletedExecutorTask releases threads waiting on this task's
	 * executor.
	 */
	public static void changeTaskStatus(Integer taskId, String taskStatus) {

		try {
			EntityManager em = JPASession.currentEntityManager();
			Task taskEntity = em.find(Task.class, taskId);
			if(logger.isInfoEnabled()) {
				logger.info("change task [{} {}] status to {}", new Object[] {taskId, taskEntity.getTaskType(), taskStatus});
			}
			em.getTransaction().begin();
			taskEntity.setStatus(taskStatus);
			if ("Successful".equalsIgnoreCase(taskStatus) || "Failed".equalsIgnoreCase(taskStatus) || "Cancelled".equalsIgnoreCase(taskStatus)) {
				taskEntity.setEndTime(new java.util.Date());
				taskEntity.setQueueID(0);
			}
			em.merge(taskEntity);
			em.getTransaction().commit();
		}catch(Exception e) {
			logger.error("changeTaskStatus():", e);
			EntityManager em = JPASession.currentEntityManager();
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			notifyCompletedExecutorTask(taskId);
		}
		
	}

	/**
	 * Depth-first, parent before children, each change committed on its own. With
	 * onlyAffectUnoperatedSubTasks true, only children in Pending, Processing or null status are
	 * visited, so finished subtrees and everything below them are left as they are.
	 */
	public static void changeTaskTreeStatus(Integer rootTaskId, String taskStatus, boolean onlyAffectUnoperatedSubTasks) {
		changeTaskStatus(rootTaskId, taskStatus);
		List<Task> subTasks = onlyAffectUnoperatedSubTasks ? findUnOperatedSubTasks(rootTaskId) : findSubTasks(rootTaskId);
		for (Task t : subTasks) {
			changeTaskTreeStatus(t.getId(), taskStatus, onlyAffectUnoperatedSubTasks);
		}
	}

	/**
	 * Overwrites both error code and description. On any exception the error is logged and
	 * notifyCompletedExecutorTask releases waiters on this task.
	 */
	public static void setTaskResultInfo(Integer taskId, String errorCode, String resultDesc) {
		try {
			EntityManager em = JPASession.currentEntityManager();
			Task taskEntity = em.find(Task.class, taskId);
			if(logger.isDebugEnabled()) {
				logger.debug("Set task [{} {}] result - ErrorCode:[{}] ResultDescription:[{}]", new Object[] {taskId, taskEntity.getTaskType(),
				errorCode, resultDesc});
			}
			em.getTransaction().begin();
			taskEntity.setErrorCode(errorCode);

			taskEntity.setResultDescription(resultDesc);
			em.merge(taskEntity);
			em.getTransaction().commit();
		}catch(Exception e) {
			logger.error("setTaskResultInfo():", e);
			notifyCompletedExecutorTask(taskId);
		}
		
	}
	
	/**
	 * t is first unwrapped to its root cause. ODataServiceException and SQLException supply their
	 * own error code; for example a wrapped SQLException with code 1205 stores "1205". Other
	 * causes store the given errorCode. The description is always the root cause's message, and t
	 * must not be null.
	 */
	public static void setTaskResultInfo(Integer taskId, String errorCode, Throwable t){
		while(t.getCause() != null){
			t = t.getCause();
		}
		try {
			EntityManager em = JPASession.currentEntityManager();
			Task task = em.find(Task.class, taskId);
			if(logger.isDebugEnabled()) {
				logger.debug("Set task [{} {}] result - ErrorCode:[{}] ResultDescription:[{}]", new Object[] {taskId, task.getTaskType(),
				errorCode, t.getMessage()});
			}
			em.getTransaction().begin();

			if(t instanceof ODataServiceException){
				task.setErrorCode(String.valueOf(((ODataServiceException)t).getErrorCode()));
			}else if(t instanceof SQLException){
				task.setErrorCode(String.valueOf(((SQLException)t).getErrorCode()));
			}else{
				task.setErrorCode(errorCode);
			}
			task.setResultDescription(t.getMessage());
			em.merge(task);
			em.getTransaction().commit();
		}catch(Exception e) {
			logger.error("setTaskResultInfo():", e);
			notifyCompletedExecutorTask(taskId);
		}
		
	}

	/**
	 * Like isTaskCompleted but without refresh, and the task must exist.
	 */
	public static boolean taskOperationExecutionCompleted(Integer taskId) {
		EntityManager em = JPASession.currentEntityManager();
		Task task = em.find(Task.class, taskId);
		return "Successful".equalsIgnoreCase(task.getStatus())
				|| "Failed".equalsIgnoreCase(task.getStatus())
				|| "Cancelled".equalsIgnoreCase(task.getStatus());
	}

	/**
	 * Long-running means a "RemoteOperationType" execute type or the task's remote flag set.
	 */
	public static boolean isLongrunningTask(Integer taskId) {
		EntityManager em = JPASession.currentEntityManager();
		Task task = em.find(Task.class, taskId);
		return "RemoteOperationType".equalsIgnoreCase(task.getExecuteType())
				|| task.getRemote();
	}

	/**
	 * If an executor task is registered for this id it is removed from the running map and the
	 * finally block always calls notifyAll on it, even when the lookup or logging throws, so
	 * threads waiting on that object wake up. With no registration only an info line is logged.
	 */
	public static void notifyCompletedExecutorTask(Integer taskId) {

		if (TaskManager.INSTANCE.getRunningExecutorTasks().containsKey(taskId)) {
			ExecutorTask executorTask = TaskManager.INSTANCE.getRunningExecutorTasks().get(taskId);
			if(executorTask != null){
				try{
					TaskManager.INSTANCE.getRunningExecutorTasks().remove(taskId);
					EntityManager em = JPASession.currentEntityManager();
					Task task = em.find(Task.class, taskId);
					logger.info("notifyCompletedExecutorTask: Task [{} {}] completed.", taskId, task.getTaskType());
				}catch(Exception e) {
					logger.error("notifyCompletedExecutorTask():", e);
				}finally{
					// notifyAll needs the object's monitor; without this block it would throw
					// IllegalMonitorStateException.
					synchronized (executorTask) {
						executorTask.notifyAll();
					}
				}
			}
		} else {
			logger.info("notifyCompletedExecutorTask: No running executorTask for task {}" , taskId);
		}
	}

	/**
	 * Counts direct subtasks from the loaded collection without refreshing, leaving out those with
	 * fail mode "Continue". Example: four subtasks, one Continue, two Successful, one Failed give
	 * total 3 and 1 + 2 == 3 with failed > 0, so true; a Processing one instead breaks the sum. No
	 * subtasks gives false.
	 */
	public static boolean allSubTasksCompletedWithError(Integer taskId) {
		if(logger.isDebugEnabled()) {
			logger.debug("allSubTasksCompletedWithError: {}",taskId);
		}
		EntityManager em = JPASession.currentEntityManager();
		Task rootTask=em.find(Task.class, taskId);
		List<Task> subTasks = rootTask.getSubTasks();
		Integer total = subTasks.size();
		Integer failed = 0 ;
		Integer success = 0;
		for(Task t : subTasks){
			if("Continue".equalsIgnoreCase(t.getFailMode())){
				total -= 1;
				if(logger.isDebugEnabled()){
					logger.debug("Skip Task {} with Contiune failMode",t.getId());
				}
				continue;
			}
			if("Failed".equalsIgnoreCase(t.getStatus())){
				failed += 1;
			}else if("Successful".equalsIgnoreCase(t.getStatus())){
				success += 1;
			}
		}

		return failed + success == total && failed > 0;
	}
	
	/**
	 * Same scheme with "Cancelled" in place of "Failed"; a Failed subtask is counted in neither,
	 * so any Failed one makes the result false.
	 */
	public static boolean allSubTasksCompletedWithCancelled(Integer taskId) {
		if(logger.isDebugEnabled()) {
			logger.debug("allSubTasksCompletedWithCancelled: {}",taskId);
		}
		EntityManager em = JPASession.currentEntityManager();
		Task rootTask=em.find(Task.class, taskId);
		List<Task> subTasks = rootTask.getSubTasks();
		Integer total = subTasks.size();
		Integer cancelled = 0 ;
		Integer success = 0;
		for(Task t : subTasks){
			if("Continue".equalsIgnoreCase(t.getFailMode())){
				total -= 1;
				if(logger.isDebugEnabled()){
					logger.debug("Skip Task {} with Contiune failMode",t.getId());
				}
				continue;
			}

			if("Cancelled".equalsIgnoreCase(t.getStatus())){
				cancelled += 1;
			}else if("Successful".equalsIgnoreCase(t.getStatus())){
				success += 1;
			}
		}

		return cancelled + success == total && cancelled > 0;
	}
	
	/**
	 * Unlike the two above, each subtask is refreshed before reading, and true requires at least
	 * one Cancelled and at least one Failed, with every non-Continue subtask terminal. Example:
	 * one Successful, one Cancelled, one Failed gives 3 == 3, so true.
	 */
	public static boolean allSubTasksCompletedWithCancelledAndFailed(Integer taskId) {
		if(logger.isDebugEnabled()) {
			logger.debug("allSubTasksCompletedWithCancelledAndFailed: {}",taskId);
		}
		EntityManager em = JPASession.currentEntityManager();
		Task rootTask=em.find(Task.class, taskId);
		List<Task> subTasks = rootTask.getSubTasks();
		Integer total = subTasks.size();
		Integer failed = 0;
		Integer cancelled = 0 ;
		Integer success = 0;
		
		for(Task t : subTasks){
			// 1. Refresh the task
			em.refresh(t);
			// 2. Read failMode
			if("Continue".equalsIgnoreCase(t.getFailMode())){
				total -= 1;
				if(logger.isDebugEnabled()){
					logger.debug("Skip Task {} with Contiune failMode",t.getId());
				}
				continue;
			}
			if(logger.isDebugEnabled()) {
				logger.debug("Task: {} with Status: {}", t.getId(), t.getStatus());
			}
			// 3. Read Task status
			if("Cancelled".equalsIgnoreCase(t.getStatus())){
				cancelled += 1;
			}else if("Successful".equalsIgnoreCase(t.getStatus())){
				success += 1;
			} else if ("Failed".equalsIgnoreCase(t.getStatus())) {
				failed += 1;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("total: {} success: {} cancelled: {} failed: {}", new Object[] { total, success, cancelled,
					failed });
		}
		return (cancelled + failed + success == total && cancelled > 0 && failed > 0);
	}

	/**
	 * The query finds children not in "Successful" (null status included) and not in fail mode
	 * "Continue"; none found means true, which also holds for a task with no children. Children
	 * whose failMode is null fail the <> test in SQL and are not counted.
	 */
	public static boolean allSubTasksCompletedWithoutError(Integer taskId) {
		// whether all subtasks are completed successfully?
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks = em.createQuery("select t from Task t where t.parentTask.id =:id and (t.status <> :status or t.status is null) and t.failMode <> :failMode")
				.setParameter("id", taskId)
				.setParameter("status", "Successful")
				.setParameter("failMode", "Continue")
				.getResultList();

		return tasks.size() == 0;
	}
	
	/**
	 * Children that are Pending, Processing or have no status yet.
	 */
	public static List<Task> findUnOperatedSubTasks(Integer parentTaskId) {
		
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks = em.createQuery("select t from Task t where t.parentTask.id =:id and (t.status = 'Pending'  or t.status is null or t.status = 'Processing')")
						.setParameter("id", parentTaskId)
						.getResultList();
		return tasks;
	}

	/**
	 * Appends leaves into the caller's list, depth-first, with one query per node. A task with no
	 * children is itself added, so an unknown id adds a null element.
	 */
	public static void getLeafTasks(Integer taskId, List<Task> leafTasks) {
		List<Task> subTasks = findSubTasks(taskId);
		if (subTasks.isEmpty()) {
			EntityManager em = JPASession.currentEntityManager();
			Task root = em.find(Task.class, taskId);
			leafTasks.add(root);
		} else {
			for (Task t : subTasks) {
				getLeafTasks(t.getId(), leafTasks);
			}
		}
	}

	/**
	 * Uses the DataService annotation's entityName, falling back to the class's simple name when
	 * the annotation is absent or the name is null or empty.
	 */
	public static String getODataEntityName(Class<? extends BaseObject> clazz){
		DataService dataServiceAnnon =clazz.getAnnotation(DataService.class);
		if(dataServiceAnnon == null)
			return clazz.getSimpleName();
		String  dataServiceColumnName = dataServiceAnnon.entityName();
		
		if(dataServiceColumnName== null || dataServiceColumnName.isEmpty()){
			dataServiceColumnName= clazz.getSimpleName();
		}

		return dataServiceColumnName;
	}

	/**
	 * Equality never matches a null status; findSubTasksWithEmptyStatus covers those.
	 */
	private static List<Task> findSubTasksWithStatus(Integer parentTaskId, String status) {
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks = em.createQuery("select t from Task t where t.parentTask.id =:id and t.status =:status")
				.setParameter("id", parentTaskId)
				.setParameter("status", status)
				.getResultList();

		return tasks;
	}

	private static List<Task> findSubTasksWithEmptyStatus(Integer parentTaskId) {
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks = em.createQuery("select t from Task t where t.parentTask.id =:id and t.status is null")
				.setParameter("id", parentTaskId)
				.getResultList();

		return tasks;
	}

	/**
	 * The "is null" clause adds children that "<>" alone would drop, since comparing null yields
	 * unknown in SQL.
	 */
	private static List<Task> findSubTasksOtherThanStatus(Integer parentTaskId, String status) {
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks = em.createQuery("select t from Task t where t.parentTask.id =:id and (t.status <> :status or t.status is null)")
				.setParameter("id", parentTaskId)
				.setParameter("status", status)
				.getResultList();

		return tasks;
	}

	/**
	 * Needs a public no-arg constructor. Any exception, such as an unknown class or one that does
	 * not implement TaskOperation, is logged and null is returned.
	 */
	private static TaskOperation getTaskOperationByName(String opClassName) {
		TaskOperation op=null;
		try{
			Class<?> c = Class.forName(opClassName);
			op = (TaskOperation) c.newInstance();
		}catch (Exception e) {
			logger.error("getTaskOperationByName():", e);
		}
		return op;
	}

	/**
	 * Changes the task in memory only; the caller must persist it. The root cause decides the
	 * error code and message: ODataServiceException and SQLException give their code and localized
	 * message, LicenseManagerException its code and error message, and anything else code "302".
	 * The stored description is also returned.
	 */
	public static String logError(Throwable t, Task task){
		task.setEndTime(new java.util.Date());
		task.setStatus("Failed");
		while(t.getCause() != null){
			t = t.getCause();
		}
		String message =null;
		if(t instanceof ODataServiceException){
			task.setErrorCode(String.valueOf(((ODataServiceException)t).getErrorCode()));
			message = t.getLocalizedMessage();
		}else if(t instanceof SQLException){
			task.setErrorCode(String.valueOf(((SQLException)t).getErrorCode()));
			message = t.getLocalizedMessage();
		} else if(t instanceof LicenseManagerException){
			task.setErrorCode(String.valueOf(((LicenseManagerException)t).getErrorCode()));
			message = ((LicenseManagerException)t).getErrorMessage();
		} else{
			task.setErrorCode("302");
			// Appends t.toString(), which gives the exception's class name and message.
			message = new ODataServiceException(302).getLocalizedMessage() +t;
		}
		task.setResultDescription(message);
		return message;
	}

	/**
	 * Only the presence of the "UnmanagedTransaction" property counts, not its value; an unknown
	 * id gives false because findTaskProperty returns null for a null task.
	 */
	public static boolean isNonTransactionalTaskQueue(Integer taskId){
		Task rootTask = getTask(taskId);
		TaskProperty prop = findTaskProperty(rootTask, "UnmanagedTransaction"); 
		return prop != null;
	}
	
	/**
	 * Presence of a "Concurrency" property, whatever its value, marks the subtasks as concurrent.
	 */
	public static boolean isConcurrentSubTasks(Integer taskId){
		Task task = getTask(taskId);
		TaskProperty prop =findTaskProperty(task, "Concurrency");
		return prop != null;
	}

	/**
	 * Finds root tasks through their "TrialRequest_ID" property, compared as the id's decimal
	 * string, excluding terminal and "Rejected" statuses. One entry is added per matching
	 * property, so a task carrying it twice appears twice.
	 */
	public static List<Task> findInProcessTasksForTrialRequest(Integer trialRequestId){
		
		EntityManager em = JPASession.currentEntityManager();
		List<TaskProperty> tps = em.createQuery(
				"select tp from TaskProperty tp where tp.name ='TrialRequest_ID' and tp.value =:val and tp.task.parentTask is null and tp.task.status <> 'Successful' and tp.task.status <> 'Failed' and tp.task.status <> 'Cancelled'"
						+ "and tp.task.status <> 'Rejected'", TaskProperty.class)
				.setParameter("val", trialRequestId.toString())
				.getResultList();
		List<Task> tasks = new ArrayList<Task>();
		for(TaskProperty tp: tps){
			tasks.add(tp.getTask());
		}

		return tasks;
	}
	
	/**
	 * Root tasks whose status is exactly "Pending".
	 */
	public static List<Task> findPendingRootTasks() {
		EntityManager em = JPASession.currentEntityManager();
		return em
				.createQuery("SELECT t FROM Task t WHERE t.status=:status and t.parentTask is null", Task.class)
				.setParameter("status", "Pending")
				.getResultList();
	}

	/**
	 * Root tasks that are Paused, Processing or WaitingForWorkstation, bound as positional
	 * parameters 1 to 3.
	 */
	public static List<Task> findRunningRootTasks(){
		EntityManager em = JPASession.currentEntityManager();
		return em.createQuery("SELECT t FROM Task t WHERE t.status in (?1,?2,?3) and t.parentTask is null", Task.class)
			.setParameter(1, "Paused")
			.setParameter(2, "Processing")
			.setParameter(3, "WaitingForWorkstation")
			.getResultList();
	}

	/**
	 * Null for a null task or a blank type name; otherwise the string overload resolves the
	 * TaskType.
	 */
	public static TaskType findTaskType(Task task) {
		TaskType taskType = null;
		if (task != null && StringUtils.isNotBlank(task.getTaskType())) {
			taskType = findTaskType(task.getTaskType());
		}
		return taskType;
	}

	/**
	 * Joins each task to its "ServiceRequestURI" property. With several matches the first row is
	 * returned, and with no ORDER BY which one that is has no fixed rule.
	 */
	public static Task findRootTaskByStatusAndServiceRequestURI(String taskStatus, String serviceRequestUri) {
		EntityManager em = JPASession.currentEntityManager();
		Task task = null;
		List<Task> tasks = em.createQuery("select t from Task t, TaskProperty tp where t.status=:status and t.parentTask is null " +
			"and t.id = tp.task.id and tp.name = 'ServiceRequestURI' and tp.value = :serviceRequestUri", Task.class)
				.setParameter("status", taskStatus)
				.setParameter("serviceRequestUri", serviceRequestUri)
				.getResultList();
		if (CollectionUtils.isNotEmpty(tasks)) {
			task = tasks.get(0);
		}
		return task;
	}

	/**
	 * Unfinished means not Successful, Failed, Cancelled or Rejected; a null status also fails
	 * these "<>" tests and is left out. Returns the first match or null.
	 */
	public static Task findUnfinishedRootTaskWithServiceRequestURI(String serviceRequestUri) {
		EntityManager em = JPASession.currentEntityManager();
		Task task = null;
		List<Task> tasks = em.createQuery("select t from Task t, TaskProperty tp where "
					+ "t.parentTask is null and t.status <> 'Successful'"
					+ "and t.status <> 'Failed'"
					+ "and t.status <> 'Cancelled'"
					+ "and t.status <> 'Rejected'"
					+ "and t.id = tp.task.id and tp.name = 'ServiceRequestURI' "
					+ "and tp.value = :serviceRequestUri", Task.class)
				.setParameter("serviceRequestUri", serviceRequestUri)
				.getResultList();
		if (CollectionUtils.isNotEmpty(tasks)) {
			task = tasks.get(0);
		}
		return task;
	}

	/**
	 * Same search but the task with exceptTaskId is never returned.
	 */
	public static Task findUnfinishedRootTaskWithServiceRequestURI(String serviceRequestUri, int exceptTaskId) {
		EntityManager em = JPASession.currentEntityManager();
		Task task = null;
		List<Task> tasks = em.createQuery("select t from Task t, TaskProperty tp where "
						+ "t.parentTask is null and t.status <> 'Successful' "
						+ "and t.status <> 'Failed' "
						+ "and t.status <> 'Cancelled' "
						+ "and t.status <> 'Rejected' " + "and t.id <> :exceptTaskId "
						+ "and t.id = tp.task.id and tp.name = 'ServiceRequestURI' "
						+ "and tp.value = :serviceRequestUri", Task.class)
				.setParameter("exceptTaskId", exceptTaskId)
				.setParameter("serviceRequestUri", serviceRequestUri)
				.getResultList();
		if (CollectionUtils.isNotEmpty(tasks)) {
			task = tasks.get(0);
		}
		return task;
	}

	/**
	 * Null when the task has no "ServiceRequestURI" property.
	 */
	public static String findTaskServiceRequestURI(Task task) {
		String requestUri = null;
		TaskProperty tp = findTaskProperty(task, "ServiceRequestURI");
		if (tp != null) {
			requestUri = tp.getValue();
		}
		return requestUri;
	}

	/**
	 * Null for a blank name or when nothing matches; otherwise the first match.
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
	 * Matches both the task type id and the group id; returns the first match or null.
	 */
	public static TaskAuthorization findTaskAuthorization(int taskTypeId, int grpId) {
		TaskAuthorization taskAuth = null;
		EntityManager em = JPASession.currentEntityManager();
		List<TaskAuthorization> taskAuths = em.createQuery("select t from TaskAuthorization t "
					+ "where t.taskType.id = :taskTypeId and t.grp.id = :grpId", TaskAuthorization.class)
				.setParameter("taskTypeId", taskTypeId)
				.setParameter("grpId", grpId)
				.getResultList();
		if (CollectionUtils.isNotEmpty(taskAuths)) {
			taskAuth = taskAuths.get(0);
		}
		return taskAuth;
	}

	/**
	 * Looks up the task's TaskType by name first; null if task or grpId is null or the type is not
	 * found.
	 */
	public static TaskAuthorization findTaskAuthorization(Task task, Integer grpId) {
		TaskAuthorization taskAuth = null;
		if (task != null && grpId != null) {
			TaskType taskType = findTaskType(task);
			if (taskType != null) {
				taskAuth = findTaskAuthorization(taskType.getId(), grpId);
			}
		}
		return taskAuth;
	}

	/**
	 * Direct child of the given parent whose type is "CreateTenant"; first match or null.
	 */
	public static Task findCreateTenantSubTask(int parentTaskId) {
		Task task = null;
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks = em.createQuery(
				"select t from Task t where t.taskType = :taskType and t.parentTask.id = :pId",
				Task.class).setParameter("taskType", "CreateTenant")
				.setParameter("pId", parentTaskId).getResultList();
		if (CollectionUtils.isNotEmpty(tasks)) {
			task = tasks.get(0);
		}
		return task;
	}

	/**
	 * First TaskOperationRequest linked to the task id, or null.
	 */
	public static TaskOperationRequest findTaskOperationRequestByTask(int taskId) {
		TaskOperationRequest req = null;
		EntityManager em = JPASession.currentEntityManager();
		List<TaskOperationRequest> reqs = em.createQuery(
				"select t from TaskOperationRequest t where t.task.id = :taskId",
				TaskOperationRequest.class)
				.setParameter("taskId", taskId)
				.getResultList();
		if (CollectionUtils.isNotEmpty(reqs)) {
			req = reqs.get(0);
		}
		return req;
	}

	/**
	 * Checks only direct children of rootTask, which must not be null.
	 */
	public static boolean hasSubTasksWithTypeVal(Task rootTask, String taskTypeVal) {
		EntityManager em = JPASession.currentEntityManager();
		List<Task> tasks = em.createQuery("select t from Task t "
						+ "where t.taskType =:taskType and t.parentTask.id = :pId", Task.class)
				.setParameter("taskType", taskTypeVal)
				.setParameter("pId", rootTask.getId())
				.getResultList();
		return CollectionUtils.isNotEmpty(tasks);
	}

}
