/*
 * JPA entity that links one extension deployment to one company database, also published through
 * the "ExtensionAssignments" data service. Besides the two links it stores a startup mode, a
 * shared folder and an enabled flag, and it holds two child collections whose persistence
 * operations cascade from this entity. The constructor supplies defaults, setStartupMode turns
 * one-letter codes into mode names, and toString prints ids plus auxiliary properties.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * This class represents an assignment between an Extension Deployment and a {@link CompanyDB}. The class is annotated
 * to be mapped to a database table.
 * 
 *         Annotated with {@link DataService} annotation to define the "ExtensionAssignments" data service.
 */
@Entity
@Table(name = "ExtensionAssignments")
@DataService(entitySetName = "ExtensionAssignments", entityName = "ExtensionAssignment")
public class ExtensionAssignment {
	/**
	 * Each insert draws a value from SEQ_EXTENSIONASSIGNMENTS_ID; with allocationSize 1 no ids are
	 * reserved ahead. Null until the entity is persisted.
	 */
	@Id
	@GeneratedValue(generator = "ExtensionAssignments")
	@SequenceGenerator(name = "ExtensionAssignments", sequenceName = "SEQ_EXTENSIONASSIGNMENTS_ID", allocationSize = 1)
	@DataServiceColumn(name = "ID")
	private Integer id;

	/**
	 * Lazy fetch, so the deployment is loaded on first access, which needs the entity to still be
	 * attached to an open persistence context.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ExtensionDeployment_Id")
	@DataServiceColumn(name = "ExtensionDeployment")
	private ExtensionDeployment extensionDeployment;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "CompanyDatabase_Id")
	@DataServiceColumn(name = "CompanyDatabase")
	private CompanyDB companyDatabase;

	@Column(name = "StartupMode")
	@DataServiceColumn(name = "StartupMode")
	private String startupMode;

	@Column(name = "SharedFolder")
	@DataServiceColumn(name = "SharedFolder")
	private String extensionSharedFolder;

	@DataServiceColumn(name = "Enabled")
	private boolean enabled;

	/**
	 * mappedBy means the link is stored through each AssignmentProperty's "assignment" field, so a
	 * child added here must also point back to this entity; CascadeType.ALL carries persist, merge
	 * and remove down to the children.
	 */
	@OneToMany(mappedBy = "assignment", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	@DataServiceColumn(name = "AuxiliaryProperties")
	private List<AssignmentProperty> properties;

	/**
	 * No fetch type is given, so the JPA default for one-to-many, lazy, applies.
	 */
	@OneToMany(mappedBy = "extensionAssignment", cascade = CascadeType.ALL)
	@DataServiceColumn(name = "UserPreferences")
	private List<ExtensionUserPreference> userPreferences;

	/**
	 * New instances start as Manual and enabled, with empty lists so getters return no null before
	 * a setter replaces them.
	 */
	public ExtensionAssignment() {
		startupMode = "Manual";
		enabled = true;
		properties = new ArrayList<AssignmentProperty>(0);
		this.userPreferences = new ArrayList<ExtensionUserPreference>(0);
	}

	public CompanyDB getCompanyDatabase() {
		return companyDatabase;
	}

	public void setCompanyDatabase(CompanyDB companyDatabase) {
		this.companyDatabase = companyDatabase;
	}

	public ExtensionDeployment getExtensionDeployment() {
		return extensionDeployment;
	}

	public void setExtensionDeployment(ExtensionDeployment extension) {
		this.extensionDeployment = extension;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder().append("ExtensionAssignment [ ");
		sb.append("id = ").append(id);
		// Each link is optional here; an unset deployment or database is left out rather than
		// printed.
		if (extensionDeployment != null) {
			sb.append(", extensionId = ").append(extensionDeployment.getId());
		}
		if (companyDatabase != null) {
			sb.append(", companyDatabaseId = ").append(companyDatabase.getId());
		}
		// For properties a=1 and b=2 this appends "properties = {a:1,b:2}"; an empty or null list
		// adds nothing.
		if (properties != null && properties.size() > 0) {
			sb.append(", properties = {");
			for (int i = 0; i < properties.size(); i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(properties.get(i).getName()).append(":")
						.append(properties.get(i).getValue());
			}
			sb.append("}");
		}
		sb.append(" ]");
		return sb.toString();
	}

	public String getStartupMode() {
		return startupMode;
	}

	/**
	 * Maps the short codes M, A, C and D to their startup mode names; any other value is stored as given.
	 */
	public void setStartupMode(String group) {
		// Calling equals on the literal keeps a null argument from throwing; null falls through to
		// the else branch and is stored as null.
		if ("M".equals(group)) {
			this.startupMode = "Manual";
		} else if ("A".equals(group)) {
			this.startupMode = "Automatic";
		} else if ("C".equals(group)) {
			this.startupMode = "Mandatory";
		} else if ("D".equals(group)) {
			this.startupMode = "Disabled";
		} else {
			// Full names such as "Automatic" pass through unchanged, as does any unknown code.
			this.startupMode = group;
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns the same field as isEnabled.
	 */
	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * 
	 * @return the shared folder of this extension for this company database
	 */
	public String getSharedFolder() {
		return extensionSharedFolder;
	}

	public void setSharedFolder(String extensionSharedFolder) {
		this.extensionSharedFolder = extensionSharedFolder;
	}

	/**
	 * @return the auxiliary properties of this assignment
	 */
	public List<AssignmentProperty> getProperties() {
		return properties;
	}

	/**
	 * Replaces the list reference itself, so a null passed here makes getProperties return null.
	 */
	public void setProperties(List<AssignmentProperty> properties) {
		this.properties = properties;
	}

	/**
	 * @return the userPreferences
	 */
	public List<ExtensionUserPreference> getUserPreferences() {
		return this.userPreferences;
	}

	/**
	 * @param userPreferences
	 *            the userPreferences to set
	 */
	public void setUserPreferences(List<ExtensionUserPreference> userPreferences) {
		this.userPreferences = userPreferences;
	}
}
