/*
 * Builds an AmqpTemplate proxy whose interface calls go through the TransactionInterceptor, so
 * they only reach the target when that interceptor commits.
 */
package com.sap.amqp;

import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.config.AbstractFactoryBean;

public class TransactionalAmqpTemplate extends AbstractFactoryBean<AmqpTemplate> {

    private AmqpTemplate target;
    private TransactionInterceptor transactionInterceptor;

    public void setTarget(AmqpTemplate target) {
        this.target = target;
    }

    public void setTransactionInterceptor(TransactionInterceptor transactionInterceptor) {
        this.transactionInterceptor = transactionInterceptor;
    }

    public Class<?> getObjectType() {
        return AmqpTemplate.class;
    }

    @Override
    protected AmqpTemplate createInstance() throws Exception {
        ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.addInterface(AmqpTemplate.class);
        // Both setters must run before the proxy is created, because the interceptor and target
        // are read only here and the interceptor is the only advice.
        proxyFactory.addAdvice(transactionInterceptor);
        proxyFactory.setTarget(target);
        return (AmqpTemplate) proxyFactory.getProxy();
    }

}
