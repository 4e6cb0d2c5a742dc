/*
 * Implements the generic DAO over JPA. Each persist, merge, delete and find is wrapped with checks
 * driven by the entity's EntityTypeInfo and with change-log and authorization hooks. Incoming
 * EntityProxy wrappers are unwrapped to the real entity first. Type info comes from the
 * ConfigHandler's OData services; entities without it skip validation but are still change-logged.
 * Persist runs duplicate-ID and property checks before writing, merge runs property checks that
 * leave the entity's own row out of uniqueness tests, and the two monitoring methods poll with
 * doubling waits until a condition holds or the timeout is spent.
 */
package com.sap.odataframework.dao;

import com.sap.businessone.odata4j.config.ConfigHandler;
import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.PropInfo;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.changelog.IChangeLogPersistence;
import com.sap.businessone.odata4j.jpa.EntityManagerProxy;
import com.sap.businessone.odata4j.jpa.EntityProxy;
import com.sap.businessone.odata4j.jpa.EntityStateManager;
import com.sap.odataframework.ac.auth.AuthorizationService;
import com.sap.sbo.common.exception.BusinessException;
import com.sap.sbo.common.exception.SystemException;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.commons.beanutils.PropertyUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository("defaultDAO")
public class GenericDAOImpl<T> implements GenericDAO<T> {

    private static final Logger logger = LoggerFactory.getLogger(GenericDAOImpl.class);

    /**
     * Container-injected persistence context; it may be null, in which case getEntityManager falls
     * back to the session's current manager.
     */
    @PersistenceContext
    protected EntityManager em;

    public ConfigHandler getConfigHandler() {
        return configHandler;
    }

    @Autowired
    private ConfigHandler configHandler;

    @Autowired
    @Qualifier("authorizationService")
    private AuthorizationService authorizationService;
    
    /**
     * The DAO operations get their manager here, preferring the injected one.
     */
    protected EntityManager getEntityManager() {
    	if(em == null) {
    		return JPASession.currentEntityManager();
    	}
    	return em;
    }

    public void persist(T t) {
    	if(t instanceof EntityProxy) {
    		t = (T)((EntityProxy) t).getEntity();
    	}
    	this.prePersist(t);
        logger.debug("Persisting instance of {} ", t.getClass().getSimpleName());
        getEntityManager().persist(t);
        // Flushing makes the insert execute now, so database errors surface before the change log
        // and authorization steps run.
        getEntityManager().flush();
        if (isEnableChangeLog(t) && getChangeLogPersistence() != null) {
            getChangeLogPersistence().onPersist(t);
        }
        this.authorizationService.getOdataAuthorizationService().authorize(t);
    }

    public void refresh(T t) {
        logger.debug("refreshing instance of {}", t.getClass().getSimpleName());
        if(t instanceof EntityProxy) {
    		t = (T)((EntityProxy) t).getEntity();
    	}
        getEntityManager().refresh(t);
    }

    public void delete(T t) {
        logger.debug("deleting instance of {}", t.getClass().getSimpleName());
        if(t instanceof EntityProxy) {
    		t = (T)((EntityProxy) t).getEntity();
    	}
        getEntityManager().remove(t);
        if (isEnableChangeLog(t) && getChangeLogPersistence() != null) {
            getChangeLogPersistence().onDelete(t);
        }
        this.authorizationService.getOdataAuthorizationService().unauthorizeAllForEntity(t);
    }

    @SuppressWarnings("unchecked")
    public T merge(T t) {
    	if(t instanceof EntityProxy) {
    		t = (T)((EntityProxy) t).getEntity();
    	}
        // Property checks run on the unwrapped entity with its current ID, so a unique value
        // already held by this same row does not count as a duplicate.
        preMerge(t);
        logger.debug("merging instance of {}", t.getClass().getSimpleName());
        getEntityManager().merge(t);
        if (isEnableChangeLog(t) && getChangeLogPersistence() != null) {
            getChangeLogPersistence().onMerge(t);
        }
        return t;
    }

    public T find(Class<T> entityClass, Object id) {
        // A null id is rejected before touching the entity manager; a missing row returns null and
        // triggers no read log.
        if (id == null) {
            throw new IllegalArgumentException("Id cannot be null or empty");
        }
        T inst = getEntityManager().find(entityClass, id);
        if (inst != null && isEnableReadLog(inst) && getChangeLogPersistence() != null) {
            getChangeLogPersistence().onRead(inst);
        }
        return inst;
    }

