/*
 * Keeps B1 user bindings consistent with the records that depend on them. Writes first let the
 * entity validate itself and then normalise the super-user and power-user flags. persist then
 * creates one ExtensionUserPreference for each ExtensionAssignment of the binding's company
 * database. delete removes the user's UserPreferenceInfo rows inside that company's own database,
 * then the local ExtensionUserPreference rows, then the binding itself. Lookup helpers find
 * bindings by company, by user ids, or by an encrypted B1 user name on a company.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.extension.entity.UserPreferenceInfo;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sbo.entitymanager.SBOEntityManagerFactory;
import com.sap.businessone.sbo.entitymanager.SBOEntityProfile;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.cipher.handler.CipherAdapter;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionUserPreference;
import com.sap.businessone.sld.model.User;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("B1UserBindingDAO")
public class B1UserBindingDaoImpl extends GenericDAOImpl<B1UserBinding> {

	private static final Logger logger = LoggerFactory
			.getLogger(B1UserBindingDaoImpl.class);

	@Override
	public void persist(final B1UserBinding o) {

		// Validation runs against the current entity manager before any flag is touched or
		// anything is written.
		o.validate(getEntityManager());

		// A super user is always made a power user, and null flags become false; for example
		// super=true, power=null ends as true/true, while super=null, power=true ends as
		// false/true.
		if (o.getIsSuperUser() == null) {
			o.setIsSuperUser(false);
		} else if (o.getIsSuperUser() == true) {
			o.setIsPowerUser(true);
		}
		if (o.getIsPowerUser() == null) {
			o.setIsPowerUser(false);
		}
		// The binding is saved first; its company's assignments are then queried so that one
		// preference can be seeded per assignment.
		super.persist(o);

		TypedQuery<ExtensionAssignment> query = em
				.createQuery(
						"select e from ExtensionAssignment e where e.companyDatabase = :companyDB",
						ExtensionAssignment.class);
		query.setParameter("companyDB", o.getCompanydb());
		List<ExtensionAssignment> extAssignList = query.getResultList();

		// Insert Add On User Preference
		if (extAssignList.size() > 0) {
			addUserPreference(o, extAssignList);
		}
	}

	@Override
	public B1UserBinding merge(B1UserBinding o) {

		// Applies the same validation and flag defaults as persist but adds no preferences, so
		// moving a binding to another company creates none for the new company.
		o.validate(getEntityManager());

		if (o.getIsSuperUser() == null) {
			o.setIsSuperUser(false);
		} else if (o.getIsSuperUser() == true) {
			o.setIsPowerUser(true);
		}
		if (o.getIsPowerUser() == null) {
			o.setIsPowerUser(false);
		}
		return super.merge(o);
	}

	@Override
	public void delete(B1UserBinding o) {
		// The company-database removal commits in its own transaction before the local preference
		// rows and the binding are deleted, so a later failure does not undo it.
		deleteAddOnAssignment(o);
		deleteUserPreference(o);

		super.delete(o);
	}

	private void addUserPreference(final B1UserBinding user,
			final List<ExtensionAssignment> extAssignList) {

		// These inserts go through the session's current entity manager rather than the inherited
		// em field.
		EntityManager em = JPASession.currentEntityManager();
		ExtensionUserPreference userPref;

		for (ExtensionAssignment extAssign : extAssignList) {
			userPref = new ExtensionUserPreference(user, extAssign);
			em.persist(userPref);
		}
	}

	public static B1UserBinding b1userBindingOfUserOnCompany(final User user,
			final CompanyDB company) {
		// Walks the user's binding collection comparing company ids and returns the first match; a
		// null user, an empty collection or no match gives null.
		if (user == null) {
			return null;
		}

		List<B1UserBinding> b1userBindings = user.getB1UserBindings();
		if (CollectionUtils.isNotEmpty(b1userBindings)) {
			for (B1UserBinding i : b1userBindings) {
				CompanyDB c = i.getCompanydb();
				if (c.getId().equals(company.getId())) {
					return i;
				}
			}
		}
		return null;
	}

	public List<B1UserBinding> b1userBindingsOfCompany(final CompanyDB company) {

		List<B1UserBinding> result = em
				.createQuery(
						"SELECT b FROM B1UserBinding b WHERE  b.companydb.id=:id",
						B1UserBinding.class).setParameter("id",
						company.getId()).getResultList();
		return result;
	}

	public B1UserBinding b1userBindingOnCompany(final String b1user,
			final CompanyDB company) {
		// The stored B1 user name is compared against the encrypted form of the given name, so the
		// plain name is encrypted before the query runs.
		CipherAdapter cipher = new CipherHandler();

		List<B1UserBinding> result = null;
		try {
			result = em
					.createQuery(
							"SELECT b FROM B1UserBinding b WHERE  b.companydb.id=:id AND b.b1UserName=:b1user",
							B1UserBinding.class)
					.setParameter("id", company.getId())
					.setParameter("b1user", cipher.encrypt(b1user))
					.getResultList();
		} catch (Exception e) {
			// Any failure, including during encryption, only prints the trace; result stays null
			// and the method returns null as if no binding existed.
			e.printStackTrace();
		}
		if (CollectionUtils.isEmpty(result)) {
			return null;
		}
		// When several rows share the company and user name, only the first one is returned.
		return result.get(0);
	}

	private void deleteUserPreference(final B1UserBinding user) {

		TypedQuery<ExtensionUserPreference> query = em
				.createQuery(
						"select u from ExtensionUserPreference u where u.userBinding = :userBinding",
						ExtensionUserPreference.class);
		query.setParameter("userBinding", user);

		List<ExtensionUserPreference> userPrefList = query.getResultList();
		for (ExtensionUserPreference userPref : userPrefList) {
			em.remove(userPref);
		}
	}

	private void deleteAddOnAssignment(final B1UserBinding user) {

		// Only one assignment is fetched, because it serves just to locate the company database;
		// with no assignment, nothing is removed there.
		TypedQuery<ExtensionAssignment> query = em
				.createQuery(
						"select e from ExtensionAssignment e where e.companyDatabase = :companyDB",
						ExtensionAssignment.class);
		query.setParameter("companyDB", user.getCompanydb());

		List<ExtensionAssignment> extAssignList = query.setMaxResults(1)
				.getResultList();

		if (extAssignList.size() < 1) {
			return;
		}

		// Opens a separate entity manager on the company database; this method owns it and closes
		// it in the finally block.
		EntityManager em = getEm(extAssignList.get(0));

		// The stored B1 user name is used unchanged as the user code in the company database.
		String userCode = user.getB1UserName();
		TypedQuery<UserPreferenceInfo> _query = em
				.createQuery(
						"select a from UserPreferenceInfo a where a.userCode = :userCode",
						UserPreferenceInfo.class);

		_query.setParameter("userCode", userCode);

		List<UserPreferenceInfo> addOnAssignList = _query.getResultList();

		EntityTransaction tran = em.getTransaction();

		// On failure the transaction is rolled back if still active, the error is logged and
		// rethrown unchecked, which stops delete before the binding is removed.
		try {
			tran.begin();

			for (UserPreferenceInfo addOnAssign : addOnAssignList) {
				em.remove(addOnAssign);
			}

			tran.commit();
		} catch (Exception e) {
			if (tran.isActive()) {
				tran.rollback();
			}

			logger.error("Failed to remove " + userCode
					+ "'s add-on user preference.", e);

			throw new RuntimeException(e);
		} finally {
			em.close();
		}
	}

	private EntityManager getEm(final ExtensionAssignment assignment) {

		CompanyDB companyDB = assignment.getCompanyDatabase();

	   // Builds the manager with the company entity profile from the company's database server
	   // instance and database name.
	   return SBOEntityManagerFactory.createEntityManager(
				SBOEntityProfile.CompanyEntityProfile,
				companyDB.getDbSvrInstance(), companyDB.getName());
	}

	/**
	 * The ids list is bound to the IN clause, so each returned binding belongs to one of those
	 * user ids.
	 */
	public List<B1UserBinding> getB1UserBindingByUserId(final List<Integer> ids) {
		TypedQuery<B1UserBinding> query = em
				.createQuery(
						"select t from B1UserBinding t where t.user.id in (:ids)",
						B1UserBinding.class);
		return query.setParameter("ids", ids).getResultList();
	}
}
