/*
 * A servlet filter that identifies the calling application from the SBO-SLD-APP-ID header and
 * rejects unknown callers when the global limitation is on. It records the application name and
 * user name in the session and in the logging MDC, expires sessions once the configured number of
 * minutes has passed since their first request, and passes the request down the chain. After the
 * chain returns or throws, it logs user, application, path and timing. In clustering mode, agent
 * requests can be answered here with an error and never reach the chain.
 */
package com.sap.businessone.sld.web;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.ODataServiceExceptionData;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.format.FormatWriter;
import com.sap.businessone.odata4j.format.FormatWriterFactory;
import com.sap.businessone.sld.app.ApplicationLimitation;
import com.sap.businessone.sld.app.ApplicationLimitationService;
import com.sap.businessone.sld.function.ApplicationIdentifierService;
import com.sap.businessone.sld.model.ApplicationIdentity;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.odataframework.Settings;
import com.sap.odataframework.core.enums.ODataVersion;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

public class SLDAppFilter implements Filter {

    private static Logger logger = LoggerFactory.getLogger(SLDAppFilter.class);

    public static final String APP_ID_HEADER = "SBO-SLD-APP-ID";

    private static final String APP_ID_SESS_KEY = APP_ID_HEADER;

    private static final String APP_NAME_SESS_KEY = "SBO-SLD-APP-NAME";

    private static final String APP_USERNAME_SESS_KEY = "SBO-SLD-APP-USERNAME";

    private static final String REMOTE_ADDRESS_KEY = "REMOTE_ADDRESS";

    private static final String USER_ID_KEY = "USER_ID";

    private static final String USER_NAME = "USER_NAME";

    private static final String NOTIFICATION = "*Notification*";

    /**
     * Session lifetime in minutes, read once in init; 0 turns the expiry check off.
     */
    private int appTimeOut = 0;

    private static final String TIMEOUT_KEY = "TIMEOUT_KEY";

    private static final String DEFAULT_APP_TOKEN = "*";

    @Autowired
    private ApplicationIdentifierService appIdentifierService;

    @Autowired
    private ApplicationLimitationService limitService;

