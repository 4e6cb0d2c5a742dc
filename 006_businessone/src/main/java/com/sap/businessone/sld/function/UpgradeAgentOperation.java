/*
 * Loads its task from the task entity manager and stamps the start time; the execute method does
 * no other work.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.sld.model.Task;

import java.util.Date;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeAgentOperation extends GenericCommand{
    private final Logger logger = LoggerFactory.getLogger(UpgradeAgentOperation.class);

    private EntityManager em;

    private Task task;

    @Override
    public void execute() {
        em = getTaskEntityManager();
        logger.info("Execute Upgrade agent operation");
        task = em.find(Task.class, getTaskId());
        task.setStartTime(new Date());
    }
}
