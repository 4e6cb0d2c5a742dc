/*
 * Exposes license-file operations as OData functions. It reports module quotas for an
 * installation, parses an uploaded Base64 license file into module rows, and lists per-user
 * modules and assignments fetched from a license server through LicenseManager. Module quotas come
 * from the per-installation parameters that CustomerService returns. Before parsing builds any
 * rows, it runs a reseller check. That check compares tenants and license files found with and
 * without access control, using AuthorizationServiceImpl.doWithoutAccessControl for the
 * unrestricted queries.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.license.manager.LicenseManager;
import com.sap.businessone.license.to.AllModuleList;
import com.sap.businessone.license.model.LicenseFileInfo;
import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.ac.auth.impl.AuthorizationServiceImpl;
import com.sap.businessone.sld.businessmodel.LicenseFileAssignmentParam;
import com.sap.businessone.sld.dao.impl.LicenseServerDaoImpl;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.LicenseAssignment;
import com.sap.businessone.sld.model.LicenseFile;
import com.sap.businessone.sld.model.LicenseModule;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.model.Tenant;
import com.sap.businessone.sld.utils.UserInfoHelper;
import com.sap.odataframework.ac.auth.IAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("LicenseFileService")
public class LicenseFileService {
	@Autowired
	private LicenseServerDaoImpl licenseServerDAO;
	
	@Autowired
	private AuthorizationServiceImpl auth;

	@Autowired
	private CustomerService customerService;
	
	@WebMethod(name = "GetLicenseModules", parameters = { "LicenseFile" }, isBindable = true, isSideEffecting = false, ignoreRowAccessControl = true)
	public List<LicenseModule> getLicenseModules(LicenseFile licenseFile) {
		// Passes a null customer id, which selects the installation-wide branch in
		// getLicenseModulesPerCustomer.
		return getLicenseModulesPerCustomer(licenseFile, null);
	}
	
	
	@WebMethod(name = "GetLicenseModulesPerCustomer", parameters = { "LicenseFile", "CustomerID" }, isBindable = true, isSideEffecting = false, ignoreRowAccessControl = true)
	public List<LicenseModule> getLicenseModulesPerCustomer(LicenseFile licenseFile, Integer customerId) {
		String installationNum = licenseFile.getInstallationNumber();
		// Every quota lookup below reads from this one parameter object for the file's
		// installation number. The modules it holds are changed in place by the setters and then
		// added to the result, so the same objects are returned.
		LicenseFileAssignmentParam licenseParam = customerService.getLicenseParamsPerCustomer(installationNum);
		Collection<LicenseModule> licenseModules = licenseParam.getLicenseModules();
		
		List<LicenseModule> result = new ArrayList<LicenseModule>();
		for (LicenseModule module : licenseModules) {
			String moduleName = module.getType();
			
			// Without a customer, only available and total quota are set, and total keeps whatever
			// value it already had. With a customer, total, quota and available all come from that
			// customer's figures for the module type.
			if (customerId == null) {
				module.setAvailable(licenseParam.getModuleAvailable(moduleName));
				module.setTotalQuota(licenseParam.getModuleTotalQuota(moduleName));
			} else {
				Integer customerTotal = licenseParam.getCustomerModuleTotal(customerId, moduleName);
				Integer customerQuota = licenseParam.getCustomerModuleQuota(customerId, moduleName);
				Integer customerAvailable = licenseParam.getCustomerModuleAvailable(customerId, moduleName);
				module.setTotal(customerTotal);
				module.setTotalQuota(customerQuota);
				module.setAvailable(customerAvailable);
			}
			result.add(module);
		}
		return result;
	}

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name="ParseLicenseFile", entityType=LicenseFile.class, parameters = { "LicenseFileContent" }, isBindable = true,isSideEffecting=true)
	public List<LicenseModule> parseLicenseFile(String licenseFileContent){
		if (null != licenseFileContent && !licenseFileContent.isEmpty()) {
			// The content arrives Base64-encoded. It is decoded to bytes and turned into a String
			// with the platform default charset before parsing.
			String fileContent = new String(Base64.decodeBase64(licenseFileContent));
	    	LicenseFileInfo licenseFileInfo = LicenseFileInfo.parseLicenseFile(fileContent);
	    	
	    	// check reseller's license file
	    	checkLicenseFileForReseller(licenseFileInfo);
	    	
	    	//parse license modules into function import
	    	List<AllModuleList.Modules> modules = licenseFileInfo.getLicenseModules();
	    	List<LicenseModule> lm0s = new ArrayList<LicenseModule>();
	    	// When the file lists no modules, the result is empty and no localization row is
	    	// added.
	    	if (null != modules && modules.size() > 0) {
	    		// Ids are only positions in this response: modules get 0 to n-1 and the
	    		// localization row gets n. For three modules, the ids are 0, 1 and 2, then 3 for
	    		// localization.
	    		int id = 0;
	    		for (int i = 0; i < modules.size(); i++) {
	    			LicenseModule lm = new LicenseModule();
	    			AllModuleList.Modules temp = modules.get(i);
	    			lm.setId(id++);
	    			lm.setInstallationNumber(licenseFileInfo.getInstallationNumber());
	    			lm.setAvailable(temp.getAvailable());
		    		lm.setType(temp.getModule().getKeyType());
		    		String desc = temp.getModule().getKeyDesc();
		    		// A null or empty key description falls back to the key type, so every module
		    		// row has a description.
		    		desc = (desc == null || desc.length() == 0 ? temp.getModule().getKeyType() : desc);
		    		lm.setDescription(desc);
		    		lm.setExpirationDate(temp.getExpierationDate());
		    		lm.setStartDate(temp.getStartDate());
		    		lm.setTotal(temp.getTotalLicenses());
		    		lm0s.add(lm);
	    		}
	    		// extra entry carrying the license file's localization
	    		LicenseModule lm0 = new LicenseModule();
	    		lm0.setId(id++);
	    		// The localization value is stored in the type field. This row has no installation
	    		// number, counts or dates.
	    		lm0.setType(licenseFileInfo.getLocalization());
	    		lm0s.add(lm0);
	    	}
	    	return lm0s;
		} else {
			// Null or empty content is rejected with error 1036, with "license file" as the
			// message argument.
			throw new ODataServiceException(1036, new Object[]{"license file"});
		}
	}

	/**
	 * Check reseller's installation number & other info. If it returns, the license file INST num is valid.
	 * @param licenseFileInfo
	 */
	private void checkLicenseFileForReseller(LicenseFileInfo licenseFileInfo) {
		UserInfo currentUser = UserInfoHelper.getUserInfo();
		// Cloud operators return here and skip every check below.
		if (currentUser.isCloudOperator() ) {
			// by pass operator's check
			return;
		}
		String hardWareKey = licenseFileInfo.getHardWareKey();
		// The license server is found by the file's hardware key. The lookup of an existing file
		// then matches on that server and the file's installation number.
		LicenseServer licenseServer = licenseServerDAO.retrieveLicenseServerByHardWareKey(hardWareKey);
		final String installationNumber = licenseFileInfo.getInstallationNumber();
		final EntityManager em = JPASession.currentEntityManager();
		final LicenseServer licenseServer0 = licenseServer;
		// Runs outside access control so that a file owned by anyone is found. Only the first
		// match is used. Null means the installation number is not yet on this server, and the
		// method then ends without further checks.
		LicenseFile existedLicenseFile = auth.doWithoutAccessControl(new IAction<LicenseFile>() {
			@Override
			public LicenseFile excute() {
				List<LicenseFile> lfs = em.createQuery(
						"SELECT l FROM LicenseFile l WHERE l.licenseServer=?1 AND l.installationNumber=?2"
						, LicenseFile.class)
						.setParameter(1, licenseServer0)
						.setParameter(2, installationNumber)
						.getResultList();
				if (CollectionUtils.isNotEmpty(lfs)) {
					return lfs.get(0);
				}
				return null;
			}
		});
		
		if (null != existedLicenseFile) {
			// INST number is already in use, then check.
			// pre-check for existing tenants
			final LicenseFile existedLicenseFile0 = existedLicenseFile;
			
			// Loads all tenants bound to the existing file, whoever may see them.
			List<Tenant> allTenants = auth.doWithoutAccessControl(new IAction<List<Tenant>>() {

				@Override
				public List<Tenant> excute() {	
					return em.createQuery(
							"SELECT t FROM Tenant t WHERE t.licenseFile.id=?1"
							, Tenant.class)
							.setParameter(1, existedLicenseFile0.getId())
							.getResultList();
				}
				
			});
			
			// same query under access control: only the tenants visible to the current user
			List<Tenant> resellerTenants = em.createQuery(
					"SELECT t FROM Tenant t WHERE t.licenseFile.id=?1"
					, Tenant.class)
					.setParameter(1, existedLicenseFile.getId())
					.getResultList();
			
			// Each tenant of the file must also appear in the access-controlled list, matched by
			// integer id; one tenant missing from it raises 10019. If the file has no tenants,
			// this check passes.
			if (CollectionUtils.isNotEmpty(allTenants)) {
				for (Tenant t1 : allTenants) {
					boolean isVisible = false;
					if (CollectionUtils.isNotEmpty(resellerTenants)) {
						for (Tenant t2 : resellerTenants) {
							if (t1.getId().intValue() == t2.getId().intValue()) {
								isVisible = true;
								break;
							}
						}
					}
					if (!isVisible) {
						throw new ODataServiceException(10019);
					}
				}
			}
			
			// the license file is not visible to the current user
			List<LicenseFile> resellerLicenseFiles = em.createQuery(
					"SELECT l FROM LicenseFile l WHERE l.licenseServer=?1 AND l.installationNumber=?2"
					, LicenseFile.class)
					.setParameter(1, licenseServer)
					.setParameter(2, installationNumber)
					.getResultList();
			// Repeats the first lookup, this time under access control. If the current user cannot
			// see the file found earlier, error 10020 is raised.
			if (CollectionUtils.isEmpty(resellerLicenseFiles)) {
				throw new ODataServiceException(10020);
			}
		}
	}

	@WebMethod(name = "GetLicenseModulesBySBOUser", parameters = { "LicenseFile", "SBOUserName" }, isBindable = true, isSideEffecting = false)
    public List<LicenseModule> getLicenseModulesBySBOUser(LicenseFile licenseFile, String sboUserName){
        List<LicenseModule> lms = new ArrayList<LicenseModule>();
        LicenseServer licenseServer = licenseFile.getLicenseServer();
        String installationNum = licenseFile.getInstallationNumber();
        // A file without a license server, or a null or empty user name, yields an empty list.
        if (null != licenseServer) {
            LicenseManager lm = LicenseManager.getLicenseManager(licenseServer);
            if (null != sboUserName && !sboUserName.isEmpty()) {
                // The lookup is always made with the lower-case form of the given user name.
                lms = lm.getLicenseModulesByUser( sboUserName.toLowerCase(),installationNum );
                lm.disconnect();
            }
        }
        return lms;
    }

	@WebMethod(name = "GetLicenseAssignments", parameters = { "LicenseFile" }, isBindable = true, isSideEffecting = false)
    public List<LicenseAssignment> getLicenseAssignments(LicenseFile licenseFile){
        // Stays empty when the file has no license server, so the reseller filter then has nothing
        // to remove.
        List<LicenseAssignment> las = new ArrayList<LicenseAssignment>();
        LicenseServer licenseServer = licenseFile.getLicenseServer();
        String installationNum = licenseFile.getInstallationNumber();
        if (null != licenseServer) {
            LicenseManager lm = LicenseManager.getLicenseManager(licenseServer);
            las = lm.getAllLicenseAssignments(installationNum);
            lm.disconnect();
        }
		UserInfo currentUser = UserInfoHelper.getUserInfo();
		boolean isReseller = currentUser.isReseller();
		// For resellers, an assignment is kept only when its B1 user name has at least one
		// B1UserBinding row returned by the current entity manager. Other users get every
		// assignment the server returns.
		if(isReseller){
			EntityManager em = JPASession.currentEntityManager();
			// Walks backwards so that removing index i does not shift the indices still to be
			// visited. With three entries, removing index 2 leaves 0 and 1 where they were.
			for (int i = las.size() - 1; i >= 0; i --) {
                LicenseAssignment licenseAssignment = las.get(i);
				String b1UserName = licenseAssignment.getB1UserName();
                TypedQuery<B1UserBinding> query = em.createQuery("select b1 from B1UserBinding b1 where b1.b1UserName =:b1UserName", B1UserBinding.class).setParameter("b1UserName", b1UserName);
                List<B1UserBinding> b1UserBindings = query.getResultList();
                if(CollectionUtils.isEmpty(b1UserBindings)){
                    las.remove(i);
                }
			}
		}

		return las;
	}
}
