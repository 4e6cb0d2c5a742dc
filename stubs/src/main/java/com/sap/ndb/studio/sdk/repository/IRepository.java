/* Stand-in for the database modelling SDK (model renew only): plain, in-memory, written from its callers in 004_sap. */
package com.sap.ndb.studio.sdk.repository;

import com.sap.ndb.studio.sdk.repository.exception.FileDoesNotExistException;
import com.sap.ndb.studio.sdk.repository.exception.FolderDoesNotExistException;
import com.sap.ndb.studio.sdk.repository.model.IRepositoryFile;
import com.sap.ndb.studio.sdk.repository.model.IRepositoryPackage;

import java.net.URI;

public interface IRepository {
	IRepositoryPackage getRootFolder();

	IRepositoryPackage getPackage(URI packageUri) throws FolderDoesNotExistException;

	IRepositoryPackage getNewPackage(URI packageUri);

	IRepositoryFile getFile(URI objectUri) throws FileDoesNotExistException;

	IRepositoryFile getNewFile(URI objectUri);

	IRepositoryInput getRepositoryInput();

	void dispose();
}
