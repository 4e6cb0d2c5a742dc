/*
 * Reads and writes DataAccessAuth rows by resource type, resource id and group id, using JPQL on
 * the entity manager that getEntityManager returns. Lookups of a single grant turn an empty result
 * into null, and list lookups return the list as is. The two remove methods run bulk deletes
 * instead of removing loaded entities one by one.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.DataAccessAuth;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * DAO of the grants of groups on single resources. The authorization service makes its own
 * instance, outside the bean factory, so every call goes through getEntityManager (the current
 * session's entity manager when none was injected). A grant is itself no resource: persist and
 * delete write it plainly, without change log or authorization of their own.
 */
@Repository("DataAccessAuthDAO")
public class DataAccessAuthDaoImpl extends GenericDAOImpl<DataAccessAuth> {

	@Override
	public void persist(DataAccessAuth auth) {
		// Overrides the generic persist with a bare entity-manager call, so nothing beyond JPA's
		// own persist runs.
		getEntityManager().persist(auth);
	}

	@Override
	public void delete(DataAccessAuth auth) {
		getEntityManager().remove(auth);
	}

	/**
	 * The grant of the group on the resource, or null if the group has none.
	 */
	public DataAccessAuth findBy(String resourceType, int resourceId, Integer grpId) {
		List<DataAccessAuth> result = getEntityManager().createQuery(
				"select d from DataAccessAuth d where d.resourceType=:restype and d.resourceId=:resid and d.grp_Id=:grpid",
				DataAccessAuth.class).setParameter("restype", resourceType).setParameter("resid", resourceId)
				.setParameter("grpid", grpId).getResultList();
		// If several rows match the same type, resource and group, the first one returned is used;
		// this query sets no order.
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * The grants the group holds on resources of the type.
	 */
	public List<DataAccessAuth> findBy(String resourceType, Integer grpId) {
		// Returns an empty list, not null, when the group holds no grant of the type.
		return getEntityManager().createQuery(
				"select d from DataAccessAuth d where d.resourceType=:restype and d.grp_Id=:grpid", DataAccessAuth.class)
				.setParameter("restype", resourceType).setParameter("grpid", grpId).getResultList();
	}

	/**
	 * A grant on the resource (the first, by id), or null if no group has one.
	 */
	public DataAccessAuth findById(String resourceType, Integer resourceId) {
		// Ordering by id makes the pick repeatable. For example, with grants of ids 7 and 3 on one
		// resource, the grant with id 3 is returned.
		List<DataAccessAuth> result = getEntityManager().createQuery(
				"select d from DataAccessAuth d where d.resourceType=:restype and d.resourceId=:resid order by d.id",
				DataAccessAuth.class).setParameter("restype", resourceType).setParameter("resid", resourceId)
				.getResultList();
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * Drops every grant on the resource.
	 */
	public void removeAllByEntity(String resourceType, Integer resourceId) {
		// A JPQL bulk delete runs directly in the database and needs an active transaction. Grants
		// already loaded into the persistence context are not removed from it, and the row count
		// that executeUpdate returns is discarded here.
		getEntityManager().createQuery("delete from DataAccessAuth d where d.resourceType=:restype and d.resourceId=:resid")
				.setParameter("restype", resourceType).setParameter("resid", resourceId).executeUpdate();
	}

	/**
	 * Drops every grant the group holds.
	 */
	public void removeAllByGrpId(Integer grpId) {
		// The same kind of bulk delete, keyed only on the group, so it removes the group's grants
		// across all resource types.
		getEntityManager().createQuery("delete from DataAccessAuth d where d.grp_Id=:grpid").setParameter("grpid", grpId)
				.executeUpdate();
	}
}
