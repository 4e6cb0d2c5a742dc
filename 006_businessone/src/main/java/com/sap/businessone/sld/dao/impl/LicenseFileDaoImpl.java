/*
 * Reads licence files through the JPA entity manager inherited from GenericDAOImpl. It can return
 * every row, the rows of one installation number, or one row by primary key. No method holds state
 * between calls.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.LicenseFile;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.List;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Repository;

/**
 * DAO of the licence files. ODLicenseFileDaoImpl extends it with the authorization hooks, so this
 * bean is the primary one where a LicenseFileDaoImpl is injected by type.
 */
@Primary
@Repository("LicenseFileDAO")
public class LicenseFileDaoImpl extends GenericDAOImpl<LicenseFile> {

	public List<LicenseFile> findAll() {
		// The query is JPQL over the entity, not SQL over a table. An empty table gives an empty
		// list, not null, and there is no ORDER BY, so the order of the rows is not fixed.
		return em.createQuery("select l from LicenseFile l", LicenseFile.class).getResultList();
	}

	public List<LicenseFile> findByInstallationNumber(String installationNumber) {
		// The number is bound as a named parameter, so it is compared as a value. An installation
		// with several files returns them all, in no set order.
		return em.createQuery("select l from LicenseFile l where l.installationNumber = :installationNumber",
				LicenseFile.class).setParameter("installationNumber", installationNumber).getResultList();
	}

	/**
	 * Returns null when there is no file with the id.
	 */
	public LicenseFile findLicenseFileById(Integer id) {
		// With a null id, find throws IllegalArgumentException instead of returning null.
		return em.find(LicenseFile.class, id);
	}
}
