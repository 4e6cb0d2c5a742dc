/*
 * Stores a keyed record (id, GUID, value, algorithm, timestamp) as a JPA entity in table DKeys,
 * with the value kept only in encrypted form: setValue encrypts through a crypto adapter before
 * storing, and getValue decrypts on read. Every public accessor goes through a matching
 * _persistence_get_ or _persistence_set_ method. These first check that the attribute belongs to
 * the loaded fetch group, and setters then notify the change listener before writing the field.
 * The remaining members keep EclipseLink's per-instance state (primary key, cache key, session,
 * fetch group, REST link), and the clone hooks reset part of that state on copies.
 */
package com.sap.businessone.sld.model;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.ComplexType;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.cipher.CryptoCapable;
import com.sap.businessone.sld.cipher.annotation.CryptoDataAdapter;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.constants.AlgorithmEnum;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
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
 * The unique constraint makes the database reject two rows with the same GUID, and the entity is
 * exposed to the data service layer as complex type DynamicKey.
 */
@Entity
@Table(name = "DKeys", uniqueConstraints = @UniqueConstraint(columnNames = "GUID"))
@ComplexType(name = "DynamicKey")
public class DKey extends BaseObject implements CryptoCapable, Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	private static final long serialVersionUID = -6708148215759785726L;
	@Id
	@DataServiceColumn(name = "Id")
	private Integer id;
	@Column(length = 72)
	@DataServiceColumn(name = "GUID")
	private String guid;
	/**
	 * The column holds ciphertext, not the plain value; the handler and algorithm named here match
	 * the ones getValue and setValue pass to getCryptoAdapter.
	 */
	@CryptoDataAdapter(adapter = CipherHandler.class, algorithm = AlgorithmEnum.ALG_3DES_DEFAULT)
	@Column(length = 250)
	@DataServiceColumn(name = "Value")
	private String value;
	/**
	 * Stored exactly as given; getValue and setValue never read it and always use
	 * ALG_3DES_DEFAULT.
	 */
	@DataServiceColumn(name = "Algorithm")
	private String algorithm;
	@DataServiceColumn(name = "Timestamp")
	@Temporal(TemporalType.TIMESTAMP)
	private Date timestamp;
	// State maintained for EclipseLink weaving (identity, change tracking, fetch groups, REST)
	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	protected transient PropertyChangeListener _persistence_listener;
	/**
	 * Unlike the other bookkeeping fields this one is not Java-transient, so it is kept by Java
	 * serialization while being left out of the JPA mapping and XML marshalling.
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

	public String getGuid() {
		return _persistence_get_guid();
	}

	public void setGuid(String guid) {
		_persistence_set_guid(guid);
	}

	/**
	 * Raw access to the stored ciphertext; setValue and getValue wrap these, and they still pass
	 * through the fetch check and change notification.
	 */
	public String _getValue$impl() {
		return _persistence_get_value();
	}

	public void _setValue$impl(String value) {
		_persistence_set_value(value);
	}

	public String getAlgorithm() {
		return _persistence_get_algorithm();
	}

	public void setAlgorithm(String algorithm) {
		_persistence_set_algorithm(algorithm);
	}

	public Date getTimestamp() {
		return _persistence_get_timestamp();
	}

	public void setTimestamp(Date timestamp) {
		_persistence_set_timestamp(timestamp);
	}

	/**
	 * Hashes the stored ciphertext, not the decrypted value, and each getter may trigger loading
	 * of an unfetched attribute. With all five fields null the result is 31^5 = 28629151.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_algorithm() == null) ? 0 : _persistence_get_algorithm().hashCode());
		result = prime * result + ((_persistence_get_guid() == null) ? 0 : _persistence_get_guid().hashCode());
		result = prime * result + ((_persistence_get_timestamp() == null) ? 0 : _persistence_get_timestamp().hashCode());
		result = prime * result + ((_persistence_get_value() == null) ? 0 : _persistence_get_value().hashCode());
		return result;
	}

	/**
	 * Requires the exact same class, so a subclass instance never equals a DKey; compares id,
	 * algorithm, guid, timestamp and stored value, treating two nulls as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DKey other = (DKey) obj;
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null) {
				return false;
			}
		} else if (!_persistence_get_id().equals(other._persistence_get_id())) {
			return false;
		}
		if (_persistence_get_algorithm() == null) {
			if (other._persistence_get_algorithm() != null) {
				return false;
			}
		} else if (!_persistence_get_algorithm().equals(other._persistence_get_algorithm())) {
			return false;
		}
		if (_persistence_get_guid() == null) {
			if (other._persistence_get_guid() != null) {
				return false;
			}
		} else if (!_persistence_get_guid().equals(other._persistence_get_guid())) {
			return false;
		}
		if (_persistence_get_timestamp() == null) {
			if (other._persistence_get_timestamp() != null) {
				return false;
			}
		} else if (!_persistence_get_timestamp().equals(other._persistence_get_timestamp())) {
			return false;
		}
		if (_persistence_get_value() == null) {
			if (other._persistence_get_value() != null) {
				return false;
			}
		} else if (!_persistence_get_value().equals(other._persistence_get_value())) {
			return false;
		}
		return true;
	}

	/**
	 * Prints the stored value, which after setValue is ciphertext rather than the plain text.
	 */
	@Override
	public String toString() {
		return "DKey [ID=" + _persistence_get_id() + ", guid=" + _persistence_get_guid() + ", value=" + _persistence_get_value() + ", algorithm=" + _persistence_get_algorithm() + ", timestamp=" + _persistence_get_timestamp() + "]";
	}

	public String getValue() {
		CipherAdapter cryptoAdapter = getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		try {
			return (String) cryptoAdapter.decrypt(_getValue$impl());
		} catch (Exception e) {
			// Any exception from decryption returns the stored string unchanged, so a caller gets
			// no signal that decryption failed.
			return _getValue$impl();
		}
	}

	public void setValue(String value) {
		CipherAdapter cryptoAdapter = getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		try {
			// Storing through _setValue$impl means the change listener sees the old and new
			// ciphertext.
			_setValue$impl((String) cryptoAdapter.encrypt(value));
		} catch (Exception e) {
			// Encryption failures surface unchecked, and the stored value stays as it was because
			// _setValue$impl is never reached.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs on a fresh shallow copy and clears the listener, fetch group, session and primary key,
	 * so the copy is not tracked as the original; cache key, href and relationship list stay
	 * shared with it.
	 */
	public Object _persistence_post_clone() {
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Object.clone copies each field, which is allowed because the class implements Cloneable;
	 * anything thrown is rethrown unchecked through sneakyThrow.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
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

	/**
	 * The argument is ignored; an empty instance is returned for EclipseLink to fill.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new DKey();
	}

	// Attribute names are compared by identity, as the names passed in are interned literals
	public Object _persistence_get(String attributeName) {
		// Reads fields directly with no fetch check or loading; an unrecognized name yields null.
		if (attributeName == "guid") {
			return guid;
		}
		if (attributeName == "id") {
			return id;
		}
		if (attributeName == "value") {
			return value;
		}
		if (attributeName == "algorithm") {
			return algorithm;
		}
		if (attributeName == "timestamp") {
			return timestamp;
		}
		return null;
	}

	/**
	 * Writes fields directly, skipping the fetch check and change event; a value of the wrong type
	 * throws ClassCastException, and an unrecognized name is ignored.
	 */
	public void _persistence_set(String attributeName, Object attributeValue) {
		if (attributeName == "guid") {
			guid = (String) attributeValue;
			return;
		}
		if (attributeName == "id") {
			id = (Integer) attributeValue;
			return;
		}
		if (attributeName == "value") {
			value = (String) attributeValue;
			return;
		}
		if (attributeName == "algorithm") {
			algorithm = (String) attributeValue;
			return;
		}
		if (attributeName == "timestamp") {
			timestamp = (Date) attributeValue;
			return;
		}
	}

	public String _persistence_get_guid() {
		// The check runs before the read so that an attribute outside the fetch group is loaded
		// before its field is returned.
		_persistence_checkFetched("guid");
		return guid;
	}

	public void _persistence_set_guid(String guid) {
		_persistence_checkFetchedForSet("guid");
		// The listener is told the old and new values before the field changes, so a change is
		// recorded even if the assignment is the last thing that happens.
		_persistence_propertyChange("guid", this.guid, guid);
		this.guid = guid;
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

	public String _persistence_get_value() {
		_persistence_checkFetched("value");
		return value;
	}

	public void _persistence_set_value(String value) {
		_persistence_checkFetchedForSet("value");
		_persistence_propertyChange("value", this.value, value);
		this.value = value;
	}

	public String _persistence_get_algorithm() {
		_persistence_checkFetched("algorithm");
		return algorithm;
	}

	public void _persistence_set_algorithm(String algorithm) {
		_persistence_checkFetchedForSet("algorithm");
		_persistence_propertyChange("algorithm", this.algorithm, algorithm);
		this.algorithm = algorithm;
	}

	public Date _persistence_get_timestamp() {
		_persistence_checkFetched("timestamp");
		return timestamp;
	}

	public void _persistence_set_timestamp(Date timestamp) {
		_persistence_checkFetchedForSet("timestamp");
		_persistence_propertyChange("timestamp", this.timestamp, timestamp);
		this.timestamp = timestamp;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	public void _persistence_propertyChange(String propertyName, Object oldValue, Object newValue) {
		// Values are compared by reference: the same object or two nulls send no event, but equal
		// yet distinct objects do. For example, setting guid to a new String with the same text
		// still fires an event.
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

	public void _persistence_resetFetchGroup() {}

	public boolean _persistence_isAttributeFetched(String attributeName) {
		// A null fetch group means the whole object was loaded, so every attribute counts as
		// fetched.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attributeName);
	}

	public void _persistence_checkFetched(String attributeName) {
		if (!_persistence_isAttributeFetched(attributeName)) {
			// EntityManagerImpl handles an attribute that was left out of the loaded fetch group.
			EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
		}
	}

	public void _persistence_checkFetchedForSet(String attributeName) {
		if (!_persistence_isAttributeFetched(attributeName)) {
			// The set variant lets EclipseLink deal with writing to an attribute that was not
			// fetched, before the old value is read for the change event.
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

	// Rethrows a checked throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and T is inferred as RuntimeException at the call site, so callers
		// need no throws clause; it never returns, and the return type only lets callers write
		// throw sneakyThrow(...).
		throw (T) thrown;
	}
}
