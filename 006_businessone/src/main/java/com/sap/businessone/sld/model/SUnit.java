/*
 * JPA entity for a service unit, stored in the HostingUnits table and published through the data
 * service as the ServiceUnits entity set. It holds scalar settings with defaults, lazily loaded
 * lists of hosted components whose foreign key sits on the child side, and one-to-one links to
 * shared resources through join columns in this table. equals and hashCode compare linked entities
 * only by their ids and compare lists by List equality. The three monitoring fields satisfy
 * Monitorable. Static helpers derive group names from a unit's id, or from its id and name.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.monitor.Monitorable;
import com.sap.businessone.sld.uiadapter.binding.ServiceUnitParam;
import com.sap.businessone.sld.utils.TextUtils;

import java.security.InvalidParameterException;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The table name and the data-service names differ, so the SQL name is HostingUnits while clients
 * of the data service see ServiceUnits and ServiceUnit.
 */
@Entity
@Table(name = "HostingUnits")
@DataService(entitySetName = "ServiceUnits", entityName = "ServiceUnit")
@SuppressWarnings("serial")
public class SUnit extends BaseObject implements Monitorable {
	
	/**
	 * No generation strategy is declared, so the id must be assigned before persisting; it is also
	 * the value both group-name helpers embed.
	 */
	@Id
	@DataServiceColumn(name="ID")
	private Integer id;

	/**
	 * The defaults "Online" and "Running" apply only to instances built with the constructor;
	 * loading a row replaces them with the stored values.
	 */
	@Column(length = 100)
	@DataServiceColumn(name="Status")
	private String status = "Online";
	
	@Column(length = 100)
	@DataServiceColumn(name="Mode")
	private String mode = "Running";

	/**
	 * The name is mandatory and unique across all rows, and generateDomainGroupName embeds it
	 * after ASCII conversion.
	 */
	@Basic(optional = false)
	@Column(length = 100, unique = true)
	@DataServiceColumn(name="Name")
	private String name;
	
	@Column(length = 100)
	@Basic(optional = false)
	@DataServiceColumn(name="Version")
	private String version;
	
	@Column(length = 250)
	@DataServiceColumn(name="Description")
	private String description;
	
	/**
	 * Purpose is mandatory and starts as "Productive" on a new instance.
	 */
	@Column(length = 100)
	@Basic(optional = false)
	@DataServiceColumn(name="Purpose")
	private String purpose = "Productive";
	
	/**
	 * mappedBy makes each Tenant's hostingUnit field the owning side, so adding to or removing
	 * from this list alone does not change which unit a tenant belongs to in the database; the
	 * list is fetched lazily on first access.
	 */
	@OneToMany(mappedBy = "hostingUnit", fetch = FetchType.LAZY)
	@DataServiceColumn(name="Tenants")
	private List<Tenant> tenants;
	
	@OneToMany(mappedBy = "hostingUnit", fetch = FetchType.LAZY)
	@DataServiceColumn(name="PresentationServers")
	private List<PresentationServer> presentationServers;
	
	@OneToMany(mappedBy = "hostingUnit", fetch = FetchType.LAZY)
	@DataServiceColumn(name="B1WebServers")
	private List<B1WebServer> b1WebServers;
	
	@OneToMany(mappedBy = "hostingUnit", fetch = FetchType.LAZY)
	@DataServiceColumn(name="B1ServiceLayers")
	private List<B1ServiceLayer> b1ServiceLayers;
	
	@OneToMany(mappedBy = "hostingUnit", fetch = FetchType.LAZY)
	@DataServiceColumn(name = "MobileServices")
	private List<MobileService> mobileServices;
	
