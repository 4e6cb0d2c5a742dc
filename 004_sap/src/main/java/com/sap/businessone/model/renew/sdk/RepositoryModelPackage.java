/*
 * Wraps one repository package, addressed by a URI built from the package name and the input's
 * system URI, and offers create, update, delete and child listing on it. Each operation fetches
 * the package object from the repository again through that URI. Failures reported in a status
 * message are logged rather than thrown, so callers learn of them only from the log. A missing
 * package surfaces as FolderDoesNotExistException. isExist turns that exception into false, and
 * save uses the result to choose between create and update.
 */
package com.sap.businessone.model.renew.sdk;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.ndb.studio.sdk.base.IStatusMessage;
import com.sap.ndb.studio.sdk.base.URIToolKit;
import com.sap.ndb.studio.sdk.base.exceptions.InvalidInputException;
import com.sap.ndb.studio.sdk.repository.IRepository;
import com.sap.ndb.studio.sdk.repository.IRepositoryInput;
import com.sap.ndb.studio.sdk.repository.RepositoryFactory;
import com.sap.ndb.studio.sdk.repository.exception.AuthorizationException;
import com.sap.ndb.studio.sdk.repository.exception.FolderDoesNotExistException;
import com.sap.ndb.studio.sdk.repository.model.IRepositoryFile;
import com.sap.ndb.studio.sdk.repository.model.IRepositoryPackage;

import java.net.URI;
import java.util.List;

/**
 * <h5> RepositoryModelPackage. </h5>
 * This class is used to control the behavior of the HANA Package(an abstraction of a folder).
 */
public class RepositoryModelPackage {

	private static final Log logger = LogFactory.getLogger(RepositoryModelPackage.class);

	private String packageName;

	private IRepositoryInput input;
	
	private IRepository repository;
	
	private String desc;
	
	private URI packageURI;

	
	/**
	 * Builds its own repository from the input and refreshes the root folder when a repository is
	 * returned.
	 */
	public RepositoryModelPackage(String packageName, IRepositoryInput input) throws AuthorizationException, InvalidInputException, FolderDoesNotExistException{
	
		this.packageName = packageName;
		this.input = input;
		this.repository = RepositoryFactory.getRepository(input);
		if(repository!=null){
			repository.getRootFolder().refresh(true);
		}
		// The URI is fixed here. Later calls to setPackageName or setInput change only the fields,
		// while every repository call keeps this URI and the repository chosen at construction.
		packageURI = URIToolKit.createPackageURI(input.getSystemUri(), packageName);		
	}
	
	/**
	 * Reuses an existing repository and takes the input from it; unlike the other constructor, it
	 * does not refresh the root folder.
	 */
	public RepositoryModelPackage(String packageName, IRepository repository) throws AuthorizationException, InvalidInputException, FolderDoesNotExistException{
		this.packageName = packageName;
		this.repository = repository;
		this.input = repository.getRepositoryInput(); 
		packageURI = URIToolKit.createPackageURI(input.getSystemUri(), packageName);
	}
	
	public URI getURI() throws InvalidInputException{
		return packageURI;
	}
	
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public IRepositoryInput getInput() {
		return input;
	}

	public void setInput(IRepositoryInput input) {
		this.input = input;
	}

	public void create() throws InvalidInputException{
		IRepositoryPackage packageObj = repository.getNewPackage(getURI());
		// desc is passed as it stands, which is null if setDesc was never called.
		packageObj.setDescription(desc);
		IStatusMessage statusMsg = packageObj.create();
		if(statusMsg.getStatus().equals(IStatusMessage.StatusType.ERROR)){
			logger.error(String.format("Create package [%s] failed due to [%s]", packageName, statusMsg.getMessage()));
		}else{
			logger.info(String.format("Package [%s] created with description [%s]", packageName, desc));
		}
	}
	
	/**
	 * Existence is checked first because getPackage throws for an absent package. An absent
	 * package is created with the current description, and the method returns without an update.
	 */
	public void save() throws FolderDoesNotExistException, InvalidInputException{
		if(!isExist()){
			logger.info(String.format("Package [%s] does not existed, try to create", packageName));
			//if not exist, then create
			create();
			return;
		}
		IRepositoryPackage packageObj = repository.getPackage(getURI());
		packageObj.setDescription(desc);
		IStatusMessage statusMsg = packageObj.update();
		if(statusMsg.getStatus().equals(IStatusMessage.StatusType.ERROR)){
			String errorMsg = String.format("Update package [%s] failed due to [%s]", packageName, statusMsg.getMessage());
			logger.error(errorMsg);
		}else{
			logger.info(String.format("Package [%s] updated with description [%s]", packageName, desc));
		}
	}
	
	public void delete(boolean cascade) throws FolderDoesNotExistException, InvalidInputException{
		IRepositoryPackage packageObj = repository.getPackage(getURI());
		
		// Children are deleted before the package itself, each refreshed first. A failed child
		// deletion is logged and the loop moves on, so the final delete of this package may also
		// fail and only be logged.
		if(cascade){
			logger.info(String.format("Cascade delete package [%s] begin",packageName));
			packageObj.refresh(true);
			List<IRepositoryPackage> subPackages = packageObj.getChildPackages(true);
			for(IRepositoryPackage subPack:subPackages){
				subPack.refresh(true);
				IStatusMessage message = subPack.delete();
				if(message.getStatus() == IStatusMessage.StatusType.ERROR){
					logger.error(String.format("Delete Package [%s] failed due to [%s]",subPack.getName(), message.getMessage()));
					//do nothing even there is a failure
				}else{
					logger.info(String.format("Delete Package [%s] complete", subPack.getName()));
				}
			}
			// Recursing with false deletes this package through the non-cascade branch and reuses
			// its status handling.
			delete(false);
			logger.info(String.format("Cascade delete package [%s] complete",packageName));
		}else{
			IStatusMessage statusMsg = packageObj.delete();
			if(statusMsg.getStatus().equals(IStatusMessage.StatusType.ERROR)){
				String errorMsg = String.format("Delete package [%s] failed due to %s",packageName, statusMsg.getMessage());
				logger.error(errorMsg);
			}else{
				logger.info(String.format("Delete Package [%s] complete",packageName));
			}
		}
	}
	
	public List<IRepositoryFile> getChildFiles() throws FolderDoesNotExistException, InvalidInputException{
		IRepositoryPackage packageObj = repository.getPackage(getURI());
		return packageObj.getChildFiles(true);
	}
	
	public List<IRepositoryPackage> getChildPackages() throws FolderDoesNotExistException, InvalidInputException{
		IRepositoryPackage packageObj = repository.getPackage(getURI());
		return packageObj.getChildPackages(true);
	}
	
	/**
	 * Only FolderDoesNotExistException means the package is absent; any other exception from
	 * getPackage propagates.
	 */
	public boolean isExist() throws InvalidInputException{
		boolean isExist = true;
		try {
			repository.getPackage(getURI());
		} catch (FolderDoesNotExistException e) {
			isExist = false;
		}
		return isExist;
	}
}
