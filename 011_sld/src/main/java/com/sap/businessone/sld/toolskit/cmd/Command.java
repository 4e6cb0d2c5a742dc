/*
 * Base for the tool kit's commands. Each command first checks its required parameters with
 * hasValues, returning InvalidParameters when one is missing or empty, then does its work and
 * reports through a CommandReturn. Commands that edit server.xml call readXML, locate elements
 * such as the sld Resource with getSLDResource, change attributes on the DOM, and only at the end
 * call writeXML, which replaces the file.
 */
package com.sap.businessone.sld.toolskit.cmd;

import java.io.File;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A command of the tool kit, run by its simple name (or its full class name). Parameter names are
 * given in lower case. The commands that change Tomcat's server.xml share the reading and writing
 * here.
 */
public abstract class Command {

    /**
     * @return the result; a command whose parameters are missing returns InvalidParameters
     */
    public abstract CommandReturn execute(Map<String, String> params) throws Exception;

    /**
     * @return the names of the parameters, as the help shows them
     */
    public abstract Set<String> getParameters();

    /**
     * @return true when every name has a non-empty value
     */
    protected static boolean hasValues(Map<String, String> params, String... names) {
	// A value of "" counts as missing, so "-file=" is refused like an absent -file; called with no
	// names, the method returns true.
	for (String name : names) {
	    String value = params.get(name);
	    if (value == null || value.isEmpty()) {
		return false;
	    }
	}
	return true;
    }

    protected static Document readXML(String file) throws Exception {
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	// Stops the parser from fetching an external DTD that the file may declare, so parsing does
	// not depend on reaching it; a parser that does not know this feature makes setFeature throw.
	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	return factory.newDocumentBuilder().parse(new File(file));
    }

    protected static void writeXML(Document doc, String file) throws Exception {
	Transformer transformer = TransformerFactory.newInstance().newTransformer();
	transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	// Rewrites the named file in full from the DOM, encoded as UTF-8.
	transformer.transform(new DOMSource(doc), new StreamResult(new File(file)));
    }

    /**
     * @return the Resource element named "sld" (the server's data source)
     */
    protected static Element getSLDResource(Document doc) {
	// Documents are searched in order and the first Resource whose name is exactly "sld" wins;
	// "SLD" does not match, and having none ends the command with the exception below.
	NodeList resources = doc.getElementsByTagName("Resource");
	for (int i = 0; i < resources.getLength(); i++) {
	    Element resource = (Element) resources.item(i);
	    if ("sld".equals(resource.getAttribute("name"))) {
		return resource;
	    }
	}
	throw new IllegalArgumentException("No Resource named sld");
    }
}
