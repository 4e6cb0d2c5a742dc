/*
 * Resolves a named company database operation to the implementation class registered for the
 * company's version, creates it by reflection and binds it to the company. A static registry maps
 * each operation name to a version-sorted table of class names, filled once by the static block.
 * queryInterface parses the company's version, picks the best key with findKey, loads the class
 * and calls setCompanyDB before returning it. Each call yields a fresh instance, so the companyDB
 * it holds is never shared between proxies.
 */
package com.sap.businessone.dboperation.companydb;

import com.sap.businessone.dboperation.ExternalDBOperation;
import com.sap.businessone.sld.model.CompanyDB;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CompanyDBProxy
{
    private static final Logger logger = LoggerFactory.getLogger(CompanyDBProxy.class);
    /**
     * Maps an operation name to a TreeMap of version to fully qualified class name; the TreeMap
     * keeps versions ascending, which findKey depends on.
     */
    private static Map<String, Map<Integer, String>> OPERATIONS = new HashMap<String, Map<Integer, String>>();
    
	private CompanyDB companyDB;
	
	/**
	 * Registering the same name and version twice replaces the earlier class name; the
	 * synchronized modifier serializes concurrent registrations.
	 */
	public static synchronized void registerOperation(String opname, int version, String operation)
	{
	    Map<Integer, String> op = OPERATIONS.get(opname);
	    if(op == null)
	    {
	        op = new TreeMap<Integer, String>();
	        OPERATIONS.put(opname, op);
	    }
	    
	    op.put(version, operation);
	}

	static
	{
		registerOperation("RetrieveVersion",882066, "com.sap.businessone.dboperation.companydb.RetrieveVersionPL04");
		registerOperation("GetLastPreUpgradeResult",882066, "com.sap.businessone.dboperation.companydb.GetLastPreUpgradeResultPL04");
		registerOperation("GetLocation",882066, "com.sap.businessone.dboperation.companydb.GetLocationPL04");
		registerOperation("SetCompanyName",882066, "com.sap.businessone.dboperation.companydb.SetCompanyNamePL04");
		registerOperation("TrialPeriodOperation",882066, "com.sap.businessone.dboperation.companydb.TrialPeriodOperationPL04");
		registerOperation("TrialPeriodOperation",882070, "com.sap.businessone.dboperation.companydb.TrialPeriodOperationPL07");
		registerOperation("SyncSBOSharedFolder",882066, "com.sap.businessone.dboperation.companydb.SyncSBOSharedFolderPL04");
		registerOperation("SyncLicense",882066, "com.sap.businessone.dboperation.companydb.SyncLicensePL04");
		registerOperation("SyncUsers",882064, "com.sap.businessone.dboperation.companydb.SyncUsersPL03");
		registerOperation("SetCreateDate",882066, "com.sap.businessone.dboperation.companydb.SetCreateDatePL04");
		registerOperation("SetCreateDate",882070, "com.sap.businessone.dboperation.companydb.SetCreateDatePL07");
		registerOperation("AddWindowsDBLogin",882071, "com.sap.businessone.dboperation.companydb.AddWindowsDBLoginPL09");
		registerOperation("AddWindowsDBLogin",882072, "com.sap.businessone.dboperation.companydb.AddWindowsDBLoginPL10");
		registerOperation("RemoveWindowsDBLogin",882071, "com.sap.businessone.dboperation.companydb.RemoveWindowsDBLoginPL09");
		registerOperation("RemoveWindowsDBLogin",882072, "com.sap.businessone.dboperation.companydb.RemoveWindowsDBLoginPL10");
		registerOperation("AddSQLDBLogin",882071, "com.sap.businessone.dboperation.companydb.AddSQLDBLoginPL09");
		registerOperation("AddSQLDBLogin",882072, "com.sap.businessone.dboperation.companydb.AddSQLDBLoginPL10");
		registerOperation("RemoveSQLDBLogin",882071, "com.sap.businessone.dboperation.companydb.RemoveSQLDBLoginPL09");
		registerOperation("RemoveSQLDBLogin",882072, "com.sap.businessone.dboperation.companydb.RemoveSQLDBLoginPL10");
	    registerOperation("MailerSetting", 882064,"com.sap.businessone.dboperation.companydb.MailerSettingPL03");
		registerOperation("SetB1iPassword", 882064,"com.sap.businessone.dboperation.companydb.SetB1iPasswordPL03");
        registerOperation("IsTenantConsistentInterface", 882064,"com.sap.businessone.dboperation.companydb.IsTenantConsistent");
        registerOperation("LoadCompanyUsersInterface", 882064,"com.sap.businessone.dboperation.companydb.LoadCompanyUsers");
	}

	public CompanyDBProxy(CompanyDB companyDB)
	{
		this.companyDB = companyDB;
	}

	/**
	 * Throws UnsupportedOperationException for an unknown name. If the class cannot be loaded,
	 * instantiated or cast, it logs the problem and returns null, so callers must handle null.
	 */
	public ExternalDBOperation queryInterface(String opname) 
	{
	    Map<Integer, String> op = OPERATIONS.get(opname);
	    if(op == null || op.isEmpty())
	    {
	        throw new UnsupportedOperationException(opname);
	    }
	    // Pick the implementation registered for the closest matching version
	    String opClass = op.get(findKey(getVersionValue(companyDB.getVersion()), op.keySet()));
	    
	    Class<?> clazz;
		try
		{
			clazz = Class.forName(opClass);
			
			// The class needs an accessible no-argument constructor and must implement
			// CompanyDBOperation, which is assignable to the ExternalDBOperation return type.
			CompanyDBOperation operation = (CompanyDBOperation) clazz.newInstance();
			operation.setCompanyDB(companyDB);
			return operation;
		}
		catch(Exception e)
		{
		    logger.error("::CompanyDBProxy::queryInterface::opname:{}::",opname, e);
		}
		return null;
	}
    
    /**
     * Walks the ascending keys and returns an exact match, else the largest key below version,
     * else the smallest key when version is below all of them. For TrialPeriodOperation's keys
     * 882066 and 882070: 882068 gives 882066, 882060 gives 882066, and 882075 gives 882070.
     */
    private static int findKey(int version, Set<Integer> keys)
    {
        if(keys.isEmpty())
        {
            return -1;
        }
        
        Iterator<Integer> it = keys.iterator();
        int pre = -1;
        while(it.hasNext())
        {
            int curr = it.next();
            if(version == curr)
            {
                return curr;
            }
            if(version < curr)
            {
                // pre is still -1 only on the first key, so a version older than every
                // registration falls forward to the oldest implementation.
                return pre == -1 ? curr : pre;
            }
            pre = curr;
        }
        return pre;
    }
    
    /**
     * A null version maps to -1, which findKey resolves to the smallest registered key. A
     * non-numeric version makes Integer.parseInt throw NumberFormatException, which queryInterface
     * does not catch.
     */
    private static int getVersionValue(String commonVersion)
    {
        if(commonVersion == null)
        {
            return -1;
        }
        return Integer.parseInt(commonVersion);
    }
}
