/*
 * JPA entity for a registered application, stored in ApplicationIdentities and published through
 * the data service as ApplicationIdentifiers. It holds a sequence-assigned ID, a status that
 * defaults to Active, a unique identifier token, a unique short name and an optional description.
 * Equality and hashing compare all five fields.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@DataService(
		entitySetName="ApplicationIdentifiers",entityName="ApplicationIdentifier"
)
@Entity
@Table(name = "ApplicationIdentities")
public class ApplicationIdentity extends BaseObject{
	
	private static final long serialVersionUID = -2193492238818395078L;


	/**
	 * An allocationSize of 1 means each new row takes its ID straight from the database sequence,
	 * with no block held in memory.
	 */
	@Id
	@GeneratedValue(generator = "ApplicationIdentities_SEQ")
	@SequenceGenerator(name = "ApplicationIdentities_SEQ", sequenceName = "SEQ_APPLICATIONIDENTITIES_ID", allocationSize = 1)
	@DataServiceColumn(name="ID")
	private Integer id;
	
	/**
	 * New instances start as Active; the column allows 100 characters.
	 */
	@Column(
			length=100
	)
	@DataServiceColumn(name="Status")
	private String status = "Active";
	
	/**
	 * Exposed to clients as Identifier; it is required, unique across rows and up to 250
	 * characters.
	 */
	@Basic(
			optional = false
	)
	@Column(
			unique = true,
			length=250
	)
	@DataServiceColumn(name="Identifier")
	private String token;
	
	/**
	 * Required and unique, limited to 20 characters.
	 */
	@Basic(
			optional = false
	)
	@Column(
			unique = true,
			length=20
	)
	@DataServiceColumn(name="Name")
	private String name;
	
	@Column(
			length=250
	)
	@DataServiceColumn(name="Description")
	private String description;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	@Override
	public String toString() {
		return "ApplicationIdentity [id=" + id + ", status=" + status + ", token=" + token + ", name=" + name + ", description=" + description + "]";
	}

	/**
	 * Compares every field with null-safe checks and requires exactly the same class, so a
	 * subclass instance never equals a base instance. Because id is included, an instance compares
	 * differently before and after the sequence assigns its ID.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApplicationIdentity other = (ApplicationIdentity) obj;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (status == null) {
			if (other.status != null)
				return false;
		} else if (!status.equals(other.status))
			return false;
		if (token == null) {
			if (other.token != null)
				return false;
		} else if (!token.equals(other.token))
			return false;
		return true;
	}

	/**
	 * Combines the same five fields as equals, keeping the two consistent. With every field null
	 * the result is 31 to the fifth power, 28629151, since each step multiplies by 31 and adds 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((token == null) ? 0 : token.hashCode());
		return result;
	}
	
	

}
