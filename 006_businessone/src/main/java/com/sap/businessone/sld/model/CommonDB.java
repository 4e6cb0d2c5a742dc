package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.monitor.Monitorable;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * <p>
 * Entity class for bookkeeping instances of common databases.
 * </p>
 */
@Entity
@Table(name = "CommonDBs", uniqueConstraints = {
        @UniqueConstraint(columnNames = { "Name", "DBSvrInstance_Id" }) })
@DataService(entitySetName = "CommonDatabases", entityName = "CommonDatabase")
public class CommonDB extends BaseObject implements Monitorable {

    /** serialVersionUID */
    private static final long serialVersionUID = -2461502240706614368L;

    /** identifier of this database instance */
    @Id
    @DataServiceColumn(name = "ID")
    private Integer id;

    /**
     * name of database instance; maximum length is 100 characters
     */
    @Basic(optional = false)
    @Column(length = 100)
    @DataServiceColumn(name = "Name", updatable = false)
    private String name;

    /** reference to DBServerInstance */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST, optional = true)
    @JoinColumn(name = "DBSvrInstance_Id", nullable = true)
    @DataServiceColumn(name = "DatabaseInstance")
    private DBServerInstance dbSvrInstance;

    /** description of database instance; maximum length is 250 characters */
    @Column(length = 250)
    @DataServiceColumn(name = "Description")
    private String description;

    /** status of this database instance; maximum length is 100 characters */
    @Column(length = 100)
    @DataServiceColumn(name = "Status")
    private String status = "Online";

    /**
     * Instances life cycle status
     */
    @Column(length = 100)
    @DataServiceColumn(name = "LifeCycleStatus")
    private String lifeCycleStatus = "Running";

    /** version of this database instance; maximum length is 100 characters */
    @Column(length = 100)
    @DataServiceColumn(name = "Version")
    private String version;

    /** creation date of this instance */
    @DataServiceColumn(name = "CreationDate")
    @Temporal(TemporalType.DATE)
    private Date creationDate;

    /** monitoring status; maximum length is 100 characters */
    @Column(length = 100)
    private String monitoringStatus;

    /** monitoring time */
    @Temporal(TemporalType.TIMESTAMP)
    private Date monitoringTime;

    /** message associated with monitoringStatus; maximum length is 2048 characters */
    @Column(length = 2048)
    private String monitoringMessage;

    /**
     * Back reference to any installed extension to this instance of common database
     */
    @OneToMany(mappedBy = "commonDatabase", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @DataServiceColumn(name = "ExtensionDeployments")
    private List<ExtensionDeployment> extensionDeployments;

    /** associated task */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "Task_Id", nullable = false)
    @DataServiceColumn(name = "Task")
    private Task taskId;

    /** extended properties, not persisted */
    @Transient
    private String auxiliaryProperties;

    /**
     * @return the id
     */
    @Override
    public Integer getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return true if the status equals the given value, ignoring case
     */
    public boolean hasStatus(String status) {
        // A null on either side yields false, so after setStatus(null) no value matches. New
        // instances start with "Online", compared ignoring case.
        if (this.status != null && status != null) {
            return this.status.equalsIgnoreCase(status);
        }
        return false;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        // Together with the server instance id, the name must be unique in CommonDBs. It is stored
        // in at most 100 characters and is not updatable through the data service.
        this.name = name;
    }

    // The monitoring fields are persisted but not exposed as data service columns.
    @Override
    public String getMonitoringStatus() {
        return monitoringStatus;
    }

    @Override
    public void setMonitoringStatus(String monitoringStatus) {
        this.monitoringStatus = monitoringStatus;
    }

    @Override
    public Date getMonitoringTime() {
        return monitoringTime;
    }

    @Override
    public void setMonitoringTime(Date monitoringTime) {
        this.monitoringTime = monitoringTime;
    }

    /**
     * @return the dbSvrInstance
     */
    public DBServerInstance getDbSvrInstance() {
        return dbSvrInstance;
    }

    /**
     * @param dbSvrInstance
     *            the dbSvrInstance to set
     */
    public void setDbSvrInstance(DBServerInstance dbSvrInstance) {
        // Optional and part of the unique key with the name. A new, unsaved server instance is
        // persisted along with this entity through the cascade.
        this.dbSvrInstance = dbSvrInstance;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description
     *            the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status
     *            the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the lifeCycleStatus
     */
    public String getLifeCycleStatus() {
        return lifeCycleStatus;
    }

    /**
     * @param lifeCycleStatus
     *            the lifeCycleStatus to set
     */
    public void setLifeCycleStatus(String lifeCycleStatus) {
        // New instances start with "Running".
        this.lifeCycleStatus = lifeCycleStatus;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version
     *            the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the auxiliaryProperties
     */
    public String getAuxiliaryProperties() {
        return auxiliaryProperties;
    }

    /**
     * @param auxiliaryProperties
     *            the auxiliaryProperties to set
     */
    public void setAuxiliaryProperties(String auxiliaryProperties) {
        // Not persisted, so it is lost when the entity is reloaded.
        this.auxiliaryProperties = auxiliaryProperties;
    }

    /**
     * @return the creationDate
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * @param creationDate
     *            the creationDate to set
     */
    public void setCreationDate(Date creationDate) {
        // Mapped as a date only, so any time-of-day part is not kept.
        this.creationDate = creationDate;
    }

    /**
     * @return the extensionDeployments
     */
    public List<ExtensionDeployment> getExtensionDeployments() {
        // Null on a new instance until a list is set, since the field has no initializer.
        return extensionDeployments;
    }

    /**
     * @param extensionDeployments
     *            the extensionDeployments to set
     */
    public void setExtensionDeployments(List<ExtensionDeployment> extensionDeployments) {
        // The deployments own the relation through their commonDatabase field, so replacing this
        // list alone does not change their foreign key. Removing this entity also removes them
        // through the cascade.
        this.extensionDeployments = extensionDeployments;
    }

    @Override
    public String getMonitoringMessage() {
        return monitoringMessage;
    }

    @Override
    public void setMonitoringMessage(String monitoringMessage) {
        // The column holds at most 2048 characters.
        this.monitoringMessage = monitoringMessage;
    }

    // Must stay consistent with equals. Changing any listed field changes the hash, so don't
    // modify an instance while it sits in a hash-based collection. extensionDeployments and taskId
    // are left out of both methods.
    @Override
    public int hashCode() {
        return Objects.hash(auxiliaryProperties, creationDate, dbSvrInstance, description, id, lifeCycleStatus,
                monitoringStatus, monitoringTime, name, status, version);
    }

    // The instanceof check also admits a subclass (the proxy the framework's update makes of it).
    // Every compared field is mutable, and the transient auxiliaryProperties is included, so two
    // objects for the same row differ when only that value differs.
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof CommonDB))
            return false;
        CommonDB other = (CommonDB) obj;
        return Objects.equals(auxiliaryProperties, other.auxiliaryProperties)
                && Objects.equals(creationDate, other.creationDate)
                && Objects.equals(dbSvrInstance, other.dbSvrInstance)
                && Objects.equals(description, other.description) && Objects.equals(id, other.id)
                && Objects.equals(lifeCycleStatus, other.lifeCycleStatus)
                && Objects.equals(monitoringStatus, other.monitoringStatus)
                && Objects.equals(monitoringTime, other.monitoringTime) && Objects.equals(name, other.name)
                && Objects.equals(status, other.status) && Objects.equals(version, other.version);
    }

    @Override
    public String toString() {
        // Only the server instance id is printed, not the whole object. extensionDeployments is
        // printed through the list's own toString, which on a lazy collection may load it.
        return "CommonDB [id=" + id + ", name=" + name + ", dbSvrInstance="
                + (dbSvrInstance == null ? null : dbSvrInstance.getId()) + ", description="
                + description + ", status=" + status + ", lifeCycleStatus=" + lifeCycleStatus + ", version=" + version
                + ", creationDate=" + creationDate + ", monitoringStatus=" + monitoringStatus + ", monitoringTime="
                + monitoringTime + ", extensionDeployments=" + extensionDeployments + ", auxiliaryProperties="
                + auxiliaryProperties + "]";
    }
}
