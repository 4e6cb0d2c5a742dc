/*
 * Turns MonitoringStatusParam objects into the flat shape the client receives, one per component.
 * listFromMonitoringStatuses maps a list, and the copying constructor takes over every field.
 * Lombok's @Setter adds setters for all fields, and the getters are written out by hand. The lists
 * are taken over by reference, not copied, so the result and its source share the same message and
 * sub-component lists.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Setter;

/**
 * The monitoring status of a component that has sub components (a service unit, a mail server),
 * as the client gets it: the component's own status and messages, and the statuses of its sub
 * components. The setters let the OData layer list its properties (a complex type's property needs
 * both getter and setter).
 */
@Setter
public class ComponentMonitoringStatusParam {

	@DataServiceColumn(name = "ID")
	private Integer id;

	@DataServiceColumn(name = "Name")
	private String name;

	@DataServiceColumn(name = "ComponentType")
	private String componentType;

	@DataServiceColumn(name = "Status")
	private String status;

	@DataServiceColumn(name = "StatusCode")
	private Integer statusCode;

	@DataServiceColumn(name = "UpdateTime")
	private Date updateTime;

	@DataServiceColumn(name = "Messages")
	private List<MonitoringMessage> messages;

	/**
	 * Sub components stay MonitoringStatusParam objects and are not converted, so their own fields
	 * reach the client as that class declares them.
	 */
	@DataServiceColumn(name = "ComponentStatusList")
	private List<MonitoringStatusParam> componentStatusList;

	/**
	 * Leaves every field null, to be filled through the generated setters.
	 */
	public ComponentMonitoringStatusParam() {
	}

	/**
	 * Throws NullPointerException for a null source. Later changes to the source's message or
	 * sub-component lists show up here as well, since both objects refer to the same lists.
	 */
	public ComponentMonitoringStatusParam(MonitoringStatusParam statusParam) {
		this.id = statusParam.getId();
		this.name = statusParam.getName();
		this.componentType = statusParam.getComponentType();
		this.status = statusParam.getStatus();
		this.statusCode = statusParam.getStatusCode();
		this.updateTime = statusParam.getUpdateTime();
		this.messages = statusParam.getMessages();
		this.componentStatusList = statusParam.getComponentStatusList();
	}

	/**
	 * Builds one result per input, in the input's order; an empty list gives an empty list, and a
	 * null list throws NullPointerException.
	 */
	public static List<ComponentMonitoringStatusParam> listFromMonitoringStatuses(List<MonitoringStatusParam> statusParams) {
		List<ComponentMonitoringStatusParam> result = new ArrayList<ComponentMonitoringStatusParam>();
		for (MonitoringStatusParam statusParam : statusParams) {
			result.add(new ComponentMonitoringStatusParam(statusParam));
		}
		return result;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getComponentType() {
		return componentType;
	}

	public String getStatus() {
		return status;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public List<MonitoringMessage> getMessages() {
		return messages;
	}

	public List<MonitoringStatusParam> getComponentStatusList() {
		return componentStatusList;
	}
}
