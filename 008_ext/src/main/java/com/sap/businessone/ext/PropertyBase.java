/*
 * Maps every kind of property row to one table named Properties: under single-table inheritance
 * all subclasses share that table, and the JPA provider tells rows apart by the value it writes
 * into the propertyType discriminator column. Being abstract, the class itself is never stored;
 * only its subclasses are. Each row holds a sequence-generated id, a name, a value, valid-value
 * info, a description and a configurable flag. Each of these is also exposed to the data service
 * under the name given in its DataServiceColumn annotation.
 */
package com.sap.businessone.ext;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "Properties")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "propertyType")
public abstract class PropertyBase extends BaseObject {

	/**
	 * Three kind names kept as plain strings; comparing one with getPropertyType is an exact,
	 * case-sensitive String comparison.
	 */
	public static final String PROPERTY_TYPE_EXTENSION = "Extension";
	public static final String PROPERTY_TYPE_DEPLOYMENT = "Deployment";
	public static final String PROPERTY_TYPE_ASSIGNMENT = "Assignment";

    private static final long serialVersionUID = -2681492408765777814L;

    /**
     * allocationSize 1 makes the provider take one value from SEQ_PROPERTIES_ID per insert instead
     * of reserving a block in memory.
     */
    @Id
    @GeneratedValue(generator = "Properties")
    @SequenceGenerator(name = "Properties", sequenceName = "SEQ_PROPERTIES_ID", allocationSize = 1)
    @DataServiceColumn(name="ID")
    @Column(name = "Id")
    protected Integer id;

    /**
     * Integer.MAX_VALUE is the length in both annotations, so neither mapping sets a practical
     * limit on this text.
     */
    @DataServiceColumn(name="ValidValuesInfo", maxLength = Integer.MAX_VALUE, updatable = false)
    @Column(name = "ValidValuesInfo", length = Integer.MAX_VALUE)
    protected String validValuesInfo;

    @DataServiceColumn(name="PropertyName", updatable = false)
    @Column(name = "Name")
    protected String name;

    @DataServiceColumn(name="PropertyValue")
    @Column(name = "Value")
    protected String value;

    @DataServiceColumn(name="Description", updatable = false)
    protected String description;

    @DataServiceColumn(name="Configurable", updatable = false)
    protected boolean configurable;

    /**
     * Maps the discriminator column read-only: the provider fills it from the subclass on insert,
     * and since this mapping is neither insertable nor updatable, a value passed to
     * setPropertyType is never written to the database.
     */
    @Column(name = "propertyType", insertable = false, updatable = false)
    protected String propertyType;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getValidValuesInfo() {
        return validValuesInfo;
    }

    public void setValidValuesInfo(String validValuesInfo) {
        this.validValuesInfo = validValuesInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Uses the get prefix for a boolean; being primitive, the flag is false until set and never
     * null.
     */
    public boolean getConfigurable() {
        return configurable;
    }

    public void setConfigurable(boolean configurable) {
        this.configurable = configurable;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }
}
