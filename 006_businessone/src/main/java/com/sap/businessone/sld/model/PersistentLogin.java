/*
 * Maps a row of PersistentLogins, which is not published through the data service. From the row's
 * end date, creation time and one-time flag, it decides whether the token is still valid and
 * whether the row may be removed. canDelete builds on isValid, so both agree on what counts as
 * expired.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A remembered log-on: the hashed token a user (or service user) logs on with again without a
 * password. A one-time token is deleted once it has been used.
 */
@Entity
@Table(name = "PersistentLogins")
public class PersistentLogin extends BaseObject {

	private static final long serialVersionUID = 995008004760289835L;

	/**
	 * The SEQ_PERSISTENTLOGINS_ID sequence hands out one id per insert.
	 */
	@Id
	@GeneratedValue(generator = "PersistentLogins")
	@SequenceGenerator(name = "PersistentLogins", sequenceName = "SEQ_PERSISTENTLOGINS_ID", allocationSize = 1)
	private Integer id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "User_Id")
	private User user;

	@Column(length = 250)
	private String login;

	@Column(length = 250)
	private String token;

	@Temporal(TemporalType.TIMESTAMP)
	private Date validUntil;

	private boolean oneTimeLogin;

	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt;

	@Temporal(TemporalType.TIMESTAMP)
	private Date updatedAt;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	/**
	 * 86,400,000 ms. Because this is a long, expireDays * MILLIS_PER_DAY is computed in long
	 * arithmetic and does not overflow int.
	 */
	private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

	public PersistentLogin() {
		super();
	}

	public PersistentLogin(User user, String login, String token, Date validUntil, boolean oneTimeLogin) {
		this();
		this.user = user;
		this.login = login;
		this.token = token;
		this.validUntil = validUntil;
		this.oneTimeLogin = oneTimeLogin;
	}

	/**
	 * The token is valid until its own end date, if it has one, and for expireDays days from its
	 * creation when expireDays is positive.
	 */
	public boolean isValid(Date now, int expireDays) {
		// after() is strict, so at exactly validUntil the token still counts as valid. now must
		// not be null.
		if (validUntil != null && now.after(validUntil)) {
			return false;
		}
		// The age check is skipped when expireDays is 0 or negative, or when createdAt is unset.
		// Example: expireDays 30 gives 2,592,000,000 ms, so a token created 31 days ago fails
		// while one 29 days old passes.
		if (expireDays > 0 && createdAt != null && now.getTime() - createdAt.getTime() > expireDays * MILLIS_PER_DAY) {
			return false;
		}
		return true;
	}

	/**
	 * A token is deleted once it is no longer valid, and a one-time token once it has been used.
	 */
	public boolean canDelete(Date now, int expireDays) {
		// oneTimeLogin short-circuits, so isValid is not evaluated at all for one-time tokens.
		return oneTimeLogin || !isValid(now, expireDays);
	}
}
