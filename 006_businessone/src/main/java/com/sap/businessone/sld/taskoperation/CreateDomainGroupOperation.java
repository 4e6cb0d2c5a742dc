/*
 * Runs one task step that adds the group named by the task's DomainGroup property through an LDAP
 * handler, unless the handler reports that the group already exists. The handler is built from
 * values decrypted out of Param1 and Param2. On success the task is marked Successful at 100
 * percent and an Info event is logged. An exception is recorded through TaskUtil.logError and an
 * Error event. The finally block then removes Param1 and Param2 from the task whatever the
 * outcome.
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

public class CreateDomainGroupOperation extends TaskOperation {
	private final static Logger logger = LoggerFactory.getLogger(CreateDomainGroupOperation.class);
	
	@Override
	public void execute() {
		try {

			EntityManager em = getTaskEntityManager();
			Task task = em.find(Task.class, getTaskId());

			TaskProperty tpDomainGroup = TaskUtil.findTaskProperty(task, "DomainGroup");
			TaskProperty tpEncryptedAccount = TaskUtil.findTaskProperty(task, "Param1");
			TaskProperty tpEncryptedPassword = TaskUtil.findTaskProperty(task, "Param2");

			// DomainGroup is the only required property. If it is missing or blank, 14001 is
			// thrown and handled by the catch block.
			if (tpDomainGroup == null || StringUtils.isBlank(tpDomainGroup.getValue())) {
				throw new ODataServiceException(14001);
			}

			// An absent or blank credential property stays null and is handed to newDomainExecutor
			// unchanged.
			String account = null;
			if (tpEncryptedAccount != null && !StringUtils.isBlank(tpEncryptedAccount.getValue())) {
				account = SecurityUtils.decrypt(tpEncryptedAccount.getValue());
			}
			String password = null;
			if (tpEncryptedPassword != null && !StringUtils.isBlank(tpEncryptedPassword.getValue())) {
				password = SecurityUtils.decrypt(tpEncryptedPassword.getValue());
			}

			String domainGroup = tpDomainGroup.getValue();
			LDAPServiceHandler handler = LDAPServiceBuilder.newDomainExecutor(account, password);
			// The existence check lets a repeated run succeed without adding the group a second
			// time.
			if (!handler.groupExist(domainGroup)) {
				handler.addGroup(domainGroup);
			}

			// The completion fields are set inside the transaction and merged before the commit,
			// and only then is the Info event logged.
			beginTaskTransaction();
			task.setEndTime(new Date());
			task.setProgressPercentage(100);
			task.setStatus("Successful");
			em = getTaskEntityManager();
			em.merge(task);
			commitTaskTransaction();

			EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(),
					task.getDescription(), null, null);
		} catch (Exception ex) {
			// The task is fetched again for error recording, and logError runs inside its own
			// transaction.
			EntityManager em = getTaskEntityManager();
			Task task = em.find(Task.class, getTaskId());
			beginTaskTransaction();
			String message = TaskUtil.logError(ex, task);
			commitTaskTransaction();
			EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(),
					task.getDescription(), message, null);
			logger.error(LogUtils.getCurMethod()
			+ "executing CreateDomainGroupOperation task failed for event id: "
			+ getEventId() + "; description: "
			+ task.getDescription() + "::", ex);
		} finally {
			// Always drop the encrypted credential properties
			EntityManager em = getTaskEntityManager();
			Task task = em.find(Task.class, getTaskId());
			beginTaskTransaction();
			// Every Param1 or Param2 property is removed, whether execute succeeded or failed.
			for (TaskProperty prop : task.getTaskProperties()) {
				if ("Param1".equals(prop
						.getName())
						|| "Param2"
						.equals(prop.getName())) {
					em.remove(prop);
				}
			}
			commitTaskTransaction();
		}

	}
	
}
