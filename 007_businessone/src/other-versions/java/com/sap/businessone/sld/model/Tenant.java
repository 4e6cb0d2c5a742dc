/*
 * Maps a row of the Tenants table to a JPA entity published as the Tenants entity set. It has an
 * integer key, a lazy many-to-one link to its SUnit hosting unit and a lazy one-to-one link to its
 * CompanyDB. The id uses a fetch-checked getter and a setter that reports the change before
 * storing it. Each link is held twice, in a plain field and in a value holder created on first
 * use. Link getters refresh the field from the holder and link setters write both, so reads rely
 * on the holder, and the _vh methods let EclipseLink read or replace holders while keeping the
 * field in step.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * Marked insertable = false on the data service annotation, and it also implements the lazy-holder
 * weaving interface.
 */
@Entity
@Table(name = "Tenants")
@DataService(entitySetName = "Tenants", 
	entityName = "Tenant", 
	insertable = false)
public class Tenant extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	/**
	 * One object shared by every Tenant, public so callers can synchronize on a common monitor; it
	 * holds no data.
	 */
	public static final Object LOCK = new Object();

	private static final long serialVersionUID = 1991487392845688679L;

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Mirrors the hosting-unit holder's value. Getters overwrite this field from the holder, so
	 * once the holder exists a write to the field alone lasts only until the next read. companyDB
	 * below works the same way.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "HostingUnit_Id")
	@DataServiceColumn(name = "ServiceUnit")
	private SUnit hostingUnit;

	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "CompanyDB_Id")
	@DataServiceColumn(name = "CompanyDatabase")
	private CompanyDB companyDB;

	// EclipseLink weaving state
	protected transient Object _persistence_primaryKey;

	protected transient CacheKey _persistence_cacheKey;

	/**
	 * Null until first access, when _persistence_initialize_hostingUnit_vh fills it. It is not
	 * mapped or bound to XML, but Java serialization still keeps it because it lacks the transient
	 * keyword.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_hostingUnit_vh;

	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_companyDB_vh;

	protected transient PropertyChangeListener _persistence_listener;

	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	protected transient boolean _persistence_shouldRefreshFetchGroup;

	protected transient Session _persistence_session;

	protected transient List _persistence_relationshipInfo;

	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public SUnit getHostingUnit() {
		return _persistence_get_hostingUnit();
	}

	public void setHostingUnit(SUnit hostingUnit) {
		_persistence_set_hostingUnit(hostingUnit);
	}

	public CompanyDB getCompanyDB() {
		return _persistence_get_companyDB();
	}

	public void setCompanyDB(CompanyDB companyDb) {
		_persistence_set_companyDB(companyDb);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Example: companyDB null, hostingUnit null and id 7 give 31, then 31*31 = 961, then
		// 31*961+7 = 29798. A non-null link adds its own hashCode, read through the holder.
		result = prime
				* result
				+ ((_persistence_get_companyDB() == null) ? 0
						: _persistence_get_companyDB().hashCode());
		result = prime
				* result
				+ ((_persistence_get_hostingUnit() == null) ? 0
						: _persistence_get_hostingUnit().hashCode());
		result = prime * result
				+ ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Tenant other = (Tenant) obj;
		// Both links are read through their holders, so comparing Tenants may resolve the lazy
		// SUnit and CompanyDB and relies on those classes' own equals.
		if (_persistence_get_companyDB() == null) {
			if (other._persistence_get_companyDB() != null)
				return false;
		} else if (!_persistence_get_companyDB().equals(other._persistence_get_companyDB()))
			return false;
		if (_persistence_get_hostingUnit() == null) {
			if (other._persistence_get_hostingUnit() != null)
				return false;
		} else if (!_persistence_get_hostingUnit().equals(other._persistence_get_hostingUnit()))
			return false;
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null)
				return false;
		} else if (!_persistence_get_id().equals(other._persistence_get_id()))
			return false;
		return true;
	}

	public Object _persistence_post_clone() {
		// Gives the copy its own holder objects, so setValue on the copy goes to a separate
		// holder. It then clears the listener, fetch group, session and primary key.
		if (_persistence_hostingUnit_vh != null)
			_persistence_hostingUnit_vh = (WeavedAttributeValueHolderInterface) _persistence_hostingUnit_vh.clone();
		if (_persistence_companyDB_vh != null)
			_persistence_companyDB_vh = (WeavedAttributeValueHolderInterface) _persistence_companyDB_vh.clone();
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	public Object _persistence_shallow_clone() {
		try {
			// Checked or unchecked failures from clone propagate unchanged through rethrow.
			return super.clone();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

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

	public Object _persistence_new(PersistenceObject object) {
		return new Tenant();
	}

	// attribute names are interned by EclipseLink, so identity comparison is used
	public Object _persistence_get(String s) {
		// Returns the raw field without a fetch check; for a link this can lag behind the holder
		// until a getter refreshes it. Unknown names give null.
		if (s == "hostingUnit")
			return hostingUnit;
		if (s == "companyDB")
			return companyDB;
		if (s == "id")
			return id;
		return null;
	}

	public void _persistence_set(String s, Object o) {
		// Sets the raw field only, bypassing the holder, events and fetch check. If the holder
		// already exists, the next getter replaces this value with the holder's.
		if (s == "hostingUnit") {
			hostingUnit = (SUnit) o;
			return;
		}
		if (s == "companyDB") {
			companyDB = (CompanyDB) o;
			return;
		}
		if (s == "id") {
			id = (Integer) o;
			return;
		}
	}

	protected void _persistence_initialize_hostingUnit_vh() {
		// Created only once. The holder wraps whatever the field holds at that moment, so a field
		// value set earlier through _persistence_set is adopted, and the newly-weaved flag marks
		// the holder as built here rather than supplied.
		if (_persistence_hostingUnit_vh == null) {
			_persistence_hostingUnit_vh = new ValueHolder(hostingUnit);
			_persistence_hostingUnit_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public WeavedAttributeValueHolderInterface _persistence_get_hostingUnit_vh() {
		_persistence_initialize_hostingUnit_vh();
		// When the holder is coordinated or newly built, this reads the link through the getter.
		// If that is a different object from the holder's value, it pushes it back through the
		// setter, then returns the holder.
		if (_persistence_hostingUnit_vh.isCoordinatedWithProperty()
				|| _persistence_hostingUnit_vh.isNewlyWeavedValueHolder()) {
			SUnit unit = _persistence_get_hostingUnit();
			if (unit != _persistence_hostingUnit_vh.getValue())
				_persistence_set_hostingUnit(unit);
		}
		return _persistence_hostingUnit_vh;
	}

	public void _persistence_set_hostingUnit_vh(WeavedAttributeValueHolderInterface wavhi) {
		_persistence_hostingUnit_vh = wavhi;
		// If the new holder is instantiated and its value differs by reference from the current
		// one, the value goes through the setter and fires a change event. A holder not yet
		// instantiated is not read, and the field is cleared to null instead of keeping a stale
		// object.
		if (wavhi.isInstantiated()) {
			SUnit unit = _persistence_get_hostingUnit();
			Object value = wavhi.getValue();
			if (unit != value)
				_persistence_set_hostingUnit((SUnit) value);
		} else {
			hostingUnit = null;
		}
	}

	public SUnit _persistence_get_hostingUnit() {
		_persistence_checkFetched("hostingUnit");
		_persistence_initialize_hostingUnit_vh();
		// The holder is the source of truth: its value overwrites the field on every read, which
		// may trigger the lazy load.
		hostingUnit = (SUnit) _persistence_hostingUnit_vh.getValue();
		return hostingUnit;
	}

	public void _persistence_set_hostingUnit(SUnit hostingUnit) {
		_persistence_checkFetchedForSet("hostingUnit");
		_persistence_initialize_hostingUnit_vh();
		// Refreshes the field from the holder first so the change event carries the holder's
		// current value as the old one. It then stores the new value in both field and holder,
		// keeping them the same reference.
		this.hostingUnit = (SUnit) _persistence_hostingUnit_vh.getValue();
		_persistence_propertyChange("hostingUnit", this.hostingUnit, hostingUnit);
		this.hostingUnit = hostingUnit;
		_persistence_hostingUnit_vh.setValue(hostingUnit);
	}

	/**
	 * Same lazy creation as for the hosting unit, wrapping the current companyDB field.
	 */
	protected void _persistence_initialize_companyDB_vh() {
		if (_persistence_companyDB_vh == null) {
			_persistence_companyDB_vh = new ValueHolder(companyDB);
			_persistence_companyDB_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public WeavedAttributeValueHolderInterface _persistence_get_companyDB_vh() {
		_persistence_initialize_companyDB_vh();
		if (_persistence_companyDB_vh.isCoordinatedWithProperty()
				|| _persistence_companyDB_vh.isNewlyWeavedValueHolder()) {
			CompanyDB db = _persistence_get_companyDB();
			if (db != _persistence_companyDB_vh.getValue())
				_persistence_set_companyDB(db);
		}
		return _persistence_companyDB_vh;
	}

	public void _persistence_set_companyDB_vh(WeavedAttributeValueHolderInterface wavhi) {
		// Same replace-and-resync rule as _persistence_set_hostingUnit_vh: an uninstantiated
		// holder clears the field.
		_persistence_companyDB_vh = wavhi;
		if (wavhi.isInstantiated()) {
			CompanyDB db = _persistence_get_companyDB();
			Object value = wavhi.getValue();
			if (db != value)
				_persistence_set_companyDB((CompanyDB) value);
		} else {
			companyDB = null;
		}
	}

	public CompanyDB _persistence_get_companyDB() {
		_persistence_checkFetched("companyDB");
		_persistence_initialize_companyDB_vh();
		companyDB = (CompanyDB) _persistence_companyDB_vh.getValue();
		return companyDB;
	}

	public void _persistence_set_companyDB(CompanyDB companyDB) {
		_persistence_checkFetchedForSet("companyDB");
		_persistence_initialize_companyDB_vh();
		// The old value comes from the holder, not the field, so the event reports what reads saw;
		// field and holder end up with the same reference.
		this.companyDB = (CompanyDB) _persistence_companyDB_vh.getValue();
		_persistence_propertyChange("companyDB", this.companyDB, companyDB);
		this.companyDB = companyDB;
		_persistence_companyDB_vh.setValue(companyDB);
	}

	public Integer _persistence_get_id() {
		_persistence_checkFetched("id");
		return id;
	}

	public void _persistence_set_id(Integer id) {
		_persistence_checkFetchedForSet("id");
		// A plain scalar with no holder, so the field itself is the value, and the event fires
		// before the field is replaced.
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	public void _persistence_propertyChange(String s, Object o, Object o1) {
		// Fires only when a listener is attached and old and new differ by reference. Setting the
		// same SUnit object again sends nothing, while an equal but distinct object sends an
		// event.
		if (_persistence_listener != null && o != o1)
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, s, o, o1));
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

	public void _persistence_setShouldRefreshFetchGroup(boolean z) {
		_persistence_shouldRefreshFetchGroup = z;
	}

	public void _persistence_resetFetchGroup() {
	}

	public boolean _persistence_isAttributeFetched(String s) {
		// With no fetch group, every attribute counts as fetched, links included.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(s);
	}

	public void _persistence_checkFetched(String s) {
		if (!_persistence_isAttributeFetched(s))
			EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker) this, s);
	}

	public void _persistence_checkFetchedForSet(String s) {
		if (!_persistence_isAttributeFetched(s))
			EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker) this, s);
	}

	public List _persistence_getRelationships() {
		return _persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(List list) {
		_persistence_relationshipInfo = list;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to the erased T throws the original object; the return type exists
		// only so callers can write throw rethrow(e).
		throw (T) thrown;
	}
}
