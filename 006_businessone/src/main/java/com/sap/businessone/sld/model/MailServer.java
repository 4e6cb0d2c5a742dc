/*
 * Holds one SMTP mail server's connection settings and its latest monitoring result as a JPA
 * entity in the MailServers table. Its columns are published under fixed names through
 * DataServiceColumn. The host is a link to a LogicalMachine row rather than a plain string. The
 * class is a passive bean: each setter stores its argument as given, with no validation or
 * defaulting beyond the initial status values.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.monitor.Monitorable;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;

@Entity
@Table(name = "MailServers")
@DataService(entitySetName = "MailServers", entityName = "MailServer")
public class MailServer extends BaseObject implements Monitorable{
	private static final long serialVersionUID = -4686255233114753376L;
	/**
	 * The sequence uses an allocationSize of 1, so each insert draws exactly one value from
	 * SEQ_MailServers_Id and no block of ids is reserved in memory; new instances normally leave
	 * id null until persisted.
	 */
	@Id
	@GeneratedValue(generator="MailServers")
	@SequenceGenerator(name="MailServers",sequenceName="SEQ_MailServers_Id", allocationSize = 1)
	@DataServiceColumn(name="ID")
	private Integer id;
	/**
	 * The host is loaded lazily, so until first access this field may hold a provider proxy.
	 * Because unique is false on SmtpHost_Id, several mail servers can reference the same
	 * LogicalMachine row.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "SmtpHost_Id",unique=false)
	@DataServiceColumn(name="SmtpHost")
	private LogicalMachine smtpHost;
	@DataServiceColumn(name="SmtpPort")
	private Integer smtpPort;
	@DataServiceColumn(name="SmtpSecurity")
	private String smtpSecurity;
	/**
	 * The SSL port is stored independently of smtpPort; nothing in this class keeps the two
	 * consistent with smtpSecurity.
	 */
	@DataServiceColumn(name="SmtpSslPort")
	private Integer smtpSslPort;
	@DataServiceColumn(name="SmtpUsername")
	private String smtpUsername;
	/**
	 * The getter returns the stored value unmasked; only toString hides it.
	 */
	@DataServiceColumn(name="SmtpPassword")
	private String smtpPassword;
	@DataServiceColumn(name="EmailDelimiter")
	private String emailDelimiter;
	@DataServiceColumn(name="DefaultFromEmailAddress")
	private String defaultFromEmailAddress;
	@DataServiceColumn(name="DefaultFromEmailName")
	private String defaultFromEmailName;
	@DataServiceColumn(name="DefaultCharset")
	private String defaultCharset;
	/**
	 * These defaults apply only to instances built with the constructor; a row loaded from the
	 * table replaces them with its stored column values, which may be null. The 100-character
	 * length limits what the database column accepts.
	 */
	@Column(length=100)
	@DataServiceColumn(name="Status")
	private String status="Online";
	@Column(length=100)
	@DataServiceColumn(name="LifeCycleStatus")
	private String lifeCycleStatus="Running";
	/**
	 * The three monitoring fields carry no DataServiceColumn, unlike every field above. They only
	 * hold whatever a caller last set.
	 */
	@Column(length=100)
	private String  monitoringStatus;
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
	private Date monitoringTime;
	/**
	 * Messages longer than 2048 characters do not fit the column, so callers should shorten long
	 * monitoring output before saving.
	 */
	@Column(length=2048)
	private String monitoringMessage;
	

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}

	public LogicalMachine getSmtpHost() {
		return smtpHost;
	}
	public void setSmtpHost(LogicalMachine smtpHost) {
		this.smtpHost = smtpHost;
	}
	public Integer getSmtpPort() {
		return smtpPort;
	}
	public void setSmtpPort(Integer smtpPort) {
		this.smtpPort = smtpPort;
	}
	public String getSmtpSecurity() {
		return smtpSecurity;
	}
	public void setSmtpSecurity(String smtpSecurity) {
		this.smtpSecurity= smtpSecurity;
	}
	public Integer getSmtpSslPort() {
		return smtpSslPort;
	}
	public void setSmtpSslPort(Integer smtpSslPort) {
		this.smtpSslPort = smtpSslPort;
	}
	public String getSmtpUsername() {
		return smtpUsername;
	}
	public void setSmtpUsername(String userName) {
		this.smtpUsername = userName;
	}
	public String getSmtpPassword() {
		return smtpPassword;
	}
	public void setSmtpPassword(String password) {
		this.smtpPassword = password;
	}

	public String getEmailDelimiter() {
		return emailDelimiter;
	}
	public void setEmailDelimiter(String emailDelimiter) {
		this.emailDelimiter = emailDelimiter;
	}
	public String getDefaultFromEmailAddress() {
		return defaultFromEmailAddress;
	}
	public void setDefaultFromEmailAddress(String defaultFromEmailAddress) {
		this.defaultFromEmailAddress = defaultFromEmailAddress;
	}
	public String getDefaultFromEmailName() {
		return defaultFromEmailName;
	}
	public void setDefaultFromEmailName(String defaultFromEmailName) {
		this.defaultFromEmailName = defaultFromEmailName;
	}
	public String getDefaultCharset() {
		return defaultCharset;
	}
	public void setDefaultCharset(String defaultCharset) {
		this.defaultCharset = defaultCharset;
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
	 * The monitoring fields are left out of the text. Appending smtpHost calls its toString, which
	 * can trigger the lazy load. For a password of "secret" the output shows "******", while a
	 * null password prints as "null", so the two cases stay distinguishable.
	 */
	@Override
	public String toString() {
		// the password is masked so it never reaches logs
		return "MailServer [id=" + id + ", smtpHost=" + smtpHost
				+ ", smtpPort=" + smtpPort + ", smtpSecurity=" + smtpSecurity + ", smtpSslPort=" + smtpSslPort
				+ ", smtpUsername=" + smtpUsername + ", smtpPassword=" + (smtpPassword == null ? null : "******")
				+ ", emailDelimiter=" + emailDelimiter + ", defaultFromEmailAddress=" + defaultFromEmailAddress
				+ ", defaultFromEmailName=" + defaultFromEmailName + ", defaultCharset=" + defaultCharset
				+ ", status=" + status + ", lifeCycleStatus=" + lifeCycleStatus + "]";
	}
}
