/*
 * Holds the two-column key (ResourceType, ResourceID) that is embedded in a persistent entity,
 * together with the EclipseLink change-tracking, fetch-group and REST hooks. The public getters
 * and setters go through the _persistence_get_/_persistence_set_ accessors. These first check the
 * fetch group and, on writes, report the change to any registered PropertyChangeListener before
 * assigning. The _persistence_get/_persistence_set pair reads and writes fields by name and skips
 * both steps. equals and hashCode read the same two fields through the tracked getters, so they
 * agree with each other and can trigger unfetched-attribute handling.
 */
package com.sap.businessone.sld.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

@Embeddable
public class ChangeLogLatestPK implements Cloneable,PersistenceWeaved,PersistenceObject,FetchGroupTracker,PersistenceWeavedFetchGroups,ChangeTracker,PersistenceWeavedChangeTracking,PersistenceWeavedRest {

	@Column(name="ResourceType")
    private String	resourceType;
	
	@Column(name="ResourceID")
    private String	resourceId;
   
	/**
	 * JPA needs a no-argument constructor to build embeddables when it reads rows; removing it
	 * would stop the key from being loaded.
	 */
	public ChangeLogLatestPK() {
        super();
    }

    
    
    /**
     * Assigns the fields directly rather than through the tracked setters, so no change event
     * fires and no fetch check runs during construction.
     */
    public ChangeLogLatestPK(String resourceType,
			String resourceId) {
		super();
		this.resourceType = resourceType;
		this.resourceId = resourceId;
	}



	public String getResourceType() {
		return this._persistence_get_resourceType();
	}

	

	public void setResourceType(String resourceType) {
		this._persistence_set_resourceType(resourceType);
	}



	public String getResourceId() {
		return this._persistence_get_resourceId();
	}

	

	public void setResourceId(String resourceId) {
		this._persistence_set_resourceId(resourceId);
	}

	

	static final long serialVersionUID = -8290613207047622168L;

    @Override
	public int hashCode() {
		// Combines resourceId first, then resourceType, with a null counting as 0; with both
		// fields null the result is 31*1+0 = 31, then 31*31+0 = 961.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_resourceId() == null) ? 0 : _persistence_get_resourceId().hashCode());
		result = prime * result + ((_persistence_get_resourceType() == null) ? 0 : _persistence_get_resourceType().hashCode());
		return result;
	}
	
    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact runtime classes, so an instance of a subclass is never equal to a plain
		// ChangeLogLatestPK even when both fields match.
		if (getClass() != obj.getClass())
			return false;
		ChangeLogLatestPK other = (ChangeLogLatestPK) obj;
		if (_persistence_get_resourceId() == null) {
			if (other._persistence_get_resourceId() != null)
				return false;
		} else if (!_persistence_get_resourceId().equals(other._persistence_get_resourceId()))
			return false;
		if (_persistence_get_resourceType() == null) {
			if (other._persistence_get_resourceType() != null)
				return false;
		} else if (!_persistence_get_resourceType().equals(other._persistence_get_resourceType()))
			return false;
		return true;
	}

    /**
     * Runs on a fresh shallow copy and clears the listener, fetch group and session, so the copy
     * does not report changes to, or load through, the original's tracking state; the key fields
     * themselves are kept.
     */
    public Object _persistence_post_clone()
    {
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;

        return this;
    }

    public Object _persistence_shallow_clone()
    {
        try
        {
            // The class implements Cloneable, so Object.clone copies both String references into a
            // new instance without running a constructor.
            return super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            // The leading throw only satisfies Java flow analysis that this branch ends;
            // sneakyThrow itself throws the original exception before anything is returned.
            throw sneakyThrow( e );
        }
    }

    public Object _persistence_new(PersistenceObject object)
    {
        // The passed object is ignored; the constructor taking a PersistenceObject leaves both
        // fields null.
        return new ChangeLogLatestPK( object );
    }

    public ChangeLogLatestPK(PersistenceObject object)
    {
    }

    public Object _persistence_get( String attributeName ) 
    {
        // Names are matched with ==, so only the identical String instance, such as an interned
        // literal, matches; any other name returns null without touching the fetch group.
        if (attributeName == "resourceId")
        {
            return resourceId;
        }
        if (attributeName == "resourceType")
        {
            return resourceType;
        }
        return null;
    }

    public void _persistence_set( String attributeName, Object value ) 
    {
        if (attributeName == "resourceId")
        {
            // The value is cast to String without a type check, so a value of another type throws
            // ClassCastException; an unrecognised name is ignored.
            resourceId = ((String) value);
            return;
        }
        if (attributeName == "resourceType")
        {
            resourceType = ((String) value);
            return;
        }
    }

    public String _persistence_get_resourceId() 
    {
        _persistence_checkFetched("resourceId");
        return resourceId;
    }

    public void _persistence_set_resourceId(String value) 
    {
        // The fetch check runs before the event so that the old value passed to the listener is
        // the loaded one; the event must also precede the assignment, or oldValue would already be
        // overwritten.
        _persistence_checkFetchedForSet("resourceId");
        _persistence_propertyChange("resourceId", resourceId, value);
        resourceId = value;
    }

    public String _persistence_get_resourceType() 
    {
        _persistence_checkFetched("resourceType");
        return resourceType;
    }

    public void _persistence_set_resourceType(String value) 
    {
        _persistence_checkFetchedForSet("resourceType");
        _persistence_propertyChange("resourceType", resourceType, value);
        resourceType = value;
    }
    /**
     * Declared transient, so Java serialization drops the listener and a deserialized copy reports
     * no changes until one is set again.
     */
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
        // Compares references, not equals, so replacing a string with an equal but distinct
        // instance still fires an event, while passing the same instance fires none.
        if (_persistence_listener != null && oldValue != newValue)
        {
            _persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
        }
    }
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
        // A null fetch group means every attribute counts as fetched; otherwise only attributes
        // the group contains do.
        return (_persistence_fetchGroup == null) || _persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    /**
     * Read-side guard called by each tracked getter; unfetched attributes are handed to
     * EntityManagerImpl before the field is returned.
     */
    public void _persistence_checkFetched(String attribute)
    {
        if (!_persistence_isAttributeFetched(attribute))
        {
            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    /**
     * Write-side counterpart used by the tracked setters, calling the set-specific
     * EntityManagerImpl handler instead.
     */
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
        // The cast to T is unchecked, so nothing is checked at run time and the original checked
        // exception leaves unchanged; at the call site T is inferred as RuntimeException.
        throw (T) thrown;
    }

}
