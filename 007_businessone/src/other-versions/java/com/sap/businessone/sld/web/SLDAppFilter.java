/*
 * Servlet filter that, on each request, waits while a shared lock is held and activates the
 * instance once. It then resolves the calling application from a header or the session, enforces
 * the application whitelist, and records log context and the session timeout. After that it passes
 * the request down the chain and logs its timing. Application names come first from
 * ApplicationLimitationService and otherwise from ApplicationIdentity rows in the database. Any
 * exception, including ones thrown further down the chain, becomes an OData error body whose
 * format follows the request's $format, Accept or Content-Type.
 */
package com.sap.businessone.sld.web;

import com.sap.businessone.base.Lock;
import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.odata4j.format.FormatWriter;
import com.sap.businessone.odata4j.format.FormatWriterFactory;
import com.sap.businessone.odata4j.jpa.LifecycleManager;
import com.sap.businessone.sld.app.ApplicationLimitation;
import com.sap.businessone.sld.app.ApplicationLimitationService;
import com.sap.businessone.sld.changelog.CompleteTransactionListener;
import com.sap.businessone.sld.changelog.RollbackTransactionListener;
import com.sap.businessone.sld.cipher.CryptoCapable;
import com.sap.businessone.sld.cipher.factory.CryptoFactory;
import com.sap.businessone.sld.clustering.InstanceUtil;
import com.sap.businessone.sld.model.ApplicationIdentity;
import com.sap.businessone.sld.model.LicenseAssignment;
import com.sap.odataframework.Settings;
import com.sap.odataframework.core.enums.ODataVersion;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;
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
import org.springframework.http.MediaType;

public class SLDAppFilter implements Filter {

	private static Logger logger = LoggerFactory.getLogger(SLDAppFilter.class);
	

    public static final String APP_ID_HEADER = "SBO-SLD-APP-ID";  // Application identifier which provided by HTTP request header
	
	// Constants for Session attribute key
	private static final String APP_ID_SESS_KEY = "SBO-SLD-APP-ID";
	private static final String APP_NAME_SESS_KEY = "SBO-SLD-APP-NAME";
	private static final String APP_USERNAME_SESS_KEY = "SBO-SLD-APP-USERNAME";
	
	// Constants for LOG Context
	private static final String REMOTE_ADDRESS_KEY = "REMOTE_ADDRESS";
	private static final String USER_ID_KEY = "USER_ID";
	private static final String USER_NAME = "USER_NAME";
	
	private static final String NOTIFICATION = "*Notification*";
	/**
	 * Session lifetime in minutes, read from the odata4j.timeout setting; 0 means no limit, and
	 * any failure while reading the setting falls back to 0.
	 */
	private int appTimeOut = 0;
	private static final String TIMEOUT_KEY = "TIMEOUT_KEY";
	/**
     * Constant default token whose application limitation tells whether application identifiers are checked.
     */
    private static final String DEFAULT_APP_TOKEN = "*";
    
    /**
     * Shared by every filter instance and placed on each request as the LOCK attribute; requests
     * block on entry while its isLock flag is set.
     */
    private static final Lock LOCK = new Lock();
    
    private Boolean isFirstRequest = true;
	
    public SLDAppFilter() {
		super();
		try {
			appTimeOut=Settings.getInt("odata4j.timeout");
		}catch (Exception e) {
			appTimeOut = 0;
		}
		
	}
	
