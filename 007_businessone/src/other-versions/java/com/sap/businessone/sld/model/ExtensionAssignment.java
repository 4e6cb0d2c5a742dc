/*
 * JPA entity that links an extension deployment to a company database and stores a startup mode, a
 * shared folder, an enabled flag, child properties and user preferences, all exposed through
 * DataService column names. The public accessors delegate to the
 * _persistence_get_/_persistence_set_ methods. Those first check the attribute against the current
 * fetch group. Setters also report the old and new value to the registered property change
 * listener before assigning. The two many-to-one references are read through value holders, which
 * are created on demand and kept in step with the plain fields. By contrast, the string-keyed
 * _persistence_get and _persistence_set read and write the fields directly.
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
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

@Entity
@Table(name = "ExtensionAssignments")
@DataService(entitySetName="ExtensionAssignments", entityName="ExtensionAssignment")
public class ExtensionAssignment extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	
	private static final long serialVersionUID = 2714645353618773554L;
	
	/**
	 * With allocationSize 1, each insert draws exactly one number from the database sequence.
	 */
	@Id
	@GeneratedValue(generator = "ExtensionAssignments_SEQ")
	@SequenceGenerator(name = "ExtensionAssignments_SEQ", sequenceName = "SEQ_EXTENSIONASSIGNMENTS_ID", allocationSize = 1)
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * The field can lag behind the real value; reads go through
	 * _persistence_extensionDeployment_vh, whose value is copied back into this field on every
	 * get.
	 */
	@ManyToOne (fetch=FetchType.LAZY)
	@JoinColumn (name = "ExtensionDeployment_Id")
	@DataServiceColumn(name = "ExtensionDeployment")
	private ExtensionDeployment extensionDeployment;
	
	@ManyToOne (fetch=FetchType.LAZY)
	@JoinColumn (name = "CompanyDatabase_Id")
	@DataServiceColumn(name = "CompanyDatabase")
	private CompanyDB companyDatabase;
	
	/**
	 * The default is the long form, the same value that setStartupMode stores for the code "M".
	 */
	@Column(name = "StartupMode")
	@DataServiceColumn(name = "StartupMode")
	private String startupMode = "Manual";
	
	@Column(name = "SharedFolder")
	@DataServiceColumn(name = "SharedFolder")
	private String sharedFolder;
	
	@DataServiceColumn(name = "Enabled")
	private boolean enabled = true;
	
	/**
	 * The foreign key is owned by AssignmentProperty's assignment field, and cascade ALL carries
	 * persist, merge and remove from this assignment to its properties.
	 */
	@OneToMany(mappedBy="assignment", fetch=FetchType.LAZY, cascade=CascadeType.ALL)
	@DataServiceColumn(name = "AuxiliaryProperties")
	private List<AssignmentProperty> properties = new ArrayList<AssignmentProperty>(0);
	
	/**
	 * No fetch type is given, so the JPA default for one-to-many (lazy) applies; the owning side
	 * is ExtensionUserPreference's extensionAssignment field.
	 */
	@OneToMany(mappedBy="extensionAssignment", cascade=CascadeType.ALL)
	@DataServiceColumn(name = "UserPreferences")
	private List<ExtensionUserPreference> userPreferences = new ArrayList<ExtensionUserPreference>(0);

	// State used by EclipseLink weaving (lazy loading, change tracking, fetch groups)
	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	/**
	 * This stays null until the first companyDatabase access creates it; it is excluded from both
	 * JPA mapping and XML binding.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_companyDatabase_vh;
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_extensionDeployment_vh;
	/**
	 * When this is null, _persistence_propertyChange sends no events at all.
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

	/**
	 * A public no-arg constructor is needed by JPA and by _persistence_new.
	 */
	public ExtensionAssignment() {
	}

	/**
	 * The lookup goes through the value holder, so the holder's current value wins over the raw
	 * field.
	 */
	public CompanyDB getCompanyDatabase() {
		return _persistence_get_companyDatabase();
	}

	public void setCompanyDatabase(CompanyDB companyDatabase) {
		_persistence_set_companyDatabase(companyDatabase);
	}
	
	public ExtensionDeployment getExtensionDeployment() {
		return _persistence_get_extensionDeployment();
	}

	public void setExtensionDeployment(ExtensionDeployment extension) {
		_persistence_set_extensionDeployment(extension);
	}

	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	@Override
	public String toString() {
		// Every part is read through the fetch-checked getters, so printing may resolve both
		// references and the properties list; e.g. id 5, deployment 2, properties a=1 and b=2
		// gives "ExtensionAssignment [ id = 5, extensionId = 2, properties = {a:1,b:2} ]".
		StringBuilder sb = new StringBuilder("ExtensionAssignment [ id = " + _persistence_get_id());
		if (_persistence_get_extensionDeployment() != null)
			sb.append(", extensionId = " + _persistence_get_extensionDeployment().getId());
		if (_persistence_get_companyDatabase() != null)
			sb.append(", companyDatabaseId = " + _persistence_get_companyDatabase().getId());
		// A null or empty list leaves out the whole properties section, braces included.
		if (_persistence_get_properties() != null && _persistence_get_properties().size() > 0) {
			sb.append(", properties = {");
			for (int i=0; i<_persistence_get_properties().size(); i++)
			{
				// The comma goes only between entries, never before the first.
				if (i > 0)
					sb.append(",");
				sb.append(((AssignmentProperty) _persistence_get_properties().get(i)).getName()).append(":")
						.append(((AssignmentProperty) _persistence_get_properties().get(i)).getValue());
			}
			sb.append("}");
		}
		sb.append(" ]");
		return sb.toString();
	}

	public String getStartupMode() {
		return _persistence_get_startupMode();
	}

	/**
	 * Only the exact codes M, A, C and D are translated; e.g. "A" becomes "Automatic". Any other
	 * input, such as "a", "Automatic" or null, is stored unchanged because the equals calls are
	 * made on the literals.
	 */
	public void setStartupMode(String startupMode) {
		if("M".equals(startupMode)) {
			_persistence_set_startupMode("Manual");
		} else if ("A".equals(startupMode)) {
			_persistence_set_startupMode("Automatic");
		} else if ("C".equals(startupMode)) {
			_persistence_set_startupMode("Mandatory");
		} else if ("D".equals(startupMode)) {
			_persistence_set_startupMode("Disabled");
		} else {
			_persistence_set_startupMode(startupMode);
		}
	}
	
	public boolean isEnabled() {
		return _persistence_get_enabled();
	}
	
	/**
	 * This returns the same value as isEnabled; both bean-style forms are provided.
	 */
	public boolean getEnabled() {
		return _persistence_get_enabled();
	}

	public void setEnabled(boolean enabled) {
		_persistence_set_enabled(enabled);
	}

	public String getSharedFolder() {
		return _persistence_get_sharedFolder();
	}

	public void setSharedFolder(String sharedFolder) {
		_persistence_set_sharedFolder(sharedFolder);
	}

	/**
	 * The live list is returned, so adding or removing entries changes the entity directly and
	 * fires no property change event.
	 */
	public List<AssignmentProperty> getProperties() {
		return _persistence_get_properties();
	}

	public void setProperties(List<AssignmentProperty> properties) {
		_persistence_set_properties(properties);
	}

	public List<ExtensionUserPreference> getUserPreferences() {
		return _persistence_get_userPreferences();
	}

	public void setUserPreferences(List<ExtensionUserPreference> userPreferences) {
		_persistence_set_userPreferences(userPreferences);
	}

	/**
	 * After a shallow copy, both objects would share the same value holder instances; cloning the
	 * holders gives the copy its own. Clearing the listener, fetch group, session and primary key
	 * detaches the copy from the original's tracking.
	 */
	public Object _persistence_post_clone() {
		if (_persistence_companyDatabase_vh != null) {
			_persistence_companyDatabase_vh = (WeavedAttributeValueHolderInterface) _persistence_companyDatabase_vh.clone();
		}
		if (_persistence_extensionDeployment_vh != null) {
			_persistence_extensionDeployment_vh = (WeavedAttributeValueHolderInterface) _persistence_extensionDeployment_vh.clone();
		}
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	public Object _persistence_shallow_clone() {
		try {
			// Any throwable from cloning is rethrown unchecked; the throw keyword only satisfies
			// flow analysis, because sneakyThrow never returns.
			return super.clone();
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * This is the tracking primary key object, separate from the Integer id column returned by
	 * getId.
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
	 * The argument is ignored; the result is a fresh instance with the field defaults (Manual,
	 * enabled, empty lists).
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new ExtensionAssignment();
	}

	// Attribute names are interned constants supplied by EclipseLink, so identity comparison is used
	public Object _persistence_get(String attributeName) {
		// Fields are returned raw, without fetch checks or value holder syncing, so a reference
		// field may still be null while its holder holds the value; an unknown name yields null.
		if (attributeName == "startupMode") {
			return startupMode;
		}
		if (attributeName == "companyDatabase") {
			return companyDatabase;
		}
		if (attributeName == "userPreferences") {
			return userPreferences;
		}
		if (attributeName == "sharedFolder") {
			return sharedFolder;
		}
		if (attributeName == "extensionDeployment") {
			return extensionDeployment;
		}
		if (attributeName == "id") {
			return id;
		}
		if (attributeName == "enabled") {
			return enabled;
		}
		if (attributeName == "properties") {
			return properties;
		}
		return null;
	}

	/**
	 * Values are assigned without change events; an unknown name is silently ignored, and a wrong
	 * type throws ClassCastException.
	 */
	public void _persistence_set(String attributeName, Object value) {
		if (attributeName == "startupMode") {
			startupMode = (String) value;
			return;
		}
		if (attributeName == "companyDatabase") {
			companyDatabase = (CompanyDB) value;
			return;
		}
		if (attributeName == "userPreferences") {
			userPreferences = (List) value;
			return;
		}
		if (attributeName == "sharedFolder") {
			sharedFolder = (String) value;
			return;
		}
		if (attributeName == "extensionDeployment") {
			extensionDeployment = (ExtensionDeployment) value;
			return;
		}
		if (attributeName == "id") {
			id = (Integer) value;
			return;
		}
		if (attributeName == "enabled") {
			// The value is unboxed here, so a null value for enabled throws NullPointerException.
			enabled = (Boolean) value;
			return;
		}
		if (attributeName == "properties") {
			properties = (List) value;
			return;
		}
	}

	/**
	 * If startupMode is outside the fetch group, EntityManagerImpl handles the unfetched attribute
	 * before the field is returned.
	 */
	public String _persistence_get_startupMode() {
		_persistence_checkFetched("startupMode");
		return startupMode;
	}

	/**
	 * The event must be sent before the assignment, so the listener still sees the previous value
	 * as oldValue.
	 */
	public void _persistence_set_startupMode(String startupMode) {
		_persistence_checkFetchedForSet("startupMode");
		_persistence_propertyChange("startupMode", this.startupMode, startupMode);
		this.startupMode = startupMode;
	}

	/**
	 * The holder starts out wrapping the current field value and is flagged as newly created so
	 * that _persistence_get_companyDatabase_vh knows to coordinate it.
	 */
	protected void _persistence_initialize_companyDatabase_vh() {
		if (_persistence_companyDatabase_vh == null) {
			_persistence_companyDatabase_vh = new ValueHolder(companyDatabase);
			_persistence_companyDatabase_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	public WeavedAttributeValueHolderInterface _persistence_get_companyDatabase_vh() {
		_persistence_initialize_companyDatabase_vh();
		// For a coordinated or newly created holder, the property's value is pushed into the
		// holder when the two differ by identity, so the caller gets a holder that matches the
		// field.
		if (_persistence_companyDatabase_vh.isCoordinatedWithProperty()
				|| _persistence_companyDatabase_vh.isNewlyWeavedValueHolder()) {
			CompanyDB db = _persistence_get_companyDatabase();
			if (db != _persistence_companyDatabase_vh.getValue()) {
				_persistence_set_companyDatabase(db);
			}
		}
		return _persistence_companyDatabase_vh;
	}

	/**
	 * The holder must be non-null, since isInstantiated is called on it. An instantiated holder's
	 * value is copied into the field through the setter, which fires an event. Otherwise the field
	 * is nulled so later reads go to the holder.
	 */
	public void _persistence_set_companyDatabase_vh(WeavedAttributeValueHolderInterface valueHolder) {
		_persistence_companyDatabase_vh = valueHolder;
		if (valueHolder.isInstantiated()) {
			CompanyDB db = _persistence_get_companyDatabase();
			Object value = valueHolder.getValue();
			if (db != value) {
				_persistence_set_companyDatabase((CompanyDB) value);
			}
		} else {
			companyDatabase = null;
		}
	}

	public CompanyDB _persistence_get_companyDatabase() {
		_persistence_checkFetched("companyDatabase");
		_persistence_initialize_companyDatabase_vh();
		// The holder is treated as authoritative and its value overwrites the field on every read.
		companyDatabase = (CompanyDB) _persistence_companyDatabase_vh.getValue();
		return companyDatabase;
	}

	public void _persistence_set_companyDatabase(CompanyDB companyDatabase) {
		_persistence_checkFetchedForSet("companyDatabase");
		_persistence_initialize_companyDatabase_vh();
		// The field is refreshed from the holder first, so the event's old value is the holder's
		// value rather than a possibly stale field.
		this.companyDatabase = (CompanyDB) _persistence_companyDatabase_vh.getValue();
		_persistence_propertyChange("companyDatabase", this.companyDatabase, companyDatabase);
		this.companyDatabase = companyDatabase;
		// Field and holder are both updated so later reads through either agree.
		_persistence_companyDatabase_vh.setValue(companyDatabase);
	}

	public List _persistence_get_userPreferences() {
		_persistence_checkFetched("userPreferences");
		return userPreferences;
	}

	public void _persistence_set_userPreferences(List userPreferences) {
		_persistence_checkFetchedForSet("userPreferences");
		_persistence_propertyChange("userPreferences", this.userPreferences, userPreferences);
		this.userPreferences = userPreferences;
	}

	public String _persistence_get_sharedFolder() {
		_persistence_checkFetched("sharedFolder");
		return sharedFolder;
	}

	public void _persistence_set_sharedFolder(String sharedFolder) {
		_persistence_checkFetchedForSet("sharedFolder");
		_persistence_propertyChange("sharedFolder", this.sharedFolder, sharedFolder);
		this.sharedFolder = sharedFolder;
	}

	/**
	 * This mirrors the companyDatabase holder setup for the deployment reference.
	 */
	protected void _persistence_initialize_extensionDeployment_vh() {
		if (_persistence_extensionDeployment_vh == null) {
			_persistence_extensionDeployment_vh = new ValueHolder(extensionDeployment);
			_persistence_extensionDeployment_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * It follows the same coordination rule as _persistence_get_companyDatabase_vh, applied to the
	 * deployment reference.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_extensionDeployment_vh() {
		_persistence_initialize_extensionDeployment_vh();
		if (_persistence_extensionDeployment_vh.isCoordinatedWithProperty()
				|| _persistence_extensionDeployment_vh.isNewlyWeavedValueHolder()) {
			ExtensionDeployment deployment = _persistence_get_extensionDeployment();
			if (deployment != _persistence_extensionDeployment_vh.getValue()) {
				_persistence_set_extensionDeployment(deployment);
			}
		}
		return _persistence_extensionDeployment_vh;
	}

	/**
	 * The holder must be non-null. An instantiated holder syncs the field through the setter; an
	 * uninstantiated one nulls the field so reads go to the holder.
	 */
	public void _persistence_set_extensionDeployment_vh(WeavedAttributeValueHolderInterface valueHolder) {
		_persistence_extensionDeployment_vh = valueHolder;
		if (valueHolder.isInstantiated()) {
			ExtensionDeployment deployment = _persistence_get_extensionDeployment();
			Object value = valueHolder.getValue();
			if (deployment != value) {
				_persistence_set_extensionDeployment((ExtensionDeployment) value);
			}
		} else {
			extensionDeployment = null;
		}
	}

	public ExtensionDeployment _persistence_get_extensionDeployment() {
		_persistence_checkFetched("extensionDeployment");
		_persistence_initialize_extensionDeployment_vh();
		extensionDeployment = (ExtensionDeployment) _persistence_extensionDeployment_vh.getValue();
		return extensionDeployment;
	}

	public void _persistence_set_extensionDeployment(ExtensionDeployment extensionDeployment) {
		_persistence_checkFetchedForSet("extensionDeployment");
		_persistence_initialize_extensionDeployment_vh();
		// The old value for the event is taken from the holder, then field and holder both receive
		// the new value.
		this.extensionDeployment = (ExtensionDeployment) _persistence_extensionDeployment_vh.getValue();
		_persistence_propertyChange("extensionDeployment", this.extensionDeployment, extensionDeployment);
		this.extensionDeployment = extensionDeployment;
		_persistence_extensionDeployment_vh.setValue(extensionDeployment);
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

	public boolean _persistence_get_enabled() {
		_persistence_checkFetched("enabled");
		return enabled;
	}

	public void _persistence_set_enabled(boolean enabled) {
		_persistence_checkFetchedForSet("enabled");
		// Each call creates two distinct Boolean objects, so with a listener present an event
		// fires even when the value is unchanged, e.g. true to true.
		_persistence_propertyChange("enabled", new Boolean(this.enabled), new Boolean(enabled));
		this.enabled = enabled;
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

	public void _persistence_propertyChange(String propertyName, Object oldValue, Object newValue) {
		// The comparison is by identity. The same reference sends nothing, while equal but
		// distinct objects, such as two equal strings, still produce an event.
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
	 * This does nothing; the fetch group and refresh flag stay as they are.
	 */
	public void _persistence_resetFetchGroup() {
	}

	public boolean _persistence_isAttributeFetched(String attributeName) {
		// The result is true when there is no fetch group; otherwise the fetch group decides
		// whether it contains the attribute.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attributeName);
	}

	public void _persistence_checkFetched(String attributeName) {
		if (!_persistence_isAttributeFetched(attributeName)) {
			// Handling of a read from an unloaded attribute is left to EntityManagerImpl.
			EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
		}
	}

	public void _persistence_checkFetchedForSet(String attributeName) {
		if (!_persistence_isAttributeFetched(attributeName)) {
			// The set-side counterpart lets EntityManagerImpl handle an unloaded attribute before
			// it is overwritten.
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attributeName);
		}
	}

	public List _persistence_getRelationships() {
		return _persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(List relationships) {
		_persistence_relationshipInfo = relationships;
	}

	// Rethrows any throwable without having to declare checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of erasure, the cast to T is not checked at runtime, so a checked throwable
		// leaves without being declared; the RuntimeException return type lets callers write
		// "throw sneakyThrow(...)".
		throw (T) thrown;
	}

}
