/*
 * Builds an audit ChangeLog for each persisted, merged, deleted or read entity by reflecting over
 * its annotated fields, signs it with a SHA-1 code and persists it. Persist, merge and delete
 * first look up the ChangeLogLatest row keyed by resource type and id. If that row points to an
 * existing log, each new detail's old value is copied from that log's new value, and after saving,
 * the row is moved to point at the new log. Every saved log is also staged through
 * AbstractTransactionListener.saveChangeLog, so the transaction listeners later post or discard
 * it. Each public handler catches and logs its exceptions instead of rethrowing them.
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

import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultChangeLogPersistence implements IChangeLogPersistence {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(DefaultChangeLogPersistence.class);

	@Override
	public void onPersist(Object obj) {
		try {
			// The log starts as an add and becomes an update below only if an earlier log for the
			// same resource is found.
			ChangeLog log = buildChangeLog(obj, "AddResource");
			ChangeLogLatest historyRecord = getHistoryRecord(log.getResourceType(),
					log.getResourceId());
			ChangeLog latestChangeLog = getLatestChangeLog(historyRecord);
			// A history row whose latest id finds no log is treated like no history: the operation
			// stays AddResource and no old values are copied, but the row is still repointed
			// below.
			if (historyRecord != null && latestChangeLog != null) {
				log.setOperation("UpdateResource");
				assignOldValue(log, latestChangeLog);
			}
			ChangeLog newLog = saveLog(log);

			// With null history a new ChangeLogLatest row is created; otherwise the existing row
			// is updated to the new log's id.
			saveChangeLogLatest(historyRecord, newLog);

		} catch (Exception e) {
			LOGGER.error("save change log failed.", e);
		}
	}

	private ChangeLog getLatestChangeLog(ChangeLogLatest historyRecord) {
		// Ids below zero are treated as unset and give no earlier log.
		if (historyRecord != null && historyRecord.getLatestChangeLogId() >= 0) {
			return JPASession.currentEntityManager().find(
					ChangeLog.class, historyRecord.getLatestChangeLogId());
		}
		return null;
	}

	private ChangeLogLatest getHistoryRecord(String resourceType,
			String resourceId) {
		TypedQuery<ChangeLogLatest> query = JPASession.getEntityManager()
				.createQuery(
						"Select t from ChangeLogLatest t "
								+ "WHERE t.changeLogLatestPK.resourceType = ?1 "
								+ "and  t.changeLogLatestPK.resourceId = ?2 ",
						ChangeLogLatest.class);
		// Positional parameters ?1 and ?2 bind resource type and id; only one row is read, so the
		// first result returned is used.
		query.setParameter(1, resourceType);
		query.setParameter(2, resourceId);
		query.setMaxResults(1);
		List<ChangeLogLatest> ret = query.getResultList();
		if (!ret.isEmpty()) {
			return ret.get(0);
		}
		return null;
	}

	@Override
	public void onMerge(Object obj) {
		// A merge is logged exactly like a persist, so it also records AddResource or
		// UpdateResource depending on history.
		onPersist(obj);

	}

	@Override
	public void onDelete(Object obj) {
		try {
			// Delete details carry only property names, because buildChangeLogDetail sets no
			// values for DeleteResource; the old values come from the latest log.
			ChangeLog log = buildChangeLog(obj, "DeleteResource");
			ChangeLogLatest historyRecord = getHistoryRecord(log.getResourceType(),
					log.getResourceId());
			ChangeLog latestChangeLog = getLatestChangeLog(historyRecord);
			if (historyRecord != null && latestChangeLog != null) {
				assignOldValue(log, latestChangeLog);
			}

			ChangeLog newLog = saveLog(log);

			saveChangeLogLatest(historyRecord, newLog);

		} catch (Exception e) {
			LOGGER.error("save change log failed.", e);
		}
	}

	private void saveChangeLogLatest(ChangeLogLatest latest, ChangeLog newLog) {
		// Null means this resource has no history yet, so a row keyed by the new log's type and id
		// is persisted; otherwise the existing row is merged with the new id.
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

	public void onRead(Object obj) {
		try {
			ChangeLog log = buildChangeLog(obj, "ReadResource");
			// A read may happen outside a transaction, so one is opened and committed around the
			// save; inside an active transaction the log joins it. Reads neither consult nor
			// update the history row.
			if (!JPASession.currentEntityManager().getTransaction().isActive()) {
				JPASession.beginTransaction();
				saveLog(log);
				JPASession.commitTransaction();
			} else {
				saveLog(log);
			}

		} catch (Exception e) {
			LOGGER.error("save change log failed.", e);
		}

	}

	private ChangeLog saveLog(ChangeLog log) {

		// The hash input is the log's security string, then each detail's security string in list
		// order, then a trailing space; any change to order or content changes the stored code.
		StringBuffer sb = new StringBuffer();
		sb.append(log.toSecurityString());
		List<ChangeLogDetail> changeLogDetails = log.getChangeLogDetails();
		Iterator<ChangeLogDetail> iterator = changeLogDetails.iterator();
		while (iterator.hasNext()) {
			ChangeLogDetail changeLogDetail = iterator.next();
			sb.append(changeLogDetail.toSecurityString());
		}
		sb.append(" ");
		String encodeBySHA1 = SecurityUtils.encodeBySHA1(sb.toString());
		log.setSecurityCode(encodeBySHA1);

		JPASession.currentEntityManager().persist(log);
		// Staging after persist puts the log on the thread's pending list, where an entry with the
		// same id is not added twice.
		AbstractTransactionListener.saveChangeLog(log);

		return log;
	}

	private ChangeLog buildChangeLog(Object source, String operation) {
		ChangeLog result = new ChangeLog();
		// Each log takes a new id from the generator; the staging list and the agent queue both
		// identify the log by this id.
		result.setId(IdGenerator.getIdGenerator()
				.getNextId(ChangeLog.class));
		result.setOperation(operation);
		result.setTimeStamp(new Date());
		// The request path, id and type are filled only when a web request context exists;
		// otherwise they stay unset.
		if (WebContext.getUriInfo() != null) {
			result.setServiceRequest(WebContext.getUriInfo().getPath());
			result.setServiceRequestID(WebContext.getRequestID());
			result.setServiceRequestType(WebContext.getRequestType());
		}
		// The user entity is looked up by the session user's id, while the name is taken from the
		// session info itself.
		if (UserInfoHelper.getSession() != null) {
			UserInfo userInfo = UserInfoHelper.getUserInfo();
			if (userInfo != null) {
				User user = JPASession.currentEntityManager().find(User.class,
						userInfo.getId());
				result.setUserName(userInfo.getName());
				result.setUser(user);
			}
		}
		result.setResourceType(getResourceType(source.getClass()));
		// A failure here is logged and leaves the resource id unset rather than aborting the log.
		try {
			result.setResourceId(getResourceId(source));
		} catch (IllegalArgumentException e) {
			LOGGER.error("build change log failed, cause by : ",e);
		} catch (IllegalAccessException e) {
			LOGGER.error("build change log failed, cause by : ",e);
		}

		result.setChangeLogDetails(new ArrayList<ChangeLogDetail>());

		// Only fields declared on the entity's own class are examined, not inherited ones; fields
		// that yield no detail are skipped.
		for (Field field : source.getClass().getDeclaredFields()) {
			ChangeLogDetail changeLogDetail = null;
			try {
				changeLogDetail = buildChangeLogDetail(source, field, operation);
			} catch (IllegalArgumentException e) {
				LOGGER.error("build change log detail failed, cause by : ",e);
			} catch (IllegalAccessException e) {
				LOGGER.error("build change log detail failed, cause by : ",e);
			}

			if (changeLogDetail != null) {
				changeLogDetail.setChangeLog(result);
				result.getChangeLogDetails().add(changeLogDetail);
			}
		}
		return result;
	}

	private ChangeLogDetail buildChangeLogDetail(Object source, Field field,
			String operation) throws IllegalArgumentException,
			IllegalAccessException {
		// Only DataServiceColumn fields produce a detail, named by the annotation's name rather
		// than the Java field name.
		DataServiceColumn dataService = field.getAnnotation(DataServiceColumn.class);
		if (dataService != null) {
			ChangeLogDetail result = new ChangeLogDetail();
			result.setId(IdGenerator.getIdGenerator().getNextId(ChangeLogDetail.class));
			result.setPropertyName(dataService.name());

			// Delete details keep no new value.
			if (!"DeleteResource".equals(operation)) {
				Object fieldValue = null;
				try {
					fieldValue = invokeGetMethodAndReturnValue(source, field);
				} catch (Exception e) {
					LOGGER.error("invokeGetMethodAndReturnValue failed, cause by : ",e);
				}
				// Single-valued relations are stored as the related entity's id; for example, a
				// ManyToOne pointing at an entity with id 42 gives the new value "42".
				if ((field.getAnnotation(OneToOne.class) != null)
						|| (field.getAnnotation(ManyToOne.class) != null)) {
					if (fieldValue != null) {
						result.setPropertyNewValue(getResourceId(fieldValue));
					}
				} else if (field.getAnnotation(OneToMany.class) != null) {
					// Collection relations produce no detail at all.
					return null;
				} else if (field.getAnnotation(ManyToMany.class) != null) {
					return null;
				} else {
					if (fieldValue != null) {
						String fieldStr = fieldValue.toString();
						// Values longer than MAX_VALUE_LENGTH are cut to that many leading
						// characters.
						if (fieldStr.length() > ChangeLogDetail.MAX_VALUE_LENGTH)
							fieldStr = fieldStr.substring(0,
									ChangeLogDetail.MAX_VALUE_LENGTH);
						result.setPropertyNewValue(fieldStr);
					}
				}
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * The DataService entity set name is used when present, otherwise the fully qualified class
	 * name; this value is also half of the history key.
	 */
	private String getResourceType(Class<?> cls) {
		DataService dataService = cls.getAnnotation(DataService.class);
		if (dataService != null) {
			return dataService.entitySetName();
		} else {
			return cls.getName();
		}
	}

	private String getResourceId(Object obj) throws IllegalArgumentException,
			IllegalAccessException {
		Class<?> classz = obj.getClass();
		// The first Id field with a non-null value wins; a failing getter is logged and the scan
		// continues; if none is found, an empty string is returned.
		for (Field field : classz.getDeclaredFields()) {
			Id id = field.getAnnotation(Id.class);
			if (id != null) {
				try {
					Object idObj = invokeGetMethodAndReturnValue(obj, field);
					if (idObj != null) {
						return idObj.toString();
					}
				} catch (Exception e) {
					LOGGER.error("invokeGetMethodAndReturnValue failed, cause by : ",e);
				}
			}
		}

		return "";
	}

	private Object invokeGetMethodAndReturnValue(Object source, Field field)
			throws IntrospectionException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// The value is read through the property getter that ClassUtil resolves, not through the
		// field directly.
		Method method = ClassUtil.getReadMethod(field, source.getClass());
		Object returnValue = method.invoke(source);
		return returnValue;
	}

	/**
	 * Details are matched by property name; a new detail with no counterpart gets no old value
	 * here, and old details with no new counterpart are ignored.
	 */
	private void assignOldValue(ChangeLog newLog, ChangeLog oldLog) {
		List<ChangeLogDetail> newDetails = newLog.getChangeLogDetails();
		List<ChangeLogDetail> oldDetails = oldLog.getChangeLogDetails();
		for (ChangeLogDetail newDetail : newDetails) {
			ChangeLogDetail oldDetail = findDetail(oldDetails,
					newDetail.getPropertyName());
			if (oldDetail != null) {
				newDetail.setPropertyOldValue(oldDetail.getPropertyNewValue());
			}
		}
	}

	private ChangeLogDetail findDetail(List<ChangeLogDetail> details,
			String propertyName) {
		// A linear scan where the first detail with a matching name is returned.
		for (ChangeLogDetail detail : details) {
			if (propertyName.equals(detail.getPropertyName())) {
				return detail;
			}
		}
		return null;
	}
}
