/*
 * A JPA entity for one row of the LicenseFiles table, carrying its own EclipseLink persistence
 * methods. Each public getter and setter hands off to a _persistence_get_ or _persistence_set_
 * accessor. Those accessors first check the fetch group, so an attribute that was not loaded is
 * handed to EntityManagerImpl. Setters then report old and new values to the property change
 * listener, when one is set, before writing the field. The lazy licenseServer relation is read and
 * written through a value holder that is kept in step with the plain field. The DataService
 * annotation exposes the entity with inserts, updates and deletes all turned off.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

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

//@formatter:off
@Entity
@Table(name = "LicenseFiles")
@DataService(entitySetName = "LicenseFiles", entityName = "LicenseFile", insertable = false, updatable = false, deletable = false)
public class LicenseFile extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {
//	@formatter:on
	
	private static final long serialVersionUID = 8986926347679421128L;

	/**
	 * allocationSize 1 makes each new row draw exactly one value from SEQ_LICENSEFILES_ID, with no
	 * block of ids reserved in memory.
	 */
	@Id
	@GeneratedValue(generator = "LicenseFiles")
	@SequenceGenerator(name = "LicenseFiles", sequenceName = "SEQ_LICENSEFILES_ID", allocationSize = 1)
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * The join column is not nullable, so a row cannot be persisted without a server. The field
	 * only mirrors the value holder, so read it through _persistence_get_licenseServer rather than
	 * directly.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "LicenseServer_Id", nullable = false)
	@DataServiceColumn(name = "LicenseServer")
	private LicenseServer licenseServer;

	@Column(length = 100)
	@DataServiceColumn(name = "InstallationNumber")
	private String installationNumber;

	@Column(length = 100)
	@DataServiceColumn(name = "FileName")
	private String fileName;

	@Column(length = 100)
	@DataServiceColumn(name = "SystemNumber")
	private String systemNumber;

	@Column(length = 100)
	@DataServiceColumn(name = "Localization")
	private String localization;

	@Column(length = 100)
	@DataServiceColumn(name = "Version")
	private String version;

	/**
	 * TIMESTAMP keeps the time of day as well as the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "ExpirationDate")
	private Date expirationDate;

	// State used by the EclipseLink weaving contract
	protected transient Object _persistence_primaryKey;

	protected transient CacheKey _persistence_cacheKey;

	/**
	 * Marked transient for both JPA and JAXB, so the holder is neither mapped to a column nor
	 * written to XML.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_licenseServer_vh;

	/**
	 * Stays null until the session installs a listener; while it is null,
	 * _persistence_propertyChange does nothing.
	 */
	protected transient PropertyChangeListener _persistence_listener;

	/**
	 * A null fetch group means every attribute counts as fetched.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	protected transient boolean _persistence_shouldRefreshFetchGroup;

	protected transient Session _persistence_session;

	protected transient List _persistence_relationshipInfo;

	protected transient Link _persistence_href;

	/**
	 * Going through the accessor keeps the fetch-group check, so reading a partly loaded entity
	 * can trigger loading.
	 */
	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public LicenseServer getLicenseServer() {
		return _persistence_get_licenseServer();
	}

	public void setLicenseServer(LicenseServer licenseServer) {
		_persistence_set_licenseServer(licenseServer);
	}

	public String getInstallationNumber() {
		return _persistence_get_installationNumber();
	}

	public void setInstallationNumber(String installationNumber) {
		_persistence_set_installationNumber(installationNumber);
	}

	public String getFileName() {
		return _persistence_get_fileName();
	}

	public void setFileName(String fileName) {
		_persistence_set_fileName(fileName);
	}

	public String getSystemNumber() {
		return _persistence_get_systemNumber();
	}

	public void setSystemNumber(String systemNumber) {
		_persistence_set_systemNumber(systemNumber);
	}

	public String getLocalization() {
		return _persistence_get_localization();
	}

	public void setLocalization(String localization) {
		_persistence_set_localization(localization);
	}

	public String getVersion() {
		return _persistence_get_version();
	}

	public void setVersion(String version) {
		_persistence_set_version(version);
	}

	public Date getExpirationDate() {
		return _persistence_get_expirationDate();
	}

	public void setExpirationDate(Date expirationDate) {
		_persistence_set_expirationDate(expirationDate);
	}

	/**
	 * Six fields are combined with the multiplier 31; licenseServer and expirationDate are left
	 * out, so the lazy relation is never loaded here. With all six null the result goes 1, 31,
	 * 961, 29791, 923521, 28629151, 887503681. The id is one of the six, so the hash changes once
	 * the sequence assigns an id.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_fileName() == null) ? 0 : _persistence_get_fileName().hashCode());
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_installationNumber() == null) ? 0 : _persistence_get_installationNumber().hashCode());
		result = prime * result + ((_persistence_get_localization() == null) ? 0 : _persistence_get_localization().hashCode());
		result = prime * result + ((_persistence_get_systemNumber() == null) ? 0 : _persistence_get_systemNumber().hashCode());
		result = prime * result + ((_persistence_get_version() == null) ? 0 : _persistence_get_version().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison, so an instance of a subclass is never equal to a LicenseFile.
		if (getClass() != obj.getClass()) {
			return false;
		}
		LicenseFile other = (LicenseFile) obj;
		// Each field is compared null-safely, so two nulls match; the same six fields as hashCode
		// are used, keeping the two methods consistent.
		if (_persistence_get_fileName() == null) {
			if (other._persistence_get_fileName() != null) {
				return false;
			}
		} else if (!_persistence_get_fileName().equals(other._persistence_get_fileName())) {
			return false;
		}
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null) {
				return false;
			}
		} else if (!_persistence_get_id().equals(other._persistence_get_id())) {
			return false;
		}
		if (_persistence_get_installationNumber() == null) {
			if (other._persistence_get_installationNumber() != null) {
				return false;
			}
		} else if (!_persistence_get_installationNumber().equals(other._persistence_get_installationNumber())) {
			return false;
		}
		if (_persistence_get_localization() == null) {
			if (other._persistence_get_localization() != null) {
				return false;
			}
		} else if (!_persistence_get_localization().equals(other._persistence_get_localization())) {
			return false;
		}
		if (_persistence_get_systemNumber() == null) {
			if (other._persistence_get_systemNumber() != null) {
				return false;
			}
		} else if (!_persistence_get_systemNumber().equals(other._persistence_get_systemNumber())) {
			return false;
		}
		if (_persistence_get_version() == null) {
			if (other._persistence_get_version() != null) {
				return false;
			}
		} else if (!_persistence_get_version().equals(other._persistence_get_version())) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// licenseServer and expirationDate are omitted, so printing never touches the lazy
		// relation.
		return "LicenseFile [id=" + _persistence_get_id() + ", installationNumber=" + _persistence_get_installationNumber() + ", fileName=" + _persistence_get_fileName() + ", systemNumber=" + _persistence_get_systemNumber()
				+ ", localization=" + _persistence_get_localization() + ", version=" + _persistence_get_version() + "]";
	}

	/**
	 * The value holder is cloned so the copy and the original do not share lazy state. Listener,
	 * fetch group, session and primary key are cleared so the copy is not tied to the source's
	 * session. Cache key, href, relationship list and refresh flag keep whatever the shallow clone
	 * carried over.
	 */
	public Object _persistence_post_clone() {
		if (_persistence_licenseServer_vh != null) {
			_persistence_licenseServer_vh = (WeavedAttributeValueHolderInterface) _persistence_licenseServer_vh.clone();
		}
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Any Throwable from super.clone, such as CloneNotSupportedException, is passed through
	 * rethrow so it propagates unchanged without a throws clause.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * This cached primary key is kept apart from the id field; _persistence_post_clone resets it
	 * to null on copies.
	 */
	public Object _persistence_getId() {
		return _persistence_primaryKey;
	}

	public void _persistence_setId(Object primaryKey) {
		_persistence_primaryKey = primaryKey;
	}

	public CacheKey _persistence_getCacheKey() {
		return _persistence_cacheKey;
	}

	public void _persistence_setCacheKey(CacheKey key) {
		_persistence_cacheKey = key;
	}

	/**
	 * The argument is ignored; the result is always a new, empty LicenseFile.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new LicenseFile();
	}

	// Attribute names are interned, so identity comparison is used
	public Object _persistence_get(String attributeName) {
		// The lookup compares by reference, so a name built at runtime, such as new String("id"),
		// matches nothing and gets null. Fields are read directly, with no fetch check, and
		// licenseServer may still be null while its holder is unloaded.
		if (attributeName == "localization") {
			return localization;
		}
		if (attributeName == "fileName") {
			return fileName;
		}
		if (attributeName == "installationNumber") {
			return installationNumber;
		}
		if (attributeName == "systemNumber") {
			return systemNumber;
		}
		if (attributeName == "id") {
			return id;
		}
		if (attributeName == "version") {
			return version;
		}
		if (attributeName == "licenseServer") {
			return licenseServer;
		}
		if (attributeName == "expirationDate") {
			return expirationDate;
		}
		return null;
	}

	/**
	 * Unknown names are silently ignored, and a value of the wrong type throws ClassCastException.
	 * No fetch check is made and no change event is fired.
	 */
	public void _persistence_set(String attributeName, Object value) {
		if (attributeName == "localization") {
			localization = (String) value;
			return;
		}
		if (attributeName == "fileName") {
			fileName = (String) value;
			return;
		}
		if (attributeName == "installationNumber") {
			installationNumber = (String) value;
			return;
		}
		if (attributeName == "systemNumber") {
			systemNumber = (String) value;
			return;
		}
		if (attributeName == "id") {
			id = (Integer) value;
			return;
		}
		if (attributeName == "version") {
			version = (String) value;
			return;
		}
		if (attributeName == "licenseServer") {
			licenseServer = (LicenseServer) value;
			return;
		}
		if (attributeName == "expirationDate") {
			expirationDate = (Date) value;
			return;
		}
	}

	/**
	 * Checks the fetch group before returning the field; the other simple getters follow the same
	 * pattern.
	 */
	public String _persistence_get_localization() {
		_persistence_checkFetched("localization");
		return localization;
	}

	/**
	 * The order matters: check the fetch state, notify with the still-unchanged old value, then
	 * assign. Assigning first would report the new value as the old one.
	 */
	public void _persistence_set_localization(String localization) {
		_persistence_checkFetchedForSet("localization");
		_persistence_propertyChange("localization", this.localization, localization);
		this.localization = localization;
	}

	public String _persistence_get_fileName() {
		_persistence_checkFetched("fileName");
		return fileName;
	}

	public void _persistence_set_fileName(String fileName) {
		_persistence_checkFetchedForSet("fileName");
		_persistence_propertyChange("fileName", this.fileName, fileName);
		this.fileName = fileName;
	}

	public String _persistence_get_installationNumber() {
		_persistence_checkFetched("installationNumber");
		return installationNumber;
	}

	public void _persistence_set_installationNumber(String installationNumber) {
		_persistence_checkFetchedForSet("installationNumber");
		_persistence_propertyChange("installationNumber", this.installationNumber, installationNumber);
		this.installationNumber = installationNumber;
	}

	public String _persistence_get_systemNumber() {
		_persistence_checkFetched("systemNumber");
		return systemNumber;
	}

	public void _persistence_set_systemNumber(String systemNumber) {
		_persistence_checkFetchedForSet("systemNumber");
		_persistence_propertyChange("systemNumber", this.systemNumber, systemNumber);
		this.systemNumber = systemNumber;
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

	public String _persistence_get_version() {
		_persistence_checkFetched("version");
		return version;
	}

	public void _persistence_set_version(String version) {
		_persistence_checkFetchedForSet("version");
		_persistence_propertyChange("version", this.version, version);
		this.version = version;
	}

	/**
	 * Creates the holder on first use, wrapping the current field value. The newly-weaved flag
	 * makes the next _persistence_get_licenseServer_vh synchronise field and holder.
	 */
	protected void _persistence_initialize_licenseServer_vh() {
		if (_persistence_licenseServer_vh == null) {
			_persistence_licenseServer_vh = new ValueHolder(licenseServer);
			_persistence_licenseServer_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * If the holder is coordinated with the property or newly created, the current server is read.
	 * When it differs by reference from the holder's value, it is pushed back through the setter,
	 * which updates both field and holder.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_licenseServer_vh() {
		_persistence_initialize_licenseServer_vh();
		if (_persistence_licenseServer_vh.isCoordinatedWithProperty()
				|| _persistence_licenseServer_vh.isNewlyWeavedValueHolder()) {
			LicenseServer server = _persistence_get_licenseServer();
			if (server != _persistence_licenseServer_vh.getValue()) {
				_persistence_set_licenseServer(server);
			}
		}
		return _persistence_licenseServer_vh;
	}

	/**
	 * The holder must not be null, because isInstantiated is called on it. An instantiated
	 * holder's value is copied into the field through the setter, which may fire a change event.
	 * Otherwise the field is nulled so it does not keep a value the holder no longer backs.
	 */
	public void _persistence_set_licenseServer_vh(WeavedAttributeValueHolderInterface valueHolder) {
		_persistence_licenseServer_vh = valueHolder;
		if (valueHolder.isInstantiated()) {
			LicenseServer server = _persistence_get_licenseServer();
			Object value = valueHolder.getValue();
			if (server != value) {
				_persistence_set_licenseServer((LicenseServer) value);
			}
		} else {
			licenseServer = null;
		}
	}

	/**
	 * The field is overwritten from the holder on every read, so the holder, not the field, is the
	 * source of truth.
	 */
	public LicenseServer _persistence_get_licenseServer() {
		_persistence_checkFetched("licenseServer");
		_persistence_initialize_licenseServer_vh();
		licenseServer = (LicenseServer) _persistence_licenseServer_vh.getValue();
		return licenseServer;
	}

	/**
	 * The field is first refreshed from the holder so the change event carries the holder's
	 * current value as the old value. Field and holder then both receive the new server.
	 */
	public void _persistence_set_licenseServer(LicenseServer licenseServer) {
		_persistence_checkFetchedForSet("licenseServer");
		_persistence_initialize_licenseServer_vh();
		this.licenseServer = (LicenseServer) _persistence_licenseServer_vh.getValue();
		_persistence_propertyChange("licenseServer", this.licenseServer, licenseServer);
		this.licenseServer = licenseServer;
		_persistence_licenseServer_vh.setValue(licenseServer);
	}

	public Date _persistence_get_expirationDate() {
		_persistence_checkFetched("expirationDate");
		return expirationDate;
	}

	public void _persistence_set_expirationDate(Date expirationDate) {
		_persistence_checkFetchedForSet("expirationDate");
		_persistence_propertyChange("expirationDate", this.expirationDate, expirationDate);
		this.expirationDate = expirationDate;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	/**
	 * Old and new values are compared by reference, not equals. Two distinct but equal strings
	 * still fire an event, while the same reference or two nulls do not.
	 */
	public void _persistence_propertyChange(String propertyName, Object oldValue, Object newValue) {
		if (_persistence_listener != null && oldValue != newValue) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
		}
	}

	public Session _persistence_getSession() {
		return _persistence_session;
	}

	public void _persistence_setSession(Session session) {
		_persistence_session = session;
	}

	public FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(FetchGroup group) {
		_persistence_fetchGroup = group;
	}

	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
		_persistence_shouldRefreshFetchGroup = shouldRefresh;
	}

	/**
	 * Empty body: resetting leaves the current fetch group as it is.
	 */
	public void _persistence_resetFetchGroup() {
	}

	public boolean _persistence_isAttributeFetched(String attributeName) {
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attributeName);
	}

	/**
	 * Unfetched attributes are handed to EntityManagerImpl for handling before the caller reads
	 * the field.
	 */
	public void _persistence_checkFetched(String attributeName) {
		if (!_persistence_isAttributeFetched(attributeName)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
		}
	}

	/**
	 * The setter counterpart of _persistence_checkFetched, using the set-specific handler.
	 */
	public void _persistence_checkFetchedForSet(String attributeName) {
		if (!_persistence_isAttributeFetched(attributeName)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attributeName);
		}
	}

	public List _persistence_getRelationships() {
		return _persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(List list) {
		_persistence_relationshipInfo = list;
	}

	public Link _persistence_getHref() {
		return _persistence_href;
	}

	public void _persistence_setHref(Link link) {
		_persistence_href = link;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so this throw compiles without a checked throws clause. The
		// method never returns; the RuntimeException return type only lets callers write throw
		// rethrow(e).
		throw (T) thrown;
	}

}
