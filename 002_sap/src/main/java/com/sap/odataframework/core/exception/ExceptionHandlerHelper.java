/*
 * Creates the ExceptionHandler that turns an exception into a ResponseEntity. A static block loads
 * the class named by the odata4j.exception.handler setting and registers it for
 * ExceptionType.ODataException, the type every public getHandler overload passes. Each call builds
 * a new handler, through its no-argument constructor when no request is given and through a
 * constructor taking the request otherwise, and returns that handler's response.
 */
package com.sap.odataframework.core.exception;

import com.sap.businessone.odata4j.config.ODataConfigException;
import com.sap.odataframework.Settings;
import com.sap.odataframework.core.exception.handler.ExceptionHandler;
import com.sap.odataframework.web.resource.definition.ODataRequest;

import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.ResponseEntity;

/**
 * 
 * <p>
 * This class is a factory of ExceptionHandler
 * </p>
 */
public final class ExceptionHandlerHelper {


    /**
     * factory
     */
    private static final Map<ExceptionType, Class<? extends ExceptionHandler>> instanceCreators = new HashMap<ExceptionType, Class<? extends ExceptionHandler>>();
    
    static {
        String handler = Settings.get("odata4j.exception.handler");
        try {
            // The cast is unchecked, so a class that does not implement ExceptionHandler fails
            // only when an instance is created.
            Class<? extends ExceptionHandler> exceptiptionHandler = (Class<? extends ExceptionHandler>) Class.forName(handler);
            registerTypeAdapter(ExceptionType.ODataException, exceptiptionHandler);
        } catch (ClassNotFoundException e) {
            // If the class is not found, nothing is registered and instanceCreators stays empty.
            e.printStackTrace();
        }
    }

    private static void registerTypeAdapter(ExceptionType exceptionType, Class<? extends ExceptionHandler> typeAdapter) {
        instanceCreators.put(exceptionType, typeAdapter);
    }

    public static ResponseEntity getHandler(Exception exception) {
        return getHandler(ExceptionType.ODataException, null, exception);
    }

    public static ResponseEntity getHandler(ODataRequest request, Exception exception) {
        return getHandler(ExceptionType.ODataException, request, exception);
    }

    /**
     * create the handler registered for the type and let it build the response
     * 
     * @param type
     * @param request
     * @param exception
     * @return ResponseEntity
     */
    public static ResponseEntity getHandler(ExceptionType type, ODataRequest request, Exception exception) {
        Class<? extends ExceptionHandler> handlerclass = instanceCreators.get(type);
        ExceptionHandler handler = null;
        try {
            if (request == null) {
                handler = handlerclass.newInstance();
            } else {
                Constructor<? extends ExceptionHandler> ctor = AccessController.doPrivileged(new PrivilegedExceptionAction<Constructor<? extends ExceptionHandler>>() {
                    @Override
                    public Constructor<? extends ExceptionHandler> run() throws Exception {
                        // The lookup uses the request's runtime class, so the handler must declare
                        // a constructor whose parameter type is exactly that class, not a
                        // supertype.
                        return handlerclass.getDeclaredConstructor(request.getClass());
                    }
                });
                handler = ctor.newInstance(request);
            }
        } catch(Exception e) {
            // Any reflective failure, including an exception thrown by the handler's constructor,
            // is reported as an ODataConfigException naming the handler class.
            throw new ODataConfigException("Cannot create instance [" + handlerclass.getName() + "]");
        }
        return handler.getResponse(exception);
    }
}
