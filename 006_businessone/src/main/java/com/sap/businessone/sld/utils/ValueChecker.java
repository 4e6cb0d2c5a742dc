package com.sap.businessone.sld.utils;

import com.sap.businessone.sld.config.SldConfigs;
import com.sap.businessone.sld.function.AuthenticationService;
import com.sap.businessone.sld.system.SystemGlobalSetting;
import com.sap.businessone.sso.exception.SSOException;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ValueChecker {
	private static final Logger logger = LoggerFactory.getLogger(ValueChecker.class);
	private ValueChecker() {
	}
	
	public static Set<String> getValidValues(String resourceType, String propertyName)
	{
		SldConfigs config = SldConfigs.getInstance();
        Map<String, Set<String>> validValues = config.getValidValues(resourceType);			
		// The property name is uncapitalized before lookup, so "Name" finds the "name" entry; a
		// missing entry returns null.
		return validValues.get(org.apache.commons.lang.StringUtils.uncapitalize(propertyName));
		
	}
	public static boolean checkDatabaseName(String dbName)
    {
        if (dbName == null)
        { 
            return false;
        }

        // The class allows letters, digits, '-' and '_', and matches() needs the whole string, so
        // "SBO_Demo-1" passes, while "my db" and the empty string fail.
        if (dbName.matches("[[a-z][A-Z][0-9]-_]+") == true)
        {
            return true;
        }
        return false; 
        
    }
	
	public static boolean checkDatabaseLogin(String login)
    {
        if (login == null)
            return false;

        // expected form: DOMAIN\\user
        String[] splitted = login.split("\\\\");
        // A missing user part such as "DOMAIN\" yields one element, because split drops trailing
        // empty strings.
        if (splitted.length != 2)
            return false;
        
        /*domain check*/
        if(!splitted[0].equals(SystemGlobalSetting.getUserDomain()))
        {
        	return false;
        }

        try
        {
            AuthenticationService authService = new AuthenticationService();
	        if (authService.getSSOMgr().userInDomain(splitted[1]))
	        {
	            return true;
	        }
        }
        catch(SSOException e)
        {
        	logger.error(LogUtils.getCurMethod() + "user in domain check failed for user: " + splitted[1] + "::", e);
        }
        return false;
    }
}
