/*
 * Collects class and method pairs and turns them into a tree of executor tasks under one root.
 * buildExecutorTask creates a root Task entity through TaskEntityBuilder, wraps it in a
 * CompositeExecutorTask, then for each recorded entry, in insertion order, calls the named method
 * reflectively and attaches the ExecutorTask it returns as a child.
 */
package com.sap.businessone.sld.taskframework.core;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.util.TaskEntityBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;

public class TaskContext {
	private String taskContextId;
	private String taskContextName;
	private List<FuncObj> tasks = new ArrayList<FuncObj>();
	private Integer userId;
	private final static String DEFAULT_FUNCTION_NAME = "create";
	class FuncObj{
		public Class<?> clazz;
		public String name;
		public Object[] params;
		FuncObj(String name, Object[] params){
			clazz = null;
			this.name = name;
			this.params = params;
		}
		FuncObj(Class<?> clazz, String name, Object[] params){
			this.clazz = clazz;
			this.name = name;
			this.params = params;
		}
	}
	public TaskContext(String name, Integer userId){
		this.taskContextName = name;
		// Random UUID, so each context gets its own id whatever its name.
		this.taskContextId = UUID.randomUUID().toString();
		this.userId = userId;		
	}

    public void AddTask(Class<?> clazz, String methodName, Object[] taskParameters){
    	tasks.add(new FuncObj(clazz, methodName, taskParameters));
    }    
    
    public void AddTask(Class<?> clazz, Object[] taskParameters){
    	tasks.add(new FuncObj(clazz, null, taskParameters));
    }
    
    public String getName(){
    	return taskContextName;
    }
    	
    public ExecutorTask buildExecutorTask() throws IllegalArgumentException, 
													IllegalAccessException, 
													InvocationTargetException{
    	EntityManager em = JPASession.currentEntityManager();
    	
    	Task contextTask = new TaskEntityBuilder(em, taskContextName, userId).build();
    	CompositeExecutorTask rootExecutorTask = new CompositeExecutorTask(contextTask.getId());

     	for(FuncObj funcObj : tasks){
     		Method method = getMethod(funcObj.clazz, funcObj.name != null? funcObj.name : DEFAULT_FUNCTION_NAME);
			// The Class object is passed as the receiver, which reflection ignores only for static
			// methods, so in practice each target must be static and return an ExecutorTask;
			// params are passed as the arguments.
			ExecutorTask executorTask = (ExecutorTask) method.invoke(funcObj.clazz, funcObj.params);
			rootExecutorTask.addExecutorTask(executorTask);
     	}
     	return rootExecutorTask;
    }
    
    public String getTaskContextId(){
    	return taskContextId;
    }
    
    /**
     * Matches names case-insensitively and takes the first declared match, so with overloads the
     * chosen one depends on getDeclaredMethods order, which Java leaves unspecified; returns null
     * when nothing matches.
     */
    private Method getMethod(Class<?> clazz, String methodName){
		Method method = null;

		for (Method m : clazz.getDeclaredMethods()) {
			if (m.getName().equalsIgnoreCase(methodName)) {
				method = m;
				break;
			}
		}	    	  	
    	return method;
    }
    
}
