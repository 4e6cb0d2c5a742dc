/*
 * Checks extensions, deployments and assignments against format rules and existing records,
 * raising an ODataServiceException with a numeric code on the first failure. The static checks
 * query through the current JPA session's entity manager. One rejects an extension whose name and
 * vendor are already deployed to a common database and reports how the versions compare. Two
 * others count exact name, vendor and version matches for a deployment or an assignment. The
 * instance path, importExtension, combines the format checks with a value check per property from
 * the injected property service.
 */
package com.sap.businessone.ext.service;

import com.sap.businessone.ext.repository.ExtensionDataRepository;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.Extension;
import com.sap.businessone.sld.model.ExtensionAssignment;
import com.sap.businessone.sld.model.ExtensionDeployment;
import com.sap.businessone.sld.model.ExtensionProperty;
import com.sap.businessone.sld.utils.VersionUtility;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;

public final class ExtensionValidationService {
	@Autowired
	private ExtensionDataRepository extensionRepository;
	@Autowired
	private ExtensionPropertyService extensionPropertyService;

	/**
	 * With a private constructor, callers use the static methods. importExtension and its private
	 * helpers need an instance whose extensionPropertyService has been set.
	 */
	private ExtensionValidationService() {
	}

	/**
	 * Rules are checked in the order vendor, name, version format, type, so only the first failing
	 * rule's code, 9034 to 9037, is reported.
	 */
	public static void validateExtension(Extension extension) {
		if (!extension.validateVendor())
			throw new ODataServiceException(9034,
					"Extension vendor is invalid.");
		if (!extension.validateName())
			throw new ODataServiceException(9035,
					"Extension name is invalid.");
		if (!extension.validateVersionFormat())
			throw new ODataServiceException(9036,
					"Extension version is invalid.");
		if (!extension.validateType())
			throw new ODataServiceException(9037,
					"Extension type is invalid.");
	}

	/**
	 * Ensure no extension of the same name and vendor is already deployed to
	 * the common database; otherwise raise an exception describing how the
	 * existing version relates to the given one.
	 * 
	 * @param extension
	 * @param commonId
	 */
	public static void validateExtensionExistence(Extension extension,
			long commonId) {
		// Uses the entity manager bound to the current JPA session, so this must run while such a
		// session is active.
		EntityManager em = JPASession.currentEntityManager();
		String sql = "select ed from ExtensionDeployment ed where ed.commonDatabase.id=:commonId and "
				+ "ed.extension.name=:extName and ed.extension.vendor=:extVendor";
		Query query = em.createQuery(sql);
		query.setParameter("commonId", commonId);
		query.setParameter("extName", extension.getName());
		query.setParameter("extVendor", extension.getVendor());
		List<ExtensionDeployment> res = query.getResultList();
		if (0 < res.size()) {
			ExtensionDeployment extDeployment = res.get(0);
			Extension ext = extDeployment.getExtension();
			// More than one deployment with the same name and vendor on one common database is
			// reported as inconsistent data with code 90000, before any version comparison.
			if (1 < res.size()) {
				throw new ODataServiceException(90000,
						"Unknown extension error, database datas are not consistent");
			}

			// The stored version is passed first, and the messages treat a negative delta as the
			// existing version being lower. For example, an existing 1.0 against an incoming 2.0
			// gives 90003 when compareVersion returns a negative value.
			int verDelta = VersionUtility.compareVersion(ext.getVersion(),
					extension.getVersion());

			// The three branches cover every sign of the delta, so any matching deployment ends in
			// an exception; equal versions give 90001.
			if (verDelta == 0) {
				throw new ODataServiceException(
						90001,
						"Extension already exists");
			} else if (verDelta < 0) {
				throw new ODataServiceException(
						90003,
						"Extension with lower version already existed");
			} else if (0 < verDelta) {
				throw new ODataServiceException(
						90004,
						"Extension with higher version already existed");
			}
		}
	}

	/**
	 * Counts assignments of the same extension name, vendor and version to the same company
	 * database. When called before persisting, as the assignment task does, any count above zero
	 * is a duplicate and raises 90002. The assignment's deployment, extension and company database
	 * must all be set.
	 */
	public static void validateExtensionAssignment(ExtensionAssignment ea) {
		EntityManager em = JPASession.currentEntityManager();
		Extension extension = ea.getExtensionDeployment().getExtension();
		String sql = "select count(ea) from ExtensionAssignment ea where ea.companyDatabase.id=:companyId and"
				+ " ea.extensionDeployment.extension.name=:extName and"
				+ " ea.extensionDeployment.extension.vendor=:extVendor and"
				+ " ea.extensionDeployment.extension.version=:extVersion";
		Query query = em.createQuery(sql);
		query.setParameter("companyId", ea.getCompanyDatabase().getId());
		query.setParameter("extName", extension.getName());
		query.setParameter("extVendor", extension.getVendor());
		query.setParameter("extVersion", extension.getVersion());
		// getSingleResult is typed as Object, so the count is cast to Number and read as a long.
		long res = ((Number) query.getSingleResult()).longValue();
		if (0 < res) {
			throw new ODataServiceException(
					90002,
					"Extension already assigned.");
		}
	}

	/**
	 * Same duplicate check as for assignments, keyed on the common database. An existing
	 * deployment with identical name, vendor and version raises 90005.
	 */
	public static void validateExtensionDeployment(ExtensionDeployment ed) {
		EntityManager em = JPASession.currentEntityManager();
		String sql = "select count(ed) from ExtensionDeployment ed where ed.commonDatabase.id=:commonId and"
				+ " ed.extension.name=:extName and"
				+ " ed.extension.vendor=:extVendor and"
				+ " ed.extension.version=:extVersion";
		Query query = em.createQuery(sql);
		query.setParameter("commonId", ed.getCommonDatabase().getId());
		query.setParameter("extName", ed.getExtension().getName());
		query.setParameter("extVendor", ed.getExtension().getVendor());
		query.setParameter("extVersion", ed.getExtension().getVersion());
		long res = ((Number) query.getSingleResult()).longValue();
		if (0 < res) {
			throw new ODataServiceException(
					90005,
					"Extension already deployed");
		}
	}

	/**
	 * Runs the format checks and then the property value checks, returning normally only when both
	 * pass.
	 */
	public void importExtension(Extension extension) {
		validate(extension);
	}

	private void validate(Extension extension) {
		validateExtension(extension);
		validateExtensionProperties(extension);
	}

	private void validateExtensionProperties(Extension extension) {
		List<ExtensionProperty> extPropList = extension.getProperties();
		// A null or empty property list skips the value checks, so an extension without properties
		// passes once its format checks succeed.
		if ((extPropList != null) && (extPropList.size() > 0)) {
			for (ExtensionProperty prop : extPropList) {
				extensionPropertyService.checkValueValidity(prop);
			}

		}
	}
}
