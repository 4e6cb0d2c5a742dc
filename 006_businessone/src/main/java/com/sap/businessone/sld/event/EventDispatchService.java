/*
 * Routes events to handler objects by event type. doInit scans the listed packages for classes
 * annotated with EventConsumer, creates one instance of each and appends it to the handler list of
 * every type the annotation names, or of all types when it names none. process looks up the list
 * for an event's type and passes each handler's invoke call to ExecutionManager.submit. It logs at
 * info level when no handler is registered, which is also what happens if process runs before
 * doInit.
 */
package com.sap.businessone.sld.event;

import com.sap.businessone.sld.event.annotation.EventConsumer;
import com.sap.businessone.sld.utils.ClassHelper;
import com.sap.businessone.sld.utils.ExecutionManager;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDispatchService {
	
	private static final Logger logger = LoggerFactory.getLogger(EventDispatchService.class);
	
	private static final ConcurrentMap<EventType, List<EventHandler>> eventHandlers = new ConcurrentHashMap<>();
	
	private static final Set<String> scanPackage = new HashSet<>();
	static {
		scanPackage.add("com.sap.businessone.sld.event");
	}
	
	public static void doInit() {
		populateHandlerImpl();
	}
	
	private static void populateHandlerImpl(String packageName) {

		Set<Class<?>> classList = ClassHelper.getClassesInstances(packageName);
		if (classList != null) {
			for (Class<?> cls : classList) {
				try {
					EventConsumer consumer = cls.getAnnotation(EventConsumer.class);
					if (consumer == null) {
						continue;
					}
					// A class that is annotated but does not implement EventHandler, or that lacks
					// an accessible no-argument constructor, throws here; the exception is logged
					// and the scan moves on to the next class.
					EventHandler sinHandler = (EventHandler) cls.newInstance();		
					EventType[] targetEventTypes = consumer.type();					
					if(targetEventTypes == null || targetEventTypes.length == 0) {
						targetEventTypes = EventType.values();
					}
					for(EventType eType : targetEventTypes) {
						populateSingleHandler(eType, sinHandler, eventHandlers);
					}
				} catch (Exception e) {
					logger.error("Error on initializing event consumer", e);
				}
			}
		}
	}
	
    private static void populateSingleHandler(EventType eType, EventHandler sinHandler, ConcurrentMap<EventType,List<EventHandler>> eventHandlers) {

    	List<EventHandler> handlers = eventHandlers.get(eType);
    	if(handlers == null) {
    		handlers = new LinkedList<>();
    		eventHandlers.put(eType, handlers);
    	}
    	handlers.add(sinHandler);
    }

	/**
	 * Every type gets a fresh empty list first, so a repeated doInit call rebuilds the registry
	 * instead of adding duplicate handlers.
	 */
	private static void populateHandlerImpl() {
		for(EventType type : EventType.values()) {
    			eventHandlers.put(type, new LinkedList<>());
		}
		
		scanPackage.stream().forEach((pName)->{
			populateHandlerImpl(pName);
		});

	    if(logger.isDebugEnabled()) {
	    	for(EventType entry:eventHandlers.keySet()) {
	    		List<EventHandler> handlers = eventHandlers.get(entry);
	    		logger.debug(String.format("Event[%s]: %s", entry.name(), handlers));
	    	}
	    }
	}
	
	
	/**
	 * The supplier is called on the caller's thread before any handler is looked up.
	 */
	public static void process(Supplier<Event> eventSupplier) {
		process(eventSupplier.get());
	}
	
	public static void process(Event event) {
		List<EventHandler> handlerList = eventHandlers.get(event.getType());
		if(handlerList==null || handlerList.isEmpty()) {
			logger.info("No event consumer configured for Event type: " + event.getType().name());
		} else {
			if(logger.isDebugEnabled()) {
				logger.debug(event.getType().name() + ": " +handlerList);
			}
			handlerList.stream().forEach((handler)->{
			    ExecutionManager.getInstance().submit(() -> {
			    	handler.invoke(event);
			    });
			});
		}
	}
	
	
}
