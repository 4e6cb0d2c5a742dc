/*
 * Maps a stored record that binds a username and a password, kept encrypted with the default 3DES
 * cipher handler, one-to-one to a User, and exposes it through the OData data service as not
 * updatable. Public getters and setters route through the _persistence_get_ and _persistence_set_
 * accessors. Those accessors first ask the fetch group whether the attribute is loaded, then
 * report each change to the EclipseLink change listener before writing the field. The lazy user
 * relation lives in a value holder that is kept in step with the plain user field. getPassword and
 * setPassword wrap the raw accessors with a crypto adapter from the base object, so values written
 * through setPassword reach the column encrypted.
 */
package com.sap.businessone.sld.model;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.cipher.CryptoCapable;
import com.sap.businessone.sld.cipher.annotation.CryptoDataAdapter;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.constants.AlgorithmEnum;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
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
@Table(name = "NamedUserBindings")
@DataService(entitySetName = "NamedUserBindings", entityName = "NamedUserBinding", updatable = false)
public final class NamedUserBinding extends BaseObject implements CryptoCapable, Cloneable, PersistenceWeaved,
		PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy,
		ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = -4538772649230001546L;

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	@Column(length = 250)
	@DataServiceColumn(name = "Username")
	private String username;

	/**
	 * Each binding points to exactly one User, and the unique, non-null join column means no two
	 * bindings share a User; loading is deferred through _persistence_user_vh.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "User_Id", nullable = false, unique = true)
	@DataServiceColumn(name = "User")
	private User user;

	/**
	 * The column holds ciphertext, and the annotation names the same handler and algorithm that
	 * getPassword and setPassword pass to getCryptoAdapter, so the three must change together.
	 */
	@CryptoDataAdapter(adapter = CipherHandler.class, algorithm = AlgorithmEnum.ALG_3DES_DEFAULT)
	@Column(length = 250)
	@DataServiceColumn(name = "Password")
	private String password;

	/**
	 * This is the primary key as tracked by the persistence layer, held apart from id;
	 * _persistence_post_clone clears it.
	 */
	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	/**
	 * Holds the lazily loaded user; it is created on first access, wrapping whatever the user
	 * field holds then.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_user_vh;
	/**
	 * Receives a PropertyChangeEvent for each setter call that changes a value; while it is null
	 * no change is reported.
	 */
	protected transient PropertyChangeListener _persistence_listener;
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;

	public User getUser() {
		return _persistence_get_user();
	}

	public void setUser(User user) {
		_persistence_set_user(user);
	}

	public String getUsername() {
		return _persistence_get_username();
	}

	public void setUsername(String username) {
		_persistence_set_username(username);
	}

	// Raw (encrypted) password as stored
	public String _getPassword$impl() {
		return _persistence_get_password();
	}

	/**
	 * Writes the value exactly as given, with no encryption; setPassword is the path that
	 * encrypts.
	 */
	public void _setPassword$impl(String password) {
		_persistence_set_password(password);
	}

	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	@Override
	public int hashCode() {
		// Combines the four attributes with the usual multiply-by-31 scheme, reading through the
		// persistence getters so unfetched attributes load first; for the user only its id counts.
		// With all four null the result is 1 multiplied by 31 four times, which is 923521.
		int prime = 31;
		int result = 1;
		result = prime * result + (_persistence_get_id() == null ? 0 : _persistence_get_id().hashCode());
		result = prime * result + (_persistence_get_password() == null ? 0 : _persistence_get_password().hashCode());
		result = prime * result + (_persistence_get_user() == null ? 0 : _persistence_get_user().getId().hashCode());
		result = prime * result + (_persistence_get_username() == null ? 0 : _persistence_get_username().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Compares the same four attributes as hashCode, through the persistence getters, and
		// compares the user with its own equals.
		if (obj != null && getClass() == obj.getClass()) {
			NamedUserBinding other = (NamedUserBinding) obj;
			return Objects.equals(_persistence_get_id(), other._persistence_get_id())
					&& Objects.equals(_persistence_get_password(), other._persistence_get_password())
					&& Objects.equals(_persistence_get_user(), other._persistence_get_user())
					&& Objects.equals(_persistence_get_username(), other._persistence_get_username());
		}
		return false;
	}

	@Override
	public String toString() {
		return "NamedUserBinding [id=" + _persistence_get_id() + ", username=" + _persistence_get_username() + ", user="
				+ _persistence_get_user() + ", password=" + _persistence_get_password() + "]";
	}

	// Falls back to the stored value when decryption fails
	public String getPassword() {
		// Uses the same handler and algorithm as the field annotation.
		CipherAdapter cryptoAdapter = getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		String decroptedText = null;
		try {
			// The cast sits inside the try, so a non-String result also falls into the catch
			// below.
			decroptedText = (String) cryptoAdapter.decrypt(_getPassword$impl());
		} catch (Exception e) {
			decroptedText = _getPassword$impl();
		}
		return decroptedText;
	}

	// Fails when encryption fails, so the given value is never stored unencrypted
	public void setPassword(String password) {
		CipherAdapter cryptoAdapter = getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		String encryptionText = null;
		try {
			// A non-String result fails the cast inside the try and is wrapped in the same
			// RuntimeException as an encryption error.
			encryptionText = (String) cryptoAdapter.encrypt(password);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Reached only after encryption succeeded; the raw setter runs the fetch check, so the
		// change listener sees the ciphertext.
		_setPassword$impl(encryptionText);
	}

	/**
	 * Runs on the copy made by _persistence_shallow_clone. It gives the copy its own value holder
	 * so the two objects share no lazy user state. It also drops the listener, fetch group,
	 * session and primary key, so the copy is not tied to the original's tracking.
	 */
	public Object _persistence_post_clone() {
		if (_persistence_user_vh != null) {
			_persistence_user_vh = (WeavedAttributeValueHolderInterface) _persistence_user_vh.clone();
		}
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	public Object _persistence_shallow_clone() {
		try {
			// Any throwable from the superclass clone, checked ones included, is passed on
			// unchanged through rethrow$.
			return super.clone();
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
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
	 * Returns a blank instance; the argument is ignored.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new NamedUserBinding();
	}

	// Attribute names are interned, so identity comparison is used
	public Object _persistence_get(String s) {
		if (s == "password") {
			return password;
		}
		if (s == "id") {
			return id;
		}
		if (s == "user") {
			return user;
		}
		if (s == "username") {
			return username;
		}
		return null;
	}

	/**
	 * Writes fields directly, with no fetch check, change event or value holder update. Setting
	 * user here leaves _persistence_user_vh as it was, and an unknown name is ignored.
	 */
	public void _persistence_set(String s, Object o) {
		if (s == "password") {
			password = (String) o;
			return;
		}
		if (s == "id") {
			id = (Integer) o;
			return;
		}
		if (s == "user") {
			user = (User) o;
			return;
		}
		if (s == "username") {
			username = (String) o;
			return;
		}
	}

	public String _persistence_get_password() {
		// Loads the attribute first if the fetch group leaves it out; the other plain getters
		// follow the same pattern.
		_persistence_checkFetched("password");
		return password;
	}

	public void _persistence_set_password(String password) {
		_persistence_checkFetchedForSet("password");
		// The event fires before the field changes and carries the old and the new value.
		_persistence_propertyChange("password", this.password, password);
		this.password = password;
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

	protected void _persistence_initialize_user_vh() {
		// Wraps the current user field only once. The newly-weaved flag makes
		// _persistence_get_user_vh resync field and holder on its first call.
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
		// An instantiated holder's value is copied into the field through the setter, which fires
		// a change event if it differs. An uninstantiated holder clears the field, so the next
		// read goes through the holder.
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
		// The holder is the source of truth: reading it may trigger the lazy load, and its value
		// overwrites the plain field.
		user = (User) _persistence_user_vh.getValue();
		return user;
	}

	public void _persistence_set_user(User user) {
		_persistence_checkFetchedForSet("user");
		_persistence_initialize_user_vh();
		// Refreshes the field from the holder first, so the change event reports the holder's
		// current value as the old one rather than a stale field; then both field and holder take
		// the new user.
		this.user = (User) _persistence_user_vh.getValue();
		_persistence_propertyChange("user", this.user, user);
		this.user = user;
		_persistence_user_vh.setValue(user);
	}

	public String _persistence_get_username() {
		_persistence_checkFetched("username");
		return username;
	}

	public void _persistence_set_username(String username) {
		_persistence_checkFetchedForSet("username");
		_persistence_propertyChange("username", this.username, username);
		this.username = username;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	public void _persistence_propertyChange(String s, Object o, Object o1) {
		// Uses identity comparison, so setting an equal but distinct String fires an event, while
		// setting the same reference does not.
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

	public void _persistence_resetFetchGroup() {}

	public boolean _persistence_isAttributeFetched(String s) {
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(s);
	}

	public void _persistence_checkFetched(String s) {
		if (!_persistence_isAttributeFetched(s)) {
			// Hands the unfetched attribute to EntityManagerImpl before the read goes on; the set
			// variant below does the same before a write.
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

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates as it is. The
		// RuntimeException return type only lets callers write throw rethrow$(...) so the compiler
		// sees the branch end.
		throw (T) thrown;
	}

}
