/*
 * Exposes backup-service operations as bindable OData functions: deleting backup-service records
 * and rewriting their link, plus RSP calls that start schema or server backups, restores and
 * uploads and report their status. Each RSP call resolves ServerName to a DB server instance, then
 * to the backup service bound to it, then (for schema calls) to the company on that server. A
 * numbered ODataServiceException is thrown at the first step that finds nothing, before
 * BackupServiceService is called. Failures from the delegate are logged with the call's parameters
 * and rethrown unchanged. Status lookups need the monitor to report the service available, then
 * pick the entry whose GUID matches and convert its dates with correctTimeZoneOffset.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.binding.BackupStatusResult;
import com.sap.businessone.sld.binding.RSPStatus;
import com.sap.businessone.sld.dao.impl.BackupServiceDaoImpl;
import com.sap.businessone.sld.dao.impl.CompanyDBDaoImpl;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.model.BackupService;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.monitor.BackupServiceMonitor;
import com.sap.businessone.sld.monitor.MonitoringStatus;
import com.sap.businessone.sld.monitor.MonitoringStatusParam;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("BackupWebService")
public class BackupWebService {

    private final Logger logger = LoggerFactory.getLogger(BackupWebService.class);

    /**
     * With required=false, Spring can still create the bean where no request can be injected,
     * leaving this field null.
     */
    @Autowired(required=false)
    HttpServletRequest request;

    @Autowired
    private BackupServiceDaoImpl backupServiceDao;

    @Autowired
    private BackupServiceService  backupServiceService;

    @Autowired
    private DBServerInstanceDaoImpl dbServerInstanceDao;

    @Autowired
    private CompanyDBDaoImpl companyDAO;

    @Autowired
    private BackupServiceMonitor backupServiceMonitor;
    
    /**
     * Returned unchanged by rspGetInterfaceVersion.
     */
    private String RSP_VERSION = "4";

    /**
     * Finds the backup service for the host and tries to remove its scheduled backups, then
     * deletes the record; returns true once the delete has run.
     */
    @WebInvoke(method=HttpMethod.POST)
    @WebMethod(name="DeleteBackupService",  parameters={"hostname"}, isBindable=true, isSideEffecting= true)
    public boolean deleteBackupService(String hostname) throws IOException {
        try {
            BackupService bs = backupServiceDao.getBackupServiceByHostname(hostname);
            // No service for the host gives 15001, with an empty first argument and the hostname
            // second.
            if (bs == null)
                throw new ODataServiceException(15001, new Object[]{"", hostname});
            String link = bs.getLink();
            try {
                backupServiceService.removeScheduledBackup(link, hostname);
            } catch (Exception e) {
                // A failed schedule removal is only logged, so the record is still deleted below.
                logger.warn("Failed to remove scheduled backups on {}.", link==null? "null" : link, e );
           }
            backupServiceDao.delete(bs);
        } catch (ODataServiceException e) {
            // Rethrown as is so the 15001 above keeps its code instead of becoming 621 in the next
            // catch.
            throw e;
        } catch (Exception ex) {
            // Any other failure, such as the DAO lookup or delete, is reported as 621 with the
            // hostname, or an empty string when it is null.
            throw new ODataServiceException(621, new Object[]{"",  hostname == null? "" :  hostname});
        }
        return true;
    }

    /**
     * Deletes every backup service that shares the given link, removing each one's scheduled
     * backups first under its own logical machine's hostname.
     */
    @WebInvoke(method=HttpMethod.POST)
    @WebMethod(name="DeleteBackupServiceByLink",  parameters={"link"}, isBindable=true, isSideEffecting= true)
    public boolean deleteBackupServiceByLink(String link) throws IOException {
        try {
            List<BackupService> bsList = backupServiceDao.getBackupServicesByLink(link);
            // No matching services is reported as code 500 without arguments.
            if (bsList.isEmpty())
                throw new ODataServiceException(500);
                                
            for (BackupService bs : bsList) {
                try {
                    // A null logical machine would raise an exception inside this inner try, so it
                    // is only logged and the record is still deleted.
                    backupServiceService.removeScheduledBackup(link, bs.getLogicalMachine().getHostname());                 
                } catch (Exception e) {
                    logger.warn("Failed to remove schedule backups on {}.", link==null? "null" : link, e );
                }
                // A failure here leaves the loop and is reported as 620 with the link; services
                // handled in earlier iterations have already been passed to delete.
                backupServiceDao.delete(bs);
            }
        } catch (ODataServiceException e) {
            throw e;
        } catch (Exception ex) {
            throw new ODataServiceException(620, new Object[]{"",  link == null? "" :  link});
        }
        return true;
    }

    /**
     * The ID only locates the current link; every service sharing that link, including this one,
     * is given the new link. Example: services 1 and 2 share link A; calling with ID 1 and link B
     * leaves both with B.
     */
    @WebInvoke(method=HttpMethod.POST)
    @WebMethod(name="UpdateLinkInBackupServices",  parameters={"ID", "link"}, isBindable=true, isSideEffecting= true)
    public boolean updateLinkInBackupServices(int id, String link) throws IOException {
        try {
            BackupService bs = backupServiceDao.getBackupServiceByID(id);
            if (bs == null)
                throw new ODataServiceException(500);
            List<BackupService> bsList = backupServiceDao.getBackupServicesByLink(bs.getLink());
            for (BackupService bs1 : bsList) {
                bs1.setLink(link);
                // Services that already have an id are merged; any without one are persisted.
                if (bs1.getId() != null)
                    backupServiceDao.merge(bs1);
                else
                    backupServiceDao.persist(bs1);
            }
        } catch (ODataServiceException e) {
            throw e;
        } catch (Exception ex) {
            throw new ODataServiceException(620, new Object[]{"",  link == null? "" :  link});
        }
        return true;
    }
    
    /**
     * Starts a backup of one company schema. KillOtherSessions chooses the path: "Cancel" refuses
     * when sessions are open, "Kill" asks createBackup to end them, and any other value, null
     * included, starts the backup without either. The comparisons are case-sensitive.
     */
    @WebInvoke(method=HttpMethod.POST)
    @WebMethod(name="RSPBackupSchema", parameters={"ServerName", "SchemaName", "Zip", "GUID", "KillOtherSessions"})
    public boolean rspBackupSchema(String ServerName, String SchemaName, String Zip, String GUID, String KillOtherSessions) throws IOException {
        
        DBServerInstance dbServer = dbServerInstanceDao.get(ServerName);
        if (dbServer == null)
            throw new ODataServiceException(15011, new Object[]{ServerName});         
        BackupService bs = backupServiceDao.getBackupServiceByDBInstance(dbServer);
        // This 15001 is given the resolved instance name, while the other methods pass ServerName
        // as received.
        if (bs == null)
            throw new ODataServiceException(15001, new Object[]{dbServer.getName()});      
        CompanyDB companyDB = companyDAO.companyOnDB(dbServer, SchemaName);
        if (companyDB == null)
            throw new ODataServiceException(15013, new Object[]{SchemaName, dbServer.getName()});

        try {
            // Open sessions are checked on every call, though only the "Cancel" branch uses the
            // result.
            boolean hasOpenSessions = backupServiceService.checkOpenSessions(companyDB, bs); 
            if("Cancel".equals(KillOtherSessions) && hasOpenSessions ) {
                // Thrown inside the try, and passed through unchanged by the first catch, so it is
                // not logged as a failure.
                throw new ODataServiceException(618, new Object[]{SchemaName, dbServer.getName()});
            }
            
            if ("Kill".equals(KillOtherSessions)) {
                // Zip defaults to "No" and GUID to an empty string when they are null; the extra
                // true argument asks createBackup to end other sessions.
                backupServiceService.createBackup(companyDB, bs, Zip==null ?  "No" : Zip, GUID==null? "": GUID, true);
            } else {
                backupServiceService.createBackup(companyDB, bs, Zip==null?  "No" : Zip, GUID==null? "" : GUID);
            }            
        } catch (ODataServiceException odEx) {
            throw odEx;
        } catch (Exception ex) {
            // Records every request parameter before the original exception is rethrown unchanged.
            logger.error(String.format("::BackupWebService::rspBackupSchema::ServerName:%s;SchemaName:%s;Zip:%s;KillOtherSessions:%s;GUID:%s::", 
                LogUtils.getString(ServerName),
                LogUtils.getString(SchemaName),
                LogUtils.getString(Zip),
                LogUtils.getString(KillOtherSessions),
                LogUtils.getString(GUID)), ex);
            throw ex;
        }
        return true;
    }

    /**
     * Restores a company schema from a backup; null Timestamp, RenameToName and GUID are passed on
     * as empty strings.
     */
    @WebInvoke(method=HttpMethod.POST)
    @WebMethod(name="RSPRestoreBackup", parameters={"ServerName", "SchemaName", "Timestamp", "RenameToName", "GUID"})
    public boolean rspRestoreBackup(String ServerName, String SchemaName, String Timestamp, String RenameToName, String GUID) throws IOException {

        DBServerInstance dbServer = dbServerInstanceDao.get(ServerName);
        if(dbServer == null)
            throw new ODataServiceException(15011, new Object[]{ServerName});
        BackupService bs = backupServiceDao.getBackupServiceByDBInstance(dbServer);
        if (bs == null)
            throw new ODataServiceException(15001, new Object[]{ServerName});
        CompanyDB companyDB = companyDAO.companyOnDB(dbServer, SchemaName);
        if (companyDB == null)
            throw new ODataServiceException(15013, new Object[]{SchemaName, dbServer.getName()});

        try {
            backupServiceService.restoreBackup(companyDB, bs, Timestamp == null? "" : Timestamp, RenameToName == null? "" : RenameToName, GUID==null? "": GUID);
        } catch (Exception ex) {
            logger.error(String.format("::BackupWebService::rspRestoreBackup::ServerName:%s;SchemaName:%s;timestamp:%s;renameToName:%s;GUID:%s::", 
                LogUtils.getString(ServerName),
                LogUtils.getString(SchemaName),
                LogUtils.getString(Timestamp),
                LogUtils.getString(RenameToName),
                LogUtils.getString(GUID)), ex);
            throw ex;
        }
        return true;
    }

    /**
     * Backs up the whole server instance, so no company lookup is needed; DeleteOlderBackups
     * defaults to "No" and GUID to an empty string.
     */
    @WebInvoke(method=HttpMethod.POST)
    @WebMethod(name="RSPBackupServer", parameters={"ServerName", "DeleteOlderBackups", "GUID"})
    public boolean rspBackupServer(String ServerName, String DeleteOlderBackups, String GUID) throws IOException {
        
        DBServerInstance dbServer = dbServerInstanceDao.get(ServerName);
        if (dbServer == null)
            throw new ODataServiceException(15011, new Object[]{ServerName});
        BackupService bs = backupServiceDao.getBackupServiceByDBInstance(dbServer);
        if (bs == null)
            throw new ODataServiceException(15001, new Object[]{ServerName});

        try {
            backupServiceService.backupServer(dbServer, bs, DeleteOlderBackups == null? "No" : DeleteOlderBackups, GUID==null? "": GUID);
        } catch (Exception ex) {
            logger.error(String.format("::BackupWebService::rspBackupServer::ServerName:%s;deleteOlderBackups:%s;GUID:%s::", 
                LogUtils.getString(ServerName),
                LogUtils.getString(DeleteOlderBackups),
                LogUtils.getString(GUID)), ex);
            throw ex;
        }
        return true;
        
    }
    
    /**
     * @return the RSP interface version
     */
    @WebInvoke(method=HttpMethod.POST)
    @WebMethod(name="RSPGetInterfaceVersion")
    public String rspGetInterfaceVersion() {
        
        return RSP_VERSION; 
        
    }

    
    /**
     * Returns the status of the operation whose GUID matches, filled from one BackupStatusResult
     * plus the service's link.
     */
    @WebInvoke(method=HttpMethod.POST)
    @WebMethod(name="RSPGetStatus", parameters = {"ServerName", "GUID"})
    public RSPStatus rspGetStatus(String ServerName, String GUID ) {
        
        List <BackupStatusResult> backupStatusParamList = null;
        MonitoringStatusParam backupServiceMonitoringStatus = null;
        
        DBServerInstance dbServer = dbServerInstanceDao.get(ServerName);
        if(dbServer==null)
        {
            throw new ODataServiceException(15011, new Object[]{ServerName});
        }
        
        BackupService backupService = backupServiceDao.getBackupServiceByDBInstance(dbServer);
        if(backupService!=null)
        {
            // The monitor state is checked before the list is read, but the list is still fetched
            // before the availability test below.
            backupServiceMonitoringStatus = backupServiceMonitor.checkMonitoringStatus(backupService);

            backupStatusParamList = backupServiceService.getBackupStatusList(dbServer, backupService);

            // Any monitor state other than AVAILABLE stops the call with 15012 and that state's
            // text.
            if(backupServiceMonitoringStatus.getStatusCode() != MonitoringStatus.AVAILABLE.getIntValue())
            {
                throw new ODataServiceException(15012, new Object[]{ServerName, backupServiceMonitoringStatus.getStatus()});
            }
            for(BackupStatusResult result : backupStatusParamList)
            {
                // An entry with this schema name, in any letter case, is never returned as a
                // status.
                if(result.getSchemaName().equalsIgnoreCase("_backedUpSchemaNames"))
                    continue;
                // Matching ignores case. A null GUID never matches, so the loop finishes and 15017
                // is thrown.
                if(GUID!=null && result.getGuid()!=null && GUID.equalsIgnoreCase(result.getGuid()))
                {
                    RSPStatus status = new RSPStatus();
                    
                    status.setBackupFolder(result.getBackupFolder());
                    status.setSchemaName(result.getSchemaName());
                    status.setLastStatus(result.getLastStatus());
                    // Both dates come back as yyMMddHHmmss strings, shifted by the local zone
                    // offset.
                    status.setLastSuccessfulBackupStartDate(correctTimeZoneOffset(result.getLastSuccess()));
                    status.setLastOperationStartDate(correctTimeZoneOffset(result.getLastTimestamp()));
                    status.setResultCode(result.getResultCode());
                    status.setResultInfo(result.getResultInfo());
                    status.setGuid(result.getGuid());
                    status.setBackupServiceAddress(backupService.getLink());
                    return status;
                }
            }

        }
        else
        {
            // A server instance with no backup service gives 15001.
            throw new ODataServiceException(15001, new Object[]{ServerName});
        }
        // Reached only when the service is available and no entry matched the GUID.
        throw new ODataServiceException(15017);
    }
    
    
    /**
     * Shifts the date back by the JVM default zone's offset at that instant (raw offset plus DST
     * savings when in effect), then formats it as yyMMddHHmmss in the same zone, so the text shows
     * the UTC wall-clock time. A null date gives null.
     */
    private String correctTimeZoneOffset(Date dateWithOffset)
    {
        if(dateWithOffset==null)
        {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = calendar.getTimeZone();
        int offset = timeZone.getRawOffset();
        if(timeZone.inDaylightTime(dateWithOffset))
        {
            offset = offset + timeZone.getDSTSavings();
        }
        
        // Integer division splits the millisecond offset. Example: +5:30 is 19,800,000 ms, giving
        // 5 hours and 30 minutes. For -3:30 Java keeps the sign in both division and remainder,
        // giving -3 and -30, so the shift below moves the time forward.
        int offsetHrs = offset / 1000 / 60 / 60;
        int offsetMins = offset / 1000 / 60 % 60;
        
        calendar.setTime(dateWithOffset);
        // Example for a +1:00 zone with no DST: offset 3,600,000 ms gives 1 hour and 0 minutes, so
        // 12:30:00 becomes 11:30:00 in the HHmmss part.
        calendar.add(Calendar.HOUR_OF_DAY, (-offsetHrs));
        calendar.add(Calendar.MINUTE, (-offsetMins));
        
        // A new formatter is made on each call; it uses the default time zone, matching the
        // Calendar above.
        SimpleDateFormat dateFormat =  new SimpleDateFormat("yyMMddHHmmss");
        return dateFormat.format(calendar.getTime());
        
    }
    
    /**
     * Passes the share location, credentials and zip path to uploadContent as given; unlike the
     * backup calls, nulls are not replaced with defaults.
     */
    @WebInvoke(method=HttpMethod.POST)
    @WebMethod(name="RSPUpload", parameters = {"ServerName", "SchemaName", "GUID", "ServerShare", "SubFolder", "User", "Password", "PathToZipFile"})
    public boolean rspUpload(String ServerName, String SchemaName, String GUID, String ServerShare,
            String SubFolder, String User, String Password, String PathToZipFile)
    {
        DBServerInstance dbServer = dbServerInstanceDao.get(ServerName);
        if(dbServer==null)
            throw new ODataServiceException(15011, new Object[]{ServerName});
        BackupService backupService = backupServiceDao.getBackupServiceByDBInstance(dbServer);
        if(backupService==null)
            throw new ODataServiceException(15001, new Object[]{ServerName});
        CompanyDB companyDB = companyDAO.companyOnDB(dbServer, SchemaName);
        if(companyDB==null)
            throw new ODataServiceException(15013, new Object[]{SchemaName, dbServer.getName()});
        try {
            backupServiceService.uploadContent(companyDB, backupService, GUID, ServerShare, SubFolder, User, Password, PathToZipFile);
        } catch (Exception ex) {
            // Password is left out of the logged parameters, while User and the paths are
            // included.
            logger.error(String.format("::BackupWebService::rspUpload::ServerName:%s;SchemaName:%s;GUID:%s;ServerShare:%s;SubFolder:%s;User:%s;PathToZipFile:%s::", 
                LogUtils.getString(ServerName),
                LogUtils.getString(SchemaName),
                LogUtils.getString(GUID),
                LogUtils.getString(ServerShare),
                LogUtils.getString(SubFolder),
                LogUtils.getString(User),
                LogUtils.getString(PathToZipFile)
                ), ex);
            throw ex;
        }
        return true;        
    }
    
    /**
     * Returns whatever uploadContentStatus gives back, unchanged; any exception from it is logged
     * with the parameters and rethrown.
     */
    @WebInvoke(method=HttpMethod.POST)
    @WebMethod(name="RSPUploadStatus", parameters = {"ServerName", "SchemaName", "GUID"})
    public RSPStatus rspGetUploadStatus(String ServerName, String SchemaName, String GUID)
    {
        DBServerInstance dbServer = dbServerInstanceDao.get(ServerName);
        if(dbServer==null)
            throw new ODataServiceException(15011, new Object[]{ServerName});
        BackupService backupService = backupServiceDao.getBackupServiceByDBInstance(dbServer);
        if(backupService==null)
            throw new ODataServiceException(15001, new Object[]{ServerName});
        CompanyDB companyDB = companyDAO.companyOnDB(dbServer, SchemaName);
        if(companyDB==null)
            throw new ODataServiceException(15013, new Object[]{SchemaName, dbServer.getName()});
        RSPStatus retValue = null;
        try {            
            retValue = backupServiceService.uploadContentStatus(companyDB, backupService, GUID);            
        } catch (Exception ex) {
            logger.error(String.format("::BackupWebService::rspGetUploadStatus::ServerName:%s;SchemaName:%s;GUID:%s::", 
                    LogUtils.getString(ServerName),
                    LogUtils.getString(SchemaName),
                    LogUtils.getString(GUID)
                    ), ex);
            throw ex;
        }
        return retValue;
    }

}
