/*
 * Servlet filter that lets a logged-in user switch the current company through request parameters.
 * It runs only when LoginRequiredFilter is not disabled for the request and the SP session has a
 * login. It then reads the company_database_name, dbserver_name and sbo_user_code parameters. When
 * all three are non-empty, user_id is positive and IDPMetadata confirms access, it replaces those
 * three session attributes. A denied switch is only logged, and the chain continues in every case.
 */
package com.sap.businessone.saml2.sp.filters;

import com.sap.b1.sld.common.utils.StringUtils;
import com.sap.businessone.saml2.sp.IDPMetadata;
import com.sap.businessone.saml2.sp.SAML2SPSession;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters visiting URL for companies user shouldn't access
 * 
 *
 */
public class UrlCompanyFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(UrlCompanyFilter.class);

    /**
     * Static, so it is shared by all instances; it turns true once any instance's init has run and
     * is read through isEnabled.
     */
    private static boolean ENABLED = false;
    @Override
    public void destroy() {
        
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)servletRequest;
        if (!LoginRequiredFilter.disabled(request)) {
            SAML2SPSession session = SAML2SPSession.getSession(request);
            if (session != null && session.hasLogin()) {
                String spCompany = request.getParameter(SAML2SPSession.COMPANYDB_NAME);
                String spServer = request.getParameter(SAML2SPSession.DBSERVER);
                String spUser = request.getParameter(SAML2SPSession.SBO_USER_CODE);
                // A switch needs all three parameters together; a request carrying only some of
                // them leaves the session unchanged.
                if (!StringUtils.isEmpty(spCompany) && !StringUtils.isEmpty(spServer) && !StringUtils.isEmpty(spUser)) {
                    // Takes the first value of the user_id attribute stored at login. A missing
                    // entry or a non-decimal value makes this line throw instead of passing the
                    // request on.
                    Integer userID = Integer.parseInt(session.getAttributes().get(SAML2SPSession.USER_ID).get(0));
                    if (userID > 0) {
                        if (IDPMetadata.getInstance(request).userCanAccessCompany(userID, spServer, spCompany, spUser)) {
                            // A fresh list for each key keeps the same one-element shape that
                            // SAML2SPSession.login writes for these keys.
                            List<String> values = new LinkedList<String>();
                            values.add(spServer);
                            session.getAttributes().put(SAML2SPSession.DBSERVER, values);
                            logger.info("set current dbserver:" + spServer);
                            
                            values = new LinkedList<String>();
                            values.add(spCompany);
                            session.getAttributes().put(SAML2SPSession.COMPANYDB_NAME, values);
                            logger.info("set current company:" + spCompany);
                            
                            values = new LinkedList<String>();
                            values.add(spUser);
                            session.getAttributes().put(SAML2SPSession.SBO_USER_CODE, values);
                            logger.info("set current user_code:" + spUser);
                        } else {
                            logger.warn(String.format("User %s is not allowed to access company %s on DB server %s", spUser, spCompany, spServer));
                        }
                    }
                }
            }
        }
        // Reached whether the switch was applied, denied or skipped.
        chain.doFilter(servletRequest, response);
    }
    
    public static boolean isEnabled() {
        return ENABLED;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        ENABLED = true;
    }
}
