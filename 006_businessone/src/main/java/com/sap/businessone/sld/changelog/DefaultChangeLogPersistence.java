/*
 * Records an audit trail of entity changes as ChangeLog rows, each with one ChangeLogDetail per
 * data service column of the entity. Persist, merge and delete events build a log by reflection,
 * then look up the ChangeLogLatest row keyed by resource type and id. That row points to the
 * previous log for the same resource, whose new values become the old values of the new log.
 * saveLog signs each log with a SHA-1 security code before persisting it. saveChangeLogLatest then
 * moves the pointer to the new log. Reads are logged too but never move that pointer.
 */
package com.sap.businessone.sld.changelog;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.enhance.changelog.IChangeLogPersistence;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.businessone.sld.cipher.annotation.CryptoDataAdapter;
import com.sap.businessone.sld.model.ChangeLog;
import com.sap.businessone.sld.model.ChangeLogDetail;
import com.sap.businessone.sld.model.ChangeLogLatest;
import com.sap.businessone.sld.model.ChangeLogLatestPK;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.utils.SecurityUtils;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.beans.IntrospectionException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultChangeLogPersistence implements IChangeLogPersistence {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultChangeLogPersistence.class);

	/**
	 * Errors are logged and swallowed, so a failure here never reaches the caller's persist.
	 */
	@Override
	public void onPersist(Object obj) {

		try {
			ChangeLog log = buildChangeLog(obj, "AddResource");
			ChangeLogLatest historyRecord = getHistoryRecord(log.getResourceType(), log.getResourceId());
			ChangeLog latestChangeLog = getLatestChangeLog(historyRecord);
			// A resource with a previous log is recorded as an update. For example, a second save
			// of the same entity becomes UpdateResource, and each detail gets the value from the
			// earlier log as its old value.
			if (historyRecord != null && latestChangeLog != null) {
				log.setOperation("UpdateResource");
				assignOldValue(log, latestChangeLog);
			}
			ChangeLog newLog = saveLog(log);
			saveChangeLogLatest(historyRecord, newLog);
		} catch (Exception e) {
			LOGGER.error("::DefaultChangeLogPersistence::onPersist::obj:{}::save change log failed.", obj == null ? "null" : obj.toString(), e);
		}

	}

	private ChangeLog getLatestChangeLog(ChangeLogLatest historyRecord) {
		// A negative pointer is treated as having no previous log.
		if (historyRecord != null && historyRecord.getLatestChangeLogId() >= 0) {
			return JPASession.currentEntityManager().find(ChangeLog.class, Integer.valueOf(historyRecord.getLatestChangeLogId()));
		}
		return null;
	}

	private ChangeLogLatest getHistoryRecord(String resourceType, String resourceId) {

		EntityManager em = JPASession.currentEntityManager();
		ChangeLogLatestPK pk = new ChangeLogLatestPK();
		pk.setResourceId(resourceId);
		pk.setResourceType(resourceType);
		return em.find(ChangeLogLatest.class, pk);
	}

	/**
	 * Merges share the persist path, so they are logged as AddResource or UpdateResource depending
	 * only on whether history exists.
	 */
	@Override
	public void onMerge(Object obj) {
		onPersist(obj);
	}

	@Override
	public void onDelete(Object obj) {

		try {
			ChangeLog log = buildChangeLog(obj, "DeleteResource");
			ChangeLogLatest historyRecord = getHistoryRecord(log.getResourceType(), log.getResourceId());
			ChangeLog latestChangeLog = getLatestChangeLog(historyRecord);
			// Delete details carry no new values, so only the old values from the previous log
			// describe the removed state.
			if (historyRecord != null && latestChangeLog != null) {
				assignOldValue(log, latestChangeLog);
			}
			ChangeLog newLog = saveLog(log);
			// The pointer moves to the delete log, so a later save of the same resource takes its
			// old values from the delete log's empty new values.
			saveChangeLogLatest(historyRecord, newLog);
		} catch (Exception e) {
			LOGGER.error("::DefaultChangeLogPersistence::onDelete::obj:{}::save change log failed.", obj == null ? "null" : obj.toString(), e);
		}

	}

	/**
	 * Creates the pointer row on a resource's first log and updates it afterwards.
	 */
	private void saveChangeLogLatest(ChangeLogLatest latest, ChangeLog newLog) {
		if (latest == null) {
			latest = new ChangeLogLatest();
			latest.setLatestChangeLogId(newLog.getId());
			ChangeLogLatestPK changeLogLatestPK = new ChangeLogLatestPK();
			changeLogLatestPK.setResourceId(newLog.getResourceId());
			changeLogLatestPK.setResourceType(newLog.getResourceType());
			latest.setChangeLogLatestPK(changeLogLatestPK);
			JPASession.currentEntityManager().persist(latest);
		} else {
			latest.setLatestChangeLogId(newLog.getId());
			JPASession.currentEntityManager().merge(latest);
		}
	}

	/**
	 * Read logs are saved without updating ChangeLogLatest, so reads never become the baseline for
	 * old values.
	 */
	public void onRead(Object obj) {
		try {
			ChangeLog log = buildChangeLog(obj, "ReadResource");
			// start a transaction only if none is active yet
			if (!JPASession.currentEntityManager().getTransaction().isActive()) {
				JPASession.beginTransaction();
				saveLog(log);
				JPASession.commitTransaction();
			} else {
				saveLog(log);
			}
		} catch (Exception e) {
			LOGGER.error("::DefaultChangeLogPersistence::onRead::obj:{}::save change log failed.", obj == null ? "null" : obj.toString(), e);
		}
	}

	private ChangeLog saveLog(ChangeLog log) {

		// security code: SHA-1 of the master security string followed by
		// the security strings of all details
		StringBuffer sb = new StringBuffer();
		// Details are hashed in list order, so reordering them changes the code.
		sb.append(log.toSecurityString());

		List<ChangeLogDetail> changeLogDetails = log.getChangeLogDetails();
		Iterator<ChangeLogDetail> iterator = changeLogDetails.iterator();
		while (iterator.hasNext()) {
			ChangeLogDetail changeLogDetail = iterator.next();
			sb.append(changeLogDetail.toSecurityString());
		}
		sb.append(" ");
		String encodeBySHA1 = SecurityUtils.encodeBySHA1(sb.toString());
		// The code is set before persist so it is stored with the row.
		log.setSecurityCode(encodeBySHA1);
		JPASession.currentEntityManager().persist(log);
		AbstractTransactionListener.saveChangeLog(log);
		return log;
	}

	private ChangeLog buildChangeLog(Object source, String operation) {

		ChangeLog result = new ChangeLog();
		// The id is assigned here rather than by the database, which lets the details and the
		// agent refer to it before any flush.
		result.setId(IdGenerator.getIdGenerator().getNextId(ChangeLog.class));
		result.setOperation(operation);
		result.setTimeStamp(new Date());

		// Get current call information
		if (WebContext.getUriInfo() != null) {
			result.setServiceRequest(WebContext.getUriInfo().getPath());
			result.setServiceRequestID(WebContext.getRequestID());
			result.setServiceRequestType(WebContext.getRequestType());
		}

		// Set the user
		if (UserInfoHelper.getSession() != null) {
			UserInfo userInfo = UserInfoHelper.getUserInfo();
			if (userInfo != null) {
				User user = JPASession.currentEntityManager().find(User.class, userInfo.getId());
				result.setUserName(userInfo.getName());
				result.setUser(user);
			}
		}

		// Set the resource type
		result.setResourceType(this.getResourceType(source.getClass()));

		// Set the resource id
		try {
			result.setResourceId(this.getResourceId(source));
		} catch (IllegalArgumentException e) {
			LOGGER.error("::DefaultChangeLogPersistence::buildChangeLog::operation:{}::build change log failed, cause by : ", operation, e);
		} catch (IllegalAccessException e) {
			LOGGER.error("::DefaultChangeLogPersistence::buildChangeLog::operation:{}::build change log failed, cause by : ", operation, e);
		}

		// Check each field if exist a DataServiceColumn attribute and
		// build new ChangeLogDetail and link to master
		result.setChangeLogDetails(new ArrayList<ChangeLogDetail>());
		// Only fields declared directly on the entity's own class produce details; inherited
		// fields are skipped, unlike in getResourceId.
		for (Field field : source.getClass().getDeclaredFields()) {
			ChangeLogDetail changeLogDetail = null;
			try {
				changeLogDetail = this.buildChangeLogDetail(source, field, operation);
			} catch (IllegalArgumentException e) {
				LOGGER.error("::DefaultChangeLogPersistence::buildChangeLog::operation:{}::build change log detail failed, cause by : ", operation, e);
			} catch (IllegalAccessException e) {
				LOGGER.error("::DefaultChangeLogPersistence::buildChangeLog::operation:{}::build change log detail failed, cause by : ", operation, e);
			}
			if (changeLogDetail != null) {
				changeLogDetail.setChangeLog(result);
				result.getChangeLogDetails().add(changeLogDetail);
			}
		}
		return result;

	}

	/**
	 * Returns null for fields that must not produce a detail: encrypted fields, fields with no
	 * data service column, and collection relations.
	 */
	private ChangeLogDetail buildChangeLogDetail(Object source, Field field, String operation) throws IllegalArgumentException, IllegalAccessException {
		CryptoDataAdapter crypAnn = field.getAnnotation(CryptoDataAdapter.class);
		if (crypAnn != null) {
			return null;
		}

		DataServiceColumn dataService = field.getAnnotation(DataServiceColumn.class);
		if (dataService != null) {
			ChangeLogDetail result = new ChangeLogDetail();
			result.setId(IdGenerator.getIdGenerator().getNextId(ChangeLogDetail.class));

			// Set the property name
			result.setPropertyName(dataService.name());

			// Delete details keep only the property name.
			if (!"DeleteResource".equals(operation)) {

				Object fieldValue = null;
				try {
					fieldValue = invokeGetMethodAndReturnValue(source, field);
				} catch (Exception e) {
					LOGGER.error("::DefaultChangeLogPersistence::buildChangeLogDetail::operation:" + operation + ";field:{}::invokeGetMethodAndReturnValue failed, cause by : ",
							field == null ? "null" : field, e);
				}

				// For a single related entity, the detail stores the related entity's id rather
				// than its text form.
				if (field.getAnnotation(OneToOne.class) != null || field.getAnnotation(ManyToOne.class) != null) {
					if (fieldValue != null) {
						String resourceId = this.getResourceId(fieldValue);
						// Set the new value as the resources id
						// of the child
						result.setPropertyNewValue(resourceId);
					}
				} else if (field.getAnnotation(OneToMany.class) != null) {
					return null;
				} else if (field.getAnnotation(ManyToMany.class) != null) {
					return null;
				} else {
					if (fieldValue != null) {
						String fieldStr = fieldValue.toString();
						// Values longer than ChangeLogDetail.MAX_VALUE_LENGTH are cut to that
						// length, so a value one character over the limit loses its last
						// character.
						if (fieldStr.length() > ChangeLogDetail.MAX_VALUE_LENGTH.intValue())
							fieldStr = fieldStr.substring(0, ChangeLogDetail.MAX_VALUE_LENGTH.intValue());
						result.setPropertyNewValue(fieldStr);
					}
				}
			}
			return result;
		}
		return null;
	}

	/**
	 * Uses the entity set name when present, otherwise the fully qualified class name.
	 */
	private String getResourceType(Class<?> cls) {
		DataService dataService = cls.getAnnotation(DataService.class);
		if (dataService != null)
			return dataService.entitySetName();
		else
			return cls.getName();
	}

	private String getResourceId(Object obj) throws IllegalArgumentException, IllegalAccessException {
		Class<?> classz = obj.getClass();
		do {
			for (Field field : classz.getDeclaredFields()) {
				Id id = field.getAnnotation(Id.class);
				if (id != null) {
					Object idObj = null;
					try {
						idObj = invokeGetMethodAndReturnValue(obj, field);
						if (idObj == null)
							continue;
						return idObj.toString();
					} catch (Exception e) {
						LOGGER.error("::DefaultChangeLogPersistence::buildChangeLogDetail::field:{}::invokeGetMethodAndReturnValue failed, cause by : ", field == null ? "null"
								: field.toString(), e);
					}

				}
			}
		} while ((classz = classz.getSuperclass()) != null);

		return "";
	}

	/**
	 * Reads values through the property getter found by ClassUtil rather than direct field access,
	 * so getter logic and lazy loading apply.
	 */
	private Object invokeGetMethodAndReturnValue(Object source, Field field) throws IntrospectionException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {

		Method method = ClassUtil.getReadMethod(field, source.getClass());
		return method.invoke(source);
	}

	/**
	 * Details are paired by property name. A new detail with no match in the old log keeps a null
	 * old value.
	 */
	private void assignOldValue(ChangeLog newLog, ChangeLog oldLog) {

		List<ChangeLogDetail> newDetails = newLog.getChangeLogDetails();
		List<ChangeLogDetail> oldDetails = oldLog.getChangeLogDetails();

		for (ChangeLogDetail newDetail : newDetails) {
			ChangeLogDetail oldDetail = findDetail(oldDetails, newDetail.getPropertyName());
			if (oldDetail != null) {
				newDetail.setPropertyOldValue(oldDetail.getPropertyNewValue());
			}
		}
	}

	/**
	 * Linear search that returns the first match.
	 */
	private ChangeLogDetail findDetail(List<ChangeLogDetail> details, String propertyName) {
		for (ChangeLogDetail detail : details) {
			if (propertyName.equals(detail.getPropertyName())) {
				return detail;
			}
		}
		return null;
	}
}
