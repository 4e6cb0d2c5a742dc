/*
 * Holds one cleanup job for SAML2EntityCleanupHandler: the entity name placed in the JPQL text,
 * the class passed to createQuery, the time attribute compared against the cutoff, and the maximum
 * age in milliseconds.
 */
package com.sap.businessone.sld.saml2.idp.impl;

import java.util.concurrent.TimeUnit;

public class SAML2EntityClearupTask {
    private String entityName;
    private Class<?> entityClass;
    /**
     * The default matches the creationTime values set on entities in IdpConfigServiceDBImpl.
     */
    private String timeAttributeName = "creationTime";
    /**
     * Stays zero until setMaxInterval is called, in which case the cutoff is now and every row
     * with an earlier time is deleted.
     */
    private int maxIntervalInMilliseconds;
    
    public String getTimeAttributeName() {
        return timeAttributeName;
    }

    public String getEntityName() {
        return entityName;
    }
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
    public Class<?> getEntityClass() {
        return entityClass;
    }
    public void setEntityClass(Class<?> entityClass) {
        this.entityClass = entityClass;
    }
    public int getMaxIntervalInMilliseconds() {
        return maxIntervalInMilliseconds;
    }
    /**
     * Converts the interval to milliseconds, treating a null unit as milliseconds; microseconds
     * and nanoseconds throw. For example, 30 MINUTES gives 1,800,000. The int product is exact
     * only up to 2,147,483,647, which allows at most 24 DAYS (2,073,600,000) or 596 HOURS.
     */
    public void setMaxInterval(int interval, TimeUnit timeUnit) {
        if (timeUnit == null || timeUnit == TimeUnit.MILLISECONDS) {
            this.maxIntervalInMilliseconds = interval;
        } else if (timeUnit == TimeUnit.SECONDS) {
            this.maxIntervalInMilliseconds = interval * 1000;
        } else if (timeUnit == TimeUnit.MINUTES) {
            this.maxIntervalInMilliseconds = interval * 60 * 1000;
        } else if (timeUnit == TimeUnit.HOURS) {
            this.maxIntervalInMilliseconds = interval * 60 * 60 * 1000;
        } else if (timeUnit == TimeUnit.DAYS) {
            this.maxIntervalInMilliseconds = interval * 24 * 60 * 60 * 1000;
        } else {
            throw new IllegalArgumentException("Unsupported time unit: " + timeUnit);
        }
    }
    public void setTimeAttributeName(String timeAttributeName) {
        this.timeAttributeName = timeAttributeName;
    }
}
