/*
 * Lists the kinds of command and maps each to a short operation code and to a
 * ServiceRequestOperation value. getCommandType turns a name back into a constant without regard
 * to case. The two mappings differ: GET_VALUE has a code but maps to UnKnown, while the three call
 * types map to InvokeFunction but have no code.
 */
package com.sap.odataframework.core.command.enums;

import com.sap.odataframework.web.resource.ServiceRequestOperation;

public enum CommandType {
	CREATE_ENTITY, GET_ENTITY, GET_ENTITIES, UPDATE_ENTITY, MERGE_ENTITY, DELETE_ENTITY, CREATE_LINK, UPDATE_LINK, DELETE_LINK, GET_LINKS, GET_COUNT, GET_VALUE, CALL_FUNCTION, CALL_ENTITY_FUNCTION, CALL_ENTITY_ACTION, GET_METADATA;

	/**
	 * Creates give "C", reads "RA", updates, merges and link updates or deletes "U", and entity
	 * delete "D"; CALL_FUNCTION, CALL_ENTITY_FUNCTION, CALL_ENTITY_ACTION and GET_METADATA reach
	 * the exception.
	 */
	public String getOperation() {
		if (this == CommandType.CREATE_ENTITY || this == CommandType.CREATE_LINK) {
			return "C";
		} else if (this == CommandType.GET_ENTITIES || this == CommandType.GET_ENTITY || this == CommandType.GET_LINKS || this == CommandType.GET_COUNT || this == CommandType.GET_VALUE) {
			return "RA";
		} else if (this == CommandType.MERGE_ENTITY || this == CommandType.UPDATE_ENTITY || this == CommandType.UPDATE_LINK || this == CommandType.DELETE_LINK) {
			return "U";
		} else if (this == CommandType.DELETE_ENTITY) {
			return "D";
		} else {
			throw new RuntimeException("Cannot find Operation by CommandType:" + this.name());
		}
	}

	/**
	 * Scans every constant in order, so "get_entity" yields GET_ENTITY; an unknown or null name
	 * returns null.
	 */
	public static CommandType getCommandType(String typeName) {
		for (CommandType t : CommandType.values()) {
			if (t.name().equalsIgnoreCase(typeName)) {
				return t;
			}
		}
		return null;
	}

	public ServiceRequestOperation getServiceRequestOperation() {
		switch (this) {
		case CREATE_ENTITY:
			return ServiceRequestOperation.AddResource;
		case GET_ENTITY:
			return ServiceRequestOperation.GetResource;
		case GET_ENTITIES:
			return ServiceRequestOperation.GetResources;
		case UPDATE_ENTITY:
		case MERGE_ENTITY:
			return ServiceRequestOperation.UpdateResource;
		case DELETE_ENTITY:
			return ServiceRequestOperation.DeleteResource;
		case CREATE_LINK:
			return ServiceRequestOperation.AddLink;
		case UPDATE_LINK:
			return ServiceRequestOperation.UpdateLink;
		case DELETE_LINK:
			return ServiceRequestOperation.DeleteLink;
		case GET_LINKS:
			return ServiceRequestOperation.GetLinks;
		case GET_COUNT:
			return ServiceRequestOperation.GetCount;
		case CALL_FUNCTION:
		case CALL_ENTITY_FUNCTION:
		case CALL_ENTITY_ACTION:
			return ServiceRequestOperation.InvokeFunction;
		// GET_VALUE and GET_METADATA end up here.
		default:
			return ServiceRequestOperation.UnKnown;
		}
	}
}
