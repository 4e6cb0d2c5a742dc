/*
 * Builds handler chains from an XML configuration that is read from the classpath when the
 * provider is constructed. The root handlers element holds named handler definitions, kept in
 * globalHandlers, and profile elements. Each profile lists handlers either by reference to a name
 * or by class, and the list is kept in profiles under the profile name. Elements are processed in
 * document order, so a named handler must appear before any profile that refers to it.
 * getHandlerDefinitions then returns the list for a DeployProfile looked up by its enum name.
 */
package com.sap.businessone.model.renew.handler;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.exception.ModelException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlHandlerProvider implements HandlerProvider {

	/**
	 * The leading slash makes Class.getResourceAsStream resolve this path from the classpath root
	 * rather than relative to this class's package.
	 */
	public final static String defaultConfiguration = "/com/sap/businessone/model/renew/handler/handler.xml";
	private static String ROOT_ELE = "handlers";

	private static String PROCESSOR_ELE = "handler";

	private static String PROFILE_ELE = "profile";

	private static String PROFILE_NAME_ATTR = "name";

	private static String PROCESSOR_CLASS_ATTR = "class";

	private static String PROCESSOR_NAME_ATTR = "name";

	private static final Log logger = LogFactory
			.getLogger(XmlHandlerProvider.class);

	/* Cache of processor globalHandlers, mapped by name */
	private Map<String, HandlerDefinition> globalHandlers = new HashMap<String, HandlerDefinition>();

	/* Cache of profiles, mapped by profile name */
	private Map<String, List<HandlerDefinition>> profiles = new HashMap<String, List<HandlerDefinition>>();

	public XmlHandlerProvider() {
		// Parsing in the constructor means a malformed file makes construction fail with a
		// ModelException.
		parse(loadConfiguration());
	}

	protected InputStream loadConfiguration() {
		logger.info("Loading default processor configuration file from "
				+ defaultConfiguration);
		return this.getClass().getResourceAsStream(defaultConfiguration);
	}

	protected void parse(InputStream in) {
		try {
			Document doc = null;

			try {
				// external entities are not resolved
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// These settings stop the parser from resolving external general or parameter
				// entities and from loading an external DTD.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setExpandEntityReferences(false);
				doc = factory.newDocumentBuilder().parse(in);
			} catch (SAXException e) {
				// Parse, read and parser-setup failures are all wrapped in the same
				// ModelException.
				throw new ModelException(
						"Cannot assemble replication processor", e);
			} catch (IOException e) {
				throw new ModelException(
						"Cannot assemble replication processor", e);
			} catch (ParserConfigurationException e) {
				throw new ModelException(
						"Cannot assemble replication processor", e);
			}
			Element root = doc.getDocumentElement();

			if (!root.getNodeName().equals(ROOT_ELE)) {
				throw new ModelException(
						"Invalid xml format, root element must be %s", ROOT_ELE);
			}

			NodeList nodes = root.getChildNodes();

			// Text nodes, comments and elements with other names are skipped.
			for (int i = 0; i < nodes.getLength(); i++) {
				if ((nodes.item(i) instanceof Element)
						&& nodes.item(i).getNodeName().equals(PROCESSOR_ELE)) {
					loadGlobalHandlerDefinition(nodes.item(i));
					continue;
				}

				if ((nodes.item(i) instanceof Element)
						&& nodes.item(i).getNodeName().equals(PROFILE_ELE)) {
					loadProfileHandlerDefinition(nodes.item(i));
					continue;
				}
			}
		} finally {
			// The stream is closed on every path; an IOException from close is ignored so it
			// cannot replace an earlier exception.
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	protected void loadGlobalHandlerDefinition(Node node) {
		Node classNode = node.getAttributes()
				.getNamedItem(PROCESSOR_CLASS_ATTR);
		if (classNode == null) {
			throw new ModelException("Must specify %s attribute for processor",
					PROCESSOR_CLASS_ATTR);
		}
		Node nameNode = node.getAttributes().getNamedItem(PROCESSOR_NAME_ATTR);

		HandlerDefinition pd = null;
		// Without a name attribute, the definition is built from the class name alone.
		if (nameNode == null) {
			pd = new HandlerDefinition(classNode.getNodeValue());
		} else {
			pd = new HandlerDefinition(nameNode.getNodeValue(),
					classNode.getNodeValue());
		}
		globalHandlers.put(pd.getName(), pd);
	}

	protected void loadProfileHandlerDefinition(Node node) {
		NodeList childNodes = node.getChildNodes();
		Node nameAttr = node.getAttributes().getNamedItem(PROFILE_NAME_ATTR);

		if (nameAttr == null || nameAttr.getNodeValue().equals("")) {
			throw new ModelException("Must specify name attribute for profile element");
		}
		
		List<HandlerDefinition> processors = new ArrayList<HandlerDefinition>();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node pNode = childNodes.item(i);
			if ((pNode instanceof Element)
					&& pNode.getNodeName().equals(PROCESSOR_ELE)) {
				Node nameAttrNode = pNode.getAttributes().getNamedItem(
						PROCESSOR_NAME_ATTR);
				// An entry can give an inline class instead of a reference; when both attributes
				// are present, the name reference wins and the class is ignored.
				if (nameAttrNode == null) {
					Node classAttrNode = pNode.getAttributes().getNamedItem(
							PROCESSOR_CLASS_ATTR);
					if (classAttrNode == null) {
						String msg = "Must specify %s attribute or %s attribute for profile processor";
						throw new ModelException(msg, PROCESSOR_NAME_ATTR,
								PROCESSOR_CLASS_ATTR);
					}
					processors.add(new HandlerDefinition(classAttrNode
							.getNodeValue()));
				} else {
					// Looks only at globalHandlers as filled so far, which is why named handlers
					// must come before the profile that refers to them.
					HandlerDefinition pd = globalHandlers.get(nameAttrNode
							.getNodeValue());
					if (pd == null) {
						throw new ModelException(
								"Cannot find named processor definition \"%s\"",
								nameAttrNode.getNodeValue());
					}

					processors.add(pd);
				}
			}
		}
		profiles.put(nameAttr.getNodeValue(), processors);
	}

	@Override
	public List<HandlerDefinition> getHandlerDefinitions(DeployProfile profile) {
		// Returns null for a profile that the file does not define.
		return profiles.get(profile.name());
	}
}
