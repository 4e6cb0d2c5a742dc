/*
 * Stand-in for the SAML 2 library com.sap.security.saml2 (which cannot be had): internal helper of
 * this stand-in, not a type of the library. It builds and reads SAML 2 protocol XML with javax.xml,
 * encodes it for the HTTP-POST and HTTP-Redirect bindings, and signs and verifies messages with
 * XML signatures (javax.xml.crypto). Plain, not a full SAML implementation.
 */
package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.commons.slo.SLOInfo;
import com.sap.security.saml2.lib.common.exceptions.SAML2ValidationFailedException;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class SAML2Messages {

	public static final String NS_PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
	public static final String NS_ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
	public static final String NS_METADATA = "urn:oasis:names:tc:SAML:2.0:metadata";
	public static final String NS_DSIG = XMLSignature.XMLNS;
	public static final String STATUS_SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
	public static final String BINDING_HTTP_POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
	public static final String BINDING_HTTP_REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";

	private SAML2Messages() {
	}

	// ---- XML ----

	public static Document newDocument() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Parses namespace-aware; a DOCTYPE is refused. */
	public static Element parse(String xml) throws SAML2Exception {
		return parse(new InputSource(new StringReader(xml)));
	}

	public static Element parse(InputStream in) throws SAML2Exception {
		return parse(new InputSource(in));
	}

	private static Element parse(InputSource source) throws SAML2Exception {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			return factory.newDocumentBuilder().parse(source).getDocumentElement();
		} catch (Exception e) {
			throw new SAML2Exception("Invalid SAML2 XML", e);
		}
	}

	public static String toXml(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Element child(Element parent, String ns, String qname, String text) {
		Element element = parent.getOwnerDocument().createElementNS(ns, qname);
		if (text != null) {
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}

	public static void attribute(Element element, String name, String value) {
		if (value != null) {
			element.setAttribute(name, value);
		}
	}

	/** Elements with this local name below parent, in document order; the namespace is not checked. */
	public static List<Element> descendants(Element parent, String localName) {
		List<Element> result = new ArrayList<Element>();
		org.w3c.dom.NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	public static Element firstChild(Element parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && localName.equals(node.getLocalName())) {
				return (Element) node;
			}
		}
		return null;
	}

	public static String childText(Element parent, String localName) {
		Element child = firstChild(parent, localName);
		return child == null ? null : child.getTextContent().trim();
	}

	public static String attr(Element element, String name) {
		return element != null && element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/** Root element of a new protocol message with the common attributes and the Issuer. */
	public static Element protocolMessage(String name, String id, String destination, String issuer) {
		Document doc = newDocument();
		Element root = doc.createElementNS(NS_PROTOCOL, "samlp:" + name);
		root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:saml", NS_ASSERTION);
		doc.appendChild(root);
		root.setAttribute("ID", id);
		root.setAttribute("Version", "2.0");
		root.setAttribute("IssueInstant", instant(System.currentTimeMillis()));
		attribute(root, "Destination", destination);
		child(root, NS_ASSERTION, "saml:Issuer", issuer);
		return root;
	}

	public static void status(Element message, String statusCode, String secondaryStatusCode, String statusMessage) {
		Element status = child(message, NS_PROTOCOL, "samlp:Status", null);
		Element code = child(status, NS_PROTOCOL, "samlp:StatusCode", null);
		code.setAttribute("Value", statusCode);
		if (secondaryStatusCode != null) {
			child(code, NS_PROTOCOL, "samlp:StatusCode", null).setAttribute("Value", secondaryStatusCode);
		}
		if (statusMessage != null) {
			child(status, NS_PROTOCOL, "samlp:StatusMessage", statusMessage);
		}
	}

	public static String logoutRequest(String id, String destination, String issuer, SAML2NameID nameId,
			List<String> sessionIndexes) {
		Element root = protocolMessage("LogoutRequest", id, destination, issuer);
		Element nameIdElement = child(root, NS_ASSERTION, "saml:NameID", nameId.getName());
		attribute(nameIdElement, "Format", nameId.getFormat());
		attribute(nameIdElement, "SPProvidedID", nameId.getSPProvidedID());
		if (sessionIndexes != null) {
			for (String sessionIndex : sessionIndexes) {
				child(root, NS_PROTOCOL, "samlp:SessionIndex", sessionIndex);
			}
		}
		return toXml(root);
	}

	public static String logoutResponse(String destination, String issuer, String inResponseTo, String statusCode,
			String secondaryStatusCode, String statusMessage) {
		Element root = protocolMessage("LogoutResponse", SAML2Utils.generateUUID(), destination, issuer);
		attribute(root, "InResponseTo", inResponseTo);
		status(root, statusCode, secondaryStatusCode, statusMessage);
		return toXml(root);
	}

	/**
	 * Reads a LogoutRequest or LogoutResponse. The subclasses of the service provider side are
	 * returned when forServiceProvider is set.
	 */
	public static SLOInfo readLogoutMessage(String xml, String relayState, boolean forServiceProvider) throws SAML2Exception {
		Element root = parse(xml);
		String id = attr(root, "ID");
		String issuer = childText(root, "Issuer");
		SLOInfo info;
		if ("LogoutRequest".equals(root.getLocalName())) {
			Element nameIdElement = firstChild(root, "NameID");
			SAML2NameID nameId = null;
			if (nameIdElement != null) {
				nameId = new SAML2NameID(nameIdElement.getTextContent().trim());
				nameId.setFormat(attr(nameIdElement, "Format"));
				nameId.setSPProvidedID(attr(nameIdElement, "SPProvidedID"));
			}
			List<String> sessionIndexes = new ArrayList<String>();
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element && "SessionIndex".equals(node.getLocalName())) {
					sessionIndexes.add(node.getTextContent().trim());
				}
			}
			SAML2LogoutRequest logoutRequest = new SAML2LogoutRequest(xml);
			info = forServiceProvider
					? new com.sap.security.saml2.sp.sso.SLORequestInfo(id, issuer, nameId, sessionIndexes, logoutRequest)
					: new com.sap.security.saml2.commons.slo.SLORequestInfo(id, issuer, nameId, sessionIndexes, logoutRequest);
		} else if ("LogoutResponse".equals(root.getLocalName())) {
			Element status = firstChild(root, "Status");
			Element code = status == null ? null : firstChild(status, "StatusCode");
			Element secondary = code == null ? null : firstChild(code, "StatusCode");
			String statusMessage = status == null ? null : childText(status, "StatusMessage");
			info = forServiceProvider
					? new com.sap.security.saml2.sp.sso.SLOResponseInfo(id, issuer, attr(root, "InResponseTo"),
							attr(code, "Value"), attr(secondary, "Value"), statusMessage)
					: new com.sap.security.saml2.commons.slo.SLOResponseInfo(id, issuer, attr(root, "InResponseTo"),
							attr(code, "Value"), attr(secondary, "Value"), statusMessage);
		} else {
			throw new SAML2Exception("Not a logout message: " + root.getLocalName());
		}
		if (issuer == null) {
			throw new SAML2ValidationFailedException("Logout message without issuer");
		}
		info.setRelayState(relayState);
		return info;
	}

	/** The decoded message of an HTTP-POST body (SAMLRequest or SAMLResponse) or of a redirect URL. */
	public static String[] logoutMessage(Map<String, String> parameters, boolean deflated) throws SAML2Exception {
		String encoded = parameters.get("SAMLRequest");
		if (encoded == null || encoded.isEmpty()) {
			encoded = parameters.get("SAMLResponse");
		}
		if (encoded == null || encoded.isEmpty()) {
			throw new SAML2Exception("No SAMLRequest or SAMLResponse in the message");
		}
		SAML2Utils.checkRequestParameterLength(encoded);
		String xml = deflated ? decodeAndInflate(encoded) : SAML2Utils.decodeBase64AsString(encoded);
		return new String[] { xml, parameters.get("RelayState") };
	}

	// ---- time ----

	public static String instant(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	public static long parseInstant(String instant) throws SAML2Exception {
		try {
			String text = instant.replaceAll("\\.\\d+Z$", "Z");
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.parse(text).getTime();
		} catch (Exception e) {
			throw new SAML2Exception("Invalid time: " + instant, e);
		}
	}

	// ---- encodings ----

	public static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String deflateAndEncode(String xml) {
		Deflater deflater = new Deflater(Deflater.DEFLATED, true);
		deflater.setInput(xml.getBytes(StandardCharsets.UTF_8));
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished()) {
			out.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	public static String decodeAndInflate(String encoded) throws SAML2Exception {
		byte[] data;
		try {
			data = Base64.getMimeDecoder().decode(encoded);
		} catch (IllegalArgumentException e) {
			throw new SAML2Exception("Invalid Base64 data", e);
		}
		Inflater inflater = new Inflater(true);
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				out.write(buffer, 0, count);
			}
		} catch (DataFormatException e) {
			throw new SAML2Exception("Invalid deflated data", e);
		} finally {
			inflater.end();
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Parameters of the query part of a URL (or of a bare query string), URL-decoded. */
	public static Map<String, String> queryParameters(String urlOrQuery) {
		String query = urlOrQuery;
		int question = query.indexOf('?');
		if (question >= 0) {
			query = query.substring(question + 1);
		}
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			try {
				name = URLDecoder.decode(name, "UTF-8");
				if (!parameters.containsKey(name)) {
					parameters.put(name, URLDecoder.decode(value, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return parameters;
	}

	/** A redirect (HTTP-Redirect binding) carrying the deflated message. */
	public static String redirectUrl(String destination, String parameterName, String xml, String relayState) {
		StringBuilder url = new StringBuilder(destination);
		url.append(destination.indexOf('?') >= 0 ? '&' : '?');
		url.append(parameterName).append('=').append(urlEncode(deflateAndEncode(xml)));
		if (relayState != null) {
			url.append("&RelayState=").append(urlEncode(relayState));
		}
		return url.toString();
	}

	/** An HTML page whose form posts the message to the destination (HTTP-POST binding). */
	public static String postForm(String destination, String parameterName, String xml, String relayState) {
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"/><title>SAML 2.0</title></head>");
		html.append("<body onload=\"document.forms[0].submit()\">");
		html.append("<form method=\"post\" action=\"").append(escape(destination)).append("\">");
		html.append("<input type=\"hidden\" name=\"").append(parameterName).append("\" value=\"").append(base64(xml)).append("\"/>");
		if (relayState != null) {
			html.append("<input type=\"hidden\" name=\"RelayState\" value=\"").append(escape(relayState)).append("\"/>");
		}
		html.append("<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>");
		return html.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---- XML signature ----

	/**
	 * Signs the root element (enveloped, RSA-SHA256); the signature is put right after the Issuer,
	 * as the SAML schema orders it.
	 */
	public static void sign(Element root, PrivateKey key, X509Certificate certificate) throws SAML2Exception {
		try {
			// declare the namespaces as attributes, as the parsed message will have them
			root.getOwnerDocument().normalizeDocument();
			root.setIdAttribute("ID", true);
			XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
			List<Transform> transforms = new ArrayList<Transform>();
			transforms.add(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
			transforms.add(factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
			Reference reference = factory.newReference("#" + root.getAttribute("ID"),
					factory.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
			SignedInfo signedInfo = factory.newSignedInfo(
					factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
					factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
					Collections.singletonList(reference));
			KeyInfo keyInfo = null;
			if (certificate != null) {
				KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
				keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
						keyInfoFactory.newX509Data(Collections.singletonList(certificate))));
			}
			Element issuer = firstChild(root, "Issuer");
			Node next = issuer != null ? issuer.getNextSibling() : root.getFirstChild();
			DOMSignContext context = next != null ? new DOMSignContext(key, root, next) : new DOMSignContext(key, root);
			context.setDefaultNamespacePrefix("ds");
			factory.newXMLSignature(signedInfo, keyInfo).sign(context);
		} catch (Exception e) {
			throw new SAML2Exception("Could not sign the message", e);
		}
	}

	/**
	 * Checks that the root element carries a valid signature over itself, made with the key of the
	 * certificate.
	 */
	public static void verify(Element root, X509Certificate certificate) throws SAML2ValidationFailedException {
		Element signature = firstChild(root, "Signature");
		if (signature == null || !NS_DSIG.equals(signature.getNamespaceURI())) {
			throw new SAML2ValidationFailedException("The message is not signed");
		}
		try {
			root.setIdAttribute("ID", true);
			DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature);
			XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
			List<?> references = xmlSignature.getSignedInfo().getReferences();
			if (references.size() != 1 || !("#" + root.getAttribute("ID")).equals(((Reference) references.get(0)).getURI())) {
				throw new SAML2ValidationFailedException("The signature does not cover the message");
			}
			if (!xmlSignature.validate(context)) {
				throw new SAML2ValidationFailedException("Invalid signature");
			}
		} catch (SAML2ValidationFailedException e) {
			throw e;
		} catch (Exception e) {
			throw new SAML2ValidationFailedException("Could not verify the signature: " + e.getMessage());
		}
	}
}
