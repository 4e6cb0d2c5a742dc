/*
 * Checks license servers and exposes the checks as OData functions. For one server, the check
 * turns a MAINTENANCE or OFFLINE status into a warning and pings the server through its
 * LicenseManager. Once the ping succeeds, it also warns when no installation numbers come back. If
 * the server is not reached, a host probe separates a down service from an unreachable machine.
 * The web methods select servers by name or id and pass them to inherited AbstractMonitor helpers
 * with the requested cache mode.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.license.exception.LicenseManagerException;
import com.sap.businessone.license.manager.LicenseManager;
import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.complextype.MonitoringStatusParam;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.MonitoringCacheMode;
import com.sap.businessone.sld.constants.MonitoringStatus;
import com.sap.businessone.sld.dao.impl.LicenseServerDaoImpl;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.utils.CheckUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("LicenseServerMonitor")
public class LicenseServerMonitor extends AbstractMonitor {

	@Autowired
	private LicenseServerDaoImpl licenseServerDAO;

	/**
	 * Rejects a null entity with error 502, runs the typed check for a LicenseServer and returns
	 * null for other Monitorable types.
	 */
	@Override
	public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
		if (entity == null) {
			throw new ODataServiceException(502);
		}
		if (entity instanceof LicenseServer) {
			return checkMonitoringStatus((LicenseServer) entity);
		}
		return null;
	}

	public MonitoringStatusParam checkMonitoringStatus(LicenseServer licenseServer) {
		if (licenseServer == null) {
			throw new ODataServiceException(502);
		}
		MonitoringStatusParam statusParam = new MonitoringStatusParam();
		statusParam.setId(licenseServer.getId());
		statusParam.setName(licenseServer.getName());
		// Only MAINTENANCE (12011) and OFFLINE (12012) add a warning here, both matched
		// case-insensitively; any other status, null included, adds none.
		if (ComponentStatus.MAINTENANCE.toString().equalsIgnoreCase(licenseServer.getStatus())) {
			statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, Integer.valueOf(12011));
		} else if (ComponentStatus.OFFLINE.toString().equalsIgnoreCase(licenseServer.getStatus())) {
			statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, Integer.valueOf(12012));
		}
		boolean isServerReachable = false;
		try {
			// A LicenseManagerException anywhere in this block marks the server unreachable. So if
			// the ping succeeds but getInstallationNumbers throws, the code still falls into the
			// host probe below.
			LicenseManager licmger = LicenseManager.getLicenseManager(licenseServer);
			isServerReachable = licmger.ping();
			if (isServerReachable) {
				List<String> fileList = licmger.getInstallationNumbers();
				// A null list is treated like an empty one by CollectionUtils.isEmpty.
				if (CollectionUtils.isEmpty(fileList)) {
					statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, Integer.valueOf(12014));
				}
			}
		} catch (LicenseManagerException e) {
			isServerReachable = false;
		}
		if (!isServerReachable) {
			// A reachable host means the license service itself is down (12013); otherwise the
			// host is unreachable (12015, with the hostname as argument).
			boolean isInfraReachable = CheckUtils.isMachineReachable(licenseServer.getLogicalMachine().getHostname());
			if (isInfraReachable) {
				statusParam.merge(MonitoringStatus.NOT_REACHABLE, Integer.valueOf(12013));
			} else {
				statusParam.merge(MonitoringStatus.INFRA_NOT_REACHABLE, Integer.valueOf(12015), licenseServer.getLogicalMachine().getHostname());
			}
		}
		// AVAILABLE is added only when no earlier step left a message, e.g. a server that is not
		// in MAINTENANCE or OFFLINE status, answers the ping and returns installation numbers.
		if (CollectionUtils.isEmpty(statusParam.getMessages())) {
			statusParam.merge(MonitoringStatus.AVAILABLE, Integer.valueOf(12010));
		}
		return statusParam;
	}

	/**
	 * An empty or null name selects all license servers, and an unknown name raises error 1047
	 * with the name as argument; each server yields one result.
	 */
	@WebGet
	@WebMethod(name = "CheckLicenseServerStatus", parameters = { "Hostname", "CacheMode" })
	public List<MonitoringStatusParam> checkLicenseServerStatusByName(String licenseServerName, Integer cacheMode) {
		List<LicenseServer> list;
		if (StringUtils.isEmpty(licenseServerName)) {
			list = licenseServerDAO.getAllLicenseServer();
		} else {
			LicenseServer ls = licenseServerDAO.getByName(licenseServerName);
			if (ls == null) {
				throw new ODataServiceException(1047, "", new Object[] { licenseServerName });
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
	 * Passes LicenseServer.class, the id and the converted cache mode to the inherited
	 * updateMonitoringStatusById.
	 */
	@WebGet
	@WebMethod(name = "CheckLicenseServerStatusByID", parameters = { "ID", "CacheMode" })
	public List<MonitoringStatusParam> checkLicenseServerStatusById(String licenseServerId, Integer cacheMode) {
		List<MonitoringStatusParam> statusParams = updateMonitoringStatusById(LicenseServer.class, licenseServerId, getCacheMode(cacheMode));
		return statusParams;
	}

}
