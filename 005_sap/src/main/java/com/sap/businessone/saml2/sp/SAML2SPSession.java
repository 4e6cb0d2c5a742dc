/*
 * Holds the service-provider state of one SAML 2 login and keeps it in the HTTP session under a
 * key made once per class load. The constructor builds the SP configuration from the request's IDP
 * metadata and seeds the attribute map with the is_extranet flag. login accepts a principal only
 * when the UserFilter passes its attributes against the allowed roles. It then copies the
 * assertion attributes into the map and, when the name ID has three "##"-separated parts,
 * overwrites the DB server, company and user-code entries. Callers store the object with
 * setSession and read it back with getSession.
 */
package com.sap.businessone.saml2.sp;

import com.sap.businessone.saml2.sp.configuration.SAML2SPConfigurationCustomImpl;
import com.sap.businessone.saml2.sp.filters.UserFilter;
import com.sap.security.saml2.cfg.interfaces.SAML2SPConfiguration;
import com.sap.security.saml2.commons.Attribute;
import com.sap.security.saml2.commons.SAML2Principal;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * Tracks a SP session
 * 
 *
 */
public class SAML2SPSession {
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    public static final String COMPANYDB_NAME = "company_database_name";
    public static final String DBSERVER = "dbserver_name";
    public static final String USER_ROLES = "user_roles";
    public static final String SBO_USER_CODE = "sbo_user_code";
    public static final String IS_EXTRANNET = "is_extranet";
    private SAML2SPConfiguration config;
    private String spRedirectURL;
    private String spACSURL;
    private String spSLOURL;
    private Locale locale;
    /**
     * A random UUID made when the class is loaded, so an object stored under a key from an earlier
     * load of the class is not found by getSession.
     */
    private static String SESSION_KEY = UUID.randomUUID().toString();
    /**
     * Maps each attribute name to its values. It starts with only is_extranet, and login adds or
     * overwrites entries. getAttributes returns this same map, so UrlCompanyFilter's writes change
     * the session's view directly.
     */
    private Map<String, List<String>> attributes;
    private SAML2Principal principal;
    private String requestID;
    private String nameID;
    private IDPMetadata idpMetadata;
    public SAML2SPSession(HttpServletRequest request, Locale locale, String spName, String acsURL, String sloURL, String redirectURL) {
        idpMetadata = IDPMetadata.getInstance(request);
        attributes = new HashMap<>();
        config = new SAML2SPConfigurationCustomImpl(idpMetadata, locale, spName);
        this.locale = locale;
        this.spRedirectURL = redirectURL;
        this.spACSURL = acsURL;
        this.spSLOURL = sloURL;
        List<String> values = new LinkedList<String>();
        // The flag is stored as its string form in a one-element list, matching the list shape of
        // the assertion attributes.
        values.add(idpMetadata.getIsExtranet().toString());
        attributes.put(IS_EXTRANNET, values);
    }
    
    /**
     * Returns null when nothing was stored under the key. request.getSession() creates an HTTP
     * session if the request has none.
     */
    public static SAML2SPSession getSession(HttpServletRequest request) {
        return (SAML2SPSession)request.getSession().getAttribute(SESSION_KEY);
    }
    
    public static void setSession(HttpServletRequest request, SAML2SPSession session) {
        request.getSession().setAttribute(SESSION_KEY, session);
    }

    public SAML2SPConfiguration getSPConfiguration() {
        return config;
    }

    public String getSpRedirectURL() {
        return spRedirectURL;
    }

    public String getSpACSURL() {
        return spACSURL;
    }

    public String getSpSLOURL() {
        return spSLOURL;
    }

    public Locale getLocale() {
        return locale;
    }

    public boolean hasLogin() {
        return principal != null;
    }

    public SAML2Principal getPrincipal() {
        return principal;
    }
    
    /**
     * Throws LoginException("Invalid role") when the filter rejects the attributes. Attributes
     * already in the map are not removed first, so earlier entries stay unless the assertion
     * carries the same names.
     */
    public void login(SAML2Principal principal, UserFilter userFilter, Set<String> allowRoles) throws LoginException {
        Set<Attribute> data = principal.getAttributes();
        // Cleared before the check, so a rejected login leaves hasLogin() false even if an earlier
        // login had succeeded.
        this.principal = null;
        if (principal != null && userFilter.filter(data, allowRoles)) {
            this.principal = principal;
            for (Attribute attribute : principal.getAttributes()) {
                attributes.put(attribute.getName(), attribute.getValues());
            }
            
            nameID = principal.getNameId();
            // With limit 3, "srv##db##u1" yields ["srv","db","u1"]. "srv##db" yields two tokens
            // and changes nothing, while "a##b##c##d" keeps "c##d" as the user code.
            if (nameID.indexOf("##") >= 0 && nameID.split("##", 3).length == 3) {
                String token[] = nameID.split("##", 3);
                List<String> values = new LinkedList<String>();
                values.add(token[0]);
                attributes.put(DBSERVER, values);
                
                values = new LinkedList<String>();
                values.add(token[1]);
                attributes.put(COMPANYDB_NAME, values);
                
                values = new LinkedList<String>();
                values.add(token[2]);
                attributes.put(SBO_USER_CODE, values);
            }
        } else {
            throw new LoginException("Invalid role");
        }
    }
    
    public Map<String, List<String>> getAttributes() {
        return attributes;
    }
    
    public void setSAMLRequestID(String id) {
        requestID = id;
    }
    
    public String getNameID() {
        return nameID;
    }
    
    public String getSAMLRequestID() {
        return requestID;
    }
    
    public IDPMetadata getIDPMetadata() {
        return idpMetadata;
    }
}
