package com.sap.businessone.model.renew.instance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is used to provide company level lock.
 * Model deploying should be serialized on the basis of company.
 */
public class CompanyLockProvider {

    private static Map<String, Lock> locks;
    private static CompanyLockProvider lockProvider;
    
    // inner initialization
    static {
        lockProvider = new CompanyLockProvider();
    }
    
    private CompanyLockProvider() {
        locks = new ConcurrentHashMap<String, Lock>();
    }
    
    public static CompanyLockProvider getInstance() {
        return lockProvider;
    }
    
    /**
     * Get a lock related to specific company.
     * @param companyName Company name
     * @return Company lock
     */
    synchronized public Lock getCompanyLock(String companyName) {
            // synchronized makes the get-then-put atomic, so all callers with one name share a
            // single lock. Names are matched exactly, entries are never removed, and a null name
            // fails in ConcurrentHashMap.
            Lock companyLock = locks.get(companyName);
            if (companyLock == null) {
                companyLock = new ReentrantLock();
                locks.put(companyName, companyLock);
            }
            return companyLock;
    }
}
