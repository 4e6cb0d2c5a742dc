/*
 * Maps the SAMLSPMetadata table as a JPA entity, keyed by a caller-assigned id, holding an issuer,
 * a role text and a metadata text; the data-service entity set is named SAMLSPMetadatas.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * The SAML metadata of a service provider that signs in at this server.
 */
@Entity
@Table(name = "SAMLSPMetadata")
@DataService(entitySetName = "SAMLSPMetadatas", entityName = "SAMLSPMetadata")
public class SAMLSPMetadata extends BaseObject {

	private static final long serialVersionUID = 413228386327023247L;

	@Id
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * The issuer is declared unique and may be up to 2000 characters, so a lookup by issuer finds
	 * at most one row where the constraint exists.
	 */
	@Column(unique = true, length = 2000)
	@DataServiceColumn(name = "Issuer")
	private String issuer;

	@Column(length = 100)
	@DataServiceColumn(name = "Role")
	private String role;

	@Lob
	@DataServiceColumn(name = "Metadata")
	private String metadata;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}
}
