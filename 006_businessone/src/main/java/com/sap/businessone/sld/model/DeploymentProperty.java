/*
 * Adds to Property a lazy link to the ExtensionDeployment that owns the value. The constructors
 * fill inherited protected fields directly rather than through setters.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.ConstraintMode;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A property value of an extension deployment. Its row in the Properties table is told apart by the
 * discriminator "Deployment", which the constructors also set as propertyType.
 */
@Entity
@DiscriminatorValue("Deployment")
@DataService(entitySetName = "DeploymentProperties", entityName = "DeploymentProperty")
public class DeploymentProperty extends Property {

	private static final long serialVersionUID = -1786534160950873925L;

	/**
	 * Schema generation adds no foreign-key constraint for EntityId, so the database does not
	 * check that the id names an existing deployment.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "EntityId", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	@DataServiceColumn(name = "ExtensionDeployment")
	private ExtensionDeployment deployment;

	public DeploymentProperty() {
		super();
		this.propertyType = "Deployment";
	}

	/**
	 * Calls this() first so propertyType is set, then assigns the remaining inherited fields as
	 * given, including the configurable flag.
	 */
	public DeploymentProperty(String name, String value, boolean configurable, String description,
			String validValuesInfo, ExtensionDeployment deployment) {
		this();
		this.name = name;
		this.value = value;
		this.configurable = configurable;
		this.description = description;
		this.validValuesInfo = validValuesInfo;
		this.deployment = deployment;
	}

	public ExtensionDeployment getDeployment() {
		return deployment;
	}

	public void setDeployment(ExtensionDeployment deployment) {
		this.deployment = deployment;
	}

	@Override
	public String toString() {
		// Prints only name and value, so printing never touches the lazy deployment link.
		return "DeploymentProperty [name = " + name + ", value = " + value + "]";
	}
}
