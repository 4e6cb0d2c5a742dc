/*
 * Creates and persists a Task and its properties through a fluent builder. Either constructor
 * assigns a new id, type and creator, applies defaults and persists the task at once, so every
 * later builder call changes an entity the EntityManager already manages. Each added property is
 * persisted on its own and linked to the task. build() merges and flushes the task, records the
 * current web request as properties when a path is present, then passes the task to the
 * authorization service.
 */
package com.sap.businessone.sld.taskframework.util;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.model.User;
import com.sap.odataframework.web.http.UriInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;

public class TaskEntityBuilder {
	private Task task;
	private EntityManager em;
	private AuthorizationServiceImpl auth = new AuthorizationServiceImpl();

	/**
	 * The creator is looked up by id; em.find returns null for an unknown id, which leaves the
	 * task without a creator.
	 */
	public TaskEntityBuilder(EntityManager em, String taskType, Integer userId) {
		this.em = em;
		this.task = new Task();
		task.setId(IdGenerator.getIdGenerator().getNextId(Task.class));
		task.setTaskType(taskType);
		task.setCreatedBy((User)em.find(User.class, userId));
		setDefaultValues(task);
		em.persist(task);
	}
	
	/**
	 * Same as the first constructor, then adds one TaskProperty per map entry; a null map throws
	 * NullPointerException when its keys are read.
	 */
	public TaskEntityBuilder(EntityManager em, String taskType, Map<String, String> taskProperties, Integer userId) {
		this.em = em;
		this.task = new Task();
		task.setId(IdGenerator.getIdGenerator().getNextId(Task.class));
		task.setTaskType(taskType);
		task.setCreatedBy((User)em.find(User.class, userId));
		setDefaultValues(task);
		em.persist(task);
		buildTaskProperties(task, taskProperties);
	}
	
	public TaskEntityBuilder description(String desc){
		task.setDescription(desc);
		return this;
	}

	/**
	 * Stored as a TaskProperty named TaskOperationName, not as a field of the task.
	 */
	public TaskEntityBuilder taskOperationName(String opName){
		setTaskOperationName(task, opName);
		return this;
	}
	
	public TaskEntityBuilder resourceType(String resType){
		task.setResourceType(resType);
		return this;
	}
	
	public TaskEntityBuilder resourceID(Integer resourceID){
		task.setResourceID(resourceID);
		return this;
	}
	
	public TaskEntityBuilder executeType(String executeType){
		task.setExecuteType(executeType);
		return this;
	}
	
	public TaskEntityBuilder failMode(String failMode){
		task.setFailMode(failMode);
		return this;
	}
	
	public TaskEntityBuilder remote(boolean remote){
		task.setRemote(remote);
		return this;
	}
	
	public TaskEntityBuilder status(String status){
		task.setStatus(status);
		return this;
	}
	
	public TaskEntityBuilder startTime(Date startTime){
		task.setStartTime(startTime);
		return this;
	}
	
	public TaskEntityBuilder endTime(Date endTime){
		task.setEndTime(endTime);
		return this;
	}
	
	public TaskEntityBuilder progressPercentage(Integer progressPercentage){
		task.setProgressPercentage(progressPercentage);
		return this;
	}
	
	public TaskEntityBuilder taskProperties(Hashtable<String, String> taskProperties){
		buildTaskProperties(task, taskProperties);
		return this;
	}
	
	/**
	 * Nothing checks for an existing key, so calling this twice with the same key adds two
	 * property rows.
	 */
	public TaskEntityBuilder taskProperty(String key, String value){
		AddTaskProperty(task, key, value);
		return this;
	}
	
	/**
	 * Adds a flag-style property whose value is empty; concurrency() below works the same way.
	 */
	public TaskEntityBuilder unmanagedTransaction() {
		return taskProperty("UnmanagedTransaction", "");
	}
	
	public TaskEntityBuilder concurrency() {
		return taskProperty("Concurrency", "");
	}
	
	/**
	 * Merge and flush write the changes made through the fluent setters. The request properties
	 * that storeContextData adds afterwards are persisted but reach the database only on a later
	 * flush or commit.
	 */
	public Task build(){
		em.merge(task);
		em.flush();
		storeContextData();
		auth.authorize(task);
		return task;
	}
	
	private void setTaskOperationName(Task task, String packageName){
		AddTaskProperty(task, "TaskOperationName", packageName);
	}
	
	private void buildTaskProperties(Task task, Map<String, String> taskProperties){
		for(String key : taskProperties.keySet()){
			AddTaskProperty(task, key, taskProperties.get(key));
		}
	}
	
	/**
	 * Each property takes its own id from the generator, is persisted at once and is appended to
	 * the list that setDefaultValues created.
	 */
	private void AddTaskProperty(Task task, String key, String val){
		TaskProperty taskProperty = new TaskProperty();
		taskProperty.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
		taskProperty.setName(key);
		taskProperty.setValue(val);
		taskProperty.setTask(task);
		em.persist(taskProperty);
		task.getTaskProperties().add(taskProperty);
	}
	
	/**
	 * Runs before persist, so later fluent setters override these values; the empty property list
	 * must exist before AddTaskProperty appends to it.
	 */
	private void setDefaultValues(Task task){
		task.setTaskProperties(new ArrayList<TaskProperty>());
		task.setArchived(false);
		task.setProgressPercentage(0);
		task.setQueueID(0);
		task.setDependentTaskID(0);
		task.setToken(UUID.randomUUID().toString());
		task.setFailMode("FailAll");
		task.setStatus("Pending");
		task.setRemote(false);
	}
	
	/**
	 * Does nothing outside a web request or when the request path is blank; otherwise it stores
	 * the path, request id and request type as three properties.
	 */
	private void storeContextData() {
		UriInfo uriInfo = WebContext.getUriInfo();
		if (uriInfo != null && StringUtils.isNotBlank(uriInfo.getPath())) {
			AddTaskProperty(task, "ServiceRequestURI", uriInfo.getPath());
			AddTaskProperty(task, "ServiceRequestID", WebContext.getRequestID());
			AddTaskProperty(task, "ServiceRequestType", WebContext.getRequestType());
		}
	}
}
