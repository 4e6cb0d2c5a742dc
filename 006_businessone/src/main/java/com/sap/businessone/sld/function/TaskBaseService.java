/*
 * Exposes task operations as OData functions and actions, handing status, pause, resume, cancel
 * and context handling to the TaskManager singleton. Context calls must run in order:
 * CreateTaskContext returns an id, and CommitTaskContext turns that id into an executor task, logs
 * an event for it and submits it. Approve, reject and cancel act only on requests that are
 * unprocessed and whose task is WaitingForApproval. Each of these first records the current user
 * as processor and then changes the task tree status. A query interceptor limits which tasks each
 * user sees and adjusts the status and progress set on them.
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
import com.sap.businessone.sld.utils.LogUtils;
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

/**
 * @description base service for task
 * 
 */
@Service("TaskBaseService")
public class TaskBaseService {
	/**
	 * Raises a user-facing warning in the APPLICATION category when an approval has to become a
	 * cancellation.
	 */
	@Autowired
	private MessageService msgService;

	private final Logger logger = LoggerFactory.getLogger(TaskBaseService.class);

	/**
	 * Defaults to false, so GetTaskProperties reads the status straight from TaskManager; when
	 * true, it long-polls against a value cached in the HTTP session.
	 */
	private boolean cometSupport = false;
	/**
	 * Loads the requests named in the batch approve, reject and cancel actions.
	 */
	@Autowired
	private TaskOperationRequestDAOImpl taskOperationRequestDAOImpl;
	/**
	 * Turns the current user's id into the User entity stored as a request's processor.
	 */
	@Autowired
	@Qualifier("UserDAO")
	private UserDAOImpl userDAOImpl;

	@WebMethod(name = "GetAsyncOperationProperties", parameters = "OperationID")
	public AsyncOperationPropertiesParam getAsyncOperationProperties(
			Integer operationID) {
		// The status is looked up by operation id in TaskManager on every call; nothing is cached
		// here.
		return TaskManager.INSTANCE.getTaskOperationStatus(operationID);
	}

