/*
 * Describes one service unit as a mutable bean: scalar identity and state fields, one nested
 * parameter object per component or service, and three lists, all bound to named columns through
 * DataServiceColumn. status and mode start as Online and Running, and the lists start empty. A
 * freshly built instance reports those values until a setter replaces them. The class defines no
 * equals or hashCode, so instances compare by identity.
 */
package com.sap.businessone.sld.uiadapter.binding;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.ArrayList;
import java.util.List;

public class ServiceUnitParam {

	@DataServiceColumn(name = "ID")
	private Integer id;

	@DataServiceColumn(name = "Name")
	private String name;

	/**
	 * Set at construction, so a new unit reports Online without any setter call. setStatus(null)
	 * clears it to null.
	 */
	@DataServiceColumn(name = "Status")
	private String status = "Online";

	/**
	 * Starts as Running in the same way status starts as Online. setMode can replace it with any
	 * string, including null.
	 */
	@DataServiceColumn(name = "Mode")
	private String mode = "Running";

	@DataServiceColumn(name = "Description")
	private String description;

	@DataServiceColumn(name = "Version")
	private String version;
	
	/**
	 * Unlike status and mode, this has no default and stays null until setServerType is called.
	 */
	@DataServiceColumn(name = "ServerType")
	private String serverType;

	@DataServiceColumn(name = "Purpose")
	private String purpose;

	/**
	 * Every single nested-object field such as this one starts as null. Only applicationServers,
	 * browserAccessServers and extensions are created up front.
	 */
	@DataServiceColumn(name = "CommonDatabase")
	private CommonDatabaseParam commonDatabase;

	/**
	 * Both server lists use ApplicationServerParam elements and differ only in the column they are
	 * bound to. Each starts as its own empty ArrayList, so its getter returns a non-null list
	 * until a setter stores null.
	 */
	@DataServiceColumn(name = "ApplicationServers")
	private List<ApplicationServerParam> applicationServers = new ArrayList<ApplicationServerParam>();

	@DataServiceColumn(name = "BrowserAccessServers")
	private List<ApplicationServerParam> browserAccessServers = new ArrayList<ApplicationServerParam>();

	@DataServiceColumn(name = "LicenseServer")
	private LicenseServerParam licenseServer;

	@DataServiceColumn(name = "Mailer")
	private MailerParam mailer;

	@DataServiceColumn(name = "SharedFolder")
	private SharedFolderParam sharedFolder;

	@DataServiceColumn(name = "TenantsStorage")
	private TenantsStorageParam tenantsStorage;

	@DataServiceColumn(name = "SoftwareRepository")
	private SoftwareRepositoryParam softwareRepository;

	@DataServiceColumn(name = "IntegrationComponent")
	private IntegrationComponentParam integrationComponent;

	@DataServiceColumn(name = "ImplementationRepository")
	private ImplementationRepositoryParam implementationRepository;

	@DataServiceColumn(name = "CompanyTemplateRepository")
	private CompanyTemplateRepositoryParam companyTemplateRepository;

	/**
	 * This is a boxed Integer that stays null when no reference unit ID has been set.
	 */
	@DataServiceColumn(name = "ReferenceServiceUnitID")
	private Integer referenceServiceUnitID;

	/**
	 * Starts empty like the server lists. getExtensions hands out this same list, so adding to the
	 * returned list changes this instance.
	 */
	@DataServiceColumn(name = "Extensions")
	private List<ExtensionParam> extensions = new ArrayList<ExtensionParam>();

	@DataServiceColumn(name = "ClientAgentServiceAccount")
	private ClientAgentServiceAccountParam clientAgentServiceAccount;

	@DataServiceColumn(name = "AnalyticsService")
	private AnalyticsServiceParam analyticsService;
	
	/**
	 * The field xappService is bound to the XAppService column and exposed through getXappService
	 * and setXappService, whose capitalization differs from the column's.
	 */
	@DataServiceColumn(name = "XAppService")
	private XAppServiceParam xappService;
	
	@DataServiceColumn(name = "ServiceLayer")
	private ServiceLayerParam serviceLayer;
	
	@DataServiceColumn(name = "MobileService")
	private MobileServiceParam mobileService;

	public XAppServiceParam getXappService() {
		return xappService;
	}

