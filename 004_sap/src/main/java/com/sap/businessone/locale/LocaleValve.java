/*
 * Servlet-container valve that decides the locale for each request and stores it in the session
 * under LOCALE_IN_SESSION before passing the request down the pipeline. A non-empty "locale" query
 * parameter overwrites the stored value; without it, the request's own locale fills the session
 * attribute only if it is not already set. Both paths end in next.invoke.
 */
package com.sap.businessone.locale;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * 用来设置用户当前使用的国家语言的Valve
 */
public class LocaleValve extends ValveBase {
    public final static String LOCALE_IN_SESSION = "enablement_locale";
    public final static String SEPARATOR = "_"; // params separator in param value, like zh_CN

    private static final Log logger = LogFactory.getLogger("LocaleValve");

    public void invoke(Request request, Response response) throws IOException, ServletException {
    	String localeStr = request.getParameter("locale"); //query parm as a flag to change locale
    	if (null != localeStr && !"".equals(localeStr)) {
            if (logger.isInfoEnabled()) {
                logger.info("LocaleValve: change locale to " + localeStr);
            }
            Locale loc = null;
    		// Only exactly two parts build a locale: "zh_CN" gives language "zh" and country "CN".
    		// "en" or "a_b_c" falls back to the request locale, as does "zh_", because split drops
    		// the trailing empty part.
    		String[] params = localeStr.split(SEPARATOR);
    		if (null != params && params.length == 2 && null != params[0] && null != params[1]) {
    			loc = new Locale(params[0], params[1]);
                logger.info("Locale: " + loc.getCountry() + "_" + loc.getLanguage());
    			
    		} else { //default
    			loc = getDefaultLocale(request);
    		}
   			// getSession(true) makes sure an explicit switch is stored even when the request has
   			// no session yet.
   			request.getSession(true).setAttribute(LOCALE_IN_SESSION, loc);
    	} else { //try to read locale from session; if not exist, set default
    		HttpSession session = request.getSession();
    		if (null != session) {
    			if (null == session.getAttribute(LOCALE_IN_SESSION))
    				session.setAttribute(LOCALE_IN_SESSION, getDefaultLocale(request));
    		}
    	}
    	
    	next.invoke(request, response);
        
    }

    /**
     * Uses the locale the container derived from the request as the fallback.
     */
    private Locale getDefaultLocale(Request request) {
    	Locale loc = request.getLocale();
        logger.info("switch to the default local--- country:" + loc.getCountry() + "; language:" + loc.getLanguage());
    	return loc;
    }
    
}
