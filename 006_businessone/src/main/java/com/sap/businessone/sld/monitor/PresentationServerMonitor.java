/*
 * Rates a presentation server by combining four findings: its stored status, a connection test for
 * its server type, whether the SLD agent workstation on its machine is available, and, when things
 * are already severe, whether the machine itself is reachable. checkPresentationServerStatus
 * merges each finding into one entry in that order. Web methods run the check through the
 * inherited updateMonitoringStatus helpers for all servers, servers on one host, or one ID.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.constants.PresentationServerType;
import com.sap.businessone.sld.dao.impl.PresentationServerDaoImpl;
import com.sap.businessone.sld.function.PresentationServerService;
import com.sap.businessone.sld.function.SldAgentService;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.taskframework.remote.Workstation;
import com.sap.businessone.sld.taskframework.remote.WorkstationManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("PresentationServerMonitor")
public class PresentationServerMonitor extends AbstractMonitor {
	
	/**
	 * Runs the connection test for a host and server type.
	 */
	@Autowired
	private PresentationServerService psService;
	@Autowired
	private PresentationServerDaoImpl psDao;
	
	@Override
	protected Integer getMessageCode4Available() {
		return new Integer(12300);
	}
	
	@Override
	protected Integer getMessageCode4AvailableWithWarning() {
		return new Integer(12302);
	}
	
	@Override
	protected Integer getMessageCode4Offline() {
		return new Integer(12301);
	}
	
	@Override
	protected Integer getMessageCode4NotReachableWithHostName() {
		return new Integer(12304);
	}
	
	@Override
	protected Integer getMessageCode4NotAvailable() {
		return new Integer(12303);
	}
	
	@Override
	protected Integer getMessageCode4HasError() {
		return new Integer(12305);
	}

	@Override
	public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
		if (entity == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		} else if (entity instanceof PresentationServer) {
			return checkPresentationServerStatus((PresentationServer)entity);
		}

		return null;
	}

	private MonitoringStatusParam checkPresentationServerStatus(PresentationServer ps) {
		if (ps == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		
		MonitoringStatusParam statusParam = new MonitoringStatusParam();
		statusParam.setId(ps.getId());
		statusParam.setName(ps.getName());
		
		// Offline servers return immediately with NOT_AVAILABLE and code 12301, skipping every
		// connection and machine check.
		if (isOffline(ps)) {
			statusParam.merge(MonitoringStatus.NOT_AVAILABLE, getMessageCode4Offline());
			return statusParam;
		} 
		
		// Status text is compared without case: maintenance adds warning 12302, offline adds
		// warning 12301.
		if (ComponentStatus.MAINTENANCE.toString().equalsIgnoreCase(ps.getStatus())) {
			statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, getMessageCode4AvailableWithWarning());
		} else if (ComponentStatus.OFFLINE.toString().equalsIgnoreCase(ps.getStatus())) {
			statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, getMessageCode4Offline());
		}
		
		// A server of UNKNOWN type is not tested and gets UNKNOWN with code 12305. Every other
		// type is tested by host name and type, and a failure adds NOT_AVAILABLE with 12303 and
		// the type.
		if (PresentationServerType.UNKNOWN.toString().equalsIgnoreCase(ps.getServerType())) {
			statusParam.merge(MonitoringStatus.UNKNOWN, getMessageCode4HasError());
		} else {
			boolean isAvailable = psService.testPresentationServerConnection(ps.getLogicalMachine()
					.getHostname(), ps.getServerType());
			if (!isAvailable) {
				statusParam.merge(MonitoringStatus.NOT_AVAILABLE, getMessageCode4NotAvailable(), ps.getServerType());
			}
		}
		
		// The workstation is looked up by the logical machine's numeric ID with -1 as the second
		// argument; a missing or unavailable one adds NOT_REACHABLE with the SLD agent message
		// code and host name.
		Workstation workstation = WorkstationManager.INSTANCE.getWorkstation(ps.getLogicalMachine().getId().intValue(), -1);
		if (workstation == null || !workstation.isAvailable()) {
			statusParam.merge(MonitoringStatus.NOT_REACHABLE, Integer.valueOf(SldAgentService.MONITOR_MSGCODE_SLDAGENT_NOT_REACHABLE),ps.getLogicalMachine().getHostname());
		}
		
		// Runs the machine check only when the code is at least NOT_REACHABLE (30). For example,
		// after the agent check above lifts it to 30, an unreachable machine merges
		// INFRA_NOT_REACHABLE (40) with code 12304.
		if (statusParam.getStatusCode() >= MonitoringStatus.NOT_REACHABLE.getIntValue()) {
			boolean isInfraReachable = isMachineReachable(ps.getLogicalMachine());
			if (!isInfraReachable) {
				statusParam.merge(MonitoringStatus.INFRA_NOT_REACHABLE, getMessageCode4NotReachableWithHostName(),
						ps.getLogicalMachine().getHostname());
			}
		}
		
		// No message from any check means AVAILABLE with code 12300.
		if (statusParam.getMessages() == null || statusParam.getMessages().isEmpty()) {
			statusParam.merge(MonitoringStatus.AVAILABLE, getMessageCode4Available());
		}
		return statusParam;
	}

	@WebGet
	@WebMethod(name = "CheckPresentationServerStatus", parameters = { "Hostname", "CacheMode" })
	public List<MonitoringStatusParam> checkPrsentationServerStatusByHostName(String hostname, Integer cacheMode) {
		List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();

		List<PresentationServer> psList;

		// A null or empty host name lists all servers; a named host with no servers raises error
		// 3215 with the host name.
		if (StringUtils.isEmpty(hostname)) {
			psList = psDao.getPresentationServers();
		} else {
			psList = psDao.getPresentationServers(hostname);
			if (CollectionUtils.isEmpty(psList)) {
				throw new ODataServiceException(3215, new Object[]{hostname});
			}
		}

		for (PresentationServer ps : psList) {
			MonitoringStatusParam statusParam = updateMonitoringStatus(ps, getCacheMode(cacheMode));
			resultList.add(statusParam);
		}

		return resultList;
	}
	
	@WebGet
	@WebMethod(name = "CheckPresentationServerStatusByID", parameters = { "ID", "CacheMode" })
	public List<MonitoringStatusParam> checkPresentationServerStatusById(String id, Integer cacheMode) {
		return updateMonitoringStatusById(PresentationServer.class, id, getCacheMode(cacheMode));
	}
	
}
