/*
 * Runs an ordered list of IHandler steps over one DeployContext. process walks the handlers in
 * insertion order and calls precheck and then handle on each one. It stops with a ModelException
 * as soon as either call returns false, and exceptions thrown by a handler propagate unchanged.
 * Per-handler and total times are logged.
 */
package com.sap.businessone.model.renew.handler;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.exception.ModelException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HandlerChainResponser {

	private static final Log logger = LogFactory.getLogger(HandlerChainResponser.class);
	
	/**
	 * This is a copy-on-write list, so process iterates over a snapshot and handlers added or
	 * removed while it runs only affect later runs.
	 */
	private List<IHandler> handlers = new CopyOnWriteArrayList<>();

	/**
	 * add new handler
	 */
	public void addHandler(IHandler handler) {
		handlers.add(handler);
	}
	
	public <T extends IHandler> T getProcessor(Class<T> typeOfProcessor) {
		for (IHandler h : handlers) {
			// Only the exact runtime class matches, so a subclass of typeOfProcessor is not found;
			// the first match is returned, or null if there is none.
			if (h.getClass() == typeOfProcessor)
				return (T) h;
		}
		return null;
	}

	public void removeProcessor(IHandler handler) {
		handlers.remove(handler);
	}

	public void process(DeployContext context) throws Throwable {
		long start=System.currentTimeMillis();
		logger.info(String.format("Start to process handler chain for schema [%s]", context.getSchemaName()));
		for (IHandler handler : handlers) {
			long start1=System.currentTimeMillis();
			if (!handler.precheck(context)) {
				throw new ModelException(String.format("precheck of %s runs into error, stop the process.", handler.getClass().getName()));
			} else {
			    logger.info(String.format("Starting handler [%s] for schema [%s]",handler.getClass().getName(), context.getSchemaName()));
				boolean r = handler.handle(context);
				if (!r) {
					throw new ModelException(String.format("%s runs into error, stop the process.", handler.getClass().getName()));
				}
				logger.info(String.format("[%s] took %d ms to complete for schema [%s]", handler.getClass().getName(), System.currentTimeMillis()-start1, context.getSchemaName()));
			}
		}
		logger.info(String.format("Handler chain took %d ms to complete for schema [%s]",System.currentTimeMillis()-start, context.getSchemaName()));
	}
}
