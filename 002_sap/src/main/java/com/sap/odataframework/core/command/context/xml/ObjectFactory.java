package com.sap.odataframework.core.command.context.xml;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in this package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element
 * declarations and model groups. Factory methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * The empty namespace URI matches the schema's unqualified "{}" element references. Changing
	 * it would stop <value> elements from binding.
	 */
	private final static QName _Value_QNAME = new QName("", "value");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema derived classes for this package.
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link Ref }
	 * 
	 */
	public Ref createRef() {
		// Every create method only calls the no-arg constructor. The @XmlRegistry annotation makes
		// these classes known to a JAXBContext built on this package.
		return new Ref();
	}

	/**
	 * Create an instance of {@link ConstructorArg }
	 * 
	 */
	public ConstructorArg createConstructorArg() {
		return new ConstructorArg();
	}

	/**
	 * Create an instance of {@link Set }
	 * 
	 */
	public Set createSet() {
		return new Set();
	}

	/**
	 * Create an instance of {@link Command }
	 * 
	 */
	public Command createCommand() {
		return new Command();
	}

	/**
	 * Create an instance of {@link Property }
	 * 
	 */
	public Property createProperty() {
		return new Property();
	}

	/**
	 * Create an instance of {@link List }
	 * 
	 */
	public List createList() {
		return new List();
	}

	/**
	 * Create an instance of {@link Map }
	 * 
	 */
	public Map createMap() {
		return new Map();
	}

	/**
	 * Create an instance of {@link Entry }
	 * 
	 */
	public Entry createEntry() {
		return new Entry();
	}

	/**
	 * Create an instance of {@link Props }
	 * 
	 */
	public Props createProps() {
		return new Props();
	}

	/**
	 * Create an instance of {@link Prop }
	 * 
	 */
	public Prop createProp() {
		return new Prop();
	}

	/**
	 * Create an instance of {@link Commands }
	 * 
	 */
	public Commands createCommands() {
		return new Commands();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "", name = "value")
	public JAXBElement<String> createValue(String value) {
		// The null scope makes "value" a global element, which is what lets ref="{}value" in the
		// schema resolve. The string is wrapped as is, and null is passed through unchanged.
		return new JAXBElement<String>(_Value_QNAME, String.class, null, value);
	}

}
