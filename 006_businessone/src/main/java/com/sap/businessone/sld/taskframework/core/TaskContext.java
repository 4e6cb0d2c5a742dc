/*
 * Collects a named list of task factory calls and later turns them into one composite executor
 * task. Each AddTask records a class, a method name or the default "create", and arguments;
 * buildExecutorTask creates a context Task entity for the name and user, then invokes each
 * recorded method reflectively in insertion order and adds each returned ExecutorTask to a
 * CompositeExecutorTask keyed by that entity's id.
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
	/**
	 * Insertion order is the order the child executor tasks are added to the composite.
	 */
	private List<FuncObj> tasks = new ArrayList<FuncObj>();
	private Integer userId;
	private static final String DEFAULT_FUNCTION_NAME = "create";

	class FuncObj {
		public Class<?> clazz = null;
		public String name;
		public Object[] params;

		FuncObj(String name, Object[] params) {
			this.name = name;
			this.params = params;
		}

		FuncObj(Class<?> clazz, String name, Object[] params) {
			this.clazz = clazz;
			this.name = name;
			this.params = params;
		}
	}

	public TaskContext(String name, Integer userId) {
		this.taskContextName = name;
		// A random UUID, independent of the database id of the Task entity created when the tasks
		// are built.
		this.taskContextId = UUID.randomUUID().toString();
		this.userId = userId;
	}

	public void AddTask(Class<?> clazz, String methodName,
			Object[] taskParameters) {
		tasks.add(new FuncObj(clazz, methodName, taskParameters));
	}

	public void AddTask(Class<?> clazz, Object[] taskParameters) {
		tasks.add(new FuncObj(clazz, null, taskParameters));
	}

	public String getName() {
		return taskContextName;
	}

	public ExecutorTask buildExecutorTask() throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		EntityManager em = JPASession.currentEntityManager();
		Task contextTask = new TaskEntityBuilder(em, taskContextName, userId)
				.build();

		CompositeExecutorTask rootExecutorTask = new CompositeExecutorTask(
				contextTask.getId());
		for (FuncObj funcObj : tasks) {
			Method method = getMethod(funcObj.clazz,
					funcObj.name != null ? funcObj.name : DEFAULT_FUNCTION_NAME);
			// The class object is passed as the receiver, which reflection ignores for static
			// methods; a return value that is not an ExecutorTask fails the cast.
			ExecutorTask executorTask = (ExecutorTask) method.invoke(
					funcObj.clazz, funcObj.params);
			rootExecutorTask.addExecutorTask(executorTask);
		}
		return rootExecutorTask;
	}

	public String getTaskContextId() {
		return taskContextId;
	}

	/**
	 * Matches only methods declared on the class itself, case-insensitively, and returns the first
	 * match or null; with overloads, the choice depends on getDeclaredMethods order, which is
	 * unspecified.
	 */
	private Method getMethod(Class<?> clazz, String methodName) {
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