	public void destroy() {
	}
		
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws java.io.IOException, ServletException 
	{
		// The lock is put on the request before waiting, so code further down the chain can reach
		// the same object. wait returns only on notify, interrupt or a spurious wakeup, after
		// which isLock is checked again.
		request.setAttribute("LOCK",LOCK);
		synchronized (LOCK) {
			while (LOCK.isLock) {
				try {
					LOCK.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// The flag is cleared only after activateInstance returns, so an exception there leaves it
		// set and activation is tried again on the next request.
		if(isFirstRequest){
			synchronized (isFirstRequest){
				if(isFirstRequest){
					InstanceUtil.activateInstance();
					isFirstRequest = false;
				}
			}
		}
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;

		ApplicationLimitationService limitService = (ApplicationLimitationService) WebContext.getODataService().getBeanFactory().getBean(ApplicationLimitationService.class);

		try {

			String appId = httpRequest.getHeader(APP_ID_HEADER);
			String appName = "";
	    	
			// A non-blank header overrides the value stored in the session; a request without the
			// header falls back to the ID saved by an earlier request in the same session.
			if(null!=appId&&!appId.trim().equals("")){
				httpRequest.getSession().setAttribute(APP_ID_SESS_KEY, appId);
			}
			appId = (String)httpRequest.getSession().getAttribute(APP_ID_SESS_KEY);
			
			//查看白名单配置
			boolean isCheck =limitService.getApplicationLimitation(DEFAULT_APP_TOKEN).isLimited();
			boolean isNotification = false;
			if (StringUtils.isBlank(appId)) {
				if (isCheck) {
					throw new ODataServiceException(9003,
							"Application identifier is not provided");
				}
				appName = "Not Provided";
			} else {
				// initial application limitation name and ID
				// look up application-limit.xml first, then the DB
				ApplicationLimitation limit = limitService.getApplicationLimitation(appId);
				if(limit!=null){
					// Only applications found in the limitation configuration are checked for
					// notification access; the returned flag also suppresses the request log line
					// in the finally block.
					isNotification = checkNotification(httpRequest, limit);
					appName = limit.getName();
				}else{
					if (logger.isDebugEnabled()) {
						logger.debug(String
								.format("The App ID [%s] hasn't been found in application-limit.xml, try to search in DB",
										appId));
					}
					// With checking off, an unknown ID still passes and is labelled "Not Valid".
					ApplicationIdentity identity = getAppIdentity(appId);
					if (isCheck && null == identity) {
						throw new ODataServiceException(9004,
								"AppliInitication identifier is not valid");
					} else if (!isCheck && null == identity) {
						appName = "Not Valid";
					} else {
						appName = identity.getName();
					}
				}
			}

			// The stored name is always one of "Not Provided", "Not Valid" or the name found in
			// the limitation or the database.
			httpRequest.getSession().setAttribute(APP_NAME_SESS_KEY, appName);
	    	
			// for Log Information
			// Context information: App name, User name and Remote address, etc.
			if (null != appName)
				MDC.put(APP_NAME_SESS_KEY, appName);
			MDC.put(REMOTE_ADDRESS_KEY, httpRequest.getRemoteAddr());

			// Var for Log Information (WEB Request)
			// request path, e.g. /b1s/base/OADM
			String pathInfo = httpRequest.getPathInfo();
			Date start = new Date();
    	
			// The filter only reads LOGIN_USER_INFO from the session; a request made before login
			// is logged as Anonymous.
			UserInfo userInfo = (UserInfo)httpRequest.getSession().getAttribute("LOGIN_USER_INFO");
      
			String userName = null;
			if (null != userInfo) {
				userName = userInfo.getName();
				MDC.put(USER_NAME, userName);
				MDC.put(USER_ID_KEY, userInfo.getId().toString());
			} else
				userName = "Anonymous";
			httpRequest.getSession().setAttribute(APP_USERNAME_SESS_KEY, userName);

			// The timeout is measured in whole minutes from the first request of the session, not
			// the last one. With appTimeOut 30 and a first request at minute 1000, a request at
			// minute 1030 invalidates the session, yet that request is still passed down the
			// chain.
			try {
				HttpSession session = httpRequest.getSession();
				if (session != null) {
					Object obj = session.getAttribute(TIMEOUT_KEY);
					if (obj == null) {
						session.setAttribute(TIMEOUT_KEY,new Long(
										System.currentTimeMillis() / (60 * 1000)));
					} else {
						long firstTime = ((Long) obj).longValue();
						long interval = (System.currentTimeMillis() / (60 * 1000))
								- firstTime;
						if (interval >= this.appTimeOut && this.appTimeOut != 0) {
							session.invalidate();
						}
					}
				}
	            chain.doFilter(request, response);
			} finally {
				Date end = new Date();
	            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	            if (logger.isInfoEnabled() && !isNotification)
					logger.info(
							"User: {}, App: {}, Request: {}, Start time: {}, Finish time: {}",
		                	new Object[] {userName, appName, pathInfo, df.format(start), df.format(end)});
			}	
		} catch (Exception e) {
			// Because the catch wraps the chain call, errors from downstream handlers, not only
			// this filter's checks, are rendered as OData error responses.
			logger.error("Exception:",e);
			handleODataServiceExceptionResponse(httpRequest,httpResponse,e);
		}
	}
	
	public void init(FilterConfig filterConfig) throws ServletException {
		// Every mapped entity implementing CryptoCapable is registered with CryptoFactory, except
		// types whose simple name ends in v1 and LicenseAssignment subtypes.
		Metamodel mm = JPASession.getEntityManagerFactory().getMetamodel();
		for (EntityType<?> entityType : mm.getEntities()) {
			if(CryptoCapable.class.isAssignableFrom(entityType.getJavaType())
					&& !entityType.getJavaType().getSimpleName().endsWith("v1")
					&&!LicenseAssignment.class.isAssignableFrom(entityType.getJavaType())){
				if(logger.isDebugEnabled()){
				 logger.debug("Add Class<"+entityType.getJavaType()+"> to CryptoFactory");
				}
				CryptoFactory.register(entityType.getJavaType());
			}
		}
		// add transaction listener
		EntityManager em = JPASession.currentEntityManager();
		if (LifecycleManager.class.isAssignableFrom(em.getClass())) {
			LifecycleManager lm = (LifecycleManager) em;
			lm.addLifecycleListener(new CompleteTransactionListener());
			lm.addLifecycleListener(new RollbackTransactionListener());
		}
	}
	
	private ApplicationIdentity getAppIdentity(String identifier) {
		EntityManager em = JPASession.currentEntityManager();
		
		// The token is bound as a query parameter; when several rows share a token the first in
		// result order is used, and no rows yields null.
		List<ApplicationIdentity> identities = em.createQuery("SELECT a FROM ApplicationIdentity a WHERE a.token=?1", ApplicationIdentity.class)
			    .setParameter(1, identifier)
			    .getResultList();
		if(!identities.isEmpty()) {
			return identities.get(0);
		}
		return null;
	}
	
	/**
	 * Build error response
	 * @param request
	 * @param response
	 * @param e
	 * @throws IOException
	 */
	private void handleODataServiceExceptionResponse(HttpServletRequest request,HttpServletResponse response,Throwable e) throws IOException{
		
		ODataServiceException _e = null;
		// Only an exact ODataServiceException keeps its own code and status; every other
		// exception, subclasses included, becomes code 101 "System Error" carrying the original
		// cause.
		if (e.getClass() == ODataServiceException.class) {
			_e = (ODataServiceException)e;	
		} else if (e.getClass() == PersistenceException.class) {
			_e = new ODataServiceException(101, "System Error", e.getCause());
		} else {
			_e = new ODataServiceException(101, "System Error", e.getCause());
		}
		StringWriter sw = new StringWriter();
		List<MediaType> acceptTypes = getAcceptTypes(request);
		// The error is first serialized into a buffer in the media type chosen by getAcceptTypes;
		// the status, body and headers are then written using the writer's content type.
		FormatWriter<ODataServiceException> fw = FormatWriterFactory.getFormatWriter(ODataServiceException.class, acceptTypes, null, null);
		fw.write(null,sw,_e);
		
		ODataVersion version = MediaType.valueOf(fw.getContentType()).isCompatibleWith(MediaType.APPLICATION_JSON) ? ODataVersion.V2 : ODataVersion.V2;
		response.setStatus(_e.getHttpStatus());
		response.getWriter().write(sw.toString());
		response.addHeader("Content-Type", fw.getContentType());
		response.addHeader("DataServiceVersion", version.asString);
	}
	
	private boolean checkNotification(HttpServletRequest request,ApplicationLimitation al){
		// A request counts as a notification when its URI contains "notification" anywhere; a
		// limited application without the *Notification* permission is refused with code 202.
		boolean isNotification = request.getRequestURI().indexOf("notification")>=0;
		if(al.isLimited()
    			&& isNotification
    			&& !al.containsResourcePermission(NOTIFICATION)){
    		String descr = "Check White List Error, resource name:notification, Application Name:"+al.getName();
    		logger.error(descr);
    		throw new ODataServiceException(202);
    		
    	}
		return isNotification;
	}
	
	private List<MediaType> getAcceptTypes(HttpServletRequest request){
		List<MediaType> mediaTypes = new ArrayList<MediaType>();
		
		// Any non-blank $format selects JSON whatever its value. Otherwise Accept is checked for
		// xml and then json, then Content-Type for json, and Atom XML is the default.
		String format = request.getParameter("$format");
		if(StringUtils.isNotBlank(format)){
			mediaTypes.add(MediaType.APPLICATION_JSON);
			return mediaTypes;
		}
		
		
		String contentType = request.getContentType();
		String accept = request.getHeader("accept");
		
		// indexOf must be above 0, so the match has to start after the first character, as in
		// "application/xml".
		if(StringUtils.isNotBlank(accept)&&accept.toLowerCase().indexOf("xml")>0){
			mediaTypes.add(MediaType.APPLICATION_ATOM_XML);
			return mediaTypes;
		}
		
		if(StringUtils.isNotBlank(accept)&&accept.toLowerCase().indexOf("json")>0){
			mediaTypes.add(MediaType.APPLICATION_JSON);
			return mediaTypes;
		}
		
		if(StringUtils.isNotBlank(contentType)&&contentType.toLowerCase().indexOf("json")>0){
			mediaTypes.add(MediaType.APPLICATION_JSON);
			return mediaTypes;
		}
		mediaTypes.add(MediaType.APPLICATION_ATOM_XML);
		return mediaTypes;
	}
	
}
