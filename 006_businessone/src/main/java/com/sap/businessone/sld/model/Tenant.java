/*
 * Maps a row of the Tenants table to a JPA entity, exposes it through the annotated data service
 * as the Tenants entity set, and builds a group name from a tenant ID and company name through
 * static helpers. Each public getter and setter calls a matching _persistence_get_ or
 * _persistence_set_ method. That method first checks the EclipseLink fetch group, then, for the
 * six relations, reads or writes a lazy value holder. Setters also report the old and new value to
 * any registered property-change listener. The other _persistence_ methods are hooks EclipseLink
 * calls to read and write attributes by name, clone instances, and hold session, cache key and
 * fetch group state. equals, hashCode and toString read through the same accessors, so they can
 * load lazy relations.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.uiadapter.binding.TenantParam;
import com.sap.businessone.sld.utils.TextUtils;

import java.security.InvalidParameterException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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

/**
 * insertable = false on the data service annotation marks the Tenants entity set as one that does
 * not take inserts through that service.
 */
@Entity
@Table(name = "Tenants")
@DataService(entitySetName = "Tenants", entityName = "Tenant", insertable = false)
public class Tenant extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	/**
	 * One object per loaded class, shared by every Tenant instance, that code can synchronize on;
	 * nothing in this class locks it.
	 */
	public static final Object LOCK = new Object();
	private static final long serialVersionUID = 1991487392845688679L;

	/**
	 * Primary key, with no generation strategy declared, so the caller must assign it before
	 * persisting.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	@Column(length = 50)
	@DataServiceColumn(name = "ContactPerson")
	private String cp;

	@Column(length = 50)
	@DataServiceColumn(name = "Phone")
	private String phone;

	@Column(length = 100)
	@DataServiceColumn(name = "Email")
	private String email;

	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;

	/**
	 * A new instance starts as Running until a setter or the persistence layer replaces it.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "LifeCycleStatus")
	private String lifeCycleStatus = "Running";

	/**
	 * A new instance starts as Online until a setter or the persistence layer replaces it.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status = "Online";

	/**
	 * The join column is not nullable and there is no cascade, so the referenced Customer must
	 * already be persisted when the tenant is written.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Customer_Id", nullable = false)
	@DataServiceColumn(name = "Customer")
	private Customer customer;

	/**
	 * CascadeType.PERSIST means persisting a new Tenant also persists a new Grp set here; the join
	 * column is not nullable, so a group is required.
	 */
	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
	@JoinColumn(name = "Grp_Id", nullable = false)
	@DataServiceColumn(name = "Group")
	private Grp grp;

	/**
	 * Same rules as grp: persisted along with the tenant and required by the non-nullable join
	 * column.
	 */
	@OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
	@JoinColumn(name = "B1SharedFolder_Id", nullable = false)
	@DataServiceColumn(name = "SBOSharedFolder")
	private B1SharedFolder b1SharedFolder;

	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "LicenseFile_Id")
	@DataServiceColumn(name = "LicenseFile")
	private LicenseFile licenseFile;

	/**
	 * Many-to-one, so several tenants can share one hosting unit; the data service exposes it as
	 * ServiceUnit.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "HostingUnit_Id")
	@DataServiceColumn(name = "ServiceUnit")
	private SUnit hostingUnit;

	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "CompanyDB_Id")
	@DataServiceColumn(name = "CompanyDatabase")
	private CompanyDB companyDB;
	
	@Column(length = 100)
	@DataServiceColumn(name = "Purpose")
	private String purpose;
	
	@DataServiceColumn(name = "RemainingDays")
	@Transient
	private Integer remainingDays;
	
	/**
	 * TemporalType.DATE keeps only the calendar date, so any time of day set here is dropped when
	 * stored.
	 */
	@DataServiceColumn(name = "CreationDate")
	@Temporal(TemporalType.DATE)
	private Date creationDate;
	
	/**
	 * Reads go through _persistence_get_purpose so the fetch-group check runs first; reading the
	 * field directly would skip it.
	 */
	public String getPurpose() {
		return _persistence_get_purpose();
	}
	
	/**
	 * Plain field access with no fetch-group check, because remainingDays is not a persistent
	 * attribute.
	 */
	public Integer getRemainingDays() {
		return remainingDays;
	}

	/**
	 * Writes the field directly, so no property-change event fires and change tracking does not
	 * record the update.
	 */
	public void setRemainingDays(Integer remainingDays) {
		this.remainingDays = remainingDays;
	}

	public void setPurpose(String purpose) {
		_persistence_set_purpose(purpose);
	}

	public CompanyDB getCompanyDB() {
		return _persistence_get_companyDB();
	}

	public void setCompanyDB(CompanyDB companyDB) {
		_persistence_set_companyDB(companyDB);
	}

	/**
	 * The no-argument constructor is the one _persistence_new and the persistence layer use to
	 * create instances.
	 */
	public Tenant() {
		super();
	}

	/**
	 * Assigns the field directly instead of calling setId, so no property-change event fires for
	 * the initial ID.
	 */
	public Tenant(Integer id) {
		this();
		this.id = id;
	}

	/**
	 * Returns the id field, which is different from _persistence_getId, which returns the cached
	 * primary key object.
	 */
	public Integer getId() {
		return _persistence_get_id();
	}

	public String getStatus() {
		return _persistence_get_status();
	}

	public String getLifeCycleStatus() {
		return _persistence_get_lifeCycleStatus();
	}

	public void setLifeCycleStatus(String lifeCycleStatus) {
		_persistence_set_lifeCycleStatus(lifeCycleStatus);
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public void setStatus(String status) {
		_persistence_set_status(status);
	}

	public String getCp() {
		return _persistence_get_cp();
	}

	public void setCp(String cp) {
		_persistence_set_cp(cp);
	}

	public String getPhone() {
		return _persistence_get_phone();
	}

	public void setPhone(String phone) {
		_persistence_set_phone(phone);
	}

	public String getEmail() {
		return _persistence_get_email();
	}

	public void setEmail(String email) {
		_persistence_set_email(email);
	}

	/**
	 * Goes through the customer value holder, so the first call can load the lazy relation.
	 */
	public Customer getCustomer() {
		return _persistence_get_customer();
	}

	public void setCustomer(Customer customer) {
		_persistence_set_customer(customer);
	}

	public Grp getGrp() {
		return _persistence_get_grp();
	}

	public void setGrp(Grp grp) {
		_persistence_set_grp(grp);
	}

	public B1SharedFolder getB1SharedFolder() {
		return _persistence_get_b1SharedFolder();
	}

	public void setB1SharedFolder(B1SharedFolder b1SharedFolder) {
		_persistence_set_b1SharedFolder(b1SharedFolder);
	}

	public LicenseFile getLicenseFile() {
		return _persistence_get_licenseFile();
	}

	public void setLicenseFile(LicenseFile licenseFile) {
		_persistence_set_licenseFile(licenseFile);
	}

	public SUnit getHostingUnit() {
		return _persistence_get_hostingUnit();
	}

	public void setHostingUnit(SUnit hostingUnit) {
		_persistence_set_hostingUnit(hostingUnit);
	}

	public String getDescription() {
		return _persistence_get_description();
	}

	public void setDescription(String description) {
		_persistence_set_description(description);
	}

	public Date getCreationDate() {
		return _persistence_get_creationDate();
	}

	public void setCreationDate(Date creationDate) {
		_persistence_set_creationDate(creationDate);
	}

	/**
	 * Combines sixteen fields with the usual multiply-by-31 scheme, counting a null field as 0; it
	 * covers the same fields that equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Relations add only their ID's hash, so each non-null related entity must have a non-null
		// ID or this line throws NullPointerException.
		result = prime * result + ((_persistence_get_b1SharedFolder() == null) ? 0 : _persistence_get_b1SharedFolder().getId().hashCode());
		result = prime * result + ((_persistence_get_companyDB() == null) ? 0 : _persistence_get_companyDB().getId().hashCode());
		result = prime * result + ((_persistence_get_cp() == null) ? 0 : _persistence_get_cp().hashCode());
		result = prime * result + ((_persistence_get_creationDate() == null) ? 0 : _persistence_get_creationDate().hashCode());
		result = prime * result + ((_persistence_get_customer() == null) ? 0 : _persistence_get_customer().getId().hashCode());
		result = prime * result + ((_persistence_get_description() == null) ? 0 : _persistence_get_description().hashCode());
		result = prime * result + ((_persistence_get_email() == null) ? 0 : _persistence_get_email().hashCode());
		result = prime * result + ((_persistence_get_grp() == null) ? 0 : _persistence_get_grp().getId().hashCode());
		result = prime * result + ((_persistence_get_hostingUnit() == null) ? 0 : _persistence_get_hostingUnit().getId().hashCode());
		// The id term is multiplied by 31 six more times by the six lines after it. Two tenants
		// that differ only in id 1 versus 2 therefore differ in hash by 31^6 = 887503681.
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		// Unlike the other relations, the license file adds its own hashCode, matching equals,
		// which calls LicenseFile.equals on it.
		result = prime * result + ((_persistence_get_licenseFile() == null) ? 0 : _persistence_get_licenseFile().hashCode());
		result = prime * result + ((_persistence_get_lifeCycleStatus() == null) ? 0 : _persistence_get_lifeCycleStatus().hashCode());
		result = prime * result + ((_persistence_get_phone() == null) ? 0 : _persistence_get_phone().hashCode());
		result = prime * result + ((_persistence_get_purpose() == null) ? 0 : _persistence_get_purpose().hashCode());
		// Included even though the field is not stored. A loaded tenant and the same row with
		// remainingDays filled in therefore hash and compare differently.
		result = prime * result + ((remainingDays == null) ? 0 : remainingDays.hashCode());
		result = prime * result + ((_persistence_get_status() == null) ? 0 : _persistence_get_status().hashCode());
		return result;
	}

	/**
	 * Compares the same fields as hashCode, in the same order, so tenants that are equal also hash
	 * equally.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so an instance of a subclass is never equal to a plain Tenant.
		if (getClass() != obj.getClass())
			return false;
		Tenant other = (Tenant) obj;
		// For relations, two tenants match when both are null or both hold entities with equal
		// IDs; the related objects themselves are not compared.
		if (_persistence_get_b1SharedFolder() == null) {
			if (other._persistence_get_b1SharedFolder() != null)
				return false;
		} else if (other._persistence_get_b1SharedFolder() == null
				|| !_persistence_get_b1SharedFolder().getId().equals(other._persistence_get_b1SharedFolder().getId()))
			return false;
		if (_persistence_get_companyDB() == null) {
			if (other._persistence_get_companyDB() != null)
				return false;
		} else if (other._persistence_get_companyDB() == null
				|| !_persistence_get_companyDB().getId().equals(other._persistence_get_companyDB().getId()))
			return false;
		if (_persistence_get_cp() == null) {
			if (other._persistence_get_cp() != null)
				return false;
		} else if (!_persistence_get_cp().equals(other._persistence_get_cp()))
			return false;
		if (_persistence_get_creationDate() == null) {
			if (other._persistence_get_creationDate() != null)
				return false;
		} else if (!_persistence_get_creationDate().equals(other._persistence_get_creationDate()))
			return false;
		if (_persistence_get_customer() == null) {
			if (other._persistence_get_customer() != null)
				return false;
		} else if (other._persistence_get_customer() == null
				|| !_persistence_get_customer().getId().equals(other._persistence_get_customer().getId()))
			return false;
		if (_persistence_get_description() == null) {
			if (other._persistence_get_description() != null)
				return false;
		} else if (!_persistence_get_description().equals(other._persistence_get_description()))
			return false;
		if (_persistence_get_email() == null) {
			if (other._persistence_get_email() != null)
				return false;
		} else if (!_persistence_get_email().equals(other._persistence_get_email()))
			return false;
		if (_persistence_get_grp() == null) {
			if (other._persistence_get_grp() != null)
				return false;
		} else if (other._persistence_get_grp() == null
				|| !_persistence_get_grp().getId().equals(other._persistence_get_grp().getId()))
			return false;
		if (_persistence_get_hostingUnit() == null) {
			if (other._persistence_get_hostingUnit() != null)
				return false;
		} else if (other._persistence_get_hostingUnit() == null
				|| !_persistence_get_hostingUnit().getId().equals(other._persistence_get_hostingUnit().getId()))
			return false;
		// The tenant ID is one field among many here, so two objects for the same ID with any
		// other field different are not equal.
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null)
				return false;
		} else if (!_persistence_get_id().equals(other._persistence_get_id()))
			return false;
		if (_persistence_get_licenseFile() == null) {
			if (other._persistence_get_licenseFile() != null)
				return false;
		} else if (!_persistence_get_licenseFile().equals(other._persistence_get_licenseFile()))
			return false;
		if (_persistence_get_lifeCycleStatus() == null) {
			if (other._persistence_get_lifeCycleStatus() != null)
				return false;
		} else if (!_persistence_get_lifeCycleStatus().equals(other._persistence_get_lifeCycleStatus()))
			return false;
		if (_persistence_get_phone() == null) {
			if (other._persistence_get_phone() != null)
				return false;
		} else if (!_persistence_get_phone().equals(other._persistence_get_phone()))
			return false;
		if (_persistence_get_purpose() == null) {
			if (other._persistence_get_purpose() != null)
				return false;
		} else if (!_persistence_get_purpose().equals(other._persistence_get_purpose()))
			return false;
		// Compared through the field directly, because remainingDays has no persistence accessor.
		if (remainingDays == null) {
			if (other.remainingDays != null)
				return false;
		} else if (!remainingDays.equals(other.remainingDays))
			return false;
		if (_persistence_get_status() == null) {
			if (other._persistence_get_status() != null)
				return false;
		} else if (!_persistence_get_status().equals(other._persistence_get_status()))
			return false;
		return true;
	}

	/**
	 * Builds the string through the persistence getters, so printing a tenant can load every lazy
	 * relation and includes each related object's own toString.
	 */
	@Override
	public String toString() {
		return "Tenant [id=" + _persistence_get_id() + ", cp=" + _persistence_get_cp() + ", phone=" + _persistence_get_phone() + ", email=" + _persistence_get_email() + ", description=" + _persistence_get_description() + ", lifeCycleStatus=" + _persistence_get_lifeCycleStatus() + ", status=" + _persistence_get_status() + ", customer=" + _persistence_get_customer() + ", grp=" + _persistence_get_grp() + ", b1SharedFolder=" + _persistence_get_b1SharedFolder() + ", licenseFile=" + _persistence_get_licenseFile() + ", hostingUnit=" + _persistence_get_hostingUnit() + ", companyDB=" + _persistence_get_companyDB()
				+ ", purpose=" + _persistence_get_purpose() + ", remainingDays=" + remainingDays + ", creationDate=" + _persistence_get_creationDate() + "]";
	}
	
	/**
	 * Takes the ID from the parameter object and the name from its company database;
	 * getCompanyDatabase must return non-null or the call fails before the name check.
	 */
	public static String generateDomainGroupName(TenantParam tp){
		return generateDomainGroupName(tp.getId(), tp.getCompanyDatabase().getCompanyName());
	}

	// "B1T_%s_%d": the last format token is the Tenant ID (number), the first one
	// is the company name
	public static String generateDomainGroupName(Tenant t) {
		// getCompanyDB must return non-null; otherwise this line throws NullPointerException
		// before the null check in the two-argument overload is reached.
		return generateDomainGroupName(t.getId(), t.getCompanyDB().getCompanyName());
	}

	/**
	 * Formats B1T_, the ASCII-converted name and the ID, then turns each listed punctuation
	 * character into an underscore. If the converted name is A/B and the id is 3, the result is
	 * B1T_A_B_3.
	 */
	public static String generateDomainGroupName(Integer id, String name) {
		// A null ID or a null name throws InvalidParameterException before any formatting.
		if (id == null || name == null) {
			throw new InvalidParameterException();
		}
		String groupName = String.format("B1T_%s_%d", TextUtils.convertToASCII(name), id);
		// The character class matches * + = | ' : ; , [ ] < > / ? and backslash; repeated entries
		// in it change nothing.
		String regEx = "[*+=|':;',\\[\\]<>/?+|\\\\]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(groupName);
		// Each matching character is replaced separately, so a run like a//b becomes a__b.
		return m.replaceAll("_").trim();
	}

	// FWK begin

	/* Lazy & Change Tracking fields */
	@XmlTransient
	@Transient
	protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_hostingUnit_vh;

	/**
	 * Holds the lazy group relation; grp is read through it and kept in step by
	 * _persistence_get_grp.
	 */
	@XmlTransient
	@Transient
	protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_grp_vh;
	@XmlTransient
	@Transient
	protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_companyDB_vh;
	@XmlTransient
	@Transient
	protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_b1SharedFolder_vh;
	@XmlTransient
	@Transient
	protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_licenseFile_vh;
	@XmlTransient
	@Transient
	protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_customer_vh;

	/* Persistence Property Change Listener */

	protected transient java.beans.PropertyChangeListener _persistence_listener;

	/* Fetch Group */
	@Transient
	@XmlTransient
	protected org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;
	/**
	 * Recorded and returned through its accessors only; nothing in this class reads it to decide
	 * anything.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;

	/* Primary key, Cache key */

	protected transient Object _persistence_primaryKey;

	/**
	 * Cache key handed in by the persistence layer; _persistence_post_clone leaves it in place on
	 * a copy.
	 */
	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;

	/**
	 * Stores the session the instance is attached to; _persistence_post_clone clears it on a copy.
	 */
	public void _persistence_setSession(org.eclipse.persistence.sessions.Session session) {
		_persistence_session = session;
	}

	protected transient org.eclipse.persistence.sessions.Session _persistence_session;

	public org.eclipse.persistence.sessions.Session _persistence_getSession() {
		return _persistence_session;
	}

	/**
	 * The listener here is the only receiver of the events that _persistence_propertyChange fires.
	 */
	public java.beans.PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(java.beans.PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	// Variables for storing relationship information
	protected transient java.util.List _persistence_relationshipInfo;
	/**
	 * Link and relationship list are stored and returned unchanged; no logic here reads them.
	 */
	protected transient org.eclipse.persistence.internal.jpa.rs.metadata.model.Link _persistence_href;

	public java.util.List _persistence_getRelationships() {
		return _persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(java.util.List relationships) {
		_persistence_relationshipInfo = relationships;
	}

	public org.eclipse.persistence.internal.jpa.rs.metadata.model.Link _persistence_getHref() {
		return _persistence_href;
	}

	public void _persistence_setHref(org.eclipse.persistence.internal.jpa.rs.metadata.model.Link href) {
		_persistence_href = href;
	}

	/**
	 * Fires only when a listener is set and the two values are different references. Writing the
	 * same String object again sends nothing, while an equal but separate String still sends an
	 * event.
	 */
	public void _persistence_propertyChange(String attribute, Object oldValue, Object newValue) {
		if ((this._persistence_listener != null) && (oldValue != newValue)) {
			this._persistence_listener.propertyChange(new java.beans.PropertyChangeEvent(this, attribute, oldValue, newValue));
		}
	}

	/**
	 * Runs on a fresh shallow copy. It gives the copy its own clone of each existing value holder,
	 * so setting a relation on the copy leaves the original's holder untouched.
	 */
	public Object _persistence_post_clone() {
		if (this._persistence_hostingUnit_vh != null) {
			this._persistence_hostingUnit_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface) this._persistence_hostingUnit_vh.clone();
		}
		if (this._persistence_grp_vh != null) {
			this._persistence_grp_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface) this._persistence_grp_vh.clone();
		}
		if (this._persistence_companyDB_vh != null) {
			this._persistence_companyDB_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface) this._persistence_companyDB_vh.clone();
		}
		if (this._persistence_b1SharedFolder_vh != null) {
			this._persistence_b1SharedFolder_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface) this._persistence_b1SharedFolder_vh.clone();
		}
		if (this._persistence_licenseFile_vh != null) {
			this._persistence_licenseFile_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface) this._persistence_licenseFile_vh.clone();
		}
		if (this._persistence_customer_vh != null) {
			this._persistence_customer_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface) this._persistence_customer_vh.clone();
		}
		// Clears the listener, fetch group, session and primary key so the copy starts unattached
		// and fully fetched.
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		// Returns the same instance it was called on, now adjusted.
		return this;
	}

	/**
	 * Field-by-field copy through Object.clone, allowed because the class implements Cloneable;
	 * the copy still shares value holders until _persistence_post_clone runs.
	 */
	public java.lang.Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable exception) {
			// Any failure from clone is rethrown unchanged as if unchecked; the throw keyword here
			// only satisfies the compiler, because sneakyThrow never returns.
			throw sneakyThrow(exception);
		}
	}

	/**
	 * Returns the primary key object the persistence layer stored, not the id field; the two are
	 * kept separately.
	 */
	public Object _persistence_getId() {
		return _persistence_primaryKey;
	}

	public void _persistence_setId(Object id) {
		_persistence_primaryKey = id;
	}

	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() {
		return _persistence_cacheKey;
	}

	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) {
		_persistence_cacheKey = cacheKey;
	}

	/**
	 * Ignores its argument and always returns a blank Tenant with the default statuses.
	 */
	public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject clone) {
		return new Tenant();
	}

	/**
	 * Reads fields directly, with no fetch-group check and no value holder, so a lazy relation
	 * comes back as whatever the field holds. Names are compared with ==, so only the same
	 * interned string constants match, and any other name, including remainingDays, returns null.
	 */
	public Object _persistence_get(String attribute) {
		if (attribute == "hostingUnit") {
			return this.hostingUnit;
		}
		if (attribute == "grp") {
			return this.grp;
		}
		if (attribute == "purpose") {
			return this.purpose;
		}
		if (attribute == "description") {
			return this.description;
		}
		if (attribute == "creationDate") {
			return this.creationDate;
		}
		if (attribute == "cp") {
			return this.cp;
		}
		if (attribute == "companyDB") {
			return this.companyDB;
		}
		if (attribute == "b1SharedFolder") {
			return this.b1SharedFolder;
		}
		if (attribute == "phone") {
			return this.phone;
		}
		if (attribute == "id") {
			return this.id;
		}
		if (attribute == "email") {
			return this.email;
		}
		if (attribute == "lifeCycleStatus") {
			return this.lifeCycleStatus;
		}
		if (attribute == "licenseFile") {
			return this.licenseFile;
		}
		if (attribute == "status") {
			return this.status;
		}
		if (attribute == "customer") {
			return this.customer;
		}
		return null;
	}

	/**
	 * Writes fields directly with no change event or value-holder update. Names are compared by
	 * reference as in _persistence_get, a non-matching name is ignored, and a value of the wrong
	 * type throws ClassCastException.
	 */
	public void _persistence_set(String attribute, Object value) {
		if (attribute == "hostingUnit") {
			this.hostingUnit = (SUnit) value;
			return;
		}
		if (attribute == "grp") {
			this.grp = (Grp) value;
			return;
		}
		if (attribute == "purpose") {
			this.purpose = (String) value;
			return;
		}
		if (attribute == "description") {
			this.description = (String) value;
			return;
		}
		if (attribute == "creationDate") {
			this.creationDate = (java.util.Date) value;
			return;
		}
		if (attribute == "cp") {
			this.cp = (String) value;
			return;
		}
		if (attribute == "companyDB") {
			this.companyDB = (CompanyDB) value;
			return;
		}
		if (attribute == "b1SharedFolder") {
			this.b1SharedFolder = (B1SharedFolder) value;
			return;
		}
		if (attribute == "phone") {
			this.phone = (String) value;
			return;
		}
		if (attribute == "id") {
			this.id = (Integer) value;
			return;
		}
		if (attribute == "email") {
			this.email = (String) value;
			return;
		}
		if (attribute == "lifeCycleStatus") {
			this.lifeCycleStatus = (String) value;
			return;
		}
		if (attribute == "licenseFile") {
			this.licenseFile = (LicenseFile) value;
			return;
		}
		if (attribute == "status") {
			this.status = (String) value;
			return;
		}
		if (attribute == "customer") {
			this.customer = (Customer) value;
			return;
		}
	}

	/**
	 * Creates the holder only once, wrapping whatever the field holds, and marks it newly created
	 * so the next _persistence_get_hostingUnit_vh syncs it.
	 */
	protected void _persistence_initialize_hostingUnit_vh() {
		if (this._persistence_hostingUnit_vh == null) {
			this._persistence_hostingUnit_vh = new org.eclipse.persistence.indirection.ValueHolder(this.hostingUnit);
			this._persistence_hostingUnit_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * Before handing out the holder, re-reads the relation when the holder is coordinated with the
	 * property or newly created. It writes the value back only if the reference differs, so an
	 * unchanged relation fires no event.
	 */
	public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_hostingUnit_vh() {
		_persistence_initialize_hostingUnit_vh();
		if (this._persistence_hostingUnit_vh.isCoordinatedWithProperty() || this._persistence_hostingUnit_vh.isNewlyWeavedValueHolder()) {
			SUnit hostingUnit = this._persistence_get_hostingUnit();
			if (hostingUnit != this._persistence_hostingUnit_vh.getValue()) {
				this._persistence_set_hostingUnit(hostingUnit);
			}
		}
		return _persistence_hostingUnit_vh;
	}

	/**
	 * Installs the given holder. If it is already loaded, its value is copied into the field
	 * through the setter, which fires a change event. If not, the field is cleared so the next
	 * read loads through the holder.
	 */
	public void _persistence_set_hostingUnit_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface hostingUnit_vh) {
		this._persistence_hostingUnit_vh = hostingUnit_vh;
		if (hostingUnit_vh.isInstantiated()) {
			SUnit hostingUnit = this._persistence_get_hostingUnit();
			Object newHostingUnit = hostingUnit_vh.getValue();
			if (hostingUnit != newHostingUnit) {
				this._persistence_set_hostingUnit((SUnit) newHostingUnit);
			}
		} else {
			this.hostingUnit = null;
		}
	}

	/**
	 * The holder is the source of truth: each read copies its value into the field, so a direct
	 * field write that bypassed the setter is overwritten here.
	 */
	public SUnit _persistence_get_hostingUnit() {
		this._persistence_checkFetched("hostingUnit");
		_persistence_initialize_hostingUnit_vh();
		this.hostingUnit = (SUnit) this._persistence_hostingUnit_vh.getValue();
		return this.hostingUnit;
	}

	/**
	 * Loads the current value from the holder first, so the change event carries the real old
	 * value. Only then are the field and the holder updated to the new one.
	 */
	public void _persistence_set_hostingUnit(SUnit hostingUnit) {
		this._persistence_checkFetchedForSet("hostingUnit");
		_persistence_initialize_hostingUnit_vh();
		this.hostingUnit = (SUnit) this._persistence_hostingUnit_vh.getValue();
		_persistence_propertyChange("hostingUnit", this.hostingUnit, hostingUnit);
		this.hostingUnit = hostingUnit;
		this._persistence_hostingUnit_vh.setValue(hostingUnit);
	}

	/**
	 * Same lazy-holder scheme as hostingUnit; see the hostingUnit methods for the order of steps.
	 */
	protected void _persistence_initialize_grp_vh() {
		if (this._persistence_grp_vh == null) {
			this._persistence_grp_vh = new org.eclipse.persistence.indirection.ValueHolder(this.grp);
			this._persistence_grp_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_grp_vh() {
		_persistence_initialize_grp_vh();
		if (this._persistence_grp_vh.isCoordinatedWithProperty() || this._persistence_grp_vh.isNewlyWeavedValueHolder()) {
			Grp grp = this._persistence_get_grp();
			if (grp != this._persistence_grp_vh.getValue()) {
				this._persistence_set_grp(grp);
			}
		}
		return _persistence_grp_vh;
	}

	public void _persistence_set_grp_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface grp_vh) {
		this._persistence_grp_vh = grp_vh;
		if (grp_vh.isInstantiated()) {
			Grp grp = this._persistence_get_grp();
			Object newGrp = grp_vh.getValue();
			if (grp != newGrp) {
				this._persistence_set_grp((Grp) newGrp);
			}
		} else {
			this.grp = null;
		}
	}

	/**
	 * Runs the fetch check and then takes the value from the holder, which can load the group
	 * lazily on first access.
	 */
	public Grp _persistence_get_grp() {
		this._persistence_checkFetched("grp");
		_persistence_initialize_grp_vh();
		this.grp = (Grp) this._persistence_grp_vh.getValue();
		return this.grp;
	}

	/**
	 * Old value from the holder, then event, then field and holder update, as for hostingUnit.
	 */
	public void _persistence_set_grp(Grp grp) {
		this._persistence_checkFetchedForSet("grp");
		_persistence_initialize_grp_vh();
		this.grp = (Grp) this._persistence_grp_vh.getValue();
		_persistence_propertyChange("grp", this.grp, grp);
		this.grp = grp;
		this._persistence_grp_vh.setValue(grp);
	}

	/**
	 * Basic attributes skip the value holder: the fetch check runs, then the field is returned.
	 */
	public String _persistence_get_purpose() {
		this._persistence_checkFetched("purpose");
		return this.purpose;
	}

	/**
	 * Checks the attribute is fetched before comparing, so the old value in the event is not an
	 * unloaded placeholder.
	 */
	public void _persistence_set_purpose(String purpose) {
		this._persistence_checkFetchedForSet("purpose");
		_persistence_propertyChange("purpose", this.purpose, purpose);
		this.purpose = purpose;
	}

	public String _persistence_get_description() {
		this._persistence_checkFetched("description");
		return this.description;
	}

	public void _persistence_set_description(String description) {
		this._persistence_checkFetchedForSet("description");
		_persistence_propertyChange("description", this.description, description);
		this.description = description;
	}

	public java.util.Date _persistence_get_creationDate() {
		this._persistence_checkFetched("creationDate");
		return this.creationDate;
	}

	public void _persistence_set_creationDate(java.util.Date creationDate) {
		this._persistence_checkFetchedForSet("creationDate");
		_persistence_propertyChange("creationDate", this.creationDate, creationDate);
		this.creationDate = creationDate;
	}

	public String _persistence_get_cp() {
		this._persistence_checkFetched("cp");
		return this.cp;
	}

	public void _persistence_set_cp(String cp) {
		this._persistence_checkFetchedForSet("cp");
		_persistence_propertyChange("cp", this.cp, cp);
		this.cp = cp;
	}

	protected void _persistence_initialize_companyDB_vh() {
		if (this._persistence_companyDB_vh == null) {
			this._persistence_companyDB_vh = new org.eclipse.persistence.indirection.ValueHolder(this.companyDB);
			this._persistence_companyDB_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_companyDB_vh() {
		_persistence_initialize_companyDB_vh();
		if (this._persistence_companyDB_vh.isCoordinatedWithProperty() || this._persistence_companyDB_vh.isNewlyWeavedValueHolder()) {
			CompanyDB companyDB = this._persistence_get_companyDB();
			if (companyDB != this._persistence_companyDB_vh.getValue()) {
				this._persistence_set_companyDB(companyDB);
			}
		}
		return _persistence_companyDB_vh;
	}

	public void _persistence_set_companyDB_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface companyDB_vh) {
		this._persistence_companyDB_vh = companyDB_vh;
		if (companyDB_vh.isInstantiated()) {
			CompanyDB companyDB = this._persistence_get_companyDB();
			Object newCompanyDB = companyDB_vh.getValue();
			if (companyDB != newCompanyDB) {
				this._persistence_set_companyDB((CompanyDB) newCompanyDB);
			}
		} else {
			this.companyDB = null;
		}
	}

	public CompanyDB _persistence_get_companyDB() {
		this._persistence_checkFetched("companyDB");
		_persistence_initialize_companyDB_vh();
		this.companyDB = (CompanyDB) this._persistence_companyDB_vh.getValue();
		return this.companyDB;
	}

	public void _persistence_set_companyDB(CompanyDB companyDB) {
		this._persistence_checkFetchedForSet("companyDB");
		_persistence_initialize_companyDB_vh();
		this.companyDB = (CompanyDB) this._persistence_companyDB_vh.getValue();
		_persistence_propertyChange("companyDB", this.companyDB, companyDB);
		this.companyDB = companyDB;
		this._persistence_companyDB_vh.setValue(companyDB);
	}

	protected void _persistence_initialize_b1SharedFolder_vh() {
		if (this._persistence_b1SharedFolder_vh == null) {
			this._persistence_b1SharedFolder_vh = new org.eclipse.persistence.indirection.ValueHolder(this.b1SharedFolder);
			this._persistence_b1SharedFolder_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_b1SharedFolder_vh() {
		_persistence_initialize_b1SharedFolder_vh();
		if (this._persistence_b1SharedFolder_vh.isCoordinatedWithProperty() || this._persistence_b1SharedFolder_vh.isNewlyWeavedValueHolder()) {
			B1SharedFolder b1SharedFolder = this._persistence_get_b1SharedFolder();
			if (b1SharedFolder != this._persistence_b1SharedFolder_vh.getValue()) {
				this._persistence_set_b1SharedFolder(b1SharedFolder);
			}
		}
		return _persistence_b1SharedFolder_vh;
	}

	public void _persistence_set_b1SharedFolder_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface b1SharedFolder_vh) {
		this._persistence_b1SharedFolder_vh = b1SharedFolder_vh;
		if (b1SharedFolder_vh.isInstantiated()) {
			B1SharedFolder b1SharedFolder = this._persistence_get_b1SharedFolder();
			Object newB1SharedFolder = b1SharedFolder_vh.getValue();
			if (b1SharedFolder != newB1SharedFolder) {
				this._persistence_set_b1SharedFolder((B1SharedFolder) newB1SharedFolder);
			}
		} else {
			this.b1SharedFolder = null;
		}
	}

	public B1SharedFolder _persistence_get_b1SharedFolder() {
		this._persistence_checkFetched("b1SharedFolder");
		_persistence_initialize_b1SharedFolder_vh();
		this.b1SharedFolder = (B1SharedFolder) this._persistence_b1SharedFolder_vh.getValue();
		return this.b1SharedFolder;
	}

	public void _persistence_set_b1SharedFolder(B1SharedFolder b1SharedFolder) {
		this._persistence_checkFetchedForSet("b1SharedFolder");
		_persistence_initialize_b1SharedFolder_vh();
		this.b1SharedFolder = (B1SharedFolder) this._persistence_b1SharedFolder_vh.getValue();
		_persistence_propertyChange("b1SharedFolder", this.b1SharedFolder, b1SharedFolder);
		this.b1SharedFolder = b1SharedFolder;
		this._persistence_b1SharedFolder_vh.setValue(b1SharedFolder);
	}

	public String _persistence_get_phone() {
		this._persistence_checkFetched("phone");
		return this.phone;
	}

	public void _persistence_set_phone(String phone) {
		this._persistence_checkFetchedForSet("phone");
		_persistence_propertyChange("phone", this.phone, phone);
		this.phone = phone;
	}

	/**
	 * Guarded by the fetch check like every other attribute, so even the key can trigger loading
	 * when a fetch group leaves it out.
	 */
	public Integer _persistence_get_id() {
		this._persistence_checkFetched("id");
		return this.id;
	}

	public void _persistence_set_id(Integer id) {
		this._persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	public String _persistence_get_email() {
		this._persistence_checkFetched("email");
		return this.email;
	}

	public void _persistence_set_email(String email) {
		this._persistence_checkFetchedForSet("email");
		_persistence_propertyChange("email", this.email, email);
		this.email = email;
	}

	public String _persistence_get_lifeCycleStatus() {
		this._persistence_checkFetched("lifeCycleStatus");
		return this.lifeCycleStatus;
	}

	public void _persistence_set_lifeCycleStatus(String lifeCycleStatus) {
		this._persistence_checkFetchedForSet("lifeCycleStatus");
		_persistence_propertyChange("lifeCycleStatus", this.lifeCycleStatus, lifeCycleStatus);
		this.lifeCycleStatus = lifeCycleStatus;
	}

	protected void _persistence_initialize_licenseFile_vh() {
		if (this._persistence_licenseFile_vh == null) {
			this._persistence_licenseFile_vh = new org.eclipse.persistence.indirection.ValueHolder(this.licenseFile);
			this._persistence_licenseFile_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_licenseFile_vh() {
		_persistence_initialize_licenseFile_vh();
		if (this._persistence_licenseFile_vh.isCoordinatedWithProperty() || this._persistence_licenseFile_vh.isNewlyWeavedValueHolder()) {
			LicenseFile licenseFile = this._persistence_get_licenseFile();
			if (licenseFile != this._persistence_licenseFile_vh.getValue()) {
				this._persistence_set_licenseFile(licenseFile);
			}
		}
		return _persistence_licenseFile_vh;
	}

	public void _persistence_set_licenseFile_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface licenseFile_vh) {
		this._persistence_licenseFile_vh = licenseFile_vh;
		if (licenseFile_vh.isInstantiated()) {
			LicenseFile licenseFile = this._persistence_get_licenseFile();
			Object newLicenseFile = licenseFile_vh.getValue();
			if (licenseFile != newLicenseFile) {
				this._persistence_set_licenseFile((LicenseFile) newLicenseFile);
			}
		} else {
			this.licenseFile = null;
		}
	}

	/**
	 * Same holder scheme as the other relations; getLicenseFile, hashCode and equals all reach the
	 * license file through here.
	 */
	public LicenseFile _persistence_get_licenseFile() {
		this._persistence_checkFetched("licenseFile");
		_persistence_initialize_licenseFile_vh();
		this.licenseFile = (LicenseFile) this._persistence_licenseFile_vh.getValue();
		return this.licenseFile;
	}

	public void _persistence_set_licenseFile(LicenseFile licenseFile) {
		this._persistence_checkFetchedForSet("licenseFile");
		_persistence_initialize_licenseFile_vh();
		this.licenseFile = (LicenseFile) this._persistence_licenseFile_vh.getValue();
		_persistence_propertyChange("licenseFile", this.licenseFile, licenseFile);
		this.licenseFile = licenseFile;
		this._persistence_licenseFile_vh.setValue(licenseFile);
	}

	public String _persistence_get_status() {
		this._persistence_checkFetched("status");
		return this.status;
	}

	public void _persistence_set_status(String status) {
		this._persistence_checkFetchedForSet("status");
		_persistence_propertyChange("status", this.status, status);
		this.status = status;
	}

	protected void _persistence_initialize_customer_vh() {
		if (this._persistence_customer_vh == null) {
			this._persistence_customer_vh = new org.eclipse.persistence.indirection.ValueHolder(this.customer);
			this._persistence_customer_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_customer_vh() {
		_persistence_initialize_customer_vh();
		if (this._persistence_customer_vh.isCoordinatedWithProperty() || this._persistence_customer_vh.isNewlyWeavedValueHolder()) {
			Customer customer = this._persistence_get_customer();
			if (customer != this._persistence_customer_vh.getValue()) {
				this._persistence_set_customer(customer);
			}
		}
		return _persistence_customer_vh;
	}

	public void _persistence_set_customer_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface customer_vh) {
		this._persistence_customer_vh = customer_vh;
		if (customer_vh.isInstantiated()) {
			Customer customer = this._persistence_get_customer();
			Object newCustomer = customer_vh.getValue();
			if (customer != newCustomer) {
				this._persistence_set_customer((Customer) newCustomer);
			}
		} else {
			this.customer = null;
		}
	}

	/**
	 * Customer reads through its holder like the other relations, so a lazily loaded customer is
	 * fetched on first access.
	 */
	public Customer _persistence_get_customer() {
		this._persistence_checkFetched("customer");
		_persistence_initialize_customer_vh();
		this.customer = (Customer) this._persistence_customer_vh.getValue();
		return this.customer;
	}

	public void _persistence_set_customer(Customer customer) {
		this._persistence_checkFetchedForSet("customer");
		_persistence_initialize_customer_vh();
		this.customer = (Customer) this._persistence_customer_vh.getValue();
		_persistence_propertyChange("customer", this.customer, customer);
		this.customer = customer;
		this._persistence_customer_vh.setValue(customer);
	}

	/**
	 * A null fetch group means every attribute counts as fetched; setting one limits which
	 * attributes count as loaded.
	 */
	public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup fetchGroup) {
		_persistence_fetchGroup = fetchGroup;
	}

	public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}

	/**
	 * The flag is only stored and returned here.
	 */
	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
		_persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
	}

	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}

	/**
	 * Empty: resetting does nothing in this class, and the fetch group changes only through
	 * _persistence_setFetchGroup.
	 */
	public void _persistence_resetFetchGroup() {
	}

	/**
	 * True when there is no fetch group or when the group lists the attribute; each
	 * _persistence_get_ and _persistence_set_ method depends on this answer.
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		return (_persistence_fetchGroup == null) || (_persistence_fetchGroup.containsAttributeInternal(attribute));
	}

	/**
	 * For an attribute outside the fetch group, passes the entity and name to EclipseLink's
	 * EntityManagerImpl before the field is read.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	/**
	 * Write-side version of _persistence_checkFetched, handing off to the set-specific
	 * EntityManagerImpl call before the field changes.
	 */
	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
		}
	}

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Type erasure turns the cast to T into no runtime check, so any Throwable, checked or
		// not, leaves without being wrapped.
		throw (T) thrown;
	}

	// FWK end
}
