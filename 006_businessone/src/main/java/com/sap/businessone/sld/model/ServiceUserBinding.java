/*
 * Maps the ServiceUserBindings table as a JPA entity that pairs a unique user name and a token
 * with a User row.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Binds a system user to a service user name and the token it logs on with.
 */
@Entity
@Table(name = "ServiceUserBindings")
@DataService(entitySetName = "ServiceUserBindings", entityName = "ServiceUserBinding")
public class ServiceUserBinding extends BaseObject {

	private static final long serialVersionUID = 953059800508808080L;

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Declared unique, so there is one binding per user name; where the schema has the constraint,
	 * a second binding with the same name fails when flushed.
	 */
	@Column(unique = true, length = 250)
	@DataServiceColumn(name = "Username")
	private String username;

	@Column(length = 2000)
	@DataServiceColumn(name = "Token")
	private String token;

	/**
	 * Many bindings may point to one User through User_Id; the User is fetched lazily, on first
	 * access.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "User_Id")
	@DataServiceColumn(name = "User")
	private User user;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
