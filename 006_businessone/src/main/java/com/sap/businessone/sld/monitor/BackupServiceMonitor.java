/*
 * Checks backup services by asking a BackupServiceConnector, built from each service's link, for
 * an HTTP status line. checkMonitoringStatus(BackupService) reports offline services as
 * NOT_AVAILABLE without contacting them and warns when the stored status is not ONLINE. Server
 * errors mean NOT_AVAILABLE. Client errors and I/O failures are recorded directly as NOT_REACHABLE
 * with the logical machine's hostname, not passed to the shared host check. The hostname web
 * method looks up a single service by hostname, and a missing lookup result becomes a bare
 * NOT_AVAILABLE entry. The ID web method returns null for a null ID.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.BackupServiceDaoImpl;
import com.sap.businessone.sld.model.BackupService;
import com.sap.businessone.sld.utils.BackupServiceConnector;
import com.sap.businessone.sld.utils.BackupServiceConnectorFactory;
import com.sap.businessone.sld.utils.LogUtils;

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

	@Override
	protected Integer getMessageCode4Available() {
		return Integer.valueOf(12070);
	}

	@Override
	protected Integer getMessageCode4AvailableWithWarning() {
		return Integer.valueOf(12073);
	}

	@Override
	protected Integer getMessageCode4Offline() {
		return Integer.valueOf(12071);
	}

	@Override
	protected Integer getMessageCode4NotReachableWithHostName() {
		return Integer.valueOf(12072);
	}

	@Override
	protected Integer getMessageCode4NotAvailable() {
		return Integer.valueOf(12075);
	}

	@Override
	protected Integer getMessageCode4NotReachableWithMessage() {
		return Integer.valueOf(12076);
	}

	@Override
	protected Integer getMessageCode4HasError() {
		return Integer.valueOf(12074);
	}

	/**
	 * Null is rejected with ParameterNotFound, and a Monitorable that is not a BackupService
	 * yields null.
	 */
	@Override
	public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
		if (entity == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		if (entity instanceof BackupService) {
			return checkMonitoringStatus((BackupService) entity);
		}
		return null;
	}

	public MonitoringStatusParam checkMonitoringStatus(BackupService entity) {
		if (entity == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		MonitoringStatusParam statusParam = new MonitoringStatusParam();
		statusParam.setId(entity.getId());
		statusParam.setName(entity.getName());

		// An offline service returns at once with the offline code, with no connector created.
		if (isOffline(entity)) {
			statusParam.merge(MonitoringStatus.NOT_AVAILABLE, getMessageCode4Offline());
			return statusParam;
		}

		// Any stored status other than ONLINE, including null, adds a warning with the warning
		// code, and the probe still runs.
		if (!ComponentStatus.ONLINE.toString().equalsIgnoreCase(entity.getStatus())) {
			statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, getMessageCode4AvailableWithWarning());
		}

		String requestUrl = entity.getLink();
		boolean urlNotReachable = false;
		String errorMsg = null;

		try {
			// A new connector is built from the stored link for each check, and only the status
			// code and reason phrase of its reply are used.
			BackupServiceConnector bsc = backupServiceConnectorFactory.newConnector(requestUrl);
			StatusLine statusLine = bsc.getStatusFromURL("");
			int code = statusLine.getStatusCode();
			String response = statusLine.getReasonPhrase();

			// A 502 merges NOT_AVAILABLE with detail such as "502 Bad Gateway". Codes from 400 to
			// 499 mark the service unreachable. Lower codes add nothing.
			if (code >= 500) {
				statusParam.merge(MonitoringStatus.NOT_AVAILABLE, getMessageCode4NotAvailable(), code + " " + response);
			} else if (code >= 400) {
				urlNotReachable = true;
				errorMsg = code + " " + response;
			}
		} catch (IOException e) {
			logger.error(LogUtils.getCurMethod() + "reading response failed::", e);
			urlNotReachable = true;
			errorMsg = e.getLocalizedMessage();
		}

		// Unreachability is recorded here as NOT_REACHABLE with the logical machine's hostname as
		// detail.
		if (urlNotReachable) {
			statusParam.merge(MonitoringStatus.NOT_REACHABLE, getMessageCode4NotReachableWithHostName(),
					entity.getLogicalMachine().getHostname());
		}
		// AVAILABLE is set only if no warning, error or unreachable message was merged earlier.
		if (CollectionUtils.isEmpty(statusParam.getMessages())) {
			statusParam.merge(MonitoringStatus.AVAILABLE, getMessageCode4Available());
		}
		return statusParam;
	}

	@WebGet
	@WebMethod(name = "CheckBackupServiceStatus", parameters = { "Hostname",
			"CacheMode" })
	public List<MonitoringStatusParam> checkMonitorStatusByName(String hostname, Integer cacheMode) {
		List<BackupService> entityList;

		// A hostname lookup is wrapped as a one-element list, so a failed lookup appears as a
		// single null element.
		if (StringUtils.isEmpty(hostname)) {
			entityList = backupServiceDao.getBackupServices();
		} else {
			entityList = Collections.singletonList(backupServiceDao.getBackupServiceByHostname(hostname));
		}

		List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();
		for (BackupService backupService : entityList) {
			// A null service produces one NOT_AVAILABLE result with no ID or name. It returns
			// immediately, which drops any earlier results and skips the rest of the list.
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
	@WebMethod(name = "CheckBackupServiceStatusByID", parameters = { "ID",
			"CacheMode" })
	public List<MonitoringStatusParam> checkMonitorStatusById(String id, Integer cacheMode) {
		// A null ID returns null rather than an empty list.
		return (id != null) ? updateMonitoringStatusById(BackupService.class, id, getCacheMode(cacheMode)) : null;
	}
}
