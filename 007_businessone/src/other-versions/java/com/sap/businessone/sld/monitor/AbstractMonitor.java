/*
 * Keeps one in-memory monitoring status per component and refreshes it on demand.
 * updateMonitoringStatus first seeds the cache from the status stored on the entity. Depending on
 * the cache mode, it then either returns the cached value or runs the subclass's
 * checkMonitoringStatus. After a check, it writes the result to the database in its own
 * transaction and copies it into the cached object. Callers receive that shared cached instance,
 * which later refreshes mutate in place. The id-based helpers load entities through the injected
 * entity manager, then refresh each one or read its stored values.
 */
package com.sap.businessone.sld.monitor;

import com.google.gson.reflect.TypeToken;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.utils.GsonUtil;
import com.sap.businessone.sld.complextype.MonitoringMessage;
import com.sap.businessone.sld.complextype.MonitoringStatusParam;
import com.sap.businessone.sld.constants.MonitoringCacheMode;
import com.sap.businessone.sld.constants.MonitoringStatus;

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

public abstract class AbstractMonitor {
    // A cached status younger than 30s is considered up to date
    private static final int STATUS_TIMEOUT = 30000;
    
    @PersistenceContext
    protected EntityManager entityManager;
    
    /**
     * Each status write creates its own entity manager from this factory so it can run a separate
     * transaction, apart from the injected context that getEntity uses for reads.
     */
    @PersistenceUnit
    protected EntityManagerFactory emf;
    
    // For performance(cache)
    private Map<MonitorCacheKey, MonitoringStatusParam> monitorCache = new ConcurrentHashMap<MonitorCacheKey, MonitoringStatusParam>();
    
    /**
     * The key holds the entity id and runtime class name, so two entity types sharing an id get
     * separate cache entries; key equality also requires the same monitor instance.
     */
    private MonitorCacheKey makeCacheKey(Monitorable entity) {
        return new MonitorCacheKey(entity.getId(), entity.getClass().getName());
    }
    
    /**
     * Check monitoring status for one component.
     * 
     * @param entity
     * 
     * @return
     *         status code; error code; message;
     */
    public final MonitoringStatusParam checkMonitoringStatus(Monitorable entity) {
        // Passes a null cache mode; how null is treated is left to the subclass implementation.
        return checkMonitoringStatus(entity, null);
    }
    
