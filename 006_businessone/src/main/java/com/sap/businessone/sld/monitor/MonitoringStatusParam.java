/*
 * Collects the findings for one component. A caller creates an instance, then calls merge once per
 * check with a MonitoringStatus and an optional message code, or passes another instance to fold
 * in its result. raise is the only place where merging changes the status, so the status ends up
 * as the worst one seen. Statuses added with addComponentStatus are kept apart and are never
 * merged into this one's status. setStatus and setStatusCode bypass raise and can lower the level.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.odata4j.config.ErrorProperties;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The monitoring status of one component as the monitors build it up: every merge adds a message
 * and raises the status when the merged one is worse (a higher MonitoringStatus code). A new
 * instance stands at AVAILABLE (code 0) with no messages. The statuses of sub components are kept
 * apart; ComponentMonitoringStatusParam hands them to the client.
 */
public class MonitoringStatusParam {

	@DataServiceColumn(name = "ID")
	private Integer id;

	@DataServiceColumn(name = "Name")
	private String name;

	@DataServiceColumn(name = "ComponentType")
	private String componentType;

	/**
	 * Starts null while statusCode starts at AVAILABLE's code, so the text stays empty until the
	 * first merge of an equal or worse status fills it in.
	 */
	@DataServiceColumn(name = "Status")
	private String status;

	@DataServiceColumn(name = "StatusCode")
	private Integer statusCode = MonitoringStatus.AVAILABLE.getIntValue();

	@DataServiceColumn(name = "UpdateTime")
	private Date updateTime;

	@DataServiceColumn(name = "Messages")
	private List<MonitoringMessage> messages = new ArrayList<MonitoringMessage>();

	/**
	 * Has no DataServiceColumn, so it is not a service property of this type itself;
	 * ComponentMonitoringStatusParam exposes it.
	 */
	private List<MonitoringStatusParam> componentStatusList = new ArrayList<MonitoringStatusParam>();

	/**
	 * Raises the status to the given one if it is worse, and adds the message of the given code
	 * with its arguments (MessageFormat style: {0}, {1}...). A null code adds no message.
	 */
	public void merge(MonitoringStatus monitoringStatus, Integer messageCode, Object... args) {
		// The status is raised before the null check, so a merge with no message code still
		// changes the status.
		raise(monitoringStatus.getIntValue(), monitoringStatus.getStringValue());
		if (messageCode == null) {
			return;
		}
		MonitoringMessage message = new MonitoringMessage();
		message.setCode(messageCode);
		// Single quotes are doubled because MessageFormat treats a lone quote as the start of a
		// quoted section. A text such as "can't read {0}" would otherwise come out with the quote
		// dropped and {0} left unfilled.
		String text = ErrorProperties.getInstance().getErrorMessage(messageCode.intValue()).getMessage();
		message.setContent(MessageFormat.format(text.replace("'", "''"), args));
		message.setStatus(monitoringStatus.getStringValue());
		message.setStatusCode(monitoringStatus.getIntValue());
		addMessage(message);
	}

	/**
	 * Takes over the messages of another status and its status if that is worse; an UNKNOWN
	 * status never raises this one.
	 */
	public void merge(MonitoringStatusParam other) {
		if (other == null) {
			return;
		}
		// A null or UNKNOWN code leaves the status alone, but the other's messages are still
		// copied below.
		if (other.getStatusCode() != null && !MonitoringStatus.UNKNOWN.getIntValue().equals(other.getStatusCode())) {
			raise(other.getStatusCode(), other.getStatus());
		}
		if (other.getMessages() != null) {
			// The message objects themselves are added, not copies, so both statuses share them.
			for (MonitoringMessage message : other.getMessages()) {
				addMessage(message);
			}
		}
	}

	private void raise(Integer code, String text) {
		// With >=, an equal code replaces the text, so the last status merged at that level wins.
		// Codes merged in the order 1, 2, 1 leave the status at 2. A null statusCode, possible
		// after setStatusCode(null), accepts any code.
		if (statusCode == null || code.intValue() >= statusCode.intValue()) {
			statusCode = code;
			status = text;
		}
	}

	public void addMessage(MonitoringMessage message) {
		// The list is created again when setMessages(null) has cleared it, so adding never fails
		// on a null list.
		if (messages == null) {
			messages = new ArrayList<MonitoringMessage>();
		}
		messages.add(message);
	}

	public void addComponentStatus(MonitoringStatusParam componentStatus) {
		if (componentStatusList == null) {
			componentStatusList = new ArrayList<MonitoringStatusParam>();
		}
		componentStatusList.add(componentStatus);
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComponentType() {
		return componentType;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public List<MonitoringMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<MonitoringMessage> messages) {
		this.messages = messages;
	}

	public List<MonitoringStatusParam> getComponentStatusList() {
		return componentStatusList;
	}

	public void setComponentStatusList(List<MonitoringStatusParam> componentStatusList) {
		this.componentStatusList = componentStatusList;
	}
}
