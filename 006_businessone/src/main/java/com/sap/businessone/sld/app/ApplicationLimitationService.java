/*
 * Loads per-application access limits from an XML resource once, when the Spring service is
 * constructed, and serves them by token. Each app element becomes an ApplicationLimitation, with
 * its attributes copied onto the builder by name. Each child element becomes a ResourcePermission
 * for a named resource, carrying four operation flags. Results live in a map keyed by token, and a
 * parse failure aborts construction with an ODataConfigException.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Service
public class ApplicationLimitationService {

	private static Logger logger = LoggerFactory.getLogger(ApplicationLimitationService.class);
	
	/**
	 * Filled only during construction; a later app with the same token replaces an earlier one.
	 */
	private Map<String, ApplicationLimitation> limitations = new HashMap<String, ApplicationLimitation>();

	public ApplicationLimitationService() {
		parse();
	}

	private void parse() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try {
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The resource path is read from the odata4j.white.file setting and resolved on the
			// class path.
			InputStream is = getClass().getClassLoader().getResourceAsStream(
					Settings.get("odata4j.white.file"));
			Document document = db.parse(is);
			NodeList appList = document.getElementsByTagName("app");

			handleApp(appList);

		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new ODataConfigException("Parse OData Configuration XML Files Error.", e);
		}

	}

	private void handleApp(NodeList appList) {
		for (int i = 0; i < appList.getLength(); i++) {
			Node node = appList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				ApplicationLimitation.Builder builder = ApplicationLimitation.newBuilder();
				NamedNodeMap nnm = node.getAttributes();

				// Attributes are matched to builder properties by name through BeanUtils. One that
				// fails to copy is logged at info level and skipped, and the rest are still
				// copied.
				for (int j = 0; j < nnm.getLength(); j++) {
					Node attr = nnm.item(j);
					String name = attr.getNodeName();
					try {
						BeanUtils.copyProperty(builder, name,
								attr.getNodeValue());
					} catch (Exception e) {
						logger.info("::ApplicationLimitationService::handleApp::NodeName:{}::", name, e);
					}
				}

				handleList(node.getChildNodes(), builder);

				ApplicationLimitation limit = builder.build();
				limitations.put(limit.getToken(), limit);

			}
		}

	}

	private void handleList(NodeList appList, ApplicationLimitation.Builder builder) {

		for (int i = 0; i < appList.getLength(); i++) {
			Node node = appList.item(i);
			// Text and comment children between permission elements are skipped, and every element
			// child needs a name attribute.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				NamedNodeMap nnm = node.getAttributes();
				String resoruceName = nnm.getNamedItem("name").getNodeValue();

				ResourcePermission.Builder rpBuilder = ResourcePermission.newBuilder();

				rpBuilder.setName(resoruceName);
				rpBuilder.setDeletable(getOperationAttr(nnm, "deletable"));
				rpBuilder.setInsertable(getOperationAttr(nnm, "insertable"));
				rpBuilder.setUpdatable(getOperationAttr(nnm, "updatable"));
				rpBuilder.setQueryable(getOperationAttr(nnm, "queryable"));

				builder.addResourcePermission(rpBuilder.build());
			}
		}

	}

	/**
	 * A missing flag defaults to true, so an element with only a name allows all four operations.
	 * Otherwise Boolean.parseBoolean yields true only for "true" in any letter case, so "yes"
	 * gives false.
	 */
	private boolean getOperationAttr(NamedNodeMap nnm, String operation) {
		Node node = nnm.getNamedItem(operation);
		if (node == null) {
			return true;
		}
		return Boolean.parseBoolean(node.getNodeValue());
	}

	/**
	 * Returns null for a token with no app entry.
	 */
	public ApplicationLimitation getApplicationLimitation(String token) {
		return limitations.get(token);
	}

}
