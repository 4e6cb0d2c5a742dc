/*
 * Guards SharedFolder writes: persist and merge first validate the folder path against the
 * network, and delete is refused while any SUnit still points at the folder. When a managed
 * folder's URI changes, the old directory's contents move to the new place, and each company
 * database of the tenants of referencing SUnits is told about the new folder and its old
 * Attachments path. A new folder is only announced to those databases. Validation, moving and
 * syncing go through the injected URL service, the shared-folder handlers and the company DB
 * helper.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.jpa.EntityProxy;
import com.sap.businessone.sld.function.UrlValidateService;
import com.sap.businessone.sld.message.MessageCategory;
import com.sap.businessone.sld.message.MessageService;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.SharedFolder;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("SharedFolderDAO") 
public class SharedFolderDaoImpl extends GenericDAOImpl<SharedFolder> {
	private static final Logger logger = LoggerFactory
			.getLogger(SharedFolderDaoImpl.class);
	 
	@Autowired
	private UrlValidateService urlValidateService;
	@Autowired
	private CompanyDBOperationHelper companyhelper;
	@Autowired
	private MessageService msgService;
    public SharedFolderDaoImpl() {
	}

    @Override
	public SharedFolder merge(SharedFolder o) { 
		checkNetworkPath(o);
		checkUpdateURI(o);
		return super.merge(o);
	}
	
	
	@Override
	public void delete(SharedFolder obj) {
		checkReference(obj);
		super.delete(obj);
	}


	@Override
	public void persist(SharedFolder o) {
		checkNetworkPath(o);
		// An instance managed by em is an update, so a changed URI triggers the move; one not
		// managed is treated as new and only synced to the company databases.
		if(em.contains(o)){
			checkUpdateURI(o);			
		}else{
			syncShareFolderToCompanyDB(o);
		}
		super.persist(o);
	}

	private void checkReference(SharedFolder obj){
		long count =0;
		// Any SUnit referencing this folder blocks the delete with error 505.
		count = em.createQuery("SELECT count(t) from SUnit t where t.sharedFolder=:target", Long.class).setParameter("target", obj).getSingleResult();
		if(count >0){
			throw new ODataServiceException(505);
		}

	}
   
	
	private void checkNetworkPath(SharedFolder sharedFolder){
		// The trimmed URI is checked for form and for an existing location reachable with the
		// folder's credentials, then for uniqueness excluding this folder's own id; the URI the
		// service returns is written back, so the stored folder holds that form.
		String uri=sharedFolder.getUri().trim();
		urlValidateService.checkURI(uri);
		urlValidateService.checkFileExist(uri, sharedFolder.getUserName(), sharedFolder.getUserPassword());
	    uri = urlValidateService.checkURIUnique(sharedFolder,uri,sharedFolder.getId());  
	    sharedFolder.setUri(uri);
	}
 
	private void checkUpdateURI(SharedFolder o){	
 	   // The old URI comes from the proxy's old entity, so a plain SharedFolder never triggers the
 	   // move, and a change only in letter case is not treated as a change.
 	   if(o instanceof EntityProxy){
 		  EntityProxy<SharedFolder> proxyEntity = (EntityProxy<SharedFolder>) o;
 		  SharedFolder old = proxyEntity.getOldEntity();
 		  if((!old.getUri().equalsIgnoreCase(o.getUri()))){
 			  afterUpdateURI(o,old.getUri());  		 
 		  }
          	
       }
	}
	
	/**
	 * Copies the old folder into the new one, creating the new one if missing, then deletes the
	 * old folder. A failed delete only raises a warning; a copy error stops the update. Both
	 * handlers are always closed. Both locations use the folder's current credentials.
	 */
	private void afterUpdateURI(SharedFolder o, String oldFolder) {
		SharedFolderDestination srcFolder = new SharedFolderDestination();
		srcFolder.setURI(oldFolder);
		srcFolder.setLoginUserName(o.getUserName());
		srcFolder.setLoginUserPassword(o.getUserPassword());
		SharedFolderDestination destFolder = new SharedFolderDestination();
		destFolder.setURI(o.getUri());
		destFolder.setLoginUserName(o.getUserName());
		destFolder.setLoginUserPassword(o.getUserPassword());
		SharedFolderHandler destHandler = SharedFolderHandlerBuilder
				.createSharedFolderHandler(destFolder);
		SharedFolderHandler srcHandler = SharedFolderHandlerBuilder
				.createSharedFolderHandler(srcFolder);
		try {
			destHandler.open();
			srcHandler.open();
			// A missing source folder skips the copy and delete, but the company databases are
			// still synced below.
			if (srcHandler.exists()) {
				if (!destHandler.exists()) {
					destHandler.mkdirs();
				}
				destHandler.copyDirectory(srcFolder);
				if (!srcHandler.deleteFile()) {
					msgService.warn(
							MessageCategory.APPLICATION,
							new ODataServiceException(8209).getLocalizedMessage());
				}
			}
		} catch (IOException e) {
			// Both catch branches log, warn and rethrow as IllegalStateException, so the update
			// stops and the sync below is skipped.
			logger.error("Error when copy directory from " + oldFolder + " to "
					+ o.getUri(), e.getStackTrace());
			msgService.warn(MessageCategory.APPLICATION, e.getMessage());
			throw new IllegalStateException(e.getMessage(), e);
		} catch (Exception e) {
			logger.error("Error when copy directory from " + oldFolder + " to "
					+ o.getUri(), e.getStackTrace());
			msgService.warn(MessageCategory.APPLICATION, e.getMessage());
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			destHandler.close();
			srcHandler.close();
		}
		// Passing the old URI makes the sync include each company's old Attachments folder.
		syncShareFolderToCompanyDB(o,oldFolder);

	}
	
	
 
	private void syncShareFolderToCompanyDB(SharedFolder o, String ...args) {
		List<SUnit> sunits =em.createQuery("select t from SUnit t where t.sharedFolder.id =:id",SUnit.class).setParameter("id", o.getId()).getResultList();
		String preFolderName="";
		// An optional first extra argument is the previous folder URI; without it oldFolder stays
		// null for every tenant.
		if(args.length>0){
			preFolderName=args[0];
		}	
		if(CollectionUtils.isNotEmpty(sunits)){
			for(SUnit s: sunits){
				List<Tenant> tenants = s.getTenants();
				if(CollectionUtils.isNotEmpty(tenants)){
					for(Tenant t: tenants){
						SharedFolderDestination oldFolder=null;
						if(args.length>0){
							oldFolder = new SharedFolderDestination();
							// For example, an old URI \\host\old and company name C1 give
							// \\host\old\C1\Attachments, while the destination is the folder's new
							// root URI.
							oldFolder.setURI(preFolderName+"\\"+t.getCompanyDB().getCompanyName()+"\\"+"Attachments");
							oldFolder.setLoginUserName(o.getUserName());
							oldFolder.setLoginUserPassword(o.getUserPassword());
						}
						SharedFolderDestination dest = new SharedFolderDestination();
						dest.setURI(o.getUri());
						dest.setLoginUserName(o.getUserName());
						dest.setLoginUserPassword(o.getUserPassword());
						companyhelper.syncSBOSharedFolderTo(t.getCompanyDB(),oldFolder,dest);
					}
				}
			}
		}
	}
}
