/*
 * Base for monitors that check, cache and persist the monitoring status of Monitorable entities.
 * Callers go through updateMonitoringStatus, which keys a per-monitor map by entity id and class,
 * seeds it from the stored status, and, depending on the cache mode, either returns the cached
 * MonitoringStatusParam or runs the subclass's checkMonitoringStatus under a lock on that cached
 * object. Each new result is written to the database in its own EntityManager and transaction,
 * then copied into the cached object in place. The id-based helpers load one entity or all
 * entities of a class and either refresh them this way or just read their stored status.
 */
package com.sap.businessone.sld.monitor;

import com.google.gson.reflect.TypeToken;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.utils.GsonUtil;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.sp.ServiceProvider;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.NetworkUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Control the monitoring status of the SLD service providers
 *
 */
public abstract class AbstractMonitor {

	private static final Logger logger = LoggerFactory.getLogger(AbstractMonitor.class);

	/**
	 * Age limit in milliseconds for a cached status under CACHE_WITH_TIMEOUT: a status updated 29
	 * 999 ms ago is reused, one updated 30 000 ms ago is checked again.
	 */
	private static final int STATUS_TIMEOUT = 30 * 1000; // 30 seconds

	/**
	 * Injected context used only for reads in getEntity; saves go through emf instead, so each
	 * save gets its own manager and transaction.
	 */
	@PersistenceContext
	protected EntityManager entityManager;

	@PersistenceUnit
	protected EntityManagerFactory emf;

	/**
	 * One entry per monitored entity, holding the object that callers receive and that
	 * updateMonitoringStatus locks on; its identity must stay stable, which is why new results are
	 * copied into it rather than replacing it.
	 */
	private Map<MonitorCacheKey, MonitoringStatusParam> monitorCache = new ConcurrentHashMap<AbstractMonitor.MonitorCacheKey, MonitoringStatusParam>();

	/**
	 * Get the message code by status
	 */

	@SuppressWarnings("boxing")
	protected Integer getMessageCode4Available() {
		return new Integer(22900);
	}

	/**
	 * These codes are protected and not final, so a subclass can return its own codes; the default
	 * ones are what this class passes to merge for each outcome.
	 */
	@SuppressWarnings("boxing")
	protected Integer getMessageCode4AvailableWithWarning() {
		return new Integer(22903);
	}

	@SuppressWarnings("boxing")
	protected Integer getMessageCode4Offline() {
		return new Integer(22901);
	}

	// INFRA_NOT_REACHABLE
	@SuppressWarnings("boxing")
	protected Integer getMessageCode4NotReachableWithHostName() {
		return new Integer(22902);
	}

	@SuppressWarnings("boxing")
	protected Integer getMessageCode4NotAvailable() {
		return new Integer(22905);
	}

	@SuppressWarnings("boxing")
	protected Integer getMessageCode4NotReachableWithMessage() {
		return new Integer(22906);
	}

	@SuppressWarnings("boxing")
	protected Integer getMessageCode4HasError() {
		return new Integer(22904);
	}

	/**
	 * Uses the concrete class name as well as the id, so entities of different types that share an
	 * id, such as id 5 of two classes, get separate cache entries.
	 */
	private MonitorCacheKey makeCacheKey(Monitorable entity) {
		return new MonitorCacheKey(entity.getId(), entity.getClass().getName());
	}

	/*
	 * Checks the monitoring status without a cache mode
	 */
	public final MonitoringStatusParam checkMonitoringStatus(Monitorable entity) {
		return checkMonitoringStatus(entity, null);
	}

	public String getMonitorName() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Builds a status that starts as AVAILABLE with empty message and component lists and the
	 * current time, then merges in the AVAILABLE message code.
	 */
	protected MonitoringStatusParam getPositiveMonitoringStatusParam(Integer id) {
		MonitoringStatusParam obj = new MonitoringStatusParam();
		obj.setId(id);
		obj.setStatusCode(MonitoringStatus.AVAILABLE.getIntValue());
		obj.setStatus(MonitoringStatus.AVAILABLE.getStringValue());
		obj.setUpdateTime(new Date());
		obj.setMessages(new ArrayList<MonitoringMessage>());
		obj.setComponentStatusList(new ArrayList<MonitoringStatusParam>());
		obj.merge(MonitoringStatus.AVAILABLE, getMessageCode4Available());
		return obj;
	}

