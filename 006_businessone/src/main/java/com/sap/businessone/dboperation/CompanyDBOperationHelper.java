/*
 * Gives callers one entry point for operations on a single company database. Each public method
 * checks that the CompanyDB is present, builds a fresh CompanyDBProxy around it, asks the proxy
 * for an operation by its interface name, casts the result to that interface and returns what the
 * call yields. Apart from the blockedUsers array, nothing is kept between calls, so the methods
 * can be called in any order and each works on its own proxy. Nothing here catches exceptions, so
 * failures inside the operations reach the caller unchanged.
 */
package com.sap.businessone.dboperation;

import com.sap.businessone.dboperation.companydb.CompanyDBProxy;
import com.sap.businessone.dboperation.companydb.GetLastPreUpgradeResult;
import com.sap.businessone.dboperation.companydb.GetLocation;
import com.sap.businessone.dboperation.companydb.IsTenantConsistentInterface;
import com.sap.businessone.dboperation.companydb.LoadCompanyUsersInterface;
import com.sap.businessone.dboperation.companydb.MailerSetting;
import com.sap.businessone.dboperation.companydb.PreUpgradeResult;
import com.sap.businessone.dboperation.companydb.RetrieveVersion;
import com.sap.businessone.dboperation.companydb.SetB1iPassword;
import com.sap.businessone.dboperation.companydb.SetCompanyName;
import com.sap.businessone.dboperation.companydb.SetCreateDate;
import com.sap.businessone.dboperation.companydb.SyncLicense;
import com.sap.businessone.dboperation.companydb.SyncSBOSharedFolder;
import com.sap.businessone.dboperation.companydb.SyncUsers;
import com.sap.businessone.dboperation.companydb.TrialPeriodOperation;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.sharedFolder.SharedFolderDestination;
import com.sap.odataframework.annotation.Mock;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Mock
@Service("CompanyDBOperationHelper")
public class CompanyDBOperationHelper {

    /**
     * Five fixed user codes held in a public array that other classes can read; nothing stops a
     * caller from changing its entries.
     */
    public String[] blockedUsers = new String[] { "WORKFLOW", "B1I", "_PSU_1",
            "_PSU_2", "ALERTSVC" };
    
