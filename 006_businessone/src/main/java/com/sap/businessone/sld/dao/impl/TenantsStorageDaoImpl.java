/*
 * Validates and maintains tenant storage locations. Both persist and merge trim and check the URI
 * for format, for existence using the stored credentials, and for uniqueness. They then write back
 * the URI that the uniqueness check returns. When an existing entity's URI changes, the old
 * folder's contents are copied to the new location and the old folder is deleted. delete is
 * refused while any SUnit still refers to the storage.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.jpa.EntityProxy;
import com.sap.businessone.sld.function.UrlValidateService;
import com.sap.businessone.sld.message.MessageCategory;
import com.sap.businessone.sld.message.MessageService;
import com.sap.businessone.sld.model.TenantsStorage;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("TenantsStorageDAO")
public class TenantsStorageDaoImpl extends GenericDAOImpl<TenantsStorage>{
    private static final Logger logger = LoggerFactory.getLogger(TenantsStorageDaoImpl.class);
	
	@Autowired
	private UrlValidateService urlvalidateservice ;
	@Autowired
	private MessageService msgService;
	
	@Override
	public TenantsStorage merge(TenantsStorage o){
		// Merge calls checkUpdateURI without an em.contains test; checkUpdateURI itself returns
		// unless the object is an EntityProxy.
		checkNetworkPath(o);
		checkUpdateURI(o);
		return super.merge(o);
	}
    
    @Override
    public void persist(TenantsStorage o) {
        checkNetworkPath(o);
        if(em.contains(o)){
        	checkUpdateURI(o);
        }
        super.persist(o);
    }
    
    @Override
	public void delete(TenantsStorage obj) {
		checkReference(obj);
		super.delete(obj);
	}
	
	private void checkReference(TenantsStorage obj){
		long count =0;
		// Counts SUnit rows pointing at this storage; any count above zero aborts the delete with
		// code 505.
		count = em.createQuery("SELECT count(t) from SUnit t where t.tenantsStorage=:target",Long.class)
				  .setParameter("target", obj)
				  .getSingleResult();
		if(count > 0){
			throw new ODataServiceException(505);
		}
	}


//--->>---- validate network path -------------
    private void checkNetworkPath(TenantsStorage tenantsStorage){
    	// The trimmed URI is validated and then stored back on the entity in whatever form
    	// checkURIUnique returns.
    	String uri = tenantsStorage.getUri().trim();
        urlvalidateservice.checkURI(uri);
        urlvalidateservice.checkFileExist(uri, tenantsStorage.getUserName(), tenantsStorage.getUserPassword());
        uri = urlvalidateservice.checkURIUnique(tenantsStorage, uri ,tenantsStorage.getId() );
        tenantsStorage.setUri(uri);
    }
    
    private void checkUpdateURI(TenantsStorage o){
    	if (!(o instanceof EntityProxy))
				return;
    	EntityProxy<TenantsStorage> proxyEntity = (EntityProxy<TenantsStorage>) o;
    	 TenantsStorage old = proxyEntity.getOldEntity();
    	 
    	 // The comparison ignores case, so a URI that differs only in letter case does not trigger
    	 // a move.
    	 if(!old.getUri().equalsIgnoreCase(o.getUri()))
    		 afterUpdateURI(o, old.getUri());
    	 
    }
    
    /**
     * Both folders are opened with the storage's current credentials. Nothing is copied when the
     * old folder does not exist. Otherwise the destination is created if needed, the contents are
     * copied, and a failed delete of the old folder only raises a warning message. Any exception
     * is logged, reported as a warning and rethrown as IllegalStateException, which aborts the
     * save. The finally block closes both handlers either way.
     */
    private void afterUpdateURI(TenantsStorage o , String oldFolder){
    	// 1. copy all files
    	// 2. delete old folder
    	SharedFolderDestination srcFolder  = new SharedFolderDestination();
    	srcFolder.setURI(oldFolder);
    	srcFolder.setLoginUserName(o.getUserName());
    	srcFolder.setLoginUserPassword(o.getUserPassword());
    	SharedFolderDestination destFolder = new SharedFolderDestination();
    	destFolder.setURI(o.getUri());
    	destFolder.setLoginUserName(o.getUserName());
    	destFolder.setLoginUserPassword(o.getUserPassword());
    	SharedFolderHandler destHandler =SharedFolderHandlerBuilder.createSharedFolderHandler(destFolder);
        SharedFolderHandler srcHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(srcFolder);
        try {
            destHandler.open();
        	srcHandler.open();
        	if(srcHandler.exists()){
        		// create new directory if folder not exist
        		if(!destHandler.exists())
        			destHandler.mkdirs();
        		destHandler.copyDirectory(srcFolder);
	            if(!srcHandler.deleteFile()){
	                msgService.warn(MessageCategory.APPLICATION,new ODataServiceException(8209).getLocalizedMessage());
	            }
        	}
        } catch (IOException e) {
        	logger.error("Error when copy directory from " +oldFolder +" to " +o.getUri(),e.getStackTrace());
            msgService.warn(MessageCategory.APPLICATION,e.getMessage());
            throw new IllegalStateException(e.getMessage(), e);
        }catch (Exception e) {
        	logger.error("Error when copy directory from " +oldFolder +" to " +o.getUri(),e.getStackTrace());
        	msgService.warn(MessageCategory.APPLICATION,e.getMessage());
        	throw new IllegalStateException(e.getMessage(), e);
        }finally{
        	destHandler.close();
        	srcHandler.close();
        	srcFolder = null;
        	destFolder = null;
        	destHandler = null;
        	srcHandler = null;
        }
    	
    }
//    ----<<----- validate network path ----------
}
