/*
 * Base for factories that build an ExecutorTask from a property map and user id;
 * ExecutorTaskProviderFactory creates subclasses reflectively, so each needs an accessible
 * no-argument constructor.
 */
package com.sap.businessone.sld.taskframework.core;

import com.sap.businessone.odata4j.enhance.JPASession;

import java.util.Map;

import javax.persistence.EntityManager;

public abstract class ExecutorTaskProvider {
	
	private String taskName;

	public String getTaskName() {
		return taskName;
	}
	
    public EntityManager getEntityManager() {
    	return JPASession.currentEntityManager();
    }	
    
	public abstract ExecutorTask newExecutorTask(Map<String, String> taskProperties, Integer userId);
	

}
