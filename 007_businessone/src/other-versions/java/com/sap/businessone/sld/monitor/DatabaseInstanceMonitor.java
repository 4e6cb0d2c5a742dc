/*
 * Checks database server instances and exposes the checks as OData functions. For one instance,
 * the check warns if its status is not ONLINE, then runs a live connection test. If that test
 * fails, it probes the host to tell a down database from an unreachable machine. The two web
 * methods pick instances by name or by id and hand them, with the requested cache mode, to helpers
 * inherited from AbstractMonitor.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.complextype.MonitoringStatusParam;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.MonitoringCacheMode;
import com.sap.businessone.sld.constants.MonitoringStatus;
import com.sap.businessone.sld.dao.impl.DBServerInstanceDaoImpl;
import com.sap.businessone.sld.function.DatabaseInstanceService;
import com.sap.businessone.sld.model.DBServerInstance;
import com.sap.businessone.sld.utils.CheckUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("DatabaseInstanceMonitor")
public class DatabaseInstanceMonitor extends AbstractMonitor {

	@Autowired
	private DatabaseInstanceService dbInstService;
	@Autowired
	private DBServerInstanceDaoImpl dbInstDao;

	/**
	 * Rejects a null entity with error 502, runs the typed check for a DBServerInstance and
	 * returns null for any other Monitorable.
	 */
	@Override
	public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
		if (entity == null) {
			throw new ODataServiceException(502);
		}
		if (entity instanceof DBServerInstance) {
			return checkMonitoringStatus((DBServerInstance) entity);
		}
		return null;
	}

	public MonitoringStatusParam checkMonitoringStatus(DBServerInstance dbInst) {
		if (dbInst == null) {
			throw new ODataServiceException(502);
		}
		MonitoringStatusParam statusParam = new MonitoringStatusParam();
		statusParam.setId(dbInst.getId());
		statusParam.setName(dbInst.getName());
		// A null status also takes this branch, because equalsIgnoreCase returns false for null.
		if (!ComponentStatus.ONLINE.toString().equalsIgnoreCase(dbInst.getStatus())) {
			statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, Integer.valueOf(12021));
		}
		boolean connSuccess = false;
		// An ODataServiceException from the test counts as a failed connection, so the host probe
		// below still runs; other exceptions reach the caller.
		try {
			connSuccess = dbInstService.testDBServerConnection(dbInst.getName(), dbInst.getIsTrustedConnection(), dbInst.getUserName(), dbInst.getPassword());
		} catch (ODataServiceException e) {
			connSuccess = false;
		}
		if (!connSuccess) {
			// Splits failures in two: the host answers but the database does not (12022), or the
			// host itself does not answer (12023, with the hostname as argument).
			boolean isInfraReachable = CheckUtils.isMachineReachable(dbInst.getLogicalMachine().getHostname());
			if (isInfraReachable) {
				statusParam.merge(MonitoringStatus.NOT_REACHABLE, Integer.valueOf(12022));
			} else {
				statusParam.merge(MonitoringStatus.INFRA_NOT_REACHABLE, Integer.valueOf(12023), dbInst.getLogicalMachine().getHostname());
			}
		}
		// AVAILABLE is added only while the message list is still empty, e.g. for an ONLINE
		// instance whose connection test succeeds.
		if (CollectionUtils.isEmpty(statusParam.getMessages())) {
			statusParam.merge(MonitoringStatus.AVAILABLE, Integer.valueOf(12020));
		}
		return statusParam;
	}

	/**
	 * An empty or null name selects every instance, and an unknown name raises error 801 carrying
	 * that name; the result has one entry per instance.
	 */
	@WebGet
	@WebMethod(name = "CheckDatabaseInstanceStatus", parameters = { "DatabaseInstanceName", "CacheMode" })
	public List<MonitoringStatusParam> checkMonitoringStatusByName(String serverName, Integer cacheMode) {
		List<DBServerInstance> dbInstList;
		if (StringUtils.isEmpty(serverName)) {
			dbInstList = dbInstDao.getAll();
		} else {
			DBServerInstance dbInst = dbInstDao.get(serverName);
			if (dbInst == null) {
				throw new ODataServiceException(801, "Database instance does not exist", new Object[] { serverName });
			}
			dbInstList = new ArrayList<DBServerInstance>();
			dbInstList.add(dbInst);
		}
		List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();
		for (DBServerInstance dbInst : dbInstList) {
			MonitoringStatusParam statusParam = updateMonitoringStatus(dbInst, getCacheMode(cacheMode));
			resultList.add(statusParam);
		}
		return resultList;
	}

	@WebGet
	@WebMethod(name = "CheckDatabaseInstanceStatusByID", parameters = { "ID", "CacheMode" })
	public List<MonitoringStatusParam> checkMonitoringStatusById(String id, Integer cacheMode) {
		List<MonitoringStatusParam> statusParams = updateMonitoringStatusById(DBServerInstance.class, id, getCacheMode(cacheMode));
		return statusParams;
	}
}
