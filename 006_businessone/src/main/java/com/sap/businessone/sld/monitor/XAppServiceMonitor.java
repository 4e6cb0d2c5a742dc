/*
 * Reports on XApp services without probing them: every check yields the inherited positive status
 * for the service's ID. The web methods read all services from the DAO and filter them in memory
 * by ID or by hostname.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.sld.dao.impl.XAppServiceDAOImpl;
import com.sap.businessone.sld.model.XAppService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("XAppServiceMonitor")
public class XAppServiceMonitor extends AbstractMonitor {

	@Autowired
	private XAppServiceDAOImpl xAppServiceDao;

	/**
	 * A null entity throws NullPointerException, because getId is called on it directly.
	 */
	@Override
	public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode){
		return getPositiveMonitoringStatusParam(entity.getId());
	}

	@WebGet
	@WebMethod(name = "CheckXAppServiceStatusByID", parameters = { "ID", "CacheMode" })
	public List<MonitoringStatusParam> checkMonitorStatusById(String id, Integer cacheMode) {
		List<MonitoringStatusParam> statusParams = new ArrayList<>();
		List<XAppService> xAppServices = xAppServiceDao.getAll();
		for (XAppService xAppService : xAppServices) {
			if (StringUtils.isEmpty(id)) {
				statusParams.add(getPositiveMonitoringStatusParam(xAppService.getId()));
				continue;
			}

			// The id is parsed once per service, so a non-numeric id throws NumberFormatException
			// as soon as there is at least one service. With no services, an empty list is
			// returned.
			if (Integer.parseInt(id) == xAppService.getId()) {
				statusParams.add(getPositiveMonitoringStatusParam(Integer.parseInt(id)));
			}
		}
		return statusParams;
	}

	@WebGet
	@WebMethod(name = "CheckXAppServiceStatus", parameters = { "Hostname", "CacheMode" })
	public List<MonitoringStatusParam> checkMonitorStatusByHostName(String hostname, Integer cacheMode) {
		List<MonitoringStatusParam> statusParams = new ArrayList<>();
		List<XAppService> xAppServices = xAppServiceDao.getAll();
		for (XAppService xAppService : xAppServices) {
			if (StringUtils.isEmpty(hostname)) {
				statusParams.add(getPositiveMonitoringStatusParam(xAppService.getId()));
				continue;
			}
			// Hostname matching uses String.equals, so it is exact and case-sensitive.
			if (hostname.equals(xAppService.getLogicalMachine().getHostname())){
				statusParams.add(getPositiveMonitoringStatusParam(xAppService.getId()));
			}
		}
		return statusParams;
	}
}
