/*
 * JPA entity for one row of the CompanyDBs table, also published through the data service as
 * CompanyDatabase with insertable set to false. It lazily links to its required server instance,
 * an optional task and the credential rows that point back to it. It holds a deployment status
 * string, which is tested case-insensitively or through DeploymentStatus matching, and backup
 * state, whose timestamps are shifted by the local zone offset as they are set. Equality compares
 * the identifying columns plus credential level, and hashCode uses a subset of those fields.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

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

@Entity
@Table(name = "CompanyDBs")
@DataService(entitySetName = "CompanyDatabases", entityName = "CompanyDatabase", insertable = false)
public class CompanyDB extends BaseObject implements Cloneable {

	private static final long serialVersionUID = 396118088632185768L;

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * The join column is declared non-nullable, so a row cannot be persisted without a server
	 * instance. Lazy fetching means the instance may be loaded on first access.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DBSvrInstance_Id", nullable = false)
	@DataServiceColumn(name = "DatabaseInstance")
	private DBServerInstance dbSvrInstance;

	@Basic(optional = false)
	@Column(length = 100)
	@DataServiceColumn(name = "Name")
	private String name;

	@Column(length = 100)
	@DataServiceColumn(name = "CompanyName")
	private String companyName;

	@Column(length = 3)
	@DataServiceColumn(name = "Localization")
	private String localization;

	@Column(length = 100)
	@DataServiceColumn(name = "Version")
	private String version;

	@Column(name = "CredentialLevel")
	@DataServiceColumn(name = "CredentialLevel")
	private int credentialLevel;

	/**
	 * The credential side owns this relation through its companyDB field, so changing this list
	 * alone does not change which credentials reference this database.
	 */
	@OneToMany(mappedBy = "companyDB", fetch = FetchType.LAZY)
	private List<CompanyDBCredential> companyDBCredentials;

	/**
	 * A Boolean rather than a boolean, so null (not set) stays distinct from false.
	 */
	@DataServiceColumn(name = "IsTrustedConnection")
	private Boolean isTrustedConnection;

	@DataServiceColumn(name = "CurrentDkeyID")
	@Column(name = "Current_Dkey_Id")
	private String currentDkeyId;

	@Column(length = 100)
	@DataServiceColumn(name = "BackupCron")
	private String backupCron;

	@Column(length = 100)
	@DataServiceColumn(name = "BackupStatus")
	private String backupStatus;

	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "BackupStatusTime")
	private Date backupStatusTime;

	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "BackupLastSuccessTime")
	private Date backupLastSuccessTime;

	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status;

	@Column(length = 1)
	@DataServiceColumn(name = "CompanyStatus")
	private String companyStatus;

	/**
	 * Despite the name, this holds the Task entity itself, and the nullable join column allows a
	 * database with no task.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Task_Id", nullable = true)
	@DataServiceColumn(name = "Task")
	private Task taskId;

	/**
	 * Pairs each backup state with a display label. The backupStatus field is a plain String, so
	 * callers must convert between the two explicitly.
	 */
	public static enum BACKUP_STATUS {
		UNKNOWN("Unknown"), BACKUP_SERVICE_NOT_REGISTERED("No Backup Service Registered"), BACKUP_SERVICE_NOT_AVAILABLE(
				"Backup Service Not Available"), BACKUP_SERVICE_NOT_REACHABLE(
						"Backup Service Not Reachable"), BACKUP_SERVICE_INFRA_NOT_REACHABLE(
								"Backup Service Machine Not Reachable"), SUCCESS(
										"Exported"), FAILED(
												"Export Failed"), RECOVER_FAILED(
														"Import Failed"), IN_PROCESS(
																"Exporting"), RESTORING(
																		"Importing"), RESTORED("Imported");

		private String statusName;

		BACKUP_STATUS(String aStatusName) {
			this.statusName = aStatusName;
		}

		public String getStatusName() {
			return this.statusName;
		}
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Returns false when either side is null, even when both are null. Otherwise it compares
	 * ignoring case, so a stored "running" matches "RUNNING".
	 */
	public boolean isStatusAs(String status) {
		if (this.status != null && status != null) {
			return this.status.equalsIgnoreCase(status);
		}

		return false;
	}

	/**
	 * Stops at the first status whose matches accepts the stored string, which may be null. With
	 * no arguments the loop never runs and the result is false.
	 */
	public boolean hasStatus(ComponentDetectionLog.DeploymentStatus... statuses) {
		for (ComponentDetectionLog.DeploymentStatus status : statuses) {
			if (status.matches(this.status)) {
				return true;
			}
		}

		return false;
	}

	public DBServerInstance getDbSvrInstance() {
		return dbSvrInstance;
	}

	public void setDbSvrInstance(DBServerInstance dbSvrInstance) {
		this.dbSvrInstance = dbSvrInstance;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getLocalization() {
		return localization;
	}

	public void setLocalization(String localization) {
		this.localization = localization;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<CompanyDBCredential> getCompanyDBCredentials() {
		return companyDBCredentials;
	}

	public void setCompanyDBCredentials(List<CompanyDBCredential> companyDBCredentials) {
		this.companyDBCredentials = companyDBCredentials;
	}

	public void setCredentialLevel(int credentialLevel) {
		this.credentialLevel = credentialLevel;
	}

	public int getCredentialLevel() {
		return credentialLevel;
	}

	public Boolean getIsTrustedConnection() {
		return isTrustedConnection;
	}

	public void setIsTrustedConnection(Boolean isTrustedConnection) {
		this.isTrustedConnection = isTrustedConnection;
	}

	public String getCurrentDkeyId() {
		return currentDkeyId;
	}

	public void setCurrentDkeyId(String currentDkeyId) {
		this.currentDkeyId = currentDkeyId;
	}

	public String getBackupCron() {
		return backupCron;
	}

	public void setBackupCron(String backupCron) {
		this.backupCron = backupCron;
	}

	public String getBackupStatus() {
		return backupStatus;
	}

	public void setBackupStatus(String backupStatus) {
		this.backupStatus = backupStatus;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Stores the enum's status text, so later isStatusAs and hasStatus calls compare against that
	 * same string.
	 */
	public void setStatus(ComponentDetectionLog.DeploymentStatus status) {
		setStatus(status.getStatus());
	}

	public String getCompanyStatus() {
		return companyStatus;
	}

	public void setCompanyStatus(String companyStatus) {
		this.companyStatus = companyStatus;
	}

	public Task getTaskId() {
		return taskId;
	}

	public void setTaskId(Task taskId) {
		this.taskId = taskId;
	}

	/**
	 * Subtracts the JVM default zone's offset from the given instant. For a zone with raw offset
	 * +1h and 1h DST, a summer date gives 7,200,000 ms, so 2 hours and 0 minutes come off and
	 * 14:00 becomes 12:00. For a negative offset such as -5h, 5 hours are added back. Null passes
	 * through unchanged.
	 */
	private Date correctTimeZoneOffset(Date dateWithOffset) {
		if (dateWithOffset == null) {
			return dateWithOffset;
		}
		Calendar calendar = Calendar.getInstance();
		java.util.TimeZone tz = calendar.getTimeZone();
		int offset = tz.getRawOffset();
		// DST is judged at the given date, not at the current time, so winter and summer values
		// get different shifts.
		if (tz.inDaylightTime(dateWithOffset)) {
			offset += tz.getDSTSavings();
		}
		// Integer division truncates toward zero, so both parts keep the offset's sign. For -3:30
		// this yields -3 hours and -30 minutes, and both are added back.
		int offsetHrs = offset / 1000 / 60 / 60;
		int offsetMins = offset / 1000 / 60 % 60;
		calendar.setTime(dateWithOffset);
		calendar.add(Calendar.HOUR_OF_DAY, (-offsetHrs));
		calendar.add(Calendar.MINUTE, (-offsetMins));

		return calendar.getTime();
	}

	/**
	 * Returns the already shifted value with no reverse shift, so a set followed by a get does not
	 * return the original Date.
	 */
	public Date getBackupStatusTime() {
		return backupStatusTime;
	}

	public void setBackupStatusTime(Date backupStatusTime) {
		this.backupStatusTime = correctTimeZoneOffset(backupStatusTime);
	}

	public Date getBackupLastSuccessTime() {
		return backupLastSuccessTime;
	}

	public void setBackupLastSuccessTime(Date backupLastSuccessTime) {
		this.backupLastSuccessTime = correctTimeZoneOffset(backupLastSuccessTime);
	}

	/**
	 * Hashes six of the seven fields that equals compares. Leaving out credentialLevel keeps equal
	 * objects with equal hashes, because equals is only stricter.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(companyName, dbSvrInstance, id, localization, name, currentDkeyId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Requires the exact same runtime class, so an instance of any subclass never equals a
		// CompanyDB.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		CompanyDB other = (CompanyDB) obj;
		return Objects.equals(companyName, other.companyName) && Objects.equals(dbSvrInstance, other.dbSvrInstance)
				&& Objects.equals(id, other.id) && Objects.equals(localization, other.localization)
				&& Objects.equals(name, other.name) && Objects.equals(currentDkeyId, other.currentDkeyId)
				&& Objects.equals(credentialLevel, other.credentialLevel);
	}

	/**
	 * Prints only scalar columns, so logging an entity does not read the lazy server instance,
	 * task or credential list.
	 */
	@Override
	public String toString() {
		return "CompanyDB [id=" + id + ", name=" + name + ", companyName=" + companyName + ", localization="
				+ localization + ", credentialLevel=" + credentialLevel + "]";
	}
}
