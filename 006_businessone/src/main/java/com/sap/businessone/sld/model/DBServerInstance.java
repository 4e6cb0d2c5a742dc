/*
 * Keeps the persistent record of one database server instance that belongs to a logical machine,
 * mapped to a JPA table and exposed through a data service. Public getters and setters never touch
 * the fields directly. They call _persistence_get_/_persistence_set_ accessors, which first check
 * the attribute against the current fetch group and then report each change to a property-change
 * listener, so EclipseLink can track edits. The three password fields are encrypted when set and
 * decrypted when read through a crypto adapter, while the $impl accessors move the stored form
 * unchanged. The logicalMachine reference is also held in a lazy value holder, and the accessors
 * keep it matched to the field.
 */
package com.sap.businessone.sld.model;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.base.BaseObject;
import com.sap.businessone.dbconnection.DBMServerType;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.cipher.CryptoCapable;
import com.sap.businessone.sld.cipher.annotation.CryptoDataAdapter;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.constants.AlgorithmEnum;
import com.sap.businessone.sld.model.sp.ServiceProvider;
import com.sap.businessone.sld.monitor.Monitorable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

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
import javax.persistence.UniqueConstraint;
import javax.xml.bind.annotation.XmlTransient;

import lombok.SneakyThrows;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persisted to table DBServerInstances, where the pair of Name and LogicalMachine_Id must be
 * unique. The data service publishes the entity as DatabaseInstance, and the collection as
 * DatabaseInstances.
 */
@Entity
@Table(name = "DBServerInstances", uniqueConstraints = {
		@UniqueConstraint(columnNames = { "Name", "LogicalMachine_Id" }) })
