/*
 * Runs the shared folder service's URI uniqueness check before both merge and persist, so the
 * parent write happens only when that check returns without throwing.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.function.B1SharedFolderService;
import com.sap.businessone.sld.model.B1SharedFolder;
import com.sap.odataframework.dao.GenericDAOImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("B1SharedFolderDAO")
public class B1SharedFolderDaoImpl extends GenericDAOImpl<B1SharedFolder> {
	@Autowired
	private B1SharedFolderService b1SharedFolderService;
	
	@Override
	public B1SharedFolder merge(B1SharedFolder o) {
		b1SharedFolderService.checkURIUnique(o);
		return super.merge(o);
	}

	@Override
	public void persist(B1SharedFolder o) {
		b1SharedFolderService.checkURIUnique(o);
		super.persist(o);
	}

	
}