	/**
	 * Long-polls the task status through the HTTP session when comet support
	 * is enabled; otherwise returns the current status directly.
	 * */
	@Deprecated
	@WebMethod(name = "GetTaskProperties", parameters = "Task", isBindable = true, isSideEffecting = false)
	public String getTaskStatusAndProgressPercentage(Task task) {

		Integer taskID = task.getId();

		if (this.cometSupport) {
			String statusStr = null;
			// With cometSupport on, the loop runs at most 59 rounds with a 2000 ms wait each, so a
			// request can be held for about 118 seconds before the last cached value is returned.
			for (Integer c = 0; c < 59; c++) {
			
				try {
					HttpSession session = WebContext.getHttpServletRequest()
							.getSession(true);
					statusStr = (String) session.getAttribute(taskID.toString());
					// On the first poll for this task in the session, the current value is cached
					// under the task id and returned at once, with no wait.
					if (statusStr == null) {
						statusStr = TaskManager.INSTANCE
								.getTaskStatusAndProgressPercentage(taskID);
						session.setAttribute(taskID.toString(), statusStr);
						break;
					}
					String newVal = TaskManager.INSTANCE
							.getTaskStatusAndProgressPercentage(taskID);
					// The comparison ignores case, so a status that changes only in letter case
					// does not end the wait.
					if (!newVal.equalsIgnoreCase(statusStr)) {
						session.setAttribute(taskID.toString(), statusStr);
						return newVal;
					}
					// wait needs the monitor of this, so the lock is taken only around the call;
					// it acts as a timed sleep that a notify on this service would cut short.
					synchronized (this) {
						this.wait(2000);
					}
				} catch (ODataServiceException e) {
					throw e;
				} catch (Exception e) {
					logger.warn(LogUtils.getCurMethod() + "::", e);
				}
				
			}
			return statusStr;
		} else {
			return TaskManager.INSTANCE
					.getTaskStatusAndProgressPercentage(taskID);
		}
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "PauseTask", parameters = "Task", isBindable = true, isSideEffecting = true)
	public void pauseTask(Task task) {
		TaskManager.INSTANCE.pauseTask(task.getId());
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "ResumeTask", parameters = "Task", isBindable = true, isSideEffecting = true)
	public void resumeTask(Task task) {
		TaskManager.INSTANCE.resumeTask(task.getId());
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CancelTask", parameters = "Task", isBindable = true, isSideEffecting = true)
	public void cancelTask(Task task) {
		TaskManager.INSTANCE.cancelTask(task.getId());
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CreateTaskContext", entityType = Task.class, parameters = "TaskContextName", isBindable = true, isSideEffecting = true)
	public String createTaskContext(String name) {
		// The new context belongs to the current session user; the returned id is what
		// CommitTaskContext expects.
		return TaskManager.INSTANCE
				.createTaskContext(name, this.getSessionUser().getId());
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CommitTaskContext", entityType = Task.class, parameters = "TaskContextID", isBindable = true, isSideEffecting = true)
	public Integer commitTaskContext(String id) {
		try {
			// The context is fetched before the commit because its name is passed to the event
			// log.
			TaskContext context = TaskManager.INSTANCE.RetrieveTaskContext(id);
			ExecutorTask exeTask = TaskManager.INSTANCE.commitTaskContext(id);
			// The event is logged before submission, so its id is already set on the executor task
			// when it is handed to TaskManager.
			Integer eventId = EventLogger
					.logEvent("", 0, EventLogger.Category.Others, context.getName(),
							this.getSessionUser().getId(),
							exeTask.getTaskId());
			exeTask.setEventId(eventId);
			TaskManager.INSTANCE.submitExecutorTask(exeTask);
			return exeTask.getTaskId();
		} catch (IllegalArgumentException e) {
			logger.error(LogUtils.getCurMethod() + "::", e);
			throw new ODataServiceException(3017);
		} catch (IllegalAccessException e) {
			logger.error(LogUtils.getCurMethod() + "::", e);
			throw new ODataServiceException(3017);
		} catch (InvocationTargetException e) {
			logger.error(LogUtils.getCurMethod() + "::", e);
			throw new ODataServiceException(3017);
		}
	}

	public void approveTaskOperationRequest(
			TaskOperationRequest taskOperationRequest, String comments) {
		// Approval has two outcomes. With an applicant group, the request is marked processed, its
		// task tree reset to Pending and a new executor task submitted. Without one, the request
		// is cancelled and a warning shown. Requests that fail the unprocessed check are left
		// untouched.
		if (isUnprocessedTaskOperationRequest(taskOperationRequest)
				&& taskOperationRequest.getApplicantGrp() != null) {
			this.setTaskOperationRequestProcessed(taskOperationRequest,
					comments);

			TaskManager.INSTANCE.setTaskTreeStatus(
					taskOperationRequest.getTask(), "Pending");
			ExecutorTask executorTask = ExecutorTask.createInstance(
					taskOperationRequest.getTask(), 0, false);
			TaskManager.INSTANCE.submitExecutorTask(executorTask);

		} else if (isUnprocessedTaskOperationRequest(taskOperationRequest)
				&& taskOperationRequest.getApplicantGrp() == null) {
			// task operation cannot continue without an applicant group
			cancelTaskOperationRequest(taskOperationRequest, comments);

			// The exception only builds the warning text through TaskUtil and is never thrown, so
			// the action still completes normally.
			ODataServiceException e = new ODataServiceException(318);
			String message = TaskUtil.logError(e,
					taskOperationRequest.getTask());
			msgService.warn(MessageCategory.APPLICATION, message);
		}
	}

	public void rejectTaskOperationRequest(
			TaskOperationRequest taskOperationRequest, String comments) {
		if (this.isUnprocessedTaskOperationRequest(taskOperationRequest)) {
			this.setTaskOperationRequestProcessed(taskOperationRequest,
					comments);

			TaskManager.INSTANCE.setTaskTreeStatus(
					taskOperationRequest.getTask(), "Cancelled");
			// Set after the tree update, so Rejected is the value left on the request's own task.
			taskOperationRequest.getTask().setStatus("Rejected");
		}
	}

	public void cancelTaskOperationRequest(
			TaskOperationRequest taskOperationRequest, String comments) {
		// Unlike approval, cancellation needs no applicant group; only the unprocessed check
		// applies.
		if (this.isUnprocessedTaskOperationRequest(taskOperationRequest)) {
			this.setTaskOperationRequestProcessed(taskOperationRequest,
					comments);

			TaskManager.INSTANCE.setTaskTreeStatus(
					taskOperationRequest.getTask(), "Cancelled");
		}
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "ApproveTaskOperationRequests", entityType = TaskOperationRequest.class, parameters = "TaskOperationRequests", isBindable = true, isSideEffecting = true)
	public void approveTaskOperationRequests(
			List<TaskOperationRequestParam> taskOperationRequestParams) {
		// Requests are handled one at a time. An id that yields no request reaches the
		// single-request method as null and is skipped with a warning. Changes already made to
		// earlier entries in the batch are not undone here.
		for (TaskOperationRequestParam reqParam : taskOperationRequestParams) {
			TaskOperationRequest req = this.taskOperationRequestDAOImpl.find(
					TaskOperationRequest.class, reqParam.getId());
			this.approveTaskOperationRequest(req, reqParam.getComments());
		}
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "RejectTaskOperationRequests", entityType = TaskOperationRequest.class, parameters = "TaskOperationRequests", isBindable = true, isSideEffecting = true)
	public void rejectTaskOperationRequests(
			List<TaskOperationRequestParam> taskOperationRequestParams) {
		// Same per-request loop as approval, applying the reject rules to each entry.
		for (TaskOperationRequestParam reqParam : taskOperationRequestParams) {
			TaskOperationRequest req = this.taskOperationRequestDAOImpl.find(
					TaskOperationRequest.class, reqParam.getId());
			this.rejectTaskOperationRequest(req, reqParam.getComments());
		}
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "CancelTaskOperationRequests", entityType = TaskOperationRequest.class, parameters = "TaskOperationRequests", isBindable = true, isSideEffecting = true)
	public void cancelTaskOperationRequests(
			List<TaskOperationRequestParam> taskOperationRequestParams) {
		// Same per-request loop as approval, applying the cancel rules to each entry.
		for (TaskOperationRequestParam reqParam : taskOperationRequestParams) {
			TaskOperationRequest req = this.taskOperationRequestDAOImpl.find(
					TaskOperationRequest.class, reqParam.getId());
			this.cancelTaskOperationRequest(req, reqParam.getComments());
		}
	}

	private boolean isUnprocessedTaskOperationRequest(
			TaskOperationRequest taskOperationRequest) {
		// A request qualifies only if it exists, is not yet processed, and its task status equals
		// WaitingForApproval ignoring case; a null request short-circuits before getTask is
		// called.
		if (taskOperationRequest == null
				|| taskOperationRequest.getProcessed()
				|| !"WaitingForApproval"
						.equalsIgnoreCase(taskOperationRequest.getTask()
								.getStatus())) {
			this.logger
					.warn("Not a valid unprocessed TaskOperationRequest. It is null, or is processed, or related task status is not WaitingForApproval");
			return false;
		}
		return true;
	}

	private void setTaskOperationRequestProcessed(
			TaskOperationRequest taskOperationRequest, String comments) {
		UserInfo userInfo = UserInfoHelper.getUserInfo();
		// The processor is the User entity with the current user's id; processor, date, comments
		// and the processed flag are only set on the passed entity, with no save call in this
		// method.
		User processor = this.userDAOImpl.find(User.class, userInfo.getId());
		taskOperationRequest.setProcessor(processor);
		taskOperationRequest.setLastModifiedDate(new Date());
		taskOperationRequest.setComments(comments);

		taskOperationRequest.setProcessed(true);
	}

	private UserInfo getSessionUser() {
		// The cast requires the session's UserInfo to be a BaseUser; any other type throws
		// ClassCastException.
		return (BaseUser) UserInfoHelper.getUserInfo();

	}
	@QueryInterceptor(Task.class)
	public Predicate1<Task> filterTask()
	{
		// Called once per task in a query result; returning false drops that task from the result.
		return new Predicate1<Task>() {
		    public boolean apply(Task input) {
		    	
				UserInfo currentUser = UserInfoHelper.getUserInfo();
				//Cloud operators see all tasks; resellers only those created by members of their primary group.
				boolean applicable = currentUser.isCloudOperator();
				if(!applicable && currentUser.isReseller()){
					// Groups are matched by id, so a reseller sees a task once any group of its
					// creator has the reseller's primary group id.
					int resellerGroupId = currentUser.getPrimaryGroup().getId();
					User taskOwner = input.getCreatedBy();
					for(Grp grp : taskOwner.getGrps()){
						if(resellerGroupId == grp.getId()){
							applicable = true;
							break;
						}
					}
				}
				
				if(applicable) {
					Integer p = TaskUtil.getTaskProgressPercentage(input.getId());
					String status = input.getStatus();
					// For example, a Pending task at 40 percent is set to Processing at 40, and a
					// Processing task at 100 is set to 99, so it does not look complete before its
					// status changes.
					if("Pending".equalsIgnoreCase(status) && p > 0) {
						status = "Processing";
					}
					if("Processing".equalsIgnoreCase(status) && p == 100)
						p = 99;
					input.setStatus(status);
					input.setProgressPercentage(p);
				}
		        return applicable;
		    }
		};
	}
}
