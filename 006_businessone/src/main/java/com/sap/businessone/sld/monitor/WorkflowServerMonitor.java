/*
 * Monitors WorkflowServer entities with its own message codes, following these steps: offline
 * check, maintenance warning, host reachability probe, then a default AVAILABLE. The web methods
 * select servers either by ID through the inherited updateMonitoringStatusById, or by hostname
 * through the injected WorkflowServerDaoImpl.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.WorkflowServerDaoImpl;
import com.sap.businessone.sld.model.WorkflowServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("WorkflowServerMonitor")
public class WorkflowServerMonitor extends AbstractMonitor {

	@Autowired
	private WorkflowServerDaoImpl wsDao;

	/**
	 * These overrides replace the inherited message codes, so every merge in checkServiceStatus
	 * reports a code from 12080 to 12086.
	 */
	@Override
	protected Integer getMessageCode4Available() {
		return new Integer(12080);
	}

	@Override
	protected Integer getMessageCode4AvailableWithWarning() {
		return new Integer(12083);
	}

	@Override
	protected Integer getMessageCode4Offline() {
		return new Integer(12081);
	}

	@Override
	protected Integer getMessageCode4NotReachableWithHostName() {
		return new Integer(12082);
	}

	@Override
	protected Integer getMessageCode4NotAvailable() {
		return new Integer(12085);
	}

	@Override
	protected Integer getMessageCode4NotReachableWithMessage() {
		return new Integer(12086);
	}

	@Override
	protected Integer getMessageCode4HasError() {
		return new Integer(12084);
	}

	@Override
	public MonitoringStatusParam checkMonitoringStatus(
			Monitorable entity, MonitoringCacheMode cacheMode) {

		if (entity == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		if (entity instanceof WorkflowServer) {
			return checkServiceStatus((WorkflowServer) entity);
		}

		return null;
	}

	/**
	 * An offline server returns immediately with NOT_AVAILABLE and 12081. Otherwise a maintenance
	 * status merges the warning 12083. A status code at or above NOT_REACHABLE leads to the
	 * inherited isMachineReachable check on the logical machine, and 12082 with the hostname is
	 * merged if that check fails. 12080 is merged only when no message was recorded.
	 */
	private MonitoringStatusParam checkServiceStatus(WorkflowServer mb) {

		if (mb == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}

		MonitoringStatusParam statusParam = new MonitoringStatusParam();

		statusParam.setId(mb.getId());
		statusParam.setName(mb.getName());

		if (isOffline(mb)) {
			// Everything is offline for this component, and we cannot do monitor
			// it.
			statusParam.merge(MonitoringStatus.NOT_AVAILABLE,
					getMessageCode4Offline());
			return statusParam;
		}

		if (ComponentStatus.MAINTENANCE.toString().equalsIgnoreCase(
				mb.getStatus())) {
			// When component is in maintenance mode, status code is set here.
			statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING,
					getMessageCode4AvailableWithWarning());
		}

		// getStatusCode must be non-null at this point, because it is unboxed with intValue.
		if (statusParam.getStatusCode().intValue() >= MonitoringStatus.NOT_REACHABLE
				.getIntValue().intValue()) {
			boolean isInfraReachable = isMachineReachable(mb
					.getLogicalMachine());
			if (!isInfraReachable) {
				statusParam.merge(MonitoringStatus.INFRA_NOT_REACHABLE,
						getMessageCode4NotReachableWithHostName(), mb
								.getLogicalMachine().getHostname());
			}
		}

		if (statusParam.getMessages() == null
				|| statusParam.getMessages().isEmpty()) {
			statusParam.merge(MonitoringStatus.AVAILABLE,
					getMessageCode4Available());
		}

		return statusParam;
	}

	@WebGet
	@WebMethod(name = "CheckWorkflowServerStatusByID", parameters = { "ID",
			"CacheMode" })
	public List<MonitoringStatusParam> checkMonitorStatusById(String id,
			Integer cacheMode) {
		return this.updateMonitoringStatusById(WorkflowServer.class, id,
				getCacheMode(cacheMode));

	};

	/**
	 * A blank hostname returns every workflow server, and a hostname with no servers throws 12804
	 * carrying that hostname. Each server gets one entry, in DAO order, checked with the converted
	 * cache mode.
	 */
	@WebGet
	@WebMethod(name = "CheckWorkflowServerStatus", parameters = { "Hostname",
			"CacheMode" })
	public List<MonitoringStatusParam> checkUAPServiceStatusByHostName(
			String hostname, Integer cacheMode) {

		List<WorkflowServer> result;

		List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();

		if (StringUtils.isEmpty(hostname)) {
			result = wsDao.getWorkflowServers();
		} else {
			result = wsDao.getWorkflowServers(hostname);

			if (CollectionUtils.isEmpty(result)) {
				throw new ODataServiceException(12804,
						new Object[] { hostname });
			}
		}

		for (Object uap : result) {
			MonitoringStatusParam statusParam = updateMonitoringStatus(
					(WorkflowServer) uap, getCacheMode(cacheMode));

			resultList.add(statusParam);
		}

		return resultList;
	}
}