	/*
	 * Implement this method with real logic in each subclass
	 */
	public abstract MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode);

	/**
	 * Three outcomes: host reachable and no error message leaves the status untouched; host
	 * reachable with a message merges NOT_REACHABLE with that message; host unreachable merges
	 * INFRA_NOT_REACHABLE with the host name, whatever the message is.
	 */
	protected void performHostReachableChecking(MonitoringStatusParam statusParam, LogicalMachine logicMachine, String errorMsg) {
		boolean isInfraReachable = this.isMachineReachable(logicMachine);
		if (isInfraReachable) {
			if (errorMsg != null) {
				statusParam.merge(MonitoringStatus.NOT_REACHABLE, getMessageCode4NotReachableWithMessage(), errorMsg);
			}
		} else {
			statusParam.merge(MonitoringStatus.INFRA_NOT_REACHABLE, getMessageCode4NotReachableWithHostName(), logicMachine.getHostname());
		}
	}

	protected boolean isMachineReachable(LogicalMachine logicMachine) {
		return NetworkUtils.isMachineReachable(logicMachine.getHostname());
	}

	/**
	 * Returns the entityName of the entity class's DataService annotation, such as "LicenseFile"
	 * for LicenseFilev1.
	 */
	protected String getComponentType(Monitorable entity) {
		DataService service = entity.getClass().getAnnotation(DataService.class);
		if (service.entityName() == null) {
			return entity.getClass().getSimpleName();
		} else {
			return service.entityName();
		}

	}

	/**
	 * All the monitor's method should call this methods to check the status for
	 * each instance. This method is to control: monitoring cache, controlling
	 * the monitoring frequency, save the monitoring status, etc
	 *
	 * @param entity
	 * @param cacheMode
	 * @return
	 */
	public final MonitoringStatusParam updateMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
		if (entity == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		// A missing mode counts as NO_CACHE, which always runs a fresh check.
		if (cacheMode == null) {
			cacheMode = MonitoringCacheMode.NO_CACHE;
		}

		// On first sight of an entity the cache is filled from the status last stored in the
		// database, not from a live check.
		MonitorCacheKey cacheKey = makeCacheKey(entity);
		MonitoringStatusParam statusParam = this.monitorCache.get(cacheKey);
		if (statusParam == null) {
			statusParam = getMonitoringStatus(entity);
			this.monitorCache.put(cacheKey, statusParam);
		}

		// CACHE_ONLY never runs a check; it returns whatever is cached, even if that is the status
		// first read from the database.
		if (MonitoringCacheMode.CACHE_ONLY.equals(cacheMode)) {
			return statusParam;
		}

		// Checked once before taking the lock so that a fresh status is returned without waiting
		// behind a running check.
		if (MonitoringCacheMode.CACHE_WITH_TIMEOUT.equals(cacheMode)) {
			if (isUpdated(statusParam)) { // Criteria 1: Time Frame
				return statusParam;
			}
		}

		// Locking the cached object makes refreshes of the same entity run one at a time, while
		// different entities can refresh in parallel.
		synchronized (statusParam) {

			// Checked again inside the lock: a thread that waited while another thread refreshed
			// this entity reuses that result instead of checking a second time.
			if (MonitoringCacheMode.CACHE_WITH_TIMEOUT.equals(cacheMode)) {
				if (isUpdated(statusParam)) {
					return statusParam;
				}
			}

			// The new result is saved first; the save sets the entity's monitoring time, which is
			// then used as the cached update time below.
			MonitoringStatusParam newParam = checkMonitoringStatus(entity, cacheMode);
			updateMonitoringStatus(entity, newParam);
			this.mergeMonitoringStatusParam(statusParam, newParam);
			// Set after the copy because the copy overwrites component type and update time with
			// the values from the new result.
			statusParam.setComponentType(getComponentType(entity));
			statusParam.setUpdateTime(entity.getMonitoringTime());
		}

		return statusParam;
	}

	public final MonitoringStatusParam updateMonitoringStatus(Monitorable entity) {
		return updateMonitoringStatus(entity, MonitoringCacheMode.NO_CACHE);
	}

	/**
	 * Copies field by field into the cached object rather than replacing it, so the map entry and
	 * the lock other threads hold stay the same object.
	 */
	private void mergeMonitoringStatusParam(MonitoringStatusParam oldParam, MonitoringStatusParam newParam) {
		oldParam.setId(newParam.getId());
		oldParam.setName(newParam.getName());
		oldParam.setStatusCode(newParam.getStatusCode());
		oldParam.setStatus(newParam.getStatus());
		oldParam.setMessages(newParam.getMessages());
		oldParam.setComponentStatusList(newParam.getComponentStatusList());
		oldParam.setComponentType(newParam.getComponentType());
		oldParam.setUpdateTime(newParam.getUpdateTime());

	}

	/**
	 * True only if an update time exists and is less than STATUS_TIMEOUT old; a null status or a
	 * null time counts as stale and forces a check.
	 */
	private boolean isUpdated(MonitoringStatusParam statusParam) {
		if (statusParam == null) {
			return false;
		}

		Date updateTime = statusParam.getUpdateTime();
		if (updateTime == null) {
			return false;
		}

		long interval = System.currentTimeMillis() - updateTime.getTime();
		if (interval >= STATUS_TIMEOUT) {
			return false;
		}

		return true;
	}

	/**
	 * Stamps the caller's entity with the new time, then loads a managed copy by id in a separate
	 * EntityManager and saves the status code as text, the time and the messages as JSON. A failed
	 * commit is logged and rolled back without rethrowing, so the caller still gets the new status
	 * while the stored row keeps its old values; the manager is closed in every case.
	 */
	private final void updateMonitoringStatus(Monitorable entity, MonitoringStatusParam status) {
		Date monitoringTime = new Date();
		entity.setMonitoringTime(monitoringTime);
		EntityManager em = emf.createEntityManager();
		entity = (Monitorable) em.find(entity.getClass(), entity.getId());
		entity.setMonitoringStatus(status.getStatusCode().toString());
		entity.setMonitoringTime(monitoringTime);
		entity.setMonitoringMessage(marshal(status.getMessages()));

		EntityTransaction txn = em.getTransaction();
		try {
			txn.begin();
			em.merge(entity);
			txn.commit();
		} catch (Exception e) {
			logger.warn(LogUtils.getCurMethod() + "entity transaction failed. rolling back..::", e);
			if (txn.isActive()) {
				txn.rollback();
			}
			return;
		} finally {
			em.close();
		}

	}

	/**
	 * Compares the provider's status text with OFFLINE, ignoring case.
	 */
	protected boolean isOffline(ServiceProvider entity) {
		return ComponentStatus.OFFLINE.toString().equalsIgnoreCase(entity.getStatus());
	}

	public final <T extends Monitorable> List<MonitoringStatusParam> updateMonitoringStatusById(Class<T> entityClass, String id) {
		return updateMonitoringStatusById(entityClass, id, null);
	}

	/**
	 * An empty id refreshes every entity of the class and a numeric id refreshes just that one;
	 * the results come back in the same order as the entities.
	 */
	public final <T extends Monitorable> List<MonitoringStatusParam> updateMonitoringStatusById(Class<T> entityClass, String id, MonitoringCacheMode cacheMode) {
		List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();
		List<T> entities = getEntity(entityClass, id);
		for (T entity : entities) {
			MonitoringStatusParam statusParam = updateMonitoringStatus(entity, cacheMode);
			resultList.add(statusParam);
		}
		return resultList;
	}

	/*
	 * Simply get the monitoring status from database
	 */
	public final <T extends Monitorable> List<MonitoringStatusParam> getMonitoringStatusById(Class<T> entityClass, String id) {
		List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();
		List<T> entities = getEntity(entityClass, id);
		for (T entity : entities) {
			MonitoringStatusParam statusParam = getMonitoringStatus(entity);
			resultList.add(statusParam);
		}
		return resultList;
	}

	/**
	 * A null or empty id selects all rows through JPQL, using the class's simple name as the
	 * entity name. Otherwise the id must parse as an int, so "12" finds key 12 and "abc" throws
	 * NumberFormatException. A missing row raises error 499 with the class name and id.
	 */
	protected final <T extends Monitorable> List<T> getEntity(Class<T> entityClass, String id) {
		List<T> resultList;
		if (StringUtils.isEmpty(id)) {
			resultList = entityManager
					.createQuery("select t from " + entityClass.getSimpleName() + " t", entityClass)
					.getResultList();
		} else {
			T entity = entityManager.find(entityClass, Integer.valueOf(Integer.parseInt(id)));
			if (entity == null) {
				throw new ODataServiceException(499, new Object[] { entityClass.getSimpleName(), id });
			}
			resultList = new ArrayList<T>();
			resultList.add(entity);
		}
		return resultList;
	}

	/**
	 * The integer mode is turned into a cache mode for each entity, so a null mode means NO_CACHE
	 * for all of them.
	 */
	protected List<MonitoringStatusParam> checkStatusFor(List<? extends Monitorable> monitorables, Integer cacheMode) {
		List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();
		for (Monitorable ps : monitorables) {
			MonitoringStatusParam statusParam = updateMonitoringStatus(ps, this.getCacheMode(cacheMode));
			resultList.add(statusParam);
		}

		return resultList;
	}

	private MonitoringStatusParam getMonitoringStatus(Monitorable entity) {
		return getMonitoringStatus(entity, null);
	}

	/**
	 * Turns the stored status text into a numeric code and its status name, and the stored JSON
	 * into messages; when no status is stored both code and status stay null. Name and component
	 * list are not filled here.
	 */
	private MonitoringStatusParam getMonitoringStatus(Monitorable entity, MonitoringStatusParam statusParam) {
		if (statusParam == null) {
			statusParam = new MonitoringStatusParam();
		}
		statusParam.setId(entity.getId());
		statusParam.setStatusCode(entity.getMonitoringStatus() == null ? null : Integer.valueOf(entity.getMonitoringStatus()));
		statusParam.setStatus(entity.getMonitoringStatus() == null ? null : MonitoringStatus.getStatus(Integer.valueOf(entity.getMonitoringStatus())));
		statusParam.setUpdateTime(entity.getMonitoringTime());
		statusParam.setMessages(unmarshal(entity.getMonitoringMessage()));
		statusParam.setComponentType(getComponentType(entity));
		return statusParam;
	}

	/**
	 * A null list is stored as null, and unmarshal reads null back as an empty list.
	 */
	private String marshal(List<MonitoringMessage> messages) {
		if (messages == null) {
			return null;
		}
		return GsonUtil.toJson(messages);
	}

	private List<MonitoringMessage> unmarshal(String messages) {
		List<MonitoringMessage> messageList = new ArrayList<MonitoringMessage>();
		if (messages == null) {
			return messageList;
		}
		// The anonymous TypeToken subclass keeps the generic element type at run time, so Gson
		// builds MonitoringMessage objects instead of generic maps.
		Type type = new TypeToken<List<MonitoringMessage>>(){}.getType();
		messageList = GsonUtil.fromJson(messages, type);
		return messageList;
	}

	/**
	 * Treats the index as a position in MonitoringCacheMode.values(), so the numbers callers send
	 * depend on the enum's declared order; null gives NO_CACHE and an index outside the range
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public final MonitoringCacheMode getCacheMode(Integer index) {
		if (index == null) {
			return MonitoringCacheMode.NO_CACHE;
		}
		return MonitoringCacheMode.values()[index];
	}

	/**
	 * Inner (non-static) key whose equality also compares the owning monitor, so keys from
	 * different monitor instances never match.
	 */
	private class MonitorCacheKey {

		Integer id;
		String className;

		public MonitorCacheKey(Integer id, String className) {
			this.id = id;
			this.className = className;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result
					+ ((className == null) ? 0 : className.hashCode());
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MonitorCacheKey other = (MonitorCacheKey) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (className == null) {
				if (other.className != null)
					return false;
			} else if (!className.equals(other.className))
				return false;
			if (id == null) {
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			return true;
		}

		private AbstractMonitor getOuterType() {
			return AbstractMonitor.this;
		}

	}
}
