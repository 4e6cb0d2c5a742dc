/*
 * Monitors mailer services, which push their own state instead of being polled. ReportMailerStatus
 * stores a numeric status code and the current time on the mailer entity. A check later treats the
 * mailer as reachable only while that report is recent, and maps the stored code to a warning or
 * an error. A stale or missing report leads to a host probe instead. The two query methods select
 * mailers by hostname or id and check each one directly, without a cache mode parameter.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.complextype.MonitoringStatusParam;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.MonitoringCacheMode;
import com.sap.businessone.sld.constants.MonitoringStatus;
import com.sap.businessone.sld.dao.impl.MailerServiceDaoImpl;
import com.sap.businessone.sld.model.MailerService;
import com.sap.businessone.sld.utils.CheckUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("MailerMonitor")
public class MailerMonitor extends AbstractMonitor {
	// A mailer counts as reachable if it reported its status within this many milliseconds
	private static final int MAILERSERVICE_TIMEOUT = 180000;

	@Autowired
	private MailerServiceDaoImpl mailerDao;

	/**
	 * Null entity raises 502, a non-mailer returns null; unlike the other checks, this one also
	 * fills in the component type.
	 */
	@Override
	public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
		if (entity == null) {
			throw new ODataServiceException(502);
		}
		if (entity instanceof MailerService) {
			MailerService mailer = (MailerService) entity;
			MonitoringStatusParam statusParam = new MonitoringStatusParam();
			statusParam.setId(entity.getId());
			statusParam.setName(((MailerService) entity).getName());
			statusParam.setComponentType(getComponentType(entity));
			// A null status also takes this branch, since equalsIgnoreCase returns false for null.
			if (!ComponentStatus.ONLINE.toString().equalsIgnoreCase(mailer.getStatus())) {
				statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, Integer.valueOf(12041));
			}
			// A fresh report decides the outcome: the stored status string is parsed as an Integer
			// and mapped through mapMailerStatus. The reachability probe runs only when the report
			// is missing or stale.
			if (isMailerReachable(mailer)) {
				String mailerStatus = mailer.getMonitoringStatus();
				MonitoringStatusParam reportedStatus = mapMailerStatus(Integer.valueOf(mailerStatus));
				statusParam.merge(reportedStatus);
			} else {
				boolean isInfraReachable = CheckUtils.isMachineReachable(mailer.getLogicalMachine().getHostname());
				// A reachable host with a stale report yields 12042; an unreachable host yields
				// 12043 with the hostname.
				if (isInfraReachable) {
					statusParam.merge(MonitoringStatus.NOT_REACHABLE, Integer.valueOf(12042));
				} else {
					statusParam.merge(MonitoringStatus.INFRA_NOT_REACHABLE, Integer.valueOf(12043), mailer.getLogicalMachine().getHostname());
				}
			}
			// A fresh report whose code maps to nothing, e.g. 0, leaves this list empty for an
			// ONLINE mailer, giving AVAILABLE.
			if (CollectionUtils.isEmpty(statusParam.getMessages())) {
				statusParam.merge(MonitoringStatus.AVAILABLE, Integer.valueOf(12040));
			}
			return statusParam;
		}
		return null;
	}

	/**
	 * An empty or null hostname selects all mailers; otherwise every mailer on that host is
	 * checked, and no not-found error is raised here.
	 */
	@WebGet
	@WebMethod(name = "CheckMailerServiceStatus", parameters = { "Hostname" })
	public List<MonitoringStatusParam> checkMailerServiceStatusByHostName(String hostname) {
		List<MonitoringStatusParam> results = new ArrayList<MonitoringStatusParam>();
		List<MailerService> mailerList;
		if (StringUtils.isEmpty(hostname)) {
			mailerList = mailerDao.getAll();
		} else {
			mailerList = mailerDao.getByHostname(hostname);
		}
		for (MailerService mailer : mailerList) {
			MonitoringStatusParam statusParam = checkMonitoringStatus(mailer);
			results.add(statusParam);
		}
		return results;
	}

	@WebGet
	@WebMethod(name = "CheckMailerServiceStatusByID", parameters = { "ID" })
	public List<MonitoringStatusParam> checkMailerServiceStatusById(String id) {
		List<MonitoringStatusParam> results = new ArrayList<MonitoringStatusParam>();
		List<MailerService> mailerList = getEntity(MailerService.class, id);
		for (MailerService mailer : mailerList) {
			MonitoringStatusParam statusParam = checkMonitoringStatus(mailer);
			results.add(statusParam);
		}
		return results;
	}

	/**
	 * Null arguments raise 502, and an id with no mailer raises 500. The first match gets the code
	 * and the current time, which restarts the freshness window used by isMailerReachable; merge
	 * then persists the change.
	 */
	@WebInvoke
	@WebMethod(name = "ReportMailerStatus", parameters = { "MailerID", "Status" })
	public void reportMailerStatus(Integer mailerId, Integer status) {
		if (mailerId == null || status == null) {
			throw new ODataServiceException(502);
		}
		List<MailerService> mailers = getEntity(MailerService.class, mailerId.toString());
		if (CollectionUtils.isEmpty(mailers)) {
			throw new ODataServiceException(500);
		}
		MailerService mailer = mailers.get(0);
		mailer.setMonitoringStatus(status.toString());
		mailer.setMonitoringTime(new Date());
		entityManager.merge(mailer);
	}

	/**
	 * Null mailer raises 502. With a report at time T, a check at T+100000 ms is reachable, while
	 * at T+200000 ms it is not, because 200000 is not below 180000.
	 */
	public boolean isMailerReachable(MailerService mailer) {
		if (mailer == null) {
			throw new ODataServiceException(502);
		}
		return mailer.getMonitoringTime() != null && System.currentTimeMillis() - mailer.getMonitoringTime().getTime() < MAILERSERVICE_TIMEOUT;
	}

	/**
	 * Codes 1 and 2 become warnings (12044, 12045), and 3 and 4 become NOT_AVAILABLE (12046,
	 * 12047). A null or any other code returns a fresh MonitoringStatusParam with no merge
	 * applied.
	 */
	private MonitoringStatusParam mapMailerStatus(Integer mailerStatus) {
		MonitoringStatusParam statusParam = new MonitoringStatusParam();
		if (mailerStatus == null) {
			return statusParam;
		}
		switch (mailerStatus) {
		case 1:
			statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, Integer.valueOf(12044));
			break;
		case 2:
			statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, Integer.valueOf(12045));
			break;
		case 3:
			statusParam.merge(MonitoringStatus.NOT_AVAILABLE, Integer.valueOf(12046));
			break;
		case 4:
			statusParam.merge(MonitoringStatus.NOT_AVAILABLE, Integer.valueOf(12047));
			break;
		default:
			break;
		}
		return statusParam;
	}

}
