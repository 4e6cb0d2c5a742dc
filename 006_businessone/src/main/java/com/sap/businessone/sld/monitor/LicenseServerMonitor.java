/*
 * Checks license servers by pinging the license manager built for each server and, when it
 * answers, confirming that it reports installation numbers. checkMonitoringStatus(LicenseServer)
 * starts from the component status, then the ping. When the ping fails or throws, it runs a host
 * reachability check through the inherited performHostReachableChecking. Seven message-code
 * overrides supply the codes merged at each outcome. Two web methods select servers by name, all
 * of them, or by ID, and refresh each through the inherited update methods.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.license.exception.LicenseManagerException;
import com.sap.businessone.license.manager.LicenseManager;
import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.LicenseServerDaoImpl;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("LicenseServerMonitor")
public class LicenseServerMonitor extends AbstractMonitor {
    
    private static final Logger logger = LoggerFactory.getLogger(LicenseServerMonitor.class);
    
    @Autowired
    private LicenseServerDaoImpl licenseServerDAO;
    
    
    
    @Override
    protected Integer getMessageCode4Available() {
        return new Integer(12010);
    }

    @Override
    protected Integer getMessageCode4AvailableWithWarning() {
        return new Integer(12011);
    }
    
    @Override
    protected Integer getMessageCode4Offline() {
        return new Integer(12012);
    }
    
    @Override
    protected Integer getMessageCode4NotReachableWithHostName() {
        return new Integer(12015);
    }
    
    @Override
    protected Integer getMessageCode4NotAvailable() {
        // Returns the same code as getMessageCode4HasError.
        return new Integer(12014);
    }
    
    @Override
    protected Integer getMessageCode4NotReachableWithMessage() {
        return new Integer(12013);
    }
    
    @Override
    protected Integer getMessageCode4HasError() {
        return new Integer(12014);
    }

    @Override
    public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
        if(entity == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        if(entity instanceof LicenseServer) {
            return checkMonitoringStatus((LicenseServer)entity);
        } else {
            return null;
        }
    }
    
    /**
     * Monitor license server and update monitoring status for monitor entity
     * @param entity
     * @throws ODataServiceException
     */
    public MonitoringStatusParam checkMonitoringStatus(LicenseServer entity) {
        if(entity == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        MonitoringStatusParam statusParam = new MonitoringStatusParam();
        
        statusParam.setId(entity.getId());
        statusParam.setName(entity.getName());
        
        // An offline server is reported NOT_AVAILABLE without being contacted.
        if(isOffline(entity)) {
            statusParam.merge(MonitoringStatus.NOT_AVAILABLE, getMessageCode4Offline());
            return statusParam;
        }
        // Maintenance adds a warning with code 12011, and the server is still pinged.
        if(ComponentStatus.MAINTENANCE.toString().equalsIgnoreCase(entity.getStatus())) {
            statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, getMessageCode4AvailableWithWarning());
        }
        boolean isServerReachable = false;
        try {
            // Installation numbers are queried only after a successful ping; a null or empty list
            // keeps the server available but adds a warning with the error code 12014.
            LicenseManager licmger = LicenseManager.getLicenseManager(entity);
            isServerReachable = licmger.ping();
            if(isServerReachable) {
                List<String> fileList = licmger.getInstallationNumbers();
                if(CollectionUtils.isEmpty(fileList)) {
                    statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, 
                            getMessageCode4HasError());
                }
            } 
        } catch (LicenseManagerException e) {
            // A LicenseManagerException from creating the manager, pinging or listing numbers is
            // logged at error level and treated as an unreachable server.
            isServerReachable = false;
            logger.error(LogUtils.getCurMethod() + "license server " + entity.getName() + " unreachable::", e);
        }
        // Only a failed or thrown ping triggers the host check, which receives an empty string as
        // its last argument.
        if (!isServerReachable) {
            performHostReachableChecking(statusParam, entity.getLogicalMachine(), "");
        }
        
        // AVAILABLE with 12010 is added only when nothing else was merged, so a server in
        // maintenance that answers the ping and lists installation numbers reports only the
        // warning 12011.
        if (CollectionUtils.isEmpty(statusParam.getMessages())) {
            statusParam.merge(MonitoringStatus.AVAILABLE, getMessageCode4Available());
        }
        
        return statusParam;
    }


    /**
     * Get license server status by name. 
     * @param licenseServerName
     */
    @WebGet
    @WebMethod(name = "CheckLicenseServerStatus", parameters = { "Hostname", "CacheMode" })
    public List<MonitoringStatusParam> checkLicenseServerStatusByName(String licenseServerName, Integer cacheMode) {
        List<LicenseServer> list;
        // The web parameter is named Hostname but is looked up by server name; an empty value
        // checks every license server, and an unknown name fails with error 1047 carrying the
        // name.
        if(StringUtils.isEmpty(licenseServerName)) {
            list = licenseServerDAO.getAllLicenseServer();
        } else {
            LicenseServer ls = licenseServerDAO.getByName(licenseServerName);
            if(ls == null) {
                throw new ODataServiceException(1047, new Object[]{licenseServerName});
            }
            list = new ArrayList<LicenseServer>();
            list.add(ls);
        }
        
        List<MonitoringStatusParam> result = new ArrayList<MonitoringStatusParam>();
        for (LicenseServer licenseServer : list) {
            MonitoringStatusParam statusParam = updateMonitoringStatus(licenseServer, getCacheMode(cacheMode));
            result.add(statusParam);
        }
        
        return result;
    }
    
    /**
     * Check the monitoring status of the license server by the ID of the license server.
     * @param licenseServerId
     */
    @WebGet
    @WebMethod(name = "CheckLicenseServerStatusByID", parameters = { "ID", "CacheMode" })
    public List<MonitoringStatusParam> checkLicenseServerStatusById(String licenseServerId, Integer cacheMode) {
        // Delegates the lookup by ID and the refresh to the inherited updateMonitoringStatusById
        // for LicenseServer.
        return updateMonitoringStatusById(LicenseServer.class,
                        licenseServerId, getCacheMode(cacheMode));
    }
}