	public void setXappService(XAppServiceParam xappService) {
		this.xappService = xappService;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public CommonDatabaseParam getCommonDatabase() {
		return commonDatabase;
	}

	public void setCommonDatabase(CommonDatabaseParam commonDatabase) {
		this.commonDatabase = commonDatabase;
	}

	/**
	 * Returns the internal list itself, not a copy, so callers that add or remove entries change
	 * this unit directly. getBrowserAccessServers behaves the same way.
	 */
	public List<ApplicationServerParam> getApplicationServers() {
		return applicationServers;
	}

	/**
	 * Keeps the caller's list reference in place of the default empty list. Passing null makes
	 * getApplicationServers return null, and setBrowserAccessServers and setExtensions work the
	 * same way.
	 */
	public void setApplicationServers(List<ApplicationServerParam> applicationServer) {
		this.applicationServers = applicationServer;
	}
	
	public List<ApplicationServerParam> getBrowserAccessServers() {
		return browserAccessServers;
	}

	public void setBrowserAccessServers(List<ApplicationServerParam> browserAccessServers) {
		this.browserAccessServers = browserAccessServers;
	}
	
	public ServiceLayerParam getServiceLayer() {
		return serviceLayer;
	}

	public void setServiceLayer(ServiceLayerParam serviceLayer) {
		this.serviceLayer = serviceLayer;
	}
	
	public MobileServiceParam getMobileService() {
		return mobileService;
	}

	public void setMobileService(MobileServiceParam mobileService) {
		this.mobileService = mobileService;
	}

	public LicenseServerParam getLicenseServer() {
		return licenseServer;
	}

	public void setLicenseServer(LicenseServerParam licenseServer) {
		this.licenseServer = licenseServer;
	}

	public MailerParam getMailer() {
		return mailer;
	}

	public void setMailer(MailerParam mailer) {
		this.mailer = mailer;
	}

	public SharedFolderParam getSharedFolder() {
		return sharedFolder;
	}

	public void setSharedFolder(SharedFolderParam sharedFolder) {
		this.sharedFolder = sharedFolder;
	}

	public TenantsStorageParam getTenantsStorage() {
		return tenantsStorage;
	}

	public void setTenantsStorage(TenantsStorageParam tenantsStorage) {
		this.tenantsStorage = tenantsStorage;
	}

	public SoftwareRepositoryParam getSoftwareRepository() {
		return softwareRepository;
	}

	public void setSoftwareRepository(SoftwareRepositoryParam softwareRepository) {
		this.softwareRepository = softwareRepository;
	}

	public IntegrationComponentParam getIntegrationComponent() {
		return integrationComponent;
	}

	public void setIntegrationComponent(IntegrationComponentParam integrationComponent) {
		this.integrationComponent = integrationComponent;
	}

	public ImplementationRepositoryParam getImplementationRepository() {
		return implementationRepository;
	}

	public void setImplementationRepository(ImplementationRepositoryParam implementationRepository) {
		this.implementationRepository = implementationRepository;
	}

	public CompanyTemplateRepositoryParam getCompanyTemplateRepository() {
		return companyTemplateRepository;
	}

	public void setCompanyTemplateRepository(CompanyTemplateRepositoryParam companyTemplateRepository) {
		this.companyTemplateRepository = companyTemplateRepository;
	}

	public Integer getReferenceServiceUnitID() {
		return referenceServiceUnitID;
	}

	public void setReferenceServiceUnitID(Integer referenceServiceUnitID) {
		this.referenceServiceUnitID = referenceServiceUnitID;
	}

	public List<ExtensionParam> getExtensions() {
		return extensions;
	}

	public void setExtensions(List<ExtensionParam> extensions) {
		this.extensions = extensions;
	}

	public ClientAgentServiceAccountParam getClientAgentServiceAccount() {
		return clientAgentServiceAccount;
	}

	public void setClientAgentServiceAccount(ClientAgentServiceAccountParam clientAgentServiceAccount) {
		this.clientAgentServiceAccount = clientAgentServiceAccount;
	}

	public AnalyticsServiceParam getAnalyticsService() {
		return analyticsService;
	}

	public void setAnalyticsService(AnalyticsServiceParam analyticsService) {
		this.analyticsService = analyticsService;
	}
	
	public String getServerType() {
		return serverType;
	}

	public void setServerType(String serverType) {
		this.serverType = serverType;
	}
	
}
