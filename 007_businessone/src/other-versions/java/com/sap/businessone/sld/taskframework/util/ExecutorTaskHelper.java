/*
 * Turns the stored result of a PreupgradeCompany task into a JSON-like array of check messages.
 * getPreUpgradeMessages loads and validates the task, then hands its ResultXMLBase64 property to
 * getMessage. getMessage Base64-decodes the value, parses it as XML and passes each checkID
 * element to handleCheckNode. handleCheckNode files each check into one of three buffers by
 * severity, and getMessage joins them as errors, then warnings, then successes.
 */
package com.sap.businessone.sld.taskframework.util;

import com.google.gson.Gson;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.TaskProperty;

import java.io.ByteArrayInputStream;

import javax.persistence.EntityManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExecutorTaskHelper {
	/**
	 * Result codes that, besides the words Failed and Warning, mark a check as an error or a
	 * warning.
	 */
	private static final String warning = "2", error = "3";
	private static final String successStr = "Success", warningStr = "Warning", errorStr = "Error";
	/**
	 * Prefix that is joined directly with the note value to form SAPNoteURL.
	 */
	private static final String sapNoteURL = "https://service.sap.com/sap/support/notes/";
	
	/**
	 * Throws code 502 for a null id, 8010 when no task matches and 8011 for any other task type. A
	 * task without the result property yields an empty string rather than an error.
	 */
	public static String getPreUpgradeMessages(Integer taskID) {
		if (taskID == null) throw new ODataServiceException(502); 
		EntityManager em = JPASession.currentEntityManager();
		Task task = (Task) em.find(Task.class, taskID);
		
		if (task == null) throw new ODataServiceException(8010, "", taskID);
		if (!"PreupgradeCompany".equals(task.getTaskType())) throw new ODataServiceException(8011, "", taskID);
		TaskProperty tp = TaskUtil.findTaskProperty(task, "ResultXMLBase64");
		if (tp == null) return "";
		else return getMessage(tp.getValue());
	}
	
	/**
	 * Used only to quote the description, so that embedded quotes and control characters come out
	 * escaped.
	 */
	private static final Gson gson = new Gson();
	private static String getMessage(String result) {
		try {
			byte[] resBytes = Base64.decodeBase64(result);
			
			// Rewrite a UTF-16 encoding declaration to UTF-8 so the parser reads the bytes as they are
			for (int i = 0; i < resBytes.length; i++) {
				if (resBytes[i] == 'U' && resBytes[i + 1] == 'T' && resBytes[i + 2] == 'F' &&
						resBytes[i + 3] == '-' && resBytes[i + 4] == '1' && resBytes[i + 5] == '6' &&
						resBytes[i + 6] == '\"') {
					resBytes[i + 4] = '8';
					resBytes[i + 5] = '\"';
					resBytes[i + 6] = ' ';
					break;
				}
			}
		
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
			DocumentBuilder parser=dbf.newDocumentBuilder();
			
			Document document = parser.parse(new ByteArrayInputStream(resBytes));
			// Index 0 collects successes, 1 warnings and 2 errors, matching the result value that
			// handleCheckNode computes.
			StringBuilder[] sbs = new StringBuilder[3];
			sbs[0] = new StringBuilder();
			sbs[1] = new StringBuilder();
			sbs[2] = new StringBuilder();
			
			NodeList contents = document.getElementsByTagName("checkID");
			int size = contents.getLength();
			for (int i = 0; i < size; i ++) {
				handleCheckNode(contents.item(i), sbs);
			}
			
			StringBuilder sb = new StringBuilder();
			// Each entry ends with a comma, so if any entry exists the last comma becomes the
			// closing bracket. For example, one entry gives "[{...}," of length greater than 1,
			// which becomes "[{...}]"; with no entries only "[" remains and "]" is appended.
			sb.append("[");
			sb.append(sbs[2]);
			sb.append(sbs[1]);
			sb.append(sbs[0]);
			int len = sb.length();
			if (len > 1) sb.setCharAt(len - 1, ']');
			else sb.append("]");
			
			return sb.toString();
		} catch (Exception e) {
			// A decode or parse failure is printed and reported as an empty string, the same as a
			// missing property.
			e.printStackTrace();
			return "";
		}
	}
	
	private static void handleCheckNode(Node check, StringBuilder[] sbs) {
		NodeList nodes = check.getChildNodes();
		int size = nodes.getLength();
		// Defaults to 0, so a check with no result child lands in the success buffer with a null
		// type.
		int result = 0;
		String id = check.getAttributes().getNamedItem("ID").getNodeValue(), type = null, description = null, sapNote = null;
		for (int i = 0; i < size; i ++) {
			Node node = nodes.item(i);
			String name = node.getNodeName();
			
			if ("result".equalsIgnoreCase(name)) {
				// classify by the text content of the result node
				String text = node.getTextContent();
				if (error.equals(text) || "Failed".equals(text)) {
					result = 2;
					type = errorStr;
				} else if (warning.equals(text) || warningStr.equals(text)) {
					result = 1;
					type = warningStr;
				} else {
					// anything else counts as success
					type = successStr;
				}
			} else if ("description".equalsIgnoreCase(name)) {
				description = node.getTextContent();
			} else if ("sapNote".equalsIgnoreCase(name)) {
				sapNote = node.getTextContent();
			}
		}
		// A missing sapNote child prints as null in both SAPNote and SAPNoteURL.
		sbs[result].append("{")
			.append("CheckID:\"").append(id).append("\", ")
			.append("Type:\"").append(type).append("\", ")
			.append("Description:").append(gson.toJson(description)).append(", ")
			.append("SAPNote:\"").append(sapNote).append("\", ")
			.append("SAPNoteURL:\"").append(sapNoteURL).append(sapNote).append("\"},");
	}
}
