/*
 * Queues intercepted calls for each thread instead of running them, then runs them in arrival
 * order when commit is called on that same thread.
 */
package com.sap.amqp;

import java.util.ArrayList;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class TransactionInterceptor implements MethodInterceptor {

    /**
     * Each thread has its own list, so calls queued on one thread never run through commit on
     * another.
     */
    private final ThreadLocal<List<MethodInvocation>> invocations = new ThreadLocal<>();

    /**
     * Every call is queued and answered with null, whatever its method.
     */
    public Object invoke(MethodInvocation invocation) throws Throwable {
        getInvocations().add(invocation);
        /*
         * could be anything
         */
        return null;
    }

    private List<MethodInvocation> getInvocations() {
        List<MethodInvocation> methodInvocations = invocations.get();
        if (methodInvocations == null) {
            methodInvocations = new ArrayList<>();
            invocations.set(methodInvocations);
        }
        return methodInvocations;
    }

    public void commit() throws Throwable {
        try {
            for (MethodInvocation invocation : getInvocations()) {
                invocation.proceed();
            }
        } finally {
            getInvocations().clear();
        }
    }
}
