package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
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
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroupTracker;

@Entity
@Table(name = "CompanyDBs") @DataService(entitySetName="CompanyDatabases", 
									   entityName="CompanyDatabase", 
									   insertable= false)
public class CompanyDB  extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest { 
	private static final long serialVersionUID = 396118088632185768L;
	@Id
	@DataServiceColumn(name="ID")
	private Integer id;
	/**
	 * The join column is not nullable, so a CompanyDB cannot be stored without a server instance.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DBSvrInstance_Id", nullable=false)
	@DataServiceColumn(name="DatabaseInstance")
	private DBServerInstance dbSvrInstance;
	/**
	 * Name is required and limited to 100 characters by the column.
	 */
	@Basic(optional = false)
	@Column(length = 100)
	@DataServiceColumn(name="Name")
	private String name;
	
	@Column(length = 100)
	@DataServiceColumn(name="CompanyName")
	private String companyName;
	/**
	 * The column holds at most three characters.
	 */
	@Column(length = 3)
	@DataServiceColumn(name="Localization")
	private String localization;
	
	@Column(length = 100)
	@DataServiceColumn(name="Version")
	private String version;
	
	@Column(name = "CredentialLevel")
	@DataServiceColumn(name="CredentialLevel")
	private int credentialLevel;
	
	/**
	 * No cascade is set, so credentials must be persisted and removed on their own. The owning
	 * side is CompanyDBCredential.companyDB.
	 */
	@OneToMany(mappedBy="companyDB", fetch=FetchType.LAZY)
	private List<CompanyDBCredential> companyDBCredentials;
	
	@DataServiceColumn(name="IsTrustedConnection")
	private Boolean isTrustedConnection;
	
	@DataServiceColumn(name="CurrentDkeyID")
	@Column(name = "Current_Dkey_Id")
	private String currentDkeyId;
	
	@Column(length = 100)
	@DataServiceColumn(name="BackupCron")
	private String backupCron;
	
