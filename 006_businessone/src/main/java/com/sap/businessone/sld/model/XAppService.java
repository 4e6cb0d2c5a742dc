/*
 * JPA entity for the XAppServices table, also published as the XAppServices entity set of a data
 * service, describing one application service: its unique name, the logical machine it runs on,
 * its status, port, access URL, monitoring state and optional SAML service-provider metadata. As a
 * SAML2 service-provider entity, it derives its issuer from the access URL and always reports the
 * SBO role. Every public getter and setter goes through a _persistence_ accessor. That accessor
 * first checks the EclipseLink fetch group, then reports the change to any registered listener,
 * and for the two lazy one-to-one relations keeps the field in step with a value holder.
 * EclipseLink fills the listener, session, fetch group, primary key and cache key fields through
 * the interfaces the class implements.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.model.sp.ServiceProviderGenericObject;
import com.sap.businessone.sld.saml2.idp.configuration.SAML2SPEntity;
import com.sap.businessone.sld.saml2.idp.configuration.SAMLROLE;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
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
 * Extends ServiceProviderGenericObject and overrides several of its accessors; equals, hashCode
 * and toString all read through the _persistence_ getters, so calling them can load lazy relations
 * or unfetched attributes.
 */
@Entity
@Table(name = "XAppServices")
@DataService(entitySetName = "XAppServices", entityName = "XAppService")
public class XAppService extends ServiceProviderGenericObject
		implements SAML2SPEntity, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	private static final long serialVersionUID = 1L;

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Required and unique across rows, so two services with the same name cannot both be stored;
	 * the column holds at most 100 characters.
	 */
	@Basic(optional = false)
	@Column(name = "Name", unique = true, length = 100)
	@DataServiceColumn(name = "Name")
	private String name;

	/**
	 * Loaded lazily and backed by _persistence_logicalMachine_vh; the join column is non-nullable,
	 * so a service must reference a machine before it is written.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "LogicalMachine_Id", nullable = false)
	@DataServiceColumn(name = "Machine")
	private LogicalMachine logicalMachine;

	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;

	/**
	 * New instances start as "Online" and, like lifeCycleStatus and port below, keep their default
	 * until a setter or EclipseLink replaces it.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status = "Online";

	@Column(length = 100)
	@DataServiceColumn(name = "LifeCycleStatus")
	private String lifeCycleStatus = "Running";

	@Basic(optional = false)
	@DataServiceColumn(name = "Port")
	private Integer port = 0;

	/**
	 * The three monitoring fields are persisted but have no data service column, so they are
	 * reachable only through the getters and setters.
	 */
	@Column(length = 100)
	private String monitoringStatus;

	@Temporal(TemporalType.TIMESTAMP)
	private Date monitoringTime;

	@Column(length = 2048)
	private String monitoringMessage;

	@Column(length = 2048)
	@DataServiceColumn(name = "AccessURL")
	private String accessURL;

	/**
	 * Marked transient, so it is never stored; getLink and setLink do not touch it.
	 */
	@DataServiceColumn(name = "Link")
	@Transient
	private String link;

	@Column(length = 2048)
	@DataServiceColumn(name = "MetadataPath")
	private String metadataPath;

	/**
	 * Optional, lazily loaded relation backed by _persistence_samlsp_vh; equals, hashCode and
	 * toString leave it out.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "SAMLSPMetadata_Id", nullable = true)
	private SAMLSPMetadata samlsp;

	public XAppService() {
		super();
	}

	/**
	 * Link is served from the access URL, so reading Link and reading AccessURL give the same
	 * value.
	 */
	public String getLink() {
		return _persistence_get_accessURL();
	}

	/**
	 * Writes the access URL, not the transient link field, so setting Link also changes AccessURL
	 * and fires an "accessURL" change event.
	 */
	public void setLink(String link) {
		_persistence_set_accessURL(link);
	}

	/**
	 * Like every accessor here, delegates to the matching _persistence_ method so fetch-group
	 * checks and change tracking apply to ordinary calls.
	 */
	public String getAccessURL() {
		return _persistence_get_accessURL();
	}

	public void setAccessURL(String accessURL) {
		_persistence_set_accessURL(accessURL);
	}

	@Override
	public Integer getId() {
		return _persistence_get_id();
	}

	@Override
	public void setId(Integer id) {
		_persistence_set_id(id);
	}

	@Override
	public String getName() {
		return _persistence_get_name();
	}

	public void setName(String name) {
		_persistence_set_name(name);
	}

	@Override
	public LogicalMachine getLogicalMachine() {
		return _persistence_get_logicalMachine();
	}

	public void setLogicalMachine(LogicalMachine logicalMachine) {
		_persistence_set_logicalMachine(logicalMachine);
	}

	public String getDescription() {
		return _persistence_get_description();
	}

	public void setDescription(String description) {
		_persistence_set_description(description);
	}

	@Override
	public String getStatus() {
		return _persistence_get_status();
	}

	public void setStatus(String status) {
		_persistence_set_status(status);
	}

	@Override
	public String getLifeCycleStatus() {
		return _persistence_get_lifeCycleStatus();
	}

	public void setLifeCycleStatus(String lifeCycleStatus) {
		_persistence_set_lifeCycleStatus(lifeCycleStatus);
	}

	public Integer getPort() {
		return _persistence_get_port();
	}

	public void setPort(Integer port) {
		_persistence_set_port(port);
	}

	@Override
	public String getMonitoringStatus() {
		return _persistence_get_monitoringStatus();
	}

	@Override
	public void setMonitoringStatus(String monitoringStatus) {
		_persistence_set_monitoringStatus(monitoringStatus);
	}

	@Override
	public Date getMonitoringTime() {
		return _persistence_get_monitoringTime();
	}

	@Override
	public void setMonitoringTime(Date monitoringTime) {
		_persistence_set_monitoringTime(monitoringTime);
	}

	@Override
	public String getMonitoringMessage() {
		return _persistence_get_monitoringMessage();
	}

	@Override
	public void setMonitoringMessage(String monitoringMessage) {
		_persistence_set_monitoringMessage(monitoringMessage);
	}

	/**
	 * Fixed for every instance, whatever its fields hold.
	 */
	@Override
	public String getRole() {
		return SAMLROLE.ROLE_SBO.toString();
	}

	/**
	 * The access URL up to the first '/' after the scheme, or the whole URL if there is none.
	 */
	@Override
	public String getIssuer() {
		int startIndex = 0;

		// With no access URL set, there is no issuer to derive.
		if (_persistence_get_accessURL() == null) {
			return null;
		}
		String schema = _persistence_get_accessURL();
		if (schema.startsWith("http://") || schema.startsWith("https://")) {
			startIndex = "https://".length();
		}
		int endIndex = _persistence_get_accessURL().indexOf('/', startIndex);
		// No slash after the start offset means the URL has no path, so the whole URL is returned;
		// a scheme-less URL starting with '/' yields an empty string.
		if (endIndex < 0) {
			return _persistence_get_accessURL();
		} else {
			return _persistence_get_accessURL().substring(0, endIndex);
		}
	}

	public String getMetadataPath() {
		return _persistence_get_metadataPath();
	}

	public void setMetadataPath(String metadataPath) {
		_persistence_set_metadataPath(metadataPath);
	}

	/**
	 * Mixes the same twelve fields that equals compares, starting from 1 and multiplying by 31 at
	 * each step, with 0 for a null field; samlsp and link are left out. Because all of these
	 * fields can be set, the hash changes after any setter call, so an instance must not be
	 * changed while it sits in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_description() == null) ? 0 : _persistence_get_description().hashCode());
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		result = prime * result + ((_persistence_get_lifeCycleStatus() == null) ? 0 : _persistence_get_lifeCycleStatus().hashCode());
		result = prime * result + ((_persistence_get_accessURL() == null) ? 0 : _persistence_get_accessURL().hashCode());
		result = prime * result + ((_persistence_get_logicalMachine() == null) ? 0 : _persistence_get_logicalMachine().hashCode());
		result = prime * result + ((_persistence_get_metadataPath() == null) ? 0 : _persistence_get_metadataPath().hashCode());
		result = prime * result + ((_persistence_get_monitoringMessage() == null) ? 0 : _persistence_get_monitoringMessage().hashCode());
		result = prime * result + ((_persistence_get_monitoringStatus() == null) ? 0 : _persistence_get_monitoringStatus().hashCode());
		result = prime * result + ((_persistence_get_monitoringTime() == null) ? 0 : _persistence_get_monitoringTime().hashCode());
		result = prime * result + ((_persistence_get_name() == null) ? 0 : _persistence_get_name().hashCode());
		result = prime * result + ((_persistence_get_port() == null) ? 0 : _persistence_get_port().hashCode());
		result = prime * result + ((_persistence_get_status() == null) ? 0 : _persistence_get_status().hashCode());
		return result;
	}

	/**
	 * Requires the exact same runtime class, then compares each field null-safely with equals, in
	 * the same order as hashCode. Two unsaved services with identical values are therefore equal
	 * even with null ids.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		XAppService other = (XAppService) obj;
		if (_persistence_get_description() == null) {
			if (other._persistence_get_description() != null)
				return false;
		} else if (!_persistence_get_description().equals(other._persistence_get_description()))
			return false;
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null)
				return false;
		} else if (!_persistence_get_id().equals(other._persistence_get_id()))
			return false;
		if (_persistence_get_lifeCycleStatus() == null) {
			if (other._persistence_get_lifeCycleStatus() != null)
				return false;
		} else if (!_persistence_get_lifeCycleStatus().equals(other._persistence_get_lifeCycleStatus()))
			return false;
		if (_persistence_get_accessURL() == null) {
			if (other._persistence_get_accessURL() != null)
				return false;
		} else if (!_persistence_get_accessURL().equals(other._persistence_get_accessURL()))
			return false;
		// Delegates to LogicalMachine.equals, and reading it may first load the lazy relation.
		if (_persistence_get_logicalMachine() == null) {
			if (other._persistence_get_logicalMachine() != null)
				return false;
		} else if (!_persistence_get_logicalMachine().equals(other._persistence_get_logicalMachine()))
			return false;
		if (_persistence_get_metadataPath() == null) {
			if (other._persistence_get_metadataPath() != null)
				return false;
		} else if (!_persistence_get_metadataPath().equals(other._persistence_get_metadataPath()))
			return false;
		if (_persistence_get_monitoringMessage() == null) {
			if (other._persistence_get_monitoringMessage() != null)
				return false;
		} else if (!_persistence_get_monitoringMessage().equals(other._persistence_get_monitoringMessage()))
			return false;
		if (_persistence_get_monitoringStatus() == null) {
			if (other._persistence_get_monitoringStatus() != null)
				return false;
		} else if (!_persistence_get_monitoringStatus().equals(other._persistence_get_monitoringStatus()))
			return false;
		if (_persistence_get_monitoringTime() == null) {
			if (other._persistence_get_monitoringTime() != null)
				return false;
		} else if (!_persistence_get_monitoringTime().equals(other._persistence_get_monitoringTime()))
			return false;
		if (_persistence_get_name() == null) {
			if (other._persistence_get_name() != null)
				return false;
		} else if (!_persistence_get_name().equals(other._persistence_get_name()))
			return false;
		if (_persistence_get_port() == null) {
			if (other._persistence_get_port() != null)
				return false;
		} else if (!_persistence_get_port().equals(other._persistence_get_port()))
			return false;
		if (_persistence_get_status() == null) {
			if (other._persistence_get_status() != null)
				return false;
		} else if (!_persistence_get_status().equals(other._persistence_get_status()))
			return false;
		return true;
	}

	/**
	 * Touches the lazy logicalMachine relation and prints it through its own toString; samlsp is
	 * not printed.
	 */
	@Override
	public String toString() {
		return "XAppService [id=" + _persistence_get_id() + ", name=" + _persistence_get_name() + ", logicalMachine="
				+ _persistence_get_logicalMachine() + ", description=" + _persistence_get_description() + ", status="
				+ _persistence_get_status() + ", lifeCycleStatus=" + _persistence_get_lifeCycleStatus() + ", port="
				+ _persistence_get_port() + ", monitoringStatus=" + _persistence_get_monitoringStatus()
				+ ", monitoringTime=" + _persistence_get_monitoringTime() + ", monitoringMessage="
				+ _persistence_get_monitoringMessage() + ", accessURL=" + _persistence_get_accessURL()
				+ ", metadataPath=" + _persistence_get_metadataPath() + "]";
	}

	public SAMLSPMetadata getSamlsp() {
		return _persistence_get_samlsp();
	}

	public void setSamlsp(SAMLSPMetadata samlsp) {
		_persistence_set_samlsp(samlsp);
	}

	/**
	 * No version is kept for this service type; callers always receive null.
	 */
	@Override
	public String getVersion() {
		return null;
	}

    /* Start PersistenceWeaved */    
	@Transient
	@XmlTransient    
    protected WeavedAttributeValueHolderInterface _persistence_samlsp_vh;
	/**
	 * Holds the lazy logicalMachine value, just as _persistence_samlsp_vh above holds samlsp; both
	 * start null and are created on first use by the _persistence_initialize_ methods.
	 */
	@Transient
	@XmlTransient    
    protected WeavedAttributeValueHolderInterface _persistence_logicalMachine_vh;


	// -------------------------------------
	// PersistenceEntity
	// -------------------------------------

	transient protected Object _persistence_primaryKey;
	/**
	 * Both fields are set by EclipseLink through the accessors below and are excluded from Java
	 * serialization.
	 */
	transient protected CacheKey _persistence_cacheKey;

    /**
     * Runs on a shallow copy. Each value holder is cloned so the copy and the source no longer
     * share one holder, and setting a relation on one leaves the other unchanged.
     */
    public Object _persistence_post_clone() {
        if (_persistence_samlsp_vh != null) {
            _persistence_samlsp_vh = (WeavedAttributeValueHolderInterface)_persistence_samlsp_vh.clone();
        }
        if (_persistence_logicalMachine_vh != null) {
            _persistence_logicalMachine_vh = (WeavedAttributeValueHolderInterface)_persistence_logicalMachine_vh.clone();
        }

            // The copy starts detached, with no listener, fetch group, session or primary key, so
            // changes to it are not reported to the source's listener.
            this._persistence_listener = null;
            this._persistence_fetchGroup = null;
            this._persistence_session = null;
            this._persistence_primaryKey = null;
            return this;
    }

    /**
     * Field-by-field copy through Object.clone, allowed because the class implements Cloneable;
     * any failure is rethrown unchanged rather than wrapped.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

	/**
	 * The primary key EclipseLink stores for the instance, kept apart from the id field and not
	 * updated when setId is called.
	 */
	public Object _persistence_getId() {
		return this._persistence_primaryKey;
	}

	public void _persistence_setId(Object oid) {
		this._persistence_primaryKey = oid;
	}

	public CacheKey _persistence_getCacheKey() {
		return this._persistence_cacheKey;
	}

	public void _persistence_setCacheKey(CacheKey cacheKey) {
		this._persistence_cacheKey = cacheKey;
	}

	    /**
	     * Ignores the parent and returns a fresh instance with the field defaults, through the
	     * public constructor.
	     */
	    public Object _persistence_new(PersistenceObject parent) {
        return new XAppService();
    }

    /**
     * Reads raw fields by attribute name with no fetch check, change event or value-holder sync.
     * Names are compared with ==, so only the same string instance as the literal, such as an
     * interned constant, matches; any other name returns null.
     */
    public Object _persistence_get(String attributeName) {
        if (attributeName == "metadataPath") {
            return metadataPath;
        }
        if (attributeName == "monitoringTime") {
            return monitoringTime;
        }
        if (attributeName == "accessURL") {
            return accessURL;
        }
        if (attributeName == "description") {
            return description;
        }
        if (attributeName == "monitoringMessage") {
            return monitoringMessage;
        }
        if (attributeName == "samlsp") {
            return samlsp;
        }
        if (attributeName == "port") {
            return port;
        }
        if (attributeName == "monitoringStatus") {
            return monitoringStatus;
        }
        if (attributeName == "name") {
            return name;
        }
        if (attributeName == "id") {
            return id;
        }
        if (attributeName == "logicalMachine") {
            return logicalMachine;
        }
        if (attributeName == "lifeCycleStatus") {
            return lifeCycleStatus;
        }
        if (attributeName == "status") {
            return status;
        }
        return null;
    }

    /**
     * Writes raw fields by name with no fetch check or change event; an unmatched name is ignored
     * without error, and a value of the wrong type throws ClassCastException at the cast.
     */
    public void _persistence_set(String attributeName, Object value) {
        if (attributeName == "metadataPath") {
            this.metadataPath = (String)value;
            return;
        }
        if (attributeName == "monitoringTime") {
            this.monitoringTime = (Date)value;
            return;
        }
        if (attributeName == "accessURL") {
            this.accessURL = (String)value;
            return;
        }
        if (attributeName == "description") {
            this.description = (String)value;
            return;
        }
        if (attributeName == "monitoringMessage") {
            this.monitoringMessage = (String)value;
            return;
        }
        if (attributeName == "samlsp") {
            this.samlsp = (SAMLSPMetadata)value;
            return;
        }
        if (attributeName == "port") {
            this.port = (Integer)value;
            return;
        }
        if (attributeName == "monitoringStatus") {
            this.monitoringStatus = (String)value;
            return;
        }
        if (attributeName == "name") {
            this.name = (String)value;
            return;
        }
        if (attributeName == "id") {
            this.id = (Integer)value;
            return;
        }
        if (attributeName == "logicalMachine") {
            this.logicalMachine = (LogicalMachine)value;
            return;
        }
        if (attributeName == "lifeCycleStatus") {
            this.lifeCycleStatus = (String)value;
            return;
        }
        if (attributeName == "status") {
            this.status = (String)value;
            return;
        }
    }

    /**
     * Checks the fetch group before reading, so an attribute left out of a partial fetch is handed
     * to EclipseLink instead of being returned as an unloaded null.
     */
    public String _persistence_get_metadataPath() {
        this._persistence_checkFetched("metadataPath");
        return this.metadataPath;
    }
    /**
     * The event is fired before the assignment so the listener receives the old value; reversing
     * the two steps would report the new value as both old and new.
     */
    public void _persistence_set_metadataPath(String metadataPath) {
        this._persistence_checkFetchedForSet("metadataPath");
        _persistence_propertyChange("metadataPath", this.metadataPath, metadataPath);
        this.metadataPath = metadataPath;
    }

    public Date _persistence_get_monitoringTime() {
        this._persistence_checkFetched("monitoringTime");
        return this.monitoringTime;
    }
    public void _persistence_set_monitoringTime(Date monitoringTime) {
        this._persistence_checkFetchedForSet("monitoringTime");
        _persistence_propertyChange("monitoringTime", this.monitoringTime, monitoringTime);
        this.monitoringTime = monitoringTime;
    }

    public String _persistence_get_accessURL() {
        this._persistence_checkFetched("accessURL");
        return this.accessURL;
    }
    public void _persistence_set_accessURL(String accessURL) {
        this._persistence_checkFetchedForSet("accessURL");
        _persistence_propertyChange("accessURL", this.accessURL, accessURL);
        this.accessURL = accessURL;
    }

    public String _persistence_get_description() {
        this._persistence_checkFetched("description");
        return this.description;
    }
    public void _persistence_set_description(String description) {
        this._persistence_checkFetchedForSet("description");
        _persistence_propertyChange("description", this.description, description);
        this.description = description;
    }

    public String _persistence_get_monitoringMessage() {
        this._persistence_checkFetched("monitoringMessage");
        return this.monitoringMessage;
    }
    public void _persistence_set_monitoringMessage(String monitoringMessage) {
        this._persistence_checkFetchedForSet("monitoringMessage");
        _persistence_propertyChange("monitoringMessage", this.monitoringMessage, monitoringMessage);
        this.monitoringMessage = monitoringMessage;
    }

    /**
     * Wraps the current field value in a plain ValueHolder the first time it is needed and marks
     * it as new, so a field set before the holder existed is not lost.
     */
    protected void _persistence_initialize_samlsp_vh() {
        if (_persistence_samlsp_vh == null) {
            _persistence_samlsp_vh = new org.eclipse.persistence.indirection.ValueHolder(samlsp);
            _persistence_samlsp_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * For a new or coordinated holder, the getter reloads the value, and any difference is written
     * back through the setter so the field and holder agree before the holder is handed out.
     */
    public WeavedAttributeValueHolderInterface _persistence_get_samlsp_vh() {
        _persistence_initialize_samlsp_vh();
        if (_persistence_samlsp_vh.isCoordinatedWithProperty() || _persistence_samlsp_vh.isNewlyWeavedValueHolder()) {
            com.sap.businessone.sld.model.SAMLSPMetadata tempSamlsp = _persistence_get_samlsp();
            if (tempSamlsp != _persistence_samlsp_vh.getValue()) {
                _persistence_set_samlsp(tempSamlsp);
            }
        }
        return _persistence_samlsp_vh;
    }

    /**
     * Adopts a holder supplied by EclipseLink. If it already holds a value, that value is copied
     * into the field, firing a change event when it differs.
     */
    public void _persistence_set_samlsp_vh(WeavedAttributeValueHolderInterface samlsp_vh) {
        _persistence_samlsp_vh = samlsp_vh;
        if (_persistence_samlsp_vh.isInstantiated()) {
            com.sap.businessone.sld.model.SAMLSPMetadata tempSamlsp = _persistence_get_samlsp();
            Object tempSamlspVhValue = _persistence_samlsp_vh.getValue();
            if (tempSamlsp != tempSamlspVhValue) {
                _persistence_set_samlsp((com.sap.businessone.sld.model.SAMLSPMetadata)tempSamlspVhValue);
            }
        } else {
            // An uninstantiated holder means the relation is not loaded yet, so the field is
            // cleared and the holder stays the only source until its value is first read.
            samlsp = null;
        }
    }

    /**
     * The holder is the source of truth: its value, loaded on first access if lazy, is copied into
     * the field on each read.
     */
    public com.sap.businessone.sld.model.SAMLSPMetadata _persistence_get_samlsp() {
        _persistence_checkFetched("samlsp");
        _persistence_initialize_samlsp_vh();
        samlsp = (com.sap.businessone.sld.model.SAMLSPMetadata)_persistence_samlsp_vh.getValue();
        return samlsp;
    }
    public void _persistence_set_samlsp(com.sap.businessone.sld.model.SAMLSPMetadata samlsp) {
        _persistence_checkFetchedForSet("samlsp");
        _persistence_initialize_samlsp_vh();
        // Refreshes the field from the holder first, so the change event compares the new value
        // with the loaded current one rather than a stale field.
        this.samlsp = (com.sap.businessone.sld.model.SAMLSPMetadata)_persistence_samlsp_vh.getValue();
        _persistence_propertyChange("samlsp", this.samlsp, samlsp);
        this.samlsp = samlsp;
        // Holder and field are set together so later reads through the holder return the new
        // value.
        _persistence_samlsp_vh.setValue(samlsp);
    }

    /**
     * Port defaults to 0; because Integer.valueOf caches small values, setting port to 0 on a new
     * instance passes the same instance and fires no event.
     */
    public Integer _persistence_get_port() {
        this._persistence_checkFetched("port");
        return this.port;
    }
    public void _persistence_set_port(Integer port) {
        this._persistence_checkFetchedForSet("port");
        _persistence_propertyChange("port", this.port, port);
        this.port = port;
    }

    public String _persistence_get_monitoringStatus() {
        this._persistence_checkFetched("monitoringStatus");
        return this.monitoringStatus;
    }
    public void _persistence_set_monitoringStatus(String monitoringStatus) {
        this._persistence_checkFetchedForSet("monitoringStatus");
        _persistence_propertyChange("monitoringStatus", this.monitoringStatus, monitoringStatus);
        this.monitoringStatus = monitoringStatus;
    }

    public String _persistence_get_name() {
        this._persistence_checkFetched("name");
        return this.name;
    }
    public void _persistence_set_name(String name) {
        this._persistence_checkFetchedForSet("name");
        _persistence_propertyChange("name", this.name, name);
        this.name = name;
    }

    public Integer _persistence_get_id() {
        this._persistence_checkFetched("id");
        return this.id;
    }
    public void _persistence_set_id(Integer id) {
        this._persistence_checkFetchedForSet("id");
        _persistence_propertyChange("id", this.id, id);
        this.id = id;
    }

    /**
     * Same scheme as _persistence_initialize_samlsp_vh, applied to the logicalMachine relation.
     */
    protected void _persistence_initialize_logicalMachine_vh() {
        if (_persistence_logicalMachine_vh == null) {
            _persistence_logicalMachine_vh = new org.eclipse.persistence.indirection.ValueHolder(logicalMachine);
            _persistence_logicalMachine_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Same sync-before-return as _persistence_get_samlsp_vh, for the machine relation.
     */
    public WeavedAttributeValueHolderInterface _persistence_get_logicalMachine_vh() {
        _persistence_initialize_logicalMachine_vh();
        if (_persistence_logicalMachine_vh.isCoordinatedWithProperty() || _persistence_logicalMachine_vh.isNewlyWeavedValueHolder()) {
            com.sap.businessone.sld.model.LogicalMachine tempLogicalMachine = _persistence_get_logicalMachine();
            if (tempLogicalMachine != _persistence_logicalMachine_vh.getValue()) {
                _persistence_set_logicalMachine(tempLogicalMachine);
            }
        }
        return _persistence_logicalMachine_vh;
    }

    /**
     * Same adoption rules as _persistence_set_samlsp_vh: copy an instantiated value, otherwise
     * clear the field.
     */
    public void _persistence_set_logicalMachine_vh(WeavedAttributeValueHolderInterface logicalMachine_vh) {
        _persistence_logicalMachine_vh = logicalMachine_vh;
        if (_persistence_logicalMachine_vh.isInstantiated()) {
            com.sap.businessone.sld.model.LogicalMachine tempLogicalMachine = _persistence_get_logicalMachine();
            Object tempLogicalMachineVhValue = _persistence_logicalMachine_vh.getValue();
            if (tempLogicalMachine != tempLogicalMachineVhValue) {
                _persistence_set_logicalMachine((com.sap.businessone.sld.model.LogicalMachine)tempLogicalMachineVhValue);
            }
        } else {
            logicalMachine = null;
        }
    }

    /**
     * Reading the machine always goes through the holder, which may trigger the lazy load.
     */
    public com.sap.businessone.sld.model.LogicalMachine _persistence_get_logicalMachine() {
        _persistence_checkFetched("logicalMachine");
        _persistence_initialize_logicalMachine_vh();
        logicalMachine = (com.sap.businessone.sld.model.LogicalMachine)_persistence_logicalMachine_vh.getValue();
        return logicalMachine;
    }
    /**
     * Loads the current machine into the field first so the event carries the real old value, then
     * updates field and holder together.
     */
    public void _persistence_set_logicalMachine(com.sap.businessone.sld.model.LogicalMachine logicalMachine) {
        _persistence_checkFetchedForSet("logicalMachine");
        _persistence_initialize_logicalMachine_vh();
        this.logicalMachine = (com.sap.businessone.sld.model.LogicalMachine)_persistence_logicalMachine_vh.getValue();
        _persistence_propertyChange("logicalMachine", this.logicalMachine, logicalMachine);
        this.logicalMachine = logicalMachine;
        _persistence_logicalMachine_vh.setValue(logicalMachine);
    }

    public String _persistence_get_lifeCycleStatus() {
        this._persistence_checkFetched("lifeCycleStatus");
        return this.lifeCycleStatus;
    }
    public void _persistence_set_lifeCycleStatus(String lifeCycleStatus) {
        this._persistence_checkFetchedForSet("lifeCycleStatus");
        _persistence_propertyChange("lifeCycleStatus", this.lifeCycleStatus, lifeCycleStatus);
        this.lifeCycleStatus = lifeCycleStatus;
    }

    public String _persistence_get_status() {
        this._persistence_checkFetched("status");
        return this.status;
    }
    public void _persistence_set_status(String status) {
        this._persistence_checkFetchedForSet("status");
        _persistence_propertyChange("status", this.status, status);
        this.status = status;
    }
    /* End PersistenceWeaved */

	// -------------------------------------
	// ChangeTracker
	// -------------------------------------

	transient protected PropertyChangeListener _persistence_listener;

	/**
	 * Null until EclipseLink registers a listener; while null, setters change fields without
	 * reporting anything.
	 */
	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return this._persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	/**
	 * Only fires an event when a listener is registered and the values differ by reference; two
	 * equal but distinct strings count as a change, while setting the same instance again does
	 * not.
	 */
	public void _persistence_propertyChange(String name, Object oldValue, Object newValue) {
		if (this._persistence_listener != null) {
			if ((oldValue != newValue)) {
				this._persistence_listener.propertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
			}
		}
	}

	/**
	 * Cleared on clones by _persistence_post_clone; otherwise set only through
	 * _persistence_setSession.
	 */
	public Session _persistence_getSession() {
		return _persistence_session;
	}

	@Override
	public void _persistence_setSession(Session session) {
		_persistence_session = session;
	}

	transient protected Session _persistence_session;

	// -------------------------------------
	// FetchGroupTracker
	// -------------------------------------

	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	/**
	 * Plain flag for EclipseLink; nothing in this class reads it besides its getter.
	 */
	transient protected boolean _persistence_shouldRefreshFetchGroup;

	public FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}

	/**
	 * Replacing the fetch group changes which attributes the accessors treat as loaded.
	 */
	public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
		_persistence_fetchGroup = fetchGroup;
	}

	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
		_persistence_shouldRefreshFetchGroup = shouldRefresh;
	}
	
	@Override
	public void _persistence_resetFetchGroup() {
	}

	/**
	 * A null fetch group means the instance was fully loaded, so every attribute counts as
	 * fetched.
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	/**
	 * Called at the start of every persistent getter; for attributes outside the fetch group, the
	 * entity and attribute name go to EclipseLink before the field is read.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	/**
	 * The setter counterpart, called before the change event so an unfetched attribute is dealt
	 * with before its old value is reported.
	 */
	public void _persistence_checkFetchedForSet(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
		}
	}

	// -------------------------------------
	// RestObject
	// -------------------------------------

	transient protected List _persistence_relationshipInfo;
	transient protected Link _persistence_href;

	/**
	 * Relationship data for EclipseLink's REST support, held as an untyped List and only stored
	 * and returned here.
	 */
	public List _persistence_getRelationships() {
		return _persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(List relationshipInformation) {
		_persistence_relationshipInfo = relationshipInformation;
	}

	/**
	 * Link used by EclipseLink's REST support for this entity; unrelated to the link field and
	 * getLink.
	 */
	public Link _persistence_getHref() {
		return _persistence_href;
	}

	public void _persistence_setHref(Link dynamicEntityHref) {
		_persistence_href = dynamicEntityHref;
	}

	// Rethrows any throwable unchecked, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at runtime, so any throwable, checked or not,
		// leaves unchanged; the RuntimeException return type lets callers write throw rethrow(e)
		// inside a method that declares no checked exceptions.
		throw (T) thrown;
	}

}
