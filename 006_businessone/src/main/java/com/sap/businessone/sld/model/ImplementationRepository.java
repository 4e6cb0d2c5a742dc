/*
 * Maps one implementation repository record (its URI, status, description, an optional one-to-one
 * reseller and three monitoring fields) to a JPA entity that is also exposed through the
 * DataService annotations. Every public getter and setter delegates to a matching
 * _persistence_get_ or _persistence_set_ method. That method first checks the entity's fetch
 * group. A setter then reports the old and new value to any registered property change listener
 * before storing. The reseller is read and written through a value holder so it can load lazily,
 * while _persistence_get and _persistence_set give name-based field access that skips those
 * checks.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.model.sharedFolder.BaseSharedFolder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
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

@DataService(entityName = "ImplementationRepository", entitySetName = "ImplementationRepositories")
@Entity
@Table(name = "ImplementationRepositories")
public class ImplementationRepository extends BaseSharedFolder implements Cloneable, PersistenceWeaved,
		PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy,
		ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = 6090768041281308059L;

	/**
	 * Shared by every instance and reachable from other classes; nothing in this class
	 * synchronizes on it.
	 */
	public static final Object LOCK = new Object();

	@DataServiceColumn(name = "ID")
	@Id
	private Integer id;

	@DataServiceColumn(name = "URI")
	@Basic(optional = false)
	@Column(unique = true, length = 2000)
	private String uri;

	@DataServiceColumn(name = "Status")
	@Column(length = 100)
	private String status = "Available";

	@DataServiceColumn(name = "Description")
	@Column(length = 250)
	private String description;

	@DataServiceColumn(name = "Reseller")
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Reseller_Id")
	private Reseller reseller;

    @Column(length=100)
	private String monitoringStatus;
	
	@Temporal(TemporalType.TIMESTAMP)
    private Date monitoringTime;
	
    @Column(length=2048)
	private String monitoringMessage;

	// EclipseLink weaving state: identity, lazy loading, change tracking and fetch groups
	protected transient Object _persistence_primaryKey;
	/**
	 * Set and read by the persistence layer through _persistence_setCacheKey and
	 * _persistence_getCacheKey.
	 */
	protected transient CacheKey _persistence_cacheKey;
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_reseller_vh;
	protected transient PropertyChangeListener _persistence_listener;
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	/**
	 * Only stored and returned by its accessor pair; no code here reads it to decide anything.
	 */
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	/**
	 * Like _persistence_href below, only held for the persistence layer through a plain getter and
	 * setter.
	 */
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;
	
	/**
	 * Goes through the value holder, so calling it may trigger loading of the reseller and also
	 * overwrites the reseller field with the holder's value.
	 */
	public Reseller getReseller() {
		return _persistence_get_reseller();
	}

	public void setReseller(Reseller reseller) {
		this._persistence_set_reseller(reseller);
	}

	@Override
	public Integer getId() {
		return _persistence_get_id();
	}

	@Override
	public void setId(Integer id) {
		this._persistence_set_id(id);
	}

	public String getUri() {
		return _persistence_get_uri();
	}

	public void setUri(String uri) {
		this._persistence_set_uri(uri);
	}

	public String getStatus() {
		return _persistence_get_status();
	}

	public void setStatus(String status) {
		this._persistence_set_status(status);
	}

	public String getDescription() {
		return _persistence_get_description();
	}

	public void setDescription(String description) {
		this._persistence_set_description(description);
	}

	/**
	 * Combines description, id, status and uri with multiplier 31, matching the fields equals
	 * compares; reseller and monitoring fields are left out. With all four null the result is 1,
	 * 31, 961, 29791, 923521. Each getter call also runs the fetch-group check.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((_persistence_get_description() == null) ? 0 : _persistence_get_description().hashCode());
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_status() == null) ? 0 : _persistence_get_status().hashCode());
		result = prime * result + ((_persistence_get_uri() == null) ? 0 : _persistence_get_uri().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so an instance of a subclass is never equal to an
		// ImplementationRepository.
		if (getClass() != obj.getClass())
			return false;
		ImplementationRepository other = (ImplementationRepository) obj;
		// Each field is compared null-safely: two nulls match, and one null against a value does
		// not.
		if (_persistence_get_description() == null) {
			if (other._persistence_get_description() != null)
				return false;
		} else if (!_persistence_get_description().equals(other._persistence_get_description()))
			return false;
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null)
				return false;
		} else if (!_persistence_get_id().equals(other._persistence_get_id()))
			return false;
		if (_persistence_get_status() == null) {
			if (other._persistence_get_status() != null)
				return false;
		} else if (!_persistence_get_status().equals(other._persistence_get_status()))
			return false;
		if (_persistence_get_uri() == null) {
			if (other._persistence_get_uri() != null)
				return false;
		} else if (!_persistence_get_uri().equals(other._persistence_get_uri()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Reseller is not printed, so toString never reads the value holder.
		return "ImplementationRepository [id=" + _persistence_get_id() + ", uRI=" + _persistence_get_uri() + ", status="
				+ _persistence_get_status() + ", description=" + _persistence_get_description() + "]";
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

	/**
	 * Gives the copy its own value holder instead of sharing the original's, and clears listener,
	 * fetch group, session and primary key so the copy carries none of the original's tracking
	 * state.
	 */
	public Object _persistence_post_clone() {
		if (_persistence_reseller_vh != null) {
			_persistence_reseller_vh = (WeavedAttributeValueHolderInterface) _persistence_reseller_vh.clone();
		}
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * super.clone copies fields as they are; any Throwable from it is rethrown unchanged and
	 * undeclared, and the throw keyword is there only because sneakyThrow never returns normally.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Returns the separately held primary-key object, not the id field that getId reads.
	 */
	public Object _persistence_getId() {
		return _persistence_primaryKey;
	}

	public void _persistence_setId(Object o) {
		_persistence_primaryKey = o;
	}

	public CacheKey _persistence_getCacheKey() {
		return _persistence_cacheKey;
	}

	public void _persistence_setCacheKey(CacheKey key) {
		_persistence_cacheKey = key;
	}

	/**
	 * The argument is ignored; the result is a fresh entity with default field values.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new ImplementationRepository();
	}

	// Attribute names are interned by EclipseLink, so identity comparison is used
	public Object _persistence_get(String s) {
		// Reads fields directly with no fetch check and no value-holder access, so reseller may be
		// null here before the holder has been read; an unknown name returns null.
		if (s == "monitoringTime") {
			return monitoringTime;
		}
		if (s == "monitoringStatus") {
			return monitoringStatus;
		}
		if (s == "reseller") {
			return reseller;
		}
		if (s == "description") {
			return description;
		}
		if (s == "id") {
			return id;
		}
		if (s == "monitoringMessage") {
			return monitoringMessage;
		}
		if (s == "uri") {
			return uri;
		}
		if (s == "status") {
			return status;
		}
		return null;
	}

	/**
	 * Writes fields directly with no fetch check and no change event; a value of the wrong type
	 * throws ClassCastException, and an unknown name is silently ignored.
	 */
	public void _persistence_set(String s, Object o) {
		if (s == "monitoringTime") {
			monitoringTime = (Date) o;
			return;
		}
		if (s == "monitoringStatus") {
			monitoringStatus = (String) o;
			return;
		}
		if (s == "reseller") {
			reseller = (Reseller) o;
			return;
		}
		if (s == "description") {
			description = (String) o;
			return;
		}
		if (s == "id") {
			id = (Integer) o;
			return;
		}
		if (s == "monitoringMessage") {
			monitoringMessage = (String) o;
			return;
		}
		if (s == "uri") {
			uri = (String) o;
			return;
		}
		if (s == "status") {
			status = (String) o;
			return;
		}
	}

	public Date _persistence_get_monitoringTime() {
		_persistence_checkFetched("monitoringTime");
		return monitoringTime;
	}

	public void _persistence_set_monitoringTime(Date monitoringTime) {
		_persistence_checkFetchedForSet("monitoringTime");
		// The event is fired before assignment so the field still holds the old value it reports.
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

	/**
	 * Creates the holder on first need, wrapping whatever the reseller field holds at that moment,
	 * and marks it newly created so _persistence_get_reseller_vh knows to re-sync it.
	 */
	protected void _persistence_initialize_reseller_vh() {
		if (_persistence_reseller_vh == null) {
			_persistence_reseller_vh = new ValueHolder(reseller);
			_persistence_reseller_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * When the holder is coordinated with the field or newly created, the reseller is read through
	 * the getter and written back through the setter only if it differs by reference from the
	 * holder's value.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_reseller_vh() {
		_persistence_initialize_reseller_vh();
		if (_persistence_reseller_vh.isCoordinatedWithProperty() || _persistence_reseller_vh.isNewlyWeavedValueHolder()) {
			Reseller reseller = _persistence_get_reseller();
			if (reseller != _persistence_reseller_vh.getValue()) {
				_persistence_set_reseller(reseller);
			}
		}
		return _persistence_reseller_vh;
	}

	/**
	 * An instantiated holder pushes its value into the field through the setter, which fires a
	 * change event; an uninstantiated one clears the field so later reads get the value from the
	 * holder.
	 */
	public void _persistence_set_reseller_vh(WeavedAttributeValueHolderInterface valueHolder) {
		_persistence_reseller_vh = valueHolder;
		if (valueHolder.isInstantiated()) {
			Reseller reseller = _persistence_get_reseller();
			Object value = valueHolder.getValue();
			if (reseller != value) {
				_persistence_set_reseller((Reseller) value);
			}
		} else {
			this.reseller = null;
		}
	}

	/**
	 * Every read overwrites the field with the holder's value, so the holder wins over any value
	 * assigned directly to the field.
	 */
	public Reseller _persistence_get_reseller() {
		_persistence_checkFetched("reseller");
		_persistence_initialize_reseller_vh();
		reseller = (Reseller) _persistence_reseller_vh.getValue();
		return reseller;
	}

	public void _persistence_set_reseller(Reseller reseller) {
		_persistence_checkFetchedForSet("reseller");
		_persistence_initialize_reseller_vh();
		// The old value is taken from the holder first, so the change event reports the reseller
		// actually held rather than a possibly stale field; afterwards both field and holder get
		// the new value.
		this.reseller = (Reseller) _persistence_reseller_vh.getValue();
		_persistence_propertyChange("reseller", this.reseller, reseller);
		this.reseller = reseller;
		_persistence_reseller_vh.setValue(reseller);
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

	public Integer _persistence_get_id() {
		_persistence_checkFetched("id");
		return id;
	}

	public void _persistence_set_id(Integer id) {
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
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

	public String _persistence_get_uri() {
		_persistence_checkFetched("uri");
		return uri;
	}

	public void _persistence_set_uri(String uri) {
		_persistence_checkFetchedForSet("uri");
		_persistence_propertyChange("uri", this.uri, uri);
		this.uri = uri;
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

	public void _persistence_propertyChange(String name, Object oldValue, Object newValue) {
		// Compares by reference: two equal but distinct strings still fire an event, null to null
		// fires none, and nothing fires while no listener is set.
		if (_persistence_listener != null && oldValue != newValue) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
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

	public void _persistence_resetFetchGroup() {
	}

	public boolean _persistence_isAttributeFetched(String attribute) {
		// A null fetch group counts every attribute as fetched; otherwise only attributes the
		// group contains are.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	/**
	 * Called by every typed getter; an unfetched attribute is handed to EntityManagerImpl before
	 * the field is read.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	/**
	 * Same check as _persistence_checkFetched, but reports a write through the ForSet variant so
	 * setters are handled separately from reads.
	 */
	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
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
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so no ClassCastException occurs and the original
		// throwable propagates unchanged, whether it is checked or not.
		throw (T) thrown;
	}
}
