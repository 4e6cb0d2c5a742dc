/*
 * JPA entity and complex data service type for one database login of a company database. It holds
 * the login name and password, when the login was last updated, and whether it is read-only. Each
 * credential belongs to one CompanyDB through a lazy many-to-one link, so a company may have
 * several.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.ComplexType;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A database login the server made for a company database. CompanyDBCredentialDAOImpl also
 * reads and writes the table with plain JDBC, with a positional insert, so the columns keep the
 * order ID, COMPANYDB_ID, USERNAME, PASSWORD, LASTUPDATE, READONLY: META-INF/sldservice-tables.sql
 * creates the table so.
 */
@ComplexType(name = "CompanyDBCredential")
@Entity
@Table(name = "CompanyDBCredentials")
public class CompanyDBCredential extends BaseObject {

	private static final long serialVersionUID = 127072871776344082L;

	/**
	 * No generator is declared, so the id is set before saving.
	 */
	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Not a DataServiceColumn, so the owning company is not sent with the credential.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "CompanyDB_Id")
	private CompanyDB companyDB;

	@Column(length = 250)
	@DataServiceColumn(name = "Nomen")
	private String username;

	@Column(length = 250)
	@DataServiceColumn(name = "Tessera")
	private String password;

	@Temporal(TemporalType.TIMESTAMP)
	@DataServiceColumn(name = "LastUpdate")
	private Date lastupdate;

	/**
	 * A Boolean, so null is possible and is distinct from false.
	 */
	@DataServiceColumn(name = "Readonly")
	private Boolean readonly;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public CompanyDB getCompanyDB() {
		return companyDB;
	}

	public void setCompanyDB(CompanyDB companyDB) {
		this.companyDB = companyDB;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Date getLastupdate() {
		return lastupdate;
	}

	public void setLastupdate(Date lastupdate) {
		this.lastupdate = lastupdate;
	}

	public Boolean getReadonly() {
		return readonly;
	}

	public void setReadonly(Boolean readonly) {
		this.readonly = readonly;
	}

	/**
	 * The name of a credential level, as a company database's CredentialLevel holds it: 0 uses the
	 * server's own login, 1 one login per company, 2 one login per company user.
	 */
	public static String getCredentialLevelNameByID(int level) {
		// Any other level, negative or above 2, gives a label such as "Unknown(3)" instead of
		// throwing.
		switch (level) {
		case 0:
			return "Server";
		case 1:
			return "Company";
		case 2:
			return "User";
		default:
			return "Unknown(" + level + ")";
		}
	}

	@Override
	public String toString() {
		// Leaves the password and the company out.
		return "CompanyDBCredential [id=" + id + ", username=" + username + ", readonly=" + readonly + ", lastupdate="
				+ lastupdate + "]";
	}
}
