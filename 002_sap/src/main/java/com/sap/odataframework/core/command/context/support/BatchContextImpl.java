/*
 * Batch-level context built from the request parts of one batch and two maps the caller supplies.
 * The size and the transaction flag are worked out once, in the constructor; later changes to the
 * request list do not update getSize or hasTransaction. The getters hand back the same map and
 * list objects, not copies, so callers that add to them change this context.
 */
package com.sap.odataframework.core.command.context.support;

import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BatchContextImpl extends AbstractCommandContext implements BatchContext {
	
	private int batchSize = 0; // 批操作的size；
	/**
	 * This ConcurrentHashMap, and the contextMap and list below, are replaced in the constructor
	 * by the caller's objects, so their thread behaviour is whatever the caller passed.
	 */
	private Map<String, List<Command>> chainMap = new ConcurrentHashMap<String, List<Command>>();
	private Map<String, CommandContext> contextMap = new ConcurrentHashMap<String, CommandContext>();
	private boolean hasTransaction = false;
	private List<ODataRequest> bodyParts = new LinkedList<ODataRequest>();
	
	public BatchContextImpl(List<ODataRequest> bodyParts,Map<String, List<Command>> chainMap, Map<String, CommandContext> contextMap){
		this.chainMap = chainMap;
		this.contextMap = contextMap;
		// Uses the parameter, not the field, which is still the empty default at this point; a
		// null list would throw here when it is iterated.
		this.hasTransaction = checkHasTransaction(bodyParts);
		this.bodyParts = bodyParts;
		this.batchSize = bodyParts.size();
	}
	
	/**
	 * Every batch reports the same name, the fully qualified class name, and not a per-request
	 * resource.
	 */
	public String getResourceName() {
		return this.getClass().getName();
	}

	/**
	 * Stops at the first request whose command type is not one of the seven listed read-style
	 * types and returns true. For [GET_ENTITY, GET_COUNT] it returns false; as soon as one other
	 * type appears it returns true. An empty list returns false.
	 */
	private boolean checkHasTransaction(List<ODataRequest> bodyParts){
		for(ODataRequest req : bodyParts){
			// Each request must have a non-null operation, or this line throws.
			CommandType commandType = req.getOperation().getCommandType();
			if(CommandType.GET_ENTITIES != commandType &&
					CommandType.GET_ENTITY != commandType &&
					CommandType.GET_LINKS != commandType && 
					CommandType.GET_COUNT != commandType &&
					CommandType.GET_VALUE != commandType &&
					CommandType.CALL_ENTITY_FUNCTION != commandType &&
					CommandType.GET_METADATA != commandType){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int getSize() {
		return batchSize;
	}
	
	@Override
	public boolean hasTransaction() {
		return hasTransaction;
	}
	
	@Override
	public Map<String, List<Command>> getCommandsMap() {
		return chainMap;
	}
	
	@Override
	public Map<String, CommandContext> getCommandContextMap() {
		return contextMap;
	}

	@Override
	public List<ODataRequest> getBatchRequestList() {
		return bodyParts;
	}
	
	
	
}
