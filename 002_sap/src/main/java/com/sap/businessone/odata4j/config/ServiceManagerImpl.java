/*
 * Builds, once and inside the constructor, the registries that ServiceManager exposes, by
 * reflecting over the function imports of an ODataService. Each import is registered under its
 * service name, and each distinct declaring class is scanned once. In that scan, methods without
 * @WebMethod are checked for @QueryInterceptor (the method must return exactly Predicate1) and for
 * @BeforeHandle or @AfterHandle (the method must take a single CommandContext). Methods that fail
 * a check are logged and skipped. The before and after lists are sorted only after every class has
 * been scanned, and the getters hand back the internal collections themselves.
 */
package com.sap.businessone.odata4j.config;

import com.sap.businessone.odata4j.annotation.AfterHandle;
import com.sap.businessone.odata4j.annotation.BeforeHandle;
import com.sap.businessone.odata4j.annotation.QueryInterceptor;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.core4j.Predicate1;

public class ServiceManagerImpl implements ServiceManager {
    private Logger log = LoggerFactory.getLogger(ServiceManagerImpl.class);
    /**
     * Keyed by service name; a later import with the same name replaces the earlier entry.
     */
    private Map<String, ServiceMethod> serviceMethodsMap = new HashMap<String, ServiceMethod>();
    private Set<Class<?>> functionClasses = new HashSet<Class<?>>();
    /**
     * Keyed by the class named in the annotation's value, so if two methods name the same class,
     * only the one put last stays.
     */
    private Map<Class<?>, ServiceMethod> queryInterceptorsMap = new HashMap<Class<?>, ServiceMethod>();
    /**
     * Filled in scan order and then sorted once at the end of initService.
     */
    private List<ServiceMethod> beforeServiceMethods = new ArrayList<ServiceMethod>();
    private List<ServiceMethod> afterServiceMethods = new ArrayList<ServiceMethod>();

    public ServiceManagerImpl(ODataService oDataService) {
        initService(oDataService);
    }

    private void initService(ODataService oDataService) {
        for (FunImportInfo funImport : oDataService.getFunImportInfos()) {
            serviceMethodsMap.put(funImport.getServiceName(), new ServiceMethod(funImport));
            ClassInfo classInfo = funImport.getFunctionClassInfo();
            // Without this check, a class that declares several function imports would have its
            // handlers and interceptors registered once per import.
            if (!functionClasses.contains(classInfo.getType())) {
                functionClasses.add(classInfo.getType());
                // getDeclaredMethods returns only the methods declared on this class, not
                // inherited ones, and in no guaranteed order.
                for (Method method : classInfo.getType().getDeclaredMethods()) {
                    WebMethod webMethod = method.getAnnotation(WebMethod.class);
                    // Both checks run on the same method, so one method can be registered both as
                    // an interceptor and as a handler.
                    if (webMethod == null) {
                        setQueryInterceptor(method, classInfo.getType()); 
                        setBeforeOrAfterResponse(method, classInfo.getType());
                    }
                }
            }
        }
        // Sorting here, after the loop, lets one ordering span the handlers of all scanned
        // classes.
        Comparator<ServiceMethod> comparator = new ComparatorServiceMethod();
        Collections.sort(beforeServiceMethods, comparator);
        Collections.sort(afterServiceMethods, comparator);
    }

    private void setQueryInterceptor(Method method, Class<?> clazz) {
        QueryInterceptor qi = method.getAnnotation(QueryInterceptor.class);
        if (qi == null)
            return;
        // This is an exact class comparison, so a method declared to return a subtype of
        // Predicate1 is rejected.
        if (method.getReturnType() != Predicate1.class) {
            log.error("{} return type error in method for Class Name {}, if you add annotation @QueryInterceptor, return type is  Predicate1.class", new Object[]{method.getName(), clazz.getSimpleName()});
            return;
        }
        ServiceMethod methodInfo = new ServiceMethod(clazz, method);
        queryInterceptorsMap.put(qi.value(), methodInfo);
    }

    private void setBeforeOrAfterResponse(Method method, Class<?> clazz) {
        BeforeHandle before = method.getAnnotation(BeforeHandle.class);
        AfterHandle after = method.getAnnotation(AfterHandle.class);
        if (before == null && after == null) {
            return;
        }
        Class<?>[] classes = method.getParameterTypes();
        // The method needs exactly one parameter, of CommandContext or a subtype of it; for
        // example, a method taking (CommandContext, String) is logged and skipped.
        if (classes.length != 1
                || classes.length == 1 && !CommandContext.class.isAssignableFrom(classes[0])) {
            log.error("{} return type error in method for class Name {}, if you add annotation @QueryInterceptor, return type is  Predicate1.class", new Object[]{method.getName(), clazz.getSimpleName()});
            return;
        }
        // When a method carries both annotations, only the @BeforeHandle registration is made.
        if (before != null) {
            beforeServiceMethods.add(
                    new ServiceMethod(clazz, method, before.format(), before.order()));
        } else {
            afterServiceMethods.add(
                    new ServiceMethod(clazz, method, after.format(), after.order()));
        }
    }

    @Override
    public Collection<ServiceMethod> getServiceMethods() {
        // Returns a live view of the map's values, in HashMap order.
        return serviceMethodsMap.values();
    }

    @Override
    public ServiceMethod getServiceMethod(String serviceMethodName) {
        // Returns null for a name that no function import registered.
        return serviceMethodsMap.get(serviceMethodName);
    }

    @Override
    public Collection<Class<?>> getFunctionClass() {
        return functionClasses;
    }

    @Override
    public Collection<ServiceMethod> getAfterServiceMethods() {
        return afterServiceMethods;
    }

    @Override
    public Collection<ServiceMethod> getBeforeServiceMethods() {
        return beforeServiceMethods;
    }

    @Override
    public ServiceMethod getQueryInterceptor(Class<?> clazz) {
        // Returns null when no interceptor named this class.
        return queryInterceptorsMap.get(clazz);
    }
}
