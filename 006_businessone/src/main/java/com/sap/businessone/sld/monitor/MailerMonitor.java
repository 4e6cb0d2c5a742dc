/*
 * Derives a mailer service's health from the status the mailer reports through ReportMailerStatus,
 * as long as that report is under three minutes old. reportMailerStatus stores the reported code
 * and the current time on the entity. checkMonitoringStatus then tests that timestamp with
 * isMailerReachable: a fresh report is mapped to a status by mapMailerStatus, and otherwise the
 * host machine is checked. Web methods run the check for mailers selected by host name or by ID.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.MailerServiceDaoImpl;
import com.sap.businessone.sld.model.MailerService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("MailerMonitor")
public class MailerMonitor extends AbstractMonitor {
	/**
	 * Age limit for a reported status, 3 * 60 * 1000 = 180000 ms; older reports make the mailer
	 * count as unreachable.
	 */
	private static final int MAILERSERVICE_TIMEOUT = 3 * 60 * 1000;	//3min
	
	private static final Integer MSG_CODE_SMTP_NOT_CONFIGURED = new Integer(12044);
	private static final Integer MSG_CODE_SMTP_NO_LOGIN_CREDENTIAL_CONFIGURED = new Integer(12045);

	@Autowired
	private MailerServiceDaoImpl mailerDao;
	
	/**
	 * Each override returns the message code this monitor uses for one outcome;
	 * checkMonitoringStatus and mapMailerStatus read the offline, available, not-available and
	 * has-error codes from these getters.
	 */
	@Override
	protected Integer getMessageCode4Available() {
		return new Integer(12040);
	}
	
	@Override
	protected Integer getMessageCode4Offline() {
		return new Integer(12041);
	}
	
	@Override
	protected Integer getMessageCode4NotReachableWithHostName() {
		return new Integer(12043);
	}
	
	@Override
	protected Integer getMessageCode4NotReachableWithMessage() {
		return new Integer(12042);
	}
	
	@Override
	protected Integer getMessageCode4HasError() {
		return new Integer(12047);
	}

	@Override
	protected Integer getMessageCode4NotAvailable() {
		return new Integer(12046);
	}

	@Override
	public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
		if (entity == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		} else if (entity instanceof MailerService) {
			MailerService mailer = (MailerService) entity;
			
			MonitoringStatusParam statusParam = new MonitoringStatusParam();
			statusParam.setId(entity.getId());
			statusParam.setName(((MailerService) entity).getName());
			statusParam.setComponentType(getComponentType(entity));
			
			// An offline mailer is reported NOT_AVAILABLE at once and skips the reachability and
			// reported-status checks.
			if (isOffline(mailer)) {
				statusParam.merge(MonitoringStatus.NOT_AVAILABLE, getMessageCode4Offline());
				return statusParam;
			} else if (!ComponentStatus.ONLINE.toString().equalsIgnoreCase(mailer.getStatus())) {
				// Reached when the stored status is anything other than ONLINE, compared without
				// case; the mailer keeps being checked after this warning.
				statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, getMessageCode4Offline());
			}
			
			// A fresh report is parsed and merged; a stale or missing one falls back to the
			// inherited host check, with an empty string as its extra argument.
			if (isMailerReachable(mailer)) {
				String mailerStatus = mailer.getMonitoringStatus();
				MonitoringStatusParam reportedStatus = mapMailerStatus(Integer.valueOf(mailerStatus));
				statusParam.merge(reportedStatus);
			} else {
				performHostReachableChecking(statusParam, mailer.getLogicalMachine(), "");
			}
			
			// If no check merged anything, the mailer is reported AVAILABLE with code 12040.
			if (CollectionUtils.isEmpty(statusParam.getMessages())) {
				statusParam.merge(MonitoringStatus.AVAILABLE, getMessageCode4Available());
			}
			return statusParam;
		}

		return null;
	}
	
	@WebGet
	@WebMethod(name = "CheckMailerServiceStatus", parameters = { "Hostname" })
	public List<MonitoringStatusParam> checkMailerServiceStatusByHostName(String hostname) {
		List<MonitoringStatusParam> results = new ArrayList<MonitoringStatusParam>();
		List<MailerService> mailerList;
		
		// A null or empty host name selects every mailer; otherwise only mailers on that host are
		// checked, each with the inherited single-argument check.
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
	
	@WebInvoke
	@WebMethod(name = "ReportMailerStatus", parameters = { "MailerID", "Status" })
	public void reportMailerStatus(Integer mailerId, Integer status) {
		if (mailerId == null || status == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		
		List<MailerService> mailers = getEntity(MailerService.class, mailerId.toString());
		// An ID matching no mailer raises error 499 naming the mailer ID.
		if (CollectionUtils.isEmpty(mailers)) {
			throw new ODataServiceException(499, new Object[]{"Mailer", mailerId});
		}

		// Only the first match is updated; storing the current time with the code is what keeps
		// isMailerReachable true for the next three minutes.
		MailerService mailer = mailers.get(0);
		mailer.setMonitoringStatus(status.toString());
		mailer.setMonitoringTime(new Date());
		entityManager.merge(mailer);
	}
	
	public boolean isMailerReachable(MailerService mailer) {
		if (mailer == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		
		// A mailer that never reported (null time) is unreachable; e.g. a report 120000 ms old is
		// within 180000 and counts, one 200000 ms old does not.
		return mailer.getMonitoringTime() != null 
				&& System.currentTimeMillis() - mailer.getMonitoringTime().getTime() < MAILERSERVICE_TIMEOUT; 
	}

	/**
	 * Maps a reported value to a status entry. Values 1 and 2 give warnings 12044 and 12045, 3 and
	 * 20 give NOT_AVAILABLE with 12046, and 4 gives NOT_AVAILABLE with 12047. Zero, null or any
	 * other value gives an entry with nothing merged.
	 */
	private MonitoringStatusParam mapMailerStatus(Integer mailerStatus) {
		MonitoringStatusParam statusParam = new MonitoringStatusParam();
		if (mailerStatus == null) {
			return statusParam;
		}
		
		switch (mailerStatus) {
			case 1: statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, MSG_CODE_SMTP_NOT_CONFIGURED); break;
			case 2: statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, MSG_CODE_SMTP_NO_LOGIN_CREDENTIAL_CONFIGURED); break;
			case 3: 
			case 20: statusParam.merge(MonitoringStatus.NOT_AVAILABLE, getMessageCode4NotAvailable()); break;
			case 4: statusParam.merge(MonitoringStatus.NOT_AVAILABLE, getMessageCode4HasError()); break;
			case 0:
			default: break;
		}
		
		return statusParam;
	}
}
