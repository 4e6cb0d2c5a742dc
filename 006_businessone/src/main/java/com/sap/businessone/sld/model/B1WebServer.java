/*
 * JPA entity and data service type for one browser access server row in B1WebServers. It holds the
 * server's identity, URLs, version, machine, hosting service unit, served client, certificate and
 * status fields. The links to the machine, the unit and the client load lazily, so they are
 * fetched when first read, which needs an open persistence context. Status starts as "Online" for
 * a new object. The three monitoring fields are persisted but not exposed to the data service. A
 * static LOCK object is shared by all instances for tasks that assign clients.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.model.sp.ServiceProviderGenericObject;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A browser access server of a service unit, with the client it serves.
 */
@Entity
@Table(name = "B1WebServers")
@DataService(entitySetName = "B1WebServers", entityName = "B1WebServer")
public class B1WebServer extends ServiceProviderGenericObject {

	private static final long serialVersionUID = 381207161301456462L;

	/**
	 * No generator is declared, so the caller assigns the id before persisting.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Names are unique across the table, so saving a second server under an existing name fails at
	 * the database.
	 */
	@Column(name = "Name", unique = true, length = 100)
	@DataServiceColumn(name = "Name")
	private String name;

	@Column(name = "AccessURL", length = 2000)
	@DataServiceColumn(name = "AccessURL")
	private String accessUrl;

	@Column(length = 100)
	@DataServiceColumn(name = "Version")
	private String version;

	/**
	 * A one-to-one link whose foreign key LogicalMachine_Id sits in this table. The data service
	 * shows it as Machine.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "LogicalMachine_Id")
	@DataServiceColumn(name = "Machine")
	private LogicalMachine logicalMachine;

	@Column(length = 2000)
	@DataServiceColumn(name = "URL")
	private String url;

	/**
	 * Many servers may share one hosting unit through HostingUnit_Id. The data service shows it as
	 * ServiceUnit.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "HostingUnit_Id")
	@DataServiceColumn(name = "ServiceUnit")
	private SUnit hostingUnit;

	/**
	 * Many servers may serve the same client through B1Client_Id. The data service names it
	 * SBOClient.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "B1Client_Id")
	@DataServiceColumn(name = "SBOClient")
	private B1Client client;

	/**
	 * A primitive int, so there is no null for an unset bitness, and a new object starts at 0.
	 */
	@Column(name = "ClientBitness")
	@DataServiceColumn(name = "ClientBitness")
	private int clientBitness;

	@Column(length = 2000)
	@DataServiceColumn(name = "CertFile")
	private String certFile;

	@Column(length = 250)
	@DataServiceColumn(name = "CertPass")
	private String certPass;

	@Column(length = 250)
	@DataServiceColumn(name = "Description")
	private String description;

	/**
	 * The default applies only to objects built in code. Loading a row overwrites it with the
	 * stored value, even null.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "Status")
	private String status = "Online";

	@Column(length = 100)
	@DataServiceColumn(name = "LifeCycleStatus")
	private String lifeCycleStatus;

	@Column(length = 100)
	private String monitoringStatus;

	/**
	 * Stored with both date and time, not the date alone.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date monitoringTime;

	/**
	 * The column allows 2048 characters, twice the limit of most text columns here.
	 */
	@Column(length = 2048)
	private String monitoringMessage;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAccessUrl() {
		return accessUrl;
	}

	public void setAccessUrl(String accessUrl) {
		this.accessUrl = accessUrl;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public LogicalMachine getLogicalMachine() {
		return logicalMachine;
	}

	public void setLogicalMachine(LogicalMachine logicalMachine) {
		this.logicalMachine = logicalMachine;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public SUnit getHostingUnit() {
		return hostingUnit;
	}

	public void setHostingUnit(SUnit hostingUnit) {
		this.hostingUnit = hostingUnit;
	}

	public B1Client getClient() {
		return client;
	}

	public void setClient(B1Client client) {
		this.client = client;
	}

	public int getClientBitness() {
		return clientBitness;
	}

	public void setClientBitness(int clientBitness) {
		this.clientBitness = clientBitness;
	}

	public String getCertFile() {
		return certFile;
	}

	public void setCertFile(String certFile) {
		this.certFile = certFile;
	}

	public String getCertPass() {
		return certPass;
	}

	public void setCertPass(String certPass) {
		this.certPass = certPass;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLifeCycleStatus() {
		return lifeCycleStatus;
	}

	public void setLifeCycleStatus(String lifeCycleStatus) {
		this.lifeCycleStatus = lifeCycleStatus;
	}

	public String getMonitoringStatus() {
		return monitoringStatus;
	}

	public void setMonitoringStatus(String monitoringStatus) {
		this.monitoringStatus = monitoringStatus;
	}

	public Date getMonitoringTime() {
		return monitoringTime;
	}

	public void setMonitoringTime(Date monitoringTime) {
		this.monitoringTime = monitoringTime;
	}

	public String getMonitoringMessage() {
		return monitoringMessage;
	}

	public void setMonitoringMessage(String monitoringMessage) {
		this.monitoringMessage = monitoringMessage;
	}

	/**
	 * Held while a task checks and assigns the client of a server, so two tasks do not race.
	 */
	public static final Object LOCK = new Object();
}
