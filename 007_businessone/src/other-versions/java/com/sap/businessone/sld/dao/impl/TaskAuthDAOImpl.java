/*
 * Guards task authorizations against duplicates. Before a persist or merge, it looks up rows with
 * the same task type id, group id and permission type. When any match, it logs a localized warning
 * through the message service and skips the write. New entities are compared against every row,
 * while managed ones and merges leave out their own id, so an unchanged record does not clash with
 * itself. It also bulk-deletes a group's authorizations and reports whether a given combination
 * exists.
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
		// An entity not yet in the persistence context has no stored row of its own, so any match
		// counts as a duplicate.
		if (!em.contains(instance)) {
			TypedQuery<TaskAuthorization> taskAuthQuery = em.createQuery(
					"select s from TaskAuthorization s where s.taskType.id = :taskType and s.grp.id = :grp and s.permissionType = :permissionType",
					TaskAuthorization.class).setParameter("taskType", instance.getTaskType().getId())
					.setParameter("grp", instance.getGrp().getId())
					.setParameter("permissionType", instance.getPermissionType());
			List<TaskAuthorization> list = taskAuthQuery.getResultList();
			if (list != null && list.size() > 0) {
				msgService.warn(MessageCategory.APPLICATION,
						new ODataServiceException(13004, "")
								.getLocalizedMessage());
				// Returning here leaves the entity unsaved; the caller gets no exception, only the
				// warning.
				return;
			}
		} else {
			// The extra id <> :taid term leaves out the entity's own row, so re-persisting a
			// managed authorization with unchanged keys passes.
			TypedQuery<TaskAuthorization> taskAuthQuery = em.createQuery(
					"select s from TaskAuthorization s where s.taskType.id = :taskType and s.grp.id = :grp and s.permissionType = :permissionType and s.id <> :taid",
					TaskAuthorization.class).setParameter("taskType", instance.getTaskType().getId())
					.setParameter("grp", instance.getGrp().getId())
					.setParameter("permissionType", instance.getPermissionType())
					.setParameter("taid", instance.getId());
			List<TaskAuthorization> list = taskAuthQuery.getResultList();
			if (list != null && list.size() > 0) {
				msgService.warn(MessageCategory.APPLICATION,
						new ODataServiceException(13004, "")
								.getLocalizedMessage());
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
	public TaskAuthorization merge(TaskAuthorization instance) {
		// Unlike persist, merge always leaves out the instance's own id, whether or not the entity
		// is managed.
		TypedQuery<TaskAuthorization> taskAuthQuery = em.createQuery(
				"select s from TaskAuthorization s where s.taskType.id = :taskType and s.grp.id = :grp and s.permissionType = :permissionType and s.id <> :taid",
				TaskAuthorization.class).setParameter("taskType", instance.getTaskType().getId())
				.setParameter("grp", instance.getGrp().getId())
				.setParameter("permissionType", instance.getPermissionType()).setParameter("taid", instance.getId());
		List<TaskAuthorization> list = taskAuthQuery.getResultList();
		if (list != null && list.size() > 0) {
			msgService.warn(MessageCategory.APPLICATION, new ODataServiceException(
					13004, "").getLocalizedMessage());
			// A null result signals a rejected merge, so callers must handle it in place of an
			// entity.
			return null;
		}
		return super.merge(instance);
	}

	public void deleteByGrp(Grp grp) {
		TypedQuery<TaskAuthorization> query = em.createQuery(
				"delete from TaskAuthorization ta where ta.grp.id = :grpId", TaskAuthorization.class);
		query.setParameter("grpId", grp.getId()).executeUpdate();
	}

	public boolean isTaskAuthExist(TaskType taskType, Grp grp, PermissionType permType) {
		TypedQuery<TaskAuthorization> taskAuthQuery = em
				.createQuery(
						"select s from TaskAuthorization s where s.taskType.id = :taskTypeId and s.grp.id = :grpId and s.permissionType = :permissionType",
						TaskAuthorization.class)
				.setParameter("taskTypeId", taskType.getId())
				.setParameter("grpId", grp.getId())
				.setParameter("permissionType", permType.toString());
		List<TaskAuthorization> resultList = taskAuthQuery.getResultList();
		// Returns true when at least one matching row exists; here the permission type is bound in
		// its string form.
		if (CollectionUtils.isEmpty(resultList)) {
			return false;
		} else {
			return true;
		}
	}
}
