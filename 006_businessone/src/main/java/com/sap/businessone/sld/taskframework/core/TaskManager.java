/*
 * Runs background task trees on admin-mode nodes through one shared instance. Callers open a
 * TaskContext with createTaskContext, add steps with createTaskInContext, then commitTaskContext
 * turns the context into an ExecutorTask. submitExecutorTask either turns that task into an
 * approval request, for a reseller whose group lacks authorization, or commits the transaction and
 * hands the task to a cached thread pool. Every public method except init, shutdown and the plain
 * accessors throws until initialization has run, and each pooled worker waits for the startup job
 * before running its task. Pause, resume and cancel find the task's queue in runningExecutorTasks
 * by task id.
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
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TaskManager class, singleton. TaskManager is responsible to create, run and
 * manager Kernel's schedule task
 **/

public final class TaskManager {

	/**
	 * Same object that getInstance returns; the private constructor keeps it the only instance.
	 */
	public static final TaskManager INSTANCE = new TaskManager();

	private static final Logger logger = LoggerFactory.getLogger(TaskManager.class);

	/**
	 * Keyed by the id TaskContext generates; an entry lives from createTaskContext until
	 * commitTaskContext removes it.
	 */
	private final Map<String, TaskContext> taskContexts = new ConcurrentHashMap<String, TaskContext>();

	/**
	 * Not final because initialization replaces it after shutdown. It runs the startup job and the
	 * submitters, and each TaskQueue is given it too.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();

	private final Map<Integer, ExecutorTask> runningExecutorTasks = new ConcurrentHashMap<>();

	/**
	 * Future of the startup job; each ExecutorTaskSubmitter blocks on it before running its task.
	 */
	private Future<?> initTask;

	/**
	 * Gate read by checkTaskFrameworkStatus. It is set once the startup job has been submitted,
	 * not once that job has finished.
	 */
	private boolean initialized;

	private TaskManager() {
	}

	public static TaskManager getInstance() {
		return INSTANCE;
	}

	private void checkTaskFrameworkStatus() {
		if (!this.initialized) {
			throw new RuntimeException("Can't access task framework due to it is not properly initialized");
		}
	}

	public void shutdown() {
		logger.info("Task framework is shutting down...");
		executor.shutdown();
		this.initialized = false;
	}

	public void init() {
		// On worker nodes the framework is never initialized, so every guarded method throws
		// there.
		if (!SystemGlobalSetting.isAdminMode()) {
			logger.info("Taks framework is not enabled for SLD in \"Worker\" mode");
			return;
		}
		initialization();
	}

	/**
	 * @return the runningExecutorTasks
	 */
	public Map<Integer, ExecutorTask> getRunningExecutorTasks() {
		return runningExecutorTasks;
	}

	private void initialization() {
		// Repeated calls are no-ops while initialized is true. After shutdown() (a node switched
		// to worker mode) a new executor takes the place of the one shut down.
		if (this.initialized) {
			return;
		}
		if (executor.isShutdown()) {
			executor = Executors.newCachedThreadPool();
		}

		logger.info("TaskManager initialization...");
		// Startup job: root trees still marked running are set to Cancelled, then each pending
		// root is wrapped as an ExecutorTask and resubmitted. A failure is only logged.
		initTask = executor.submit(() -> {
			try {
				TaskUtil.findRunningRootTasks().stream().map(Task::getId)
						.forEach(id -> TaskUtil.changeTaskTreeStatus(id, "Cancelled", false));
				TaskUtil.findPendingRootTasks().stream().map(task -> ExecutorTask.createInstance(task, 0, false))
						.forEach(this::submitExecutorTask);
			} catch (Exception e) {
				logger.error(LogUtils.getCurMethod() + "initialisation failed::", e);
			} finally {
				logger.info("TaskManager initialization complete.");
			}
		});
		this.initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public String createTaskContext(final String name, final Integer userId) {
		this.checkTaskFrameworkStatus();

		TaskContext t = new TaskContext(name, userId);
		taskContexts.put(t.getTaskContextId(), t);
		return t.getTaskContextId();
	}

	public void createTaskInContext(Class<?> clazz, Object[] params, String taskContextId) {
		this.checkTaskFrameworkStatus();

		// An unknown or already committed context id fails with code 312.
		TaskContext context = RetrieveTaskContext(taskContextId);
		if (context == null) {
			throw new ODataServiceException(312);
		}

		context.AddTask(clazz, params);
	}

	public void createTaskInContext(Class<?> clazz, String funcName, Object[] params, String taskContextId) {
		this.checkTaskFrameworkStatus();

		TaskContext context = RetrieveTaskContext(taskContextId);
		if (context == null) {
			throw new ODataServiceException(312);
		}

		context.AddTask(clazz, funcName, params);
	}

	/**
	 * Removes the context before building it, so the id is gone even if the reflective build
	 * throws. The result is not run here; the caller passes it to submitExecutorTask. An unknown
	 * id fails with 314.
	 */
	public ExecutorTask commitTaskContext(String taskContextId)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		this.checkTaskFrameworkStatus();

		TaskContext context = RetrieveTaskContext(taskContextId);
		if (context == null) {
			throw new ODataServiceException(314);
		}
		taskContexts.remove(taskContextId);
		return context.buildExecutorTask();
	}

