/*
 * Checks a backup service's availability by requesting a status line from its link through a
 * connector, then turns the result into status codes merged into one result. A non-ONLINE
 * component adds a warning. A 5xx reply adds NOT_AVAILABLE. A 4xx reply or an I/O failure adds
 * NOT_REACHABLE with the machine's hostname. AVAILABLE is added only when nothing else was
 * recorded. Two web methods route requests by hostname or id through the base class's cache-aware
 * updateMonitoringStatus, which calls this check.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.complextype.MonitoringStatusParam;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.MonitoringCacheMode;
import com.sap.businessone.sld.constants.MonitoringStatus;
import com.sap.businessone.sld.dao.impl.BackupServiceDaoImpl;
import com.sap.businessone.sld.model.BackupService;
import com.sap.businessone.sld.utils.BackupServiceConnector;
import com.sap.businessone.sld.utils.BackupServiceConnectorFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.StatusLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("BackupServiceMonitor")
public class BackupServiceMonitor extends AbstractMonitor {

    private static final Logger logger = LoggerFactory.getLogger(BackupServiceMonitor.class);

    @Autowired
    private BackupServiceDaoImpl backupServiceDao;
    @Autowired
    private BackupServiceConnectorFactory backupServiceConnectorFactory;

    /**
     * Only BackupService entities reach the typed check; any other type yields null, and the cache
     * mode is not used.
     */
    @Override
    public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
        if (entity == null) {
            throw new ODataServiceException(502);
        }
        if (entity instanceof BackupService) {
            return checkMonitoringStatus((BackupService) entity);
        }
        return null;
    }

    public MonitoringStatusParam checkMonitoringStatus(BackupService entity) {
        if (entity == null) {
            throw new ODataServiceException(502);
        }

        MonitoringStatusParam statusParam = new MonitoringStatusParam();
        statusParam.setId(entity.getId());
        statusParam.setName(entity.getName());

        // Whether component status is ONLINE or not.
        if (!ComponentStatus.ONLINE.toString().equalsIgnoreCase(entity.getStatus())) {
            statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, Integer.valueOf(12061));
        }

        String requestUrl = entity.getLink();

        // Not reachable for URL
        boolean urlNotReachable = false;
        // Error message for URL when access
        String errorMsg = null;

        try {
            BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(requestUrl);
            // The status is requested with an empty path argument on a connector built for the
            // link.
            StatusLine statusLine = bsc.getStatusFromURL("");
            int code = statusLine.getStatusCode();
            String response = statusLine.getReasonPhrase();
            // If response code is in range 500-599, server is not available
            if (code >= 500) {
                statusParam.merge(MonitoringStatus.NOT_AVAILABLE, Integer.valueOf(12063), code + " " +  response);
            // If response code in range 400-499, server is not reachable
            } else if (code >= 400) {
                urlNotReachable = true;
                errorMsg = code + " " + response;
            }
        // If cannot open connection, server is not reachable
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(e.getLocalizedMessage());
            }
            // A connection failure is handled the same way as a 4xx reply.
            urlNotReachable = true;
            errorMsg = e.getLocalizedMessage();
        }

        // When the URL is not reachable, report it with the host name.
        if (urlNotReachable) {
            // The message carries the logical machine's hostname; 4xx replies and I/O failures
            // both end here.
            statusParam.merge(MonitoringStatus.NOT_REACHABLE, Integer.valueOf(12064), entity.getLogicalMachine().getHostname());
        }

        // There is no exception occurs during monitoring 
        if (CollectionUtils.isEmpty(statusParam.getMessages())) {
            // AVAILABLE with 12060 is merged only if the messages list is still empty after the
            // warning, HTTP and reachability steps.
            statusParam.merge(MonitoringStatus.AVAILABLE, Integer.valueOf(12060));
        }

        return statusParam;
    }

    @WebGet
    @WebMethod(name = "CheckBackupServiceStatus", parameters = {"Hostname", "CacheMode"})
    public List<MonitoringStatusParam> checkMonitorStatusByName(String hostname, 
            Integer cacheMode) {
        List<BackupService> entityList = null;
        // An empty hostname monitors every backup service; otherwise the single lookup result is
        // wrapped in a list, which may hold null.
        if (StringUtils.isEmpty(hostname)) {
            entityList = backupServiceDao.getBackupServices();
        } else {
            entityList = Collections.singletonList(backupServiceDao.getBackupServiceByHostname(hostname));
        }

        List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();
        for (BackupService backupService : entityList) {
            // A null entry means the hostname lookup found nothing. The method then returns at
            // once with a bare NOT_AVAILABLE result that has no id and involves no cache or
            // database write.
            if (backupService == null) {
                MonitoringStatusParam statusParam = new MonitoringStatusParam();
                statusParam.setStatus(MonitoringStatus.NOT_AVAILABLE.getStringValue());
                statusParam.setStatusCode(MonitoringStatus.NOT_AVAILABLE.getIntValue());
                resultList.add(statusParam);
                return resultList;
            }
            MonitoringStatusParam statusParam = updateMonitoringStatus(backupService, getCacheMode(cacheMode));
            resultList.add(statusParam);
        }

        return resultList;
    }

    @WebGet
    @WebMethod(name = "CheckBackupServiceStatusByID", parameters = {"ID", "CacheMode"})
    public List<MonitoringStatusParam> checkMonitorStatusById(String id, Integer cacheMode) {
        // A null id returns null instead of a list, while an empty id reaches getEntity and
        // monitors every row.
        return id != null ? updateMonitoringStatusById(BackupService.class, id, getCacheMode(cacheMode)) : null;
    }

}
