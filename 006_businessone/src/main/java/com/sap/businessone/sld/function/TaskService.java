/*
 * Offers read-only task queries as OData functions: a task's result text, a reseller's task
 * authorizations, and lists of task status and root task type constants. GetResult first raises
 * the error and warning details of the event logged for the task as application warnings, then
 * chooses its result by task type. Reflection over the constant classes turns their declared
 * fields into string lists.
 */
package com.sap.businessone.sld.function;

import com.google.gson.Gson;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.businesslogic.SolutionPackagesManager;
import com.sap.businessone.sld.businessmodel.SolutionPackageParam;
import com.sap.businessone.sld.message.MessageCategory;
import com.sap.businessone.sld.message.MessageService;
import com.sap.businessone.sld.model.Event;
import com.sap.businessone.sld.model.EventDetail;
import com.sap.businessone.sld.model.Reseller;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskAuthorization;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.constants.RootTaskType;
import com.sap.businessone.sld.taskframework.constants.TaskStatus;
import com.sap.businessone.sld.taskframework.util.ExecutorTaskHelper;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("TaskService")
public class TaskService {
    
	@Autowired
	private MessageService msgService;
	
    private final Logger logger = LoggerFactory.getLogger(TaskService.class);
    
    @WebMethod(name = "GetResult", parameters = "Task", isBindable = true, isSideEffecting = false)
    public String getResult(Task task) {
    	EntityManager em = JPASession.currentEntityManager();
		Event event = null;
		// Events are matched on a transId equal to the task id; if several match, only the first
		// returned is used.
		List<Event> events = em.createQuery("select e from Event e where e.transId = :taskId", Event.class).setParameter("taskId", task.getId()).getResultList();
		if(CollectionUtils.isNotEmpty(events)) {
			event = events.get(0);
		}
		if (event != null && event.getEventDetails().size() > 0) {
			for (EventDetail ed : event.getEventDetails()) {
				// Both Error and Warn entries are raised as warnings, matched case-insensitively
				// against the enum names.
				if(EventLogger.Level.Error.name().equalsIgnoreCase(ed.getLevel())
						||EventLogger.Level.Warn.name().equalsIgnoreCase(ed.getLevel())) {
					msgService.warn(MessageCategory.APPLICATION, ed.getDetails());
				}						
			}
		}
            
        if ("PreupgradeCompany".equals(task.getTaskType())) {
            return ExecutorTaskHelper.getPreUpgradeMessages(task.getId());
        }  else if ("AnalyzeSolutionPackage".equals(task.getTaskType())) {
        	// A task with no PackageFile property passes null to the package lookup.
        	TaskProperty tp = TaskUtil.findTaskProperty(task, "PackageFile");
            return getSolutionPackage(tp!=null?tp.getValue():null);
        } else {
            // For example, status Succeeded with result description done returns "Succeeded:done";
            // a missing description gives "Succeeded:null".
            return task.getStatus() + ":" + task.getResultDescription();
        }
    }
	
    @WebInvoke(method = HttpMethod.GET)
    @WebMethod(name = "GetTaskAuthorizationsByReseller", parameters="ResellerID", entityType=TaskAuthorization.class, isBindable=true, isSideEffecting=true)
    public List<TaskAuthorization> getTaskAuthorizationsByReseller(Integer resellerId) {
    	EntityManager em = JPASession.currentEntityManager();
    	// em.find returns null for an unknown reseller id, and the group lookup on it then throws
    	// NullPointerException.
    	Reseller resel = em.find(Reseller.class, resellerId);
    	TypedQuery<TaskAuthorization> query = em.createQuery("select t from TaskAuthorization t where t.grp.id = :grp", TaskAuthorization.class).setParameter("grp", resel.getGrp().getId());
    	List<TaskAuthorization> list = query.getResultList();
    	// touch the task type of each entry before returning the list
    	for(TaskAuthorization ta:list) {
    		ta.getTaskType();
    	}
    	return list;
    }

    private String getSolutionPackage(String packageFile) {
		// Any failure is logged with the package name and replaced by the JSON of an empty
		// SolutionPackageParam, so callers always receive JSON.
		try {
			SolutionPackageParam solPack = SolutionPackagesManager
					.getSolutionPackage(packageFile);
			return new Gson().toJson(solPack);
		} catch (Exception e) {
			logger.error(
					LogUtils.getCurMethod() + "getting solution package failed for package: " + packageFile + "::", e);
			return new Gson().toJson(new SolutionPackageParam());
		}
	}
    
    @WebInvoke(method = HttpMethod.GET)
    @WebMethod(name = "GetTaskStatusList", entityType=Task.class, isBindable=true, isSideEffecting=false)
    public List<String> getTaskStatusList() throws IllegalArgumentException, IllegalAccessException {
        List<String> list = new ArrayList<String>();
        for (Field f : TaskStatus.class.getDeclaredFields()) {
        	// f.get(f) reads a static field, where the argument is ignored; this depends on every
        	// declared field of TaskStatus being static.
        	list.add(f.get(f).toString());
        }
        return list;
    }
    
    @WebInvoke(method = HttpMethod.GET)
    @WebMethod(name = "GetRootTaskTypeList", entityType=Task.class, isBindable=true, isSideEffecting=false)
    public List<String> getRootTaskTypeList() throws IllegalArgumentException, IllegalAccessException {
        List<String> list = new ArrayList<String>();
        for (Field f : RootTaskType.class.getDeclaredFields()) {
        	String json = "{";
        	// Each entry is built by hand. For example, a field named X holding "Y" becomes
        	// {"type": "X" , "description": "Y" }, with the field name as type and its value as
        	// description.
        	json += "\"type\": \"" + f.getName() +"\" ";
        	json += ", \"description\": \"" + f.get(f).toString() + "\" ";
        	json += "}";
        	list.add(json);
        }
        return list;
    }
            
}
