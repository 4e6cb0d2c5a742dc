/*
 * Collects messages raised while a request is handled and keeps them in the HTTP session so that a
 * later call can fetch them. info, warn and error all go through addMessageText. It writes a
 * per-request key and a content type into the response headers, then appends a Message to the
 * session map's list under that key. A client reads the key header and passes it to
 * GetMessageList. All messages raised in one request share one key, because the key is cached as a
 * request attribute.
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
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;

@Service
public class MessageService {
	/**
	 * Injected optionally, but every message method uses both request and response, so they must
	 * be present when a message is added or read.
	 */
	@Autowired(required = false)
	private HttpServletRequest request;
	@Autowired(required = false)
	private HttpServletResponse response;
	
	private final static String REQUEST_MESSAGE_KEY = "SLD-MESSAGE-KEY";
	private final static String REQUEST_MESSAGE_TYPE = "SLD-MESSAGE-TYPE";
	private final static String SESSION_MESSAGE = "SLD-SESSION-MESSAGE";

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
		// Null or empty content is rejected with an ODataServiceException carrying HTTP 501,
		// before any header is set.
		if (StringUtils.isEmpty(content)) {
			throw new ODataServiceException(HttpStatus.NOT_IMPLEMENTED.value());
		}
		// Reusing the request's key makes repeated calls in one request overwrite the same header
		// values and append to one list.
		String requestKey = getRequestRandomKey();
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
	 * Returns the live list held in the session map, so an append through it is kept in the
	 * session. An unseen key gets a new empty list registered under it, so reading an unknown key
	 * also leaves an empty entry behind.
	 */
	private List<Message> getMessageListByKey(String requestMessageKey) {
		Map<String, List<Message>> msgMap = getMessageMapFromSession();
		if (msgMap.containsKey(requestMessageKey)) {
			return msgMap.get(requestMessageKey);
		}
		List<Message> messageList = new ArrayList<Message>();
		msgMap.put(requestMessageKey, messageList);
		return messageList;
	}

	/**
	 * The map is created the first time any message is added or read in a session, and it is
	 * stored under SESSION_MESSAGE.
	 */
	private Map<String, List<Message>> getMessageMapFromSession() {
		HttpSession session = request.getSession();
		if (session.getAttribute(SESSION_MESSAGE) != null) {
			return (Map<String, List<Message>>) session.getAttribute(SESSION_MESSAGE);
		}
		Map<String, List<Message>> messageMap = new ConcurrentHashMap<String, List<Message>>();
		session.setAttribute(SESSION_MESSAGE, messageMap);
		return messageMap;
	}
	
	/**
	 * The first call in a request draws a random UUID and stores it as a request attribute. Later
	 * calls in the same request return that UUID.
	 */
	private String getRequestRandomKey() {
		if (request.getAttribute(REQUEST_MESSAGE_KEY) != null) {
			return (String) request.getAttribute(REQUEST_MESSAGE_KEY);
		}
		String randomKey = UUID.randomUUID().toString();
		request.setAttribute(REQUEST_MESSAGE_KEY, randomKey);
		return randomKey;
	}

	/**
	 * Reads from the caller's own session only. The messages stay stored after they are read.
	 */
	@WebGet
	@WebMethod(name = "GetMessageList", parameters = {"MessageKey"})
	public List<Message> getMessageList(String messageKey) throws ODataServiceException {
		return getMessageListByKey(messageKey);
	}

}
