/*
 * Runs for every bean the container creates and, after initialization, swaps any
 * StringHttpMessageConverter for a freshly built StringMessageProcessor.
 */
package com.sap.odataframework.spring;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.http.converter.StringHttpMessageConverter;

/**
 * Bean processor that replaces the initialized StringHttpMessageConverter with a StringMessageProcessor
 * that does not write the Accept-Charset header.
 *
 */
public class StringMessageBeanProcessor implements BeanPostProcessor
{

    /**
     * Whatever this returns is what the container keeps, so the original converter instance is
     * discarded and none of its configuration carries over.
     */
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException
    {
        Object returnBean = bean;

        // Subclasses of StringHttpMessageConverter also match, and all other beans pass through
        // unchanged.
        if (bean instanceof StringHttpMessageConverter) {
            StringMessageProcessor messageConverter = new StringMessageProcessor();
            messageConverter.setWriteAcceptCharset(false);

            returnBean = messageConverter;
        }

        return returnBean;
    }

    /**
     * Nothing is needed before initialization; every bean is returned as is.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException
    {
        return bean;
    }

}
