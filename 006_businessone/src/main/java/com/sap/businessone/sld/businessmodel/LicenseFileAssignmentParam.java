/*
 * Gathers the license data for one installation number: license modules keyed by module name, a
 * per-module count of dynamically assigned licenses, and for each customer id a map of module name
 * to CustomerLicenseParam. Module-level accessors go through getLicenseModule and throw an
 * ODataServiceException for a name not added first. Customer-level accessors return null or do
 * nothing when the customer or module is absent. All maps are ConcurrentHashMaps, so a null key or
 * value makes their calls throw NullPointerException.
 */
package com.sap.businessone.sld.businessmodel;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.model.LicenseModule;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LicenseFileAssignmentParam {
    
    /**
     * No constructor argument sets installationNumber, so it is null until setInstallationNumber.
     */
    private String                                                               installationNumber;
    private Map<String, LicenseModule>                                           modules;
    /**
     * These counts are kept apart from the LicenseModule objects, so a module can have an entry
     * here without being in modules, and the reverse.
     */
    private Map<String, Integer>                                                 totalDynamicAssignedMap;
    /**
     * The outer key is the customer id and the inner key the module name; an inner map is created
     * on the first addCustomerLicenseModule for that customer.
     */
    private Map<Integer, Map<String, CustomerLicenseParam>>                      customerLicenseDetails;
    
    public LicenseFileAssignmentParam() {
        modules = new ConcurrentHashMap<String, LicenseModule>();
        totalDynamicAssignedMap = new ConcurrentHashMap<String, Integer>();
        customerLicenseDetails = new ConcurrentHashMap<Integer, Map<String, CustomerLicenseParam>>();
    }
    
    public String getInstallationNumber() {
        return installationNumber;
    }
    
    public void setInstallationNumber(String installationNumber) {
        this.installationNumber = installationNumber;
    }
    
    /**
     * Central lookup for every module-level getter and setter. An unknown name raises error code
     * 1048 with the module name as argument, so callers must register the module through
     * addLicenseModule first; a null name throws NullPointerException from the map instead.
     */
    public LicenseModule getLicenseModule(String module) {
        LicenseModule licenseModule = modules.get(module);
        if (licenseModule == null) {
            // unknown module
            throw new ODataServiceException(1048, new Object[] { module });
        }
        return licenseModule;
    }
    
    /**
     * Returns the map's live values view, not a copy, so modules added later show up in it.
     */
    public Collection<LicenseModule> getLicenseModules() {
        return modules.values();
    }
    
    /**
     * A second call with the same name replaces the earlier LicenseModule.
     */
    public void addLicenseModule(String module, LicenseModule licenseModule) {
        modules.put(module, licenseModule);
    }
    
    public Integer getModuleTotal(String module) {
        LicenseModule licenseModule = getLicenseModule(module);
        return licenseModule.getTotal();
    }
    
    public void setModuleTotal(String module, Integer totalNum) {
        LicenseModule licenseModule = getLicenseModule(module);
        licenseModule.setTotal(totalNum);
    }
    
    public Integer getModuleTotalQuota(String module) {
        LicenseModule licenseModule = getLicenseModule(module);
        return licenseModule.getTotalQuota();
    }
    
    public void setModuleTotalQuota(String module, Integer totalQuota) {
        LicenseModule licenseModule = getLicenseModule(module);
        licenseModule.setTotalQuota(totalQuota);
    }
    
    public Integer getModuleAvailable(String module) {
        LicenseModule licenseModule = getLicenseModule(module);
        return licenseModule.getAvailable();
    }
    
    public void setModuleAvailable(String module, Integer availableNum) {
        LicenseModule licenseModule = getLicenseModule(module);
        licenseModule.setAvailable(availableNum);
    }
    
    /**
     * Unlike the module getters above, this returns null for a module never set here instead of
     * throwing.
     */
    public Integer getModuleDynamicAssigned(String module) {
        return totalDynamicAssignedMap.get(module);
    }
    
    /**
     * assignedNum must not be null, since the ConcurrentHashMap rejects null values with
     * NullPointerException.
     */
    public void setModuleDynamicAssigned(String module, Integer assignedNum) {
        totalDynamicAssignedMap.put(module, assignedNum);
    }
    
    /**
     * Returns null both when the customer has no entry and when the customer has no param for the
     * module.
     */
    public CustomerLicenseParam getCustomerLicenseParam(Integer customerId, String module) {
        Map<String, CustomerLicenseParam> customerModuleMap = customerLicenseDetails.get(customerId);
        if (customerModuleMap != null) {
            return customerModuleMap.get(module);
        }
        return null;
    }
    
    /**
     * Flattens every customer's params into a new LinkedList. For example, customer 1 with modules
     * A and B plus customer 2 with A gives three entries, in map iteration order rather than
     * insertion order. Changes to the list do not touch the maps.
     */
    public Collection<CustomerLicenseParam> getCustomerLicenseParams() {
        Collection<CustomerLicenseParam> result = new LinkedList<CustomerLicenseParam>();
        Collection<Map<String, CustomerLicenseParam>> customerModuleMaps = customerLicenseDetails.values();
        for (Map<String, CustomerLicenseParam> customerModuleMap : customerModuleMaps) {
            result.addAll(customerModuleMap.values());
        }
        return result;
    }
    
    /**
     * Looks up the customer's module map, creates one if missing, stores param under the module
     * (replacing any earlier one), then puts the map back. For an existing customer that put
     * re-stores the same map.
     */
    public void addCustomerLicenseModule(Integer customerId, String module, CustomerLicenseParam param) {
        Map<String, CustomerLicenseParam> moduleMap = customerLicenseDetails.get(customerId);
        if (moduleMap == null) {
            moduleMap = new ConcurrentHashMap<String, CustomerLicenseParam>();
        }
        moduleMap.put(module, param);
        customerLicenseDetails.put(customerId, moduleMap);
    }
    
    public Integer getCustomerModuleTotal(Integer customerId, String module) {
        CustomerLicenseParam customerLicenseParam = getCustomerLicenseParam(customerId, module);
        if (customerLicenseParam != null) {
            return customerLicenseParam.getTotal();
        }
        return null;
    }
    
    /**
     * Does nothing when no param exists for the customer and module, so the entry must first be
     * added with addCustomerLicenseModule.
     */
    public void setCustomerModuleTotal(Integer customerId, String module, Integer totalNum) {
        CustomerLicenseParam customerLicenseParam = getCustomerLicenseParam(customerId, module);
        if (customerLicenseParam != null) {
            customerLicenseParam.setTotal(totalNum);
        }
    }
    
    /**
     * Returns null when absent, as do the other customer getters.
     */
    public Integer getCustomerModuleQuota(Integer customerId, String module) {
        CustomerLicenseParam customerLicenseParam = getCustomerLicenseParam(customerId, module);
        if (customerLicenseParam != null) {
            return customerLicenseParam.getQuota();
        }
        return null;

    }
    
    public void setCustomerModuleQuota(Integer customerId, String module, Integer quota) {
        CustomerLicenseParam customerLicenseParam = getCustomerLicenseParam(customerId, module);
        if (customerLicenseParam != null) {
            customerLicenseParam.setQuota(quota);
        }
    }
    
    public Integer getCustomerModuleAvailable(Integer customerId, String module) {
        CustomerLicenseParam customerLicenseParam = getCustomerLicenseParam(customerId, module);
        if (customerLicenseParam != null) {
            return customerLicenseParam.getAvailableNum();
        }
        return null;
    }
    
    public void setCustomerModuleAvailable(Integer customerId, String module, Integer availableNum) {
        CustomerLicenseParam customerLicenseParam = getCustomerLicenseParam(customerId, module);
        if (customerLicenseParam != null) {
            customerLicenseParam.setAvailableNum(availableNum);
        }
    }
    
    public Integer getCustomerModuleAssigned(Integer customerId, String module) {
        CustomerLicenseParam customerLicenseParam = getCustomerLicenseParam(customerId, module);
        if (customerLicenseParam != null) {
            return customerLicenseParam.getAssignedNum();
        }
        return null;
    }
    
    /**
     * Like the other customer setters, this ignores a customer or module not yet added.
     */
    public void setCustomerModuleAssigned(Integer customerId, String module, Integer assignedNum) {
        CustomerLicenseParam customerLicenseParam = getCustomerLicenseParam(customerId, module);
        if (customerLicenseParam != null) {
            customerLicenseParam.setAssignedNum(assignedNum);
        }
    }
}
