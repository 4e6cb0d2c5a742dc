/*
 * Purges old SAML2 rows: each registered task names an entity and a time attribute, and run
 * deletes rows whose attribute is older than now minus the task's interval. Tasks run in the order
 * they were added, each in its own transaction, so a failing task is rolled back and logged
 * without stopping the others. The task list is a plain ArrayList, so all tasks should be added
 * before run starts on another thread.
 */
package com.sap.businessone.sld.saml2.idp.impl;

import com.sap.businessone.odata4j.enhance.JPASession;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2EntityCleanupHandler implements Runnable{ 
    private static Logger logger = LoggerFactory.getLogger(SAML2EntityCleanupHandler.class);
    
    private List<SAML2EntityClearupTask> cleanupTasks = new ArrayList<>();
    
    /**
     * Entity and attribute names are concatenated into the JPQL text, so they must be valid JPQL
     * identifiers; only the cutoff is a bound parameter. For example, TrustedSPEntity with the
     * default attribute gives "delete from TrustedSPEntity d where d.creationTime  <
     * :timeParameter".
     */
    private String buildupJPQL(SAML2EntityClearupTask task) {
        return "delete from " +  task.getEntityName() + " d where d." + task.getTimeAttributeName() + "  < :timeParameter";
    }
    
    public void addCleanupTask(SAML2EntityClearupTask task) {
        this.cleanupTasks.add(task);
    }
    
    @Override
    public void run() {
        for (SAML2EntityClearupTask task: cleanupTasks) {
            String jpql = null;
            try {
                jpql = buildupJPQL(task);
                
                if (logger.isDebugEnabled()) {
                    logger.debug("Starts cleaning up SAML2 SSO data for entity: " 
                                + task.getEntityName() 
                                + " by JPQL: " + jpql 
                                + " with parameter: " + task.getMaxIntervalInMilliseconds());
                }
                
                JPASession.beginTransaction();
                JPASession.currentEntityManager()
                          .createQuery(jpql, task.getEntityClass())
                          .setParameter("timeParameter", System.currentTimeMillis() - task.getMaxIntervalInMilliseconds())
                          .executeUpdate();
                JPASession.commitTransaction();
                
                if (logger.isDebugEnabled()) {
                    logger.debug("End of cleaning up SAML2 SSO data");
                }
            } catch (Exception e) {
                logger.error("Error on performing cleanup: " + jpql, e);
                // The rollback can itself throw, for instance when begin failed and no transaction
                // is active. It is caught so the loop moves on to the next task.
                try {
                    JPASession.rollbackTransaction();
                } catch (RuntimeException re) {
                    logger.error("Error on rolling back cleanup: " + jpql, re);
                }
            }
        }
    }
}
