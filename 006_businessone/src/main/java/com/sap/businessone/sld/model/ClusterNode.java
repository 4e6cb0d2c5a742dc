/*
 * Maps one row of the ClusterNodes table: a node keyed by id, its unique sldurl, and its Modes and
 * Status values stored as enum names, with second-level caching turned off through
 * @Cacheable(false). The public accessors delegate to tracked _persistence_ methods, which check
 * the fetch group and report each change to a PropertyChangeListener; _persistence_get and
 * _persistence_set read and write by attribute name and skip both steps. A separate transient
 * primary key and CacheKey, held for the persistence layer, sit beside the id column and are not
 * updated by setId. equals, hashCode and toString all read the four mapped fields through the
 * tracked getters.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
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
@Table (name = "ClusterNodes")
@Cacheable (false)
public class ClusterNode extends BaseObject implements Cloneable,PersistenceWeaved,PersistenceEntity,PersistenceObject,FetchGroupTracker,PersistenceWeavedFetchGroups,ChangeTracker,PersistenceWeavedChangeTracking,PersistenceWeavedRest
{
	// Stored by constant name because of EnumType.STRING, so renaming a constant leaves existing
	// rows holding a name that no longer maps to any value.
	public static enum Status {Active,Inactive};
	public static enum Modes {Admin,Worker};
	
	private static final long serialVersionUID = 8068729465870992278L;

	public ClusterNode() {
		super();
		
	}

	/** Node ID **/
	@Id
	@Column(name = "id", unique = true, length = 100)
	private String	id;
	
	/** SLD URL **/
	@Column (name = "sldurl", unique = true, length = 400)
	private String	sldurl;
	
	// Both enum columns allow 100 characters, far more than any current constant name needs.
	@Enumerated (EnumType.STRING)
	@Column (name = "mode", length = 100)
	private Modes	mode;
	
	@Enumerated (EnumType.STRING)
	@Column (name = "status", length = 100)
	private Status status;

	public String getId() {
		return this._persistence_get_id();
	}

	public void setId(String id) {
		this._persistence_set_id(id);
	}

	public String getSldurl() {
		return this._persistence_get_sldurl();
	}

	public void setSldurl(String sldurl) {
		this._persistence_set_sldurl(sldurl);
	}

	public Modes getMode() {
		return this._persistence_get_mode();
	}

	public void setMode(Modes mode) {
		this._persistence_set_mode(mode);
	}

	public Status getStatus() {
		return this._persistence_get_status();
	}

	public void setStatus(Status status) {
		this._persistence_set_status(status);
	}

	@Override
	public int hashCode() {
		// Mixes id, status, sldurl and mode in that order; with all four null the result is 31,
		// 961, 29791, then 923521. Enum hashCode is identity-based, so once mode or status is set
		// the value differs between JVM runs and must not be persisted.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_status() == null) ? 0 : _persistence_get_status().hashCode());
		result = prime * result + ((_persistence_get_sldurl() == null) ? 0 : _persistence_get_sldurl().hashCode());
		result = prime * result + ((_persistence_get_mode() == null) ? 0 : _persistence_get_mode().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares all four fields rather than id alone, so two instances for the same node become
		// unequal as soon as their status or mode differ; an instance whose status changes while
		// stored in a HashSet can no longer be found there.
		if (this == obj) {return true;}
		if (obj == null) {return false;}
		if (getClass() != obj.getClass()) {return false;}
		ClusterNode other = (ClusterNode) obj;
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null) {return false;}
		} else if (!_persistence_get_id().equals(other._persistence_get_id())) {return false;}
		if (_persistence_get_sldurl() == null) {
			if (other._persistence_get_sldurl() != null) {return false;}
		} else if (!_persistence_get_sldurl().equals(other._persistence_get_sldurl())) {return false;}
		if (_persistence_get_mode() == null) {
			if (other._persistence_get_mode() != null) {return false;}
		} else if (!_persistence_get_mode().equals(other._persistence_get_mode())) {return false;}
		if (_persistence_get_status() == null) {
			if (other._persistence_get_status() != null) {return false;}
		} else if (!_persistence_get_status().equals(other._persistence_get_status())) {return false;}
		return true;
	}

	@Override
	public String toString() {
		// Reads through the tracked getters, so printing an instance with a restricted fetch group
		// can trigger unfetched-attribute handling.
		return "ClusterNode [id=" + this._persistence_get_id() + ", sldurl=" + this._persistence_get_sldurl() + ", status=" + this._persistence_get_status() + ", Mode=" + this._persistence_get_mode() + "]";
	}

    // Unlike the embedded key, also clears the stored primary key, so the copy's identity must be
    // set again before the persistence layer relies on it.
    public Object _persistence_post_clone()
    {
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;

        return this;
    }

    public Object _persistence_shallow_clone()
    {
        try
        {
            return super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            throw sneakyThrow( e );
        }
    }
    // Holds the key object the persistence layer assigns through _persistence_setId; it is
    // separate from the id column and changes only through that setter, not through setId.
    protected transient Object _persistence_primaryKey;

    protected transient CacheKey _persistence_cacheKey;

    // Returns the stored key object, not the id column; it stays null until the persistence layer
    // sets it and is cleared again on clone.
    public Object _persistence_getId()
    {
        return _persistence_primaryKey;
    }

    public void _persistence_setId(Object primaryKey)
    {
        _persistence_primaryKey = primaryKey;
    }

    public CacheKey _persistence_getCacheKey()
    {
        return _persistence_cacheKey;
    }

    public void _persistence_setCacheKey(CacheKey cacheKey)
    {
        _persistence_cacheKey = cacheKey;
    }

    // Ignores the argument and uses the no-argument constructor, so the new instance starts with
    // all four fields null.
    public Object _persistence_new(PersistenceObject object)
    {
        return new ClusterNode();
    }

    public Object _persistence_get( String attributeName ) 
    {
        // Names are matched with ==, so only the identical String instance, such as an interned
        // literal, is recognised; any other name returns null.
        if (attributeName == "mode")
        {
            return mode;
        }
        if (attributeName == "sldurl")
        {
            return sldurl;
        }
        if (attributeName == "id")
        {
            return id;
        }
        if (attributeName == "status")
        {
            return status;
        }
        return null;
    }

    public void _persistence_set( String attributeName, Object value ) 
    {
        if (attributeName == "mode")
        {
            // Each value is cast without a type check, so for example a String passed for mode
            // throws ClassCastException; an unknown name is silently ignored.
            mode = ((Modes) value);
            return;
        }
        if (attributeName == "sldurl")
        {
            sldurl = ((String) value);
            return;
        }
        if (attributeName == "id")
        {
            id = ((String) value);
            return;
        }
        if (attributeName == "status")
        {
            status = ((Status) value);
            return;
        }
    }

    public Modes _persistence_get_mode() 
    {
        _persistence_checkFetched("mode");
        return mode;
    }

    public void _persistence_set_mode(Modes value) 
    {
        // Fetch check, then change event with the current value as oldValue, then assignment;
        // reordering the last two would report the new value as the old one.
        _persistence_checkFetchedForSet("mode");
        _persistence_propertyChange("mode", mode, value);
        mode = value;
    }

    public String _persistence_get_sldurl() 
    {
        _persistence_checkFetched("sldurl");
        return sldurl;
    }

    public void _persistence_set_sldurl(String value) 
    {
        _persistence_checkFetchedForSet("sldurl");
        _persistence_propertyChange("sldurl", sldurl, value);
        sldurl = value;
    }

    public String _persistence_get_id() 
    {
        _persistence_checkFetched("id");
        return id;
    }

    // Updates only the id column; the separate _persistence_primaryKey keeps its earlier value.
    public void _persistence_set_id(String value) 
    {
        _persistence_checkFetchedForSet("id");
        _persistence_propertyChange("id", id, value);
        id = value;
    }

    public Status _persistence_get_status() 
    {
        _persistence_checkFetched("status");
        return status;
    }

    public void _persistence_set_status(Status value) 
    {
        _persistence_checkFetchedForSet("status");
        _persistence_propertyChange("status", status, value);
        status = value;
    }
    // Declared transient, so Java serialization drops the listener along with the session,
    // relationships and href below.
    protected transient PropertyChangeListener _persistence_listener;

    public PropertyChangeListener _persistence_getPropertyChangeListener()
    {
        return _persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener)
    {
        _persistence_listener = listener;
    }

    public void _persistence_propertyChange(String property, Object oldValue, Object newValue)
    {
        // Enum constants are singletons, so for mode and status this reference test matches
        // equality; for the two String fields an equal but distinct instance still fires an event.
        if (_persistence_listener != null && oldValue != newValue)
        {
            _persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
        }
    }
    // Not Java-transient, so Java serialization still writes the fetch group, while @Transient and
    // @XmlTransient keep it out of the JPA mapping and XML binding.
    @XmlTransient
    @Transient
    protected FetchGroup _persistence_fetchGroup;

    protected transient boolean _persistence_shouldRefreshFetchGroup;

    protected transient Session _persistence_session;

    protected transient List _persistence_relationshipInfo;
    
    protected transient Link _persistence_href;

    public Session _persistence_getSession()
    {
        return _persistence_session;
    }

    public void _persistence_setSession(Session session)
    {
        _persistence_session = session;
    }

    public FetchGroup _persistence_getFetchGroup()
    {
        return _persistence_fetchGroup;
    }

    public void _persistence_setFetchGroup(FetchGroup fetchGroup)
    {
        _persistence_fetchGroup = fetchGroup;
    }

    public boolean _persistence_shouldRefreshFetchGroup()
    {
        return _persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup)
    {
        _persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }

    public void _persistence_resetFetchGroup()
    {
    }

    public boolean _persistence_isAttributeFetched(String attribute)
    {
        // With no fetch group every attribute is treated as loaded; otherwise only the attributes
        // listed in the group are.
        return (_persistence_fetchGroup == null) || _persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    // Called by every tracked getter before it reads its field, so an unloaded attribute is passed
    // to EntityManagerImpl first.
    public void _persistence_checkFetched(String attribute)
    {
        if (!_persistence_isAttributeFetched(attribute))
        {
            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    // Called by every tracked setter before its change event, using the set-specific
    // EntityManagerImpl handler.
    public void _persistence_checkFetchedForSet(String attribute)
    {
        if (!_persistence_isAttributeFetched(attribute))
        {
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }

    public List _persistence_getRelationships()
    {
        return _persistence_relationshipInfo;
    }

    public void _persistence_setRelationships(List relationshipInfo)
    {
        _persistence_relationshipInfo = relationshipInfo;
    }

    public Link _persistence_getHref()
    {
        return _persistence_href;
    }

    public void _persistence_setHref(Link href)
    {
        _persistence_href = href;
    }

    /** Rethrows the given throwable unchanged, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast lets the checked exception leave a method that declares none; T is
        // inferred as RuntimeException where it is called.
        throw (T) thrown;
    }
	
}
