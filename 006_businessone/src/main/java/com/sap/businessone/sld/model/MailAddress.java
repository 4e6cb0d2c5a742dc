/*
 * Maps one row of the MailAddresses table: an address string tied to a mail event by a plain
 * integer id, also exposed to the data service as MailAddresses. Public getters and setters route
 * through the _persistence_ accessors, which check the fetch group before each read or write and
 * report changes to the listener EclipseLink installs. The class has no relations and so carries
 * no value holders. The rest stores per-instance state EclipseLink sets and reads, such as primary
 * key, cache key, session and fetch group.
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
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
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

/**
 * Implements the same EclipseLink weaving interfaces as LogicalMachineLog except
 * PersistenceWeavedLazy, matching its lack of a lazy relation.
 */
@Entity
@Table(name = "MailAddresses")
@DataService(entityName = "MailAddress", entitySetName = "MailAddresses")
public class MailAddress extends BaseObject implements Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = 7845857484432520304L;

	/**
	 * With allocationSize 1, each insert takes one value from SEQ_MailAddresses_Id, with no block
	 * of ids reserved ahead; the data service calls the property ID while the column is Id.
	 */
	@Id
	@SequenceGenerator(name = "MailAddresses", sequenceName = "SEQ_MailAddresses_Id", allocationSize = 1)
	@GeneratedValue(generator = "MailAddresses")
	@DataServiceColumn(name = "ID")
	@Column(name = "Id")
	private Integer id;

	/**
	 * A plain Integer column, not a relation, so nothing here checks that the event exists and no
	 * lazy loading applies.
	 */
	@DataServiceColumn(name = "EventId")
	@Column(name = "Event_Id")
	private Integer mailEventId;

	@DataServiceColumn(name = "Address")
	private String address;

	// State maintained by EclipseLink weaving
	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	/**
	 * While null, setters fire no change events.
	 */
	protected transient PropertyChangeListener _persistence_listener;
	/**
	 * Null means fully loaded; otherwise only the listed attributes count as fetched.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;

	/**
	 * Accessors delegate to the _persistence_ methods so each read runs the fetch check and each
	 * write also notifies the listener.
	 */
	public Integer getId() {
		return _persistence_get_id();
	}

	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	public Integer getMailEventId() {
		return _persistence_get_mailEventId();
	}

	public void setMailEventId(Integer mailEventId) {
		_persistence_set_mailEventId(mailEventId);
	}

	public String getAddress() {
		return _persistence_get_address();
	}

	public void setAddress(String address) {
		_persistence_set_address(address);
	}

	/**
	 * Clears listener, fetch group, session and primary key on a copy from
	 * _persistence_shallow_clone so it starts detached from the source's tracking; with no value
	 * holders, nothing needs a deeper copy.
	 */
	public Object _persistence_post_clone() {
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	/**
	 * Copies fields via super.clone() and rethrows any throwable unchecked, so no throws clause is
	 * needed.
	 */
	public Object _persistence_shallow_clone() {
		try {
			return super.clone();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Primary key object cached by EclipseLink, kept apart from the id field and null after a
	 * clone.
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
	 * Ignores its argument and returns a blank instance for EclipseLink to fill.
	 */
	public Object _persistence_new(PersistenceObject object) {
		return new MailAddress();
	}

	// Attribute names passed in by EclipseLink are interned, so identity comparison is used
	public Object _persistence_get(String attributeName) {
		// Raw field reads with no fetch check; a name not listed returns null.
		if (attributeName == "address") {
			return address;
		}
		if (attributeName == "id") {
			return id;
		}
		if (attributeName == "mailEventId") {
			return mailEventId;
		}
		return null;
	}

	/**
	 * Raw writes with no fetch check or event; unknown names are ignored and a wrong type throws
	 * ClassCastException.
	 */
	public void _persistence_set(String attributeName, Object value) {
		if (attributeName == "address") {
			address = (String) value;
			return;
		}
		if (attributeName == "id") {
			id = (Integer) value;
			return;
		}
		if (attributeName == "mailEventId") {
			mailEventId = (Integer) value;
			return;
		}
	}

	public String _persistence_get_address() {
		_persistence_checkFetched("address");
		return address;
	}

	/**
	 * Fires the event with the field's old value before assigning, so listeners see the real
	 * previous address.
	 */
	public void _persistence_set_address(String address) {
		_persistence_checkFetchedForSet("address");
		_persistence_propertyChange("address", this.address, address);
		this.address = address;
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

	public Integer _persistence_get_mailEventId() {
		_persistence_checkFetched("mailEventId");
		return mailEventId;
	}

	public void _persistence_set_mailEventId(Integer mailEventId) {
		_persistence_checkFetchedForSet("mailEventId");
		_persistence_propertyChange("mailEventId", this.mailEventId, mailEventId);
		this.mailEventId = mailEventId;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	/**
	 * Fires only when a listener exists and the references differ: null over null, or the same
	 * instance set again, fires nothing.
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

	public void _persistence_resetFetchGroup() {}

	/**
	 * A null fetch group treats all three attributes as fetched.
	 */
	public boolean _persistence_isAttributeFetched(String attributeName) {
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attributeName);
	}

	/**
	 * Only unfetched attributes reach EntityManagerImpl; fetched ones return at once.
	 */
	public void _persistence_checkFetched(String attributeName) {
		if (!_persistence_isAttributeFetched(attributeName)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
		}
	}

	/**
	 * Write-side twin of _persistence_checkFetched, using the set-specific EntityManagerImpl call.
	 */
	public void _persistence_checkFetchedForSet(String attributeName) {
		if (!_persistence_isAttributeFetched(attributeName)) {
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
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The erased cast lets a checked throwable escape as if unchecked; callers write throw
		// rethrow(e), and it never returns.
		throw (T) thrown;
	}

}
