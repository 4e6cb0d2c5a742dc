/*
 * Maps one row of the ComponentDetectionLogs table and exposes it as the ComponentDetectionLog
 * OData entity set. Each row records a component found on a logical machine at a query time, with
 * its key, name, version, deployment status text, description and result. Public getters and
 * setters go through the _persistence_ accessors, which check the current fetch group first and
 * then report old and new values to the registered PropertyChangeListener, so EclipseLink can load
 * missing attributes and record changes. The machine reference is held both in a field and in a
 * value holder, and the accessors keep the two in step. Equality and hash code use only query
 * time, version and component key.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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

/**
 * Represents discovered component
 */
@Entity
@Table(name = "ComponentDetectionLogs")
@DataService(entitySetName = "ComponentDetectionLog", entityName = "ComponentDetectionLog")
public class ComponentDetectionLog extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	
	private static final long serialVersionUID = 2210723282958721757L;
	
	/**
	 * Known deployment states, each paired with the display label that the stored deploymentStatus
	 * string is compared against.
	 */
	public enum DeploymentStatus {
		DEPLOYING("Deploying"),
		UPGRADING("Upgrading"),
		TO_BE_DEPLOYED("To be deployed"),
		TO_BE_UPGRADED("To be upgraded"),
		TO_BE_UNINSTALLED("To be uninstalled"),
		DEPLOYED("Deployed"),
		UPGRADED("Upgraded"),
		UPGRADE_FAILED("Upgrade failed"),
		DEPLOYED_EXTERNALLY("Deployed Externally"),
		REMOVED_EXTERNALLY("Removed Externally"),
		FAILED("Failed"),
		DEPLOYMENT_FAILED("Deployment Failed"),
		/**
		 * The label has no space, so "Bootstrap Failed" does not match this constant, while
		 * "bootstrapfailed" does.
		 */
		BOOTSTRAP_FAILED("BootstrapFailed"),
		BOOTSTRAP_CANCELED("BootstrapCancelled"),
		UNINSTALLING("Uninstalling"),
		UNINSTALLATION_FAILED("Uninstallation Failed")
		;
		
		private final String status;
		
		private DeploymentStatus(String status) {
			this.status = status;
		}
		
		public String getStatus() {
			return status;
		}
		
		/**
		 * Compares case-insensitively, so matches("deployed") is true for DEPLOYED. A null value
		 * never matches, because equalsIgnoreCase returns false for null.
		 */
		public boolean matches(String value) {
			return getStatus().equalsIgnoreCase(value);
		}
	}

	/**
	 * Primary key, also published to the data service under the column name "id".
	 */
	@Id
	@DataServiceColumn(name = "id")
	private Integer id;

	/**
	 * The join column is non-null, so a machine must be set before persisting; a machine has a row
	 * per detected component (META-INF/sldservice-tables.sql gives Machine_id no unique key). The field is loaded lazily through
	 * _persistence_logicalMachine_vh.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Machine_id", nullable = false)
	private LogicalMachine logicalMachine;
	
	/**
	 * Stored as a full timestamp and is one of the three values that equals and hashCode compare.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "QueryTime")
	private Date queryTime;

	@DataServiceColumn(name = "ComponentKey")
	@Column(length = 255)
	private String componentKey;

	@DataServiceColumn(name = "Name")
	@Column(length = 255)
	private String name;
	
	@DataServiceColumn(name = "Version")
	@Column(length = 255)
	private String version;

	/**
	 * Kept as free text rather than as the enum, so any string can be stored. The two
	 * hasComponentStatus overloads compare it in different ways.
	 */
	@DataServiceColumn(name = "DeploymentStatus")
	@Column(length = 255)
	private String deploymentStatus;
	
	@DataServiceColumn(name = "Description")
	@Column(length = 255)
	private String description;
	
	@DataServiceColumn(name = "Result")
	@Column(length = 255)
	private String result;

	// EclipseLink weaving state
	protected transient Object _persistence_primaryKey;
	/**
	 * Fields that EclipseLink sets and reads through the interface methods below; the
	 * Java-transient ones are left out of serialized copies of the entity.
	 */
	protected transient CacheKey _persistence_cacheKey;
	/**
	 * These two are excluded from JPA mapping and XML binding but are not marked transient for
	 * Java serialization.
	 */
	@Transient
	@XmlTransient
	protected WeavedAttributeValueHolderInterface _persistence_logicalMachine_vh;
	protected transient PropertyChangeListener _persistence_listener;
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;

	/**
	 * Every public accessor goes through the matching _persistence_ method, so fetch-group checks
	 * and change events still apply; assigning the fields directly would skip both.
	 */
	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}
	
	/**
	 * Reads through the value holder, so the first call on a loaded entity may fetch the machine.
	 */
	public LogicalMachine getLogicalMachine() {
		return _persistence_get_logicalMachine();
	}
	
	public void setLogicalMachine(LogicalMachine logicalMachine) {
		_persistence_set_logicalMachine(logicalMachine);
	}

	public Date getQueryTime() {
		return _persistence_get_queryTime();
	}

	public void setQueryTime(Date queryTime) {
		_persistence_set_queryTime(queryTime);
	}
	
	/**
	 * Returns the same value as getComponentKey.
	 */
	public String getKey() {
		return _persistence_get_componentKey();
	}
	
	public String getName() {
		return _persistence_get_name();
	}

	public void setComponentKey(String value) {
		_persistence_set_componentKey(value);
	}
	
	public String getComponentKey() {
		return _persistence_get_componentKey();
	}
	
	/**
	 * Writes the name column; there is no setName.
	 */
	public void setComponentName(String value) {
		_persistence_set_name(value);
	}

	public String getVersion() {
		return _persistence_get_version();
	}
	
	/**
	 * Writes the version column; there is no setVersion.
	 */
	public void setComponentVersion(String value) {
		_persistence_set_version(value);
	}
		
	public String getDeploymentStatus() {
		return _persistence_get_deploymentStatus();
	}
	
	public void setDeploymentStatus(String deploymentStatus) {
		_persistence_set_deploymentStatus(deploymentStatus);
	}
	
	public String getDescription() {
		return _persistence_get_description();
	}
	
	public void setDescription(String description) {
		_persistence_set_description(description);
	}

	public String getResult() {
		return _persistence_get_result();
	}

	public void setResult(String result) {
		_persistence_set_result(result);
	}

	@Override
	public int hashCode() {
		// Uses the same three values as equals, so equal objects always hash alike. The id and
		// machine play no part, so two rows with the same key, version and query time count as
		// equal.
		return Objects.hash(_persistence_get_queryTime(), _persistence_get_version(), _persistence_get_componentKey());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ComponentDetectionLog other = (ComponentDetectionLog) obj;
		// Each read goes through the fetch-checked getter, so comparing a partially fetched entity
		// can trigger loading of these attributes.
		return Objects.equals(_persistence_get_queryTime(), other._persistence_get_queryTime())
				&& Objects.equals(_persistence_get_version(), other._persistence_get_version())
				&& Objects.equals(_persistence_get_componentKey(), other._persistence_get_componentKey());
	}

	@Override
	public String toString() {
		return "LogicalMachine [id=" + _persistence_get_id() + ", QueryTime=" + _persistence_get_queryTime() + ", Component=" + _persistence_get_componentKey() + ", Version="
				+ _persistence_get_version() + "]";
	}
	
	/**
	 * Indicates whether the component has specific deployment status(es).
	 * 
	 * @param options list of deployment statuses to match.
	 * 
	 * @return true if the deployment status matches any of {@code options}
	 * 
	 */
	public boolean hasComponentStatus(String... options) {
		// Uses exact, case-sensitive String.equals through contains, so a stored "deployed" does
		// not match "Deployed" here, though it does match DeploymentStatus.DEPLOYED in the enum
		// overload. With no arguments the result is false.
		return Arrays.asList(options).contains(getDeploymentStatus());
	}
	
	/**
	 * Indicates whether the component has specific deployment status(es).
	 * 
	 * @param options list of deployment statuses to match.
	 * 
	 * @return true if the deployment status matches any of {@code options}
	 * 
	 */
	public boolean hasComponentStatus(DeploymentStatus... options) {
		// Stops at the first label that matches case-insensitively. An empty argument list, or a
		// null stored status, gives false.
		for (DeploymentStatus status : options) {
			if (status.matches(getDeploymentStatus())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Run on a shallow copy so that it stops sharing state with the source. Cloning the value
	 * holder lets the copy's machine reference change on its own, and clearing the listener, fetch
	 * group, session and primary key detaches the copy from the source's tracking.
	 */
	public Object _persistence_post_clone() {
		if (_persistence_logicalMachine_vh != null) {
			_persistence_logicalMachine_vh = (WeavedAttributeValueHolderInterface) _persistence_logicalMachine_vh.clone();
		}
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Object.clone copies every field, including the machine value holder, which
	 * _persistence_post_clone then replaces.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable e) {
			// Rethrows the original Throwable unchanged. The throw keyword is there only to
			// satisfy the compiler, because sneakyThrow never returns.
			throw sneakyThrow(e);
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
	 * Ignores its argument and always returns an empty instance for EclipseLink to fill.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new ComponentDetectionLog();
	}

	// attribute names passed in by EclipseLink are interned, hence the identity comparisons
	public Object _persistence_get(String attribute) {
		if (attribute == "result") {
			return result;
		}
		if (attribute == "deploymentStatus") {
			return deploymentStatus;
		}
		if (attribute == "queryTime") {
			return queryTime;
		}
		if (attribute == "name") {
			return name;
		}
		if (attribute == "description") {
			return description;
		}
		if (attribute == "id") {
			return id;
		}
		if (attribute == "logicalMachine") {
			return logicalMachine;
		}
		if (attribute == "componentKey") {
			return componentKey;
		}
		if (attribute == "version") {
			return version;
		}
		return null;
	}

	/**
	 * Assigns fields directly, with no change event. An unknown name is ignored, and a value of
	 * the wrong type throws ClassCastException.
	 */
	public void _persistence_set(String attribute, Object value) {
		if (attribute == "result") {
			result = (String) value;
			return;
		}
		if (attribute == "deploymentStatus") {
			deploymentStatus = (String) value;
			return;
		}
		if (attribute == "queryTime") {
			queryTime = (Date) value;
			return;
		}
		if (attribute == "name") {
			name = (String) value;
			return;
		}
		if (attribute == "description") {
			description = (String) value;
			return;
		}
		if (attribute == "id") {
			id = (Integer) value;
			return;
		}
		if (attribute == "logicalMachine") {
			logicalMachine = (LogicalMachine) value;
			return;
		}
		if (attribute == "componentKey") {
			componentKey = (String) value;
			return;
		}
		if (attribute == "version") {
			version = (String) value;
			return;
		}
	}

	public String _persistence_get_result() {
		_persistence_checkFetched("result");
		return result;
	}

	/**
	 * Each scalar setter follows the same order: check that the attribute is fetched, report the
	 * old and new values, then assign. The listener therefore sees the value as it was before the
	 * change.
	 */
	public void _persistence_set_result(String result) {
		_persistence_checkFetchedForSet("result");
		_persistence_propertyChange("result", this.result, result);
		this.result = result;
	}

	public String _persistence_get_deploymentStatus() {
		_persistence_checkFetched("deploymentStatus");
		return deploymentStatus;
	}

	public void _persistence_set_deploymentStatus(String deploymentStatus) {
		_persistence_checkFetchedForSet("deploymentStatus");
		_persistence_propertyChange("deploymentStatus", this.deploymentStatus, deploymentStatus);
		this.deploymentStatus = deploymentStatus;
	}

	public Date _persistence_get_queryTime() {
		_persistence_checkFetched("queryTime");
		return queryTime;
	}

	public void _persistence_set_queryTime(Date queryTime) {
		_persistence_checkFetchedForSet("queryTime");
		_persistence_propertyChange("queryTime", this.queryTime, queryTime);
		this.queryTime = queryTime;
	}

	public String _persistence_get_name() {
		_persistence_checkFetched("name");
		return name;
	}

	public void _persistence_set_name(String name) {
		_persistence_checkFetchedForSet("name");
		_persistence_propertyChange("name", this.name, name);
		this.name = name;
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

	/**
	 * Lazily creates a plain holder that wraps the current field and flags it as new, so the
	 * holder accessors know to bring it in line with the field.
	 */
	protected void _persistence_initialize_logicalMachine_vh() {
		if (_persistence_logicalMachine_vh == null) {
			_persistence_logicalMachine_vh = new ValueHolder(logicalMachine);
			_persistence_logicalMachine_vh.setIsNewlyWeavedValueHolder(true);
		}
	}

	/**
	 * For a holder that is coordinated with the property or newly created, reads the machine
	 * through the getter and writes it back through the setter when it is a different reference
	 * from the holder's value.
	 */
	public WeavedAttributeValueHolderInterface _persistence_get_logicalMachine_vh() {
		_persistence_initialize_logicalMachine_vh();
		if (_persistence_logicalMachine_vh.isCoordinatedWithProperty()
				|| _persistence_logicalMachine_vh.isNewlyWeavedValueHolder()) {
			LogicalMachine machine = _persistence_get_logicalMachine();
			if (machine != _persistence_logicalMachine_vh.getValue()) {
				_persistence_set_logicalMachine(machine);
			}
		}
		return _persistence_logicalMachine_vh;
	}

	/**
	 * The holder must not be null, since isInstantiated is called on it. If it is already
	 * instantiated, its value is copied into the field through the setter, which fires a change
	 * event. Otherwise the field is cleared so that the next get reads from the holder.
	 */
	public void _persistence_set_logicalMachine_vh(WeavedAttributeValueHolderInterface valueHolder) {
		_persistence_logicalMachine_vh = valueHolder;
		if (valueHolder.isInstantiated()) {
			LogicalMachine machine = _persistence_get_logicalMachine();
			Object value = valueHolder.getValue();
			if (machine != value) {
				_persistence_set_logicalMachine((LogicalMachine) value);
			}
		} else {
			logicalMachine = null;
		}
	}

	/**
	 * The holder is the source of truth: its value overwrites the field on every read. For a
	 * holder supplied by EclipseLink this is where the lazy load can happen.
	 */
	public LogicalMachine _persistence_get_logicalMachine() {
		_persistence_checkFetched("logicalMachine");
		_persistence_initialize_logicalMachine_vh();
		logicalMachine = (LogicalMachine) _persistence_logicalMachine_vh.getValue();
		return logicalMachine;
	}

	public void _persistence_set_logicalMachine(LogicalMachine logicalMachine) {
		_persistence_checkFetchedForSet("logicalMachine");
		_persistence_initialize_logicalMachine_vh();
		// Loads the current machine from the holder before reporting the change, so the old value
		// in the event is the real previous machine and not a stale or null field.
		this.logicalMachine = (LogicalMachine) _persistence_logicalMachine_vh.getValue();
		_persistence_propertyChange("logicalMachine", this.logicalMachine, logicalMachine);
		this.logicalMachine = logicalMachine;
		// Updates the holder as well as the field; otherwise the next getter call would restore
		// the old machine from the holder.
		_persistence_logicalMachine_vh.setValue(logicalMachine);
	}

	public String _persistence_get_componentKey() {
		_persistence_checkFetched("componentKey");
		return componentKey;
	}

	public void _persistence_set_componentKey(String componentKey) {
		_persistence_checkFetchedForSet("componentKey");
		_persistence_propertyChange("componentKey", this.componentKey, componentKey);
		this.componentKey = componentKey;
	}

	public String _persistence_get_version() {
		_persistence_checkFetched("version");
		return version;
	}

	public void _persistence_set_version(String version) {
		_persistence_checkFetchedForSet("version");
		_persistence_propertyChange("version", this.version, version);
		this.version = version;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	/**
	 * Compares by reference, so setting an equal but distinct String still fires an event, while
	 * setting the same instance does not. Nothing is fired while no listener is registered.
	 */
	public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
		if (_persistence_listener != null && oldValue != newValue) {
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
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

	/**
	 * A null fetch group means the entity was fully loaded, so every attribute counts as fetched.
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	/**
	 * Getters call this before each read, so a read of an attribute outside the fetch group is
	 * handed to EntityManagerImpl first.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	/**
	 * The setter counterpart of _persistence_checkFetched, which uses EntityManagerImpl's handling
	 * for a write.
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

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
