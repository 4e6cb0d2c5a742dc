/*
 * Computes the monitoring status of B1ServiceLayer entries and exposes two web GET operations that
 * select them by ID or by hostname. checkMonitoringStatus is the entry point used by the inherited
 * AbstractMonitor logic. It passes service layer entities to checkServiceLayerStatus, which builds
 * one MonitoringStatusParam by merging results in a fixed order: infrastructure offline,
 * registered status, machine reachability, then the available fallback. The message-code getters
 * supply the numbers merged at each step.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.B1ServiceLayerDaoImpl;
import com.sap.businessone.sld.model.B1ServiceLayer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("ServiceLayerMonitor")
public class ServiceLayerMonitor extends AbstractMonitor {

    /**
     * Supplies the service layer lists for the hostname query; an empty hostname loads all of
     * them.
     */
    @Autowired
    private B1ServiceLayerDaoImpl slsDao;
    
    /**
     * The five getters return message codes 12800 to 12804, which this class and the inherited
     * logic merge into results; each call builds a new Integer.
     */
    @Override
    protected Integer getMessageCode4Available() {
        return new Integer(12800);
    }

    @Override
    protected Integer getMessageCode4AvailableWithWarning() {
        return new Integer(12802);
    }
    
    @Override
    protected Integer getMessageCode4Offline() {
        return new Integer(12801);
    }
    

    @Override
    protected Integer getMessageCode4NotReachableWithHostName() {
        return new Integer(12803);
    }

    @Override
    protected Integer getMessageCode4NotReachableWithMessage() {
        return new Integer(12804);
    }

    public MonitoringStatusParam checkServiceLayerStatus(B1ServiceLayer sls) {
        // A null entity is rejected with the parameter-not-found error rather than producing an
        // empty status.
        if (sls == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        MonitoringStatusParam statusParam = new MonitoringStatusParam();
        statusParam.setId(sls.getId());
        statusParam.setName(sls.getName());
        
        // check base infrastructure status
        if (this.isOffline(sls)) {
            // An offline result returns at once, so neither the registered status nor machine
            // reachability is examined.
            statusParam.merge(MonitoringStatus.NOT_AVAILABLE, this.getMessageCode4Offline());
            
            return statusParam;
        }
        
        // Registered status text is matched case-insensitively against the enum names. Both
        // MAINTENANCE and OFFLINE yield a warning rather than a failure, but with different
        // message codes: 12802 for maintenance and 12801 for offline.
        if (ComponentStatus.MAINTENANCE.toString().equalsIgnoreCase(sls.getStatus())){
            statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, this.getMessageCode4AvailableWithWarning());
        } else if (ComponentStatus.OFFLINE.toString().equalsIgnoreCase(sls.getStatus())) {
            statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, this.getMessageCode4Offline());
        } 
        
        // The reachability probe runs only when the code merged so far is at least NOT_REACHABLE's
        // value; on failure the machine's hostname becomes the message argument.
        if (statusParam.getStatusCode().intValue() >= MonitoringStatus.NOT_REACHABLE.getIntValue()) {
            boolean isInfraReachable = this.isMachineReachable(sls.getLogicalMachine()); 
            if (!isInfraReachable) {
                statusParam.merge(MonitoringStatus.INFRA_NOT_REACHABLE, this.getMessageCode4NotReachableWithHostName(),
                        sls.getLogicalMachine().getHostname());
            }
        }
        // The available message is added only when no earlier step recorded a message, so it never
        // appears alongside a warning or failure message.
        if (statusParam.getMessages() == null || statusParam.getMessages().isEmpty()) {
            statusParam.merge(MonitoringStatus.AVAILABLE, this.getMessageCode4Available());
        }
        
        return statusParam;
    }
    
    @Override
    public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
        if (entity == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        if (entity instanceof B1ServiceLayer) {
            return this.checkServiceLayerStatus((B1ServiceLayer)entity);
        }
        // Entities of any other type get null instead of an error.
        return null;
    }
    
    @WebGet
    @WebMethod(name = "CheckServiceLayerStatusByID", parameters={"ID", "CacheMode"})
    public List<MonitoringStatusParam> checkMonitorStatusById(String id, Integer cacheMode) {
        return this.updateMonitoringStatusById(B1ServiceLayer.class, id, this.getCacheMode(cacheMode));
    }
    
    @WebGet
    @WebMethod(name = "CheckServiceLayerStatus", parameters={"Hostname", "CacheMode"})
    public List<MonitoringStatusParam> checkServiceLayerStatusByHostName(String hostname, Integer cacheMode) {
        List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();
        List<B1ServiceLayer> slsList;
        if (StringUtils.isEmpty(hostname)) {
            slsList = this.slsDao.getServiceLayers();
        } else {
            slsList = this.slsDao.getServiceLayers(hostname);
            if (CollectionUtils.isEmpty(slsList)) {
                // An unknown hostname fails with 12804, the same number
                // getMessageCode4NotReachableWithMessage returns, with the hostname as its
                // argument; an empty hostname never takes this path.
                throw new ODataServiceException(12804, new Object[]{hostname});
            }
        }
        for (B1ServiceLayer sls : slsList) {
            // Service layers are checked one after another through the inherited
            // updateMonitoringStatus, all with the same converted cache mode.
            MonitoringStatusParam statusParam = this.updateMonitoringStatus(sls, this.getCacheMode(cacheMode));
            resultList.add(statusParam);
        }
        return resultList;
    }
}
