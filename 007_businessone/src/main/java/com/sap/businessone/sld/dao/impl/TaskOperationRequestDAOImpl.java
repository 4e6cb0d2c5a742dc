/*
 * Stores task operation requests, stamping a creation date on entities not yet managed, and
 * bulk-deletes every request whose applicant group is a given group.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.TaskOperationRequest;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

@Repository("TaskOperationRequestDAO")
public class TaskOperationRequestDAOImpl extends GenericDAOImpl<TaskOperationRequest> {

	@Override
	public void persist(TaskOperationRequest obj) {

		// Only entities unknown to the persistence context get a new timestamp, so persisting a
		// managed request keeps its earlier creation date.
		if (!em.contains(obj)) {
			obj.setCreatedDate(new Date());
		}
		
		super.persist(obj);
	}

	public void deleteByGrp(Grp grp) {
		EntityManager em = JPASession.currentEntityManager();
		Query query = em.createQuery(
			"delete from TaskOperationRequest tor where tor.applicantGrp.id = :grpId");
		query.setParameter("grpId", grp.getId()).executeUpdate();
	}
}
