/*
 * JPA entity for a property whose owner is an extension, stored in the inheritance hierarchy of
 * Property under the discriminator value "Extension" and published as the OData set
 * ExtensionProperties. Each instance carries a layer string, which the two layer checks compare
 * against the constants here, and a lazy link to its Extension.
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

@Entity
@DiscriminatorValue("Extension")
@DataService(entitySetName="ExtensionProperties", entityName="ExtensionProperty")
public class ExtensionProperty extends Property {
	private static final long serialVersionUID = 3626158367975885422L;
	/**
	 * Layer values the checks below compare against; setLayer accepts any string, so a value
	 * outside these three makes both checks return false.
	 */
	public static final String LAYER_REPOSITORY = "Repository";
	public static final String LAYER_DEPLOYMENT = "Deployment";
	public static final String LAYER_ASSIGNMENT = "Assignment";

	@DataServiceColumn(name="Layer")
	private String layer;

	/**
	 * Joined through EntityId with no database foreign key constraint generated, and loaded lazily
	 * on first access.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="EntityId", foreignKey=@ForeignKey(ConstraintMode.NO_CONSTRAINT))
	@DataServiceColumn(name="Extension")
	private Extension extension;

	public ExtensionProperty(String name, String value, String description,
			boolean configurable, String layer) {
		super();
		this.name = name;
		this.value = value;
		this.description = description;
		this.configurable = configurable;
		this.layer = layer;
		// Set to the same string as the discriminator so propertyType agrees with the stored row
		// type whichever constructor is used.
		this.propertyType = "Extension";
	}

	public ExtensionProperty() {
		super();
		this.propertyType = "Extension";
	}

	public String getLayer() {
		return this.layer;
	}

	public void setLayer(String layer) {
		this.layer = layer;
	}

	public Extension getExtension() {
		return extension;
	}

	public void setExtension(Extension extension) {
		this.extension = extension;
	}
	
	public boolean isDeploymentProperty()
	{
		// Calling equals on the constant rather than on layer makes a null layer return false
		// instead of throwing.
		return LAYER_DEPLOYMENT.equals(layer);
	}
	
	public boolean isAssignmentProperty()
	{
		return LAYER_ASSIGNMENT.equals(layer);
	}

	/**
	 * Only name, value and layer are printed, so logging an instance never touches the lazy
	 * extension association.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ExtensionProperty [name = ").append(name)
		.append(", value = ").append(value)
		.append(", layer=").append(layer)
		.append("]");
		return builder.toString();
	}
}
