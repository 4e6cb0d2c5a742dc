/*
 * Service entry points that resolve an implementation repository by ID to the solution packages
 * stored at its URI, or load a single package's summary by file path. Lookup failures are reported
 * as ODataServiceException with an error code, and the URI is passed on to SimpleSolPackExplorer.
 */
package com.sap.businessone.sld.businesslogic;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.businessmodel.SolutionPackageParam;
import com.sap.businessone.sld.businessmodel.SolutionPackagesParam;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.ImplementationRepository;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolutionPackagesManager {
	private static final Logger logger = LoggerFactory.getLogger(SolutionPackagesManager.class);
	
	/**
	 * Uses the entity manager bound to the current JPA session. It throws for a null ID, for an ID
	 * with no repository (3025, with the ID), and for a repository whose URI is null or empty
	 * (3026, with its id).
	 */
	public static SolutionPackagesParam getSolutionPackages(Integer implementationRepositoryID) {
		
		if(implementationRepositoryID == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		
		// find implementation repository by ID
		EntityManager em = JPASession.currentEntityManager();
		ImplementationRepository ir = em.find(ImplementationRepository.class, implementationRepositoryID);
		if(ir == null) {
			throw new ODataServiceException(3025, new Object[]{implementationRepositoryID});
		}
		
		// find solution packages
		if(ir.getUri() == null || ir.getUri().isEmpty()) {
			throw new ODataServiceException(3026, new Object[]{ir.getId()});
		}
		
		logger.info("solution packages located in {} ", ir.getUri());
		
		return new SimpleSolPackExplorer().getSolutionPackages(ir.getUri());
	}
	
	/**
	 * Creates a new explorer for each call; read failures are logged inside it rather than thrown,
	 * so a partly filled param may come back.
	 */
	public static SolutionPackageParam getSolutionPackage(String packageFile) throws Exception {
		
		SolutionPackageInfoExplorer e = new SolutionPackageInfoExplorer();
		return e.getSolutionPackage(packageFile);
	}
}
