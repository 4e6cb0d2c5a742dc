/*
 * JPA entity, read from the B1UserBindings_View_v01 table and published as the B1UsersBindings
 * data-service set, that ties a B1 user name, company name and super-user flag to a Userv1. The
 * user name is kept encrypted in its field. The $impl accessors read and write the stored form as
 * it is. getB1UserName and setB1UserName decrypt and encrypt through the 3DES cipher adapter
 * returned by getCryptoAdapter. Equality and hashing look only at id and isSuperUser.
 */
package com.sap.businessone.sld.model.w1;

import com.sap.b1.sld.cipher.adapter.CipherAdapter;
import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.sld.cipher.CryptoCapable;
import com.sap.businessone.sld.cipher.annotation.CryptoDataAdapter;
import com.sap.businessone.sld.cipher.cipher.CipherHandler;
import com.sap.businessone.sld.constants.AlgorithmEnum;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "B1UserBindings_View_v01")
@DataService(entitySetName = "B1UsersBindings", entityName = "B1UsersBinding")
public class B1UserBindingv1 extends BaseObject implements CryptoCapable{

	private static final long serialVersionUID = -629603805714106768L;
	@Id
	@DataServiceColumn(name = "Id")
	private Integer id;
	
	/**
	 * Holds the encrypted form once it is set through setB1UserName, so the 250-character column
	 * limit applies to the encrypted text, not to the plain name.
	 */
	@Basic(optional = false)
	@Column(length = 250)
	@DataServiceColumn(name = "B1UserName")
	@CryptoDataAdapter(adapter = CipherHandler.class, algorithm = AlgorithmEnum.ALG_3DES_DEFAULT)
	private String b1UserName;
	
	@DataServiceColumn(name = "B1CompanyName")
	private String b1companyName;
	
	@DataServiceColumn(name = "IsSuperUser")
	private Boolean isSuperUser;
	
	/**
	 * Loaded lazily and joined on the Users column, so reading it outside an open persistence
	 * context may fail to load the related user.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Users")
	@DataServiceColumn(name = "User")
	private Userv1 user;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	/**
	 * Raw accessor pair that skips the cipher; the public getter and setter build on these, so
	 * values read or written here are in stored (encrypted) form.
	 */
	public String _getB1UserName$impl() {
		return b1UserName;
	}

	public void _setB1UserName$impl(String b1UserName) {
		this.b1UserName = b1UserName;
	}

	public String getB1companyName() {
		return b1companyName;
	}

	public void setB1companyName(String b1companyName) {
		this.b1companyName = b1companyName;
	}

	public Boolean getIsSuperUser() {
		return isSuperUser;
	}

	public void setIsSuperUser(Boolean isSuperUser) {
		this.isSuperUser = isSuperUser;
	}

	public Userv1 getUser() {
		return user;
	}

	public void setUser(Userv1 user) {
		this.user = user;
	}

	/**
	 * Built from id and isSuperUser only, the same fields equals compares, so two bindings with
	 * the same id and flag are equal even when their user names, companies or users differ.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result
				+ ((isSuperUser == null) ? 0 : isSuperUser.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		B1UserBindingv1 other = (B1UserBindingv1) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (isSuperUser == null) {
			if (other.isSuperUser != null)
				return false;
		} else if (!isSuperUser.equals(other.isSuperUser))
			return false;
		return true;
	}

	/**
	 * Prints only id and the super-user flag; the user name, company and user never appear in the
	 * text.
	 */
	@Override
	public String toString() {
		return "W1B1UserBinding [id=" + id + ", isSuperUser=" + isSuperUser
				+ "]";
	}

	/**
	 * Decrypts the stored value; if decryption throws for any reason, the stored value is returned
	 * unchanged, so a value that was never encrypted still comes back readable.
	 */
	public String getB1UserName() {
		CipherAdapter cryptoAdapter = getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		try {
			return (String) cryptoAdapter.decrypt(this._getB1UserName$impl());
		} catch (Exception e) {
			return this._getB1UserName$impl();
		}
	}

	/**
	 * Encrypts before storing; any cipher failure is rethrown unchecked, and the field then keeps
	 * its previous value because the raw setter is never reached.
	 */
	public void setB1UserName(String b1UserName) {
		CipherAdapter cryptoAdapter = getCryptoAdapter(CipherHandler.class, AlgorithmEnum.ALG_3DES_DEFAULT);
		try {
			this._setB1UserName$impl((String) cryptoAdapter.encrypt(b1UserName));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
