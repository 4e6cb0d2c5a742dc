package com.sap.odataframework.invoker;

import com.sap.odataframework.config.definition.InstanceMethodDefinition;
import com.sap.odataframework.config.definition.ParamDefinition;

import org.springframework.beans.factory.BeanFactory;

/**
 * Base for invokers bound to one method definition. The owner bean is resolved from the bean
 * factory at call time.
 */
public abstract class AbstractMethodInvoker<T extends InstanceMethodDefinition> implements MethodInvoker<T> {

	protected InstanceMethodDefinition definition;
	protected BeanFactory beanFactory;

	public AbstractMethodInvoker(InstanceMethodDefinition definition,
			BeanFactory beanFactory) {
		this.definition = definition;
		this.beanFactory = beanFactory;
	}

	@Override
	public Object invoke(Object[] arguments) {
		this.checkArguments(arguments);
		return this.invokeMethod(arguments);
	}

	abstract Object invokeMethod(Object[] arguments);

	/**
	 * Returns true for a null array. It returns false when any non-null argument's class is not
	 * exactly the type of the parameter at the same position; subclasses and boxed values of
	 * primitive parameters do not match.
	 */
	protected boolean checkArguments(Object... arguments) {
		if (arguments == null) {
			return true;
		}
		int index = 0;
		for (ParamDefinition paramDef : this.definition
				.findParamDefinitions()) {
			if (index < arguments.length) {
				Object arg = arguments[index];
				if (arg != null && arg.getClass() != paramDef.getType()) {
					return false;
				}
			}
			index++;
		}
		return true;
	}

}
