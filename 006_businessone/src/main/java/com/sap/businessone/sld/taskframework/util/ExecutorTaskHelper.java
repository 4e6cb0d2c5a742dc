/*
 * Turns the base64-encoded XML result stored on a pre-upgrade company task into a JSON-style array
 * of check entries. getPreUpgradeMessages checks the task and reads its ResultXMLBase64 property.
 * getMessage decodes and parses the XML, and handleCheckNode turns each checkID element into one
 * entry in a buffer for its severity. The entries are joined with errors first, then warnings,
 * then the rest; any parse failure is logged and gives an empty string.
 */
package com.sap.businessone.sld.taskframework.util;

import com.google.gson.Gson;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;
import com.sap.businessone.sld.utils.LogUtils;

import java.io.ByteArrayInputStream;

import javax.persistence.EntityManager;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExecutorTaskHelper {
	private static final Logger logger = LoggerFactory
			.getLogger(ExecutorTaskHelper.class);

	/**
	 * Result codes as they appear in the text of a result element: "3" counts as an error and "2"
	 * as a warning, alongside the words Failed and Warning.
	 */
	private static final String warning = "2";
	private static final String error = "3";
	private static final String successStr = "Success";
	private static final String warningStr = "Warning";
	private static final String errorStr = "Error";

	/**
	 * Base prefix for the note link; each entry appends its own sapNote value to it, so an entry
	 * without a note gets the prefix followed by the text null.
	 */
	private static final String sapNoteURL = "https://service.sap.com/sap/support/notes/";

	/**
	 * Throws for a null ID, an unknown task (8010) or a task of another type (8011), but returns
	 * an empty string when the task has no result property.
	 */
	public static String getPreUpgradeMessages(Integer taskID) {
		if (taskID == null)
			throw new ODataServiceException(ErrorConstant.ParameterNotFound);
		EntityManager em = JPASession.currentEntityManager();
		Task task = em.find(Task.class, taskID);
		if (task == null)
			throw new ODataServiceException(8010, taskID);
		if (!"PreupgradeCompany".equals(task.getTaskType()))
			throw new ODataServiceException(8011, taskID);
		TaskProperty tp = TaskUtil.findTaskProperty(task, "ResultXMLBase64");
		if(tp == null){
			return "";
		}
		return getMessage(tp.getValue());

	}

	/**
	 * Used only to quote and escape the description text, so embedded quotes or line breaks keep
	 * each entry well formed.
	 */
	private static final Gson gson = new Gson();

	private static String getMessage(String result) {
		try {
			byte[] resBytes = Base64.decodeBase64(result);
			// rewrite an encoding="UTF-16" declaration to UTF-8
			for (int i = 0; i < resBytes.length; i++) {
				// Overwriting three bytes in place keeps the array length, so UTF-16 followed by a
				// quote becomes UTF-8, a quote and a space; the break means only the first match
				// is changed.
				if (resBytes[i] == 'U' && resBytes[i + 1] == 'T'
						&& resBytes[i + 2] == 'F' && resBytes[i + 3] == '-'
						&& resBytes[i + 4] == '1' && resBytes[i + 5] == '6'
						&& resBytes[i + 6] == '"') {
					resBytes[i + 4] = '8';
					resBytes[i + 5] = '"';
					resBytes[i + 6] = ' ';
					break;
				}
			}
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setXIncludeAware(false);
			DocumentBuilder parser = dbf.newDocumentBuilder();
			Document document = parser.parse(new ByteArrayInputStream(resBytes));

			// Buffers indexed by severity: 0 for success, 1 for warning and 2 for error, matching
			// the result value that handleCheckNode computes.
			StringBuilder[] sbs = new StringBuilder[] { new StringBuilder(),
					new StringBuilder(), new StringBuilder() };
			NodeList contents = document.getElementsByTagName("checkID");
			int size = contents.getLength();
			for (int i = 0; i < size; i++) {
				handleCheckNode(contents.item(i), sbs);
			}
			StringBuilder sb = new StringBuilder();
			// Appending indexes 2, 1 and 0 puts errors first. Every entry ends with a comma, so
			// the last comma is overwritten by the closing bracket; with no entries the builder
			// holds only "[" (length 1), and "]" is appended to give "[]".
			sb.append("[").append(sbs[2]).append(sbs[1]).append(sbs[0]);
			int len = sb.length();
			if(len > 1)
				sb.setCharAt(len - 1, ']');
			else
				sb.append("]");
			return sb.toString();
		} catch (Exception e) {
			logger.error(LogUtils.getCurMethod()+ "parsing result failed::", e);
		}
		// Reached only after an exception was caught and logged.
		return "";
	}

	/**
	 * Reads the ID attribute and the result, description and sapNote children of one checkID
	 * element; when several children share a name, the last one wins.
	 */
	private static void handleCheckNode(Node check, StringBuilder[] sbs) {
		NodeList nodes = check.getChildNodes();
		int size = nodes.getLength();
		// Stays 0 when there is no result child or its text matches no known code, so such entries
		// land in the success buffer; type stays null only when the result child is absent.
		int result = 0;
		String id = check.getAttributes().getNamedItem("ID").getNodeValue();
		String type = null;
		String description = null;
		String sapNote = null;
		for (int i = 0; i < size; i++) {
			Node node = nodes.item(i);
			String name = node.getNodeName();
			if ("result".equalsIgnoreCase(name)) {
				String text = node.getTextContent();
				// Text "3" or "Failed" gives result 2 and type Error; "2" or "Warning" gives 1 and
				// Warning; anything else, such as "1", gives Success.
				if (error.equals(text) || "Failed".equals(text)) {
					result = 2;
					type = errorStr;
				}
				else if (warning.equals(text) || warningStr.equals(text)) {
					result = 1;
					type = warningStr;
				}
				else {
					type = successStr;
				}
			} else if ("description".equalsIgnoreCase(name)) {
				description = node.getTextContent();
			} else if ("sapNote".equalsIgnoreCase(name)) {
				sapNote = node.getTextContent();
			}
		}
		
		// Example: ID 12, result text 3, description a and note 99 append {CheckID:"12",
		// Type:"Error", Description:"a", SAPNote:"99", SAPNoteURL: the prefix followed by 99},
		// with its trailing comma, to the error buffer.
		sbs[result].append("{").append("CheckID:\"").append(id)
				.append("\", Type:\"").append(type)
				.append("\", Description:")
				.append(gson.toJson(description))
				.append(", SAPNote:\"").append(sapNote)
				.append("\", SAPNoteURL:\"").append(sapNoteURL)
				.append(sapNote).append("\"},");
	}
}
