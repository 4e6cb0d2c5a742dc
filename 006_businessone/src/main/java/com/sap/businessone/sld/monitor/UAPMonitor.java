/*
 * Monitors UAPService entities. checkServiceStatus turns a service's offline flag, maintenance
 * status and host reachability into a MonitoringStatusParam. Two web methods select services by ID
 * or by hostname and run each one through the inherited update methods, and the hostname lookup
 * goes through the injected UAPServiceDaoImpl.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.UAPServiceDaoImpl;
import com.sap.businessone.sld.model.UAPService;
import com.sap.businessone.sld.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("UAPMonitor")
public class UAPMonitor extends AbstractMonitor {
	
	@Autowired
	private UAPServiceDaoImpl uapDao;
	
	/**
	 * Only UAPService entities are checked: any other Monitorable yields null, and a null one
	 * throws ParameterNotFound.
	 */
	@Override
	public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
		if(entity == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);	
		}
		
		if(entity instanceof UAPService) {
			return checkServiceStatus((UAPService)entity);
		};
		
		return null;
	};
	
	
	/**
	 * The steps run in order. An offline service returns at once with NOT_AVAILABLE, and a
	 * maintenance status (compared case-insensitively) merges AVAILABLE_WITH_WARNING. A status
	 * code at or above NOT_REACHABLE triggers a network probe of the logical machine's hostname.
	 * AVAILABLE is merged only if no earlier step left a message.
	 */
	private MonitoringStatusParam checkServiceStatus(UAPService mb) {
		if (mb == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		MonitoringStatusParam statusParam = new MonitoringStatusParam();

		statusParam.setId(mb.getId());
		statusParam.setName(mb.getName());

		if (isOffline(mb)) {
			statusParam.merge(MonitoringStatus.NOT_AVAILABLE,
					getMessageCode4Offline());

			return statusParam;
		}
		
		if (ComponentStatus.MAINTENANCE.toString().equalsIgnoreCase(mb.getStatus())) {
			// When component is in maintenance mode, status code is set here.
			statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING,
					getMessageCode4AvailableWithWarning());
		} 

		if (statusParam.getStatusCode() >= MonitoringStatus.NOT_REACHABLE
				.getIntValue().intValue()) {
			boolean isInfraReachable = NetworkUtils.isMachineReachable(mb
					.getLogicalMachine().getHostname());
			if (!isInfraReachable) {
				statusParam.merge(MonitoringStatus.INFRA_NOT_REACHABLE,
						getMessageCode4NotReachableWithHostName(), mb
								.getLogicalMachine().getHostname());
			}
		}

		if(statusParam.getMessages() == null || statusParam.getMessages().isEmpty()){
			statusParam.merge(MonitoringStatus.AVAILABLE, getMessageCode4Available());
		}
		
		return statusParam;
	};

	@WebGet
	@WebMethod(name="CheckUAPServiceStatusByID", 
			   parameters={"ID", "CacheMode"})
	public List<MonitoringStatusParam> checkMonitorStatusById(String id, Integer cacheMode) {
		return updateMonitoringStatusById(UAPService.class, id, getCacheMode(cacheMode));
	};
	
	/**
	 * An empty hostname selects every service. A non-empty hostname that matches no service throws
	 * 12804 with the hostname as its argument. One result per service is appended, in the order
	 * the DAO returns them.
	 */
	@WebGet
	@WebMethod(name="CheckUAPServiceStatus", 
			   parameters={"Hostname", "CacheMode"})
	public List<MonitoringStatusParam> checkUAPServiceStatusByHostName(String hostname, Integer cacheMode) {
		
		List<UAPService> uapsList;
		List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();
		
		if(StringUtils.isEmpty(hostname)) {
			uapsList = uapDao.getUAPServices();
		} else {
			
			uapsList =  uapDao.getUAPServices(hostname);
			
			if(CollectionUtils.isEmpty(uapsList)) {
				throw new ODataServiceException(12804, 
						new Object[]{hostname});
			}
		}
		
		for(Object uap: uapsList) {
			MonitoringStatusParam statusParam = updateMonitoringStatus((UAPService)uap, getCacheMode(cacheMode));
			
			
			resultList.add(statusParam);
		}
		
		return resultList;
	}
	
	
}
