/*
 * Lists the solution packages of an implementation repository and starts analysis of one package
 * file, returning a task ID in both cases. The path depends on whether the package can be read and
 * already carries a B1 version. If it cannot be read or has no version, an executor task is queued
 * for analysis. If it has a version, a task record is built already marked successful and
 * finished. Either way the caller gets back a task ID it can follow in the same manner.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.BaseUser;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.businesslogic.SolutionPackagesManager;
import com.sap.businessone.sld.businessmodel.SolutionPackageParam;
import com.sap.businessone.sld.businessmodel.SolutionPackagesParam;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;
import com.sap.businessone.sld.taskoperation.AnalyzeSolutionPackageOperation;
import com.sap.businessone.sld.taskprovider.AnalyzeSolutionPackageTaskProvider;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Solution Package wrapping service exposed by odata4j for client-side api
 */
@Service(value = "SolutionPackageService")
public class SolutionPackageService {

  private static final Logger logger = LoggerFactory.getLogger(SolutionPackageService.class);

  @WebMethod(name = "GetSolutionPackageList", parameters = "ImplementationRepositoryID")
  public List<SolutionPackageParam> getSolutionPackages(Integer implementationRepositoryID) {
    // Delegates to SolutionPackagesManager and returns only the wrapped list.
    SolutionPackagesParam solPacks = SolutionPackagesManager
        .getSolutionPackages(implementationRepositoryID);
    return solPacks.getSolutionPackages();
  }

  @WebInvoke
  @WebMethod(name = "GetSolutionPackageContentAsync", parameters = {"PackageFilePath",
      "SoftwareRepositoryID"})
  public Integer getSolutionPackageContent(String packageFile, Integer softwareRepositoryID) {

    SolutionPackageParam solPack = null;
    try {
      // After a read failure, an empty SolutionPackageParam is used so that the version test below
      // still runs; the exception is logged, not rethrown.
      solPack = SolutionPackagesManager.getSolutionPackage(packageFile);
    } catch (Exception e) {
      solPack = new SolutionPackageParam();
      logger.error(
          LogUtils.getCurMethod() + "getting solution package failed for package: " + packageFile
              + "; softwareRepositoryId: " + String.valueOf(softwareRepositoryID) + "::", e);
    }
    Integer taskId;
    // No B1 version means the package still needs analysis, so the work is handed to TaskManager
    // and the queued task's ID is returned.
    if (solPack.getB1Version() == null) {
      //Sending task to task queue
      ExecutorTask task = AnalyzeSolutionPackageTaskProvider
          .create(softwareRepositoryID, packageFile, getSessionUser().getId());
      TaskManager.INSTANCE.submitExecutorTask(task);
      taskId = task.getTaskId();
    } else {
      //Embedded internal task
      EntityManager em = JPASession.currentEntityManager();
      UserInfo currentUser = UserInfoHelper.getUserInfo();
      Map<String, String> taskProperties = new HashMap<String, String>();
      taskProperties.put("PackageFile", packageFile);
      // softwareRepositoryID must not be null on this path, because toString is called on it.
      taskProperties.put("SoftwareRepositoryID", softwareRepositoryID.toString());
      Task task = new TaskEntityBuilder(em, "AnalyzeSolutionPackage", taskProperties,
          currentUser.getId()).description("Analyze Solution Package")
          .taskOperationName(AnalyzeSolutionPackageOperation.class.getName())
          .executeType("InternalOperationType").startTime(new Date()).endTime(new Date())
          .progressPercentage(100).status("Successful").build();
      taskId = task.getId();
    }
    return taskId;
  }

  private BaseUser getSessionUser() {
    // Casts the session's UserInfo to BaseUser; the cast throws ClassCastException if the stored
    // info is some other UserInfo type.
    return (BaseUser) UserInfoHelper.getUserInfo();
  }
}
