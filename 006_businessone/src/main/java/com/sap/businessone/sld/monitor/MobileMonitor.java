/*
 * Rates a mobile service from its stored status and, once the status has reached a severe level,
 * from whether its host machine is reachable. checkMonitoringStatus sends MobileService entities
 * to checkMobileServiceStatus, which merges findings into one entry and falls back to AVAILABLE
 * when nothing was found. The web methods pass a converted cache mode to the inherited
 * updateMonitoringStatus helpers, for one ID or for all services on a host.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.MobileServiceDaoImpl;
import com.sap.businessone.sld.model.MobileService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("MobileMonitor")
public class MobileMonitor extends AbstractMonitor{
	
	/**
	 * Supplies mobile services for the host-name web method.
	 */
	@Autowired
	private MobileServiceDaoImpl mbsDao;

	@Override
	protected Integer getMessageCode4Available() {
		return new Integer(12900);
	}
	
	@Override
	protected Integer getMessageCode4AvailableWithWarning() {
		return new Integer(12902);
	}
	
	@Override
	protected Integer getMessageCode4Offline() {
		return new Integer(12901);
	}
	
	@Override
	protected Integer getMessageCode4NotReachableWithHostName() {
		return new Integer(12903);
	}
	
	@Override
	protected Integer getMessageCode4NotAvailable() {
		return new Integer(12904);
	}
	
	@Override
	public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
		// A null entity is rejected and other entity types get null; the cache mode is not passed
		// on to the status check.
		if (entity == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		} else if (entity instanceof MobileService) {
			return checkMobileServiceStatus((MobileService) entity);
		}

		return null;
	}
	
	public MonitoringStatusParam checkMobileServiceStatus(MobileService mb) {
		if (mb == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		MonitoringStatusParam statusParam = new MonitoringStatusParam();
		statusParam.setId(mb.getId());
		statusParam.setName(mb.getName());
		
		// Offline services stop here with NOT_AVAILABLE and code 12901, so no machine check runs
		// for them.
		if (isOffline(mb)) {
			statusParam.merge(MonitoringStatus.NOT_AVAILABLE, getMessageCode4Offline());
			return statusParam;
		} 

		// Status text is compared without case: maintenance gives warning 12902, offline gives
		// warning 12901, anything else adds nothing.
		if (ComponentStatus.MAINTENANCE.toString().equalsIgnoreCase(mb.getStatus())) {
			statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, getMessageCode4AvailableWithWarning());
		} else if (ComponentStatus.OFFLINE.toString().equalsIgnoreCase(mb.getStatus())) {
			statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, getMessageCode4Offline());
		}
		
		// The machine check runs only once a merge has lifted the code to NOT_REACHABLE (30) or
		// higher; a warning at 10 does not trigger it.
		if (statusParam.getStatusCode() >= MonitoringStatus.NOT_REACHABLE.getIntValue()) {
			boolean isInfraReachable = isMachineReachable(mb.getLogicalMachine());
			if (!isInfraReachable) {
				statusParam.merge(MonitoringStatus.INFRA_NOT_REACHABLE, getMessageCode4NotReachableWithHostName(), mb.getLogicalMachine().getHostname());
			}
		}
		
		// With no messages from any check, the service is reported AVAILABLE with code 12900.
		if (statusParam.getMessages() == null || statusParam.getMessages().isEmpty()) {
			statusParam.merge(MonitoringStatus.AVAILABLE, getMessageCode4Available());
		}
		
		return statusParam;
	}
	
	@WebGet
	@WebMethod(name = "CheckMobileServiceStatusByID", parameters = { "ID", "CacheMode" })
	public List<MonitoringStatusParam> checkMonitorStatusById(String id, Integer cacheMode) {
		return updateMonitoringStatusById(MobileService.class, id, getCacheMode(cacheMode));
	}

	@WebGet
	@WebMethod(name = "CheckMobileServiceStatus", parameters = { "Hostname", "CacheMode" })
	public List<MonitoringStatusParam> checkMobileServiceStatusByHostName(String hostname, Integer cacheMode) {
		List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();
		List<MobileService> mbsList;
		
		// A null or empty host name lists every service; a named host with no services raises
		// error 12904 with the host name instead of returning an empty list.
		if (StringUtils.isEmpty(hostname)) {
			mbsList = mbsDao.getMobileServices();
		} else {
			mbsList = mbsDao.getMobileServices(hostname);
			if (CollectionUtils.isEmpty(mbsList)) {
				throw new ODataServiceException(12904, new Object[]{hostname});
			}
		}
		
		for (MobileService mb : mbsList) {
			MonitoringStatusParam statusParam = updateMonitoringStatus(mb, getCacheMode(cacheMode));
			resultList.add(statusParam);
		}
		
		return resultList;
	}
	
}