    /**
     * A missing or blank setting leaves 0; "30" gives 30 minutes. A value that does not parse
     * resets the field to 0 and logs a warning.
     */
    private void initAppTimeout(){
        try {
            String value = Settings.get("odata4j.timeout");
            if (value != null && !value.trim().isEmpty()){
                appTimeOut = Integer.parseInt(value);
            }
        } catch (Exception e) {
            appTimeOut = 0;
            logger.warn(LogUtils.getCurMethod() + "odata timeout::",e);
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException,ServletException {
        HttpServletRequest httpRequest=(HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // the look-ups below read the session through the web context (the servlet sets it again)
        WebContext.putWebContext(httpRequest, httpResponse);
        // Get the header

      //SBO-SLD-APP-ID 
        String appId=null;
        // If the header appears more than once, the loop keeps the last value; headers "a" then
        // "b" give "b".
        Enumeration<String> appIDs=httpRequest.getHeaders("SBO-SLD-APP-ID");
        if(appIDs!=null)
        {
            while (appIDs.hasMoreElements()) {                
                appId=appIDs.nextElement();
              
            }
            
        }
        // A blank id is not written to the session, so a value stored by an earlier request stays
        // there.
        if (null != appId && !appId.trim().equals("")) {
            // Put it in a session
            httpRequest.getSession().setAttribute(
                    APP_ID_SESS_KEY, appId);
        }

        String appName="";
        // The limitation stored under the "*" token acts as a global switch. When it is limited,
        // callers without a recognised application are rejected with error 9003.
        boolean isCheck = limitService.getApplicationLimitation(DEFAULT_APP_TOKEN).isLimited();
        boolean isNotification = false;
        // With no id, the request is rejected under the global check; otherwise it is labelled
        // "Not Provided".
        if(StringUtils.isBlank(appId)){
           if(isCheck){
               throw new ODataServiceException(9003);
           }
            appName = "Not Provided";
        }else{
            // A limitation registered for this id wins over the identity lookup. It supplies the
            // name and enforces notification access.
            ApplicationLimitation limit = limitService.getApplicationLimitation(appId);
            if(limit != null){
                isNotification = checkNotification(httpRequest, limit);
                appName = limit.getName();
            }else{
                // Find the app name for it
                ApplicationIdentity identity = appIdentifierService
                        .findApplicationIdentifierByToken(appId);

                // An unknown token fails under the global check. Without the check it is let
                // through and labelled "Not Valid".
                if (isCheck && null == identity) {
                    throw new ODataServiceException(9003);
                }

                if (!isCheck && null == identity) {
                    appName = "Not Valid";
                }else{
                    appName = identity.getName();
                }

            }

        }

        httpRequest.getSession().setAttribute(APP_NAME_SESS_KEY, appName);

        // In clustering mode, agent calls are answered directly: error 300 outside admin mode, and
        // 301 when the User-Agent does not match the agent's own value. Because the return comes
        // before the try block, these requests are never logged by the finally block.
        if(appName.equalsIgnoreCase("SLDAgent") && SystemGlobalSetting.isClustering()){
        	String userAgent = httpRequest.getHeader("User-Agent");
    		//check the request is to upgrade SLD agent when clustering
    		if(!SystemGlobalSetting.isAdminMode()){
    			handleODataServiceExceptionResponse(httpRequest, httpResponse, new ODataServiceException(300));
    			return;
    		}else if(userAgent == null || !userAgent.equalsIgnoreCase("SAP B1 SLD Agent")){
    			handleODataServiceExceptionResponse(httpRequest, httpResponse, new ODataServiceException(301));
    			return;
    		}
        }

        if (null != appName) {
            // Put it in MDC for log
            MDC.put(APP_NAME_SESS_KEY, appName);
        }
        // The MDC values are attached to every log line written on this thread while the request
        // runs.
        MDC.put(REMOTE_ADDRESS_KEY, httpRequest.getRemoteAddr());

        // The start time is taken only when info logging is on; the finally block checks the same
        // condition before formatting it.
        Date start=null;
        if(logger.isInfoEnabled()){
            start = new Date();
        }

        // Get the user name from the session
        UserInfo userInfo = (UserInfo)httpRequest.getSession().getAttribute("LOGIN_USER_INFO");
        String userName = null;
        if (null != userInfo) {
            userName = userInfo.getName();
            MDC.put(USER_NAME, userName);
            MDC.put(USER_ID_KEY, userInfo.getId().toString());
        }else{
            // Without a logged-in user, the MDC user keys are not set and the session records
            // "Anonymous".
            userName = "Anonymous";
        }

        httpRequest.getSession().setAttribute(APP_USERNAME_SESS_KEY, userName);

        try {
            HttpSession session = httpRequest.getSession();
            if (session != null) {
                Object obj = session.getAttribute(TIMEOUT_KEY);
                if (obj == null) {
                    // Stores the current minute since the epoch on the session's first pass
                    // through here. The stamp is never refreshed, so the timeout counts from the
                    // first request, not from the last activity.
                    session.setAttribute(TIMEOUT_KEY, System.currentTimeMillis() / (1000 * 60));
                }else{
                    // The stored value is read back as the boxed long written above.
                    long firstTime = (Long) obj;
                    long interval = System.currentTimeMillis() / (1000 * 60) - firstTime;
                    // With the first request at minute 1000 and a timeout of 30, a request at
                    // minute 1030 gives an interval of 30, and the session is invalidated before
                    // the request continues down the chain.
                    if (interval >= appTimeOut && appTimeOut != 0) {
                        session.invalidate();
                    }
                }
            }

            //call the service handler
            chain.doFilter(request, response);
        } finally {
            // Runs even when the chain throws; notification requests are not logged. The query
            // string is appended to the path, e.g. "/Apps" becomes "/Apps?$top=5".
            if (logger.isInfoEnabled() && !isNotification) {
                String pathInfo = httpRequest.getPathInfo();
                if (httpRequest.getQueryString() != null) {
                    pathInfo = pathInfo + "?" + httpRequest.getQueryString();
                }
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                logger.info(String.format(
                        "User: {%s}, App: {%s}, Request: {%s}, Start time: {%s}, Finish time: {%s}",
                        userName, appName, pathInfo, df.format(start), df.format(new Date())));
            }
        }
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        // The timeout setting is read only here, once, when the container starts the filter.
        this.initAppTimeout();
    }
    
    /**
     * Only an exact ODataServiceException is sent as it is; any other throwable becomes error
     * 16000 carrying its localized message. The writer is chosen from the request's preferred
     * media type, and the response gets the exception's HTTP status, the serialized body, the
     * writer's content type and a DataServiceVersion header.
     */
    private void handleODataServiceExceptionResponse(HttpServletRequest request, HttpServletResponse response, Throwable e) throws IOException {
		ODataServiceException odataException = null;
		if (e.getClass() == ODataServiceException.class)
			odataException = (ODataServiceException) e;
		else
			odataException = new ODataServiceException(16000,
					new ODataServiceExceptionData(e.getLocalizedMessage()));
		StringWriter sw = new StringWriter();
		List<MediaType> acceptTypes = getAcceptTypes(request);
		FormatWriter<ODataServiceException> fw = FormatWriterFactory.getFormatWriter(ODataServiceException.class,
				acceptTypes, null, null);
		fw.write(null, sw, odataException);
		ODataVersion version = MediaType.valueOf(fw.getContentType()).isCompatibleWith(MediaType.APPLICATION_JSON) ? ODataVersion.V2
				: ODataVersion.V2;
		response.setStatus(odataException.getHttpStatus());
		response.getWriter().write(sw.toString());
		response.addHeader("Content-Type", fw.getContentType());
		response.addHeader("DataServiceVersion", version.asString);
	}
    
    private boolean checkNotification(HttpServletRequest request, ApplicationLimitation al) {
        // Any request URI that contains "notification" anywhere counts. The result is also used to
        // keep these requests out of the request log.
        boolean isNotification =  request.getRequestURI().indexOf("notification") >= 0;
        if(al.isLimited() && isNotification){
            // A limited application needs the "*Notification*" resource permission; without it the
            // error is logged and error 202 is thrown.
            if(!al.containsResourcePermission(NOTIFICATION)){
                logger.error("Check White List Error, resource name:notification, Application Name:" + al.getName());
                throw new ODataServiceException(202);
            }
        }
        return isNotification;
    }
    
    /**
     * Order of precedence: any non-blank $format parameter gives JSON without its value being
     * checked; then an Accept header containing "xml" gives Atom XML; then Accept containing
     * "json", then a content type containing "json", gives JSON; anything else falls back to Atom
     * XML.
     */
    private List<MediaType> getAcceptTypes(HttpServletRequest request) {
		List<MediaType> mediaTypes = new ArrayList<MediaType>();
		String format = request.getParameter("$format");
		if (StringUtils.isNotBlank(format)) {
			mediaTypes.add(MediaType.APPLICATION_JSON);
			return mediaTypes;
		}
		String contentType = request.getContentType();
		String accept = request.getHeader("accept");
		if (StringUtils.isNotBlank(accept) && (accept.toLowerCase()).indexOf("xml") > 0) {
			mediaTypes.add(MediaType.APPLICATION_ATOM_XML);
			return mediaTypes;
		}
		// For "Accept: application/json", indexOf("json") returns 12, so JSON is chosen.
		if (StringUtils.isNotBlank(accept) && (accept.toLowerCase()).indexOf("json") > 0) {
			mediaTypes.add(MediaType.APPLICATION_JSON);
			return mediaTypes;
		}
		if (StringUtils.isNotBlank(contentType) && (contentType.toLowerCase()).indexOf("json") > 0) {
			mediaTypes.add(MediaType.APPLICATION_JSON);
			return mediaTypes;
		}
		mediaTypes.add(MediaType.APPLICATION_ATOM_XML);
		return mediaTypes;
	}

}
