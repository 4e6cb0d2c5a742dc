/*
 * Collects user-facing messages during a request and keeps them in the HTTP session, so a client
 * can fetch them later. The first message in a request creates a random key stored as a request
 * attribute. Each message writes that key to the response headers and is appended to a list kept
 * under it in a session-wide map. The client reads the key from the header and calls the
 * GetMessageList operation with it. info, warn and error differ only in the severity they record.
 */
package com.sap.businessone.sld.message;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;

@Service
public class MessageService {

	@Autowired(required = false)
	private HttpServletRequest request;

	@Autowired(required = false)
	private HttpServletResponse response;

	/**
	 * Used both as the request attribute name and as the response header name for the key.
	 */
	private static final String REQUEST_MESSAGE_KEY = "SLD-MESSAGE-KEY";
	private static final String REQUEST_MESSAGE_TYPE = "SLD-MESSAGE-TYPE";
	private static final String SESSION_MESSAGE = "SLD-SESSION-MESSAGE";

	public void info(MessageCategory category, String content) {
		addMessageText(MediaType.TEXT_PLAIN, MessageSeverity.INFO, category, content);
	}

	public void warn(MessageCategory category, String content) {
		addMessageText(MediaType.TEXT_PLAIN, MessageSeverity.WARN, category, content);
	}

	public void error(MessageCategory category, String content) {
		addMessageText(MediaType.TEXT_PLAIN, MessageSeverity.ERROR, category, content);
	}

	
	private void addMessageText(MediaType mimeType, MessageSeverity severity, MessageCategory category, String content) {
		// Null or empty content fails with error 501 before any header or message is written.
		if (StringUtils.isEmpty(content)) {
			throw new ODataServiceException(501, "Content required");
		}
		String requestKey = getRequestRandomKey();
		// For the plain-text type this header carries only the primary type, "text".
		response.setHeader(REQUEST_MESSAGE_TYPE, mimeType.getType());
		response.setHeader(REQUEST_MESSAGE_KEY, requestKey);
		List<Message> messageList = getMessageListByKey(requestKey);
		Message msg = new Message();
		msg.setKey(null);
		msg.setCategory(category.name());
		msg.setSeverity(severity.name());
		msg.setContent(content);
		messageList.add(msg);
	}

	/**
	 * An unknown key gets a new empty list stored under it, so GetMessageList never returns null.
	 */
	private List<Message> getMessageListByKey(String requestMessageKey) {
		Map<String, List<Message>> msgMap = getMessageMapFromSession();
		if (msgMap.containsKey(requestMessageKey)) {
			return msgMap.get(requestMessageKey);
		}
		List<Message> messageList = new ArrayList<>();
		msgMap.put(requestMessageKey, messageList);
		return messageList;
	}

	@SuppressWarnings("unchecked")
	private Map<String, List<Message>> getMessageMapFromSession() {
		HttpSession session = request.getSession();
		if (session.getAttribute(SESSION_MESSAGE) != null)
			return (Map<String, List<Message>>) session.getAttribute(SESSION_MESSAGE);
		// A concurrent map, since requests of one session can run in parallel and share it.
		Map<String, List<Message>> messageMap = new ConcurrentHashMap<>();
		session.setAttribute(SESSION_MESSAGE, messageMap);
		return messageMap;
	}

	/**
	 * Reusing the attribute keeps every message of one request under a single key.
	 */
	private String getRequestRandomKey() {
		if (request.getAttribute(REQUEST_MESSAGE_KEY) != null) {
			return (String) request.getAttribute(REQUEST_MESSAGE_KEY);
		}
		String randomKey = UUID.randomUUID().toString();
		request.setAttribute(REQUEST_MESSAGE_KEY, randomKey);
		return randomKey;
	}

	@WebGet
	@WebMethod(name = "GetMessageList", parameters = { "MessageKey" })
	public List<Message> getMessageList(String messageKey) throws ODataServiceException {
		return getMessageListByKey(messageKey);

	}
}
