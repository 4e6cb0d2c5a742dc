package com.sap.businessone.licenseProxy.upgrade;

import com.sap.businessone.config.CommonConfig;
import com.sap.businessone.config.SystemConfig;
import com.sap.businessone.exception.ReturnCodeConstant;
import com.sap.businessone.licenseProxy.crypto.DKeyBaseService;
import com.sap.businessone.licenseProxy.service.AppServerInfo;
import com.sap.businessone.licenseProxy.service.Context;
import com.sap.businessone.licenseProxy.service.LicenseManagerException;
import com.sap.businessone.licenseProxy.service.LicenseManagerFactory;
import com.sap.businessone.licenseProxy.service.SLDInfoHolder;
import com.sap.businessone.licenseProxy.service.impl.DefaultSLDInfoHolder;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.Assert;
import com.sap.businessone.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The service provides APIs to process upgrade
 */
public class UpgradeService {
    private static final Log logger = LogFactory.getLogger(UpgradeService.class);
    
    /**
     * Upgrade License Proxy module with application specific information from database
     */
   public static boolean upgrade() {
        // Returns true or throws; failures always surface as LicenseManagerException.
        try{
            // Simple upgrade. For default case, read SLD info from installed APP
            doSimpleUpgrade();
            
            return true;
        }
        catch (LicenseManagerException e) {
            logger.error("Upgrade failed.", e);
            
            // Rethrown as is so its return code is not wrapped a second time.
            throw e;
        }
        catch (Exception e) {
            logger.error("Upgrade failed.", e);
            
            throw new LicenseManagerException(e, "Upgrade failed.");
        }

    }
    
   /**
    * Reads the SLD info of the installed APP from the common configuration and persists it
    * when the application version needs the direct data transform.
    */
    private static void doSimpleUpgrade() {
        CommonConfig commConfig = new CommonConfig();
        Map<String, String> currentInfo = commConfig.getCommonConfigValues();
        
        if(currentInfo == null || currentInfo.isEmpty()) {
            throw new LicenseManagerException(ReturnCodeConstant.RC_COMMON_MANDATORY_PARAMETER_MISSING, "Can't find configuration parameters of installed application");
        }
        
        String appVersion = currentInfo.get(CommonConfig.COMM_CONFIG_KEY.APP_VERSION.getDisplayName());
        if(appVersion == null) {
            throw new LicenseManagerException(ReturnCodeConstant.RC_COMMON_MANDATORY_PARAMETER_MISSING,"Application version can't be Null");
        }
        // Only versions needing direct data transform write SLD info; for others this method
        // returns without persisting anything.
        if(isDirectDataTransform(appVersion)){
            String sldAddress = currentInfo.get("licenseAddr");
            String sldPort = currentInfo.get("licensePort");
            // Only null is rejected; an empty address or port is copied as is.
            if(sldAddress == null || sldPort == null) {
                throw new LicenseManagerException(ReturnCodeConstant.RC_COMMON_MANDATORY_PARAMETER_MISSING,"Can't read SLD location from DB");
            }
            
            Map<String, String> sldServerInfo = new HashMap<String, String>();
            sldServerInfo.put("licenseAddr", sldAddress);
            
            // Both values are needed for the https branch; with only one of them stored, corba is
            // used.
            String licenseUser = currentInfo.get("licenseUser");
            String licensePassword = currentInfo.get("licensePassword");
            
            // with user name/password the service layer is used over https, otherwise corba
            if(licenseUser != null && licensePassword != null) {
                sldServerInfo.put("licenseDeploymentModel", Context.DeploymentModel.OP_Hybrid.name());//NOTICE: here we regard Hybrid composite as OnPremise
                sldServerInfo.put("licenseProtocol", AppServerInfo.Protocol.https.name());
                sldServerInfo.put("licenseUser", licenseUser);
                // Decrypted before storing, so the map holds the plain password.
                sldServerInfo.put("licensePassword", DKeyBaseService.performSimpleDecrypt(licensePassword));
                
                // For example, a stored port of 30000 becomes 30010.
                sldServerInfo.put("licensePort", String.valueOf(StringUtil.parseInt(sldPort) + 10));//NOTICE: service layer port is the SLD port plus 10
            
            }else {
            	sldServerInfo.put("licenseDeploymentModel", Context.DeploymentModel.OP_Simple.name());//NOTICE: here we regard simple composite as OnPremise
            	sldServerInfo.put("licenseProtocol", AppServerInfo.Protocol.corba.name());
            	
                sldServerInfo.put("licensePort", sldPort);
            }
            
            // persist the SLD info
            SLDInfoHolder sldInfo = new DefaultSLDInfoHolder();
            sldInfo.setSLDServerInfo(sldServerInfo);
            sldInfo.updateSLDInfo(sldServerInfo);
        }
    }
    
