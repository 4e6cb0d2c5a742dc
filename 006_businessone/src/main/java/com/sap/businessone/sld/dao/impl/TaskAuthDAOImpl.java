/*
 * Stores TaskAuthorization rows, each granting a permission type to a group for a task type.
 * persist and merge first query for another row with the same task type id, group id and
 * permission type; on a hit they post warning 13004 through the message service and skip the write
 * instead of throwing. deleteByGrp removes a group's rows in bulk, and isTaskAuthExist reports
 * whether a given triple is present.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.message.MessageCategory;
import com.sap.businessone.sld.message.MessageService;
import com.sap.businessone.sld.message.PermissionType;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.TaskAuthorization;
import com.sap.businessone.sld.model.TaskType;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import javax.persistence.TypedQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository("TaskAuthDAO")
public class TaskAuthDAOImpl extends GenericDAOImpl<TaskAuthorization> {

	
	@Autowired
	private MessageService msgService;
	
	@Override
	public void persist(TaskAuthorization instance) {
		// A new instance is compared with all rows; a managed one excludes its own id so saving it
		// again unchanged is not seen as a duplicate.
		if (!em.contains(instance)) {
			TypedQuery<TaskAuthorization> taskAuthQuery = null;
	    	taskAuthQuery = em.createQuery("select s from TaskAuthorization s where s.taskType.id = :taskType and s.grp.id = :grp and s.permissionType = :permissionType", TaskAuthorization.class)
	    			.setParameter("taskType", instance.getTaskType().getId())
	    			.setParameter("grp", instance.getGrp().getId())
	    			.setParameter("permissionType", instance.getPermissionType());
	    	List<TaskAuthorization> list = taskAuthQuery.getResultList();
	    	if(list!=null&&list.size()>0){
	    		msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(13004).getLocalizedMessage());
	    		// Returns quietly to the caller; the warning message is the only sign that nothing
	    		// was stored.
	    		return;
	    	}
		}else{
			TypedQuery<TaskAuthorization> taskAuthQuery = null;
	    	taskAuthQuery = em.createQuery("select s from TaskAuthorization s where s.taskType.id = :taskType and s.grp.id = :grp and s.permissionType = :permissionType and s.id <> :taid", TaskAuthorization.class)
	    			.setParameter("taskType", instance.getTaskType().getId())
	    			.setParameter("grp", instance.getGrp().getId())
	    			.setParameter("permissionType", instance.getPermissionType())
	    			.setParameter("taid", instance.getId());
	    	List<TaskAuthorization> list = taskAuthQuery.getResultList();
	    	if(list!=null&&list.size()>0){
	    		msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(13004).getLocalizedMessage());
	    		return;
	    	}
		}
		super.persist(instance);
	}
	
	@Override
	public void delete(TaskAuthorization instance) {
		super.delete(instance);
	}
	
	@Override
	public TaskAuthorization merge(TaskAuthorization instance){
		TypedQuery<TaskAuthorization> taskAuthQuery = null;
    	taskAuthQuery = em.createQuery("select s from TaskAuthorization s where s.taskType.id = :taskType and s.grp.id = :grp and s.permissionType = :permissionType and s.id <> :taid", TaskAuthorization.class)
    			.setParameter("taskType", instance.getTaskType().getId())
    			.setParameter("grp", instance.getGrp().getId())
    			.setParameter("permissionType", instance.getPermissionType())
    			.setParameter("taid", instance.getId());
    	List<TaskAuthorization> list = taskAuthQuery.getResultList();
    	if(list!=null&&list.size()>0){
    		msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(13004).getLocalizedMessage());
    		// The caller gets null instead of the merged entity when the triple is already taken.
    		return null;
    	}
		return super.merge(instance);
	}	

	/**
	 * Runs as a bulk JPQL delete, so TaskAuthorization objects already loaded in the entity
	 * manager are not updated by it.
	 */
	public void deleteByGrp(Grp grp){
		TypedQuery<TaskAuthorization> query =
                em.createQuery("delete from TaskAuthorization ta where ta.grp.id = :grpId", TaskAuthorization.class);
		query.setParameter("grpId", grp.getId()).executeUpdate();
	}


	
	public boolean isTaskAuthExist(TaskType taskType, Grp grp, PermissionType permType) {
		TypedQuery<TaskAuthorization> taskAuthQuery = null;
    	taskAuthQuery = em.createQuery("select s from TaskAuthorization s where s.taskType.id = :taskTypeId and s.grp.id = :grpId and s.permissionType = :permissionType", TaskAuthorization.class)
    			.setParameter("taskTypeId", taskType.getId())
    			.setParameter("grpId", grp.getId())
    			.setParameter("permissionType", permType.toString());
    	List<TaskAuthorization> resultList = taskAuthQuery.getResultList();
    	// A null or empty result list both give false.
    	if(CollectionUtils.isEmpty(resultList)) {
    		return false;
    	}
    	return true;
	}
	
}
