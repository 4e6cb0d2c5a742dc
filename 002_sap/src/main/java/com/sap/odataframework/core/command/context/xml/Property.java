package com.sap.odataframework.core.command.context.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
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
 *       &lt;sequence>
 *         &lt;element ref="{}command" minOccurs="0"/>
 *         &lt;element ref="{}ref" minOccurs="0"/>
 *         &lt;element ref="{}value" minOccurs="0"/>
 *         &lt;element ref="{}list" minOccurs="0"/>
 *         &lt;element ref="{}map" minOccurs="0"/>
 *         &lt;element ref="{}props" minOccurs="0"/>
 *         &lt;element ref="{}set" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "command", "ref", "value", "list", "map", "props", "set" })
@XmlRootElement(name = "property")
public class Property {

	// Each field maps to an optional child element named after the field. Nothing here makes them
	// exclusive, so several can be set at once and all are written in propOrder sequence. Which
	// one applies is left to the reader of this object.
	protected Command command;
	protected Ref ref;
	// A plain String bound to the global <value> element. It is null when the element is absent,
	// and an empty string when the element is present but empty.
	protected String value;
	// List, Map and Set are the classes of this package, not java.util types.
	protected List list;
	protected Map map;
	protected Props props;
	protected Set set;
	// Required only under schema validation. Without it, name is null when the attribute is
	// missing.
	@XmlAttribute(name = "name", required = true)
	protected String name;

	/**
	 * Gets the value of the command property.
	 * 
	 * @return possible object is {@link Command }
	 * 
	 */
	public Command getCommand() {
		// Unlike the list getters, these single-value getters do not create anything lazily and
		// return null when the child element was absent.
		return command;
	}

	/**
	 * Sets the value of the command property.
	 * 
	 * @param value
	 *            allowed object is {@link Command }
	 * 
	 */
	public void setCommand(Command value) {
		this.command = value;
	}

	/**
	 * Gets the value of the ref property.
	 * 
	 * @return possible object is {@link Ref }
	 * 
	 */
	public Ref getRef() {
		return ref;
	}

	/**
	 * Sets the value of the ref property.
	 * 
	 * @param value
	 *            allowed object is {@link Ref }
	 * 
	 */
	public void setRef(Ref value) {
		this.ref = value;
	}

	/**
	 * Gets the value of the value property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value of the value property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Gets the value of the list property.
	 * 
	 * @return possible object is {@link List }
	 * 
	 */
	public List getList() {
		return list;
	}

	/**
	 * Sets the value of the list property.
	 * 
	 * @param value
	 *            allowed object is {@link List }
	 * 
	 */
	public void setList(List value) {
		this.list = value;
	}

	/**
	 * Gets the value of the map property.
	 * 
	 * @return possible object is {@link Map }
	 * 
	 */
	public Map getMap() {
		return map;
	}

	/**
	 * Sets the value of the map property.
	 * 
	 * @param value
	 *            allowed object is {@link Map }
	 * 
	 */
	public void setMap(Map value) {
		this.map = value;
	}

	/**
	 * Gets the value of the props property.
	 * 
	 * @return possible object is {@link Props }
	 * 
	 */
	public Props getProps() {
		return props;
	}

	/**
	 * Sets the value of the props property.
	 * 
	 * @param value
	 *            allowed object is {@link Props }
	 * 
	 */
	public void setProps(Props value) {
		this.props = value;
	}

	/**
	 * Gets the value of the set property.
	 * 
	 * @return possible object is {@link Set }
	 * 
	 */
	public Set getSet() {
		return set;
	}

	/**
	 * Sets the value of the set property.
	 * 
	 * @param value
	 *            allowed object is {@link Set }
	 * 
	 */
	public void setSet(Set value) {
		this.set = value;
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

}
