/*
 * Persistent record that links a user name, stored encrypted, to one LicenseModule and a module
 * type string, mapped both as a JPA entity and as a data service entity set. The public getters
 * and setters delegate to the _persistence_ accessors. Those accessors first check the fetch
 * group, handing unfetched attributes to EntityManagerImpl, and then report each change to any
 * registered PropertyChangeListener. The user name is encrypted by the CipherHandler adapter in
 * setB1UserName and decrypted in getB1UserName, so the field and the raw accessors hold the stored
 * ciphertext. The licenseModule relation is read through a value holder that is kept in step with
 * the plain field.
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

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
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
@Table(name = "LicenseAssignments")
@DataService(entitySetName="LicenseAssignments", entityName="LicenseAssignment")
public class LicenseAssignment extends BaseObject implements CryptoCapable, Cloneable, PersistenceWeaved,
		PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy,
		ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = 6920860089213269163L;

	/**
	 * Ids come from the SEQ_LICENSEASSIGNMENTS_ID sequence; allocationSize 1 makes every insert
	 * draw exactly one sequence value.
	 */
	@Id
	@SequenceGenerator(name = "LicenseAssignments", sequenceName = "SEQ_LICENSEASSIGNMENTS_ID", allocationSize = 1)
	@GeneratedValue(generator = "LicenseAssignments")
	@DataServiceColumn(name="ID",insertable=false)
	private Integer id;

	/**
	 * The stored value is the encrypted form, so the 250 length limit applies to the ciphertext,
	 * not to the plain name.
	 */
	@Basic(optional = false)
	@Column(length = 250)
        @DataServiceColumn(name="SBOUsername")
	@CryptoDataAdapter(adapter=CipherHandler.class, algorithm=AlgorithmEnum.ALG_3DES_DEFAULT)
	private String b1UserName;
	
	/**
	 * Loaded lazily through _persistence_licenseModule_vh; the join column may not be null, so
	 * every row must reference a module.
	 */
	@OneToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="LicenseModule_Id",nullable=false)
	@DataServiceColumn(name="LicenseModule")
	private LicenseModule licenseModule;

        @DataServiceColumn(name="ModuleType")
	private String moduleType;

	// State used by EclipseLink weaving
	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	/**
	 * Holds the lazily loaded module; each read of licenseModule overwrites the plain field from
	 * this holder.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_licenseModule_vh;
	protected transient PropertyChangeListener _persistence_listener;
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;

	public LicenseAssignment() {
	}

	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}


	/**
	 * These raw accessors pass the stored ciphertext through unchanged; only getB1UserName and
	 * setB1UserName apply the cipher.
	 */
	public String _getB1UserName$impl() {
		return _persistence_get_b1UserName();
	}

	public void _setB1UserName$impl(String b1UserName) {
		_persistence_set_b1UserName(b1UserName);
	}

	public LicenseModule getLicenseModule() {
		return _persistence_get_licenseModule();
	}

	public void setLicenseModule(LicenseModule licenseModule) {
		_persistence_set_licenseModule(licenseModule);
	}

	/**
	 * Uses only id, which matches equals, since equal objects always share an id. For example, a
	 * null id gives 31*1+0 = 31 and id 5 gives 31*1+5 = 36.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		return result;
	}

	/**
	 * Equality covers id, moduleType and the stored ciphertext of b1UserName but not
	 * licenseModule. The exact getClass check means an instance is never equal to an object of a
	 * subclass.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LicenseAssignment other = (LicenseAssignment) obj;
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null)
				return false;
		} else if (!_persistence_get_id().equals(other._persistence_get_id()))
			return false;
	    if (_persistence_get_moduleType() == null) {
	      if (other._persistence_get_moduleType() != null)
	        return false;
	    } else if (!_persistence_get_moduleType().equals(other._persistence_get_moduleType()))
	        return false;	      
	    if (_persistence_get_b1UserName() == null) {
          if (other._persistence_get_b1UserName() != null)
            return false;
        } else if (!_persistence_get_b1UserName().equals(other._persistence_get_b1UserName()))
            return false;       		
	    return true;
	}

	public String toString() {
		return "LicenseAssignment [id=" + _persistence_get_id() + "]";
	}

	public String getModuleType() {
		return _persistence_get_moduleType();
	}

	public void setModuleType(String moduleType) {
		_persistence_set_moduleType(moduleType);
	}

	/**
	 * Decrypts the stored value with the adapter for ALG_3DES_DEFAULT. If decryption throws, the
	 * stored text is returned unchanged instead of an exception.
	 */
	public String getB1UserName() {
		CipherAdapter cryptoAdapter = getCryptoAdapter(
				CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		try {
			return (String) cryptoAdapter.decrypt(_getB1UserName$impl());
		} catch (Exception e) {
			return _getB1UserName$impl();
		}
	}

	/**
	 * Encrypts before storing. Unlike the getter, a failure is rethrown wrapped in
	 * RuntimeException, and in that case nothing is stored.
	 */
	public void setB1UserName(String b1UserName) {
		CipherAdapter cryptoAdapter = getCryptoAdapter(
				CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		try {
			_setB1UserName$impl((String) cryptoAdapter
					.encrypt(b1UserName));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}	

	/**
	 * Runs on a shallow copy, which shares every field with its source. Cloning the value holder
	 * gives the copy its own lazy relation, and clearing the listener, fetch group, session and
	 * primary key detaches the copy from the source's tracking state.
	 */
	public Object _persistence_post_clone() {
		if (_persistence_licenseModule_vh != null) {
			_persistence_licenseModule_vh = (WeavedAttributeValueHolderInterface) _persistence_licenseModule_vh.clone();
		}
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Uses Object.clone, which Cloneable allows. rethrow$ lets the checked
	 * CloneNotSupportedException pass without a throws clause.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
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
	 * The argument is ignored; a new empty instance is always returned.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new LicenseAssignment();
	}

	// Attribute names are interned, so identity comparison is used
	public Object _persistence_get(String attribute) {
		// Reads the raw field with no fetch check, so the value holder is not consulted and an
		// unloaded licenseModule may be null. An unknown name returns null.
		if (attribute == "moduleType") {
			return moduleType;
		}
		if (attribute == "id") {
			return id;
		}
		if (attribute == "b1UserName") {
			return b1UserName;
		}
		if (attribute == "licenseModule") {
			return licenseModule;
		}
		return null;
	}

	/**
	 * Writes raw fields with no fetch check and no change event. Unknown names are ignored, and a
	 * value of the wrong type throws ClassCastException.
	 */
	public void _persistence_set(String attribute, Object value) {
		if (attribute == "moduleType") {
			moduleType = (String) value;
			return;
		}
		if (attribute == "id") {
			id = (Integer) value;
			return;
		}
		if (attribute == "b1UserName") {
			b1UserName = (String) value;
			return;
		}
		if (attribute == "licenseModule") {
			licenseModule = (LicenseModule) value;
			return;
		}
	}

	public String _persistence_get_moduleType() {
		_persistence_checkFetched("moduleType");
		return moduleType;
	}

	/**
	 * The change is reported with the old value before the field is assigned, so the listener sees
	 * both values.
	 */
	public void _persistence_set_moduleType(String moduleType) {
		_persistence_checkFetchedForSet("moduleType");
		_persistence_propertyChange("moduleType", this.moduleType, moduleType);
		this.moduleType = moduleType;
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

	public String _persistence_get_b1UserName() {
		_persistence_checkFetched("b1UserName");
		return b1UserName;
	}

	public void _persistence_set_b1UserName(String b1UserName) {
		_persistence_checkFetchedForSet("b1UserName");
		_persistence_propertyChange("b1UserName", this.b1UserName, b1UserName);
		this.b1UserName = b1UserName;
	}

	/**
	 * Wraps the current field in a holder and marks it newly made, so the next call to
	 * _persistence_get_licenseModule_vh pushes the field value into it.
	 */
	protected void _persistence_initialize_licenseModule_vh() {
		if (_persistence_licenseModule_vh == null) {
			_persistence_licenseModule_vh = new ValueHolder(licenseModule);
			_persistence_licenseModule_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * Before the holder is handed out, a new or property-coordinated holder is resynced: the
	 * current module is reread and stored back whenever it differs from the holder's value.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_licenseModule_vh() {
		_persistence_initialize_licenseModule_vh();
		if (_persistence_licenseModule_vh.isCoordinatedWithProperty()
				|| _persistence_licenseModule_vh.isNewlyWeavedValueHolder()) {
			LicenseModule module = _persistence_get_licenseModule();
			if (module != _persistence_licenseModule_vh.getValue()) {
				_persistence_set_licenseModule(module);
			}
		}
		return _persistence_licenseModule_vh;
	}

	/**
	 * An instantiated holder has its value copied into the field through the setter, which fires a
	 * change event. Otherwise the field is set to null, and the next read goes through the holder.
	 */
	public void _persistence_set_licenseModule_vh(WeavedAttributeValueHolderInterface valueHolder) {
		_persistence_licenseModule_vh = valueHolder;
		if (valueHolder.isInstantiated()) {
			LicenseModule module = _persistence_get_licenseModule();
			Object value = valueHolder.getValue();
			if (module != value) {
				_persistence_set_licenseModule((LicenseModule) value);
			}
		} else {
			licenseModule = null;
		}
	}

	/**
	 * The holder is the source of truth: the field is overwritten from getValue on every read.
	 */
	public LicenseModule _persistence_get_licenseModule() {
		_persistence_checkFetched("licenseModule");
		_persistence_initialize_licenseModule_vh();
		licenseModule = (LicenseModule) _persistence_licenseModule_vh.getValue();
		return licenseModule;
	}

	public void _persistence_set_licenseModule(LicenseModule licenseModule) {
		_persistence_checkFetchedForSet("licenseModule");
		_persistence_initialize_licenseModule_vh();
		// Refreshing the field from the holder first makes the change event report the module
		// actually held, not a possibly stale field.
		this.licenseModule = (LicenseModule) _persistence_licenseModule_vh.getValue();
		_persistence_propertyChange("licenseModule", this.licenseModule, licenseModule);
		this.licenseModule = licenseModule;
		// Updating both the field and the holder keeps later reads, which come from the holder,
		// consistent with this write.
		_persistence_licenseModule_vh.setValue(licenseModule);
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	public void _persistence_propertyChange(String propertyName, Object oldValue, Object newValue) {
		// Compares by identity. Replacing a String with an equal but distinct instance still fires
		// an event, while passing the same reference or null for null fires none.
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

	public void _persistence_resetFetchGroup() {
	}

	public boolean _persistence_isAttributeFetched(String attribute) {
		// A null fetch group means the whole object is loaded, so every attribute counts as
		// fetched.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	/**
	 * Called by every getter. An attribute left out of the fetch group is passed to
	 * EntityManagerImpl before the raw field is read.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	/**
	 * Same check for writes, run by the setters before the change event.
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

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// T is inferred as an unchecked type at the call site, so any Throwable passes the
		// compiler. The RuntimeException return type only lets callers write throw rethrow$(...).
		throw (T) thrown;
	}
}
