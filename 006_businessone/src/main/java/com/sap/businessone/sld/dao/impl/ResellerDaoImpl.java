/*
 * Stores reseller entities and gives each reseller its own group. Saving first creates a group
 * whose name comes from a generated id. It gives that group the role named "Reseller" if one
 * exists, and stores the group before the reseller that points to it. Deletion is refused while
 * data-access records are found for "Customer" and the reseller's group id. Otherwise it removes
 * the group's task authorizations, users and data-access records, clears its roles and removes it,
 * then deletes the reseller.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.base.UserGroup;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.model.DataAccessAuth;
import com.sap.businessone.sld.model.Grp;
import com.sap.businessone.sld.model.Reseller;
import com.sap.businessone.sld.model.Role;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.utils.UserManager;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("ResellerDAO")
public class ResellerDaoImpl extends GenericDAOImpl<Reseller>{

	@Autowired
	private DataAccessAuthDaoImpl		dataAccessAuthDAO;
	@Autowired
	private CustomerDaoImpl				custDao;
	@Autowired
	private AuthorizationServiceImpl	auth;
	@Autowired
	private UserManager				userManager;

	@Autowired
	private TaskAuthDAOImpl				taskAuthDao;

	@Autowired
	private TaskOperationRequestDAOImpl	taskOpReqDao;

	@Override
	public void persist(Reseller reseller) {
		// Create Reseller group, like Reseller_1_Group. Make sure the name is unique
		Integer resellerGroupId = IdGenerator.getIdGenerator().getNextId(Grp.class);
		// The group id comes from the generator, so id 7 gives the name "Reseller_7_Group".
		Grp group = new Grp();
		group.setId(resellerGroupId);
		group.setName("Reseller_" + resellerGroupId + "_Group");
		// Get role named "Reseller", and set the role to the newly created group
		TypedQuery<Role> query = em.createQuery("select r from Role r where r.name = :rname", Role.class);
		query.setParameter("rname", "Reseller");
		List<Role> rList = query.getResultList();
		// When no role named "Reseller" exists, the group is stored without roles being set.
		if (rList.size() > 0) {
			group.setRoles(rList);
		}
		// The group is persisted before the reseller so that the reseller's grp reference points
		// to a stored entity.
		em.persist(group);

		// set the creation date
		reseller.setCreationDate(new Date());
		// set the grp to the newly created group
		reseller.setGrp(group);
		super.persist(reseller);
	}

	/**
	 * Matches on grp's id and returns the first reseller found, or null when none is found; grp
	 * must be non-null.
	 */
	public Reseller findByGrp(UserGroup grp) {
		List<Reseller> result = em
						.createQuery("select r from Reseller r where r.grp.id = :grp_id", Reseller.class)
						.setParameter("grp_id", grp.getId()).getResultList();
		if (result.size() > 0) {
			return result.get(0);
		}
		return null;
	}

	@Override
	public void delete(Reseller reseller) {
		if (reseller == null) {
			throw new ODataServiceException(311);
		}
		// Any match blocks deletion with error 10002, which carries the reseller id.
		List<DataAccessAuth> daas = dataAccessAuthDAO.findBy("Customer", reseller.getGrp().getId());
		if (!CollectionUtils.isEmpty(daas)) {
			throw new ODataServiceException(10002,
							new Object[] { reseller.getId() });
		}

		Grp grp = reseller.getGrp();
		if (grp != null) {
			taskAuthDao.deleteByGrp(grp);

			List<User> userList = grp.getUsers();
			if (!CollectionUtils.isEmpty(userList)) {
				// Each group member is deleted through userManager using this DAO's entity
				// manager.
				for (User user : userList) {
					userManager.deleteUser(user, em);
				}
			}

			dataAccessAuthDAO.removeAllByGrpId(grp.getId());
			grp.setRoles(new ArrayList<>());
			// merge returns the managed instance, which em.remove requires, so that returned copy
			// is the one removed.
			grp = em.merge(grp);
			em.remove(grp);
		}

		// The reseller is deleted last, after its group and the group's dependents are gone.
		super.delete(reseller);
	}
}
