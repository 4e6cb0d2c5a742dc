/*
 * Checks B1i integration servers with a single HTTP GET to a fixed inbound path under the server
 * URL, without reading the body. checkMonitoringStatus(B1iServer) returns early for offline
 * entities and warns when the stored status is not ONLINE. An empty version marks the server
 * UNKNOWN and skips the request. Otherwise the response code decides between NOT_AVAILABLE, a
 * deferred host-reachability check, or no message. The final step sets AVAILABLE only when no
 * message was recorded. The web methods select servers by hostname or ID and run them through the
 * inherited updateMonitoringStatus.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.B1iServerDaoImpl;
import com.sap.businessone.sld.model.B1iServer;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.IOException;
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

@Service("B1iServerMonitor")
public class B1iServerMonitor extends AbstractMonitor {

	private static final Logger logger = LoggerFactory
			.getLogger(B1iServerMonitor.class);

	@Autowired
	private B1iServerDaoImpl b1iServerDao;

	@Override
	protected Integer getMessageCode4Available() {
		return Integer.valueOf(12030);
	}

	@Override
	protected Integer getMessageCode4Offline() {
		return Integer.valueOf(12031);
	}

	@Override
	protected Integer getMessageCode4NotReachableWithHostName() {
		return Integer.valueOf(12032);
	}

	@Override
	protected Integer getMessageCode4AvailableWithWarning() {
		return Integer.valueOf(-1);
	}

	@Override
	protected Integer getMessageCode4NotAvailable() {
		return Integer.valueOf(12033);
	}

	@Override
	protected Integer getMessageCode4NotReachableWithMessage() {
		return Integer.valueOf(12034);
	}

	@Override
	protected Integer getMessageCode4HasError() {
		return Integer.valueOf(12035);
	}

	/**
	 * Null input throws ParameterNotFound, and a Monitorable that is not a B1iServer gives null.
	 */
	@Override
	public MonitoringStatusParam checkMonitoringStatus(Monitorable entity,
			MonitoringCacheMode cacheMode) {
		if (entity == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		if (entity instanceof B1iServer) {
			return checkMonitoringStatus((B1iServer) entity);
		}
		return null;
	}

	private MonitoringStatusParam checkMonitoringStatus(B1iServer entity) {
		if (entity == null) {
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		}
		MonitoringStatusParam statusParam = new MonitoringStatusParam();
		statusParam.setId(entity.getId());
		statusParam.setName(entity.getName());
		// An offline entity is reported NOT_AVAILABLE with the offline code and never contacted.
		if (isOffline(entity)) {
			statusParam.merge(MonitoringStatus.NOT_AVAILABLE,
					getMessageCode4Offline());
			return statusParam;
		}
		// A stored status other than ONLINE, including null, adds a warning but still lets the
		// probe run.
		if (!ComponentStatus.ONLINE.toString().equalsIgnoreCase(
				entity.getStatus())) {
			statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING,
					getMessageCode4Offline());
		}

		// prepare the URL to access the API
		String requestUrl = entity.getUrl();
		// The version is only tested for emptiness; it never becomes part of the request.
		String version = entity.getVersion();
		boolean urlNotReachable = false;
		String errorMsg = null;

		// With no version no request is sent. The server is marked UNKNOWN with the has-error
		// code, and the flag still triggers the host check with a null error message.
		if (StringUtils.isEmpty(version)) {
			urlNotReachable = true;
			statusParam.merge(MonitoringStatus.UNKNOWN, getMessageCode4HasError());
		} else {
			if (requestUrl.endsWith("/")) {
				requestUrl += "exec/ipo/vPlatformIDE/com.sap.b1i.vplatform.ide/ipo/vPlatform.ide.ipo/HTTPInbound";
			} else {
				requestUrl += "/exec/ipo/vPlatformIDE/com.sap.b1i.vplatform.ide/ipo/vPlatform.ide.ipo/HTTPInbound";
			}

			try {
				URL url = new URL(requestUrl);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				// Each timeout is 10 seconds. Only the status line is read, so any 2xx or 3xx
				// reply leaves no message.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.connect();
				int code = connection.getResponseCode();
				String response = connection.getResponseMessage();
				// A 500 or higher merges NOT_AVAILABLE with detail such as "500 Internal Server
				// Error". Codes from 400 to 499 are sent to the host check.
				if (code >= 500) {
					statusParam.merge(MonitoringStatus.NOT_AVAILABLE,
							getMessageCode4NotAvailable(), code + " "
									+ response);
				} else if (code >= 400) {
					urlNotReachable = true;
					errorMsg = code + " " + response;
				}
			} catch (IOException e) {
				logger.error(LogUtils.getCurMethod()
						+ "reading response failed::", e);
				urlNotReachable = true;
				errorMsg = e.getLocalizedMessage();
			}
		}

		// The 4xx text, the exception message, or null for a missing version is passed to the
		// inherited reachability check.
		if (urlNotReachable) {
			performHostReachableChecking(statusParam, entity.getLogicalMachine(),
					errorMsg);
		}
		// AVAILABLE is recorded only when none of the steps above added a message.
		if (CollectionUtils.isEmpty(statusParam.getMessages())) {
			statusParam.merge(MonitoringStatus.AVAILABLE,
					getMessageCode4Available());
		}
		return statusParam;
	}

	/**
	 * An empty or null hostname checks all stored B1i servers; otherwise only servers matching
	 * that hostname are checked.
	 */
	@WebGet
	@WebMethod(name = "CheckIntegrationComponentStatus", parameters = {
			"Hostname", "CacheMode" })
	public List<MonitoringStatusParam> checkMonitorStatusByName(String hostname,
			Integer cacheMode) {
		List<B1iServer> entityList;
		if (StringUtils.isEmpty(hostname)) {
			entityList = b1iServerDao.getAll();
		} else {
			entityList = b1iServerDao.getByHostname(hostname);
		}

		List<MonitoringStatusParam> resultList = new ArrayList<MonitoringStatusParam>();

		for (B1iServer b1iServer : entityList) {
			MonitoringStatusParam statusParam = updateMonitoringStatus(
					b1iServer, getCacheMode(cacheMode));
			resultList.add(statusParam);
		}
		return resultList;
	}

	@WebGet
	@WebMethod(name = "CheckIntegrationComponentStatusByID", parameters = {
			"ID", "CacheMode" })
	public List<MonitoringStatusParam> checkMonitorStatusById(String id,
			Integer cacheMode) {
		return updateMonitoringStatusById(
				B1iServer.class, id, getCacheMode(cacheMode));
	}
}