	/**
	 * Stored as free text of up to 100 characters. The BACKUP_STATUS enum below is not bound to
	 * this column by the mapping.
	 */
	@Column(length = 100)
	@DataServiceColumn(name="BackupStatus")
	private String backupStatus;
	
	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name="BackupStatusTime")
	private Date backupStatusTime;
	
	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name="BackupLastSuccessTime")
	private Date backupLastSuccessTime;
	
	/**
	 * CascadeType.ALL makes persist, merge, remove and refresh on a CompanyDB apply to its
	 * extension assignments too.
	 */
	@OneToMany(mappedBy = "companyDatabase", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	@DataServiceColumn(name="ExtensionAssignments")
	private List<ExtensionAssignment> extensionAssignments;
	
	/**
	 * Each constant carries a display text. Constant names and texts differ, so code that parses
	 * stored text must match on getStatusName(), not name().
	 */
	public enum  BACKUP_STATUS {
		UNKNOWN("Unknown"),
		BACKUP_SERVICE_NOT_REGISTERED("No Backup Service Registered"),
		BACKUP_SERVICE_NOT_AVAILABLE("Backup Service Not Available"), 
		BACKUP_SERVICE_NOT_REACHABLE("Backup Service Not Reachable"),
		BACKUP_SERVICE_INFRA_NOT_REACHABLE("Backup Service Machine Not Reachable"),
		SUCCESS("Exported"), 
		FAILED("Export Failed"),
		RECOVER_FAILED("Import Failed"),
		IN_PROCESS("Exporting"), 
		RESTORING("Importing"), 
		RESTORED("Imported");
		private String statusName;
		BACKUP_STATUS(String stausName) {
			this.statusName = stausName;
		}
		
		public  String getStatusName() {
			return statusName;
		}
	}
	
	/**
	 * Public no-argument constructor, needed by JPA and by _persistence_new.
	 */
	public CompanyDB() { 
		
	}
	public Integer getId() {
		// Goes through the lazy accessor so fetch-group checks apply even to the id.
		return _persistence_get_id();
	}
	public void setId(Integer id) {
		this._persistence_set_id(id);
	}
	public DBServerInstance getDbSvrInstance() {
		return this._persistence_get_dbSvrInstance();
	}
	public void setDbSvrInstance(DBServerInstance dbSvrInstance) {
		this._persistence_set_dbSvrInstance(dbSvrInstance);
	}
	public String getName() {
		return this._persistence_get_name();
	}
	public void setName(String name) {
		this._persistence_set_name(name);
	}
	public String getCompanyName() {
		return this._persistence_get_companyName();
	}
	public void setCompanyName(String companyName) {
		this._persistence_set_companyName(companyName);
	}
	public String getLocalization() {
		return this._persistence_get_localization();
	}
	public void setLocalization(String localization) {
		this._persistence_set_localization(localization);
	}
	public String getVersion() {
		return this._persistence_get_version();
	}
	public void setVersion(String version) {
		this._persistence_set_version(version);
	}
	public List<CompanyDBCredential> getCompanyDBCredentials() {
		return this._persistence_get_companyDBCredentials();
	}
	public void setCompanyDBCredentials(List<CompanyDBCredential> companyDBCredentials) {
		this._persistence_set_companyDBCredentials(companyDBCredentials);
	}
	public void setCredentialLevel(int level) {
		// Routed through the lazy setter so the change is reported to the listener and tracked.
		this._persistence_set_credentialLevel(level);;
	}
	
	public int getCredentialLevel() {
		return this._persistence_get_credentialLevel();
	}
	public Boolean getIsTrustedConnection() {
		return this._persistence_get_isTrustedConnection();
	}
	public void setIsTrustedConnection(Boolean isTrustedConnection) {
		this._persistence_set_isTrustedConnection(isTrustedConnection);
	}
	public String getCurrentDkeyId() {
		return this._persistence_get_currentDkeyId();
	}
	public void setCurrentDkeyId(String currentDkeyId) {
		this._persistence_set_currentDkeyId(currentDkeyId);
	}
	public String getBackupCron() {
		return this._persistence_get_backupCron();
	}
	public void setBackupCron(String backupCron) {
		this._persistence_set_backupCron(backupCron);
	}
	public String getBackupStatus() {
		return this._persistence_get_backupStatus();
	}
	public void setBackupStatus(String backupStatus) {
		this._persistence_set_backupStatus(backupStatus);
	}
	
	/**
	 * Shifts a local timestamp back by the local zone's offset, including daylight saving when the
	 * given date falls in it. With a zone at +05:30 and no daylight saving, getRawOffset() is
	 * 19,800,000 ms, so hrs = 5 and mins = 30, and 10:00 becomes 04:30. Null is returned
	 * unchanged.
	 */
	private Date correctTimeZoneOffset(Date dateWithOffset ){
		if (dateWithOffset == null) {
			return dateWithOffset;
		}
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		java.util.TimeZone localTimezone = calendar.getTimeZone();
	    int offset = localTimezone.getRawOffset();
	     // if we are in dst
	    if (localTimezone.inDaylightTime(dateWithOffset)){
	        offset = offset + localTimezone.getDSTSavings();
	    }

	    // Integer division truncates toward zero, so hours and minutes keep the offset's sign. At
	    // -03:30, -12,600,000 ms gives hrs = -3 and mins = -30, and the time moves forward by
	    // 3h30.
	    int hrs = offset/1000/60/60;
	    int mins = (offset/1000/60)%60;

	    calendar.setTime(dateWithOffset);
	    calendar.add(java.util.Calendar.HOUR_OF_DAY, -hrs);
	    calendar.add(java.util.Calendar.MINUTE, -mins);
	    return calendar.getTime();
	}
	
	public Date getBackupStatusTime() {
		return this._persistence_get_backupStatusTime();
	}
	public void setBackupStatusTime(Date backupStatusTime) {
		// The shift happens on set only and the getter returns the stored value. Passing a value
		// read from getBackupStatusTime() back into this setter shifts it a second time. Loads
		// through _persistence_set skip the shift.
		this._persistence_set_backupStatusTime(correctTimeZoneOffset(backupStatusTime));
	}
	public Date getBackupLastSuccessTime() {
		return this._persistence_get_backupLastSuccessTime();
	}
	public void setBackupLastSuccessTime(Date lastBackupTime) {
		// Same one-way shift as setBackupStatusTime. Setting a value read from the getter moves it
		// again by the local offset.
		this._persistence_set_backupLastSuccessTime(correctTimeZoneOffset(lastBackupTime));
	}
	public List<ExtensionAssignment> getExtensionAssignments() {
		return this._persistence_get_extensionAssignments();
	}
	public void setExtensionAssignments(List<ExtensionAssignment> extensionAssignments) {
		this._persistence_set_extensionAssignments(extensionAssignments);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Every part is read through the lazy getters, so hashing a partly fetched entity can load
		// attributes. The server instance contributes only its id.
		result = prime * result
				+ (this._persistence_get_companyName() == null ? 0 : this._persistence_get_companyName().hashCode());
		result = prime * result
				+ (this._persistence_get_dbSvrInstance() == null ? 0 : this._persistence_get_dbSvrInstance().getId().hashCode());
		result = prime * result + (this._persistence_get_id() == null ? 0 : this._persistence_get_id().hashCode());
		result = prime * result
				+ (this._persistence_get_localization() == null ? 0 : this._persistence_get_localization().hashCode());
		result = prime * result + (this._persistence_get_version() == null ? 0 : this._persistence_get_version().hashCode());
		result = prime * result + (this._persistence_get_backupCron() == null ? 0 : this._persistence_get_backupCron().hashCode());
		result = prime * result + (this._persistence_get_name() == null ? 0 : this._persistence_get_name().hashCode());
		result = prime * result
				+ (this._persistence_get_currentDkeyId() == null ? 0 : this._persistence_get_currentDkeyId().hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means a subclass instance is never equal to a CompanyDB.
		if (this.getClass() != obj.getClass())
			return false;
		CompanyDB other = (CompanyDB) obj;
		if (this._persistence_get_companyName() == null) {
			if (other._persistence_get_companyName() != null)
				return false;
		} else if (!this._persistence_get_companyName().equals(other._persistence_get_companyName()))
			return false;
		if (this._persistence_get_dbSvrInstance() == null) {
			if (other._persistence_get_dbSvrInstance() != null)
				return false;
		} else if (other._persistence_get_dbSvrInstance() == null
				|| !this._persistence_get_dbSvrInstance().getId().equals(other._persistence_get_dbSvrInstance().getId()))
			return false;
		if (this._persistence_get_id() == null) {
			if (other._persistence_get_id() != null)
				return false;
		} else if (!this._persistence_get_id().equals(other._persistence_get_id()))
			return false;
		if (this._persistence_get_localization() == null) {
			if (other._persistence_get_localization() != null)
				return false;
		} else if (!this._persistence_get_localization().equals(other._persistence_get_localization()))
			return false;
		if (this._persistence_get_name() == null) {
			if (other._persistence_get_name() != null)
				return false;
		} else if (!this._persistence_get_name().equals(other._persistence_get_name()))
			return false;
		if (this._persistence_get_currentDkeyId() == null) {
			if (other._persistence_get_currentDkeyId() != null)
				return false;
		} else if (!this._persistence_get_currentDkeyId().equals(other._persistence_get_currentDkeyId()))
			return false;
		if (this._persistence_get_version() == null) {
			if (other._persistence_get_version() != null)
				return false;
		} else if (!this._persistence_get_version().equals(other._persistence_get_version()))
			return false;
		if (this._persistence_get_backupCron() == null) {
			if (other._persistence_get_backupCron() != null)
				return false;
		} else if (!this._persistence_get_backupCron().equals(other._persistence_get_backupCron()))
			return false;
		// Credential level takes part in equality alongside the string fields.
		if (this._persistence_get_credentialLevel() != other._persistence_get_credentialLevel())
			return false;
		return true;
	}
	@Override
	public String toString() {
		// Leaves out dbSvrInstance and both collections, so printing does not load those
		// relations.
		return "CompanyDB [id=" + this._persistence_get_id() + ", name=" + this._persistence_get_name() + ", companyName="
				+ this._persistence_get_companyName() + ", localization=" + this._persistence_get_localization() + ", version="
				+ this._persistence_get_version() + ", backupCron=" + this._persistence_get_backupCron() + ", backupStatus="
				+ this._persistence_get_backupStatus() + ", backupStatusTime=" + this._persistence_get_backupStatusTime() + ", backupLastSuccessTime="
				+ this._persistence_get_backupLastSuccessTime() + ", credentialLevel=" + this._persistence_get_credentialLevel() + "]";
	}
	
	// GENERATED CODE:
	/**
	 * PersistenceWeaved method.
	 * The method is used by EclipseLink at runtime to optimize the lazy loading process.
	 */
	public Object _persistence_post_clone() {
			// Propagate the post-clone call to set the correct value holder
			if (this._persistence_dbSvrInstance_vh != null) {
				// The clone gets its own value holder. Without this, setting the server instance
				// on one copy would change it on the other.
				this._persistence_dbSvrInstance_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)this._persistence_dbSvrInstance_vh.clone();
			}
		// Tracking state is dropped so the clone is not tied to the source's listener, fetch
		// group, session or cached key.
		_persistence_listener=null;
		_persistence_fetchGroup=null;
		_persistence_session=null;
		_persistence_primaryKey=null;
		return this;
	}
	
	/**
	 * PersistenceWeaved method.
	 * The method is used by EclipseLink at runtime to optimize the lazy loading process.
	 */
	public Object _persistence_shallow_clone() {
		try {
			// Any failure from clone(), checked or not, is rethrown unchanged through sneakyThrow
			// rather than wrapped.
			return super.clone();
		} catch (Throwable exception) {
			throw sneakyThrow(exception);
		}
	}
	/**
	 * Rethrows the given exception unchanged, even if it is checked.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T lets a checked exception pass without a throws clause. The
		// method never returns normally; its RuntimeException return type only lets callers write
		// "throw sneakyThrow(...)".
		throw (T) thrown;
	}
	/**
	 * PersistenceEntity method.
	 * This is used for cache optimization within EclipseLink.
	 */
	protected transient Object _persistence_primaryKey;
	/**
	 * PersistenceEntity method.
	 * This is used for cache optimization within EclipseLink.
	 */
	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
	/**
	 * PersistenceEntity method.
	 * This is used for cache optimization within EclipseLink.
	 */
	public Object _persistence_getId(){
			// Cached primary key kept by EclipseLink, separate from the mapped id field. It is
			// transient and cleared on clone.
			return this._persistence_primaryKey;		
	}
	/**
	 * PersistenceEntity method.
	 * This is used for cache optimization within EclipseLink.
	 */
	public void _persistence_setId(Object id){
			_persistence_primaryKey=id;
	}
	/**
	 * PersistenceEntity method.
	 * This is used for cache optimization within EclipseLink.
	 */
		public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() {
			return this._persistence_cacheKey;
		}
	/**
	 * PersistenceEntity method.
	 * This is used for cache optimization within EclipseLink.
	 */
		public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) {
			this._persistence_cacheKey = cacheKey;
		}
	public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject original) {
		// The original is ignored; EclipseLink only needs a blank instance, which is why the
		// public no-argument constructor must stay.
		return new CompanyDB();
	}
	public Object _persistence_get(String attributeName) {
		// Attribute names are matched by reference (==), not equals(). Callers must pass interned
		// strings such as literals, or no branch matches and null is returned.
		if (attributeName == "localization") {
			return this.localization;
		}
		if (attributeName == "companyDBCredentials") {
			return this.companyDBCredentials;
		}
		if (attributeName == "companyName") {
			return this.companyName;
		}
		if (attributeName == "extensionAssignments") {
			return this.extensionAssignments;
		}
		if (attributeName == "credentialLevel") {
			return this.credentialLevel;
		}
		if (attributeName == "version") {
			return this.version;
		}
		if (attributeName == "isTrustedConnection") {
			return this.isTrustedConnection;
		}
		if (attributeName == "backupLastSuccessTime") {
			return this.backupLastSuccessTime;
		}
		if (attributeName == "backupStatus") {
			return this.backupStatus;
		}
		if (attributeName == "currentDkeyId") {
			return this.currentDkeyId;
		}
		if (attributeName == "name") {
			return this.name;
		}
		if (attributeName == "backupStatusTime") {
			return this.backupStatusTime;
		}
		if (attributeName == "id") {
			return this.id;
		}
		if (attributeName == "backupCron") {
			return this.backupCron;
		}
		if (attributeName == "dbSvrInstance") {
			return this.dbSvrInstance;
		}
		return null;
	}
	public void _persistence_set(String attributeName, Object value) {
		// Matched by reference like _persistence_get. An unmatched name is silently ignored and
		// nothing is stored.
		if (attributeName == "localization") {
			this.localization = (String)value;
			return;
		}
		if (attributeName == "companyDBCredentials") {
			this.companyDBCredentials = (java.util.List)value;
			return;
		}
		if (attributeName == "companyName") {
			this.companyName = (String)value;
			return;
		}
		if (attributeName == "extensionAssignments") {
			this.extensionAssignments = (java.util.List)value;
			return;
		}
		if (attributeName == "credentialLevel") {
			// Casting to Integer then unboxing into the int field throws NullPointerException when
			// value is null.
			this.credentialLevel = (Integer)value;
			return;
		}
		if (attributeName == "version") {
			this.version = (String)value;
			return;
		}
		if (attributeName == "isTrustedConnection") {
			this.isTrustedConnection = (Boolean)value;
			return;
		}
		if (attributeName == "backupLastSuccessTime") {
			this.backupLastSuccessTime = (java.util.Date)value;
			return;
		}
		if (attributeName == "backupStatus") {
			this.backupStatus = (String)value;
			return;
		}
		if (attributeName == "currentDkeyId") {
			this.currentDkeyId = (String)value;
			return;
		}
		if (attributeName == "name") {
			this.name = (String)value;
			return;
		}
		if (attributeName == "backupStatusTime") {
			this.backupStatusTime = (java.util.Date)value;
			return;
		}
		if (attributeName == "id") {
			this.id = (Integer)value;
			return;
		}
		if (attributeName == "backupCron") {
			this.backupCron = (String)value;
			return;
		}
		if (attributeName == "dbSvrInstance") {
			this.dbSvrInstance = (com.sap.businessone.sld.model.DBServerInstance)value;
			return;
		}
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public String _persistence_get_localization() {
        this._persistence_checkFetched("localization");
		return localization;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public void _persistence_set_localization(String localization) {
        this._persistence_checkFetchedForSet("localization");
        this._persistence_propertyChange("localization", this.localization, localization);
		this.localization = localization;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public java.util.List _persistence_get_companyDBCredentials() {
        this._persistence_checkFetched("companyDBCredentials");
		return companyDBCredentials;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public void _persistence_set_companyDBCredentials(java.util.List companyDBCredentials) {
        this._persistence_checkFetchedForSet("companyDBCredentials");
        this._persistence_propertyChange("companyDBCredentials", this.companyDBCredentials, companyDBCredentials);
		this.companyDBCredentials = companyDBCredentials;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public String _persistence_get_companyName() {
        this._persistence_checkFetched("companyName");
		return companyName;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public void _persistence_set_companyName(String companyName) {
        this._persistence_checkFetchedForSet("companyName");
        this._persistence_propertyChange("companyName", this.companyName, companyName);
		this.companyName = companyName;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public java.util.List _persistence_get_extensionAssignments() {
        this._persistence_checkFetched("extensionAssignments");
		return extensionAssignments;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public void _persistence_set_extensionAssignments(java.util.List extensionAssignments) {
        this._persistence_checkFetchedForSet("extensionAssignments");
        this._persistence_propertyChange("extensionAssignments", this.extensionAssignments, extensionAssignments);
		this.extensionAssignments = extensionAssignments;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public int _persistence_get_credentialLevel() {
        this._persistence_checkFetched("credentialLevel");
		return credentialLevel;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public void _persistence_set_credentialLevel(int credentialLevel) {
        this._persistence_checkFetchedForSet("credentialLevel");
        // Boxing with new Integer always creates two distinct objects. The listener is therefore
        // notified even when the level is unchanged.
        this._persistence_propertyChange("credentialLevel", new Integer(this.credentialLevel), new Integer(credentialLevel));
		this.credentialLevel = credentialLevel;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public String _persistence_get_version() {
        this._persistence_checkFetched("version");
		return version;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public void _persistence_set_version(String version) {
        this._persistence_checkFetchedForSet("version");
        this._persistence_propertyChange("version", this.version, version);
		this.version = version;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public Boolean _persistence_get_isTrustedConnection() {
        this._persistence_checkFetched("isTrustedConnection");
		return isTrustedConnection;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public void _persistence_set_isTrustedConnection(Boolean isTrustedConnection) {
        this._persistence_checkFetchedForSet("isTrustedConnection");
        this._persistence_propertyChange("isTrustedConnection", this.isTrustedConnection, isTrustedConnection);
		this.isTrustedConnection = isTrustedConnection;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public java.util.Date _persistence_get_backupLastSuccessTime() {
        this._persistence_checkFetched("backupLastSuccessTime");
		return backupLastSuccessTime;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public void _persistence_set_backupLastSuccessTime(java.util.Date backupLastSuccessTime) {
        this._persistence_checkFetchedForSet("backupLastSuccessTime");
        this._persistence_propertyChange("backupLastSuccessTime", this.backupLastSuccessTime, backupLastSuccessTime);
		this.backupLastSuccessTime = backupLastSuccessTime;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public String _persistence_get_backupStatus() {
        this._persistence_checkFetched("backupStatus");
		return backupStatus;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public void _persistence_set_backupStatus(String backupStatus) {
        this._persistence_checkFetchedForSet("backupStatus");
        this._persistence_propertyChange("backupStatus", this.backupStatus, backupStatus);
		this.backupStatus = backupStatus;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public String _persistence_get_currentDkeyId() {
        this._persistence_checkFetched("currentDkeyId");
		return currentDkeyId;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public void _persistence_set_currentDkeyId(String currentDkeyId) {
        this._persistence_checkFetchedForSet("currentDkeyId");
        this._persistence_propertyChange("currentDkeyId", this.currentDkeyId, currentDkeyId);
		this.currentDkeyId = currentDkeyId;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public String _persistence_get_name() {
        this._persistence_checkFetched("name");
		return name;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public void _persistence_set_name(String name) {
        this._persistence_checkFetchedForSet("name");
        this._persistence_propertyChange("name", this.name, name);
		this.name = name;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public java.util.Date _persistence_get_backupStatusTime() {
        this._persistence_checkFetched("backupStatusTime");
		return backupStatusTime;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public void _persistence_set_backupStatusTime(java.util.Date backupStatusTime) {
        this._persistence_checkFetchedForSet("backupStatusTime");
        this._persistence_propertyChange("backupStatusTime", this.backupStatusTime, backupStatusTime);
		this.backupStatusTime = backupStatusTime;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public Integer _persistence_get_id() {
        this._persistence_checkFetched("id");
		return id;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public void _persistence_set_id(Integer id) {
        this._persistence_checkFetchedForSet("id");
        this._persistence_propertyChange("id", this.id, id);
		this.id = id;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public String _persistence_get_backupCron() {
        this._persistence_checkFetched("backupCron");
		return backupCron;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public void _persistence_set_backupCron(String backupCron) {
        this._persistence_checkFetchedForSet("backupCron");
        this._persistence_propertyChange("backupCron", this.backupCron, backupCron);
		this.backupCron = backupCron;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	protected void _persistence_initialize_dbSvrInstance_vh() {
		// The first use wraps whatever is in the field in a plain ValueHolder flagged as newly
		// created. An instance built with new and given a server instance keeps that value.
		if (_persistence_dbSvrInstance_vh == null) {
			// The ValueHolder starts with the current field, which may be null.
			_persistence_dbSvrInstance_vh = new org.eclipse.persistence.indirection.ValueHolder(dbSvrInstance);
			_persistence_dbSvrInstance_vh.setIsNewlyWeavedValueHolder(true);
		}
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	@Transient 
	@XmlTransient 
	protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_dbSvrInstance_vh;
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_dbSvrInstance_vh() {
		_persistence_initialize_dbSvrInstance_vh();
		// When the holder follows the field, or was just created here, the field value is pushed
		// into it before returning. The holder then reflects assignments made to the field
		// directly.
		if ((_persistence_dbSvrInstance_vh.isCoordinatedWithProperty()) || (_persistence_dbSvrInstance_vh.isNewlyWeavedValueHolder())){
			DBServerInstance newValue = this._persistence_get_dbSvrInstance();
			// Reference comparison; the holder is only rewritten when it holds a different object.
			if (newValue != _persistence_dbSvrInstance_vh.getValue()) {
				_persistence_set_dbSvrInstance(newValue);
			}
		}
		return _persistence_dbSvrInstance_vh;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public void _persistence_set_dbSvrInstance_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface valueHolder) {
		this._persistence_dbSvrInstance_vh = valueHolder;
		// An already loaded holder is copied into the field. Otherwise the field is cleared so the
		// next read goes through the holder and triggers the lazy load.
		if (valueHolder.isInstantiated()) {
			DBServerInstance newDBServerInstance = this._persistence_get_dbSvrInstance();
			if (newDBServerInstance != this._persistence_dbSvrInstance_vh.getValue()) {
				this._persistence_set_dbSvrInstance((DBServerInstance) _persistence_dbSvrInstance_vh.getValue());
			}
		} else {
			dbSvrInstance = null;
		}
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public DBServerInstance _persistence_get_dbSvrInstance() {
        this._persistence_checkFetched("dbSvrInstance");
		_persistence_initialize_dbSvrInstance_vh();
		// Each read replaces the field with the holder's value. getValue() may load the relation
		// from the database on first access.
		dbSvrInstance = (DBServerInstance)_persistence_dbSvrInstance_vh.getValue();
		return dbSvrInstance;
	}
	/**
	 * PersistenceWeavedLazy method.
	 * This is used for lazy loading optimization within EclipseLink.
	 */
	public void _persistence_set_dbSvrInstance(DBServerInstance dbSvrInstance) {
        this._persistence_checkFetchedForSet("dbSvrInstance");
        _persistence_initialize_dbSvrInstance_vh();
		// The current value is pulled from the value holder first. This way the listener gets the
		// real old value, which may require loading the lazy relation, rather than a stale or null
		// field.
		this.dbSvrInstance = (DBServerInstance)_persistence_dbSvrInstance_vh.getValue();
        this._persistence_propertyChange("dbSvrInstance", this.dbSvrInstance, dbSvrInstance);
		this.dbSvrInstance = dbSvrInstance;
		// Field and value holder are set to the same object so later reads through either agree.
		_persistence_dbSvrInstance_vh.setValue(dbSvrInstance);
	}
	/**
	 * PersistenceWeavedChangeTracking method.
	 * This attribute is transient and used by the weaved change tracking.
	 */
	protected transient PropertyChangeListener _persistence_listener;
	/**
	 * PersistenceWeavedChangeTracking method.
	 * Return any property change listener set.
	 */
	public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
	}
	/**
	 * PersistenceWeavedChangeTracking method.
	 * Set the property change listener for the object.
	 */
	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        _persistence_listener = listener;
	}
	/**
	 * PersistenceWeavedChangeTracking method.
	 * Notify the listener about the change.
	 */
	public void _persistence_propertyChange(String name, Object oldValue, Object newValue) {
        // Events go out only while a listener is attached, and only when old and new differ by
        // reference. Equal but distinct Strings still fire, while setting the very same instance
        // does not.
        if (this._persistence_listener != null) {
            if (oldValue != newValue) {
                this._persistence_listener.propertyChange(new java.beans.PropertyChangeEvent(this, name, oldValue, newValue));
            }
        }
    }
		/**
	 * PersistenceWeavedFetchGroups method.
	 * This is used for detecting fetch group usage within EclipseLink.
	 */
	protected transient org.eclipse.persistence.sessions.Session _persistence_session;
	/**
	 * PersistenceWeavedFetchGroups method.
	 * This is used for detecting fetch group usage within EclipseLink.
	 */
	@Transient 
	@XmlTransient 
	protected org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;
	/**
	 * PersistenceWeavedFetchGroups method.
	 * This is used for detecting fetch group usage within EclipseLink.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	/**
	 * PersistenceWeavedFetchGroups method.
	 * This is used for detecting fetch group usage within EclipseLink.
	 */
	public org.eclipse.persistence.sessions.Session _persistence_getSession() {
        return _persistence_session;
	}
	/**
	 * PersistenceWeavedFetchGroups method.
	 * This is used for detecting fetch group usage within EclipseLink.
	 */
	public void _persistence_setSession(org.eclipse.persistence.sessions.Session session) {
        _persistence_session = session;
	}
	/**
	 * PersistenceWeavedFetchGroups method.
	 * This is used for detecting fetch group usage within EclipseLink.
	 */
	public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
	}
	/**
	 * PersistenceWeavedFetchGroups method.
	 * This is used for detecting fetch group usage within EclipseLink.
	 */
	public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup fetchGroup) {
        _persistence_fetchGroup = fetchGroup;
	}
	/**
	 * PersistenceWeavedFetchGroups method.
	 * This is used for detecting fetch group usage within EclipseLink.
	 */
	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}
	/**
	 * PersistenceWeavedFetchGroups method.
	 * This is used for detecting fetch group usage within EclipseLink.
	 */
	public void _persistence_setShouldRefreshFetchGroup(boolean share) {
		_persistence_shouldRefreshFetchGroup = share;
	}
	/**
	 * PersistenceWeavedFetchGroups method.
	 * This is used for detecting fetch group usage within EclipseLink.
	 */
	public void _persistence_resetFetchGroup() {
	}
	/**
	 * PersistenceWeavedFetchGroups method.
	 * This is used for detecting fetch group usage within EclipseLink.
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		// A null fetch group means the entity was fully loaded, so every attribute counts as
		// fetched.
		return (this._persistence_fetchGroup == null) || this._persistence_fetchGroup.containsAttributeInternal(attribute);
	}
	/**
	 * PersistenceWeavedFetchGroups method.
	 * This is used for detecting fetch group usage within EclipseLink.
	 */
	public void _persistence_checkFetched(String attribute) {
		// Reading an attribute left out of the fetch group makes EclipseLink load it before the
		// value is returned.
		if (!_persistence_isAttributeFetched(attribute)) {
            // processUnfetchedAttribute is EclipseLink's own handling; its effect on a detached
            // entity is decided there.
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker)this, attribute);			
		}				
	}
	/**
	 * PersistenceWeavedFetchGroups method.
	 * This is used for detecting fetch group usage within EclipseLink.
	 */
	public void _persistence_checkFetchedForSet(String attribute) {
		// Writes to an unfetched attribute are also routed through EclipseLink first, so the
		// change is tracked against a loaded value.
		if (!_persistence_isAttributeFetched(attribute)) {
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker)this, attribute);			
		}				
	}
		/**
	 * PersistenceWeaved method.
	 * This method is used for persistence and RI/JSF support.
	 */
	protected transient java.util.List _persistence_relationshipInfo;
	/**
	 * PersistenceWeaved method.
	 * This method is used for persistence and RI/JSF support.
	 */
	public java.util.List _persistence_getRelationships() {
		return this._persistence_relationshipInfo;		
	}
	/**
	 * PersistenceWeaved method.
	 * This method is used for persistence and RI/JSF support.
	 */
	public void _persistence_setRelationships(java.util.List relationshipInfo) {
		this._persistence_relationshipInfo = relationshipInfo;
	}
}