	/**
	 * Returns null for an unknown id instead of throwing; callers map that null to their own error
	 * code.
	 */
	public TaskContext RetrieveTaskContext(String taskContextId) {
		this.checkTaskFrameworkStatus();

		TaskContext t = null;
		if (taskContexts.containsKey(taskContextId)) {
			t = taskContexts.get(taskContextId);
		}
		return t;
	}

	public void submitExecutorTask(ExecutorTask executorTask) {
		this.checkTaskFrameworkStatus();

		try {
			Task rootTask = executorTask.getTaskEntity();

			UserInfo userInfo = UserInfoHelper.getUserInfo();
			if (userInfo != null && userInfo.isReseller()) {
				// Flushes pending task rows before the sub-task lookups below.
				JPASession.currentEntityManager().flush();

				String rootTaskType = rootTask.getTaskType();

				boolean needAudit = taskNeedAudit(rootTask, userInfo);
				// A root type that needs no audit can still be caught through its parts.
				// CreateCustomer is checked through its CreateTenant sub-task. DuplicateTenant is
				// checked as CreateTenant, then as TenantUpgrade if it has DuplicateTenantUpgrade
				// sub-tasks.
				if (!needAudit && "CreateCustomer".equalsIgnoreCase(rootTaskType)) {
					Task creatTenantTask = TaskUtil.findCreateTenantSubTask(rootTask.getId());
					if (creatTenantTask != null) {
						needAudit = taskNeedAudit(creatTenantTask, userInfo);
					}
				} else if (!needAudit && "DuplicateTenant".equalsIgnoreCase(rootTaskType)) {
					needAudit = taskNeedAudit("CreateTenant", userInfo);
					if (!needAudit && TaskUtil.hasSubTasksWithTypeVal(rootTask, "DuplicateTenantUpgrade")) {
						needAudit = taskNeedAudit("TenantUpgrade", userInfo);
					}
				}
				if (needAudit) {
					// Audited tasks are parked as WaitingForApproval and never reach the executor
					// here.
					generateRequest(rootTask, userInfo);
					return;
				}
			}

			// The transaction is committed before hand-off. The worker thread runs in its own
			// session and must be able to read the task rows, including what was changed after the
			// last commit (e.g. the last child's parent link set by CompositeExecutorTask).
			JPASession.beginTransaction();
			JPASession.commitTransaction();

			executor.execute(new ExecutorTaskSubmitter(executorTask));
		} catch (ODataServiceException e) {
			logger.error(LogUtils.getCurMethod() + "::", e);
			throw e;
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod() + "::", e);
			throw new ODataServiceException(302, e);
		}
	}

	private boolean taskNeedAudit(Task task, UserInfo userInfo) {
		return taskNeedAudit(task.getTaskType(), userInfo);
	}

	/**
	 * An unknown task type needs no audit. A known type needs one unless the user's primary group
	 * has an authorization row whose permission type is "Authorized", compared without case; a row
	 * holding "Denied" therefore yields true.
	 */
	private boolean taskNeedAudit(String taskTypeVal, UserInfo userInfo) {
		boolean needAudit;
		TaskType taskType = TaskUtil.findTaskType(taskTypeVal);
		if (taskType == null) {
			needAudit = false;
		} else {
			TaskAuthorization taskAuth = TaskUtil.findTaskAuthorization(taskType.getId(),
					userInfo.getPrimaryGroup().getId());
			if (taskAuth == null || !"Authorized".equalsIgnoreCase(taskAuth.getPermissionType())) {
				needAudit = true;
			} else {
				needAudit = false;
			}
		}
		return needAudit;
	}

	/**
	 * Records an unprocessed TaskOperationRequest that links the root task, the applicant user and
	 * that user's primary group. It persists the request through the DAO bean, then marks the
	 * whole tree WaitingForApproval.
	 */
	private void generateRequest(Task rootTask, UserInfo userInfo) {
		TaskOperationRequest req = new TaskOperationRequest();

		req.setId(IdGenerator.getIdGenerator().getNextId(TaskOperationRequest.class));
		User applicant = JPASession.currentEntityManager().find(User.class, userInfo.getId());
		Grp applicantGrp = JPASession.currentEntityManager().find(Grp.class, userInfo.getPrimaryGroup().getId());

		req.setTask(rootTask);
		req.setApplicant(applicant);
		req.setApplicantGrp(applicantGrp);
		req.setProcessed(false);

		TaskOperationRequestDAOImpl taskOperDao = WebContext.getBeanFactory()
				.getBean(TaskOperationRequestDAOImpl.class);
		taskOperDao.persist(req);

		setTaskTreeStatus(rootTask, "WaitingForApproval");
	}

	public String getTaskStatusAndProgressPercentage(Integer taskId) {
		this.checkTaskFrameworkStatus();

		AsyncOperationPropertiesParam properties = this.getTaskOperationStatus(taskId);
		// Joins status and percentage with a comma, for example "Processing,40".
		return properties.getOperationStatus() + "," + properties.getOperationProgress();
	}

	/**
	 * Starts from Pending at 0 percent and then reads the stored task. A Pending task with
	 * progress above 0, say 30, is reported as Processing at 30. A Processing task at 100 is
	 * reported at 99, so 100 appears only alongside a finished status. An unknown id throws code
	 * 300.
	 */
	public AsyncOperationPropertiesParam getTaskOperationStatus(Integer taskId) {
		this.checkTaskFrameworkStatus();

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
			if ("Pending".equalsIgnoreCase(status)) {
				if (p > 0) {
					status = "Processing";
				}
			}
			if ("Processing".equalsIgnoreCase(status)) {
				if (p == 100) {
					p = 99;
				}
			}
			ret.setOperationProgress(p);
			ret.setOperationStatus(status);
		} else {
			throw new ODataServiceException(300);
		}
		return ret;
	}

	public void pauseTask(Integer taskId) {
		this.checkTaskFrameworkStatus();

		// Only tasks present in runningExecutorTasks can be paused; any other id fails with 300.
		// resumeTask and cancelTask follow the same rule.
		if (getRunningExecutorTasks().containsKey(taskId)) {
			ExecutorTask t = getRunningExecutorTasks().get(taskId);
			t.getTaskQueue().pause();
		} else {
			throw new ODataServiceException(300);
		}
	}

	public void resumeTask(Integer taskId) {
		this.checkTaskFrameworkStatus();

		if (getRunningExecutorTasks().containsKey(taskId)) {
			ExecutorTask t = getRunningExecutorTasks().get(taskId);
			t.getTaskQueue().resume();
		} else {
			throw new ODataServiceException(300);
		}
	}

	public void cancelTask(Integer taskId) {
		this.checkTaskFrameworkStatus();

		if (getRunningExecutorTasks().containsKey(taskId)) {
			ExecutorTask t = getRunningExecutorTasks().get(taskId);
			t.getTaskQueue().cancel();
		} else {
			throw new ODataServiceException(300);
		}
	}

	/**
	 * Sets the status on the given task and on each of its descendants by depth-first recursion,
	 * skipping a null task or a null sub-task list. It only changes the entities and starts no
	 * transaction.
	 */
	public void setTaskTreeStatus(Task task, String taskStatus) {
		this.checkTaskFrameworkStatus();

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

	/**
	 * Pooled job that runs one ExecutorTask on its own TaskQueue.
	 */
	private final class ExecutorTaskSubmitter implements Runnable {

		private final ExecutorTask executorTask;

		ExecutorTaskSubmitter(ExecutorTask executorTask) {
			this.executorTask = executorTask;
		}

		@Override
		public void run() {
			try {
				// Blocks until startup recovery is done; a failed startup is logged and the task
				// still runs.
				try {
					// Make sure initialization is completed
					initTask.get();
				} catch (Exception e) {
					logger.info(LogUtils.getCurMethod() + "task init failed::", e);
				}
				// Run Task
				new TaskQueue(executor).runExecutorTask(executorTask);
			} catch (Exception e) {
				// Any failure while running cancels the task's whole tree.
				logger.error(LogUtils.getCurMethod() + "task run failed::", e);
				TaskUtil.changeTaskTreeStatus(executorTask.getTaskId(), "Cancelled", true);
			} finally {
				// Closes the JPA session this pool thread opened, whether the task succeeded or
				// failed.
				JPASession.closeSession();
			}
		}
	}
}
