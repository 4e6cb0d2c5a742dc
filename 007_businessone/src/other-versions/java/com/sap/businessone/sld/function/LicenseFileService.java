/*
 * Serves license data for a license file by opening a LicenseManager on the file's license server
 * and querying it with the file's installation number. Each method returns an empty list when the
 * file has no license server. For a reseller, license assignments are further narrowed to B1 user
 * names that have a B1UserBinding here.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.license.manager.LicenseManager;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.B1UserBinding;
import com.sap.businessone.sld.model.LicenseAssignment;
import com.sap.businessone.sld.model.LicenseFile;
import com.sap.businessone.sld.model.LicenseModule;
import com.sap.businessone.sld.model.LicenseServer;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service("LicenseFileService")
public class LicenseFileService {
	
	@WebMethod(name = "GetLicenseModulesBySBOUser", parameters = { "LicenseFile", "SBOUserName" }, isBindable = true, isSideEffecting = false)
	public List<LicenseModule> getLicenseModulesBySBOUser(LicenseFile licenseFile, String sboUserName) {
		
		List<LicenseModule> lms = new ArrayList<LicenseModule>();

		LicenseServer licenseServer = licenseFile.getLicenseServer();
		String installationNum = licenseFile.getInstallationNumber();
		LicenseManager lm;
		
		if (null != licenseServer) {
			lm = LicenseManager.getLicenseManager(licenseServer);
			
			// The user name is lowercased before the query; a null or empty name leaves the list
			// empty.
			if (null != sboUserName && !sboUserName.isEmpty()) {
				lms = lm.getLicenseModulesByUser(sboUserName.toLowerCase(), installationNum);
				lm.disconnect();
			}
		}
		
		return lms;
	}
	
	@WebMethod(name = "GetLicenseAssignments", parameters = { "LicenseFile" }, isBindable = true, isSideEffecting = false)
	public List<LicenseAssignment> getLicenseAssignments(LicenseFile licenseFile) {
		
		List<LicenseAssignment> las = new ArrayList<LicenseAssignment>();
		
		LicenseServer licenseServer = licenseFile.getLicenseServer();
		String installationNum = licenseFile.getInstallationNumber();
		LicenseManager lm;
		
		if (null != licenseServer) {
			lm = LicenseManager.getLicenseManager(licenseServer);
			// All assignments for the installation number are fetched, and the manager is
			// disconnected right after.
			las = lm.getAllLicenseAssignments(installationNum);
			lm.disconnect();
		}
		
		//filter assignment by current user if it is login as reseller
    	UserInfo currentUser = UserInfoHelper.getUserInfo();
    	// Users who are not resellers receive every assignment unchanged.
    	boolean isReseller = currentUser.isReseller();
    			
    	if (isReseller) {
    		EntityManager em = JPASession.currentEntityManager();
    		// Walks backwards so that removing index i does not shift the entries still to be
    		// visited; removing index 3 of 5 leaves indices 0 to 2 in place.
    		for (int i = las.size() - 1; i>= 0 ; i--) {
    			String b1UserName = las.get(i).getB1UserName();
    			TypedQuery<B1UserBinding> query = em.createQuery("select b1 from B1UserBinding b1 where b1.b1UserName =:b1UserName", B1UserBinding.class).setParameter("b1UserName", b1UserName);
    			List<B1UserBinding> b1UserBindings = query.getResultList();
    			// An assignment is kept only if some B1UserBinding has exactly its B1 user name;
    			// one query runs per assignment.
    			if (CollectionUtils.isEmpty(b1UserBindings)) {
    				las.remove(i);
    			}
    		}
    	}

		return las;
	}
}
