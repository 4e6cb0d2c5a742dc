/*
 * A GenericCommand that starts a component detection task. execute takes the task and business
 * entity managers from the base class, loads the Task named by getTaskId, sets its start time, and
 * adds an empty LogicalMachine property to it.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.util.TaskUtil;

import java.util.Date;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentDetectionOperation extends GenericCommand {

    private final Logger logger = LoggerFactory
            .getLogger(ComponentDetectionOperation.class);

    private EntityManager em;
    private EntityManager boem;
    private Task task;
    private LogicalMachine hostname;
    private String osType;
    private String jsonCommand;

    @Override
    public void execute() {
        em = getTaskEntityManager();
        boem = getBOEntityManager();
        logger.info("Execute BootstrapOperation");
        // getTaskId must name an existing Task, since find gives null otherwise and the next line
        // dereferences the result.
        task = em.find(Task.class, getTaskId());
        task.setStartTime(new Date());
        // The property is keyed by the task's id as an int and starts with an empty value.
        TaskUtil.addTaskProperty(task.getId().intValue(), "LogicalMachine", "");

    }
}
