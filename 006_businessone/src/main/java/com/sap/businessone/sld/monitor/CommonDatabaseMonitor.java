/*
 * Checks the health of common databases by combining four things: the stored component status, the
 * status of the database instance that hosts each one, whether the database exists there, and how
 * its actual version compares with the recorded version and with its service unit's version.
 * checkMonitoringStatus(CommonDB) runs these steps in order and returns early at the offline,
 * instance, existence and null-version results, so later queries never run against an unreachable
 * host. An ODataServiceException raised during the steps becomes a status and a message instead of
 * propagating. Two web methods pick databases by instance and name, or by ID, and refresh each
 * through the inherited update methods.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.dboperation.ExternalDBOperation;
import com.sap.businessone.dboperation.commondb.CommonDBProxy;
import com.sap.businessone.dboperation.commondb.RetrieveVersion;
import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.CommonDBBaseDaoImpl;
import com.sap.businessone.sld.dao.impl.SUnitDaoImpl;
import com.sap.businessone.sld.function.DBInstanceService;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("CommonDatabaseMonitor")
public class CommonDatabaseMonitor extends AbstractMonitor {
    private static final Logger logger = LoggerFactory.getLogger(CommonDatabaseMonitor.class);
    
    @Autowired
    private CommonDBBaseDaoImpl commonDBDao;
    @Autowired
    private DBInstanceService databaseInstanceService;
    /**
     * The database instance monitor is reused so the hosting instance is checked with its own
     * rules before any query against the common database.
     */
    @Autowired
    private DatabaseInstanceMonitor dbMonitor;
    /**
     * Service unit DAO, used to find the service unit bound to a common database for the version
     * comparison.
     */
    @Autowired
    private SUnitDaoImpl suDao;
    
    /**
     * Code for a database whose version read from the database differs from the version recorded
     * for it.
     */
    private Integer getMessageCode4InconsistentVersion() {
        return new Integer(12203);
    }

    
    /**
     * Specify the message code if the database version is mismatched with service unit version.
     */
    private Integer getMessageCode4MismatchedVersion() {
        return new Integer(12204);
    }

    @Override
    protected Integer getMessageCode4Offline() {
        return new Integer(12202);
    }


    @Override
    protected Integer getMessageCode4Available() {
        return new Integer(12200);
    }


    @Override
    protected Integer getMessageCode4NotReachableWithMessage() {
        return new Integer(12201);
    }


    @Override
    public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
        if(entity == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        if(entity instanceof CommonDB) {
            return checkMonitoringStatus((CommonDB)entity);
        }
        return null;
    }
    /**
     * Monitor common database.
     * @param commonDB common database
     */
    public MonitoringStatusParam checkMonitoringStatus(CommonDB commonDB) {
        if(commonDB == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        MonitoringStatusParam statusParam = new MonitoringStatusParam();
        statusParam.setId(commonDB.getId());
        statusParam.setName(commonDB.getName());
        
        // An offline database is reported NOT_AVAILABLE, and no connection is attempted.
        if(ComponentStatus.OFFLINE.toString().equalsIgnoreCase(commonDB.getStatus())) {
            statusParam.merge(MonitoringStatus.NOT_AVAILABLE, getMessageCode4Offline());
            return statusParam;
        }
        try{
            // Any status other than ONLINE or OFFLINE, compared case-insensitively, adds a warning
            // with the offline code, but checking continues.
            if(!ComponentStatus.ONLINE.toString().equalsIgnoreCase(commonDB.getStatus())) {
                statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, getMessageCode4Offline());
            }
                
            //check the monitoring status of the database instance that hosts common database
            MonitoringStatusParam dbInstStatus = dbMonitor.updateMonitoringStatus(commonDB.getDbSvrInstance());
            // The hosting instance's result, including its messages, is merged into this one. When
            // its status code is at least NOT_REACHABLE's value, the method returns here and skips
            // the existence and version checks.
            statusParam.merge(dbInstStatus);
            if(dbInstStatus.getStatusCode() >= MonitoringStatus.NOT_REACHABLE.getIntValue()) {
                return statusParam;
            }
            
            // A reachable instance without a database of this name gives NOT_REACHABLE with code
            // 12201.
            boolean commonDBExist = databaseInstanceService.checkDatabaseExist(commonDB.getDbSvrInstance(), 
                      commonDB.getName());
            
            if(!commonDBExist) {
                statusParam.merge(MonitoringStatus.NOT_REACHABLE, getMessageCode4NotReachableWithMessage());
                return statusParam;
            }
            
            // The version is read through the proxy's RetrieveVersion operation; a null version is
            // reported NOT_AVAILABLE with code 3003, the same code the exception handler below
            // maps to NOT_AVAILABLE.
            CommonDBProxy common = new CommonDBProxy(commonDB);
            ExternalDBOperation operation = common.queryInterface("RetrieveVersion");
            String commonDBVersion = ((RetrieveVersion)operation).retrieveVersionWithoutCheck();
            if(commonDBVersion == null) {
                statusParam.merge(MonitoringStatus.NOT_AVAILABLE, Integer.valueOf(3003));
                return statusParam;
            }
            // The comparison ignores case, so a version differing only in letter case counts as
            // consistent.
            if(!commonDBVersion.equalsIgnoreCase(commonDB.getVersion())) {
                statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, getMessageCode4InconsistentVersion());
            }
            
            // The service unit check runs only when a unit is bound to this database; its version
            // must match the recorded database version, else a warning with code 12204 is added.
            SUnit su = suDao.getServiceUnitByCommonDB(commonDB.getId());
            if(su != null && !su.getVersion().equalsIgnoreCase(commonDB.getVersion())) {
                statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, getMessageCode4MismatchedVersion());
            }
            
            // AVAILABLE with 12200 is added only when no warning was merged; for example, an
            // ONLINE database with matching versions and no service unit ends here with that
            // single message.
            if(statusParam.getMessages() == null || statusParam.getMessages().isEmpty()) {
                statusParam.merge(MonitoringStatus.AVAILABLE, getMessageCode4Available());
            }
            
        } catch (ODataServiceException e) {
            // The debug guard avoids building the log text when debug logging is off.
            if(logger.isDebugEnabled()) {
                logger.debug(LogUtils.getCurMethod() + "checking monitoring status failed for common DB id: " + commonDB.getId() + 
                      "; common DB name: " + commonDB.getName() + "::", e);
            }
            MonitoringStatus monitorStatus = null;
            // Error code 3003 maps to NOT_AVAILABLE and every other code to NOT_REACHABLE. The
            // status is merged with a null message code, and a message carrying the exception's
            // code and localized text is added instead.
            if("3003".equals(e.getErrorCode().toString())) {
                monitorStatus = MonitoringStatus.NOT_AVAILABLE;
            } else {
                monitorStatus = MonitoringStatus.NOT_REACHABLE;
            }
            statusParam.merge(monitorStatus, null);
            MonitoringMessage msg = new MonitoringMessage();
            msg.setCode(e.getErrorCode());
            msg.setContent(e.getLocalizedMessage());
            msg.setStatus(monitorStatus.getStringValue());
            msg.setStatusCode(monitorStatus.getIntValue());
            
            statusParam.addMessage(msg);
        }
        return statusParam;
    }
    
    /**
     * Check Common database status.
     * @param serverName
     * @param commonDBName
     * @param cacheMode
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "CheckCommonDatabaseStatus", parameters = { "DatabaseInstanceName", "CommonDatabaseName", "CacheMode" })
    public List<MonitoringStatusParam> checkCommonDatabaseMonitoringStatusByName(String serverName, 
                    String commonDBName, Integer cacheMode) {
        List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();
        List<CommonDB> commonDBList;
        // All common databases are checked only when both names are empty; otherwise the single
        // result of the lookup by instance and database name forms a one-element list.
        if(StringUtils.isEmpty(serverName) && StringUtils.isEmpty(commonDBName)) {
            commonDBList = commonDBDao.getAll();
        } else {
            CommonDB commonDB = commonDBDao.get(serverName, commonDBName);
            commonDBList = new ArrayList<CommonDB>();
            commonDBList.add(commonDB);
        }
        for(CommonDB commonDB : commonDBList) {
            MonitoringStatusParam status = updateMonitoringStatus(commonDB, getCacheMode(cacheMode));
            resultList.add(status);
        }
        
        return resultList;
    }
    
    /**
     * Check Common database status by ID.
     * @param id
     */
    @WebGet
    @WebMethod(name = "CheckCommonDatabaseStatusByID", parameters = { "ID", "CacheMode" })
    public List<MonitoringStatusParam> checkCommonDatabaseMonitoringStatusById(String id, Integer cacheMode) {
        // Delegates the lookup by ID and the status refresh to the inherited
        // updateMonitoringStatusById for CommonDB.
        return updateMonitoringStatusById(CommonDB.class, id, getCacheMode(cacheMode));
    }


}
