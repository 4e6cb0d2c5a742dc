package com.sap.odataframework.core.command.context.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * <p>
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice maxOccurs="unbounded" minOccurs="0">
 *         &lt;element ref="{}property"/>
 *         &lt;element ref="{}constructor-arg"/>
 *       &lt;/choice>
 *       &lt;attribute name="class" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" />
 *       &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="abstract" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *       &lt;attribute name="init-method" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="name" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="parent" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "property", "constructorArg" })
@XmlRootElement(name = "command")
public class Command {

	// With field access and no @XmlElement, each <property> child maps here by field name.
	// Properties and constructor args are kept in two separate lists, so the order in which they
	// were mixed in the document is lost. On output, all properties are written before all
	// constructor args, following propOrder.
	protected java.util.List<Property> property;
	// The explicit name is needed because the XML element "constructor-arg" is not a valid Java
	// field name.
	@XmlElement(name = "constructor-arg")
	protected java.util.List<ConstructorArg> constructorArg;
	// "class" is a Java keyword, hence the field name clazz. The required flag only takes effect
	// during schema validation. Without a schema, a missing attribute leaves clazz null.
	@XmlAttribute(name = "class", required = true)
	@XmlSchemaType(name = "anySimpleType")
	protected String clazz;
	@XmlAttribute(name = "id")
	protected String id;
	// "abstract" is a keyword, hence the underscore. JAXB only sets attributes that are present,
	// so an absent attribute keeps the initializer's false.
	@XmlAttribute(name = "abstract")
	protected Boolean _abstract = false;
	@XmlAttribute(name = "init-method")
	protected String initMethod;
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "parent")
	protected String parent;

	/**
	 * Gets the value of the property property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the property property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getProperty().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Property }
	 * 
	 * 
	 */
	public java.util.List<Property> getProperty() {
		// Lazily creates the list so this never returns null. Callers add to the returned list
		// directly.
		if (property == null) {
			property = new ArrayList<Property>();
		}
		return this.property;
	}

	/**
	 * Gets the value of the constructorArg property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the constructorArg property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getConstructorArg().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link ConstructorArg }
	 * 
	 * 
	 */
	public java.util.List<ConstructorArg> getConstructorArg() {
		if (constructorArg == null) {
			constructorArg = new ArrayList<ConstructorArg>();
		}
		return this.constructorArg;
	}

	/**
	 * Gets the value of the clazz property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getClazz() {
		return clazz;
	}

	/**
	 * Sets the value of the clazz property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setClazz(String value) {
		this.clazz = value;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setId(String value) {
		this.id = value;
	}

	/**
	 * Gets the value of the abstract property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isAbstract() {
		// Can return null only after setAbstract(null). Unboxing it into a boolean would then
		// throw a NullPointerException.
		return _abstract;
	}

	/**
	 * Sets the value of the abstract property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setAbstract(Boolean value) {
		this._abstract = value;
	}

	/**
	 * Gets the value of the initMethod property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getInitMethod() {
		return initMethod;
	}

	/**
	 * Sets the value of the initMethod property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setInitMethod(String value) {
		this.initMethod = value;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the parent property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getParent() {
		return parent;
	}

	/**
	 * Sets the value of the parent property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setParent(String value) {
		this.parent = value;
	}

}
