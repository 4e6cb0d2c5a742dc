/*
 * Checks a mail server by resolving its socket address and opening a test connection, then folds
 * the per-component results into one status for the server. checkMailServerStatus builds the
 * server entry from the stored status string and collects component entries. It then raises the
 * server's code to the worst non-UNKNOWN component before merging each one in. Two web methods run
 * the check by ID or for every mail server the DAO returns, and convert results with
 * ComponentMonitoringStatusParam.listFromMonitoringStatuses.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.MailServerDaoImpl;
import com.sap.businessone.sld.function.MailServerService;
import com.sap.businessone.sld.model.MailServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("MailServerMonitor")
public class MailServerMonitor extends AbstractMonitor{
	/**
	 * Supplies the mail server list for the CheckMailServerStatus web method.
	 */
	@Autowired
	private MailServerDaoImpl msDao;

	@Override
	public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
		// A null entity is rejected; an entity of any other type gets a null result.
		if (entity == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		} else if (entity instanceof MailServer) {
			return checkMailServerStatus((MailServer) entity, cacheMode);
		}
		
		return null;
	}
	
	public MonitoringStatusParam checkMailServerStatus(MailServer ms, MonitoringCacheMode cacheMode) {
		if (ms == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		// Holds child entries whose codes are compared with the server entry below; each branch
		// adds exactly one.
		List<MonitoringStatusParam> componentStatusList = new ArrayList<>();
		
		MonitoringStatusParam statusParam = new MonitoringStatusParam();
		statusParam.setId(ms.getId());
		statusParam.setName("MailServer" + ms.getId());
		
		//Test socket connection 
		InetSocketAddress addr = MailServerService.getMailServerSocketAddress(ms);
		// With no resolvable address no connection test can run, so the stored status still adds
		// its warning with empty host and port, and the component is marked NOT_AVAILABLE with
		// code 12064.
		if (addr == null){
			if (ComponentStatus.MAINTENANCE.toString().equalsIgnoreCase(ms.getStatus())) {
				statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, Integer.valueOf(12062), "", "");
			} else if (ComponentStatus.OFFLINE.toString().equalsIgnoreCase(ms.getStatus())) {
				statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, Integer.valueOf(12061), "", "");
			}
			
			MonitoringStatusParam lmStatusParam = new MonitoringStatusParam();
			lmStatusParam.merge(MonitoringStatus.NOT_AVAILABLE, Integer.valueOf(12064));
			componentStatusList.add(lmStatusParam);
		} else {
		
			if (ComponentStatus.MAINTENANCE.toString().equalsIgnoreCase(ms.getStatus())) {
				statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, Integer.valueOf(12062), addr.getHostName(), addr.getPort());
			} else if (ComponentStatus.OFFLINE.toString().equalsIgnoreCase(ms.getStatus())) {
				statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, Integer.valueOf(12061), addr.getHostName(), addr.getPort());
			}

			// Connection result: code 12060 when the test connection succeeds, INFRA_NOT_REACHABLE
			// with 12063 when it fails, both carrying host and port.
			MonitoringStatusParam saStatusParam = new MonitoringStatusParam();
			if (MailServerService.testMailServerConnection(addr)) {
				saStatusParam.merge(MonitoringStatus.AVAILABLE, Integer.valueOf(12060), addr.getHostName(), addr.getPort());
			} else {
				saStatusParam.merge(MonitoringStatus.INFRA_NOT_REACHABLE, Integer.valueOf(12063), addr.getHostName(), addr.getPort());
			}
			componentStatusList.add(saStatusParam);
		}
		
		// Higher codes are worse, so the server takes a component's code and status only when that
		// code is strictly higher and the component is not UNKNOWN. For example, a component at 40
		// replaces a server at 10. The component's messages are merged either way.
		for (MonitoringStatusParam componentStatus : componentStatusList) {
			if (componentStatus.getStatusCode() > statusParam.getStatusCode() && !MonitoringStatus.UNKNOWN.equals(componentStatus.getStatus())) {
				statusParam.setStatusCode(componentStatus.getStatusCode());
				statusParam.setStatus(componentStatus.getStatus());
			}
			statusParam.merge(componentStatus);
			
		}
		
		// If the final code is AVAILABLE (0), code 12060 with the host and port is added to the
		// server entry.
		if (MonitoringStatus.AVAILABLE.getIntValue().equals(statusParam.getStatusCode())) {
			statusParam.merge(MonitoringStatus.AVAILABLE, Integer.valueOf(12060), addr.getHostName(), addr.getPort());
		}
		
		return statusParam;
	}
	
	@WebGet
	@WebMethod(name = "CheckMailServerStatusByID", parameters = { "ID", "CacheMode" })
	public List<ComponentMonitoringStatusParam> checkMailServerStatusById(String id, Integer cacheMode) {
		List<MonitoringStatusParam> statusParams = updateMonitoringStatusById(MailServer.class, id, getCacheMode(cacheMode));
		return ComponentMonitoringStatusParam.listFromMonitoringStatuses(statusParams);
	}

	@WebGet
	@WebMethod(name = "CheckMailServerStatus", parameters = { "CacheMode" })
	public List<ComponentMonitoringStatusParam> checkMailServerStatus(Integer cacheMode) {
		List<MonitoringStatusParam> statuses = checkStatusFor(msDao.getMailServers(), cacheMode);
		return ComponentMonitoringStatusParam.listFromMonitoringStatuses(statuses);
	}
}
