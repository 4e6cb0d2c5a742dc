package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.complextype.MonitoringStatusParam;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.MonitoringCacheMode;
import com.sap.businessone.sld.constants.MonitoringStatus;
import com.sap.businessone.sld.dao.impl.B1iServerBaseDaoImpl;
import com.sap.businessone.sld.model.B1iServer;
import com.sap.businessone.sld.utils.CheckUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Monitors B1i servers by sending an HTTP request to a fixed path under the server URL. When that
 * fails, it falls back to a host reachability check.
 */
@Service("B1iServerMonitor")
public class B1iServerMonitor extends AbstractMonitor {

    private static final Logger logger = LoggerFactory.getLogger(B1iServerMonitor.class);
    
    @Autowired
    private B1iServerBaseDaoImpl b1iServerDao;
    
    @Override
    public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
        if (entity == null) {
            throw new ODataServiceException(502);
        }
        if (entity instanceof B1iServer) {
            return checkMonitoringStatus((B1iServer) entity);
        }
        // Any other entity type yields null.
        return null;
    }

    /**
     * Check B1i server monitoring status. Send request to B1i Server to check whether it is available or not.<br/>
     * 
     * Check:
     * URL: B1i server URL
     * 
     * 1.ComponentStatus of B1iServer by database<br/>
     * 2.Version of B1iSever<br/>
     * 3.Accessible for URL<br/>
     * 4.Infrastructure reachable for URL<br/>
     * 
     * Then return result.
     * 
     * Ignore CacheMode.
     * 
     * @return
     *         code:    (12030 - available; 12031 - available with warning; 
     *                  12033 - NOT available; 12034 - NOT reachable; 12032 - Infrastructure NOT reachable;
     *                  12035 - unknown version)<br/>
     *         message: (different message);
     */
    public MonitoringStatusParam checkMonitoringStatus(B1iServer entity) {
        if (entity == null) {
            throw new ODataServiceException(502);
        }
        
        MonitoringStatusParam statusParam = new MonitoringStatusParam();
        statusParam.setId(entity.getId());
        statusParam.setName(entity.getName());
        
        // Whether component status is ONLINE or not.
        if (!ComponentStatus.ONLINE.toString().equalsIgnoreCase(entity.getStatus())) {
            // Not being ONLINE only adds a warning; the checks below still run.
            statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, Integer.valueOf(12031));
        }
        
        String requestUrl = entity.getUrl();
        
        // Not reachable for URL
        boolean urlNotReachable = false;
        // Error message for URL when access
        String errorMsg = null;
        
        String version = entity.getVersion();
        // Version is empty
        if (StringUtils.isEmpty(version)) {
            // Without a version no request is sent. The reachability check then runs with no error
            // text, so a reachable host leaves only the UNKNOWN result.
            urlNotReachable = true;
            statusParam.merge(MonitoringStatus.UNKNOWN, Integer.valueOf(12035));
        } else {
            // Keeps exactly one slash between the base URL and the fixed path, whether or not the
            // base ends in "/".
            if (requestUrl.endsWith("/")) {
                requestUrl += "exec/ipo/vPlatformIDE/com.sap.b1i.vplatform.ide/ipo/vPlatform.ide.ipo/HTTPInbound";
            } else {
                requestUrl += "/exec/ipo/vPlatformIDE/com.sap.b1i.vplatform.ide/ipo/vPlatform.ide.ipo/HTTPInbound";
            }
            try {
                URL url = new URL(requestUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.connect();
                int code = connection.getResponseCode();
                String response = connection.getResponseMessage();
                // If response code is in range 500-599, server is not available
                if (code >= 500) {
                    statusParam.merge(MonitoringStatus.NOT_AVAILABLE, Integer.valueOf(12033), code + " " +  response);
                // If response code in range 400-499, server is not reachable
                } else if (code >= 400) {
                    // A 4xx is not reported here. The host check below decides between
                    // NOT_REACHABLE and INFRA_NOT_REACHABLE.
                    urlNotReachable = true;
                    errorMsg = code + " " + response;
                }
            // If cannot open connection, server is not reachable
            } catch (IOException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(e.getLocalizedMessage());
                }
                // A connection failure is handled like a 4xx response.
                urlNotReachable = true;
                errorMsg = e.getLocalizedMessage();
            }
        }
        
        // When system encounter problem, then try to see if it due to Network.
        if (urlNotReachable) {
            // A reachable host means the service itself failed, and the HTTP or connection error
            // is reported. An unreachable host is reported with its hostname instead.
            boolean isInfraReachable = CheckUtils.isMachineReachable(entity.getLogicalMachine().getHostname());
            if (isInfraReachable) {
                if (errorMsg != null) {
                    statusParam.merge(MonitoringStatus.NOT_REACHABLE, Integer.valueOf(12034), errorMsg);
                }
            } else {
                statusParam.merge(MonitoringStatus.INFRA_NOT_REACHABLE, Integer.valueOf(12032), entity.getLogicalMachine().getHostname());
            }
        }
        
        // There is no exception occurs during monitoring 
        if (CollectionUtils.isEmpty(statusParam.getMessages())) {
            // AVAILABLE is merged only when no earlier step left a message.
            statusParam.merge(MonitoringStatus.AVAILABLE, Integer.valueOf(12030));
        }
        
        return statusParam;
    }
    
    @WebGet
    @WebMethod(name = "CheckIntegrationComponentStatus", parameters = {"Hostname", "CacheMode"})
    public List<MonitoringStatusParam> checkMonitorStatusByName(String hostname, 
            Integer cacheMode) {
        List<B1iServer> entityList = null;
        // An empty or null hostname checks every B1i server.
        if (StringUtils.isEmpty(hostname)) {
            entityList = b1iServerDao.getAll();
        } else {
            entityList = b1iServerDao.getByHostname(hostname);
        }
        
        List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();
        for (B1iServer b1iServer : entityList) {
            // Each server goes through the shared cache, using the client's cache mode ordinal.
            MonitoringStatusParam statusParam = updateMonitoringStatus(b1iServer, getCacheMode(cacheMode));
            resultList.add(statusParam);
        }
        
        return resultList;
    }
   
    @WebGet
    @WebMethod(name = "CheckIntegrationComponentStatusByID", parameters = {"ID", "CacheMode"})
    public List<MonitoringStatusParam> checkMonitorStatusById(String id, Integer cacheMode) {
        List<MonitoringStatusParam> statusParams = updateMonitoringStatusById(B1iServer.class, id, getCacheMode(cacheMode));
        return statusParams;
    }
   
}
