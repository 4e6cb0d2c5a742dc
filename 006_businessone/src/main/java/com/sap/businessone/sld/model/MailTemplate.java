/*
 * Maps one row of the MailTemplates table to an entity that is also published as the MailTemplates
 * entity set of a data service, holding a generated id plus name, folder and localization strings.
 * Because @Id sits on a field, JPA uses field access and reads the fields directly, so the getters
 * and setters serve callers rather than the persistence provider.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "MailTemplates")
@DataService(entitySetName = "MailTemplates", entityName = "MailTemplate")
public class MailTemplate extends BaseObject implements Cloneable {
	private static final long serialVersionUID = 301159835160891079L;
	/**
	 * Each new row draws its key from SEQ_MailTemplates_Id; allocationSize 1 makes the provider
	 * take one sequence value per insert instead of reserving a block ahead.
	 */
	@Id
	@GeneratedValue(generator = "MailTemplates")
	@SequenceGenerator(name = "MailTemplates", sequenceName = "SEQ_MailTemplates_Id", allocationSize = 1)
	@DataServiceColumn(name = "ID")
	@Column(name = "Id")
	private Integer id;
	
	@DataServiceColumn(name = "Name")
	private String name;

	@DataServiceColumn(name = "Folder")
	private String folder;

	@DataServiceColumn(name = "Localization")
	private String localization;

	public MailTemplate() {
		super();
	}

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

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getLocalization() {
		return localization;
	}

	public void setLocalization(String localization) {
		this.localization = localization;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	@Override
	public String toString() {
		// Any unset field shows as the text null, because string concatenation turns a null
		// reference into that word.
		return "MailTemplate [id = " + id + ", name = " + name + ", folder = " + folder + ", localization = " + localization +  "]";
	}
}
