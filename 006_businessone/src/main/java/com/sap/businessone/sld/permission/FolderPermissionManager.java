/*
 * Builds storage-permission change requests and hands them to a task framework rather than
 * applying them itself. addAccessPermission and removeAccessPermission each wrap one
 * PermissionItemPara in a list and pass it to changePermissions. That method branches on
 * isCompositeTask. When false, it creates an executor task owned by the current user, logs an
 * event, links the event id to the task, submits it and returns the task id. When true, it
 * registers a "change" step in a newly created task context and returns 0. The userid field, set
 * before the call, is a fallback owner for that second path only.
 */
package com.sap.businessone.sld.permission;

import com.sap.businessone.base.LoadLibrary;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.taskprovider.GrantPermissionForStoragesProvider;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderPermissionManager extends LoadLibrary {
  private final Logger logger = LoggerFactory.getLogger(FolderPermissionManager.class);
  /**
   * Read once, when the class loads, from the USERDOMAIN environment variable; it is null if that
   * variable is not defined.
   */
  private static String domainName = System.getenv("USERDOMAIN");
  /**
   * Selects the branch in changePermissions: false submits a standalone task, true adds a step to
   * a task context instead.
   */
  private boolean isCompositeTask = false;
  /**
   * Fallback user id, read only in the composite branch and only when the session's UserInfo or
   * its id is null.
   */
  private Integer userid;
  private Integer contextId;
    
  /**
   * @param contextId the contextId to set
   */
  public void setContextId(Integer contextId) {
    this.contextId = contextId;
  }
  
  public Integer getContextId() {
    return this.contextId;
  }

  /**
   * @param userid the userid to set
   */
  public void setUserId(Integer userid) {
    this.userid = userid;
  }
  
  public Integer getUserId() {
    return this.userid;
  }

  /**
   * @param isCompositeTask the isCompositeTask to set
   */
  public void setIsCompositeTask(boolean isCompositeTask) {
    this.isCompositeTask = isCompositeTask;
  }
  
  public boolean getIsCompositeTask() {
    return this.isCompositeTask;
  }
  
  /**
   * Builds a single-item list tagged "setAccessPermission". It returns whatever changePermissions
   * returns: a task id in standalone mode, otherwise 0.
   */
  public int addAccessPermission(String path, long permission, long inheritance, String user, boolean group) {
    List<PermissionItemPara> items = new ArrayList<PermissionItemPara>();
    items.add(new PermissionItemPara(path, user, permission, inheritance, false, "setAccessPermission"));
    return changePermissions(items);
  }
  
  /**
   * An empty list returns 0 before any user lookup, task or event is created.
   */
  public int changePermissions(List<PermissionItemPara> permissionItemList) {
    if (permissionItemList.size() == 0) {
      logger.info("No need to change folder's permission");
      return 0;
    }
    
    final UserInfo currentUser = UserInfoHelper.getUserInfo();
    if (isCompositeTask == false) {
      // standalone task: submit it directly and return its id
      logger.info("current user is not null");
      // This branch reads the id straight from the session UserInfo, so a logged-in user is
      // expected here; that id becomes the task owner.
      Integer currentUserId = currentUser.getId();
      ExecutorTask task = GrantPermissionForStoragesProvider.change(permissionItemList, currentUserId);
      
      // The event is logged with the task's id, and the returned event id is then stored on the
      // task, so the event and task refer to each other before submission.
      Integer eventId = EventLogger.logEvent(
        "", 
        0, 
        EventLogger.Category.Provisioning, 
        "Grant Storage Permission", 
        UserInfoHelper.getUserInfo().getId(), 
        task.getTaskId());
      
      task.setEventId(eventId);
      TaskManager.INSTANCE.submitExecutorTask(task);
      // Submission is asynchronous; the caller gets only the task id to follow the change.
      return task.getTaskId();
    } else {
      // composite task: add the step to a task context instead of submitting it
      Integer currentUserId = userid;  
      if (currentUser != null) {
        if (currentUser.getId() != null) {
          currentUserId = currentUser.getId();
        }
      }
      if (currentUserId == null) {
        throw new ODataServiceException(4001);
      }
      // Each call creates a new context named "DuplicateTenant". The step will invoke
      // GrantPermissionForStoragesProvider.change with these params; nothing is submitted here and
      // the method returns 0.
      String taskContextId = TaskManager.INSTANCE.createTaskContext("DuplicateTenant", currentUserId);
      Object[] params = { User.class, permissionItemList, currentUserId };
      TaskManager.INSTANCE.createTaskInContext(GrantPermissionForStoragesProvider.class, "change", params, taskContextId);
    }
    
    return 0;
  }
  
  public int removeAccessPermission(String path, String user, boolean group) {
    List<PermissionItemPara> items = new ArrayList<PermissionItemPara>();
    // Removal uses the same pipeline, with permission and inheritance set to 0 and action
    // "removeAccessPermission".
    items.add(new PermissionItemPara(path, user, 0, 0, false, "removeAccessPermission"));
    return changePermissions(items);
  }
  
  private synchronized native int removePermission(String fullPath,String accountName);
  private synchronized native int addPermission(String fullPath,long rights,long inherit,long propagate,String accountName);

  enum ACCESS_MODE {
    NOT_USED_ACCESS, GRANT_ACCESS, SET_ACCESS, DENY_ACCESS, REVOKE_ACCESS, SET_AUDIT_SUCCESS, SET_AUDIT_FAILURE
  }
  
  public static void main(String[] args) {
    // Manual check: requests a grant for a sample UNC path through the standalone path and prints
    // a marker.
    FolderPermissionManager mgr = new FolderPermissionManager();
    mgr.addAccessPermission("\\\\fileserver.example\\userStorage", 270467583L, 3, "EXAMPLEDOMAIN\\sampleuser", false);
    System.out.println("dll ok");
  }
}
