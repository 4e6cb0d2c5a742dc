/*
 * Checks whether B1ah servers are up by calling their checkServiceStatus HTTP endpoint and turning
 * the answer into a MonitoringStatusParam. checkMonitoringStatus(B1ahServer) first looks at the
 * stored offline flag and component status. It then sends a GET with 10-second timeouts and sorts
 * the reply by status code. For 2xx and 3xx replies it reads the JSON body through unmarshal and
 * Msg. Client errors and I/O failures go to the inherited host-reachability check. The two web
 * methods pick servers by hostname or ID and run each one through the inherited
 * updateMonitoringStatus with a converted cache mode.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.utils.GsonUtil;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.B1ahServerDaoImpl;
import com.sap.businessone.sld.model.B1ahServer;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("B1ahServerMonitor")
public class B1ahServerMonitor extends AbstractMonitor {

	private static final Logger logger = LoggerFactory.getLogger(B1ahServerMonitor.class);

	@Autowired
	private B1ahServerDaoImpl b1ahDao;

	/**
	 * Each override returns a fixed message code for this server type, and the checks below pass
	 * it to merge.
	 */
	@Override
	protected Integer getMessageCode4Available() {
		return Integer.valueOf(12060);
	}

	@Override
	protected Integer getMessageCode4Offline() {
		return Integer.valueOf(12061);
	}

	@Override
	protected Integer getMessageCode4NotReachableWithHostName() {
		return Integer.valueOf(12062);
	}

	@Override
	protected Integer getMessageCode4AvailableWithWarning() {
		return Integer.valueOf(12063);
	}

	@Override
	protected Integer getMessageCode4NotAvailable() {
		return Integer.valueOf(12065);
	}

	@Override
	protected Integer getMessageCode4NotReachableWithMessage() {
		return Integer.valueOf(12066);
	}

	@Override
	protected Integer getMessageCode4HasError() {
		return Integer.valueOf(12064);
	}

	@Override
	public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
		if (entity == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		if (entity instanceof B1ahServer) {
			return checkMonitoringStatus((B1ahServer) entity);
		}
		return null;
	}

	private MonitoringStatusParam checkMonitoringStatus(B1ahServer entity) {
		if (entity == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		MonitoringStatusParam statusParam = new MonitoringStatusParam();
		statusParam.setId(entity.getId());
		statusParam.setName(entity.getName());
		// An offline entity returns at once with NOT_AVAILABLE and is never probed over HTTP.
		if (isOffline(entity)) {
			statusParam.merge(MonitoringStatus.NOT_AVAILABLE, getMessageCode4Offline());
			return statusParam;
		}
		// Any stored status other than ONLINE, including null, adds a warning, but the HTTP probe
		// still runs and can add more messages.
		if (!ComponentStatus.ONLINE.toString().equalsIgnoreCase(entity.getStatus())) {
			statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, getMessageCode4Offline());
		}

		// prepare the URL to access the API
		String requestUrl = "";
		// When both URLs contain "http", the access URL wins because it is assigned last. When
		// neither does, requestUrl stays empty and becomes "/checkServiceStatus", which new URL
		// rejects with MalformedURLException, an IOException, so the server ends up treated as
		// unreachable.
		String baseUrl = entity.getUrl();
		String accessUrl = entity.getAccessUrl();
		if (baseUrl != null && baseUrl.contains("http")) {
			requestUrl = baseUrl;
		}
		if (accessUrl != null && accessUrl.contains("http")) {
			requestUrl = accessUrl;
		}
		boolean urlNotReachable = false;
		String errorMsg = null;

		if (requestUrl.endsWith("/")) {
			requestUrl += "checkServiceStatus";
		} else {
			requestUrl += "/checkServiceStatus";
		}

		HttpURLConnection connection = null;
		try {
			URL url = new URL(requestUrl);
			connection = (HttpURLConnection) url.openConnection();
			// Connect and read are each capped at 10 seconds, so a hung server cannot stall the
			// check indefinitely.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.connect();
			int code = connection.getResponseCode();
			String response = connection.getResponseMessage();

			// A 503 merges NOT_AVAILABLE with the detail "503 Service Unavailable". A 404 defers
			// to the host check. Anything below 400 counts as a reply whose body is inspected.
			if (code >= 500) {
				statusParam.merge(MonitoringStatus.NOT_AVAILABLE, getMessageCode4NotAvailable(),
						code + " " + response);
			} else if (code >= 400) {
				urlNotReachable = true;
				errorMsg = code + " " + response;
			} else {
				// Lines are joined without separators, which is harmless for a JSON body.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));
				StringBuilder strBuilder = new StringBuilder();
				String lines;
				while ((lines = reader.readLine()) != null) {
					strBuilder.append(lines);
				}
				String responsePayload = strBuilder.toString();
				reader.close();

				List<Msg> msgList = unmarshal(responsePayload);
				// "Inactive" makes the server NOT_AVAILABLE. "OK" and "In Maintenance" add
				// nothing. Any other value, including null, adds a warning.
				for (Msg msg : msgList) {
					if ("Inactive".equalsIgnoreCase(msg.getStatus())) {
						statusParam.merge(MonitoringStatus.NOT_AVAILABLE, getMessageCode4HasError());
					} else if (!"OK".equalsIgnoreCase(msg.getStatus())
							&& !"In Maintenance".equalsIgnoreCase(msg.getStatus())) {
						statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING,
								getMessageCode4AvailableWithWarning());
					}
				}
			}
		} catch (IOException e) {
			logger.error(LogUtils.getCurMethod() + "reading response failed::", e);
			urlNotReachable = true;
			errorMsg = e.getLocalizedMessage();
		} finally {
			// Runs on every path, including failures, so the connection is released.
			if (connection != null) {
				connection.disconnect();
			}
		}

		// The 4xx text or exception message is handed to the inherited host check, which decides
		// how unreachability is reported.
		if (urlNotReachable) {
			performHostReachableChecking(statusParam, entity.getLogicalMachine(),
					errorMsg);
		}
		// AVAILABLE is set only when no earlier step left a message.
		if (CollectionUtils.isEmpty(statusParam.getMessages())) {
			statusParam.merge(MonitoringStatus.AVAILABLE, getMessageCode4Available());
		}
		return statusParam;
	}

	/**
	 * An empty or null hostname checks every stored server; otherwise only servers matching that
	 * hostname are checked, one result per server.
	 */
	@WebGet
	@WebMethod(name = "CheckAnalyticsServiceStatus", parameters = {
			"Hostname", "CacheMode" })
	public List<MonitoringStatusParam> checkMonitorStatusByName(String hostname,
			Integer cacheMode) {
		List<B1ahServer> entityList;
		if (StringUtils.isEmpty(hostname)) {
			entityList = b1ahDao.getAll();
		} else {
			entityList = b1ahDao.getByHostname(hostname);
		}
		List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();
		for (B1ahServer b1ah : entityList) {
			MonitoringStatusParam statusParam = updateMonitoringStatus(b1ah,
					getCacheMode(cacheMode));
			resultList.add(statusParam);
		}
		return resultList;
	}

	@WebGet
	@WebMethod(name = "CheckAnalyticsServiceStatusByID", parameters = {
			"ID", "CacheMode" })
	public List<MonitoringStatusParam> checkMonitorStatusById(String id,
			Integer cacheMode) {
		return updateMonitoringStatusById(
				B1ahServer.class, id, getCacheMode(cacheMode));
	}

	/**
	 * Gson target for the status reply. The checks read only status; name appears only in
	 * toString.
	 */
	private class Msg {
		private String name;
		private String status;

		@Override
		public String toString() {
			return "Msg [name=" + name + ", status=" + status + "]";
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}
	}

	/**
	 * The payload is parsed as a single JSON object, so the list holds at most one entry. An empty
	 * payload gives an empty list and adds no message.
	 */
	private List<Msg> unmarshal(String payload) {
		List<Msg> messageList = new ArrayList<B1ahServerMonitor.Msg>();
		if (StringUtils.isEmpty(payload)) {
			return messageList;
		}
		Msg message;
		try {
			message = GsonUtil.fromJson(payload, Msg.class);
		} catch (RuntimeException e) {
			logger.error(LogUtils.getCurMethod() + "parsing response failed::", e);
			// A body that cannot be parsed keeps a null status, which counts as a warning.
			message = new Msg();
		}
		messageList.add(message);
		return messageList;
	}
}
