/*
 * Records which mail template applies to a named mail event, stored as a row of
 * MailTemplateAssignments and exposed as a data service entity set of the same name. Each row
 * points to one MailTemplate through the Template_Id foreign key, and its own id comes from a
 * separate sequence. Since @Id is on a field, JPA reads and writes the fields directly, and the
 * accessors serve callers.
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
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "MailTemplateAssignments")
@DataService(entitySetName = "MailTemplateAssignments", entityName = "MailTemplateAssignment")
public class MailTemplateAssignment extends BaseObject implements Cloneable {
	private static final long serialVersionUID = -3808079672484671088L;
	/**
	 * Keys come from SEQ_MailTemplateAssignments_Id one value per insert, because allocationSize
	 * is 1.
	 */
	@Id
	@GeneratedValue(generator = "MailTemplateAssignments")
	@SequenceGenerator(name = "MailTemplateAssignments", sequenceName = "SEQ_MailTemplateAssignments_Id", allocationSize = 1)
	@DataServiceColumn(name = "ID")
	@Column(name = "Id")
	private Integer id;
	
	@DataServiceColumn(name = "MailEventName")
	private String mailEventName;

	/**
	 * LAZY lets the provider defer loading the template until it is read, and the non-nullable
	 * join column means an assignment must reference a template before it can be stored.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Template_Id", nullable = false)
	@DataServiceColumn(name = "MailTemplate")
	private MailTemplate mailTemplate;

	public MailTemplateAssignment() {
		super();
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getMailEventName() {
		return mailEventName;
	}

	public void setMailEventName(String mailEventName) {
		this.mailEventName = mailEventName;
	}

	public MailTemplate getMailTemplate() {
		return mailTemplate;
	}

	public void setMailTemplate(MailTemplate mailTemplate) {
		this.mailTemplate = mailTemplate;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	@Override
	public String toString() {
		// Prints null when no template is set; reading a set template can load the lazy
		// association.
		return "MailTemplateAssignment [id = " + id + ", mailEventName = " + mailEventName + ", template = " + mailTemplate +  "]";
	}
}
