/*
 * Persists and exposes one deployment record that links an Extension to a CommonDB, along with its
 * assignments, auxiliary properties and a SARI id, through JPA and the data-service annotations.
 * Each public getter and setter delegates to a matching _persistence_get_/_persistence_set_
 * method, which first checks the current fetch group and then, on a set, reports the change to an
 * attached PropertyChangeListener. The two many-to-one references are read and written through
 * lazily created value holders that must stay in step with the plain fields. EclipseLink drives
 * the rest through its interfaces: cloning (shallow clone, then post-clone), cache keys, sessions,
 * fetch groups and REST links.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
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

/**
 * Association entity which combines <em>Extension</em> and <em>CommonDB</em>
 * and holds the state of this deployment<br>
 * <p>
 * <li>One Extension can be deployed to many CommonDBs
 * <li>One CommonDB can have many Extensions deployed
 */
@Entity
@Table(name = "ExtensionDeployments")
@DataService(entitySetName = "ExtensionDeployments", entityName = "ExtensionDeployment")
public class ExtensionDeployment extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	private static final long serialVersionUID = 2714645353618773529L;

	/**
	 * Ids come from sequence SEQ_EXTENSIONDEPLOYMENTS_ID; with allocationSize 1 each new row takes
	 * the next single value instead of a preallocated block.
	 */
	@Id
	@GeneratedValue(generator = "ExtensionDeployments")
	@SequenceGenerator(name = "ExtensionDeployments", sequenceName = "SEQ_EXTENSIONDEPLOYMENTS_ID", allocationSize = 1)
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * The loaded value lives in _persistence_commonDatabase_vh; this field is a copy that the
	 * accessors refresh from the holder.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "CommonDatabase_Id")
	@DataServiceColumn(name = "CommonDatabase")
	private CommonDB commonDatabase;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Extension_Id")
	@DataServiceColumn(name = "Extension")
	private Extension extension;

	/**
	 * Not stored in the table and not handled by _persistence_get/_persistence_set, so it exists
	 * only in memory and in the data service.
	 */
	@Transient
	@DataServiceColumn(name = "Status")
	private String status;

	/**
	 * CascadeType.ALL applies persist, merge and remove on the deployment to its assignments as
	 * well; the empty initial list means a new object returns a non-null list until it is set
	 * otherwise.
	 */
	@OneToMany(mappedBy = "extensionDeployment", fetch = FetchType.LAZY, cascade = { CascadeType.ALL })
	@DataServiceColumn(name = "Assignments")
	private List<ExtensionAssignment> assignments = new ArrayList<ExtensionAssignment>(0);

	/**
	 * New deployments start with -1 until a real SARI id is set or loaded.
	 */
	@Column(name = "SARI_Id")
	private Integer sariId = -1;

	/**
	 * Unlike assignments this starts as null, which is why toString checks for null before
	 * iterating.
	 */
	@OneToMany(mappedBy = "deployment", fetch = FetchType.LAZY, cascade = { CascadeType.ALL })
	@DataServiceColumn(name = "AuxiliaryProperties")
	private List<DeploymentProperty> properties;

	// EclipseLink weaving state: primary key/cache, lazy value holders,
	// change tracking, fetch groups and REST links
	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_extension_vh;
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_commonDatabase_vh;
	protected transient PropertyChangeListener _persistence_listener;
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;

	/**
	 * JPA needs a no-arg constructor, and _persistence_new also uses it to build fresh instances.
	 */
	public ExtensionDeployment() {
	}

	/**
	 * Writes the fields directly, with no fetch check or change event; the value holders are
	 * created later from these fields on first access, so the values are not lost.
	 */
	public ExtensionDeployment(Extension extension, CommonDB commonDatabase) {
		this.extension = extension;
		this.commonDatabase = commonDatabase;
	}

	/**
	 * Reading goes through the fetch-group check, so an unfetched id is handed to
	 * EntityManagerImpl before it is returned.
	 */
	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	@Override
	public String toString() {
		// Related objects show only their ids, and every value is read through the checked
		// accessors, which may trigger lazy loading. Example: "ExtensionDeployment [id=5,
		// commonDatabase=2, extension=7, status=null, sariId=-1, properties={a:1,b:2}]".
		StringBuilder sb = new StringBuilder("ExtensionDeployment [id=" + _persistence_get_id());
		sb.append(", commonDatabase=" + (_persistence_get_commonDatabase() == null ? null : _persistence_get_commonDatabase().getId()))
				.append(", extension=" + (_persistence_get_extension() == null ? null : _persistence_get_extension().getId()))
				.append(", status=").append(status)
				.append(", sariId=").append(_persistence_get_sariId());
		
		// The properties block is added only when the list is non-null and non-empty.
		if(_persistence_get_properties() != null && _persistence_get_properties().size() > 0){
			sb.append(", properties={");
			for(int i = 0; i < _persistence_get_properties().size(); i++){
				// A comma goes before every entry except the first, so a single property prints as
				// {a:1}.
				if(i > 0)
					sb.append(",");
				DeploymentProperty property = (DeploymentProperty) _persistence_get_properties().get(i);
				sb.append(property.getName()).append(":").append(property.getValue());
			}
			sb.append("}");
		}
		sb.append("]");
		
		return sb.toString();
	}

	public CommonDB getCommonDatabase() {
		return _persistence_get_commonDatabase();
	}

	public void setCommonDatabase(CommonDB commonDatabase) {
		_persistence_set_commonDatabase(commonDatabase);
	}

	public Extension getExtension() {
		return _persistence_get_extension();
	}

	public void setExtension(Extension extension) {
		_persistence_set_extension(extension);
	}

	public Integer getSariId() {
		return _persistence_get_sariId();
	}

	public void setSariId(Integer sariId) {
		_persistence_set_sariId(sariId);
	}

	public List<ExtensionAssignment> getAssignments() {
		return _persistence_get_assignments();
	}

	public void setAssignments(List<ExtensionAssignment> assignments) {
		_persistence_set_assignments(assignments);
	}

	/**
	 * Status is a plain field: no fetch check and no change event, matching its transient mapping.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<DeploymentProperty> getProperties() {
		return _persistence_get_properties();
	}

	public void setProperties(List<DeploymentProperty> properties) {
		_persistence_set_properties(properties);
	}

	/**
	 * Runs on a shallow copy. Cloning the value holders keeps the copy from sharing lazy-load
	 * state with the original. Clearing the listener, fetch group, session and primary key
	 * detaches it from the original's tracking.
	 */
	public Object _persistence_post_clone() {
		if (_persistence_extension_vh != null) {
			_persistence_extension_vh = (WeavedAttributeValueHolderInterface) _persistence_extension_vh.clone();
		}
		if (_persistence_commonDatabase_vh != null) {
			_persistence_commonDatabase_vh = (WeavedAttributeValueHolderInterface) _persistence_commonDatabase_vh.clone();
		}
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Object.clone copies the field references, relying on Cloneable; any throwable is rethrown
	 * unchecked.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable thrown) {
			// sneakyThrow always throws; its return type only lets the call follow throw, so this
			// branch needs no return value.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * This cached primary-key object is separate from the id field and is cleared by
	 * _persistence_post_clone.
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
	 * The argument is ignored; the result is always a new, empty ExtensionDeployment.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new ExtensionDeployment();
	}

	/**
	 * Raw field access by name with no fetch check and no value-holder sync; any other name,
	 * including "status", yields null.
	 */
	public Object _persistence_get(String attribute) {
		if (attribute == "extension") {
			return extension;
		}
		if (attribute == "assignments") {
			return assignments;
		}
		if (attribute == "sariId") {
			return sariId;
		}
		if (attribute == "id") {
			return id;
		}
		if (attribute == "commonDatabase") {
			return commonDatabase;
		}
		if (attribute == "properties") {
			return properties;
		}
		return null;
	}

	/**
	 * Writes only the plain field; for extension and commonDatabase the value holder is not
	 * updated. Unknown names are ignored, and a value of the wrong type throws ClassCastException.
	 */
	public void _persistence_set(String attribute, Object value) {
		if (attribute == "extension") {
			extension = (Extension) value;
			return;
		}
		if (attribute == "assignments") {
			assignments = (List) value;
			return;
		}
		if (attribute == "sariId") {
			sariId = (Integer) value;
			return;
		}
		if (attribute == "id") {
			id = (Integer) value;
			return;
		}
		if (attribute == "commonDatabase") {
			commonDatabase = (CommonDB) value;
			return;
		}
		if (attribute == "properties") {
			properties = (List) value;
			return;
		}
	}

	/**
	 * Seeds the holder with the current field, so a value set by the constructor becomes the
	 * holder's value; the newly-weaved flag marks that it was made here and not by a query.
	 */
	protected void _persistence_initialize_extension_vh() {
		if (_persistence_extension_vh == null) {
			_persistence_extension_vh = new ValueHolder(extension);
			_persistence_extension_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * When the holder is coordinated or newly made, the value is read through the checked getter
	 * and, only if it differs from the holder's value, written back through the setter to bring
	 * field and holder into step.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_extension_vh() {
		_persistence_initialize_extension_vh();
		if (_persistence_extension_vh.isCoordinatedWithProperty()
				|| _persistence_extension_vh.isNewlyWeavedValueHolder()) {
			Extension extension = _persistence_get_extension();
			if (extension != _persistence_extension_vh.getValue()) {
				_persistence_set_extension(extension);
			}
		}
		return _persistence_extension_vh;
	}

	/**
	 * An instantiated holder's value is copied into the field through the setter, which fires a
	 * change event. Otherwise the field is cleared, so the next read goes through the holder's
	 * lazy load.
	 */
	public void _persistence_set_extension_vh(WeavedAttributeValueHolderInterface valueHolder) {
		_persistence_extension_vh = valueHolder;
		if (valueHolder.isInstantiated()) {
			Extension extension = _persistence_get_extension();
			Object value = valueHolder.getValue();
			if (extension != value) {
				_persistence_set_extension((Extension) value);
			}
		} else {
			this.extension = null;
		}
	}

	/**
	 * The holder is the source of truth: every read overwrites the field with the holder's value,
	 * which can trigger the lazy load.
	 */
	public Extension _persistence_get_extension() {
		_persistence_checkFetched("extension");
		_persistence_initialize_extension_vh();
		extension = (Extension) _persistence_extension_vh.getValue();
		return extension;
	}

	public void _persistence_set_extension(Extension extension) {
		_persistence_checkFetchedForSet("extension");
		_persistence_initialize_extension_vh();
		// Refreshing from the holder first makes the listener see the real current value as the
		// old value, not a stale or never-loaded field.
		this.extension = (Extension) _persistence_extension_vh.getValue();
		_persistence_propertyChange("extension", this.extension, extension);
		this.extension = extension;
		// Field and holder are both set so that later reads through the holder return the new
		// value.
		_persistence_extension_vh.setValue(extension);
	}

	/**
	 * Collections are not wrapped in value holders; the list itself is returned after the fetch
	 * check.
	 */
	public List _persistence_get_assignments() {
		_persistence_checkFetched("assignments");
		return assignments;
	}

	public void _persistence_set_assignments(List assignments) {
		_persistence_checkFetchedForSet("assignments");
		_persistence_propertyChange("assignments", this.assignments, assignments);
		this.assignments = assignments;
	}

	public Integer _persistence_get_sariId() {
		_persistence_checkFetched("sariId");
		return sariId;
	}

	public void _persistence_set_sariId(Integer sariId) {
		_persistence_checkFetchedForSet("sariId");
		_persistence_propertyChange("sariId", this.sariId, sariId);
		this.sariId = sariId;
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

	protected void _persistence_initialize_commonDatabase_vh() {
		if (_persistence_commonDatabase_vh == null) {
			_persistence_commonDatabase_vh = new ValueHolder(commonDatabase);
			_persistence_commonDatabase_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * Same sync rules as _persistence_get_extension_vh, applied to the CommonDB reference.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_commonDatabase_vh() {
		_persistence_initialize_commonDatabase_vh();
		if (_persistence_commonDatabase_vh.isCoordinatedWithProperty()
				|| _persistence_commonDatabase_vh.isNewlyWeavedValueHolder()) {
			CommonDB db = _persistence_get_commonDatabase();
			if (db != _persistence_commonDatabase_vh.getValue()) {
				_persistence_set_commonDatabase(db);
			}
		}
		return _persistence_commonDatabase_vh;
	}

	/**
	 * Mirrors _persistence_set_extension_vh: copy an instantiated value through the setter,
	 * otherwise clear the field.
	 */
	public void _persistence_set_commonDatabase_vh(WeavedAttributeValueHolderInterface valueHolder) {
		_persistence_commonDatabase_vh = valueHolder;
		if (valueHolder.isInstantiated()) {
			CommonDB db = _persistence_get_commonDatabase();
			Object value = valueHolder.getValue();
			if (db != value) {
				_persistence_set_commonDatabase((CommonDB) value);
			}
		} else {
			commonDatabase = null;
		}
	}

	public CommonDB _persistence_get_commonDatabase() {
		_persistence_checkFetched("commonDatabase");
		_persistence_initialize_commonDatabase_vh();
		commonDatabase = (CommonDB) _persistence_commonDatabase_vh.getValue();
		return commonDatabase;
	}

	public void _persistence_set_commonDatabase(CommonDB commonDatabase) {
		_persistence_checkFetchedForSet("commonDatabase");
		_persistence_initialize_commonDatabase_vh();
		// Loads the current value before firing the event, for the same reason as in
		// _persistence_set_extension.
		this.commonDatabase = (CommonDB) _persistence_commonDatabase_vh.getValue();
		_persistence_propertyChange("commonDatabase", this.commonDatabase, commonDatabase);
		this.commonDatabase = commonDatabase;
		_persistence_commonDatabase_vh.setValue(commonDatabase);
	}

	public List _persistence_get_properties() {
		_persistence_checkFetched("properties");
		return properties;
	}

	public void _persistence_set_properties(List properties) {
		_persistence_checkFetchedForSet("properties");
		_persistence_propertyChange("properties", this.properties, properties);
		this.properties = properties;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	/**
	 * Fires only when a listener is attached and the values differ by reference; setting the same
	 * instance fires nothing, while two distinct but equal objects still fire.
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

	public void _persistence_resetFetchGroup() {
	}

	/**
	 * A null fetch group means the entity was fully fetched, so every attribute counts as present.
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	/**
	 * Every checked getter calls this before touching its field; unfetched attributes are handed
	 * to EntityManagerImpl.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	/**
	 * The setter counterpart, called before every checked write.
	 */
	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
		}
	}

	public List _persistence_getRelationships() {
		return _persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(List relationships) {
		_persistence_relationshipInfo = relationships;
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
		// The cast to T is unchecked and erased at run time, so a checked exception passes out
		// without being declared.
		throw (T) thrown;
	}
}
