/*
 * Keeps a cache file in a company template repository's Cache folder that describes a backup file.
 * execute reads the task properties, then resolves the service unit, the customer and the database
 * server instance. It looks for a repository that holds the backup file, checking the reseller's
 * repositories first and the service unit's repository second. It then writes or refreshes
 * "<backup name>.cache", which holds the backup's last-modified stamp, the company database
 * version and the localization. The cache is rebuilt only when the stored stamp differs from the
 * file's stamp. Any failure is recorded on the task instead of being thrown.
 */
package com.sap.businessone.sld.taskoperation;

import com.sap.businessone.dboperation.CompanyDBOperationHelper;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.CompanyTemplateRepository;
import com.sap.businessone.sld.model.Customer;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.model.Reseller;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandler;
import com.sap.businessone.sld.sharedFolder.SharedFolderHandlerBuilder;
import com.sap.businessone.sld.taskframework.core.TaskOperation;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.PathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateCompanyTemplateRepositoryCacheFolder extends TaskOperation{
    private static final Logger logger = LoggerFactory.getLogger(CreateCompanyTemplateRepositoryCacheFolder.class);

    /**
     * Used only in generateCacheFile, to read the version and localization of the in-memory
     * CompanyDB.
     */
    private CompanyDBOperationHelper companyhelper = WebContext.getBeanFactory().getBean(CompanyDBOperationHelper.class);
    
    @Override
    public void execute() {
        logger.info("Execute create backup cache file task");

        EntityManager em = getTaskEntityManager();
        Task task = em.find(Task.class, getTaskId());
        // Task start
        task.setStartTime(new Date());
        try{
            TaskProperty tp = TaskUtil.findTaskProperty(task, "ServiceUnitID");
            Integer suId;
            if (null != tp) {
                 // A non-numeric value throws NumberFormatException. The Throwable handler below
                 // catches it and records it on the task, as it does for every failure in this
                 // method.
                 suId = Integer.parseInt(tp.getValue());
            }else{
                logger.error("No ServiceUnitID property");
                throw new ODataServiceException(8112);
            }
            
            SUnit su = getBOEntityManager().find(SUnit.class, suId);
            if(null == su){
                logger.error("ServiceUnit " + suId + "does not exist.");
                throw new ODataServiceException(3000);
            }
            
            tp = TaskUtil.findTaskProperty(task, "CustomerID");
            Integer customerId;
            if (null != tp) {
                customerId = Integer.parseInt(tp.getValue());
            }else{
                logger.error("No CustomerID property");
                throw new ODataServiceException(8203);
            }
            // find customer
            Customer customer = getBOEntityManager().find(Customer.class, customerId);
            if(null == customer){
                logger.error("Customer with id " +customerId+"does not exist.");
                throw new ODataServiceException(3331,customerId);
            }
            
            tp = TaskUtil.findTaskProperty(task, "BackupFile");
            String backupFile;
            if (null != tp) {
                backupFile = tp.getValue();
            }else{
                logger.error("No backup file property");
                throw new ODataServiceException(8207);
            }
            // modify backup file path
            tp = TaskUtil.findTaskProperty(task, "StorageURI"); 
            // StorageURI is optional. When it is present, the backup path becomes
            // PathUtil.join(storageUri, backupFile), and that full path is what containsBackupFile
            // later compares against.
            if(tp != null){
                String storageUri = tp.getValue();
                backupFile = PathUtil.join(storageUri, backupFile);
            }
            
            tp = TaskUtil.findTaskProperty(task, "DBServerInstanceID");
            Integer DBServerInstanceID;
            if (null != tp) {
            	DBServerInstanceID = Integer.parseInt(tp.getValue());
            }else{
                logger.error("No DBServerInstanceID property");
                throw new ODataServiceException(8104);
            }
            DBServerInstance dbinst = getBOEntityManager().find(DBServerInstance.class, DBServerInstanceID);
                
            if(dbinst == null){
            	throw new ODataServiceException(520, DBServerInstanceID);
            }
            
            tp = TaskUtil.findTaskProperty(task, "DBName");
            String dbName;
            if (null != tp) {
            	dbName = tp.getValue();
            } else {
                logger.error("No company DBName property");
                throw new ODataServiceException(8111);
            }

            // Built only to carry the database name and server instance to the helper calls. It is
            // not persisted here.
            CompanyDB companyDB = new CompanyDB();
            companyDB.setName(dbName);
            companyDB.setDbSvrInstance(dbinst);
            
            // find the company template repository that holds the backup file:
            // first query by reseller, then by serviceUnit.
            CompanyTemplateRepository ctr = null;
            Reseller reseller = customer.getReseller();
            if(null != reseller){
                TypedQuery<CompanyTemplateRepository> query = getBOEntityManager().createQuery(
                		"select c from CompanyTemplateRepository c where c.reseller.id=:resellerId",
                        CompanyTemplateRepository.class);
                query.setParameter("resellerId", reseller.getId());
                List<CompanyTemplateRepository> list = query.getResultList();
                // The first reseller repository that holds the file wins. The service unit's
                // repository is checked only when none of them does.
                if(CollectionUtils.isNotEmpty(list)){
                    for( CompanyTemplateRepository item: list){
                        if(containsBackupFile(item, backupFile)){
                            ctr = item;
                            break;
                        }
                    }
                }
            }
            
            if(null == ctr && containsBackupFile(su.getCompanyTemplateRepository(),backupFile)){
                ctr = su.getCompanyTemplateRepository();
            }
            
            // When no repository holds the backup file, no cache work is done and the task is
            // still marked successful.
            if(null != ctr){
                // check if cache file exists and last modified  matches?
                String rootPath = ctr.getUri();
                // Paths are joined with backslashes, so a URI of "R" or "R\" both give "R\Cache".
                if(!rootPath.endsWith("\\")){
                    rootPath = rootPath +"\\";
                }
                rootPath = rootPath +"Cache";
                
                SharedFolderDestination folderDest = new SharedFolderDestination();
                folderDest.setURI(rootPath);
                SharedFolderHandler fileHandler = null;
                try{
                	fileHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(folderDest);
                	fileHandler.open();
        	        fileHandler.mkdirs();
                }catch(Exception e){
	                logger.error(LogUtils.getCurMethod() + "Create Cache folder in CompanyTemplateRepository failed::",e);
	                throw new ODataServiceException(8206, rootPath);	
                }
                
                SharedFolderDestination bakDesc = new SharedFolderDestination();
                bakDesc.setURI(backupFile);
                SharedFolderHandler bakHandler = null;
                bakHandler = SharedFolderHandlerBuilder.createSharedFolderHandler(bakDesc);
                bakHandler.open();
                // A missing backup file leaves the cache untouched.
                if(bakHandler.exists()){
                	File bakFile = new File(bakHandler.getReachablePathBySLDOS());
        	        long lastModified = bakFile.lastModified();
        	        // Takes the text after the last backslash, or the whole path if there is none.
        	        // For "X\Y\a.bak" the cache file is "a.bak.cache", appended straight onto the
        	        // reachable Cache path.
        	        String fileName = backupFile.substring(backupFile.lastIndexOf("\\") + 1);
                	File cacheFile = new File(fileHandler.getReachablePathBySLDOS() + fileName + ".cache");
        	        if(!cacheFile.exists()){
        	            generateCacheFile(cacheFile, lastModified, bakFile.getName(), companyDB);
        	        }else{
        	            // A missing or unreadable stamp counts as a mismatch and triggers
        	            // regeneration. If the delete fails, the old cache file stays.
        	            boolean isMatch = false;
        	            Long lm = getlastModified(cacheFile,bakFile.getName());
        	            if(null != lm){
        	                isMatch = (lastModified == lm.longValue());
        	            }
        	            if(!isMatch){
        	                boolean success = cacheFile.delete();
        	                if(success){
        	                    generateCacheFile(cacheFile, lastModified,bakFile.getName(),companyDB);
        	                }
        	            }
        	        }
                }
                if(bakHandler != null){
	                bakHandler.close();
                }
                if(fileHandler != null){
                	fileHandler.close();
                }
            }

            // Success fields are written in their own task transaction after all file work is
            // done.
            beginTaskTransaction();
            task.setErrorCode("0");
            task.setEndTime(new Date());
            task.setProgressPercentage(100);
            task.setStatus("Successful");
            commitTaskTransaction();
            logger.info("execute create backup cache file task successful.");
            EventLogger.logEventDetail(EventLogger.Level.Info, getEventId(), task.getDescription(),
                    null, null );
        }catch (Throwable e) {
            // Catching Throwable means execute never propagates a failure. The error message goes
            // to the task record and to the event log instead.
            beginTaskTransaction();
            String message = TaskUtil.logError(e, task);
            commitTaskTransaction();
            logger.error(LogUtils.getCurMethod() +"executing create backup cache file task failed::",e);
            EventLogger.logEventDetail(EventLogger.Level.Error, getEventId(), task.getDescription(),
                    message, null );
        }
    }
    
    /**
     * Returns the number after the colon on a line whose key is exactly
     * "LASTMODIFIED(<bakFileName>)". It returns null when no such line exists. A line must split
     * into exactly two parts on ":", and if several lines match, the last one counts.
     */
    private Long getlastModified(File cacheFile, String bakFileName) {
    	Long lastModified = null;
    	FileInputStream fis = null;
    	InputStreamReader isr = null;
    	BufferedReader br = null;
    	try{
    	    fis = new FileInputStream(cacheFile);
    	    isr = new InputStreamReader(fis);
    	    br = new BufferedReader(isr);
    	    String line = null;
    	    while((line = br.readLine()) != null ){
    	        String[] strs = line.split(":");
    	        if(null != strs && strs.length ==2){
    	            if(strs[0].equals("LASTMODIFIED(" + bakFileName +")")){
    	                String lastModifiedStr = strs[1];
    	                if(null != lastModifiedStr && !lastModifiedStr.isEmpty() ){
    	                    lastModified = Long.parseLong(lastModifiedStr);
    	                }
    	            }
    	        }   
    	    }
    	}catch(Exception ex){
    	    // an unreadable cache file yields the value read so far
    	}finally{
    	    // Readers are closed from the outermost wrapper inward. Each close failure is logged
    	    // and does not stop the remaining closes.
    	    if(null != br){
    	        try {
                    br.close();
                } catch (IOException e) {
                    logger.error(LogUtils.getCurMethod() +"closing buffered reader failed::",e);
                }
    	    }
    	    if(null != isr){
    	        try {
                    isr.close();
                } catch (IOException e) {
                    logger.error(LogUtils.getCurMethod() +"closing input stream reader failed::",e);
                }
    	    }
    	    if(null != fis){
    	        try {
                    fis.close();
                } catch (IOException e) {
                    logger.error(LogUtils.getCurMethod() +"closing file input stream failed::",e);
                }
    	    }
    	}
    	return lastModified;
    }
    
    /**
     * Writes only when createNewFile actually creates the file; an existing file is left alone.
     * For the name "a.bak" and a stamp of 123, the content is
     * "LASTMODIFIED(a.bak):123\nVERSION:v\nLOCALIZATION:l" with no trailing newline. That first
     * line is the format getlastModified parses.
     */
    private void generateCacheFile(File cacheFile, long lastModified, String bakFileName, CompanyDB companyDB){
        StringBuffer buf = null;
        FileOutputStream fos = null;
        PrintWriter pw = null;
        try{
            boolean flag = cacheFile.createNewFile();
            if(flag){
                buf = new StringBuffer();
                fos = new FileOutputStream(cacheFile);
                pw = new PrintWriter(fos);
                String companyVersion = companyhelper.retrieveCompanyDBVersion(companyDB);
                String localization = companyhelper.getCompanyDBLocation(companyDB);
                buf.append("LASTMODIFIED(" + bakFileName + "):" + lastModified);
                buf.append("\n");
                buf.append("VERSION:" + companyVersion);
                buf.append("\n");
                buf.append("LOCALIZATION:" + localization);
                pw.write(buf.toString().toCharArray());
                pw.flush();
            }
        }catch(Exception e1){
            logger.error(LogUtils.getCurMethod() +"Create backup cache file failed::", e1);
            // Every failure, including errors from the helper lookups, becomes code 206 and
            // reaches the handler in execute.
            throw new ODataServiceException(206);
        }finally{
            if(null != pw){
                pw.close();
            }
            if(null != fos){
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.error(LogUtils.getCurMethod() +"closing file input stream failed::",e);
                }
            }
        }
    }
    
	/**
	 * Returns false for a null repository or an empty path. Otherwise it creates the repository
	 * root if needed and lists that root's direct children. It matches only a child whose full
	 * path equals backupFilePath ignoring case, so a file in a subfolder never matches.
	 */
	private boolean containsBackupFile(CompanyTemplateRepository ctr,
			final String backupFilePath) {
		boolean flag = false;
		if (null != ctr && !StringUtils.isEmpty(backupFilePath)) {
			String uri = ctr.getUri();
            SharedFolderDestination folderDest = new SharedFolderDestination();
            folderDest.setURI(uri);
            SharedFolderHandler fileHandler = null;
	        fileHandler = SharedFolderHandlerBuilder
	                .createSharedFolderHandler(folderDest);
	        try {
				fileHandler.open();
				fileHandler.mkdirs();
			} catch (IOException e) {
				e.printStackTrace();
			}
			File rootFile = new File(fileHandler.getReachablePathBySLDOS());

			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getPath().equalsIgnoreCase(backupFilePath);
				}
			};
			File[] files = rootFile.listFiles(filter);
			fileHandler.close();

			// listFiles returns null when the root cannot be listed, and that case is treated as
			// not found.
			if (null != files && 0 < files.length) {
				flag = true;
			}
		}
		return flag;
	}
}
