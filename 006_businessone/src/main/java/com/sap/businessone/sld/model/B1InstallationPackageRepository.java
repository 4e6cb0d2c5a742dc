/*
 * Persistent entity for a shared folder of installation packages, also published through a data
 * service under its own column names. Most state is plain fields with getters and setters. The
 * client upgrade path is derived from the root URI on first read when none was set. The access
 * password is stored encrypted: the public getter and setter pass it through a cipher adapter,
 * while the underscore accessors read and write the stored form directly. equals and hashCode
 * compare descriptive fields and flags, leaving out monitoring data and credentials.
 */
package com.sap.businessone.sld.model;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.cipher.CryptoCapable;
import com.sap.businessone.sld.cipher.annotation.CryptoDataAdapter;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.model.sharedFolder.BaseSharedFolder;

import java.nio.file.Paths;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * <p>
 * Rappresenta una Repository di pacchetti installativi di SAP Business One.
 * </p>
 */
@Entity
@Table(name = "B1InstallationPackageRepositories")
@DataService(entitySetName = "SoftwareRepositories", entityName = "SoftwareRepository")
public class B1InstallationPackageRepository extends BaseSharedFolder
		implements CryptoCapable {
	
	private static final long serialVersionUID = 5411485170759942418L;

	/**
	 * Goes after the root URI and before CLIENT_NAME to build the default upgrade wizard location.
	 */
	private static final String  WIZARD_PATH         = "\\Packages\\Client\\Program Files\\SAP\\SAP Business One";
	
	private static final String  CLIENT_NAME         = "SAP Business One.exe";

    @Id
    @DataServiceColumn(name = "ID")
    private Integer id;

    @DataServiceColumn(name = "Version")
    @Column(length = 100)
	private String  version;
	
    /**
     * New instances start as "Available" until setStatus replaces the value.
     */
    @DataServiceColumn(name = "Status")
	@Column(length = 100)
    private String status = "Available";
	
    /**
     * Required and unique, so no two repositories can share a root; it is also the base of the
     * default upgrade wizard path.
     */
    @DataServiceColumn(name = "RootURI")
    @Basic(optional = false)
    @Column(unique = true, length = 2000)
    private String rootURI;
	
    @DataServiceColumn(name = "UpgradeWizardURI")
    @Column(length = 2000)
    private String upgradeWizardURI;
	
    @DataServiceColumn(name = "Description")
    @Column(length = 250)
    private String description;
    
	/**
	 * The three monitoring fields have no DataServiceColumn mapping, unlike the fields above them.
	 */
	@Column(length=100)
	private String monitoringStatus;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date monitoringTime;
	
	@Column(length=2048)
	private String monitoringMessage;
	
	@Column(name="HANAenabled")
	@DataServiceColumn(name = "HANAenabled")
	private Boolean hanaenabled;
	
	@Column(name="SQLenabled")
	@DataServiceColumn(name = "SQLenabled")
	private Boolean sqlenabled;
	// aggiungiamo la UserName, e la Password dell'utente che verrà utilizzato per l'accesso ai pacchetti
	@Column(name="UserName")
	@DataServiceColumn(name = "UserName")
	private String userName;
	
	/**
	 * Holds the encrypted form; the handler and algorithm named here are the same ones
	 * getUserPassword and setUserPassword pass to getCryptoAdapter, so they must stay in step.
	 */
	@Column(name="UserPassword")
	@DataServiceColumn(name = "UserPassword")
	@CryptoDataAdapter(adapter = CipherHandler.class,
            algorithm = AlgorithmEnum.ALG_3DES_DEFAULT)
	 private String userPassword;

    public Integer getId() {
    	return this.id;
    }
    public void setId(Integer id) {
    	this.id = id;
    }

    public String getVersion() {
    	return this.version;
    }
    public void setVersion(String version) {
    	this.version = version;
    }

    public String getStatus() {
    	return this.status;
    }
    public void setStatus(String status) {
    	this.status = status;
    }
    
    public String getRootURI() {
    	return this.rootURI;
    }
    public void setRootURI(String rootURI) {
    	this.rootURI = rootURI;
    }

    public String getUpgradeWizardURI() { 
    	// A null, empty or blank value counts as unset, and the computed path is written back into
    	// the field, so later reads, equals and hashCode see it instead of the blank.
    	if ( this.upgradeWizardURI == null || this.upgradeWizardURI.trim().isEmpty() ) {
    		// Requires a non-null rootURI, since Paths.get rejects null. On Windows, rootURI
    		// "C:\Repo" yields "C:\Repo\Packages\Client\Program Files\SAP\SAP Business One\SAP
    		// Business One.exe".
    		this.upgradeWizardURI = Paths.get(this.getRootURI(), B1InstallationPackageRepository.WIZARD_PATH, B1InstallationPackageRepository.CLIENT_NAME).toString();
    	}
    	return this.upgradeWizardURI;
    }
    public void setUpgradeWizardURI(final String value) {
    	this.upgradeWizardURI = value;
    }

    public String getDescription() {
        return this.description;
    }
    public void setDescription(final String value) { 
    	this.description = value;
    }

	public Boolean getHanaenabled() {
		return hanaenabled;
	}
	public void setHanaEnabled(final Boolean s) {
		this.hanaenabled = s;
	}
	
	public Boolean getSqlenabled() {
		return sqlenabled;
	}
	public void setSqlEnabled(final Boolean s) {
		this.sqlenabled = s;
	}
	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}
	public void setUserName(final String t) {
		this.userName = t;
	}
	/**
	 * @return the userPassword
	 */
	public String _getUserPassword$impl() {
		// Returns the raw stored value, which is ciphertext when it was set through
		// setUserPassword; the public getter decrypts this value.
		return userPassword;
	}
	/**
	 * Stores the value as given with no encryption, so callers must pass text that is already
	 * encrypted, as setUserPassword does.
	 */
	public void _setUserPassword$impl(final String p) {
		this.userPassword = p;
	}

	public String getMonitoringStatus() {
		return this.monitoringStatus;
	}
	public void setMonitoringStatus(final String value) {
		this.monitoringStatus = value;
	}

	public Date getMonitoringTime() {
		return this.monitoringTime;
	}
	public void setMonitoringTime(final Date value) {
		this.monitoringTime = value;
	}

	public String getMonitoringMessage() {
		return this.monitoringMessage;
	}
	public void setMonitoringMessage(final String value) {
		this.monitoringMessage = value;
	}

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same eight fields as equals, so equal objects share a hash; a first call to
        // getUpgradeWizardURI on a blank path changes one of the hashed values.
        return Objects.hash(this.description, this.id, this.rootURI, this.status, this.upgradeWizardURI, this.version, this.hanaenabled, this.sqlenabled);
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(final Object obj) {
        // -- (I1) Controllo 1: autoassociazione (riflessività)
        if(this == obj) {
            return true;
        }
        // -- (I2) Controllo 2: relazioni con classi diverse/null
        if(obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        // -- (I3) Controlli sulle varie proprietà di istanza
        final B1InstallationPackageRepository ObjectEntity = (B1InstallationPackageRepository)obj;
        // Reads the fields directly rather than through the getters, so an unset upgrade path is
        // compared as stored and not as derived.
        return Objects.equals(this.description, ObjectEntity.description) && Objects.equals(this.id, ObjectEntity.id) &&
               Objects.equals(this.rootURI, ObjectEntity.rootURI) && Objects.equals(this.status, ObjectEntity.status) &&
               Objects.equals(this.upgradeWizardURI, ObjectEntity.upgradeWizardURI) && Objects.equals(this.version, ObjectEntity.version) &&
               Objects.equals(this.hanaenabled , ObjectEntity.hanaenabled) &&
               Objects.equals(this.sqlenabled, ObjectEntity.sqlenabled) 
               ;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Leaves out the user name, the password and the monitoring fields.
        return "B1InstallationPackageRepository [id=" + this.id + ", version=" + this.version + ", status=" + this.status + ", rootURI=" + this.rootURI +
               ", upgradeWizardURI=" + this.upgradeWizardURI  + ", description=" + this.description  + 
               "hanaenabled=" + this.hanaenabled  + "sqlenabled=" + this.sqlenabled
                + "]";
    }

	@Override
	public String getUserPassword() {
		// USARE SEMPRE L'ALGORITMO DI DEFAULT !!!
        final CipherAdapter cipherAdapter = this.getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		
        try {
			// Decrypts the stored text with the adapter obtained for the default algorithm.
			return (String)cipherAdapter.decrypt(this._getUserPassword$impl());
		} catch (final Exception e) {
			// If decryption throws, the stored text is returned unchanged instead of propagating
			// the error.
			return this._getUserPassword$impl();
		}
	}

	@Override
	public void setUserPassword(final String value) {
		 // USARE SEMPRE L'ALGORITMO DI DEFAULT !!!
        final CipherAdapter cipherAdapter = this.getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		
        try {
			// Encrypts before storing. If the adapter throws, the field keeps its old value and
			// the cause is rethrown wrapped in an unchecked RuntimeException.
			this._setUserPassword$impl((String)cipherAdapter.encrypt(value));
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}
}