    /**
     * Every method here throws ODataServiceException(ErrorConstant.ParameterNotFound) on a null company before any proxy is
     * built, so no database work starts.
     */
    public String retrieveCompanyDBVersion(CompanyDB com) {
        if(com == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        
        // A new proxy is built on every call; no proxy is cached or shared between methods, so
        // each call starts from the CompanyDB it is given.
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        // The string must name an interface the proxy can supply; the cast on the next line
        // assumes the returned object implements RetrieveVersion, and a non-null object of another
        // type makes it throw ClassCastException.
        ExternalDBOperation ret = proxy.queryInterface("RetrieveVersion");
        return ((RetrieveVersion) ret).retrieveVersion();
    }
    
    /**
     * Check if a tenant has any violation of data consistency.
     */
    public boolean isTenantConsistent(CompanyDB com) {
        if(com == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("IsTenantConsistentInterface");
        return ((IsTenantConsistentInterface) ret).isTenantConsistent();
    }
    
    /**
     * Return the tenant main folder 
     */
    public String getCompanyDBLocation(CompanyDB com) {
        if(com == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("GetLocation");
        return ((GetLocation) ret).getLocation();
    }
    

    public PreUpgradeResult getLastPreUpgradeResult(CompanyDB com,
            String version, boolean filter) {
        if(com == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("GetLastPreUpgradeResult");
        // version and filter are passed through unchanged; this class neither checks nor defaults
        // them.
        return ((GetLastPreUpgradeResult) ret).getLastPreUpgradeResult(version, filter);

    }

    public boolean setCompanyName(CompanyDB com, String name) {
        if(com == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("SetCompanyName");
        return ((SetCompanyName) ret).setCompanyName(name);
    }

    public boolean setCreateDate(CompanyDB com) {
        if(com == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("SetCreateDate");
        return ((SetCreateDate) ret).setCreateDate();
    }

    /**
     * Unlike most methods here, a null company raises ODataServiceException(502) rather than
     * ErrorConstant.ParameterNotFound; setTrialPeriod, extendTrialPeriod and syncLicenseTo use the
     * same code.
     */
    public int getTrialPeriod(CompanyDB com) {
        if(com == null) {
            throw new ODataServiceException(502);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        // getTrialPeriod, setTrialPeriod, extendTrialPeriod and getRemainingDays all go through
        // the TrialPeriodOperation interface, each on its own proxy.
        ExternalDBOperation ret = proxy.queryInterface("TrialPeriodOperation");
        return ((TrialPeriodOperation) ret).getTrialPeriod();
    }
    
    public boolean setTrialPeriod(CompanyDB com,int period) {
        if(com == null) {
            throw new ODataServiceException(502);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("TrialPeriodOperation");
        return ((TrialPeriodOperation) ret).setTrialPeriod(period);
    }
    
    /**
     * The int is handed on as given; its range is not checked here, so zero or negative values
     * reach the operation unchanged.
     */
    public boolean extendTrialPeriod(CompanyDB com,int extendTrialPeriod) {
        if(com == null) {
            throw new ODataServiceException(502);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("TrialPeriodOperation");
        return ((TrialPeriodOperation) ret).extendTrialPeriod(extendTrialPeriod);
    }
    
    public int getRemainingDays(CompanyDB com) {
        if(com == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("TrialPeriodOperation");
        return ((TrialPeriodOperation) ret).getRemainingDays();
       
    }
    
    /**
     * syncUsersTo, isSuperUser, getB1UserInfo, isPowerUser and deleteUser share the SyncUsers
     * interface. Their lists and arrays are passed on without null or empty checks, so the
     * SyncUsers implementation decides what an empty or null input does.
     */
    public boolean syncUsersTo(CompanyDB com, List<B1UserBinding> localUsers) {
        if(com == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("SyncUsers");
        return ((SyncUsers) ret).syncUsersTo(localUsers);
    }
    
    /**
     * Returns the flags exactly as the SyncUsers implementation computes them; this method adds no
     * mapping of its own.
     */
    public boolean[] isSuperUser(CompanyDB com, String[] userCode) {
        if(com == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("SyncUsers");
        return ((SyncUsers) ret).isSuperUser(userCode);
    }
    
    public Map<String,Map<String,String>> getB1UserInfo(CompanyDB com, List<String> userCode) {
        if(com == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("SyncUsers");
        return ((SyncUsers) ret).getB1UserInfo(userCode);
    }
    
    public boolean[] isPowerUser(CompanyDB com, String[] userCode) {
        if(com == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("SyncUsers");
        return ((SyncUsers) ret).isPowerUser(userCode);
    }
    
    public boolean deleteUser(CompanyDB com, B1UserBinding user) {
        if(com == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("SyncUsers");
        return ((SyncUsers) ret).deleteUser(user);
    }
    
    /**
     * Convenience overload: it wraps the destination URI in a new SharedFolderDestination and
     * passes null as the old folder, so the sync runs with a null previous destination.
     */
    public boolean syncSBOSharedFolderTo(CompanyDB com, String destSFUri) {
        if(com == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("SyncSBOSharedFolder");
        SharedFolderDestination sfDest = new SharedFolderDestination();
        sfDest.setURI(destSFUri);
        return ((SyncSBOSharedFolder) ret).syncSBOSharedFolderTo(null,sfDest);
    }
    /**
     * Full form for when an earlier shared folder is known; both destinations go to the operation
     * as given.
     */
    public boolean syncSBOSharedFolderTo(CompanyDB com, SharedFolderDestination oldSF,SharedFolderDestination sfDest)
    {
        if(com == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("SyncSBOSharedFolder");
        return ((SyncSBOSharedFolder) ret).syncSBOSharedFolderTo(oldSF,sfDest);
    }

    public boolean syncLicenseTo(CompanyDB com, String installNo) {
        if(com == null) {
            throw new ODataServiceException(502);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("SyncLicense");
        return ((SyncLicense) ret).syncLicenseTo(installNo);
    }
    
    public boolean setMailerUsingCompanyLevelSignature(CompanyDB com) {
        if(com == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("MailerSetting");
        return ((MailerSetting) ret).setUsingCompanyLevelSignature();
    }

    /**
     * The password is passed to SetB1iPassword.setPassword without any check, and the boolean
     * result comes straight from that call.
     */
    public boolean SetB1iPassword(CompanyDB com, String password) {
        if(com == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(com);
        ExternalDBOperation ret = proxy.queryInterface("SetB1iPassword");
        return ((SetB1iPassword) ret).setPassword(password);
    }
    
    /**
     * Reads the company's user bindings through LoadCompanyUsersInterface and returns the list
     * that operation builds.
     */
    public List<B1UserBinding> loadCompanyUsers(CompanyDB company) {
        if(company == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        
        CompanyDBProxy proxy = new CompanyDBProxy(company);
        ExternalDBOperation ret = proxy.queryInterface("LoadCompanyUsersInterface");
        return ((LoadCompanyUsersInterface) ret).loadCompanyUsers();
    }

}
