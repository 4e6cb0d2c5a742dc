/*
 * Agent operation that loads its Task entity by the task id and stamps the start time. It then
 * logs the task type; it does nothing else.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.sld.model.Task;

import java.util.Date;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GenericAgentOperation extends GenericCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(GenericAgentOperation.class);

    private EntityManager em;

    private Task task;

    @Override
    public void execute() {
        em = getTaskEntityManager();
        task = em.find(Task.class, getTaskId());
        task.setStartTime(new Date());
        LOGGER.info("Executing operation for [" + task.getTaskType() + "]");
    }
}