	@OneToMany(mappedBy = "hostingUnit", fetch = FetchType.LAZY)
	@DataServiceColumn(name="WorkflowServers")
	private List<WorkflowServer> workflowServers;
	
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "LicenseServer_Id")
	@DataServiceColumn(name="LicenseServer")
	private LicenseServer licenseServer;
	
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "InstallationPackageRepository_Id")
	@DataServiceColumn(name="SoftwareRepository")
	private B1InstallationPackageRepository installationPackageRepository;
	
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "RSPServer_Id")
	@DataServiceColumn(name="RSPService")
	private RSPServer rspServer;
	
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "SharedFolder_Id")
	@DataServiceColumn(name="SharedFolder")
	private SharedFolder sharedFolder;
	
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TenantsStorage_Id")
	@DataServiceColumn(name="TenantsStorage")
	private TenantsStorage tenantsStorage;
	
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "MailerService_Id")
	@DataServiceColumn(name="Mailer")
	private MailerService mailerService;
	
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "B1iServer_Id")
	@DataServiceColumn(name="IntegrationComponent")
	private B1iServer b1iServer;
	
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "B1ahServer_Id")
	@DataServiceColumn(name="AnalyticsService")
	private B1ahServer b1ahServer;
	
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "XAppService_Id")
	@DataServiceColumn(name="XAppService")
	private XAppService xappService;

	/**
	 * The join column is declared not nullable, so every persisted unit must reference a common
	 * database.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "CommonDB_Id", nullable = false)
	@DataServiceColumn(name="CommonDatabase")
	private CommonDB commonDB;

	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "CompanyTemplateRepository_Id")
	@DataServiceColumn(name="CompanyTemplateRepository")
	private CompanyTemplateRepository companyTemplateRepository;

        @DataServiceColumn(name="ImplementationRepository")
        @OneToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "ImplementationRepository_Id")
        private ImplementationRepository implementationRepository;	
	
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Grp_Id")
	@DataServiceColumn(name="Group")
	private Grp grp;
	
	/**
	 * Stored with TemporalType.DATE, so only the calendar date survives a round trip through the
	 * database and any time of day is dropped.
	 */
	@DataServiceColumn(name="CreationDate")
	@Temporal(TemporalType.DATE)
	private Date creationDate;
	
	/**
	 * Self-reference to another row of the same table; equals and hashCode use only its id, so
	 * comparing two units never recurses into the referenced unit.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ReferenceHostingUnit_Id")
	@DataServiceColumn(name="ReferenceServiceUnit")
	private SUnit referenceSU;
	
	@Column(length = 100)
	private String monitoringStatus;
	
	/**
	 * TIMESTAMP keeps the full time of the last monitoring run, unlike the date-only creationDate.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date monitoringTime;
	
	@Column(length = 2048)
	private String monitoringMessage;

	/**
	 * JPA needs a no-argument constructor to build instances when loading rows.
	 */
	public SUnit() {
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer id) {
		this.id = id;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public RSPServer getRspServer() {
		return rspServer;
	}

	public SharedFolder getSharedFolder() {
		return sharedFolder;
	}

	public void setSharedFolder(SharedFolder sharedFolder) {
		this.sharedFolder = sharedFolder;
	}

	public TenantsStorage getTenantsStorage() {
		return tenantsStorage;
	}

	public void setTenantsStorage(TenantsStorage tenantsStorage) {
		this.tenantsStorage = tenantsStorage;
	}

	public void setRspServer(RSPServer rspServer) {
		this.rspServer = rspServer;
	}

	public B1InstallationPackageRepository getInstallationPackageRepository() {
		return installationPackageRepository;
	}

	public void setInstallationPackageRepository(B1InstallationPackageRepository installationPackageRepository) {
		this.installationPackageRepository = installationPackageRepository;
	}

	public List<Tenant> getTenants() {
		return tenants;
	}

	public void setTenants(List<Tenant> tenants) {
		this.tenants = tenants;
	}

	public List<PresentationServer> getPresentationServers() {
		return presentationServers;
	}

	public void setPresentationServers(List<PresentationServer> presentationServers) {
		this.presentationServers = presentationServers;
	}

	public List<B1WebServer> getB1WebServers() {
		return b1WebServers;
	}

	public void setB1WebServers(List<B1WebServer> b1webServers) {
		this.b1WebServers = b1webServers;
	}
	
	public List<B1ServiceLayer> getB1ServiceLayers() {
		return b1ServiceLayers;
	}
	
	public void setB1ServiceLayers(List<B1ServiceLayer> b1ServiceLayers) {
		this.b1ServiceLayers = b1ServiceLayers;
	}
	
	public List<WorkflowServer> getWorkflowServers() {
		return workflowServers;
	}

	public void setWorkflowServers(List<WorkflowServer> workflowServers) {
		this.workflowServers = workflowServers;
	}

	public List<MobileService> getMobileServices() {
		return mobileServices;
	}

	public void setMobileServices(List<MobileService> mobileServices) {
		this.mobileServices = mobileServices;
	}

	public LicenseServer getLicenseServer() {
		return licenseServer;
	}

	public void setLicenseServer(LicenseServer licenseServer) {
		this.licenseServer = licenseServer;
	}

	public MailerService getMailerService() {
		return mailerService;
	}

	public void setMailerService(MailerService mailerService) {
		this.mailerService = mailerService;
	}

	public B1iServer getB1iServer() {
		return b1iServer;
	}

	public void setB1iServer(B1iServer b1iServer) {
		this.b1iServer = b1iServer;
	}

	public XAppService getXappService() {
		return xappService;
	}

	public void setXappService(XAppService xappService) {
		this.xappService = xappService;
	}

	public B1ahServer getB1ahServer() {
		return b1ahServer;
	}

	public void setB1ahServer(B1ahServer b1ahServer) {
		this.b1ahServer = b1ahServer;
	}

	public CommonDB getCommonDB() {
		return commonDB;
	}

	public void setCommonDB(CommonDB commonDB) {
		this.commonDB = commonDB;
	}

	public CompanyTemplateRepository getCompanyTemplateRepository() {
		return companyTemplateRepository;
	}

	public void setCompanyTemplateRepository(
			CompanyTemplateRepository companyTemplateRepository) {
		this.companyTemplateRepository = companyTemplateRepository;
	}

        public ImplementationRepository getImplementationRepository() {
                return implementationRepository;
        }

        public void setImplementationRepository(ImplementationRepository implementationRepository) {
                this.implementationRepository = implementationRepository;
        }

        public Grp getGrp() {
		return grp;
	}

	public void setGrp(Grp grp) {
		this.grp = grp;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public SUnit getReferenceSU() {
		return referenceSU;
	}

	public void setReferenceSU(SUnit referenceSU) {
		this.referenceSU = referenceSU;
	}

	/**
	 * Folds the fields into one value in a fixed order, multiplying by 31 at each step. A null
	 * field adds 0, so with b1iServer null the first step gives 31*1+0 = 31. Each linked entity
	 * adds its getId() hash, so any non-null link must have a non-null id. Lists use
	 * List.hashCode, which visits every element and loads lazy lists. The value changes whenever a
	 * compared field changes, so a unit stored in a hash-based collection must not be modified
	 * while it is there.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashing the id, not the linked object, keeps the result independent of the linked
		// entity's own hashCode and of its other fields.
		result = prime * result + ((b1iServer == null) ? 0 : b1iServer.getId().hashCode());
		result = prime * result + ((b1ahServer == null) ? 0 : b1ahServer.getId().hashCode());
		result = prime * result + ((xappService == null) ? 0 : xappService.getId().hashCode());
		result = prime * result + ((commonDB == null) ? 0 : commonDB.getId().hashCode());
		result = prime * result + ((companyTemplateRepository == null) ? 0 : companyTemplateRepository.getId().hashCode());
		result = prime * result + ((creationDate == null) ? 0 : creationDate.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((grp == null) ? 0 : grp.getId().hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((implementationRepository == null) ? 0 : implementationRepository.getId().hashCode());
		result = prime * result + ((installationPackageRepository == null) ? 0 : installationPackageRepository.getId().hashCode());
		result = prime * result + ((licenseServer == null) ? 0 : licenseServer.getId().hashCode());
		result = prime * result + ((mailerService == null) ? 0 : mailerService.getId().hashCode());
		result = prime * result + ((mode == null) ? 0 : mode.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((presentationServers == null) ? 0 : presentationServers.hashCode());
		result = prime * result + ((purpose == null) ? 0 : purpose.hashCode());
		result = prime * result + ((referenceSU == null) ? 0 : referenceSU.getId().hashCode());
		result = prime * result + ((rspServer == null) ? 0 : rspServer.getId().hashCode());
		result = prime * result + ((sharedFolder == null) ? 0 : sharedFolder.getId().hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((tenants == null) ? 0 : tenants.hashCode());
		result = prime * result + ((tenantsStorage == null) ? 0 : tenantsStorage.getId().hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		result = prime * result + ((b1WebServers == null) ? 0 : b1WebServers.hashCode());
		result = prime * result + ((b1ServiceLayers == null) ? 0 : b1ServiceLayers.hashCode());
		result = prime * result + ((mobileServices == null) ? 0 : mobileServices.hashCode());
		result = prime * result + ((workflowServers == null) ? 0 : workflowServers.hashCode());
		return result;
	}

	/**
	 * Two units are equal when their ids, scalar values and linked-entity ids match and their
	 * lists are equal. Because getClass() must match exactly, an instance of a subclass is never
	 * equal to a plain SUnit.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SUnit other = (SUnit) obj;
		// For every linked entity, either both sides are null or both are non-null with equal ids.
		// A non-null link on this side must have a non-null id, because getId().equals is called
		// on it.
		if (b1iServer == null) {
			if (other.b1iServer != null)
				return false;
		} else if (other.b1iServer == null || !b1iServer.getId().equals(other.b1iServer.getId()))
			return false;
		if (xappService == null) {
			if (other.xappService != null)
				return false;
		} else if (other.xappService == null || !xappService.getId().equals(other.xappService.getId()))
			return false;
		if (b1ahServer == null) {
			if (other.b1ahServer != null)
				return false;
		} else if (other.b1ahServer == null || !b1ahServer.getId().equals(other.b1ahServer.getId()))
			return false;
		if (commonDB == null) {
			if (other.commonDB != null)
				return false;
		} else if (other.commonDB == null || !commonDB.getId().equals(other.commonDB.getId()))
			return false;
		if (companyTemplateRepository == null) {
			if (other.companyTemplateRepository != null)
				return false;
		} else if (other.companyTemplateRepository == null || !companyTemplateRepository.getId().equals(other.companyTemplateRepository.getId()))
			return false;
		// Scalar fields are compared with their own equals; for creationDate this means equal
		// millisecond values.
		if (creationDate == null) {
			if (other.creationDate != null)
				return false;
		} else if (!creationDate.equals(other.creationDate))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (grp == null) {
			if (other.grp != null)
				return false;
		} else if (other.grp == null || !grp.getId().equals(other.grp.getId()))
			return false;
		// The primary key is one compared field among many, so two units with the same id but a
		// different name or status are not equal.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (implementationRepository == null) {
                        if (other.implementationRepository != null)
                                return false;
                } else if (other.implementationRepository == null || !implementationRepository.getId().equals(other.implementationRepository.getId()))
                        return false;
		if (installationPackageRepository == null) {
			if (other.installationPackageRepository != null)
				return false;
		} else if (other.installationPackageRepository == null || !installationPackageRepository.getId().equals(other.installationPackageRepository.getId()))
			return false;
		if (licenseServer == null) {
			if (other.licenseServer != null)
				return false;
		} else if (other.licenseServer == null || !licenseServer.getId().equals(other.licenseServer.getId()))
			return false;
		if (mailerService == null) {
			if (other.mailerService != null)
				return false;
		} else if (other.mailerService == null || !mailerService.getId().equals(other.mailerService.getId()))
			return false;
		if (mode == null) {
			if (other.mode != null)
				return false;
		} else if (!mode.equals(other.mode))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		// List equality needs the same size and pairwise equal elements in the same order, and it
		// loads both lazy lists and calls each element's equals.
		if (presentationServers == null) {
			if (other.presentationServers != null)
				return false;
		} else if (!presentationServers.equals(other.presentationServers))
			return false;
		if (purpose == null) {
			if (other.purpose != null)
				return false;
		} else if (!purpose.equals(other.purpose))
			return false;
		if (referenceSU == null) {
			if (other.referenceSU != null)
				return false;
		} else if (other.referenceSU == null || !referenceSU.getId().equals(other.referenceSU.getId()))
			return false;
		if (rspServer == null) {
			if (other.rspServer != null)
				return false;
		} else if (other.rspServer == null || !rspServer.getId().equals(other.rspServer.getId()))
			return false;
		if (sharedFolder == null) {
			if (other.sharedFolder != null)
				return false;
		} else if (other.sharedFolder == null || !sharedFolder.getId().equals(other.sharedFolder.getId()))
			return false;
		if (status == null) {
			if (other.status != null)
				return false;
		} else if (!status.equals(other.status))
			return false;
		if (tenants == null) {
			if (other.tenants != null)
				return false;
		} else if (!tenants.equals(other.tenants))
			return false;
		if (tenantsStorage == null) {
			if (other.tenantsStorage != null)
				return false;
		} else if (other.tenantsStorage == null || !tenantsStorage.getId().equals(other.tenantsStorage.getId()))
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		if (b1WebServers == null) {
			if (other.b1WebServers != null)
				return false;
		} else if (!b1WebServers.equals(other.b1WebServers))
			return false;
		if (b1ServiceLayers == null) {
			if (other.b1ServiceLayers != null)
				return false;
		} else if (!b1ServiceLayers.equals(other.b1ServiceLayers))
			return false;
		if (mobileServices == null) {
			if (other.mobileServices != null)
				return false;
		} else if (!mobileServices.equals(other.mobileServices))
			return false;
		// Reached only after every compared field has matched.
		return true;
	}

	/**
	 * Prints only the scalar columns, so logging a unit never touches its lazy associations.
	 */
	@Override
	public String toString() {
		return "SUnit [id=" + id + ", status=" + status + ", mode=" + mode + ", name=" + name + ", version=" + version
				+ ", description=" + description + ", purpose=" + purpose + "]";
	}

	/**
	 * The monitoring accessors satisfy Monitorable by reading and writing the three unexposed
	 * monitoring columns directly.
	 */
	@Override
	public String getMonitoringStatus() {
		return monitoringStatus;
	}

	@Override
	public void setMonitoringStatus(String monitoringStatus) {
		this.monitoringStatus = monitoringStatus;
	}

	@Override
	public Date getMonitoringTime() {
		return monitoringTime;
	}

	@Override
	public void setMonitoringTime(Date monitoringTime) {
		this.monitoringTime = monitoringTime;
	}

	@Override
	public String getMonitoringMessage() {
		return monitoringMessage;
	}

	@Override
	public void setMonitoringMessage(String monitoringMessage) {
		this.monitoringMessage = monitoringMessage;
	}
	
	/**
	 * su must be non-null, otherwise getId() fails before the null-id check in the Integer
	 * overload runs.
	 */
	public static String generateGroupName(SUnit su) {
		return generateGroupName(su.getId());
	}
	
	/**
	 * Lets callers that only hold the binding parameter derive the same name as from the entity,
	 * provided the ids match.
	 */
	public static String generateGroupName(ServiceUnitParam serviceUnitParam) {
		return generateGroupName(serviceUnitParam.getId());		
	}
	
	/**
	 * A null id raises InvalidParameterException. Otherwise id 7 yields "ServiceUnit_7_Group".
	 */
	public static String generateGroupName(Integer suId) {
		if(suId == null)
			throw new InvalidParameterException();
		else
			return "ServiceUnit_" + suId + "_Group";		
	}
	
	/**
	 * Delegates to the id-and-name overload, so entity and parameter callers produce identical
	 * names for the same id and name.
	 */
	public static String generateDomainGroupName(SUnit su) {
		return generateDomainGroupName(su.getId(),  su.getName());
	}
	
	public static String generateDomainGroupName(ServiceUnitParam param) {
		return generateDomainGroupName(param.getId(),  param.getName());
	}
	
	/**
	 * The id is checked for null before the name is used, and a null id throws
	 * InvalidParameterException. The result is "B1S_", the ASCII-converted name, "_" and the
	 * decimal id, with listed special characters turned into underscores.
	 */
	public static String generateDomainGroupName(Integer suId, String suName) {                
                if(suId == null)
                        throw new InvalidParameterException();
                // %d formats the Integer id in decimal. For example, if convertToASCII returns
                // "A:B" and the id is 7, this gives "B1S_A:B_7".
                String groupName = String.format("B1S_%s_%d", TextUtils.convertToASCII(suName), suId);
                // The class matches * + = | ' : ; , [ ] < > / ? and backslash; repeated characters
                // in it have no extra effect. Spaces, hyphens, dots and letters are not matched
                // and pass through unchanged.
                String regEx = "[*+=|':;',\\[\\]<>/?+|\\\\]";
                // The pattern is compiled again on each call.
                Pattern p = Pattern.compile(regEx);
                // replace characters not allowed in group names with underscores
                Matcher m = p.matcher(groupName);
                // Each matching character becomes its own underscore, so "B1S_A:B_7" becomes
                // "B1S_A_B_7" and "a<>b" becomes "a__b"; the string's length is unchanged by the
                // replacement.
                groupName = m.replaceAll("_").trim();

                // The id stays at the end of the name, so two units whose names map to the same
                // text still get distinct group names when their ids differ.
                return groupName;
	}
}
