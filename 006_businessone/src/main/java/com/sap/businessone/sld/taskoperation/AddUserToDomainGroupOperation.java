/*
 * Task operation that adds a user to a domain group through an LDAP handler. It uses the
 * DomainGroup and UserName task properties and an optional encrypted account and password stored
 * as Param1 and Param2. Success or failure is written to the task and the event log, and in every
 * outcome the encrypted credential properties are then removed from the task.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.ldap.LDAPServiceBuilder;
import com.sap.businessone.sld.ldap.LDAPServiceHandler;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.SecurityUtils;

import java.util.Date;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddUserToDomainGroupOperation extends TaskOperation {

	private static final Logger logger = LoggerFactory.getLogger(AddUserToDomainGroupOperation.class);
	
	@Override
	public void execute() {
		
		// The outer try exists only for its finally block, so the credential cleanup runs even if
		// the inner error handling throws.
		try {
			try {
				EntityManager em = getTaskEntityManager();
				Task task = em.find(Task.class, getTaskId());
				TaskProperty tpDomainGroup = TaskUtil.findTaskProperty(task, "DomainGroup");
				TaskProperty tpUserName = TaskUtil.findTaskProperty(task, "UserName");
				TaskProperty tpEncryptedAccount = TaskUtil.findTaskProperty(task, "Param1");
				TaskProperty tpEncryptedPassword = TaskUtil.findTaskProperty(task, "Param2");
	
				if (tpDomainGroup == null || StringUtils.isBlank(tpDomainGroup.getValue()))
					throw new ODataServiceException(14001);
				if (tpUserName == null || StringUtils.isBlank(tpUserName.getValue()))
					throw new ODataServiceException(14003);
				
				// Missing or blank credentials stay null and are passed to LDAPServiceBuilder that
				// way.
				String account = null;
				if (tpEncryptedAccount != null  && !StringUtils.isBlank(tpEncryptedAccount.getValue())) {
					account = SecurityUtils.decrypt(tpEncryptedAccount.getValue());
				}
				String password = null;
				if (tpEncryptedPassword != null  && !StringUtils.isBlank(tpEncryptedPassword.getValue())) {
					password = SecurityUtils.decrypt(tpEncryptedPassword.getValue());
				}
				String domainGroup = tpDomainGroup.getValue();
				String userName = tpUserName.getValue();
				LDAPServiceHandler handler = LDAPServiceBuilder.newDomainExecutor(account, password);
				handler.groupAddUser(domainGroup, userName);
				
				beginTaskTransaction();
				task.setEndTime(new Date());
		        task.setProgressPercentage(100);
		        task.setStatus("Successful");
		        getTaskEntityManager().merge(task);
		        commitTaskTransaction();
		        EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(), null, null);
		        
			} catch (Exception e) {
				// The task is looked up again because the variables of the try block are out of
				// scope here.
				EntityManager em = getTaskEntityManager();
				Task task = em.find(Task.class, getTaskId());
				beginTaskTransaction();
		        String message = TaskUtil.logError(e, task);
		        commitTaskTransaction();
		        EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(), message, null);
		        logger.error(LogUtils.getCurMethod() + "executing task AddUserToDomainGroupOperation failed. "
		        		+ "EventId: " + getEventId() + "; task description: "
		        		+ task.getDescription() + "::", e);
			}
		} finally {
			// drop the encrypted credentials once the task is done
			EntityManager em = getTaskEntityManager();
			Task task = em.find(Task.class, getTaskId());
			beginTaskTransaction();
			// Only properties named exactly Param1 or Param2 are removed; all other properties of
			// the task stay.
			for (TaskProperty prop : task.getTaskProperties()) {
				if ("Param1".equals(prop.getName()) || "Param2".equals(prop.getName()))
					em.remove(prop);
			}
			commitTaskTransaction();
		}
	}

}
