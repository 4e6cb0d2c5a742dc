/*
 * Checks database server instances by opening a test connection with each instance's stored
 * credentials and TLS settings. It also tells a database that refuses the connection apart from a
 * host that cannot be reached at all. checkMonitoringStatus(DBServerInstance) builds the result
 * from the component status, the connection test and, on failure, a reachability check of the
 * logical machine. The common database monitor reuses this class for the instance hosting each
 * common database. Two web methods select instances by name, all of them, or by ID, and refresh
 * each through the inherited update methods.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.function.DBInstanceService;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("DatabaseInstanceMonitor")
public class DatabaseInstanceMonitor extends AbstractMonitor {
    private static final Logger logger = LoggerFactory.getLogger(DatabaseInstanceMonitor.class);
    
    /**
     * Service that performs the test connection.
     */
    @Autowired
    private DBInstanceService dbInstService;
    @Autowired
    private DBServerInstanceDaoImpl dbInstDao;
    
    @Override
    protected Integer getMessageCode4Available() {
        return new Integer(12020);
    }

    @Override
    protected Integer getMessageCode4Offline() {
        return new Integer(12021);
    }

    @Override
    protected Integer getMessageCode4NotReachableWithHostName() {
        return new Integer(12023);
    }

    @Override
    protected Integer getMessageCode4NotReachableWithMessage() {
        return new Integer(12022);
    }


    @Override
    public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
        if(entity == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        if(entity instanceof DBServerInstance) {
            return checkMonitoringStatus((DBServerInstance)entity);
        }
        return null;
    }
    
    public MonitoringStatusParam checkMonitoringStatus(DBServerInstance dbInst) {
        if(dbInst == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        MonitoringStatusParam statusParam = new MonitoringStatusParam();
        statusParam.setId(dbInst.getId());
        statusParam.setName(dbInst.getName());
        
        // An offline instance is reported NOT_AVAILABLE without attempting a connection.
        if(isOffline(dbInst)) {
            statusParam.merge(MonitoringStatus.NOT_AVAILABLE, getMessageCode4Offline());
            return statusParam;
        }
        
        // Any status other than ONLINE adds a warning with the offline code, and the connection is
        // still tested.
        if(!ComponentStatus.ONLINE.toString().equalsIgnoreCase(dbInst.getStatus())) {
            statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, getMessageCode4Offline());
        }
        boolean connSuccess = false;
        try {
            // A thrown ODataServiceException counts as a failed connection and is logged at info
            // level with the instance and user name, so it never escapes this method.
            connSuccess = dbInstService.testDBServerConnection(dbInst.getName(),  
                            dbInst.getServerType(), dbInst.getIsTrustedConnection(), dbInst.getUserName(), 
                            dbInst.getPassword(), dbInst.getTlsEnabled(), dbInst.getTlsKey());
        } catch (ODataServiceException e) {
            connSuccess = false;
            logger.info(LogUtils.getCurMethod() + "test db connection failed, db instance: " + dbInst.getName() + "; user: " + dbInst.getUserName() + "::", e);
        }
        if(!connSuccess) {
            // After a failed connection, a reachable machine means the database service itself
            // refused, giving NOT_REACHABLE with 12022; an unreachable machine gives
            // INFRA_NOT_REACHABLE with 12023 and the hostname.
            boolean isInfraReachable = isMachineReachable(dbInst.getLogicalMachine());
            if(isInfraReachable) {
                statusParam.merge(MonitoringStatus.NOT_REACHABLE, getMessageCode4NotReachableWithMessage());
            } else {
                statusParam.merge(MonitoringStatus.INFRA_NOT_REACHABLE, 
                                getMessageCode4NotReachableWithHostName(), dbInst.getLogicalMachine().getHostname());
            }
        }
        // AVAILABLE with 12020 is added only when no message was merged, so an ONLINE instance
        // with a successful connection gets just that message.
        if(CollectionUtils.isEmpty(statusParam.getMessages())) {
            statusParam.merge(MonitoringStatus.AVAILABLE, getMessageCode4Available());
        }
        return statusParam;
    }

    
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "CheckDatabaseInstanceStatus", parameters = { "DatabaseInstanceName", "CacheMode" })
    public List<MonitoringStatusParam> checkMonitoringStatusByName(String serverName, Integer cacheMode) {
        List<DBServerInstance> dbInstList;
        // An empty or null name checks every instance; an unknown name fails with
        // DBInstanceNotExists carrying the name.
        if(StringUtils.isEmpty(serverName)) {
            dbInstList = dbInstDao.getAll();
        } else {
            DBServerInstance dbInst = dbInstDao.get(serverName);
            if(dbInst == null) {
                throw new ODataServiceException(ErrorConstant.DBInstanceNotExists, new Object[]{serverName});
            }
            dbInstList = new ArrayList<DBServerInstance>();
            dbInstList.add(dbInst);
        }
        List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();
        for(DBServerInstance dbInst : dbInstList) {
            MonitoringStatusParam statusParam = updateMonitoringStatus(dbInst, getCacheMode(cacheMode));
            resultList.add(statusParam);
        }
        return resultList;
    }
    
    /**
     * Check database instance by ID. 
     * @param id
     */
    @WebGet
    @WebMethod(name = "CheckDatabaseInstanceStatusByID", parameters = { "ID", "CacheMode" })
    public List<MonitoringStatusParam> checkMonitoringStatusById(String id, Integer cacheMode) {
        // Delegates the lookup by ID and the refresh to the inherited updateMonitoringStatusById
        // for DBServerInstance.
        return updateMonitoringStatusById(DBServerInstance.class, 
                        id, getCacheMode(cacheMode));
    }
}
