/*
 * Invokes one configured method on the bean of its owner type, fetched from the BeanFactory on
 * each call; any exception from the reflective call, including one the method throws, becomes
 * SystemException.
 */
package com.sap.odataframework.invoker;

import com.sap.odataframework.config.definition.InstanceMethodDefinition;
import com.sap.sbo.common.exception.SystemException;

import org.springframework.beans.factory.BeanFactory;

public class DefaultMethodInvoker extends AbstractMethodInvoker<InstanceMethodDefinition>{

	public DefaultMethodInvoker(InstanceMethodDefinition definition, BeanFactory beanFactory) {
		super(definition,beanFactory);
	}

	@Override
	Object invokeMethod(Object[] arguments) {
		Class<?> ownerType = this.definition.getOwnerType();
		Object owner = this.beanFactory.getBean(ownerType);
		try {
			return this.definition.getInvokeMethod().invoke(owner,arguments);
		}
		catch(Exception e) {
			throw new SystemException(e);
		}
	}

}
