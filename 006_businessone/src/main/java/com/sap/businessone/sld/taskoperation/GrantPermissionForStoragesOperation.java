/*
 * Assembles a FolderPermission command made of one parameter block per permission entry, submits
 * it through CommandService and records the outcome on the task. getCommand builds six
 * pipe-separated lists (path, user, action, group, permission, inheritance) from one of two
 * sources. If the task has both SourceTenantID and TargetTenantID, the lists come from the target
 * tenant's group users and their OS user bindings. Otherwise they are read directly from six task
 * properties. The lists are split, checked for equal length and turned into blocks, and execute
 * handles failure and the "success" result in the same way as the other task operations.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.function.CommandService;
import com.sap.businessone.sld.model.B1SharedFolder;
import com.sap.businessone.sld.model.OSUserBinding;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.remote.Command;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrantPermissionForStoragesOperation  extends TaskOperation {
    private static final Logger logger = LoggerFactory
            .getLogger(GrantPermissionForStoragesOperation.class);
    
    /**
     * Resolved from the bean factory when each instance is constructed.
     */
    private CommandService cmdService = WebContext.getBeanFactory().getBean(CommandService.class);
    
    protected void getCommand(StringBuffer command) throws ODataServiceException {
        EntityManager em = getTaskEntityManager();
        Task task = em.find(Task.class, getTaskId());
        
        TaskProperty tp = TaskUtil.findTaskProperty(task, "SourceTenantID");
        Integer sourceId = null;
        Integer targetId = null;
        String path = "";
        String user = "";
        String action = "";
        String group = "";
        String permission = "";
        String inheritance = "";
        
        if (tp != null) {       
            sourceId = Integer.parseInt(tp.getValue());
        } 
        tp = TaskUtil.findTaskProperty(task, "TargetTenantID");
        if (tp != null) {
            targetId = Integer.parseInt(tp.getValue());
        }    
        // The tenant-derived branch runs only when both IDs are present; if only one is set, the
        // code falls through to the branch that reads explicit properties.
        if(sourceId != null && targetId != null){
            Tenant sourceTenant = em.find(Tenant.class, sourceId);
            Tenant targetTenant = em.find(Tenant.class, targetId);  
            List<User> lst_usr = targetTenant.getGrp().getUsers();
            
            B1SharedFolder b1SharedFolder = targetTenant.getB1SharedFolder();
            String uri = b1SharedFolder.getUri().trim();
            // src is the source hosting unit's shared folder plus the company DB name, and dest is
            // the target hosting unit's shared folder plus the target's trimmed B1 shared folder
            // URI. When they are equal, no entries are gathered and all six strings stay "". Each
            // then splits to [""], the length check passes, every entry is skipped as empty, and
            // the command is just "FolderPermission cmd:".
            String src = sourceTenant.getHostingUnit().getSharedFolder().getUri()+File.separator+sourceTenant.getCompanyDB().getName();
            String dest = targetTenant.getHostingUnit().getSharedFolder().getUri() + File.separator + uri;
            if(!src.equals(dest)) {
            	for(User userItem : lst_usr){
                    OSUserBinding osUserBinding = null;
                    // Only bindings whose user is not deleted are considered; if there are
                    // several, the first one in the result list is used.
                    String querySql = "select o from OSUserBinding o where o.user.id = :userid and o.user.deleted=false";
                    TypedQuery<OSUserBinding> query = em.createQuery(querySql, OSUserBinding.class).setParameter("userid",userItem.getId());
                    List<OSUserBinding> resultList = query.getResultList();
                    if (CollectionUtils.isNotEmpty(resultList)) {
                        osUserBinding = resultList.get(0);
                    } else {
                        // Users without a binding are skipped before anything is appended, which
                        // keeps the six lists aligned by position.
                        logger.warn("No OS user binding for user " + userItem.getId() + " when grant storage permission");
                        continue;
                    }
                    // Every entry ends with "|", and split drops trailing empty strings, so "a|b|"
                    // becomes ["a","b"]. Each user gets the same fixed action, group, permission
                    // and inheritance values.
                    path = path + dest + "|";
                    user = user + osUserBinding.getOsUser() + "|";
                    action = action + "setAccessPermission" + "|";
                    group = group + "false" + "|";
                    permission = permission + "270467583" + "|";
                    inheritance = inheritance + "3" + "|";
                }
            }
        } else {        	 
	        // node path
	        tp = TaskUtil.findTaskProperty(task, "path");
	        if (tp == null) {
	            logger.error("No path property when grant storage permission");
	            throw new ODataServiceException(8205);
	        }
	        path = tp.getValue();    
	        
	        // node user
	        tp = TaskUtil.findTaskProperty(task, "user");
	        if (tp == null) {
	            logger.error("No user property when grant storage permission");
	            throw new ODataServiceException(8200);
	        }
	        user = tp.getValue();
	        
	        // node action
	        tp = TaskUtil.findTaskProperty(task, "command");
	        if (tp == null) {
	            logger.error("No command property when grant storage permission");
	            throw new ODataServiceException(8200);
	        }
	        action = tp.getValue();
	        
	     // node group
	        tp = TaskUtil.findTaskProperty(task, "group");
	        if (tp == null) {
	            logger.error("No command property when grant storage permission");
	            throw new ODataServiceException(8200);
	        }
	        group = tp.getValue();
	        
	        // node permission
	        tp = TaskUtil.findTaskProperty(task, "permission");
	        if (tp == null) {
	            logger.error("No command property when grant storage permission");
	            throw new ODataServiceException(8200);
	        }
	        permission = tp.getValue();
	        
	        // node inheritance
	        tp = TaskUtil.findTaskProperty(task, "inheritance");
	        if (tp == null) {
	            logger.error("No command property when grant storage permission");
	            throw new ODataServiceException(8200);
	        }
	        inheritance = tp.getValue();
        }
        // The pipe must be escaped because split takes a regex. Interior empty fields such as
        // "a||b" stay as "" and are filtered out later, while trailing ones disappear.
        String[] paths = path.split("\\|");
        String[] actions = action.split("\\|");
        String[] users = user.split("\\|");
        String[] groups = group.split("\\|");
        String[] permissions = permission.split("\\|");
        String[] inheritances = inheritance.split("\\|");
        
        int tasks = paths.length;
        // all array length should be same
        if (tasks != actions.length || tasks != users.length || tasks != groups.length 
                || tasks != permissions.length || tasks != inheritances.length) {
            logger.error("Properties for GrantPermission function is wrong");
            throw new ODataServiceException(8200);
        }
       
        command.append("FolderPermission cmd:");
        // An entry with any empty field is left out silently rather than failing the task.
        for (int i=0; i<tasks; i++){
            boolean valid = Stream.of(new String[]{paths[i], actions[i], users[i], groups[i], permissions[i], inheritances[i]})
             .allMatch(entry -> entry != null && !entry.isEmpty());
            if(valid) {
                // Blocks are appended back to back with no separator. The replacement string in
                // the Java literal is four backslashes, so each backslash in a path is written as
                // four, for example C:\B1 becomes C:\\\\B1. The other fields are inserted without
                // escaping.
                command.append("FolderPermissionParameter { \"action\": \"" + actions[i] + "\""
                        + ", \"path\": \"" + paths[i].replace("\\", "\\\\\\\\") + "\""
                        + ", \"user\": \"" + users[i] + "\""
                        + ", \"group\": \"" + groups[i] + "\""
                        + ", \"permission\": \"" + permissions[i] + "\""
                        + ", \"inheritance\": \"" + inheritances[i] + "\"" + "}");
            }
            
        }
        
    }
    
    @Override
    public void execute() {
        EntityManager em = getTaskEntityManager();
        Task task = em.find(Task.class, getTaskId());
        
        // Reloads the task so that properties added since it was cached are visible to getCommand.
        em.refresh(task);
        
        StringBuffer sb = new StringBuffer();
        try {
            getCommand(sb);
        } catch(ODataServiceException e){
            // The failure path stamps start and end with the same moment, since no command was
            // sent.
            beginTaskTransaction();
            task.setErrorCode(String.valueOf(e.getErrorCode()));
            task.setResultDescription(e.getLocalizedMessage());
            task.setStartTime(new Date());
            task.setEndTime(new Date());
            task.setStatus("Failed");
            commitTaskTransaction();
            EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(),task.getDescription(),e.getLocalizedMessage(),null);
            logger.error(LogUtils.getCurMethod() +"executing GrantFolderPermission task failed::",e);
            return;
        }
        
        String command = sb.toString();
        
        Command cmd = new Command(task, command);
        // set properties map
        Map<String, String> stationProperty = new HashMap<String, String>();
        stationProperty.put("Task", Integer.toString(task.getId()));
        String result = "";
        try {
            // Exceptions are only logged; result stays "", so the status below becomes Failed with
            // an empty description.
            result = cmdService.insertCommand(stationProperty, cmd);
        } catch(Exception  e) {
            logger.error(LogUtils.getCurMethod() + "executing task failed::",e);
        }
        
        beginTaskTransaction();
        task.setResultDescription(result);
        task.setEndTime(new java.util.Date());
    
        // The comparison is exact and case-sensitive, and a null result also counts as Failed.
        if (!"success".equals(result)) {
            task.setStatus("Failed");
        } else {
            task.setStatus("Successful");
        }
        commitTaskTransaction();
    }
}
