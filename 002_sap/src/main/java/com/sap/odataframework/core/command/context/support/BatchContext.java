/*
 * Describes a batch as its request list, a transaction flag, its size, and maps that key command
 * lists and their contexts by string.
 */
package com.sap.odataframework.core.command.context.support;

import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import java.util.List;
import java.util.Map;

public interface BatchContext {
	
	/**
	 * True when some request in the batch is not a read.
	 */
	public boolean hasTransaction();
	public int getSize();
	public Map<String, List<Command>> getCommandsMap();
	public Map<String, CommandContext> getCommandContextMap();
	public List<ODataRequest> getBatchRequestList();
	
}
