/*
 * Makes sure a Cache directory exists inside an implementation repository's shared folder. It
 * builds a shared-folder destination from the repository URI and credentials, opens a handler for
 * it, creates the directory under the path the handler reports as reachable, and closes the
 * handler.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.sld.model.ImplementationRepository;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.odataframework.annotation.Mock;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@Mock
public class ImplementationRepositoryService {
	private final Logger logger = LoggerFactory.getLogger(ImplementationRepositoryService.class);
	
	public void createCache(ImplementationRepository repository){
		
		SharedFolderDestination folder = new SharedFolderDestination();
		SharedFolderHandler folderHandler = null;
		
		String cacheFolder = repository.getUri();
		// The trailing backslash is added only when missing, so a URI that already ends in one is
		// left as is.
		if (!cacheFolder.endsWith("\\")) {
			cacheFolder += "\\";
		}
		
		folder.setURI(cacheFolder);
		folder.setLoginUserName(repository.getUserName());
		folder.setLoginUserPassword(repository.getUserPassword());
		folderHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(folder);
	
		try{
			folderHandler.open();
			
			// Cache is appended with no separator of its own, so the reachable path is expected to
			// end with one.
			String realCachePath = folderHandler.getReachablePathBySLDOS()+"Cache";
			File cachePath  = new File(realCachePath);
			if(!cachePath.exists()){
				cachePath.mkdirs();
			}
			
			
			folderHandler.close();
		}catch(IOException e1){
			logger.error(LogUtils.getCurMethod()+"Open ImplementationRepository file handler failed::", e1);
		}finally{
			folder = null;
			folderHandler = null;
		}
		
	
	}
}
