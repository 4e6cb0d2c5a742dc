/*
 * Derives database account names and random passwords for company databases. On-premise names are
 * a prefix plus the company database name stripped of non-word characters, an optional hex form of
 * a user and a read-only suffix, all upper-cased. On-demand names fill a fixed pattern with the
 * trimmed name as is. SystemGlobalSetting decides which path runs, and HANA server types also
 * strip non-word characters. Passwords draw from four character pools, with quotas so that each
 * pool is represented.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.system.SystemGlobalSetting;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBCredentialHelper {
    
    

    private static final Logger logger = LoggerFactory.getLogger(DBCredentialHelper.class);
    private static final String ONDEMAND_DB_USERNAME_PATTERN = "SAPB1_DB_USER_{CompanyDBName}";
    
    /**
     * Only NOALPANUMERIC_CHARS holds non-word characters or the underscore, so the HANA filter
     * [\W_] removes exactly that pool and nothing else.
     */
    private static final String LOWERCASE_CHARS = "abcdefgijkmnopqrstwxyz";
    private static final String UPPERCASE_CHARS = "ABCDEFGHJKLMNPQRSTWXYZ";
    private static final String NUMBERIC_CHARS = "1234567890";
    private static final String NOALPANUMERIC_CHARS = "~#$%^&_+-:<>/";
    
    private static final String DB_USERNAME_PREFIX = "SAPB1_DB_USER_";
    private static final String DB_USERNAME_RO_SUFFIX = "_RO";
    
    public static String getDBUserName(String dbName, String serverType, boolean isReadOnly){
    	return getDBUserName(dbName, serverType, isReadOnly, null);
    }
    
    /**
     * For example, dbName "My-DB", read-only, with b1User "ab" gives SAPB1_DB_USER_MYDB_6162_RO.
     * The name is trimmed and stripped of non-word characters, the user is hex-encoded from UTF-8
     * so it contains only hex digits, and the whole result is upper-cased. If encoding fails, the
     * user part is left out.
     */
    public static String getDBUserName(String dbName, String serverType, boolean isReadOnly, String b1User){
    	String result = null;
    	if (null == dbName)
            throw new IllegalArgumentException("dbName shouldn't be null or empty");
    	String safeUserName = null;
    	if(!StringUtils.isEmpty(b1User)){
    		try {
				safeUserName = Hex.encodeHexString(b1User.getBytes("UTF-8"));
				if (logger.isDebugEnabled())
		            logger.debug("Transfer b1User " + b1User + " to " + safeUserName);
			} catch (UnsupportedEncodingException e) {
				logger.error(e.getMessage(), e);
			}
    	}
    	
    	if (logger.isDebugEnabled())
            logger.debug("Generate DB username for db [" + dbName + "], isReadOnly "
                    + isReadOnly);
        String safeDBName = dbName.trim().replaceAll("[\\W]", "");
        if (safeDBName.matches("^\\s+$"))
            throw new IllegalArgumentException("dbName shouldn't be null or empty");
        
    	result = DB_USERNAME_PREFIX + safeDBName;
    	
    	if(!StringUtils.isEmpty(safeUserName)){
    		result += ("_" + safeUserName);
    	}
    	
    	if(isReadOnly){
    		result += DB_USERNAME_RO_SUFFIX;
    	}
    	
    	return result.toUpperCase();
    }
    
    /**
     * Unlike the on-premise form, the trimmed name is inserted unchanged and not upper-cased, so
     * "Comp1" read-only gives SAPB1_DB_USER_Comp1_RO. A null or whitespace-only name is rejected.
     */
    private static String generateDBUserName4OnDemand(String dbName, boolean isReadOnly) {
        String dbUsername = null;
        if (null == dbName || dbName.matches("^\\s+$"))
            throw new IllegalArgumentException("dbName shouldn't be null or empty");

        if (logger.isDebugEnabled())
            logger.debug("Generate username for db [" + dbName + "], isReadOnly "
                    + isReadOnly);
        dbName = dbName.trim();
        if (!isReadOnly)
            dbUsername = ONDEMAND_DB_USERNAME_PATTERN.replace("{CompanyDBName}", dbName);
        else
            dbUsername = ONDEMAND_DB_USERNAME_PATTERN.replace("{CompanyDBName}", dbName + "_RO");
        
        return dbUsername;
    }
    
    /**
     * Length is minLength, or, when maxLength is larger, a uniform pick in minLength..maxLength
     * inclusive. The first 4*(length/4) positions each take a random category whose quota is still
     * open, which guarantees length/4 characters from every pool. The remaining positions draw
     * from all pools combined. For example, length 10 gives quotas 2,2,2,2 over positions 0-7 and
     * two free positions. Lengths below 4 have no quotas and are fully free.
     */
    public static String generateDBPassword(int minLength, int maxLength) {
        final SecureRandom r = new SecureRandom();
        int length = minLength;
        if (maxLength > minLength)
            length = minLength
                    + r.nextInt(maxLength - minLength + 1);

        if (logger.isDebugEnabled())
            logger.debug("Generate password of length " + length);
        
        char[] password = new char[length];
        
        // min for each category
        int[] minForEachCategory = new int[]{length/4, length/4, length/4, length/4};
        int totalForCategories = minForEachCategory[0] * 4;
        for (int i=0; i< length; i++) {
            String selectableChars = null;
            if (i > totalForCategories - 1)
                selectableChars = LOWERCASE_CHARS + UPPERCASE_CHARS + NUMBERIC_CHARS + NOALPANUMERIC_CHARS;
            else {
                // The retry loop ends because the quotas sum to exactly the number of constrained
                // positions, so some category is always still open at this point.
                int category = r.nextInt(4);
                // pick a category that still needs characters
                while (minForEachCategory[category] == 0)
                    category = r.nextInt(4);
                    
                switch (category) {
                    case 0: selectableChars = LOWERCASE_CHARS; break;
                    case 1: selectableChars = UPPERCASE_CHARS; break;
                    case 2: selectableChars = NUMBERIC_CHARS; break;
                    case 3: selectableChars = NOALPANUMERIC_CHARS; break;
                    default: break;
                }
                
                minForEachCategory[category]--;
            }
            
            password[i] = selectableChars.charAt(r.nextInt(selectableChars.length()));
        }
        
        return new String(password);
    }

    private static String generateDBUsername4OnPremise(CompanyDB companyDB, String username,
            boolean isReadOnly) {
    	String safeUsername = null;
    	if(!StringUtils.isEmpty(username)){
    		try {
				safeUsername = Hex.encodeHexString(username.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				logger.error(e.getMessage(), e);
			}
    	}
    	
        String dbUsername = null;
        String dbName = companyDB.getName();
        dbName = dbName.trim().replaceAll("[\\W]", "");
        if (dbName.matches("^\\s+$")){
        	logger.error("dbName shouldn't be null or empty", companyDB);
        }
        
        dbUsername = DB_USERNAME_PREFIX + dbName;
        if(!StringUtils.isEmpty(safeUsername)){
        	dbUsername += ("_" + safeUsername);
		}
        
        if(isReadOnly){
    		dbUsername += DB_USERNAME_RO_SUFFIX;
    	}
        
        return dbUsername.toUpperCase();
    }
    
    /**
     * On-demand only; on-premise callers must use the CompanyDB overload, which can include the
     * user.
     */
    public static String generateDBUsername(String dbName, boolean isReadOnly) {
        if (SystemGlobalSetting.isOnPremise())
            throw new RuntimeException("This method is not supported for onPremise");
        
        return generateDBUserName4OnDemand(dbName, isReadOnly);
    }
    
    public static String generateDBUsername(CompanyDB companyDB, String username, boolean isReadOnly) {
        if (SystemGlobalSetting.isOnDemand()){
            return generateDBUserName4OnDemand(companyDB.getName(), isReadOnly);
        }else{
        	return generateDBUsername4OnPremise(companyDB, username, isReadOnly);
        }
    }

    /**
     * Goes through the on-demand path, so it also throws on premise. For HANA, non-word characters
     * such as a hyphen in the database name are removed from the result.
     */
    public static String generateDBUsername(String dbName, boolean isReadOnly, String serverType) {
        String username = generateDBUsername(dbName, isReadOnly);
        
        if (serverType.startsWith("HANA"))
            return username.replaceAll("[\\W]", "");    // HANA account cannot contain special characters
        else
            return username;
    }
    
    public static String generateDBPassword(int minLength, int maxLength, String serverType) {
        String password;
            
        // With minLength 8 and maxLength 8, each pass generates 12 characters with quotas of 3 per
        // pool. Removing the 3 symbols leaves 9 letters and digits, which are cut to 8. With a
        // larger maxLength the free positions may also draw symbols, so a pass can come out
        // shorter and the loop appends another.
        if (serverType.startsWith("HANA")) {
            // extra length makes up for the special characters removed below;
            // more characters are appended while the result is still too short
            StringBuilder sb = new StringBuilder();
            do {
                sb.append(generateDBPassword(minLength + 4, maxLength).replaceAll("[\\W_]", ""));
            } while (sb.length() < minLength);
            password = sb.toString();
            int hanaMaxLength = Math.max(minLength, maxLength);
            return password.length() > hanaMaxLength ? password.substring(0, hanaMaxLength) : password;
        }
        else {
            password = generateDBPassword(minLength, maxLength);
            return password;
        }
    }

}
