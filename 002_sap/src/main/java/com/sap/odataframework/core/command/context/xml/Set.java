package com.sap.odataframework.core.command.context.xml;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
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
 *         &lt;element ref="{}ref" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "command", "ref" })
@XmlRootElement(name = "set")
public class Set {

	// Optional single command, null when absent. It is marshalled before the refs, following
	// propOrder.
	protected Command command;
	// Set shadows java.util.Set. Refs are kept in document order and duplicates are not removed.
	protected java.util.List<Ref> ref;

	/**
	 * Gets the value of the command property.
	 * 
	 * @return possible object is {@link Command }
	 * 
	 */
	public Command getCommand() {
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
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the ref property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getRef().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Ref }
	 * 
	 * 
	 */
	public java.util.List<Ref> getRef() {
		// Lazily created, so an element with only a command, or with nothing at all, yields an
		// empty list.
		if (ref == null) {
			ref = new ArrayList<Ref>();
		}
		return this.ref;
	}

}