    /**
     * Check monitoring status for one component.
     * 
     * @param entity
     * @param cacheMode
     * 
     * @return
     *         status code; error code; message;
     */
    public abstract MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode);
    
    /**
     * Takes the type label from the DataService annotation on the entity's runtime class; the
     * label is stamped onto every status built or refreshed here.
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
     * Update monitoring status. It depends on cache mode on how to update.<br/>
     * 
     * 1. If cache mode is NO_CACHE (or null), then force check on status. Results and status will be updated and will override cache.<br/>
     * 2. If cache mode is CACHE_ONLY, then return the cached status without checking.<br/>
     * 3. If cache mode is CACHE_WITH_TIMEOUT, then only update status thirty seconds away from last updating.<br/>
     * 
     * @param entity
     * @param cacheMode
     * @return
     *          status code; error code; message;
     */
    public final MonitoringStatusParam updateMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
        // Rejected before building the cache key, which would otherwise dereference the entity.
        if (entity == null) {
            throw new ODataServiceException(502);
        }
        // A missing mode means a forced live check, the same as the one-argument overload.
        if (cacheMode == null) {
            cacheMode = MonitoringCacheMode.NO_CACHE;
        }
        
        // The first lookup is unlocked; on a miss, the whole map is locked and checked again.
        // Concurrent first calls for one component therefore create a single cached object, and
        // every later lock on that object refers to the same instance. The seed comes from the
        // values persisted on the entity, not from a live check.
        MonitoringStatusParam statusParam = monitorCache.get(makeCacheKey(entity));
        if (statusParam == null) {
            synchronized (monitorCache) {
                statusParam = monitorCache.get(makeCacheKey(entity));
                if (statusParam == null) {
                    statusParam = getMonitoringStatus(entity);
                    monitorCache.put(makeCacheKey(entity), statusParam);
                }
            }
        }
        
        // If is cache mode just return current parameters
        if (MonitoringCacheMode.CACHE_ONLY.equals(cacheMode)) {
            // On a component's first call, this is just the status last saved in the database,
            // with no live check.
            return statusParam;
        }
        
        // If it is updated, just return current parameters
        if (MonitoringCacheMode.CACHE_WITH_TIMEOUT.equals(cacheMode)) {
            // Example: the last update was 12 s ago, so the interval is 12000 ms, below the
            // timeout, and the cached value is returned. At 30 s or more, or with no update time,
            // control falls through to a live check.
            if (isUpdated(statusParam)) {
                return statusParam;
            }
        }

        // Synchronized on status parameter to avoid duplicate executing on same component
        synchronized (statusParam) {
            // Double check status
            if (MonitoringCacheMode.CACHE_WITH_TIMEOUT.equals(cacheMode)) {
                // A thread that waited on the lock while another thread refreshed now sees the
                // fresh update time and returns without running a second check.
                if (isUpdated(statusParam)) {
                    return statusParam;
                }
            }
            
            // Check
            MonitoringStatusParam newParam = checkMonitoringStatus(entity, cacheMode);
            // Update entity
            updateMonitoringStatus(entity, newParam);
            // Update parameters
            mergeMonitoringStatusParam(statusParam, newParam);
            // These are set after the merge because the merge copies the new result's type and
            // time, which a check may leave unset; isUpdated compares against this time.
            statusParam.setComponentType(getComponentType(entity));
            statusParam.setUpdateTime(new Date());
            // This returns the shared cached object, not the fresh result from the check.
            return statusParam;
        }
    }
    
    /**
     * Always forces a live check and a database write.
     */
    public final MonitoringStatusParam updateMonitoringStatus(Monitorable entity) {
        return updateMonitoringStatus(entity, MonitoringCacheMode.NO_CACHE);
    }
    
    /**
     * Fields are copied in place rather than replacing the map entry, so the lock object and
     * references returned earlier see the new values. Null fields in the new result overwrite old
     * ones.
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
     * Check whether the status is updated in a timeout
     * 
     * @param statusParam
     * @return
     */
    private boolean isUpdated(MonitoringStatusParam statusParam) {
        if (statusParam == null) {
            return false;
        }
        Date updateTime = statusParam.getUpdateTime();
        if (updateTime == null) {
            return false;
        }
        // Example: an update at 10:00:00.000 checked at 10:00:29.999 gives 29999 and counts as
        // fresh; at exactly 30000 it counts as stale.
        long interval = System.currentTimeMillis() - updateTime.getTime();
        if (interval >= STATUS_TIMEOUT) {
            return false;
        }
        return true;
    }
    
    /**
     * Update @param entity's status and merge to database.<br/>
     * Use new entity manager.
     * 
     * @param entity
     * @param status
     */
    private final void updateMonitoringStatus(Monitorable entity, MonitoringStatusParam status) {
        // The entity is re-read by id in the new manager, so the changes go to a managed copy and
        // the caller's object is left untouched.
        EntityManager em = emf.createEntityManager();
        entity = (Monitorable) em.find(entity.getClass(), entity.getId());
        // The code is stored as text; getMonitoringStatus parses it back with Integer.valueOf.
        entity.setMonitoringStatus(status.getStatusCode().toString());
        entity.setMonitoringTime(new Date());
        // Messages are stored as a JSON string; null messages leave the column null.
        entity.setMonitoringMessage(marshal(status.getMessages()));
        EntityTransaction txn = em.getTransaction();
        try {
            txn.begin();
            em.merge(entity);
            txn.commit();
        } catch (Exception e) {
            if (txn.isActive()) {
                txn.rollback();
            }
            // If an exception is thrown during updating, ignore it and continue to run.
        } finally {
            // The per-write entity manager is closed whether the commit succeeds or fails.
            em.close();
        }
    }
    
    public final <T extends Monitorable> List<MonitoringStatusParam> updateMonitoringStatusById(Class<T> entityClass, String id) {
        // A null mode becomes NO_CACHE inside updateMonitoringStatus.
        return updateMonitoringStatusById(entityClass, id, null);
    }
    
    /**
     * Entities are refreshed one after another in query order, giving one result per entity in the
     * same order.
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
    
    /**
     * Get monitoring status by id. 
     * 
     * @param entityClass
     * @param id
     * @return
     */
    public final <T extends Monitorable> List<MonitoringStatusParam> getMonitoringStatusById(Class<T> entityClass, String id) {
        // Reads only the persisted values: no live check, no cache lookup and no write.
        List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();
        List<T> entities = getEntity(entityClass, id);
        for (T entity : entities) {
            MonitoringStatusParam statusParam = getMonitoringStatus(entity);
            resultList.add(statusParam);
        }
        
        return resultList;
    }
    
    @SuppressWarnings("unchecked")
    protected final <T extends Monitorable> List<T> getEntity(Class<T> entityClass, String id) {
        List<T> resultList =  null;
        // A null or empty id selects every row, using the class's simple name as the JPQL entity
        // name. Otherwise the id must parse as an integer, or parseInt throws
        // NumberFormatException, and a missing row raises 500.
        if (StringUtils.isEmpty(id)) {
            resultList =  entityManager.createQuery("select t from " + entityClass.getSimpleName() + " t", 
                    entityClass).getResultList();
        } else {
            T entity = (T) entityManager.find(entityClass, Integer.parseInt(id));
            if (entity == null) {
                throw new ODataServiceException(500);
            }
            // The list is always mutable, even when it holds a single entity.
            resultList = new ArrayList<T>();
            resultList.add(entity);
        }
        
        return resultList;
    }
    
    /**
     * Build monitoring status from the values stored in @param entity.
     * 
     * @param entity
     * @return
     */
    private MonitoringStatusParam getMonitoringStatus(Monitorable entity) {
        return getMonitoringStatus(entity, null);
    }
    
    /**
     * Both shown callers pass null, so a new object is always built here.
     */
    private MonitoringStatusParam getMonitoringStatus(Monitorable entity, MonitoringStatusParam statusParam) {
        if (statusParam == null) {
            statusParam = new MonitoringStatusParam();
        }
        statusParam.setId(entity.getId());
        // A null stored status leaves both the code and the status name null.
        statusParam.setStatusCode(entity.getMonitoringStatus() == null ? null : Integer.valueOf(entity.getMonitoringStatus()));
        statusParam.setStatus(entity.getMonitoringStatus() == null ? null : MonitoringStatus.getStatus(Integer.valueOf(entity.getMonitoringStatus())));
        statusParam.setUpdateTime(entity.getMonitoringTime());
        // An empty column yields an empty list rather than null.
        statusParam.setMessages(unmarshal(entity.getMonitoringMessage()));
        statusParam.setComponentType(getComponentType(entity));
        return statusParam;
    }
    
    /* Gson */
    private String marshal(List<MonitoringMessage> messages) {
        if (messages == null) {
            return null;
        }
        return GsonUtil.toJson(messages);
    }
    
    private  List<MonitoringMessage> unmarshal(String messages) {
        List<MonitoringMessage> messageList = new ArrayList<MonitoringMessage>();
        if (messages == null) {
            return messageList;
        }
        // An anonymous TypeToken subclass captures the generic list type that Gson needs to build
        // MonitoringMessage elements.
        Type type = new TypeToken<List<MonitoringMessage>>() {
        } .getType();
        messageList = GsonUtil.fromJson(messages, type);
        return messageList;
    }
    
    /**
     * The index is used as the enum ordinal; null means NO_CACHE, and an index outside the
     * constants throws ArrayIndexOutOfBoundsException.
     */
    public final MonitoringCacheMode getCacheMode(Integer index) {
        if (index == null) {
            return MonitoringCacheMode.NO_CACHE;
        } else {
            return MonitoringCacheMode.values()[index];
        }
    }
    
    /**
     * The class is non-static, so each key belongs to one monitor; keys from different monitors
     * never match, even for the same id and class.
     */
    private class MonitorCacheKey {
        Integer id;
        String  className;
        
        public MonitorCacheKey(Integer id, String className) {
            this.id = id;
            this.className = className;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The outer monitor's hash is included so that hashCode stays consistent with equals,
            // which compares the outer instances.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + (className == null ? 0 : className.hashCode());
            result = prime * result + (id == null ? 0 : id.hashCode());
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
