/*
 * Assembles a new Task entity and its TaskProperty rows and writes them through an EntityManager
 * supplied by the caller. The chained setters change fields on the task that is already persisted.
 * Each property call persists a new TaskProperty and links it both to and from the task. One
 * builder holds one task throughout and ends with build(), which also records the request context
 * and passes the task to authorization.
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

/**
 * Creates a Task and its properties through one EntityManager. The constructors already persist
 * the task with a fresh ID and default values. build() then merges it, adds request context
 * properties, authorizes it and commits, when it began the transaction itself.
 */
public class TaskEntityBuilder {
	
	/**
	 * The task under construction; em manages it from the constructor on, so setter calls are
	 * written at the next flush or commit.
	 */
	private Task task = null;

	private EntityManager em = null;

	/**
	 * Each builder creates its own authorization service, which is used only in build().
	 */
	private AuthorizationServiceImpl auth = new AuthorizationServiceImpl();
	
	/**
	 * The creator is looked up by userId in the same EntityManager; a user that does not exist
	 * leaves createdBy null.
	 */
	public TaskEntityBuilder(EntityManager em, String taskType, Integer userId){
		this.em = em;
		
		task = new Task();
		task.setId(IdGenerator.getIdGenerator().getNextId(Task.class));
        task.setTaskType(taskType);
        task.setCreatedBy(em.find(User.class, userId));
        setDefaultValues(task);
        // The task is persisted before any property is added, because every property row refers to
        // it.
        em.persist(task);
	}
	
	/**
	 * Does the same as the other constructor, then adds one property for each map entry; an empty
	 * map adds none.
	 */
	public TaskEntityBuilder(EntityManager em, String taskType,
			Map<String, String> taskProperties, Integer userId) {

		this.em = em;

		task = new Task();
		task.setId(IdGenerator.getIdGenerator().getNextId(Task.class));
        task.setTaskType(taskType);
        task.setCreatedBy(em.find(User.class, userId));
        setDefaultValues(task);
        em.persist(task);
        buildTaskProperties(task, taskProperties);
	}
	
	public TaskEntityBuilder description(String desc){
		task.setDescription(desc);
		return this;
	}
	
	public TaskEntityBuilder resultDescription(String resultDesc){
		task.setResultDescription(resultDesc);
		return this;
	}
	
	/**
	 * Stored as a TaskOperationName property rather than as a field of the task.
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
	
	public TaskEntityBuilder taskProperties(Hashtable<String,String> taskProperties){
		buildTaskProperties(task, taskProperties);
		return this;
	}
	
	/**
	 * Every call adds a new row, so calling it twice with the same key leaves two properties with
	 * that name.
	 */
	public TaskEntityBuilder taskProperty(String key, String value){
		AddTaskProperty(task, key, value);
		return this;
	}
	
	public TaskEntityBuilder unmanagedTransaction(){
		return taskProperty("UnmanagedTransaction", "");
	}
	
	public TaskEntityBuilder concurrency(){
		return taskProperty("Concurrency", "");
	}
	
	/**
	 * Begins a transaction only when none is active, and commits only the transaction it began; a
	 * transaction the caller had already opened stays open for the caller.
	 */
	public Task build(){
		boolean begun = !em.getTransaction().isActive();
		if(begun)
			em.getTransaction().begin();
		// Merge and flush send the task and its pending property inserts to the database before
		// the context properties are added and authorization runs.
		em.merge(task);
		em.flush();
		storeContextData();
		auth.authorize(task);
		if(begun)
			em.getTransaction().commit();
		return task;
	}
	
	private void setTaskOperationName(Task task, String packageName) {
		AddTaskProperty(task, "TaskOperationName", packageName);
	}
	
	private void buildTaskProperties(Task task, Map<String, String> taskProperties) {
		for (String key : taskProperties.keySet()) {
			AddTaskProperty(task, key, taskProperties.get(key));
		}
	}
	
	/**
	 * Each property gets its own generated ID, is persisted, and is added to the task's list;
	 * setDefaultValues must have created that list first, or the add fails.
	 */
	private void AddTaskProperty(Task task, String key, String val) {
		TaskProperty taskProperty = new TaskProperty();
		taskProperty.setId(IdGenerator.getIdGenerator().getNextId(TaskProperty.class));
		taskProperty.setName(key);
		taskProperty.setValue(val);
		taskProperty.setTask(task);
		em.persist(taskProperty);
		task.getTaskProperties().add(taskProperty);
	}

	/**
	 * Defaults every new task starts with; setter calls made later override them. Each task gets a
	 * fresh random UUID as its token.
	 */
	private void setDefaultValues(Task task) {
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
	 * Adds the request URI, ID and type as three properties only when the current web context has
	 * a non-blank path; with no UriInfo, as outside an HTTP request, nothing is added.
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
