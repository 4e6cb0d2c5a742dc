/*
 * Runs every AOP method definition in collection order, each on the bean of its owner type with
 * the same arguments, returning the last result or null when there are none. The first reflective
 * failure is wrapped in SystemException and stops the remaining calls.
 */
package com.sap.odataframework.invoker;

import com.sap.odataframework.config.definition.InstanceMethodDefinition;
import com.sap.sbo.common.exception.SystemException;

import java.util.Collection;

import org.springframework.beans.factory.BeanFactory;

public class AopMethodInvoker implements
		MethodInvoker<InstanceMethodDefinition> {

	private Collection<InstanceMethodDefinition> definitions;
	private BeanFactory beanFactory;

	public AopMethodInvoker(
			Collection<InstanceMethodDefinition> definitions,
			BeanFactory beanFactory) {
		this.definitions = definitions;
		this.beanFactory = beanFactory;
	}

	@Override
	public Object invoke(Object[] arguments) {
		Object returnValue = null;
		for(InstanceMethodDefinition definition : definitions) {
			Class<?> ownerType = definition.getOwnerType();
			Object owner = this.beanFactory.getBean(ownerType);
			try {
				returnValue = definition.getInvokeMethod().invoke(owner,arguments);
			}
			catch(Exception e) {
				throw new SystemException(e);
			}
		}
		return returnValue;
	}
}
