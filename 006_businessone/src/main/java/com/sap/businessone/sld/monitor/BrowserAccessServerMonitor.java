/*
 * Reports the monitoring status of browser access servers, both for the inherited monitoring
 * framework and for two web-exposed queries. checkMonitoringStatus narrows a generic Monitorable
 * to B1WebServer and delegates to checkBrowserAccessServerStatus. That method builds a
 * MonitoringStatusParam from the stored component status, the remote workstation of the server's
 * logical machine and, when needed, a network probe of its hostname. The query methods load
 * servers from the DAO by hostname, all of them, or by ID. They route each server through the
 * inherited update methods, using a cache mode derived from the caller's integer, and the
 * overridden message-code getters supply the codes merged at each outcome.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.B1WebServerDaoImpl;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.taskframework.remote.Workstation;
import com.sap.businessone.sld.taskframework.remote.WorkstationManager;
import com.sap.businessone.sld.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("BrowserAccessServerMonitor")
public class BrowserAccessServerMonitor extends AbstractMonitor {
    
    /**
     * DAO used only by the hostname query, to find the servers to check.
     */
    @Autowired
    private B1WebServerDaoImpl basDao;

    @Override
    protected Integer getMessageCode4Available() {
        return new Integer(12700);
    }
    
    @Override
    protected Integer getMessageCode4Offline() {
        return new Integer(12701);
    }
    
    /**
     * Specify the message code when the component status is "maintenance".
     */
    @Override
    protected Integer getMessageCode4AvailableWithWarning() {
        return new Integer(12702);
    }

    @Override
    protected Integer getMessageCode4NotReachableWithHostName() {
        return new Integer(12703);
    }

    @Override
    public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
        if(entity == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        if(entity instanceof B1WebServer) {
            return checkBrowserAccessServerStatus((B1WebServer)entity);
        }
        return null;
    }
    
    /**
     * Check the status of browser access server.
     */
    public MonitoringStatusParam checkBrowserAccessServerStatus(B1WebServer bas) {
        if(bas == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        MonitoringStatusParam statusParam = new MonitoringStatusParam();
        statusParam.setId(bas.getId());
        statusParam.setName(bas.getName());
        
        //If the component status is "offline", return directly.
        if(isOffline(bas)) {
            statusParam.merge(MonitoringStatus.NOT_AVAILABLE, getMessageCode4Offline());
            return statusParam;
        }
        
        // Maintenance, and an OFFLINE status text that isOffline did not catch, both merge
        // AVAILABLE_WITH_WARNING and differ only in message code (12702 versus 12701); the checks
        // below still run.
        if(ComponentStatus.MAINTENANCE.toString().equalsIgnoreCase(bas.getStatus())) {
            statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, getMessageCode4AvailableWithWarning());
        } else if(ComponentStatus.OFFLINE.toString().equalsIgnoreCase(bas.getStatus())) {
            statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, getMessageCode4Offline());
        }
        
        // Looks up the workstation registered for the server's logical machine; a missing or
        // unavailable one marks the server unreachable, with the hostname as message argument.
        Workstation workstation = WorkstationManager.INSTANCE.getWorkstation(bas.getLogicalMachine().getId(), -1);
        if(workstation == null || !workstation.isAvailable()) {
            statusParam.merge(MonitoringStatus.NOT_REACHABLE, getMessageCode4NotReachableWithHostName(), 
                            bas.getLogicalMachine().getHostname());
        }
        
        // The hostname probe runs only when the status code accumulated so far is at least
        // NOT_REACHABLE's integer value; a failed probe merges INFRA_NOT_REACHABLE with the same
        // hostname message code.
        if(statusParam.getStatusCode() >= MonitoringStatus.NOT_REACHABLE.getIntValue()) {
            boolean isInfraReachable = NetworkUtils.isMachineReachable(bas.getLogicalMachine().getHostname());
            if(!isInfraReachable) {
                statusParam.merge(MonitoringStatus.INFRA_NOT_REACHABLE, getMessageCode4NotReachableWithHostName(), 
                            bas.getLogicalMachine().getHostname());
            }
        }
        
        // AVAILABLE with code 12700 is added only when no earlier step left a message, so a server
        // in maintenance with an available workstation reports just the warning 12702.
        if(statusParam.getMessages() == null || statusParam.getMessages().isEmpty()) {
            statusParam.merge(MonitoringStatus.AVAILABLE, getMessageCode4Available());
        }
        
        return statusParam;
    }
    
    /**
     * Check the status of browser access server.
     * @param hostname
     */
    @WebGet
    @WebMethod(name = "CheckBrowserAccessServerStatus", parameters = { "Hostname", "CacheMode" })
    public List<MonitoringStatusParam> checkBrowserAccessServerStatusByHostName(String hostname, Integer cacheMode) {
        List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();
        List<B1WebServer> basList;
        // An empty or null hostname checks every browser access server; a hostname with no
        // matching server fails with error 3218 carrying the hostname, rather than returning an
        // empty list.
        if(StringUtils.isEmpty(hostname)) {
            basList = basDao.getBAServers();
        } else {
            basList = basDao.getBAServers(hostname);
            if(CollectionUtils.isEmpty(basList)) {
                throw new ODataServiceException(3218, new Object[]{hostname});
            }
        }
        
        // Produces one status entry per server, in the order the DAO returned them, each refreshed
        // through the inherited updateMonitoringStatus.
        for(B1WebServer bas : basList) {
            MonitoringStatusParam statusParam = updateMonitoringStatus(bas, getCacheMode(cacheMode));
            resultList.add(statusParam);
        }
        
        return resultList;
    }
    
    /**
     * Check the status of browser access server by ID.
     * @param id
     */
    @WebGet
    @WebMethod(name = "CheckBrowserAccessServerStatusByID", parameters = { "ID", "CacheMode" })
    public List<MonitoringStatusParam> checkBrowserAccessServerStatusById(String id, Integer cacheMode) {
        // Delegates the ID lookup and status refresh to the inherited updateMonitoringStatusById
        // for the B1WebServer type.
        return updateMonitoringStatusById(B1WebServer.class, id, getCacheMode(cacheMode));
    }

}
