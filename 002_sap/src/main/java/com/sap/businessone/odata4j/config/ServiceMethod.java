/*
 * Describes one invocable method in one of three roles, chosen by the constructor used. A function
 * import copies its name, HTTP method, return shape and parameters from FunImportInfo. A before or
 * after handler carries a match pattern and an order. A query interceptor holds only its owner
 * class and method. Fields a constructor does not set keep their defaults: pattern "*", order 0,
 * isCollection false, and null for the rest.
 */
package com.sap.businessone.odata4j.config;

import java.lang.reflect.Method;
import java.util.Collection;

public class ServiceMethod {
    private FunImportInfo funImportInfo;
    private String serviceName;
    private Class<?> ownerClass;
    private boolean isCollection = false;
    private Class<?> returnType;
    private Method method;
    private String httpMethod;
    /**
     * Function imports and interceptors keep this default; handler instances take the annotation's
     * format instead.
     */
    private String pattern = "*";
    private int order = 0;

    public ServiceMethod(FunImportInfo funImportInfo) {
        this.serviceName = funImportInfo.getServiceName();
        this.method = funImportInfo.getServiceMethod();
        this.ownerClass = funImportInfo.getFunctionClassInfo().getType();
        this.httpMethod = funImportInfo.getHttpMethod();
        this.isCollection = funImportInfo.isReturnCollection();
        this.returnType = funImportInfo.getReturnType();
        this.funImportInfo = funImportInfo;
    }

    public ServiceMethod(Class<?> ownerClass, Method method, String pattern, int order) {
        this.ownerClass = ownerClass;
        this.method = method;
        this.pattern = pattern;
        this.order = order;
    }

    public ServiceMethod(Class<?> ownerClass, Method method) {
        this.method = method;
        this.ownerClass = ownerClass;
    }

    /**
     * Delegates to the FunImportInfo, which only the first constructor sets.
     */
    public Collection<ParamInfo> getParameters() {
        return funImportInfo.getParamInfos();
    }

    public String getServiceName() {
        return serviceName;
    }

    public Class<?> getReturnType() {
        return returnType;
    }

    public Class<?> getOwnerClass() {
        return ownerClass;
    }

    public Method getMethod() {
        return method;
    }

    public boolean isReturnCollection() {
        return isCollection;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public int getOrder() {
        return order;
    }

    public String getPattern() {
        return pattern;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes serviceName alone, matching equals; with a null name the result is 31 * 1 + 0 =
        // 31, so every handler and interceptor instance shares that hash.
        result = prime * result + ((serviceName == null) ? 0 : serviceName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so an instance of a subclass never equals a
        // ServiceMethod.
        if (getClass() != obj.getClass())
            return false;
        ServiceMethod other = (ServiceMethod) obj;
        // Handler and interceptor instances all have a null serviceName, so they compare equal to
        // one another.
        if (serviceName == null) {
            if (other.serviceName != null)
                return false;
        } else if (!serviceName.equals(other.serviceName))
            return false;
        return true;
    }

}
