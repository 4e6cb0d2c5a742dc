/*
 * Command-line tool that reads one XML file into a DOM, runs a single query or edit on it, and for
 * edits writes the result back to the same path. main turns the flags into plain variables,
 * chooses one action and calls a file-level method. Each file-level method parses through
 * createDocument, hands the Document to an overload of the same name, and the write methods then
 * call transformDocument. The static isUFT16 flag, set from the command line, is shared state read
 * at write time. Most write wrappers swallow their exceptions, while the file-level findXmlTag
 * ends the process with status 1.
 */
package com.sap.businessone.tools.parsexml;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class ParseXML {

	/**
	 * Each action flag overwrites the previous one, so only the last one given takes effect; NONE,
	 * the default, makes main do nothing.
	 */
	enum Action {
		FIND, STORE, ADD_VALUE, ADD_CHILD, PARSE, CREATE_XML_CHILD, STORE_XML_CHILD, CREATE_OR_STORE, NONE
	}

	/**
	 * Set only by main on -utf16 and read by transformDocument; as a static that is never reset,
	 * once set it applies to every later write in the same JVM.
	 */
	private static boolean isUFT16;

	/**
	 * Throwing here keeps the class from being instantiated even through reflection.
	 */
	private ParseXML() {
		throw new UnsupportedOperationException();
	}

	public static void main(String[] args) throws IOException {
		Action action = Action.NONE;
		String file = "";
		String tag = "";
		String attribute = "";
		String value = "";
		String parentTag = "";
		String parentAttribute = "";
		// attributes collects the pairs of every -attribute flag, while attribute keeps only the
		// raw string of the last one; FIND and CREATE_XML_CHILD use the map, whereas STORE,
		// ADD_VALUE, CREATE_OR_STORE and PARSE use the raw string as one attribute name.
		Map<String, String> attributes = new HashMap<>();
		Map<String, String> parentAttributes = new HashMap<>();

		// The loop stops before the last argument, so a flag counts only if another argument
		// follows it; this holds for -utf16 too, though it reads no value.
		for (int i = 0; i < args.length - 1; ++i) {

			// For each arg keep enough room for another
			if (!isValidArgument(args[i], args.length - 1 - i)) {
				// Skip values and arguments starting with "--"
				continue;
			}

			// Unknown single-dash flags match no case and are ignored, and a value starting with
			// "-" is checked again as a flag on the next pass. For example, "-find -file a.xml
			// -tag Item -attribute id|5" prints true when a.xml holds an Item with id="5".
			switch (args[i]) {
			case "-find":
				action = Action.FIND;
				break;
			case "-store":
				action = Action.STORE;
				break;
			case "-createorstore":
				action = Action.CREATE_OR_STORE;
				break;
			case "-addchild":
				action = Action.ADD_CHILD;
				break;
			case "-createxmlchild":
				action = Action.CREATE_XML_CHILD;
				break;
			case "-storexmlchild":
				action = Action.STORE_XML_CHILD;
				break;
			case "-parse":
				action = Action.PARSE;
				break;
			case "-addvalue":
				action = Action.ADD_VALUE;
				break;
			case "-file":
				file = args[i + 1];
				break;
			case "-tag":
				tag = args[i + 1];
				break;
			case "-atribute": // Misspelled alias of -attribute
			case "-attribute":
				attribute = args[i + 1];
				attributes.putAll(parseToMap(attribute));
				break;
			case "-value":
				value = args[i + 1];
				break;
			case "-parenttag":
				parentTag = args[i + 1];
				break;
			case "-parentatribute": // Misspelled alias of -parentattribute
			case "-parentattribute":
				parentAttribute = args[i + 1];
				parentAttributes.putAll(parseToMap(parentAttribute));
				break;
			case "-utf16":
				ParseXML.isUFT16 = true;
				break;
			}
		}

		// Only FIND and PARSE print a result; PARSE prints "null" when nothing is found or the
		// file cannot be parsed.
		switch (action) {
		case FIND:
			System.out.println(findXmlTag(file, tag, attributes));
			break;
		case STORE:
			storeXmlValue(file, tag, attribute, value);
			break;
		case CREATE_OR_STORE:
			createOrStoreXmlValue(file, tag, attribute, value);
			break;
		case ADD_VALUE:
			storeXmlValue(file, tag, attribute, value, true);
			break;
		case ADD_CHILD:
			addXmlChildTag(file, parentTag, tag, value);
			break;
		case PARSE:
			System.out.println(parseXmlFile(file, tag, attribute));
			break;
		case CREATE_XML_CHILD:
			storeXmlTag(file, parentTag, parentAttributes, tag, attributes, value);
			break;
		case STORE_XML_CHILD:
			storeXmlChildTag(file, parentTag, parentAttribute, tag, value);
			break;
		case NONE:
			break;
		}

	}

	/**
	 * Returns false for values without a leading dash and for "--" options, so main skips them; it
	 * throws for a bare "-" or "--", or when no argument follows a flag.
	 */
	private static boolean isValidArgument(String arg, int nextArgsLeft) {
		if (!arg.startsWith("-")) {
			// Any arg must start with "-"
			return false;
		} else if (arg.startsWith("--")) {
			// Does not support arguments with "--" at start
			if (arg.length() < 3) {
				throw new IllegalArgumentException("Not a valid argument: " + arg);
			}
			return false;
		} else if (arg.startsWith("-")) {
			// Argument must have more than 1 char
			if (arg.length() < 2) {
				throw new IllegalArgumentException("Not a valid argument: " + arg);
			}

			// If it is a valid argument then the next arg must fit
			if (nextArgsLeft == 0) {
				throw new IllegalArgumentException("Expected arg after: " + arg);
			}
		}

		return true;
	}

	/**
	 * Pairs are split on "||" before key and value are split on "|", and Pattern.quote is needed
	 * because "|" is regex alternation. For example, "id|5||name|x" gives {id=5, name=x}. A piece
	 * without "|" is dropped, "a|b|c" keeps only a=b, and a repeated key keeps its later value.
	 */
	private static Map<String, String> parseToMap(String attributes) {
		Map<String, String> result = new HashMap<>();
		final String[] values = attributes.split(Pattern.quote("||"));
		for (int i = 0; i < values.length; ++i) {
			final String[] parts = values[i].split(Pattern.quote("|"));
			if (parts.length >= 2) {
				result.put(parts[0], parts[1]);
			}
		}
		return result;
	}

	private static Document createDocument(String file)
			throws ParserConfigurationException, SAXException, IOException {
		// A fresh factory is built per call; setFeature throws ParserConfigurationException if the
		// parser does not support one of these features, and parse treats the file string as a
		// URI.
		DocumentBuilderFactory argsFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		argsFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		argsFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		argsFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = argsFactory.newDocumentBuilder();
		return builder.parse(file);
	}

	/**
	 * Every write method calls this even when nothing in the DOM changed, so the whole file is
	 * rewritten and re-indented each time.
	 */
	private static void transformDocument(Document document, String file)
			throws TransformerException, XPathException {
		// Use a Transformer for output
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		if (isUFT16) {
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16LE");
		}

		XPath xPath = XPathFactory.newInstance().newXPath();
		// Whitespace-only text nodes from the input's own indentation are removed first, so that
		// the indenting transformer does not add its line breaks on top of the existing ones.
		String expression = "//text()[normalize-space(.)='']";
		NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(document, XPathConstants.NODESET);

		for (int i = 0; i < nodeList.getLength(); ++i) {
			Node nd = nodeList.item(i);
			nd.getParentNode().removeChild(nd);
		}

		DOMSource source = new DOMSource(document);
		StreamResult console = new StreamResult(file);
		transformer.transform(source, console);
	}

	/**
	 * A parse failure prints the message and exits with status 1, so no caller can recover; the
	 * return after exit only satisfies the compiler.
	 */
	public static boolean findXmlTag(String file, String tag, Map<String, String> attribute) {
		try {
			final Document document = createDocument(file);
			return findXmlTag(document, tag, attribute);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			System.err.println(e.getMessage());
			System.exit(1);
			return false;
		}
	}

	/**
	 * Searches the whole document, root included, and returns true at the first element that holds
	 * every given name with an exactly equal value; extra attributes are allowed. Since all starts
	 * false, an empty map never matches, so a search without attribute criteria always yields
	 * false.
	 */
	public static boolean findXmlTag(Document document, String tag, Map<String, String> attribute) {
		NodeList nodeList = document.getElementsByTagName(tag);
		final int nodeSize = nodeList.getLength();

		for (int i = 0; i < nodeSize; ++i) {
			Element element = (Element) nodeList.item(i);

			boolean all = false;
			for (Map.Entry<String, String> entry : attribute.entrySet()) {
				if (element.hasAttribute(entry.getKey()) && element.getAttribute(entry.getKey()).equals(entry.getValue())) {
					all = true;
				} else {
					all = false;
					break;
				}
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A parse failure is reported as null, the same result as a missing attribute.
	 */
	public static String parseXmlFile(String file, String tag, String attributeName) {
		try {
			final Document document = createDocument(file);
			return parseXmlFile(document, tag, attributeName);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			return null;
		}
	}

	/**
	 * Only descendants of the root are searched. The first element in document order that carries
	 * the attribute wins: in <a><b/><b x="1"/><b x="2"/></a>, with tag b and attribute x, the
	 * result is "1".
	 */
	public static String parseXmlFile(Document document, String tag, String attributeName) {
		NodeList nodeList = document.getDocumentElement().getElementsByTagName(tag);

		for (int i = 0; i < nodeList.getLength(); ++i) {
			Node nd = nodeList.item(i);
			Node ndAtribute = nd.getAttributes().getNamedItem(attributeName);
			String attributeValue = ndAtribute == null ? null : ndAtribute.getNodeValue();
			if (attributeValue != null) {
				return attributeValue;
			}
		}
		return null;
	}

	public static void storeXmlValue(String file, String tag, String attributeName, String attributeValue) {
		storeXmlValue(file, tag, attributeName, attributeValue, false);
	}

	/**
	 * Every exception is swallowed, so failures leave no trace; on a parse failure the file is not
	 * touched.
	 */
	public static void storeXmlValue(String file, String tag, String attributeName, String attributeValue,
			boolean addAttributeIfAbsent) {

		try {
			final Document document = createDocument(file);
			storeXmlValue(document, tag, attributeName, attributeValue, addAttributeIfAbsent);
			transformDocument(document, file);
		} catch (ParserConfigurationException | SAXException | IOException | TransformerException
				| XPathException e) {
		}
	}

	/**
	 * Every matching element below the root is updated. One lacking the attribute is skipped
	 * unless addAttributeIfAbsent is true, which is the only difference between ADD_VALUE and
	 * STORE.
	 */
	public static void storeXmlValue(Document document, String tag, String attributeName, String attributeValue,
			boolean addAttributeIfAbsent) {
		NodeList nodeList = document.getDocumentElement().getElementsByTagName(tag);

		for (int i = 0; i < nodeList.getLength(); ++i) {
			Node nd = nodeList.item(i);
			Node ndAtribute = nd.getAttributes().getNamedItem(attributeName);
			if (ndAtribute != null) {
				ndAtribute.setNodeValue(attributeValue);
			} else if (addAttributeIfAbsent) {
				((Element) nd).setAttribute(attributeName, attributeValue);
			}
		}
	}

	// Tag must not contain the '/' character
	public static void storeXmlTag(String file, String tag, String textContent) {
		try {
			final Document document = createDocument(file);
			storeXmlTag(document, tag, textContent);
			transformDocument(document, file);

		} catch (ParserConfigurationException | SAXException | IOException | TransformerException
				| XPathException e) {
		}
	}

	/**
	 * An illegal element name makes createElement throw a DOMException, which is unchecked and so
	 * is not caught by the file-level wrapper.
	 */
	public static void storeXmlTag(Document document, String tag, String textContent) {
		Element rootElement = document.getDocumentElement();
		Element element = document.createElement(tag);
		element.setTextContent(textContent);
		rootElement.appendChild(element);
	}

	public static void storeXmlTag(String file, String parentTag, Map<String, String> perentTagAttributes, String tag,
			Map<String, String> tagAttributes, String textContent) {
		try {
			final Document document = createDocument(file);
			storeXmlTag(document, parentTag, perentTagAttributes, tag, tagAttributes, textContent);
			transformDocument(document, file);

		} catch (ParserConfigurationException | SAXException | IOException | TransformerException
				| XPathException e) {
		}
	}

	/**
	 * The parent search covers the whole document and stops at the first element matching every
	 * given attribute. Here all starts true, so an empty map picks the first element with that
	 * name. With no match nothing is added, yet the caller still rewrites the file.
	 */
	public static void storeXmlTag(Document document, String parentTag, Map<String, String> perentTagAttributes,
			String tag, Map<String, String> tagAttributes, String textContent) {
		Element parentElement = null;
		NodeList nodeList = document.getElementsByTagName(parentTag);
		for (int i = 0; i < nodeList.getLength(); ++i) {
			Element nd = (Element) nodeList.item(i);
			boolean all = true;
			for (Map.Entry<String, String> entry : perentTagAttributes.entrySet()) {
				if (nd.hasAttribute(entry.getKey()) && nd.getAttribute(entry.getKey()).equals(entry.getValue())) {
					all = true;
				} else {
					all = false;
					break;
				}
			}
			if (all) {
				parentElement = nd;
				break;
			}
		}
		if (parentElement == null) {
			return;
		}

		Element element = document.createElement(tag);
		for (Map.Entry<String, String> entry : tagAttributes.entrySet()) {
			element.setAttribute(entry.getKey(), entry.getValue());
		}
		// An empty string leaves the new element empty; a null textContent would throw here.
		if (!textContent.isEmpty()) {
			element.setTextContent(textContent);
		}
		parentElement.appendChild(element);
	}

	public static void storeXmlChildTag(String file, String tag, String attributeValue, String childTag,
			String textContent) {
		try {
			final Document document = createDocument(file);
			storeXmlChildTag(document, tag, attributeValue, childTag, textContent);
			transformDocument(document, file);

		} catch (ParserConfigurationException | SAXException | IOException | TransformerException
				| XPathException e) {
		}
	}

	/**
	 * The parent is the first element with the given name that has any attribute, whatever its
	 * name, whose value equals attributeValue; with "5", both <P id="5"> and <P key="5"> qualify.
	 * From main the raw -parentattribute string is compared whole, "|" included.
	 */
	public static void storeXmlChildTag(Document document, String tag, String attributeValue, String childTag,
			String textContent) {
		Element parentElement = null;
		NodeList nodeList = document.getElementsByTagName(tag);

		for (int i = 0; i < nodeList.getLength(); ++i) {
			NamedNodeMap atributesList = nodeList.item(i).getAttributes();
			for (int y = 0; y < atributesList.getLength(); ++y) {
				if (((Attr) atributesList.item(y)).getValue().equals(attributeValue)) {
					parentElement = (Element) nodeList.item(i);
					break;
				}
			}
			if (parentElement != null) {
				break;
			}
		}
		if (parentElement == null) {
			return;
		}

		// Descendants at any depth count, and only the first match is changed. Its first child
		// node, or the element itself when it is empty, receives the text. If no such child
		// exists, nothing is written.
		NodeList childElements = parentElement.getElementsByTagName(childTag);
		if (childElements.getLength() > 0) {
			// If that first child is itself an element, setTextContent replaces all of that
			// element's content with a single text node.
			Node child = childElements.item(0);
			(child.getFirstChild() != null ? child.getFirstChild() : child).setTextContent(textContent);
		}
	}

	/*
	 * Add a simple child tag to every **Already Existing** tag with the given
	 * name, or update its text if the child is already there.
	 */
	public static void addXmlChildTag(String file, String parentTag, String childTag, String childText) {
		// Unlike the other wrappers, this one prints the stack trace of a failure, but it still
		// returns normally.
		try {
			final Document document = createDocument(file);
			addXmlChildTag(document, parentTag, childTag, childText);
			transformDocument(document, file);

		} catch (ParserConfigurationException | SAXException | IOException | TransformerException
				| XPathException e) {
			e.printStackTrace();
		}
	}

	public static void addXmlChildTag(Document document, String tag, String childTag, String textContent) {
		// Every element with this name anywhere in the document, root included, gets the child.
		NodeList nodeList = document.getElementsByTagName(tag);
		for (int i = 0; i < nodeList.getLength(); ++i) {
			Node tagNode = nodeList.item(i);
			NodeList childNodes = tagNode.getChildNodes();
			Node childTagNode = null;
			// Only direct children are checked, by node name. When a match is found, its first
			// child node gets the text instead of the element itself, unless the element is empty.
			for (int y = 0; y < childNodes.getLength(); ++y) {
				// Each direct child visited before the match is printed to standard output, and
				// text nodes appear as "#text".
				System.out.println(childNodes.item(y).getNodeName());
				if (childNodes.item(y).getNodeName().equals(childTag)) {
					Node child = childNodes.item(y);
					childTagNode = child.getFirstChild() != null ? child.getFirstChild() : child;
					break;
				}
			}
			if (childTagNode == null) {
				// With no matching child, a new element is appended last and then gets the text:
				// <P><A/></P> with child B and text t becomes <P><A/><B>t</B></P>.
				childTagNode = document.createElement(childTag);
				tagNode.appendChild(childTagNode);

			}
			childTagNode.setTextContent(textContent);
		}

	}

	/**
	 * Failures are dropped silently; from main the raw -attribute string is used as the attribute
	 * name.
	 */
	public static void createOrStoreXmlValue(String file, String tag, String attributeName, String attributeValue) {

		try {
			final Document document = createDocument(file);
			createOrStoreXmlValue(document, tag, attributeName, attributeValue);
			transformDocument(document, file);
		} catch (ParserConfigurationException | SAXException | IOException | TransformerException
				| XPathException e) {
		}
	}

	/**
	 * Every matching element below the root gets the attribute, whether it is added or
	 * overwritten. Without one, a new element with the attribute is added under the root.
	 */
	public static void createOrStoreXmlValue(Document document, String tag, String attributeName,
			String attributeValue) {
		NodeList nodeList = document.getDocumentElement().getElementsByTagName(tag);

		// Only descendants of the root are searched, so a root that itself has the tag name still
		// gets a new child of that name appended.
		if (nodeList == null || nodeList.getLength() == 0) {
			Element element = document.createElement(tag);
			element.setAttribute(attributeName, attributeValue);
			document.getDocumentElement().appendChild(element);
		} else {
			for (int i = 0; i < nodeList.getLength(); ++i) {
				Node nd = nodeList.item(i);
				((Element) nd).setAttribute(attributeName, attributeValue);
			}
		}
	}

}
