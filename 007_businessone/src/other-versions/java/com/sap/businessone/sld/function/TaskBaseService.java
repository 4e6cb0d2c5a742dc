/*
 * Exposes task-framework operations as OData functions. Status polling, pause, resume and cancel
 * go straight to the TaskManager singleton by task id. Task contexts are created for the session
 * user and, on commit, become an executor task that gets an event-log id before it is submitted.
 * Task operation requests are approved, rejected or cancelled. The batch functions load each
 * request by id and pass it to a single-item method, which acts only if
 * isUnprocessedTaskOperationRequest passes and records the processor before changing task
 * statuses. A query interceptor limits which tasks a user may read and rewrites the status and
 * progress it reports.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.annotation.QueryInterceptor;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.complextype.AsyncOperationPropertiesParam;
import com.sap.businessone.sld.complextype.TaskOperationRequestParam;
import com.sap.businessone.sld.dao.impl.TaskOperationRequestDAOImpl;
import com.sap.businessone.sld.dao.impl.UserDAOImpl;
import com.sap.businessone.sld.message.MessageCategory;
import com.sap.businessone.sld.message.MessageService;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskOperationRequest;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.TaskContext;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.core4j.Predicate1;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("TaskBaseService")
public class TaskBaseService {
	@Autowired
	private MessageService msgService;

	private final Logger logger = LoggerFactory.getLogger(TaskBaseService.class);
	/**
	 * When true, GetTaskProperties long-polls the HTTP session for a status change instead of
	 * answering at once.
	 */
	private boolean cometSupport = false;

	/**
	 * Loads each request by id for the batch approve, reject and cancel functions.
	 */
	@Autowired
	private TaskOperationRequestDAOImpl taskOperationRequestDAOImpl;
	/**
	 * Resolves the session user's id to the User entity that is recorded as a request's processor.
	 */
	@Autowired
	@Qualifier("UserDAO")
	private UserDAOImpl userDAOImpl;

	/**
	 * Returns whatever the TaskManager holds for the asynchronous operation id; no lookup or
	 * permission check happens here.
	 */
	@WebMethod(name = "GetAsyncOperationProperties", parameters = { "OperationID" })
	public AsyncOperationPropertiesParam getAsyncOperationProperties(Integer operationID) {
		return TaskManager.INSTANCE.getTaskOperationStatus(operationID);
	}

	@Deprecated
	@WebMethod(name = "GetTaskProperties", parameters = { "Task" }, isBindable = true, isSideEffecting = false)
	public String getTaskStatusAndProgressPercentage(Task task) {
		final Integer taskID = task.getId();
		if (this.cometSupport) {
			Integer k = 0;
			String statusStr = null;
			// Long-poll of up to 59 rounds, each waiting up to 2 seconds, so about two minutes at
			// most. The first call for a task in a session caches the status there and returns it.
			// Later calls return as soon as the TaskManager's status differs from the cached one,
			// ignoring case.
			while (k < 59) {
				try {
					HttpSession session = WebContext.getHttpServletRequest().getSession(true);
					statusStr = (String) session.getAttribute(taskID.toString());
					if (statusStr == null) {
						statusStr = TaskManager.INSTANCE.getTaskStatusAndProgressPercentage(taskID);
						session.setAttribute(taskID.toString(), statusStr);
						return statusStr;
					}
					String newVal = TaskManager.INSTANCE.getTaskStatusAndProgressPercentage(taskID);
					if (!newVal.equalsIgnoreCase(statusStr)) {
						session.setAttribute(taskID.toString(), statusStr);
						return newVal;
					} else {
						synchronized (this) {
							// The wait releases this shared bean's monitor, so concurrent pollers
							// do not block one another while sleeping.
							wait(2000);
						}
					}
				} catch (ODataServiceException oe) {
					throw oe;
				} catch (Exception e) {
				}
				k = k + 1;
			}
			// After 59 rounds with no change, the last cached status is returned.
			return statusStr;
		} else {
			// Without comet support the current status is returned immediately.
			return TaskManager.INSTANCE.getTaskStatusAndProgressPercentage(taskID);
		}
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "PauseTask", parameters = { "Task" }, isBindable = true, isSideEffecting = true)
	public void pauseTask(Task task) {
		TaskManager.INSTANCE.pauseTask(task.getId());

	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "ResumeTask", parameters = { "Task" }, isBindable = true, isSideEffecting = true)
	public void resumeTask(Task task) {
		TaskManager.INSTANCE.resumeTask(task.getId());
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CancelTask", parameters = { "Task" }, isBindable = true, isSideEffecting = true)
	public void cancelTask(Task task) {
		TaskManager.INSTANCE.cancelTask(task.getId());
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CreateTaskContext", entityType = Task.class, parameters = { "TaskContextName" }, isBindable = true, isSideEffecting = true)
	public String createTaskContext(String name) {
		// The context is owned by the session user's id; the returned string is the context id
		// that CommitTaskContext later takes.
		return TaskManager.INSTANCE.createTaskContext(name, getSessionUser().getId());
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CommitTaskContext", entityType = Task.class, parameters = { "TaskContextID" }, isBindable = true, isSideEffecting = true)
	public Integer commitTaskContext(String id) {
		try {
			// The context is read first so that its name is available as the event-log description
			// once the commit has produced the executor task.
			TaskContext context = TaskManager.INSTANCE.RetrieveTaskContext(id);
			ExecutorTask exeTask = TaskManager.INSTANCE.commitTaskContext(id);
			// The event is logged before submission so the executor task already carries its event
			// id when it is queued.
			Integer eventId = EventLogger.logEvent("", 0, EventLogger.Category.Others, context.getName(), getSessionUser().getId(),
					exeTask.getTaskId());
			exeTask.setEventId(eventId);
			TaskManager.INSTANCE.submitExecutorTask(exeTask);
			return exeTask.getTaskId();
		} catch (IllegalArgumentException e) {
			logger.error(e.getMessage(), e);
			// All three reflective failures are logged and reported to the client under the same
			// service error code 3017.
			throw new ODataServiceException(3017, e.getMessage());
		} catch (IllegalAccessException e) {
			logger.error(e.getMessage(), e);
			throw new ODataServiceException(3017, e.getMessage());
		} catch (InvocationTargetException e) {
			logger.error(e.getMessage(), e);
			throw new ODataServiceException(3017, e.getMessage());
		}
	}

	/**
	 * Approve a task operation request.
	 *
	 * @param taskOperationRequest
	 *            Task operation request to be processed.
	 * @param comments
	 *            Comments added when processing the request.
	 */
	public void approveTaskOperationRequest(
			TaskOperationRequest taskOperationRequest, String comments) {
		// Approval needs an unprocessed request with an applicant group. The request is marked
		// processed, its task tree goes back to Pending and the task is resubmitted for execution.
		if (isUnprocessedTaskOperationRequest(taskOperationRequest)
				&& taskOperationRequest.getApplicantGrp() != null) {
			setTaskOperationRequestProcessed(taskOperationRequest, comments);
			TaskManager.INSTANCE.setTaskTreeStatus(taskOperationRequest.getTask(),
					"Pending");
			ExecutorTask executorTask = ExecutorTask.createInstance(
					taskOperationRequest.getTask(), 0, false);
			TaskManager.INSTANCE.submitExecutorTask(executorTask);
		} else if (isUnprocessedTaskOperationRequest(taskOperationRequest) && taskOperationRequest.getApplicantGrp() ==null) {
			cancelTaskOperationRequest(taskOperationRequest, comments);
			ODataServiceException e = new ODataServiceException(318, "");
			String message = TaskUtil.logError(e, taskOperationRequest.getTask());
			msgService.warn(MessageCategory.APPLICATION, message);
		}
	}

	/**
	 * Reject a task operation request.
	 *
	 * @param taskOperationRequest
	 *            Task operation request to be processed.
	 * @param comments
	 *            Comments added when processing the request.
	 */
	public void rejectTaskOperationRequest(
			TaskOperationRequest taskOperationRequest, String comments) {
		// Rejection marks the request processed and sets its task tree to Cancelled before the
		// task's own status is written.
		if (isUnprocessedTaskOperationRequest(taskOperationRequest)) {
			setTaskOperationRequestProcessed(taskOperationRequest, comments);
			TaskManager.INSTANCE.setTaskTreeStatus(taskOperationRequest.getTask(),
					"Cancelled");

			// Written last, so this is the status the request's own task holds when the method
			// returns, whatever the tree update set.
			taskOperationRequest.getTask().setStatus("Rejected");
		}
	}

	/**
	 * Cancel a task operation request.
	 *
	 * @param taskOperationRequest
	 *            Task operation request to be processed.
	 * @param comments
	 *            Comments added when processing the request.
	 */
	public void cancelTaskOperationRequest(
			TaskOperationRequest taskOperationRequest, String comments) {
		// Unlike rejection, no separate status is written to the task after the tree update.
		if (isUnprocessedTaskOperationRequest(taskOperationRequest)) {
			setTaskOperationRequestProcessed(taskOperationRequest, comments);
			TaskManager.INSTANCE.setTaskTreeStatus(taskOperationRequest.getTask(),
					"Cancelled");
		}
	}

	/**
	 * Approve task operation requests.
	 *
	 * @param taskOperationRequestParams
	 *            Task operation requests and related comments to be processed.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "ApproveTaskOperationRequests", entityType = TaskOperationRequest.class, parameters = { "TaskOperationRequests" }, isBindable = true, isSideEffecting = true)
	public void approveTaskOperationRequests(
			List<TaskOperationRequestParam> taskOperationRequestParams) {
		// If find returns null for an id, the single-item method's check fails on null and skips
		// it with a warning, so the rest of the batch still runs.
		for (TaskOperationRequestParam reqParam: taskOperationRequestParams) {
			TaskOperationRequest req = taskOperationRequestDAOImpl.find(TaskOperationRequest.class, reqParam.getId());
			approveTaskOperationRequest(req, reqParam.getComments());
		}
	}

	/**
	 * Reject task operation requests.
	 *
	 * @param taskOperationRequestParams
	 *            Task operation requests and related comments to be processed.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "RejectTaskOperationRequests", entityType = TaskOperationRequest.class, parameters = { "TaskOperationRequests" }, isBindable = true, isSideEffecting = true)
	public void rejectTaskOperationRequests(
			List<TaskOperationRequestParam> taskOperationRequestParams) {
		for (TaskOperationRequestParam reqParam: taskOperationRequestParams) {
			// Same per-id lookup as approval; a null result is skipped by the unprocessed check.
			TaskOperationRequest req = taskOperationRequestDAOImpl.find(TaskOperationRequest.class, reqParam.getId());
			rejectTaskOperationRequest(req, reqParam.getComments());
		}
	}


	/**
	 * Cancel task operation requests.
	 *
	 * @param taskOperationRequestParams
	 *            Task operation requests and related comments to be processed.
	 */
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CancelTaskOperationRequests", entityType = TaskOperationRequest.class, parameters = { "TaskOperationRequests" }, isBindable = true, isSideEffecting = true)
	public void cancelTaskOperationRequests(
			List<TaskOperationRequestParam> taskOperationRequestParams) {
		for (TaskOperationRequestParam reqParam: taskOperationRequestParams) {
			// Same per-id lookup as approval; a null result is skipped by the unprocessed check.
			TaskOperationRequest req = taskOperationRequestDAOImpl.find(TaskOperationRequest.class, reqParam.getId());
			cancelTaskOperationRequest(req, reqParam.getComments());
		}
	}

    /**
     * Checks if a TaskOperationRequest is a valid unprocessed one.
     *
     * @param taskOperationRequest
     *            Task operation request.
     * @return True if it is a valid unprocessed one.
     */
	private boolean isUnprocessedTaskOperationRequest(
        TaskOperationRequest taskOperationRequest) {
        // Valid means non-null, not yet processed, and its task in WaitingForApproval in any case.
        // Every mutating method checks this before setting processed, so a request is acted on at
        // most once.
        if (taskOperationRequest != null && !taskOperationRequest.getProcessed()
                && "WaitingForApproval"
                .equalsIgnoreCase(taskOperationRequest.getTask().getStatus())) {
            return true;
        }
        logger.warn("Not a valid unprocessed TaskOperationRequest. It is null,"
            + " or is processed, or related task status is not "
            + "WaitingForApproval");
        return false;
    }


	/**
	 * Set task operation request status as processed with fields: processor, the
	 * date and time processed, and comments if any.
	 *
     * @param taskOperationRequest
     *            Task operation request to be processed.
     * @param comments
     *            Comments added when processing the request.
	 */
	private void setTaskOperationRequestProcessed(
        TaskOperationRequest taskOperationRequest, String comments) {
		// The processor is the current session user, reloaded as a User entity by id; the
		// timestamp is the server's current time.
		UserInfo userInfo = UserInfoHelper.getUserInfo();
		User processor = this.userDAOImpl.find(User.class, userInfo.getId());
		taskOperationRequest.setProcessor(processor);
		taskOperationRequest.setLastModifiedDate(new Date());
		taskOperationRequest.setComments(comments);
		taskOperationRequest.setProcessed(true);
	}

    /**
     * Get current user.
     *
     * @return Session user info.
     */
	private UserInfo getSessionUser() {
		// The cast throws ClassCastException if the session's UserInfo is not a BaseUser.
		return (BaseUser) UserInfoHelper.getUserInfo();
	}

	@QueryInterceptor(Task.class)
	public Predicate1<Task> filterTask() {
		// Applied to each Task a query returns. Cloud operators see all tasks, and resellers see
		// only tasks whose creator belongs to their primary group. Everyone else sees none.
		return new Predicate1<Task>() {

			@Override
			public boolean apply(Task input) {
				UserInfo currentUser = UserInfoHelper.getUserInfo();
				boolean applicable = currentUser.isCloudOperator();
				if (!applicable && currentUser.isReseller()) {
					int resellerGroupId = currentUser.getPrimaryGroup().getId();
					User taskOwner = input.getCreatedBy();
					for (Grp grp : taskOwner.getGrps()) {
						if (resellerGroupId == grp.getId()) {
							applicable = true;
							break;
						}
					}
				}
				if (applicable) {
					// Visible tasks get their status and percentage overwritten on the entity from
					// live progress. Example: a stored Pending task at 100 becomes Processing by
					// the first rule, then 99 by the second.
					Integer percentage = TaskUtil.getTaskProgressPercentage(input.getId());
					String status = input.getStatus();
					if ("Pending".equalsIgnoreCase(status) && percentage > 0) {
						status = "Processing";
					}
					if ("Processing".equalsIgnoreCase(status) && percentage == 100) {
						percentage = 99;
					}
					input.setStatus(status);
					input.setProgressPercentage(percentage);
				}
				return applicable;
			}

		};
	}
}
