/*
 * Maps one row of ExtensionValidities: a from-version and a to-version held as text, linked lazily
 * to its Extension through Extension_Id. The two-argument constructor fills only the bounds and
 * leaves the id and the extension to be set later.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A range of product versions an extension is valid for.
 */
@DataService(entitySetName = "ExtensionValidities", entityName = "ExtensionValidity")
@Entity
@Table(name = "ExtensionValidities")
public class ExtensionValidity extends BaseObject {

	private static final long serialVersionUID = 776238051711814137L;

	/**
	 * Ids come from SEQ_EXTENSIONVALIDITIES_ID, one database value per insert because
	 * allocationSize is 1.
	 */
	@Id
	@GeneratedValue(generator = "ExtensionValidities")
	@SequenceGenerator(name = "ExtensionValidities", sequenceName = "SEQ_EXTENSIONVALIDITIES_ID", allocationSize = 1)
	@DataServiceColumn(name = "ID")
	private Integer id;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Extension_Id")
	private Extension extension;

	/**
	 * Both bounds are plain strings, and nothing here parses or compares them, so their order and
	 * format are up to the callers.
	 */
	@Column(length = 100)
	@DataServiceColumn(name = "FromVersion")
	private String fromVersion;

	@Column(length = 100)
	@DataServiceColumn(name = "ToVersion")
	private String toVersion;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Extension getExtension() {
		return extension;
	}

	public void setExtension(Extension extension) {
		this.extension = extension;
	}

	public String getFromVersion() {
		return fromVersion;
	}

	public void setFromVersion(String fromVersion) {
		this.fromVersion = fromVersion;
	}

	public String getToVersion() {
		return toVersion;
	}

	public void setToVersion(String toVersion) {
		this.toVersion = toVersion;
	}

	/**
	 * Needed explicitly because declaring the two-argument constructor removes the default one,
	 * and JPA must be able to create instances without arguments.
	 */
	public ExtensionValidity() {
		super();
	}

	/**
	 * Chains to this() and sets the bounds. The id stays null until the sequence assigns it on
	 * insert.
	 */
	public ExtensionValidity(String fromVersion, String toVersion) {
		this();
		this.fromVersion = fromVersion;
		this.toVersion = toVersion;
	}
}
