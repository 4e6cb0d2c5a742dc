/*
 * JPA entity stored in the MailEvents table and exposed as the OData entity set MailEvents. It
 * holds a sequence-generated id, a name, a description and a lazily loaded list of MailAddress
 * rows. Each public getter and setter passes through a _persistence_get_/_persistence_set_ method.
 * These first check the current fetch group, handing unfetched attributes to EntityManagerImpl,
 * and setters report the old and new value to the registered PropertyChangeListener before
 * assigning. The remaining members keep EclipseLink state in fields (primary key, cache key,
 * session, fetch group, relationship info, REST link), and cloning is a shallow copy followed by
 * _persistence_post_clone.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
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

@Entity
@Table(name = "MailEvents")
@DataService(entitySetName = "MailEvents", entityName = "MailEvent")
public class MailEvent extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
		PersistenceWeavedRest {

	private static final long serialVersionUID = 3265780873513643255L;
	
	
	/**
	 * Each insert draws a value from SEQ_MailEvents_Id; allocationSize 1 means one sequence call
	 * per row rather than a preallocated block.
	 */
	@Id
	@GeneratedValue(generator = "MailEvents")
	@SequenceGenerator(name="MailEvents", sequenceName="SEQ_MailEvents_Id", allocationSize=1)
	@DataServiceColumn(name = "ID")
	@Column(name = "Id")
	private Integer id;
	
	@DataServiceColumn(name = "Name")
	private String name;
	
	@DataServiceColumn(name = "Description")
	private String description;
	
	
	/**
	 * With a unidirectional one-to-many, the Event_Id foreign key sits in the MailAddress table,
	 * and the list is read from there on first access.
	 */
	@OneToMany(fetch=FetchType.LAZY)
	@JoinColumn(name="Event_Id")
	@DataServiceColumn(name = "MailAddresses")
	private List<MailAddress> mailAddresses;

	// State kept for EclipseLink weaving (identity, change tracking, fetch groups, REST)
	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	protected transient PropertyChangeListener _persistence_listener;
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;
	
	public MailEvent() {
		super();
	}
	
	/**
	 * Goes through the fetch check, so reading this on a partially fetched instance first hands
	 * the attribute to EntityManagerImpl.
	 */
	public List<MailAddress> getMailAddresses() {
		return _persistence_get_mailAddresses();
	}

	public void setMailAddresses(List<MailAddress> mailAddresses) {
		_persistence_set_mailAddresses(mailAddresses);
	}

	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public String getName() {
		return _persistence_get_name();
	}

	public void setName(String name) {
		_persistence_set_name(name);
	}

	public String getDescription() {
		return _persistence_get_description();
	}

	public void setDescription(String description) {
		_persistence_set_description(description);
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	@Override
	public String toString() {		
		
		final StringBuilder builder = new StringBuilder();

		// Uses the getters, so each of id, name and description is fetch-checked; mailAddresses is
		// left out, which avoids loading the lazy list just to print.
		builder.append("MailEvent").append(" [id = ").append(getId()).append(", name = ")
		.append(getName()).append(", description = ").append(getDescription()).append("]");

		return builder.toString();
	}

	/**
	 * Clears listener, fetch group, session and primary key so the copy does not report changes to
	 * the original's listener; cache key, href and relationship info keep the copied values.
	 */
	public Object _persistence_post_clone() {
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * super.clone copies field references, so the clone shares the same mailAddresses list object;
	 * any Throwable is rethrown unchecked through sneakyThrow.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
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
	 * The argument is not used; a blank instance is returned every time.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new MailEvent();
	}

	// Attribute names are compared by identity, as EclipseLink passes interned names
	public Object _persistence_get(String attribute) {
		// Because of the identity check, an equal but non-interned string such as new
		// String("name") falls through every branch and yields null.
		if (attribute == "name") {
			return name;
		}
		if (attribute == "description") {
			return description;
		}
		if (attribute == "id") {
			return id;
		}
		if (attribute == "mailAddresses") {
			return mailAddresses;
		}
		return null;
	}

	/**
	 * An unknown attribute is silently ignored; a value of the wrong type fails with
	 * ClassCastException at the cast.
	 */
	public void _persistence_set(String attribute, Object value) {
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
		if (attribute == "mailAddresses") {
			mailAddresses = (List) value;
			return;
		}
	}

	public String _persistence_get_name() {
		_persistence_checkFetched("name");
		return name;
	}

	/**
	 * Order matters: the fetch check runs first, then the listener is told the old value, and only
	 * then is the field overwritten, so the listener still sees the previous state.
	 */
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

	public List _persistence_get_mailAddresses() {
		_persistence_checkFetched("mailAddresses");
		return mailAddresses;
	}

	public void _persistence_set_mailAddresses(List mailAddresses) {
		_persistence_checkFetchedForSet("mailAddresses");
		_persistence_propertyChange("mailAddresses", this.mailAddresses, mailAddresses);
		this.mailAddresses = mailAddresses;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	/**
	 * The comparison is by reference: setting name from "a" to a distinct String "a" still fires
	 * an event, while null to null or the same object fires none, and nothing fires while no
	 * listener is set.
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

	public boolean _persistence_isAttributeFetched(String attribute) {
		// A null fetch group means the entity was fully loaded, so every attribute counts as
		// fetched; otherwise only attributes the group contains do.
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	/**
	 * Same test as for reads, but unfetched attributes go to the set-specific handler so a write
	 * can be treated apart from a read.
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
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generics are erased, so this cast does nothing at run time and the original Throwable,
		// checked or not, propagates unchanged; the RuntimeException return type only lets callers
		// write throw sneakyThrow(...).
		throw (T) thrown;
	}
	
}
