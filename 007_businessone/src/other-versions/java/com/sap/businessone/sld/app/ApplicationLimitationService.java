/*
 * Loads per-application resource limits from an XML resource once, when the Spring service is
 * constructed, then serves them by token. parse reads the classpath resource named by the
 * odata4j.white.file setting and collects every app element. handleApp turns each app into an
 * ApplicationLimitation by copying its attributes onto the builder. handleList then adds one
 * ResourcePermission per child element. After construction, lookups only read the map.
 */
package com.sap.businessone.sld.app;

import com.sap.businessone.odata4j.config.ODataConfigException;
import com.sap.odataframework.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.beanutils.BeanUtils;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Service
public class ApplicationLimitationService {

	/**
	 * Keyed by each app's token attribute. It is filled only during construction and read by
	 * getApplicationLimitation. An app without a token is stored under the null key, and a later
	 * app with the same token replaces an earlier one.
	 */
	private Map<String, ApplicationLimitation> limitations = new HashMap<String, ApplicationLimitation>();

	public ApplicationLimitationService() {
		// Parsing in the constructor means a parse or read error surfaces as ODataConfigException
		// while the service is being created.
		parse();
	}

	private void parse() {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try {
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);

			DocumentBuilder db = dbf.newDocumentBuilder();

			// getResourceAsStream returns null when the named resource is absent.
			// DocumentBuilder.parse rejects a null stream with IllegalArgumentException, which
			// none of the catch blocks handle.
			InputStream is = getClass().getClassLoader().getResourceAsStream(
					Settings.get("odata4j.white.file"));

			Document document = db.parse(is);

			// getElementsByTagName returns app elements at any depth, in document order.
			NodeList appList = document.getElementsByTagName("app");
			handleApp(appList);

		} catch (ParserConfigurationException e) {
			throw new ODataConfigException(
					"Parse OData Configuration XML Files Error.", e);
		} catch (SAXException e) {
			throw new ODataConfigException(
					"Parse OData Configuration XML Files Error.", e);
		} catch (IOException e) {
			throw new ODataConfigException(
					"Parse OData Configuration XML Files Error.", e);
		}

	}

	private void handleApp(NodeList appList) {
		for (int i = 0; i < appList.getLength(); i++) {
			Node node = appList.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {

				ApplicationLimitation.Builder builder = ApplicationLimitation
						.newBuilder();

				// copy the app element's attributes onto the builder's setters
				NamedNodeMap nnm = node.getAttributes();
				for (int j = 0; j < nnm.getLength(); j++) {
					Node attr = nnm.item(j);
					String name = attr.getNodeName();
					try {
						// copyProperty maps each attribute onto the builder setter of the same
						// name and converts the text where needed. For example, name="x" calls
						// setName("x") and limited="false" calls setLimited(false). An attribute
						// with no matching setter, or one whose value fails to convert, is dropped
						// without error.
						BeanUtils.copyProperty(builder, name,
								attr.getNodeValue());
					} catch (Exception e) {
						// ignore
					}
				}
				// Only the element children of this app become resource permissions; other node
				// types are skipped in handleList.
				handleList(node.getChildNodes(), builder);

				ApplicationLimitation limit = builder.build();
				limitations.put(limit.getToken(), limit);

			}
		}
	}

	private void handleList(NodeList appList, ApplicationLimitation.Builder builder) {

		for (int i = 0; i < appList.getLength(); i++) {
			Node node = appList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				NamedNodeMap nnm = node.getAttributes();
				// Each child element must carry a name attribute. Without one, getNamedItem
				// returns null and this throws NullPointerException, aborting construction.
				String resoruceName = nnm.getNamedItem("name").getNodeValue();
				ResourcePermission.Builder rpBuilder = ResourcePermission.newBuilder();
				rpBuilder.setName(resoruceName);
				// Each flag is read independently, so a child such as deletable="false" denies
				// only deletion and leaves the other three allowed.
				rpBuilder.setDeletable(getOperationAttr(nnm, "deletable"));
				rpBuilder.setInsertable(getOperationAttr(nnm, "insertable"));
				rpBuilder.setUpdatable(getOperationAttr(nnm, "updatable"));
				rpBuilder.setQueryable(getOperationAttr(nnm, "queryable"));
				builder.addResourcePermission(rpBuilder.build());
			}
		}

	}

	// a missing operation attribute means the operation is allowed
	private boolean getOperationAttr(NamedNodeMap nnm, String operation) {
		Node node = nnm.getNamedItem(operation);
		if (node == null) {
			return true;
		}
		// parseBoolean is true only for "true", ignoring case. A value that is present but
		// different, such as "yes" or "1", therefore denies the operation.
		return Boolean.parseBoolean(node.getNodeValue());

	}

	public ApplicationLimitation getApplicationLimitation(String token) {
		// Returns null for a token that no app element declared.
		return limitations.get(token);
	}

}
