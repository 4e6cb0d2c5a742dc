/*
 * Transport-neutral contract for talking to a license server, implemented over CORBA and over
 * HTTPS and handed out by LicenseServerAdapter.getLicenseService. Callers use it for sessions,
 * license checks, user and module listings, company and credential lookups, and loading license
 * files, without knowing the transport. Only the authentication and company credential calls
 * declare LicenseManagerException. Every other method reports failure only through its return
 * value or unchecked exceptions.
 */
package com.sap.businessone.license.server;

import com.sap.businessone.license.LicenseServerSession;
import com.sap.businessone.license.enums.Enums;
import com.sap.businessone.license.exception.LicenseManagerException;
import com.sap.businessone.license.to.AllModuleList;
import com.sap.businessone.license.CompanyCredential;
import com.sap.businessone.license.model.CompanyInfoGroup;
import com.sap.businessone.license.model.InstallationNumberList;
import com.sap.businessone.license.model.LicenseFileInfo;
import com.sap.businessone.license.model.LicenseInformation;
import com.sap.businessone.license.to.ModuleList;
import com.sap.businessone.license.model.ServerInfoGroup;
import com.sap.businessone.license.model.UserList;
import com.sap.businessone.license.model.UserPermParams;

import java.util.Date;
import java.util.List;

public interface LicenseService {

    public LicenseServerSession connect(String user, String password, String language,
                                             Date connectTime, String application);

    /**
     * LicenseServerAdapter calls this as its connectivity probe right after building an HTTPS
     * service; an exception here is what makes the adapter switch to CORBA or give up.
     */
    public String getHardwareKey();

    public boolean IsUserLicensed(String user, String module);

    public List<ModuleList.Module> getUserLicensedModules(String user, String system);

    public String[] getLoggedInUsers();

    public boolean isLicenseFileExist();

    public boolean isLicenseConcurrent();

    public Enums.LICENSE_ERROR isDevExist(String devName);

    public CompanyInfoGroup getListOfCompanies(Enums.SERVER_TYPE serverType, String server, boolean included);

    public UserList.User getUserLicenseInfo(String user);

    public String getVersion();

    public InstallationNumberList getInstallationNumberList();

    public LicenseInformation getLicenseInfo(String configurationDir);

    public boolean authenticateSiteUser(String siteUserName, String sitePassword)throws LicenseManagerException;

    /**
     * Takes the session id as a String, whereas closeSession takes it as an int.
     */
    public String pollSession(String sessionID, String application);

    public void closeSession(String user, int sessionID);

    public String getSiteUserName();

    public boolean authenticateServiceUser(String userName, String password)throws LicenseManagerException;

    public String getSystemNumber(String userName);

    public Enums.Algorithm getEncryptionAlgorithm();

    public void handShake();

    /**
     * Of the two credential lookups, this one takes company user plus site credentials and
     * declares LicenseManagerException; the next takes only site credentials and declares none.
     */
    public CompanyCredential getCompanyDbCredentials(Enums.SERVER_TYPE serverType, String userName, String password, String siteUser, String sitePassword)throws LicenseManagerException;

    public CompanyCredential getDBCredentialsBySiteUser(Enums.SERVER_TYPE serverType, String siteName, String siteUser, String sitePassword);

    public ServerInfoGroup getListOfConfigedServer();

    public void requestNamedLicense(String user);

    public void updateUserPermission(List<UserPermParams> permAllParams);

    public void setAllUsersLicenseInfo(String user, String Modules);

    public List<AllModuleList.Modules> getFutureExpired(int month, String curUser);

    public LicenseFileInfo getLicenseFilesInfo(String licenseFilePath);

    public List<AllModuleList.Modules> getAllModulesStatus();

    public List<UserList.User> getAllUsersLicenseInfo();

    public void loadLicenseFile(String licenseFilePath);

    public String getProtocol();
}