    private boolean isEnableChangeLog(T t) {
        final EntityTypeInfo entityTypeInfo = getEntityTypeInfo(t);
        if (entityTypeInfo == null) {
            // default log all
            return true;
        }
        return entityTypeInfo.isEnableChangeLog();
    }

    private boolean isEnableReadLog(T t) {
        final EntityTypeInfo entityTypeInfo = getEntityTypeInfo(t);
        if (entityTypeInfo == null) {
            // default log all
            return true;
        }
        return entityTypeInfo.isEnableReadLog();
    }

    protected final IChangeLogPersistence getChangeLogPersistence() {
        return JPASession.getChangeLogPersistence();
    }

    /**
     * Returns the type info from the first OData service that knows the object's runtime class, or
     * null if none does; the checks and log flags all depend on this lookup.
     */
    private EntityTypeInfo getEntityTypeInfo(T o) {
        for (final ODataService oDataService : this.configHandler.getODataServices()) {
            final EntityTypeInfo eti = oDataService.getEntityTypeInfoByClass(o.getClass());
            if (eti != null) {
                return eti;
            }
        }
        return null;
    }

    @Override
    public void preMerge(T o) {
        checkProp(o, getId(o));
    }

    /**
     * Reads the property named as the ID in the type info through bean getters. Reflection
     * failures become SystemException P132S101, and a type without info yields null, which makes
     * checkProp test uniqueness against all rows.
     */
    private Object getId(T o) {
        try {
            final EntityTypeInfo entityTypeInfo = getEntityTypeInfo(o);
            if (entityTypeInfo == null) {
                return null;
            }
            return PropertyUtils.getProperty(o, entityTypeInfo.getIdName());
        }
        catch (IllegalAccessException e) {
            throw new SystemException("P132S101", e);
        }
        catch (InvocationTargetException e) {
            throw new SystemException("P132S101", e);
        }
        catch (NoSuchMethodException e) {
            throw new SystemException("P132S101", e);
        }
    }

    /**
     * Runs before persist: first a lookup by ID to reject an entity whose key already exists, then
     * the per-property checks with no ID exclusion. Types without info, and entity managers that
     * carry an active EntityStateManager, skip every check.
     */
    private void prePersist(T o) {
        try {
            final EntityTypeInfo entityTypeInfo = getEntityTypeInfo(o);
            if (entityTypeInfo == null) {
                return;
            }
            final EntityManager em = getEntityManager();
			if (EntityManagerProxy.class.isAssignableFrom(em.getClass())) {
				EntityManagerProxy proxy = (EntityManagerProxy) getEntityManager();
				EntityStateManager esm = proxy.getEntityStateManager();
				if (esm != null) {
					// no duplicate or property checks while an entity state manager is active
					return;
				}
			}
            final Object value = PropertyUtils.getProperty(o, entityTypeInfo.getIdName());
            if (value != null) {
                // Only a non-null ID is looked up; if find resolves it, the key is already taken.
                final Object entity = em.find(o.getClass(), value);
                if (entity != null) {
                    final PropInfo propInfo = entityTypeInfo.findProperty(entityTypeInfo.getIdName());
                    logger.error("ID<" + value + "> has existed in " + entityTypeInfo.getName());
                    throw new BusinessException("P132B304", new Object[]{"Has Existed.", propInfo.getServiceName(),
                        entityTypeInfo.getName()});
                }
            }
        }
        catch (Exception e) {
            // This catch also receives the duplicate-ID BusinessException thrown above, so callers
            // see it as SystemException P132S101 with that exception as cause.
            throw new SystemException("P132S101", e);
        }
        checkProp(o, null);
    }

