/*
 * Runs background task trees. Callers open a context, add operations to it, commit it into an
 * ExecutorTask, then submit that task. A submitted task either runs on the shared cached thread
 * pool or, when a reseller lacks authorization, is held as an approval request. The singleton
 * keeps open contexts keyed by context id and running executor tasks keyed by task id. Pause,
 * resume and cancel act only on tasks found in that running map. Status queries merge the stored
 * status with the computed progress.
 */
package com.sap.businessone.sld.taskframework.core;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.complextype.AsyncOperationPropertiesParam;
import com.sap.businessone.sld.dao.impl.TaskOperationRequestDAOImpl;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskAuthorization;
import com.sap.businessone.sld.model.TaskOperationRequest;
import com.sap.businessone.sld.model.TaskType;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum TaskManager {

	/**
	 * The single enum constant makes one instance per class loader, so every caller shares the
	 * maps and the thread pool below.
	 */
	INSTANCE;

	// A hash map that holds all the task-Contexts. The HashMap key is taskContextId.
	private Hashtable<String, TaskContext> taskContexts = new Hashtable<String, TaskContext>();

	// The thread pool to execute all the tasks queues
	private final ExecutorService executor = Executors.newCachedThreadPool();

	// The HashMap's key is the task id
	private Map<Integer, ExecutorTask> runningExecutorTasks = new Hashtable<Integer, ExecutorTask>();

	private final Logger logger = LoggerFactory.getLogger(TaskManager.class);

	private Future<?> initTask = null;
	/**
	 * This is set as soon as the startup job is queued, not when it ends, so isInitialized can
	 * return true while recovery is still running.
	 */
	private boolean initialized = false;

	public void init() {
		initialization();
	}

	public Map<Integer, ExecutorTask> getRunningExecutorTasks() {
		return runningExecutorTasks;
	}

	/**
	 * Calls made while initialized is true do nothing. Calling setInitialized(false) lets a later
	 * init queue the recovery job again.
	 */
	private void initialization() {
		if (!initialized) {
			logger.info("TaskManager initialization...");
			initTask = executor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						List<Task> rootTasks = TaskUtil.findRunningRootTasks();
						// Root tasks still marked running have no thread in this freshly created
						// pool, so their whole trees are cancelled rather than resumed.
						for (Task t : rootTasks) {
							TaskUtil.changeTaskTreeStatus(t.getId(), "Cancelled", false);
						}

						rootTasks = TaskUtil.findPendingRootTasks();
						for (Task t : rootTasks) {
							// Pending roots are rebuilt and sent through submitExecutorTask, so
							// the same reseller audit check applies to them again.
							ExecutorTask executorTask = ExecutorTask.createInstance(t, 0, false);
							submitExecutorTask(executorTask);
						}
					} catch (Exception e) {
						logger.error("initialization():", e);
						return;
					} finally {
						logger.info("TaskManager initialization complete.");
					}
				}
			});

			initialized = true;
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public String createTaskContext(String name, Integer userId) {
		TaskContext t = new TaskContext(name, userId);
		taskContexts.put(t.getTaskContextId(), t);
		return t.getTaskContextId();
	}

	/**
	 * Throws error 312 when the id is unknown or the context has already been committed.
	 */
	public void createTaskInContext(Class<?> clazz, Object[] params, String taskContextId) {
		TaskContext context = RetrieveTaskContext(taskContextId);
		if (context != null) {
			context.AddTask(clazz, params);
		} else {
			throw new ODataServiceException(312);
		}
	}

	public void createTaskInContext(Class<?> clazz, String funcName, Object[] params,
			String taskContextId) {
		TaskContext context = RetrieveTaskContext(taskContextId);
		if (context != null) {
			context.AddTask(clazz, funcName, params);
		} else {
			throw new ODataServiceException(312);
		}
	}

	public ExecutorTask commitTaskContext(String taskContextId) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {

		ExecutorTask executorTask = null;

		TaskContext context = RetrieveTaskContext(taskContextId);
		if (context != null) {
			// The context is removed before it is built, so each id can be committed once; a
			// second commit gets 314. If buildExecutorTask throws, the context is already gone.
			taskContexts.remove(taskContextId);
			executorTask = context.buildExecutorTask();
		} else {
			throw new ODataServiceException(314);
		}

		return executorTask;
	}

	/**
	 * Returns null for an unknown id. Hashtable rejects null keys, so a null id throws
	 * NullPointerException.
	 */
	public TaskContext RetrieveTaskContext(String taskContextId) {
		TaskContext t = null;
		if (taskContexts.containsKey(taskContextId)) {
			t = taskContexts.get(taskContextId);
		}

		return t;
	}

	public void submitExecutorTask(ExecutorTask executorTask) {
		try {
			Task rootTask = executorTask.getTaskEntity();

			UserInfo userInfo = UserInfoHelper.getUserInfo();
			// Only reseller users go through the audit check; all other users commit and run
			// directly.
			if (userInfo != null && userInfo.isReseller()) {
				JPASession.currentEntityManager().flush();

				// Example: a CreateCustomer root whose own type is authorized but whose
				// CreateTenant subtask is not still needs audit. A DuplicateTenant root is checked
				// against CreateTenant and, if it has DuplicateTenantUpgrade subtasks, against
				// TenantUpgrade as well.
				boolean needAudit = taskNeedAudit(rootTask, userInfo);
				if (!needAudit && "CreateCustomer".equalsIgnoreCase(rootTask.getTaskType())) {
					Task creatTenantTask = TaskUtil.findCreateTenantSubTask(rootTask.getId());
					if (creatTenantTask != null) {
						needAudit = taskNeedAudit(creatTenantTask, userInfo);
					}
				} else if (!needAudit && "DuplicateTenant".equalsIgnoreCase(rootTask.getTaskType())) {
					needAudit = taskNeedAudit("CreateTenant", userInfo);
					if (!needAudit && TaskUtil.hasSubTasksWithTypeVal(rootTask, "DuplicateTenantUpgrade")) {
						needAudit = taskNeedAudit("TenantUpgrade", userInfo);
					}
				}

				if (needAudit) {
					generateRequest(rootTask, userInfo);
					// Returns without committing here and without queueing the task, so an audited
					// task does not run.
					return;
				}
			}

			// Commits before the handoff so the task rows are stored before another thread runs
			// them.
			JPASession.commitTransaction();

			executor.execute(new ExecutorTaskSubmitter(executorTask, false));
		} catch (ODataServiceException e) {
			logger.error("submitExecutorTask():", e);
			throw e;
		} catch (Exception e) {
			logger.error("submitExecutorTask():", e);
			throw new ODataServiceException(302, e);
		}
	}

	private boolean taskNeedAudit(Task task, UserInfo userInfo) {
		return taskNeedAudit(task.getTaskType(), userInfo);
	}

	/**
	 * Audit is needed when the type exists and the user's primary group has no authorization row,
	 * or has one whose permission is not "Authorized" (case-insensitive). An unknown type returns
	 * false, so no audit is done.
	 */
	private boolean taskNeedAudit(String taskTypeVal, UserInfo userInfo) {
		boolean needAudit = false;
		TaskType taskType = TaskUtil.findTaskType(taskTypeVal);
		if (taskType != null) {
			TaskAuthorization taskAuth = TaskUtil.findTaskAuthorization(taskType.getId().intValue(), userInfo.getPrimaryGroup().getId().intValue());
			needAudit = (taskAuth == null || !"Authorized".equalsIgnoreCase(taskAuth.getPermissionType()));
		}

		return needAudit;
	}

	/**
	 * Persists an unprocessed request that links the root task, the applicant and the applicant's
	 * group through the DAO bean. It then marks the whole tree WaitingForApproval.
	 */
	private void generateRequest(Task rootTask, UserInfo userInfo) {
		TaskOperationRequest req = new TaskOperationRequest();
		req.setId(IdGenerator.getIdGenerator().getNextId(TaskOperationRequest.class));
		User applicant = JPASession.currentEntityManager().find(User.class, userInfo.getId());
		Grp applicantGrp = JPASession.currentEntityManager().find(Grp.class,
				userInfo.getPrimaryGroup().getId());
		req.setTask(rootTask);
		req.setApplicant(applicant);
		req.setApplicantGrp(applicantGrp);
		req.setProcessed(false);

		TaskOperationRequestDAOImpl taskOperDao = WebContext.getBeanFactory().getBean(
				TaskOperationRequestDAOImpl.class);
		taskOperDao.persist(req);

		setTaskTreeStatus(rootTask, "WaitingForApproval");
	}

	/**
	 * Joins status and progress with a comma, for example "Processing,45".
	 */
	public String getTaskStatusAndProgressPercentage(Integer taskId) {
		String statusAndPercentage = "";
		AsyncOperationPropertiesParam properties = getTaskOperationStatus(taskId);
		statusAndPercentage = properties.getOperationStatus() + "," + properties.getOperationProgress();
		return statusAndPercentage;
	}

	public AsyncOperationPropertiesParam getTaskOperationStatus(Integer taskId) {
		AsyncOperationPropertiesParam ret = new AsyncOperationPropertiesParam();
		ret.setOperationStatus("Pending");
		ret.setOperationProgress(0);
		ret.setOperationID(taskId);
		Task task = TaskUtil.getTask(taskId);
		TaskUtil.refreshTask(task);
		if (task != null) {
			ret.setOperationName(task.getTaskType());
			Integer p = TaskUtil.getTaskProgressPercentage(taskId);
			String status = task.getStatus();

			// Example: a task stored as Pending with 30 percent progress is reported as Processing
			// with 30.
			if ("Pending".equalsIgnoreCase(status) && p > 0) {
				status = "Processing";
			}

			// Task status can be 'Processing' if all the sub tasks are completed
			if ("Processing".equalsIgnoreCase(status) && p == 100) {
				// keep progress at 99 while the task is still processing
				p = 99;
			}

			ret.setOperationProgress(p);
			ret.setOperationStatus(status);
		} else {
			// An unknown task id raises error 300.
			throw new ODataServiceException(300);
		}

		return ret;
	}

	/**
	 * Works only for tasks in the running map; any other id raises error 300. resumeTask and
	 * cancelTask follow the same rule.
	 */
	public void pauseTask(Integer taskId) {
		if (getRunningExecutorTasks().containsKey(taskId)) {
			ExecutorTask t = getRunningExecutorTasks().get(taskId);
			t.getTaskQueue().pause();
		} else {
			throw new ODataServiceException(300);
		}
	}

	public void resumeTask(Integer taskId) {
		if (getRunningExecutorTasks().containsKey(taskId)) {
			ExecutorTask t = getRunningExecutorTasks().get(taskId);
			t.getTaskQueue().resume();
		} else {
			throw new ODataServiceException(300);
		}
	}

	public void cancelTask(Integer taskId) {
		if (getRunningExecutorTasks().containsKey(taskId)) {
			ExecutorTask t = getRunningExecutorTasks().get(taskId);
			t.getTaskQueue().cancel();
		} else {
			throw new ODataServiceException(300);
		}
	}

	/**
	 * Walks the tree depth-first and sets the status on each entity in memory; storing it is left
	 * to the caller's transaction.
	 */
	public void setTaskTreeStatus(Task task, String taskStatus) {
		if (task != null) {
			task.setStatus(taskStatus);

			List<Task> subTasks = task.getSubTasks();
			if (subTasks != null) {
				for (Task t : subTasks) {
					setTaskTreeStatus(t, taskStatus);
				}
			}
		}
	}

	class ExecutorTaskSubmitter implements Runnable {
		ExecutorTask executorTask;
		boolean useMainQueue;

		public ExecutorTaskSubmitter(ExecutorTask executorTask, boolean useMainQueue) {
			this.executorTask = executorTask;
			this.useMainQueue = useMainQueue;
		}

		@Override
		public void run() {
			try {
				// Each submission gets its own TaskQueue that shares this pool.
				new TaskQueue(executor).runExecutorTask(executorTask);
			} catch (Exception e) {
				logger.error("run():", e);
				// On any failure, the task's whole tree is marked Cancelled.
				TaskUtil.changeTaskTreeStatus(executorTask.getTaskId(), "Cancelled", true);
				return;
			} finally {
				// Closes this pool thread's JPA session whether the run succeeded or failed.
				JPASession.closeSession();
			}
		}
	}
}
