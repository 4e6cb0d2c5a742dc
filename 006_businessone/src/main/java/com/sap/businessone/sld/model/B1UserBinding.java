/*
 * JPA entity for the B1UserBindings table, exposed through the data service as SBOUserBinding,
 * linking a User to a CompanyDB with a username, a confirmed flag and a timestamp. The username is
 * encrypted on the way in through setB1UserName and decrypted on the way out through
 * getB1UserName, so the mapped field always holds ciphertext. Three role flags are not persisted;
 * validate checks the superuser flag against the user's group roles. Every public accessor of a
 * mapped field goes through a _persistence_ pair that first checks the fetch group and then raises
 * a change event. The two lazy relations keep their value in value holders that the field mirrors.
 */
package com.sap.businessone.sld.model;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.cipher.CryptoCapable;
import com.sap.businessone.sld.cipher.annotation.CryptoDataAdapter;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.constants.AlgorithmEnum;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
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

@Entity
@Table(name = "B1UserBindings")
@DataService(entitySetName = "SBOUserBindings", entityName = "SBOUserBinding")
public class B1UserBinding extends BaseObject implements CryptoCapable, Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	private static final long serialVersionUID = -629603805714106768L;

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Holds the encrypted form written by setB1UserName, so the 250 character limit applies to the
	 * ciphertext, not to the plain name.
	 */
	@Basic(optional = false)
	@Column(length = 250)
	@DataServiceColumn(name = "SBOUsername")
	@CryptoDataAdapter(adapter = CipherHandler.class, algorithm = AlgorithmEnum.ALG_3DES_DEFAULT)
	private String b1UserName;

	@DataServiceColumn(name = "IsSuperuser")
	@Transient
	private Boolean isSuperUser = false;

	@DataServiceColumn(name = "IsPoweruser")
	@Transient
	private Boolean isPowerUser = false;

	@DataServiceColumn(name = "IsSupportuser")
	@Transient
	private Boolean isSupportUser = false;

	/**
	 * The field is only a mirror; the current value lives in _persistence_user_vh and is read
	 * through _persistence_get_user, which refreshes this field from the holder.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "User_Id", nullable = false)
	@DataServiceColumn(name = "User")
	private User user;

	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "CompanyDB_Id", nullable = false)
	@DataServiceColumn(name = "CompanyDatabase")
	private CompanyDB companydb;

	@DataServiceColumn(name = "Confirmed")
	private Boolean confirmed;

	@DataServiceColumn(name = "BindingTimestamp")
	@Temporal(TemporalType.TIMESTAMP)
	private Date bindingTimestamp;

	/**
	 * Set and read by EclipseLink through _persistence_setId/_persistence_setCacheKey; this key is
	 * separate from the mapped id field.
	 */
	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_companydb_vh;
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_user_vh;
	/**
	 * Receives the events raised by _persistence_propertyChange; while it is null, setters raise
	 * no events.
	 */
	protected transient PropertyChangeListener _persistence_listener;
	/**
	 * Null means every attribute counts as fetched, as in _persistence_isAttributeFetched.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;

	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	/**
	 * Returns the stored ciphertext without decrypting it; getB1UserName decrypts this value.
	 */
	public String _getB1UserName$impl() {
		return _persistence_get_b1UserName();
	}

	public void _setB1UserName$impl(String b1UserName) {
		_persistence_set_b1UserName(b1UserName);
	}

	/**
	 * The role flag accessors touch the field directly, with no fetch check and no change event,
	 * because the flags are not mapped.
	 */
	public Boolean getIsSuperUser() {
		return isSuperUser;
	}

	public void setIsSuperUser(Boolean isSuperUser) {
		this.isSuperUser = isSuperUser;
	}

	public Boolean getIsPowerUser() {
		return isPowerUser;
	}

	public void setIsPowerUser(Boolean isPowerUser) {
		this.isPowerUser = isPowerUser;
	}

	public Boolean getIsSupportUser() {
		return isSupportUser;
	}

	public void setIsSupportUser(Boolean isSupportUser) {
		this.isSupportUser = isSupportUser;
	}

	public User getUser() {
		return _persistence_get_user();
	}

	public void setUser(User user) {
		_persistence_set_user(user);
	}

	public CompanyDB getCompanydb() {
		return _persistence_get_companydb();
	}

	public void setCompanydb(CompanyDB companydb) {
		_persistence_set_companydb(companydb);
	}

	public Boolean getConfirmed() {
		return _persistence_get_confirmed();
	}

	public void setConfirmed(Boolean confirmed) {
		_persistence_set_confirmed(confirmed);
	}

	public Date getBindingTimestamp() {
		return _persistence_get_bindingTimestamp();
	}

	public void setBindingTimestamp(Date bindingTimestamp) {
		_persistence_set_bindingTimestamp(bindingTimestamp);
	}

	/**
	 * Relations contribute their ids, not whole objects, and the username contributes its stored
	 * encrypted text. Example: a new binding with only the default false flags gives 1, 31, 961,
	 * 29791, 923521, then 28630388 and 887543265 (Boolean.FALSE hashes to 1237), and the final
	 * step wraps int overflow to 1744037439.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_b1UserName() == null) ? 0 : _persistence_get_b1UserName().hashCode());
		result = prime * result + ((_persistence_get_confirmed() == null) ? 0 : _persistence_get_confirmed().hashCode());
		// The related CompanyDB and User must carry a non-null id whenever they are set, because
		// their getId().hashCode() is called here.
		result = prime * result
				+ ((_persistence_get_companydb() == null) ? 0 : _persistence_get_companydb().getId().hashCode());
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((isSuperUser == null) ? 0 : isSuperUser.hashCode());
		result = prime * result + ((isPowerUser == null) ? 0 : isPowerUser.hashCode());
		result = prime * result + ((_persistence_get_user() == null) ? 0 : _persistence_get_user().getId().hashCode());
		return result;
	}

	/**
	 * Compares the stored encrypted username, the company database id, id, the super and power
	 * user flags, confirmed and the user id. isSupportUser and bindingTimestamp are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		B1UserBinding other = (B1UserBinding) obj;
		if (_persistence_get_b1UserName() == null) {
			if (other._persistence_get_b1UserName() != null)
				return false;
		} else if (!_persistence_get_b1UserName().equals(other._persistence_get_b1UserName()))
			return false;
		// The other side's null check stops getId from being called on a missing relation; the
		// same pattern is used for user below.
		if (_persistence_get_companydb() == null) {
			if (other._persistence_get_companydb() != null)
				return false;
		} else if (other._persistence_get_companydb() == null || !_persistence_get_companydb().getId().equals(other._persistence_get_companydb().getId()))
			return false;
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null)
				return false;
		} else if (!_persistence_get_id().equals(other._persistence_get_id()))
			return false;
		if (isSuperUser == null) {
			if (other.isSuperUser != null)
				return false;
		} else if (!isSuperUser.equals(other.isSuperUser))
			return false;
		if (isPowerUser == null) {
			if (other.isPowerUser != null)
				return false;
		} else if (!isPowerUser.equals(other.isPowerUser))
			return false;
		if (_persistence_get_confirmed() == null) {
			if (other._persistence_get_confirmed() != null)
				return false;
		} else if (!_persistence_get_confirmed().equals(other._persistence_get_confirmed()))
			return false;
		if (_persistence_get_user() == null) {
			if (other._persistence_get_user() != null)
				return false;
		} else if (other._persistence_get_user() == null || !_persistence_get_user().getId().equals(other._persistence_get_user().getId()))
			return false;
		return true;
	}

	/**
	 * Prints the stored, still encrypted username.
	 */
	@Override
	public String toString() {
		return "B1UserBinding [id=" + _persistence_get_id() + ", b1UserName=" + _persistence_get_b1UserName()
				+ ", isSuperUser=" + isSuperUser + ", isPowerUser=" + isPowerUser + "]";
	}

	/**
	 * Returns quietly when no user is set, or when any of the user's groups holds a role with id
	 * 1. Otherwise a binding flagged as superuser is rejected with ODataServiceException(535).
	 */
	public void validate(EntityManager em) {
		if (null == getUser())
			return;
		User sldUser = getUser();
		// Reloads the user from the database so that its current groups are checked; under JPA
		// refresh semantics this discards unsaved in-memory changes to that user.
		em.refresh(sldUser);
		List<Grp> grps = sldUser.getGrps();
		for (Grp grp : grps) {
			if (null != grp.getRoles()) {
				for (Role role : grp.getRoles()) {
					// The first match ends the whole check, so the superuser flag is never looked
					// at for such users.
					if (role.getId().intValue() == 1) {
						return;
					}
				}
			}
		}
		if (getIsSuperUser()) {
			throw new ODataServiceException(535);
		}
	}

	public String getB1UserName() {
		CipherAdapter cryptoAdapter = this.getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		// If decryption throws for any reason, the stored value is returned unchanged instead of
		// failing.
		try {
			return (String) cryptoAdapter.decrypt(this._getB1UserName$impl());
		} catch (Exception e) {
			return this._getB1UserName$impl();
		}
	}

	public void setB1UserName(String b1UserName) {
		CipherAdapter cryptoAdapter = this.getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		// Unlike the getter, an encryption failure is rethrown wrapped in a RuntimeException, and
		// the field is left as it was.
		try {
			this._setB1UserName$impl((String) cryptoAdapter.encrypt(b1UserName));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gives the copy its own value holders so that lazy loading on one object does not change the
	 * other. It also clears the listener, fetch group, session and primary key so the copy starts
	 * untracked.
	 */
	public Object _persistence_post_clone() {
		if (_persistence_companydb_vh != null) {
			_persistence_companydb_vh = (WeavedAttributeValueHolderInterface) _persistence_companydb_vh.clone();
		}
		if (_persistence_user_vh != null) {
			_persistence_user_vh = (WeavedAttributeValueHolderInterface) _persistence_user_vh.clone();
		}
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Field-by-field copy through Object.clone; any throwable, including
	 * CloneNotSupportedException, is rethrown unchecked.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable e) {
			throw sneakyThrow(e);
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

	/**
	 * The argument is ignored; the result is always a fresh empty binding.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new B1UserBinding();
	}

	/**
	 * Names are compared by reference, so only the same interned literal matches. Any other name,
	 * including the transient role flags, returns null. Fields are read raw, with no fetch check
	 * or value holder sync.
	 */
	public Object _persistence_get(String s) {
		if (s == "companydb") {
			return companydb;
		}
		if (s == "id") {
			return id;
		}
		if (s == "bindingTimestamp") {
			return bindingTimestamp;
		}
		if (s == "confirmed") {
			return confirmed;
		}
		if (s == "user") {
			return user;
		}
		if (s == "b1UserName") {
			return b1UserName;
		}
		return null;
	}

	/**
	 * Writes the raw field with no fetch check and no change event; unknown names are ignored
	 * silently.
	 */
	public void _persistence_set(String s, Object o) {
		if (s == "companydb") {
			companydb = (CompanyDB) o;
			return;
		}
		if (s == "id") {
			id = (Integer) o;
			return;
		}
		if (s == "bindingTimestamp") {
			bindingTimestamp = (Date) o;
			return;
		}
		if (s == "confirmed") {
			confirmed = (Boolean) o;
			return;
		}
		if (s == "user") {
			user = (User) o;
			return;
		}
		if (s == "b1UserName") {
			b1UserName = (String) o;
			return;
		}
	}

	/**
	 * Builds a holder around the current field value only when none exists, and marks it as newly
	 * created so that _persistence_get_companydb_vh resyncs it.
	 */
	protected void _persistence_initialize_companydb_vh() {
		if (_persistence_companydb_vh == null) {
			_persistence_companydb_vh = new ValueHolder(companydb);
			_persistence_companydb_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * For a newly created or property-coordinated holder, the value is read through the getter and
	 * pushed back through the setter only when the references differ, so the holder and the field
	 * agree before the holder is handed out.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_companydb_vh() {
		_persistence_initialize_companydb_vh();
		if (_persistence_companydb_vh.isCoordinatedWithProperty()
				|| _persistence_companydb_vh.isNewlyWeavedValueHolder()) {
			CompanyDB db = _persistence_get_companydb();
			if (db != _persistence_companydb_vh.getValue()) {
				_persistence_set_companydb(db);
			}
		}
		return _persistence_companydb_vh;
	}

	/**
	 * An instantiated holder has its value copied into the field through the setter, which raises
	 * a change event. An uninstantiated one clears the field so the next read goes through the
	 * holder.
	 */
	public void _persistence_set_companydb_vh(WeavedAttributeValueHolderInterface wavhi) {
		_persistence_companydb_vh = wavhi;
		if (wavhi.isInstantiated()) {
			CompanyDB db = _persistence_get_companydb();
			Object value = wavhi.getValue();
			if (db != value) {
				_persistence_set_companydb((CompanyDB) value);
			}
		} else {
			companydb = null;
		}
	}

	public CompanyDB _persistence_get_companydb() {
		_persistence_checkFetched("companydb");
		_persistence_initialize_companydb_vh();
		// The holder is the source of truth: the field is overwritten from it on every read, and
		// reading it is what loads the lazy relation.
		companydb = (CompanyDB) _persistence_companydb_vh.getValue();
		return companydb;
	}

	public void _persistence_set_companydb(CompanyDB companydb) {
		_persistence_checkFetchedForSet("companydb");
		_persistence_initialize_companydb_vh();
		// The old value is taken from the holder rather than the field so that the change event
		// reports the real previous value. The field and the holder are then both set to the new
		// value.
		this.companydb = (CompanyDB) _persistence_companydb_vh.getValue();
		_persistence_propertyChange("companydb", this.companydb, companydb);
		this.companydb = companydb;
		_persistence_companydb_vh.setValue(companydb);
	}

	public Integer _persistence_get_id() {
		_persistence_checkFetched("id");
		return id;
	}

	/**
	 * The event is raised before assignment because it needs the old value. The same order applies
	 * to the other scalar setters.
	 */
	public void _persistence_set_id(Integer id) {
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	public Date _persistence_get_bindingTimestamp() {
		_persistence_checkFetched("bindingTimestamp");
		return bindingTimestamp;
	}

	public void _persistence_set_bindingTimestamp(Date bindingTimestamp) {
		_persistence_checkFetchedForSet("bindingTimestamp");
		_persistence_propertyChange("bindingTimestamp", this.bindingTimestamp, bindingTimestamp);
		this.bindingTimestamp = bindingTimestamp;
	}

	public Boolean _persistence_get_confirmed() {
		_persistence_checkFetched("confirmed");
		return confirmed;
	}

	public void _persistence_set_confirmed(Boolean confirmed) {
		_persistence_checkFetchedForSet("confirmed");
		_persistence_propertyChange("confirmed", this.confirmed, confirmed);
		this.confirmed = confirmed;
	}

	/**
	 * Mirrors the companydb holder logic for the lazy user relation.
	 */
	protected void _persistence_initialize_user_vh() {
		if (_persistence_user_vh == null) {
			_persistence_user_vh = new ValueHolder(user);
			_persistence_user_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public WeavedAttributeValueHolderInterface _persistence_get_user_vh() {
		_persistence_initialize_user_vh();
		if (_persistence_user_vh.isCoordinatedWithProperty() || _persistence_user_vh.isNewlyWeavedValueHolder()) {
			User user = _persistence_get_user();
			if (user != _persistence_user_vh.getValue()) {
				_persistence_set_user(user);
			}
		}
		return _persistence_user_vh;
	}

	public void _persistence_set_user_vh(WeavedAttributeValueHolderInterface wavhi) {
		_persistence_user_vh = wavhi;
		if (wavhi.isInstantiated()) {
			User user = _persistence_get_user();
			Object value = wavhi.getValue();
			if (user != value) {
				_persistence_set_user((User) value);
			}
		} else {
			this.user = null;
		}
	}

	public User _persistence_get_user() {
		_persistence_checkFetched("user");
		_persistence_initialize_user_vh();
		user = (User) _persistence_user_vh.getValue();
		return user;
	}

	/**
	 * Same steps as _persistence_set_companydb: read the old value from the holder, raise the
	 * event, then update the field and the holder.
	 */
	public void _persistence_set_user(User user) {
		_persistence_checkFetchedForSet("user");
		_persistence_initialize_user_vh();
		this.user = (User) _persistence_user_vh.getValue();
		_persistence_propertyChange("user", this.user, user);
		this.user = user;
		_persistence_user_vh.setValue(user);
	}

	public String _persistence_get_b1UserName() {
		_persistence_checkFetched("b1UserName");
		return b1UserName;
	}

	public void _persistence_set_b1UserName(String b1UserName) {
		_persistence_checkFetchedForSet("b1UserName");
		_persistence_propertyChange("b1UserName", this.b1UserName, b1UserName);
		this.b1UserName = b1UserName;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	/**
	 * Fires only when a listener is set and the references differ. Setting the same Integer
	 * instance raises nothing, while two distinct but equal Dates still raise an event.
	 */
	public void _persistence_propertyChange(String s, Object o, Object o1) {
		if (_persistence_listener != null && o != o1) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, s, o, o1));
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

	public void _persistence_setShouldRefreshFetchGroup(boolean z) {
		_persistence_shouldRefreshFetchGroup = z;
	}

	public void _persistence_resetFetchGroup() {
	}

	/**
	 * With no fetch group every attribute counts as fetched; otherwise only those contained in the
	 * group count.
	 */
	public boolean _persistence_isAttributeFetched(String s) {
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(s);
	}

	/**
	 * Unfetched attributes are handed to EclipseLink before the field is read; the setter variant
	 * does the same before a write.
	 */
	public void _persistence_checkFetched(String s) {
		if (!_persistence_isAttributeFetched(s)) {
			EntityManagerImpl.processUnfetchedAttribute(this, s);
		}
	}

	public void _persistence_checkFetchedForSet(String s) {
		if (!_persistence_isAttributeFetched(s)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, s);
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

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked throwable escape without a throws clause. The
		// RuntimeException return type only lets callers write "throw sneakyThrow(e)"; the method
		// never returns normally.
		throw (T) thrown;
	}

}