@DataService(entityName = "DatabaseInstance", entitySetName = "DatabaseInstances")
public class DBServerInstance extends BaseObject
		implements CryptoCapable, ServiceProvider, Monitorable, Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = 400859313713928209L;
	public static final Object LOCK = new Object();

	@Transient
	private final Logger logger = LoggerFactory.getLogger(DBServerInstance.class);

	// Primary key. newDBServerInstance draws it from IdGenerator before the object is persisted;
	// the default constructor leaves it null.
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	// Mandatory display name, also marked unique on its own column in addition to the composite
	// table constraint.
	@Basic(optional = false)
	@Column(name = "Name", length = 250, unique = true)
	@DataServiceColumn(name = "Name")
	private String name;

	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;

	// Free-form type string; isHANAServerType resolves it through DBMServerType.get, so its
	// spelling has to match what that lookup accepts.
	@Column(length = 100)
	@Basic(optional = false)
	@DataServiceColumn(name = "ServerType")
	private String serverType;

	// Mandatory flag. newDBServerInstance sets it to true exactly when no usable user name is
	// given, in which case user name and password are set empty.
	@Basic(optional = false)
	@DataServiceColumn(name = "IsTrustedConnection")
	private Boolean isTrustedConnection;

	// Lazy link to the owning machine through column LogicalMachine_Id. Reads and writes go
	// through _persistence_logicalMachine_vh, so the plain field may lag behind the holder until
	// an accessor syncs it.
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "LogicalMachine_Id", nullable = true)
	@DataServiceColumn(name = "Machine")
	private LogicalMachine logicalMachine;

	// Inverse side of the relation owned by CommonDB.dbSvrInstance, so the foreign key is written
	// from the CommonDB side. Only persist operations cascade; removes and merges do not.
	@OneToMany(mappedBy = "dbSvrInstance", cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
	@DataServiceColumn(name = "CommonDatabases")
	private List<CommonDB> commonDBs;

	// Starts as "Online" for every new instance, and newDBServerInstance sets the same value again
	// explicitly.
	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status = "Online";

	// Starts as "Running" for every new instance; nothing in this class changes it except
	// setLifeCycleStatus.
	@Column(length = 100)
	@DataServiceColumn(name = "LifeCycleStatus")
	private String lifeCycleStatus = "Running";

	@Column(length = 250)
	@DataServiceColumn(name = "Username")
	private String userName;

	// Holds the encrypted form. The annotation names the same handler and algorithm that
	// getPassword and setPassword request from getCryptoAdapter.
	@Column(length = Integer.MAX_VALUE)
	@DataServiceColumn(name = "Password")
	@CryptoDataAdapter(adapter = CipherHandler.class, algorithm = AlgorithmEnum.ALG_3DES_DEFAULT)
	private String password;

	@Column(length = Integer.MAX_VALUE)
	@DataServiceColumn(name = "InstallationPath")
	private String installationPath;

	@Column(length = Integer.MAX_VALUE)
	@DataServiceColumn(name = "LogFilePath")
	private String logFilePath;
	
	@Column(length = Integer.MAX_VALUE)
	@DataServiceColumn(name = "BackupFilePath")
	private String backupFilePath;

	@Column(length = 100)
	@DataServiceColumn(name = "ServerVersion")
	private String serverVersion;

	// Second credential pair, read and stored just like userName/password; the password half is
	// encrypted in the same way.
	@Column(length = 250)
	@DataServiceColumn(name = "ROUsername")
	private String rousername;

	@Column(length = Integer.MAX_VALUE)
	@DataServiceColumn(name = "ROPassword")
	@CryptoDataAdapter(adapter = CipherHandler.class, algorithm = AlgorithmEnum.ALG_3DES_DEFAULT)
	private String ropassword;

	// One-character column, kept as a raw string; no accessor in this class interprets it.
	@Column(length = 1)
	@DataServiceColumn(name = "B1ShrLogsEnabled")
	private String b1ShrLogsEnabled;

	@Column(length = 2000)
	@DataServiceColumn(name = "B1ShrPath")
	private String b1ShrPath;

	@Column(length = 250)
	@DataServiceColumn(name = "B1ShrUser")
	private String b1ShrUser;

	// Third encrypted credential, handled by getB1ShrPwd/setB1ShrPwd with the same adapter and
	// algorithm as password.
	@Column(length = Integer.MAX_VALUE)
	@DataServiceColumn(name = "B1ShrPwd")
	@CryptoDataAdapter(adapter = CipherHandler.class, algorithm = AlgorithmEnum.ALG_3DES_DEFAULT)
	private String b1ShrPwd;
	
	// Stored as text, not as a boolean column. enableTLS writes "true" or "false", while
	// isTLSEnabled also accepts yes, y and on in any case.
	@Column(length = 250)
	@DataServiceColumn(name = "TlsEnabled")
	private String tlsEnabled;

	@Column(length = Integer.MAX_VALUE)
	@DataServiceColumn(name = "TlsKey")
	private String tlsKey;

	// Runtime-only flags excluded from persistence by @Transient. Both start false and are only
	// read and written through their plain accessors, without change tracking.
	@Transient
	private boolean refreshKeyStore = false;
	@Transient
	private boolean deleteKeyStoreOnExit = false;
	
	// Fields written through the Monitorable accessors. They are mapped columns but carry no
	// DataServiceColumn annotation, unlike the fields above.
	@Column(length = 100)
	private String monitoringStatus;

	@Temporal(TemporalType.TIMESTAMP)
	private Date monitoringTime;

	@Column(length = 2048)
	private String monitoringMessage;

	// No-argument constructor required by JPA and used by _persistence_new; it leaves every field
	// at its declared default.
	public DBServerInstance() {
	}

	// Builds an unsaved instance for a machine, or returns null when lm is null. A null or blank
	// username selects a trusted connection with empty credentials. Otherwise the name is trimmed
	// and the password goes through setPassword, so it is stored encrypted. Example: username "
	// sa " is stored as "sa" with isTrustedConnection false.
	public static DBServerInstance newDBServerInstance(LogicalMachine lm, String serverName, String serverType,
			String username, String password) {

		if (lm == null)
			return null;

		DBServerInstance dbServer = new DBServerInstance();

		// The id is assigned here rather than by the database, so it is known before the first
		// persist.
		dbServer.setId(IdGenerator.getIdGenerator().getNextId(DBServerInstance.class));

		dbServer.setLogicalMachine(lm);
		dbServer.setName(serverName);
		dbServer.setServerType(serverType);
		// The username != null clause is always true at that point; the branch is taken for null
		// or for a string that trims to empty.
		if (username == null || (username != null && username.trim().isEmpty())) {
			dbServer.setIsTrustedConnection(true);
			dbServer.setUserName("");
			// Even the empty password passes through setPassword and is therefore run through the
			// encrypting adapter.
			dbServer.setPassword("");
		} else {
			dbServer.setIsTrustedConnection(false);
			// Only the user name is trimmed; the password is stored exactly as passed.
			username = username.trim();
			dbServer.setUserName(username);
			dbServer.setPassword(password);
		}
		dbServer.setStatus("Online");

		return dbServer;
	}

	@Override
	public Integer getId() {
		return _persistence_get_id();
	}

	@Override
	public void setId(Integer id) {
		this._persistence_set_id(id);
	}

	@Override
	public String getName() {
		return _persistence_get_name();
	}

	public void setName(String name) {
		this._persistence_set_name(name);
	}

	public String getDescription() {
		return _persistence_get_description();
	}

	public void setDescription(String description) {
		this._persistence_set_description(description);
	}

	public String getServerType() {
		return _persistence_get_serverType();
	}

	public void setServerType(String serverType) {
		this._persistence_set_serverType(serverType);
	}

	public Boolean getIsTrustedConnection() {
		return _persistence_get_isTrustedConnection();
	}

	public void setIsTrustedConnection(Boolean isTrustedConnection) {
		this._persistence_set_isTrustedConnection(isTrustedConnection);
	}

	@Override
	public LogicalMachine getLogicalMachine() {
		return _persistence_get_logicalMachine();
	}

	public void setLogicalMachine(LogicalMachine logicalMachine) {
		this._persistence_set_logicalMachine(logicalMachine);
	}

	public List<CommonDB> getCommonDBs() {
		// Returns a fresh ArrayList on every call, empty when the mapped list is null. Changes to
		// the result therefore never reach the persisted relation; use setCommonDBs to replace it.
		List<CommonDB> dbs = _persistence_get_commonDBs();
		return dbs == null ? new ArrayList<>() : new ArrayList<>(dbs);
	}

	public void setCommonDBs(List<CommonDB> commonDBs) {
		this._persistence_set_commonDBs(commonDBs);
	}

	@Override
	public String getStatus() {
		return _persistence_get_status();
	}

	public void setStatus(String status) {
		this._persistence_set_status(status);
	}

	@Override
	public String getLifeCycleStatus() {
		return _persistence_get_lifeCycleStatus();
	}

	public void setLifeCycleStatus(String lifeCycleStatus) {
		this._persistence_set_lifeCycleStatus(lifeCycleStatus);
	}

	public String getUserName() {
		return _persistence_get_userName();
	}

	public void setUserName(String userName) {
		this._persistence_set_userName(userName);
	}

	public String getInstallationPath() {
		return _persistence_get_installationPath();
	}

	public void setInstallationPath(String installationPath) {
		this._persistence_set_installationPath(installationPath);
	}

	public String getLogFilePath() {
		return _persistence_get_logFilePath();
	}

	public void setLogFilePath(String logFilePath) {
		this._persistence_set_logFilePath(logFilePath);
	}

	public String getBackupFilePath() {
		return _persistence_get_backupFilePath();
	}

	public void setBackupFilePath(String backupFilePath) {
		this._persistence_set_backupFilePath(backupFilePath);
	}

	public String getServerVersion() {
		return _persistence_get_serverVersion();
	}

	public void setServerVersion(String serverVersion) {
		this._persistence_set_serverVersion(serverVersion);
	}

	public String getRousername() {
		return _persistence_get_rousername();
	}

	public void setRousername(String rousername) {
		this._persistence_set_rousername(rousername);
	}

	public String getB1ShrUser() {
		return _persistence_get_b1ShrUser();
	}

	public void setB1ShrUser(String userName) {
		this._persistence_set_b1ShrUser(userName);
	}

	public String getB1ShrLogsEnabled() {
		return _persistence_get_b1ShrLogsEnabled();
	}

	public void setB1ShrLogsEnabled(String enable) {
		this._persistence_set_b1ShrLogsEnabled(enable);
	}

	public String getB1ShrPath() {
		return _persistence_get_b1ShrPath();
	}

	public void setB1ShrPath(String path) {
		this._persistence_set_b1ShrPath(path);
	}

	// Reads the stored text and accepts "yes", "y", "on" or "true" after lower-casing; null or any
	// other value gives false. Example: "ON" becomes "on" and returns true, while "1" returns
	// false.
	public boolean isTLSEnabled() {
		if (_persistence_get_tlsEnabled() == null) {
			return false;
		}
		return Arrays.asList("yes", "y", "on", "true").contains(_persistence_get_tlsEnabled().toLowerCase());
	}

	public void enableTLS(boolean tlsFlag) {
		// Boolean.toString writes "true" or "false", both of which isTLSEnabled reads back
		// correctly.
		_persistence_set_tlsEnabled(Boolean.toString(tlsFlag));
	}

	public String getTlsEnabled() {
		return _persistence_get_tlsEnabled();
	}

	public void setTlsEnabled(String tlsEnabled) {
		this._persistence_set_tlsEnabled(tlsEnabled);
	}

	public String getTlsKey() {
		return _persistence_get_tlsKey();
	}

	public void setTlsKey(String tlsKey) {
		this._persistence_set_tlsKey(tlsKey);
	}

	// Returns the transient flag as set by setRefreshKeyStore; a freshly loaded entity always
	// reports false.
	public boolean refreshKeyStore() {
		return refreshKeyStore;
	}

	public void setRefreshKeyStore(boolean flag) {
		this.refreshKeyStore = flag;

	}

	/*
	 * ********************************************************************************
	 * Ssl Key storage management methods start here
	 * ********************************************************************************
	 */
	public void setDeleteKeyStoreOnExit(boolean deleteKeyStoreOnExit) {
		// Transient, so the choice lasts only for this in-memory object and is not saved with the
		// entity.
		this.deleteKeyStoreOnExit = deleteKeyStoreOnExit;
	}

	public boolean getDeleteKeyStoreOnExit() {
		return deleteKeyStoreOnExit;
	}

	/*
	 * ********************************************************************************
	 * Ssl Key storage management methods end here
	 * ********************************************************************************
	 */

	@Override
	public int hashCode() {
		// Combines the same twenty attributes that equals compares. commonDBs, rousername,
		// ropassword, tlsEnabled, tlsKey and monitoringMessage are left out of both, so instances
		// differing only there are equal and hash alike. The password values are the stored
		// (encrypted) forms. Each read goes through a fetch-checked accessor, and logicalMachine
		// goes through its value holder.
		return Objects.hash(_persistence_get_backupFilePath(), _persistence_get_description(), _persistence_get_id(),
				_persistence_get_installationPath(), _persistence_get_isTrustedConnection(),
				_persistence_get_lifeCycleStatus(),
				_persistence_get_logFilePath(), _persistence_get_logicalMachine(),
				_persistence_get_monitoringStatus(), _persistence_get_monitoringTime(), _persistence_get_name(),
				_persistence_get_password(), _persistence_get_serverType(), _persistence_get_serverVersion(),
				_persistence_get_status(), _persistence_get_userName(), _persistence_get_b1ShrLogsEnabled(),
				_persistence_get_b1ShrPath(), _persistence_get_b1ShrUser(), _persistence_get_b1ShrPwd());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so a subclass instance never equals a
		// DBServerInstance even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		DBServerInstance other = (DBServerInstance) obj;
		// Compares attribute by attribute through the persistence getters, with Objects.equals
		// handling nulls. For logicalMachine it relies on LogicalMachine.equals.
		return Objects.equals(_persistence_get_backupFilePath(), other._persistence_get_backupFilePath())
				&& Objects.equals(_persistence_get_description(), other._persistence_get_description())
				&& Objects.equals(_persistence_get_id(), other._persistence_get_id())
				&& Objects.equals(_persistence_get_installationPath(), other._persistence_get_installationPath())
				&& Objects.equals(_persistence_get_isTrustedConnection(),
						other._persistence_get_isTrustedConnection())
				&& Objects.equals(_persistence_get_lifeCycleStatus(), other._persistence_get_lifeCycleStatus())
				&& Objects.equals(_persistence_get_logFilePath(), other._persistence_get_logFilePath())
				&& Objects.equals(_persistence_get_logicalMachine(), other._persistence_get_logicalMachine())
				&& Objects.equals(_persistence_get_monitoringStatus(),
						other._persistence_get_monitoringStatus())
				&& Objects.equals(_persistence_get_monitoringTime(), other._persistence_get_monitoringTime())
				&& Objects.equals(_persistence_get_name(), other._persistence_get_name())
				&& Objects.equals(_persistence_get_password(), other._persistence_get_password())
				&& Objects.equals(_persistence_get_serverType(), other._persistence_get_serverType())
				&& Objects.equals(_persistence_get_serverVersion(), other._persistence_get_serverVersion())
				&& Objects.equals(_persistence_get_status(), other._persistence_get_status())
				&& Objects.equals(_persistence_get_userName(), other._persistence_get_userName())
				&& Objects.equals(_persistence_get_b1ShrLogsEnabled(),
						other._persistence_get_b1ShrLogsEnabled())
				&& Objects.equals(_persistence_get_b1ShrPath(), other._persistence_get_b1ShrPath())
				&& Objects.equals(_persistence_get_b1ShrUser(), other._persistence_get_b1ShrUser())
				&& Objects.equals(_persistence_get_b1ShrPwd(), other._persistence_get_b1ShrPwd());
	}

	@Override
	public String toString() {
		// Built from the raw persistence getters, so the password fields appear in their stored
		// form, not decrypted. commonDBs is printed through the list's own toString.
		return "DBServerInstance [id=" + _persistence_get_id() + ", name=" + _persistence_get_name()
				+ ", description=" + _persistence_get_description() + ", serverType="
				+ _persistence_get_serverType() + ", isTrustedConnection=" + _persistence_get_isTrustedConnection()
				+ ", logicalMachine=" + _persistence_get_logicalMachine()
				+ ", commonDBs=" + _persistence_get_commonDBs() + ", status=" + _persistence_get_status()
				+ ", lifeCycleStatus=" + _persistence_get_lifeCycleStatus()
				+ ", userName=" + _persistence_get_userName() + ", password=" + _persistence_get_password()
				+ ", installationPath=" + _persistence_get_installationPath()
				+ ", logFilePath=" + _persistence_get_logFilePath() + ", backupFilePath="
				+ _persistence_get_backupFilePath() + ", serverVersion=" + _persistence_get_serverVersion()
				+ ", rousername=" + _persistence_get_rousername() + ", ropassword=" + _persistence_get_ropassword()
				+ ", monitoringStatus=" + _persistence_get_monitoringStatus()
				+ ", monitoringTime=" + _persistence_get_monitoringTime() + ", monitoringStatus="
				+ _persistence_get_monitoringStatus() + ", b1shrLogsEnabled=" + _persistence_get_b1ShrLogsEnabled()
				+ ", b1ShrPath=" + _persistence_get_b1ShrPath() + ", b1ShrUser=" + _persistence_get_b1ShrUser()
				+ ", b1ShrPwd=" + _persistence_get_b1ShrPwd() + "]";
	}

	public boolean isHANAServerType() {
		// Maps the stored serverType to a DBMServerType constant; any result other than HANA,
		// including null, yields false.
		DBMServerType type = DBMServerType.get(getServerType());
		return DBMServerType.HANA.equals(type);
	}

	@Override
	public String getMonitoringStatus() {
		return _persistence_get_monitoringStatus();
	}

	@Override
	public void setMonitoringStatus(String monitoringStatus) {
		this._persistence_set_monitoringStatus(monitoringStatus);
	}

	@Override
	public Date getMonitoringTime() {
		return _persistence_get_monitoringTime();
	}

	@Override
	public void setMonitoringTime(Date monitoringTime) {
		this._persistence_set_monitoringTime(monitoringTime);
	}

	@Override
	public String getMonitoringMessage() {
		return _persistence_get_monitoringMessage();
	}

	@Override
	public void setMonitoringMessage(String monitoringMessage) {
		this._persistence_set_monitoringMessage(monitoringMessage);
	}

	@Override
	public String getVersion() {
		// Always returns null; this entity keeps no version value of its own.
		return null;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		// Fetches the adapter matching the field's annotation and decrypts the stored value. If
		// decryption throws for any reason, the stored string is returned unchanged instead of an
		// error.
		CipherAdapter cryptoAdapter = getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		try {
			return (String) cryptoAdapter.decrypt(_getPassword$impl());
		} catch (Exception e) {
			return _getPassword$impl();
		}
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		// Encrypts before storing, so the field and the database only ever receive the adapter's
		// output. An encryption failure is wrapped in a RuntimeException and leaves the stored
		// value untouched.
		CipherAdapter cryptoAdapter = getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		try {
			_setPassword$impl((String) cryptoAdapter.encrypt(password));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param password the stored password to set
	 */
	public void _setPassword$impl(String password) {
		// Stores the given string as the persisted value without encrypting it; the caller must
		// supply an already encrypted form.
		_persistence_set_password(password);
	}

	// Returns the stored, still encrypted value; getPassword reads through this before decrypting.
	public String _getPassword$impl() {
		return _persistence_get_password();
	}

	/**
	 * @return the password
	 */
	public String getRopassword() {
		// Same decrypt-or-return-stored pattern as getPassword, applied to ropassword.
		CipherAdapter cryptoAdapter = getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		try {
			return (String) cryptoAdapter.decrypt(_getRopassword$impl());
		} catch (Exception e) {
			return _getRopassword$impl();
		}
	}

	/**
	 * @param ropassword the password to set
	 */
	public void setRopassword(String ropassword) {
		// Same encrypt-then-store pattern as setPassword; a failure throws RuntimeException and
		// the old value stays.
		CipherAdapter cryptoAdapter = getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		try {
			_setRopassword$impl((String) cryptoAdapter.encrypt(ropassword));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param ropassword the stored password to set
	 */
	public void _setRopassword$impl(String ropassword) {
		// Bypasses the adapter, so the value must already be in stored form.
		_persistence_set_ropassword(ropassword);
	}

	public String _getRopassword$impl() {
		return _persistence_get_ropassword();
	}

	/**
	 * @return the password
	 */
	public String getB1ShrPwd() {
		// Same decrypt-or-return-stored pattern as getPassword, applied to b1ShrPwd.
		CipherAdapter cryptoAdapter = getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		try {
			return (String) cryptoAdapter.decrypt(_getB1ShrPwd$impl());
		} catch (Exception e) {
			return _getB1ShrPwd$impl();
		}
	}

	/**
	 * @param b1ShrPwd the password to set
	 */
	public void setB1ShrPwd(String b1ShrPwd) {
		// Same encrypt-then-store pattern as setPassword, applied to b1ShrPwd.
		CipherAdapter cryptoAdapter = getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		try {
			_setB1ShrPwd$impl((String) cryptoAdapter.encrypt(b1ShrPwd));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param b1ShrPwd the stored password to set
	 */
	public void _setB1ShrPwd$impl(String b1ShrPwd) {
		// Bypasses the adapter, so the value must already be in stored form.
		_persistence_set_b1ShrPwd(b1ShrPwd);
	}

	public String _getB1ShrPwd$impl() {
		return _persistence_get_b1ShrPwd();
	}

	// EclipseLink generated code. Do not modify below

	public String _persistence_get_b1ShrUser() {
		// Every persistence getter first confirms the attribute is in the fetch group; only then
		// is the field value returned.
		_persistence_checkFetched("b1ShrUser");
		return b1ShrUser;
	}

	public void _persistence_set_b1ShrUser(String b1ShrUser) {
		// Every persistence setter follows the same order: check the fetch group, report the old
		// and new values to the listener, then assign. Assigning first would make the event carry
		// the new value as the old one.
		_persistence_checkFetchedForSet("b1ShrUser");
		_persistence_propertyChange("b1ShrUser", this.b1ShrUser, b1ShrUser);
		this.b1ShrUser = b1ShrUser;
	}

	public String _persistence_get_serverVersion() {
		_persistence_checkFetched("serverVersion");
		return serverVersion;
	}

	public void _persistence_set_serverVersion(String serverVersion) {
		_persistence_checkFetchedForSet("serverVersion");
		_persistence_propertyChange("serverVersion", this.serverVersion, serverVersion);
		this.serverVersion = serverVersion;
	}

	public String _persistence_get_description() {
		_persistence_checkFetched("description");
		return description;
	}

	public void _persistence_set_description(String description) {
		_persistence_checkFetchedForSet("description");
		_persistence_propertyChange("description", this.description, description);
		this.description = description;
	}

	public String _persistence_get_monitoringMessage() {
		_persistence_checkFetched("monitoringMessage");
		return monitoringMessage;
	}

	public void _persistence_set_monitoringMessage(String monitoringMessage) {
		_persistence_checkFetchedForSet("monitoringMessage");
		_persistence_propertyChange("monitoringMessage", this.monitoringMessage, monitoringMessage);
		this.monitoringMessage = monitoringMessage;
	}

	public Boolean _persistence_get_isTrustedConnection() {
		_persistence_checkFetched("isTrustedConnection");
		return isTrustedConnection;
	}

	public void _persistence_set_isTrustedConnection(Boolean isTrustedConnection) {
		_persistence_checkFetchedForSet("isTrustedConnection");
		_persistence_propertyChange("isTrustedConnection", this.isTrustedConnection, isTrustedConnection);
		this.isTrustedConnection = isTrustedConnection;
	}

	public String _persistence_get_b1ShrLogsEnabled() {
		_persistence_checkFetched("b1ShrLogsEnabled");
		return b1ShrLogsEnabled;
	}

	public void _persistence_set_b1ShrLogsEnabled(String b1shrLogsEnabled) {
		_persistence_checkFetchedForSet("b1ShrLogsEnabled");
		_persistence_propertyChange("b1ShrLogsEnabled", this.b1ShrLogsEnabled, b1shrLogsEnabled);
		this.b1ShrLogsEnabled = b1shrLogsEnabled;
	}
	
	public String _persistence_get_password() {
		_persistence_checkFetched("password");
		return password;
	}

	public void _persistence_set_password(String password) {
		_persistence_checkFetchedForSet("password");
		_persistence_propertyChange("password", this.password, password);
		this.password = password;
	}

	public String _persistence_get_tlsEnabled() {
		_persistence_checkFetched("tlsEnabled");
		return tlsEnabled;
	}

	public void _persistence_set_tlsEnabled(String tlsEnabled) {
		_persistence_checkFetchedForSet("tlsEnabled");
		_persistence_propertyChange("tlsEnabled", this.tlsEnabled, tlsEnabled);
		this.tlsEnabled = tlsEnabled;
	}

	public String _persistence_get_monitoringStatus() {
		_persistence_checkFetched("monitoringStatus");
		return monitoringStatus;
	}

	public void _persistence_set_monitoringStatus(String monitoringStatus) {
		_persistence_checkFetchedForSet("monitoringStatus");
		_persistence_propertyChange("monitoringStatus", this.monitoringStatus, monitoringStatus);
		this.monitoringStatus = monitoringStatus;
	}

	public String _persistence_get_rousername() {
		_persistence_checkFetched("rousername");
		return rousername;
	}

	public void _persistence_set_rousername(String rousername) {
		_persistence_checkFetchedForSet("rousername");
		_persistence_propertyChange("rousername", this.rousername, rousername);
		this.rousername = rousername;
	}

	public String _persistence_get_installationPath() {
		_persistence_checkFetched("installationPath");
		return installationPath;
	}

	public void _persistence_set_installationPath(String installationPath) {
		_persistence_checkFetchedForSet("installationPath");
		_persistence_propertyChange("installationPath", this.installationPath, installationPath);
		this.installationPath = installationPath;
	}

	// Raw List, matching what the persistence layer passes in; getCommonDBs adds the typed
	// defensive copy on top of this.
	public List _persistence_get_commonDBs() {
		_persistence_checkFetched("commonDBs");
		return commonDBs;
	}

	public void _persistence_set_commonDBs(List commonDBs) {
		_persistence_checkFetchedForSet("commonDBs");
		_persistence_propertyChange("commonDBs", this.commonDBs, commonDBs);
		this.commonDBs = commonDBs;
	}

	public Integer _persistence_get_id() {
		_persistence_checkFetched("id");
		return id;
	}

	public void _persistence_set_id(Integer id) {
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	// Object-form key held for the persistence layer, separate from the mapped id field;
	// _persistence_post_clone clears it on copies.
	protected transient Object _persistence_primaryKey;

	protected transient CacheKey _persistence_cacheKey;

	// Returns the stored object key, not the mapped id field; the two are set independently.
	public Object _persistence_getId() {
		return this._persistence_primaryKey;
	}

	public void _persistence_setId(Object id) {
		this._persistence_primaryKey = id;
	}

	public CacheKey _persistence_getCacheKey() {
		return this._persistence_cacheKey;
	}

	public void _persistence_setCacheKey(CacheKey cacheKey) {
		_persistence_cacheKey = cacheKey;
	}

	// Wrapper around logicalMachine that allows lazy loading. It is excluded from JPA mapping and
	// XML binding, and it is created on first use by _persistence_initialize_logicalMachine_vh.
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_logicalMachine_vh;

	public Object _persistence_new(final PersistenceObject original) {
		// Ignores original and returns a blank instance through the default constructor.
		return new DBServerInstance();
	}

	protected void _persistence_initialize_logicalMachine_vh() {
		// Creates the holder only once, seeded with whatever the field currently holds, and marks
		// it newly created so the getter below synchronizes it.
		if (_persistence_logicalMachine_vh == null) {
			_persistence_logicalMachine_vh = new ValueHolder(logicalMachine);
			_persistence_logicalMachine_vh
					.setIsNewlyWeavedValueHolder(true);
		}
	}

	public WeavedAttributeValueHolderInterface _persistence_get_logicalMachine_vh() {
		// Guarantees a holder exists before it is returned. When the holder is coordinated with
		// the property or still newly created, the current machine is read and written back
		// through the setter if it is not the same object as the holder's value.
		_persistence_initialize_logicalMachine_vh();
		// keep the field and the value holder in sync
		if (_persistence_logicalMachine_vh.isCoordinatedWithProperty() || _persistence_logicalMachine_vh
				.isNewlyWeavedValueHolder()) {
			LogicalMachine machine = _persistence_get_logicalMachine();
			if (machine != _persistence_logicalMachine_vh.getValue()) {
				_persistence_set_logicalMachine(machine);
			}
		}
		return _persistence_logicalMachine_vh;
	}

	public void _persistence_set_logicalMachine_vh(WeavedAttributeValueHolderInterface value) {
		// set the value holder
		this._persistence_logicalMachine_vh = value;
		// take over the value of an instantiated value holder
		if (value.isInstantiated()) {
			// An already instantiated holder carries a real value, so it is copied into the field
			// through the setter, which also fires a change event.
			if (_persistence_get_logicalMachine() != _persistence_logicalMachine_vh.getValue()) {
				_persistence_set_logicalMachine((LogicalMachine) _persistence_logicalMachine_vh
						.getValue());
			}
		} else {
			// not instantiated yet: clear the field
			this.logicalMachine = null;
		}
	}

	// Reads through the holder on every call and overwrites the field with the holder's value, so
	// the holder, not the field, is the source of truth.
	public LogicalMachine _persistence_get_logicalMachine() {
		_persistence_checkFetched("logicalMachine");
		_persistence_initialize_logicalMachine_vh();
		logicalMachine = (LogicalMachine) _persistence_logicalMachine_vh.getValue();
		return logicalMachine;
	}

	public void _persistence_set_logicalMachine(LogicalMachine logicalMachine) {
		_persistence_checkFetchedForSet("logicalMachine");
		_persistence_initialize_logicalMachine_vh();
		// The field is refreshed from the holder first so the change event reports the holder's
		// value as the old value; afterwards field and holder both receive the new machine.
		this.logicalMachine = (LogicalMachine) _persistence_logicalMachine_vh.getValue();
		_persistence_propertyChange("logicalMachine", this.logicalMachine, logicalMachine);
		this.logicalMachine = logicalMachine;
		_persistence_logicalMachine_vh.setValue(logicalMachine);
	}

	public Date _persistence_get_monitoringTime() {
		_persistence_checkFetched("monitoringTime");
		return monitoringTime;
	}

	public void _persistence_set_monitoringTime(Date monitoringTime) {
		_persistence_checkFetchedForSet("monitoringTime");
		_persistence_propertyChange("monitoringTime", this.monitoringTime, monitoringTime);
		this.monitoringTime = monitoringTime;
	}

	public String _persistence_get_b1ShrPath() {
		_persistence_checkFetched("b1ShrPath");
		return b1ShrPath;
	}

	public void _persistence_set_b1ShrPath(String b1shrPath) {
		_persistence_checkFetchedForSet("b1ShrPath");
		_persistence_propertyChange("b1ShrPath", this.b1ShrPath, b1shrPath);
		this.b1ShrPath = b1shrPath;
	}

	public String _persistence_get_userName() {
		_persistence_checkFetched("userName");
		return userName;
	}

	public void _persistence_set_userName(String userName) {
		_persistence_checkFetchedForSet("userName");
		_persistence_propertyChange("userName", this.userName, userName);
		this.userName = userName;
	}

	public String _persistence_get_ropassword() {
		_persistence_checkFetched("ropassword");
		return ropassword;
	}

	public void _persistence_set_ropassword(String ropassword) {
		_persistence_checkFetchedForSet("ropassword");
		_persistence_propertyChange("ropassword", this.ropassword, ropassword);
		this.ropassword = ropassword;
	}

	public String _persistence_get_serverType() {
		_persistence_checkFetched("serverType");
		return serverType;
	}

	public void _persistence_set_serverType(String serverType) {
		_persistence_checkFetchedForSet("serverType");
		_persistence_propertyChange("serverType", this.serverType, serverType);
		this.serverType = serverType;
	}

	public String _persistence_get_name() {
		_persistence_checkFetched("name");
		return name;
	}

	public void _persistence_set_name(String name) {
		_persistence_checkFetchedForSet("name");
		_persistence_propertyChange("name", this.name, name);
		this.name = name;
	}

	public String _persistence_get_logFilePath() {
		_persistence_checkFetched("logFilePath");
		return logFilePath;
	}

	public void _persistence_set_logFilePath(String logFilePath) {
		_persistence_checkFetchedForSet("logFilePath");
		_persistence_propertyChange("logFilePath", this.logFilePath, logFilePath);
		this.logFilePath = logFilePath;
	}

	public String _persistence_get_b1ShrPwd() {
		_persistence_checkFetched("b1ShrPwd");
		return b1ShrPwd;
	}

	public void _persistence_set_b1ShrPwd(String b1shrPwd) {
		_persistence_checkFetchedForSet("b1ShrPwd");
		_persistence_propertyChange("b1ShrPwd", this.b1ShrPwd, b1shrPwd);
		this.b1ShrPwd = b1shrPwd;
	}

	public String _persistence_get_backupFilePath() {
		_persistence_checkFetched("backupFilePath");
		return backupFilePath;
	}

	public void _persistence_set_backupFilePath(String backupFilePath) {
		_persistence_checkFetchedForSet("backupFilePath");
		_persistence_propertyChange("backupFilePath", this.backupFilePath, backupFilePath);
		this.backupFilePath = backupFilePath;
	}

	public String _persistence_get_tlsKey() {
		_persistence_checkFetched("tlsKey");
		return tlsKey;
	}

	public void _persistence_set_tlsKey(String tlsKey) {
		_persistence_checkFetchedForSet("tlsKey");
		_persistence_propertyChange("tlsKey", this.tlsKey, tlsKey);
		this.tlsKey = tlsKey;
	}

	public String _persistence_get_lifeCycleStatus() {
		_persistence_checkFetched("lifeCycleStatus");
		return lifeCycleStatus;
	}

	public void _persistence_set_lifeCycleStatus(String lifeCycleStatus) {
		_persistence_checkFetchedForSet("lifeCycleStatus");
		_persistence_propertyChange("lifeCycleStatus", this.lifeCycleStatus, lifeCycleStatus);
		this.lifeCycleStatus = lifeCycleStatus;
	}

	public String _persistence_get_status() {
		_persistence_checkFetched("status");
		return status;
	}

	public void _persistence_set_status(String status) {
		_persistence_checkFetchedForSet("status");
		_persistence_propertyChange("status", this.status, status);
		this.status = status;
	}

	/**
	 * PERSISTENCE: Return the attribute value.
	 */
	@Override
	public Object _persistence_get(String attribute) {
		// Attribute names are compared with ==, so only the identical String instance matches,
		// such as the interned literal; any other name falls through to null. Values come straight
		// from the fields, with no fetch check and no decryption.
		if (attribute == "b1ShrUser") {
			return b1ShrUser;
		} else if (attribute == "serverVersion") {
			return serverVersion;
		} else if (attribute == "description") {
			return description;
		} else if (attribute == "monitoringMessage") {
			return monitoringMessage;
		} else if (attribute == "isTrustedConnection") {
			return isTrustedConnection;
		} else if (attribute == "b1ShrLogsEnabled") {
			return b1ShrLogsEnabled;
		} else if (attribute == "password") {
			return password;
		} else if (attribute == "tlsEnabled") {
			return tlsEnabled;
		} else if (attribute == "monitoringStatus") {
			return monitoringStatus;
		} else if (attribute == "rousername") {
			return rousername;
		} else if (attribute == "installationPath") {
			return installationPath;
		} else if (attribute == "commonDBs") {
			return commonDBs;
		} else if (attribute == "id") {
			return id;
		} else if (attribute == "logicalMachine") {
			return logicalMachine;
		} else if (attribute == "monitoringTime") {
			return monitoringTime;
		} else if (attribute == "b1ShrPath") {
			return b1ShrPath;
		} else if (attribute == "userName") {
			return userName;
		} else if (attribute == "ropassword") {
			return ropassword;
		} else if (attribute == "serverType") {
			return serverType;
		} else if (attribute == "name") {
			return name;
		} else if (attribute == "logFilePath") {
			return logFilePath;
		} else if (attribute == "b1ShrPwd") {
			return b1ShrPwd;
		} else if (attribute == "backupFilePath") {
			return backupFilePath;
		} else if (attribute == "tlsKey") {
			return tlsKey;
		} else if (attribute == "lifeCycleStatus") {
			return lifeCycleStatus;
		} else if (attribute == "status") {
			return status;
		}
		return null;
	}

	/**
	 * PERSISTENCE: Set the attribute value.
	 */
	@Override
	public void _persistence_set(String attribute, Object value) {
		// Writes fields directly by attribute name with the same reference match as
		// _persistence_get. It fires no change event, runs no fetch check and does no encryption,
		// and an unknown name is silently ignored. A value of the wrong type throws
		// ClassCastException.
		if (attribute == "b1ShrUser") {
			b1ShrUser = (String) value;
		} else if (attribute == "serverVersion") {
			serverVersion = (String) value;
		} else if (attribute == "description") {
			description = (String) value;
		} else if (attribute == "monitoringMessage") {
			monitoringMessage = (String) value;
		} else if (attribute == "isTrustedConnection") {
			isTrustedConnection = (Boolean) value;
		} else if (attribute == "b1ShrLogsEnabled") {
			b1ShrLogsEnabled = (String) value;
		} else if (attribute == "password") {
			password = (String) value;
		} else if (attribute == "tlsEnabled") {
			tlsEnabled = (String) value;
		} else if (attribute == "monitoringStatus") {
			monitoringStatus = (String) value;
		} else if (attribute == "rousername") {
			rousername = (String) value;
		} else if (attribute == "installationPath") {
			installationPath = (String) value;
		} else if (attribute == "commonDBs") {
			// Assigns the list without copying it, so the caller and the entity share the same
			// list afterwards.
			commonDBs = (List) value;
		} else if (attribute == "id") {
			id = (Integer) value;
		} else if (attribute == "logicalMachine") {
			// Sets only the plain field; the value holder is not updated here.
			logicalMachine = (LogicalMachine) value;
		} else if (attribute == "monitoringTime") {
			monitoringTime = (Date) value;
		} else if (attribute == "b1ShrPath") {
			b1ShrPath = (String) value;
		} else if (attribute == "userName") {
			userName = (String) value;
		} else if (attribute == "ropassword") {
			ropassword = (String) value;
		} else if (attribute == "serverType") {
			serverType = (String) value;
		} else if (attribute == "name") {
			name = (String) value;
		} else if (attribute == "logFilePath") {
			logFilePath = (String) value;
		} else if (attribute == "b1ShrPwd") {
			b1ShrPwd = (String) value;
		} else if (attribute == "backupFilePath") {
			backupFilePath = (String) value;
		} else if (attribute == "tlsKey") {
			tlsKey = (String) value;
		} else if (attribute == "lifeCycleStatus") {
			lifeCycleStatus = (String) value;
		} else if (attribute == "status") {
			status = (String) value;
		}
	}

	// Receiver of change events; while it is null, setters change fields without reporting
	// anything.
	protected transient PropertyChangeListener _persistence_listener;

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	public void _persistence_propertyChange(String attribute, Object oldValue, Object newValue) {
		// Uses reference inequality, so a setter called with the same object fires no event, while
		// an equal but distinct string still does.
		if (this._persistence_listener != null && oldValue != newValue) {
			this._persistence_listener
					.propertyChange(new PropertyChangeEvent(this, attribute, oldValue, newValue));
		}
	}

	@Override
	public Session _persistence_getSession() {
		return _persistence_session;
	}

	@Override
	public void _persistence_setSession(Session session) {
		_persistence_session = session;

	}

	@Override
	public FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}

	@Override
	public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
		_persistence_fetchGroup = fetchGroup;
	}

	@Override
	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}

	@Override
	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
		_persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}

	@Override
	public void _persistence_resetFetchGroup() {
	}

	// A null fetch group means the entity counts as fully fetched, so every check in
	// _persistence_isAttributeFetched passes.
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	protected transient boolean _persistence_shouldRefreshFetchGroup;

	public boolean _persistence_isAttributeFetched(String attribute) {
		// Example: with a fetch group holding only id and name, asking for status returns false,
		// and the accessors then hand the entity to EntityManagerImpl.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			// Called by every persistence getter before it returns the field, so this runs on each
			// read of an unfetched attribute.
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			// Separate entry point for writes, called by every persistence setter before the
			// change event is fired.
			EntityManagerImpl.processUnfetchedAttributeForSet(this,
					attribute);
		}
	}

	protected transient Session _persistence_session;

	protected transient List _persistence_relationshipInfo;

	@Override
	public List _persistence_getRelationships() {
		return _persistence_relationshipInfo;
	}

	@Override
	public void _persistence_setRelationships(List relationshipInfo) {
		_persistence_relationshipInfo = relationshipInfo;
	}

	protected transient Link _persistence_href;

	public Link _persistence_getHref() {
		return _persistence_href;
	}

	public void _persistence_setHref(Link href) {
		_persistence_href = href;
	}

	// Field-by-field copy through Object.clone, permitted because the class implements Cloneable.
	// @SneakyThrows rethrows CloneNotSupportedException without declaring it.
	@SneakyThrows
	public Object _persistence_shallow_clone() {
		return super.clone();
	}

	// Must run on the object returned by _persistence_shallow_clone. It gives the copy its own
	// value holder and clears the listener, fetch group, session and object key, so the copy stops
	// reporting to the original's tracking.
	public Object _persistence_post_clone() {
		// If we have lazy relationships, clone their value holders.
		// This will also ensure the in-memory lazy query results are de-referenced in the clone.
		WeavedAttributeValueHolderInterface valueHolder = this._persistence_logicalMachine_vh;
		if (valueHolder != null) {
			// Without this clone, original and copy would share one holder, and setting the
			// machine on either would change both.
			this._persistence_logicalMachine_vh = (WeavedAttributeValueHolderInterface) valueHolder.clone();
		}
		// Reset listener, fetch group, session and primary key.
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}
	// EclipseLink generated code. Do not modify above
}
