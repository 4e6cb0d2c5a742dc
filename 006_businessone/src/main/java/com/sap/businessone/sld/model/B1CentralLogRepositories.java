/*
 * Maps each row of the B1CentralLogRepositories table to a JPA entity that is also published as an
 * OData entity set. Each row carries a unique root URI, a lifecycle status and times, monitoring
 * results and credentials. Every public getter and setter goes through a
 * _persistence_get_/_persistence_set_ accessor. That accessor first asks the fetch group whether
 * the attribute is loaded and, on a set, reports the change to the registered property-change
 * listener before writing the field. The password is kept encrypted: setUserPassword encrypts and
 * stores through _setUserPassword$impl, and getUserPassword decrypts what _getUserPassword$impl
 * returns. The remaining _persistence_ members hold per-instance EclipseLink state (primary key,
 * cache key, session, fetch group, listener, relationships, REST link) that the persistence layer
 * sets and reads.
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

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * Implements the EclipseLink persistence, change-tracking, fetch-group and REST interfaces
 * directly, so the persistence layer drives this class through the _persistence_ methods below
 * rather than through reflection on the fields.
 */
@Entity
@Table(name = "B1CentralLogRepositories")
@DataService(entityName = "B1CentralLogRepositories", entitySetName = "B1CentralLogRepositories")
public class B1CentralLogRepositories extends BaseSharedFolder implements CryptoCapable, Cloneable,
        PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups,
        ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {
    private static final long serialVersionUID = 3082184423845509019L;

    /**
     * Primary key, published to OData as "ID"; it is one of the five fields that equals and
     * hashCode compare.
     */
    @Id
    @DataServiceColumn(name = "ID")
    private Integer id;
    
    @Column(length = 100)
    private String monitoringStatus;
    
    @Temporal(TemporalType.TIMESTAMP)
    private Date monitoringTime;
    
    @Column(length = 2048)
    private String monitoringMessage;

    @Column(length = 100)
    @DataServiceColumn(name = "Status")
    private String status = "Active";

    /**
     * Mandatory and unique across rows, up to 2000 characters; two entities with the same rootURI
     * cannot both be stored.
     */
    @Basic(optional = false)
    @Column(unique = true, length = 2000)
    @DataServiceColumn(name = "RootURI")
    private String rootURI;

    @Temporal(TemporalType.TIMESTAMP)
    private Date endTime;

    @Temporal(TemporalType.TIMESTAMP)
    private Date startTime;
    
    @Column(name = "UserName")
	@DataServiceColumn(name = "UserName")
	private String userName;
	
	/**
	 * Holds ciphertext, not the clear password; the annotation names the same handler and
	 * algorithm that getUserPassword and setUserPassword request from getCryptoAdapter.
	 */
	@Column(name = "UserPassword")
	@DataServiceColumn(name = "UserPassword")
	@CryptoDataAdapter(adapter = CipherHandler.class, algorithm = AlgorithmEnum.ALG_3DES_DEFAULT)
	private String userPassword;

    /**
     * Cached primary key for the persistence layer, separate from the id field;
     * _persistence_post_clone resets it to null.
     */
    protected transient Object _persistence_primaryKey;
    protected transient CacheKey _persistence_cacheKey;
    protected transient PropertyChangeListener _persistence_listener;
    /**
     * Null means every attribute counts as loaded (see _persistence_isAttributeFetched); it is
     * kept out of the column mapping and XML binding by annotation rather than by the transient
     * keyword.
     */
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    protected transient Session _persistence_session;
    protected transient List _persistence_relationshipInfo;
    protected transient Link _persistence_href;

    @Override
    public Integer getId() {
        // Reads through the fetch-checked accessor rather than the field, so on a partially loaded
        // entity the id is loaded on demand first.
        return _persistence_get_id();
    }

    @Override
    public void setId(Integer id) {
        _persistence_set_id(id);
    }

    public Date getStartTime() {
        return _persistence_get_startTime();
    }

    public void setStartTime(Date startTime) {
        _persistence_set_startTime(startTime);
    }

    public Date getEndTime() {
        return _persistence_get_endTime();
    }

    public void setEndTime(Date endTime) {
        _persistence_set_endTime(endTime);
    }

    public String getStatus() {
        return _persistence_get_status();
    }

    public void setStatus(String status) {
        _persistence_set_status(status);
    }

    public String getRootURI() {
        return _persistence_get_rootURI();
    }

    public void setRootURI(String rootURI) {
        _persistence_set_rootURI(rootURI);
    }
    
    @Override
    public String getUserName() {
		return _persistence_get_userName();
	}

	@Override
	public void setUserName(String userName) {
		_persistence_set_userName(userName);
	}

	/**
	 * Returns the stored ciphertext unchanged; getUserPassword decrypts this value, and callers
	 * that read it directly receive the encrypted form.
	 */
	public String _getUserPassword$impl() {
		return _persistence_get_userPassword();
	}

	/**
	 * Stores the given string as-is with change tracking; setUserPassword passes it already
	 * encrypted, so a direct caller must encrypt first.
	 */
	public void _setUserPassword$impl(String userPassword) {
		_persistence_set_userPassword(userPassword);
	}

    @Override
    public String getMonitoringStatus() {
        return _persistence_get_monitoringStatus();
    }

    @Override
    public void setMonitoringStatus(String monitoringStatus) {
        _persistence_set_monitoringStatus(monitoringStatus);
    }    
    
    @Override
    public Date getMonitoringTime() {
        return _persistence_get_monitoringTime();
    }

    @Override
    public void setMonitoringTime(Date monitoringTime) {
        _persistence_set_monitoringTime(monitoringTime);
    }  
    
    @Override
    public String getMonitoringMessage() {
        return _persistence_get_monitoringMessage();
    }

    @Override
    public void setMonitoringMessage(String monitoringMessage) {
        _persistence_set_monitoringMessage(monitoringMessage);
    }      

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares, so equal entities hash alike; monitoring
        // fields, userName and userPassword take no part. Changing any of these five after the
        // entity is put in a hash-based collection leaves it under the old hash.
        return Objects.hash(_persistence_get_id(), _persistence_get_rootURI(), _persistence_get_status(),
                _persistence_get_startTime(), _persistence_get_endTime());
	}

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class comparison instead of instanceof, so an instance of a subclass is never
        // equal to an instance of this class.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        B1CentralLogRepositories other = (B1CentralLogRepositories) obj;
        // Both sides go through fetch-checked accessors, so any unloaded attribute on either
        // entity is loaded before it is compared.
        return Objects.equals(_persistence_get_id(), other._persistence_get_id())
                && Objects.equals(_persistence_get_rootURI(), other._persistence_get_rootURI())
                && Objects.equals(_persistence_get_status(), other._persistence_get_status())
                && Objects.equals(_persistence_get_startTime(), other._persistence_get_startTime())
                && Objects.equals(_persistence_get_endTime(), other._persistence_get_endTime());
    }

    @Override
    public String toString() {
        // Lists only the identity and lifecycle fields; credentials and monitoring data never
        // appear in the text.
        return "B1InstallationPackageRepository [id=" + _persistence_get_id()
                + ", status=" + _persistence_get_status()
                + ", rootURI=" + _persistence_get_rootURI()
                + ", startTime=" + _persistence_get_startTime()
                + ", endTime=" + _persistence_get_endTime() + "]";
    }

	@Override
	public String getUserPassword() {
		// Requests the adapter with the same handler and algorithm that the field annotation
		// declares, so reads and writes use one cipher setup.
		CipherAdapter cryptoAdapter = getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		try {
			// The stored ciphertext is decrypted on every call; nothing is cached in clear form.
			return (String) cryptoAdapter.decrypt(_getUserPassword$impl());
		} catch (Exception e) {
			// When decryption throws for any reason, the raw column value is handed back unchanged
			// instead of raising an error.
			return _getUserPassword$impl();
		}
	}

	@Override
	public void setUserPassword(String userPassword) {
		CipherAdapter cryptoAdapter = getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		try {
			// Encrypts first and only then stores; the change listener therefore sees old and new
			// ciphertext, never the clear password.
			_setUserPassword$impl((String) cryptoAdapter.encrypt(userPassword));
		} catch (Exception e) {
			// Unlike the getter, failures propagate: the checked exception is wrapped and nothing
			// is stored, so the previous value stays in place.
			throw new RuntimeException(e);
		}
	}

    public Object _persistence_post_clone() {
        // Clears listener, fetch group, session and primary key so the shallow copy shares no
        // tracking state with the original; cache key, relationships and href stay shared.
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_shallow_clone() {
        try {
            // Field-by-field copy through super.clone(); the copy is reset only when
            // _persistence_post_clone is called afterwards.
            return super.clone();
        } catch (Throwable undeclared) {
            // Lets a checked CloneNotSupportedException or any other throwable escape unchanged
            // even though the method declares none.
            throw rethrow(undeclared);
        }
    }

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

    public Object _persistence_new(PersistenceObject object) {
        // Ignores the argument and returns a blank instance whose status is already "Active".
        return new B1CentralLogRepositories();
    }

    // Attribute names arrive interned, so identity comparison is used
    public Object _persistence_get(String attribute) {
        // Returns raw fields with no fetch check and no decryption, so userPassword comes back as
        // ciphertext; a name matching no attribute yields null.
        if (attribute == "userPassword") {
            return userPassword;
        }
        if (attribute == "monitoringTime") {
            return monitoringTime;
        }
        if (attribute == "monitoringStatus") {
            return monitoringStatus;
        }
        if (attribute == "rootURI") {
            return rootURI;
        }
        if (attribute == "startTime") {
            return startTime;
        }
        if (attribute == "id") {
            return id;
        }
        if (attribute == "endTime") {
            return endTime;
        }
        if (attribute == "monitoringMessage") {
            return monitoringMessage;
        }
        if (attribute == "userName") {
            return userName;
        }
        if (attribute == "status") {
            return status;
        }
        return null;
    }

    public void _persistence_set(String attribute, Object value) {
        // Writes the raw field without fetch check or listener event; a value of the wrong type
        // fails the cast with ClassCastException, and an unknown name is silently ignored.
        if (attribute == "userPassword") {
            // Stored exactly as given; no encryption happens on this path.
            userPassword = (String) value;
            return;
        }
        if (attribute == "monitoringTime") {
            monitoringTime = (Date) value;
            return;
        }
        if (attribute == "monitoringStatus") {
            monitoringStatus = (String) value;
            return;
        }
        if (attribute == "rootURI") {
            rootURI = (String) value;
            return;
        }
        if (attribute == "startTime") {
            startTime = (Date) value;
            return;
        }
        if (attribute == "id") {
            id = (Integer) value;
            return;
        }
        if (attribute == "endTime") {
            endTime = (Date) value;
            return;
        }
        if (attribute == "monitoringMessage") {
            monitoringMessage = (String) value;
            return;
        }
        if (attribute == "userName") {
            userName = (String) value;
            return;
        }
        if (attribute == "status") {
            status = (String) value;
            return;
        }
    }

    public String _persistence_get_userPassword() {
        // Loads the attribute first when the current fetch group does not contain it; every typed
        // getter below follows this pattern.
        _persistence_checkFetched("userPassword");
        return userPassword;
    }

    public void _persistence_set_userPassword(String userPassword) {
        // Order matters for every typed setter: make sure the attribute is loaded, then notify the
        // listener with the still-unchanged old value, then overwrite the field.
        _persistence_checkFetchedForSet("userPassword");
        _persistence_propertyChange("userPassword", this.userPassword, userPassword);
        this.userPassword = userPassword;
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

    public String _persistence_get_monitoringStatus() {
        _persistence_checkFetched("monitoringStatus");
        return monitoringStatus;
    }

    public void _persistence_set_monitoringStatus(String monitoringStatus) {
        _persistence_checkFetchedForSet("monitoringStatus");
        _persistence_propertyChange("monitoringStatus", this.monitoringStatus, monitoringStatus);
        this.monitoringStatus = monitoringStatus;
    }

    public String _persistence_get_rootURI() {
        _persistence_checkFetched("rootURI");
        return rootURI;
    }

    public void _persistence_set_rootURI(String rootURI) {
        _persistence_checkFetchedForSet("rootURI");
        _persistence_propertyChange("rootURI", this.rootURI, rootURI);
        this.rootURI = rootURI;
    }

    public Date _persistence_get_startTime() {
        _persistence_checkFetched("startTime");
        return startTime;
    }

    public void _persistence_set_startTime(Date startTime) {
        _persistence_checkFetchedForSet("startTime");
        _persistence_propertyChange("startTime", this.startTime, startTime);
        this.startTime = startTime;
    }

    public Integer _persistence_get_id() {
        _persistence_checkFetched("id");
        return id;
    }

    public void _persistence_set_id(Integer id) {
        _persistence_checkFetchedForSet("id");
        // Changing the id fires an ordinary change event like any other attribute; no extra
        // handling is done here.
        _persistence_propertyChange("id", this.id, id);
        this.id = id;
    }

    public Date _persistence_get_endTime() {
        _persistence_checkFetched("endTime");
        return endTime;
    }

    public void _persistence_set_endTime(Date endTime) {
        _persistence_checkFetchedForSet("endTime");
        _persistence_propertyChange("endTime", this.endTime, endTime);
        this.endTime = endTime;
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

    public String _persistence_get_userName() {
        _persistence_checkFetched("userName");
        return userName;
    }

    public void _persistence_set_userName(String userName) {
        _persistence_checkFetchedForSet("userName");
        _persistence_propertyChange("userName", this.userName, userName);
        this.userName = userName;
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

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        _persistence_listener = listener;
    }

    public void _persistence_propertyChange(String attribute, Object oldValue, Object newValue) {
        // Compares by reference, not equals(). Setting status to a new String "Active" while it
        // holds a different "Active" instance still fires an event; passing the same reference, or
        // null over null, fires none.
        if (_persistence_listener != null && oldValue != newValue) {
            // The event names this entity as its source and carries the attribute name, so one
            // listener can track every field.
            _persistence_listener.propertyChange(new PropertyChangeEvent(this, attribute, oldValue, newValue));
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
     * Does nothing; no fetch-group state is reset here.
     */
    public void _persistence_resetFetchGroup() {}

    public boolean _persistence_isAttributeFetched(String attribute) {
        // With no fetch group the entity counts as fully loaded; otherwise only attributes the
        // group contains count as fetched.
        return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    public void _persistence_checkFetched(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            // Passes loading of the missing attribute to EclipseLink's EntityManagerImpl before
            // the getter reads the field.
            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    public void _persistence_checkFetchedForSet(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            // Uses the set-specific handler, so an attribute is loaded before being overwritten
            // and the change event gets the real old value.
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }

    public List _persistence_getRelationships() {
        // Relationship data for REST output, set by the persistence layer; this class never reads
        // it itself.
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
        // The unchecked cast to T is erased at runtime, so the original throwable is thrown as-is;
        // the RuntimeException return type lets callers write throw rethrow(...) as the last
        // statement.
        throw (T) thrown;
    }
}