    /**
     * Validates each configured property except the ID: non-nullable values must be non-null
     * (P132S303), strings must not be longer than maxLength (P132S305), and unique values must not
     * already appear in another row (P132B304). With maxLength 10, an 11-character string fails
     * and a 10-character one passes.
     */
    private void checkProp(T o, Object id) {
        final EntityTypeInfo entityTypeInfo = getEntityTypeInfo(o);
        if (entityTypeInfo == null) {
            return;
        }

        for (final PropInfo propInfo : entityTypeInfo.getProperties()) {
            if (propInfo.getName().equals(entityTypeInfo.getIdName())) {
                continue;
            }
            try {
                final Object value = PropertyUtils.getProperty(o, propInfo.getName());
                if (value == null && !propInfo.isNullable()) {
                    logger.error(propInfo.getName() + " is not nullable in " + entityTypeInfo.getName());
                    throw new SystemException("P132S303", new Object[]{"Value required.", propInfo.getServiceName()});
                }
                if (value instanceof String && ((String) value).length() > propInfo.getMaxLength()) {
                    logger.error(propInfo.getName() + " exceeds max length in " + entityTypeInfo.getName());
                    throw new SystemException("P132S305", new Object[]{"Exceed Max Length.", propInfo.getServiceName(),
                        Integer.valueOf(propInfo.getMaxLength())});
                }
                if (propInfo.isUnique()) {
                    if (hasExist(o, propInfo, value, id)) {
                        logger.error("ID<" + value + "> has existed in " + entityTypeInfo.getName());
                        throw new BusinessException("P132B304", new Object[]{"Has Existed.", propInfo.getServiceName(),
                            entityTypeInfo.getName()});

                    }
                }
            }
            catch (Exception e) {
                // Any failure for a property, including the validation errors above, is rethrown
                // as SystemException P132S101 and stops the loop at that property.
                throw new SystemException("P132S101", e);
            }
        }
    }

    /**
     * Counts rows of the entity's simple class name whose property equals the value; a null value
     * is never a duplicate. For an entity named Item with property code and ID id, passing an id
     * builds select count(u) from Item u where u.code=:value and u.id<>:id, so the row being
     * merged is excluded.
     */
    private boolean hasExist(T o, PropInfo propInfo, Object value, Object id) {
        if (value == null) {
            return false;
        }
        final EntityTypeInfo entityTypeInfo = getEntityTypeInfo(o);
        final EntityManager em = JPASession.currentEntityManager();
        String jpql = null;
        if (id == null) {
            jpql =
                "select count(u) from " + entityTypeInfo.getTypeInfo().getType().getSimpleName() + " u where u." +
                    propInfo.getName() + "=:value";
        }
        else {
            jpql =
                "select count(u) from " + entityTypeInfo.getTypeInfo().getType().getSimpleName() + " u where u." +
                    propInfo.getName() + "=:value and u." + entityTypeInfo.getIdName() + "<>:id";
        }
        final Query query = em.createQuery(jpql);
        if (id != null) {
            query.setParameter("id", id);
        }
        query.setParameter("value", value);
        return ((Number) query.getSingleResult()).longValue() > 0;
    }
    
    /**
     * Polls one entity until the condition holds or the waited time reaches the timeout in
     * milliseconds, refreshing it from the datastore after each wait. Waits double from 1000 ms:
     * with timeout 5000 it waits 1000, 2000 and 4000, ending after about 7000 ms. It returns
     * silently on timeout and refuses to run inside an active transaction.
     */
    public void monitoring(final int timeout, final T o, MonitoringCondition<T> c) {
    	 if (JPASession.isTransactionActive()) {
             throw new IllegalStateException("Can't run this function while transaction is active");
         }
    	 int timeToWait = 1000;
    	 int total = 0;
    	 while (total < timeout) {
    		 if (c.isMet(o)) {
    			 return;
    		 }
    		 // Waiting on the entity's monitor lets another thread calling notify on the same
    		 // object cut the wait short; interrupts are swallowed and the loop continues.
    		 synchronized(o) {
    			 try {
    				 o.wait(timeToWait);
    			 }
    			 catch (InterruptedException e) {
    				 //NOP .
    			 }
    		 }
    		 getEntityManager().refresh(o);
    		 total += timeToWait;
    		 timeToWait *= 2;
    	 }
    }
    
    /**
     * Same doubling schedule as the single-entity version, but reruns the query before each
     * condition test instead of refreshing an entity.
     */
    public void monitoring(final int timeout, TypedQuery<T> q, MonitoringCondition<List<T>> c) {
       	 if (JPASession.isTransactionActive()) {
             throw new IllegalStateException("Can't run this function while transaction is active");
         }
       	 int timeToWait = 1000;
       	 int total = 0;

    	 while (total < timeout) {
    		 List<T> objects = q.getResultList();
    		 if (c.isMet(objects)) {
    			 return;
    		 }
    		 synchronized(objects) {
    			 try {
    				 objects.wait(timeToWait);
    			 }
    			 catch (InterruptedException e) {
    				 //NOP .
    			 }
    			 total += timeToWait;
    			 timeToWait *= 2;
    		 }
    	 }
    }
}