    private static boolean isDirectDataTransform(String appVersion){
        Assert.hasLength(appVersion, "Application version can't be Null");
        
        if (logger.isDebugEnabled()) {
            logger.debug("The application version for analyse is: " + appVersion);
        }
        if(SystemConfig.isHybridSolution()) {
            String[] appVers = appVersion.split("\\.");
            // At least four parts are required, though only the first three are compared; 1.1.4 is
            // rejected.
            if(appVers.length <= 3) {
                throw new LicenseManagerException("Unrecognized application version: " + appVersion);
            }
            int mainVersion = StringUtil.parseInt(appVers[0]);
            int secondVersion = StringUtil.parseInt(appVers[1]);
            int minVersion = StringUtil.parseInt(appVers[2]);

            // direct data transform applies up to main version 1, second version 1 and min version 4
            if(mainVersion > 1) {
                return false;
            }
            if(secondVersion > 1) {
                return false;
            }
            // A second version of 0 qualifies whatever the min version is.
            if(secondVersion < 1) {
                return true;
            }
            if(minVersion > 4) {
                return false;
            }
            return true;
        }
        // Outside the hybrid solution the call fails; upgrade(Properties) must be used instead.
        throw new UnsupportedOperationException("please use the \"upgrade(Properties props)\" for B1H OneBox solution");
    }
    /**
     * Upgrade(re-init) License proxy module with new SLD info.
     * 
     * @param props the license proxy settings; serverAddress, serverPort, userName and userPassword are mandatory
     */
    public static boolean upgrade(Properties props) {
	    // Validation throws before the reset, so bad input leaves the factory untouched.
	    validateProperties4Upgrade(props);
	    
	    // Masked on a clone so the properties passed to init keep the real password.
	    Properties loggedProps = (Properties) props.clone();
	    loggedProps.setProperty("userPassword", "******");
	    logger.info("Start to upgrade license proxy module with given setting: " + loggedProps);
	    
	    /**
	     * Reset LicenseManagerFactory before re-initializing it with the given properties
	     */
	    LicenseManagerFactory.reset(); 
	    
	    // updateSLDInfo runs even when init returns false; exceptions from either propagate
	    // unwrapped.
	    try{
	        boolean result = LicenseManagerFactory.init(props);
	        
	        /**
	         * Update SLDInfo into DB
	         */
	        LicenseManagerFactory.updateSLDInfo();
	        
	        logger.info("Successfully upgrade license proxy module with given setting");
	        
	        // The returned result reflects init only; the factory is reset again before the caller
	        // gets it.
	        return result;
	    }finally{
	        /**
	         * Reset LicenseManagerFactory to make sure it can be used in future again
	         */
	        LicenseManagerFactory.reset();
	    }
	}

	/**
	 * Only presence is checked; empty strings pass.
	 */
	private static void validateProperties4Upgrade(Properties props) {
        if(props == null || props.isEmpty()) {
            throw new IllegalArgumentException("Parameters for license proxy module initializaiton can NOT be NULL or empty");
        }
        if(props.getProperty("serverAddress") == null ) {
            throw new IllegalArgumentException(getErrorMsg4MissingMandatoryValue("serverAddress"));
        }
        
        if(props.getProperty("serverPort") == null ) {
            throw new IllegalArgumentException(getErrorMsg4MissingMandatoryValue("serverPort"));
        }
        
        if(props.getProperty("userName") == null ) {
            throw new IllegalArgumentException(getErrorMsg4MissingMandatoryValue("userName"));
        }
        
        if(props.getProperty("userPassword") == null ) {
            throw new IllegalArgumentException(getErrorMsg4MissingMandatoryValue("userPassword"));
        }
    }
    
    private static String getErrorMsg4MissingMandatoryValue(String lable){
        return "Value of [" + lable + "] is missing";
    }
}
