/*
 * Resolves method definitions from OData service configuration and wraps them in a new invoker on
 * each call, sharing the BeanFactory Spring supplies through setBeanFactory. The config stored on
 * the current HTTP request takes precedence; without a request or that attribute, lookups fall
 * back to the configs held by the factory.
 */
package com.sap.odataframework.invoker;

import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.odataframework.config.ODataAOPType;
import com.sap.odataframework.config.ODataServiceConfig;
import com.sap.odataframework.config.ODataServiceConfigFactory;
import com.sap.odataframework.config.OperationType;
import com.sap.odataframework.config.definition.InstanceMethodDefinition;
import com.sap.sbo.common.exception.SystemException;

import java.util.Collection;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;

public class MethodInvokerFactoryImpl implements MethodInvokerFactory, BeanFactoryAware {

	@Autowired
	private ODataServiceConfigFactory oDataServiceConfigFactory;
	private BeanFactory beanFactory;

	public MethodInvokerFactoryImpl() {
	}

	@Override
	public MethodInvoker<InstanceMethodDefinition> findAOPMethodInvoker(
			ODataAOPType type) {
		return new AopMethodInvoker(this.getAOPMethodDefinition(type),this.beanFactory);
	}

	@Override
	public MethodInvoker<InstanceMethodDefinition> findCrudMethodInvoker(
			Class<?> entityType, OperationType type) {
		return new DefaultMethodInvoker(this.geCrudMethodDefinition(entityType,
				type),this.beanFactory);
	}

	@Override
	public MethodInvoker<InstanceMethodDefinition> findFunImportMethodInvoker(
			String methodName) {
		return new DefaultMethodInvoker(this.getImportMethodDefinition(methodName),this.beanFactory);
	}

	/**
	 * With a request config, its answer is returned as is, even null; otherwise the first config
	 * that knows the service name wins, and none raises SystemException P132S361.
	 */
	private InstanceMethodDefinition getImportMethodDefinition(
			String serviceName) {
		ODataServiceConfig currentConfig = this.getODataServiceConfig();
		if (currentConfig != null) {
			return currentConfig.findFunImportInfoByServiceName(serviceName);
		}
		for (ODataServiceConfig config : this.oDataServiceConfigFactory
				.getODataServiceConfigs()) {
			InstanceMethodDefinition method = config
					.findFunImportInfoByServiceName(serviceName);
			if (method != null) {
				return method;
			}
		}
		throw new SystemException("P132S361", new Object[]{serviceName});
	}

	private ODataServiceConfig getODataServiceConfig() {
		// Outside an HTTP request there is no per-request config, so callers search all configs.
		if (WebContext.getHttpServletRequest() == null) {
			return null;
		}
		ODataServiceConfig config = (ODataServiceConfig) WebContext
				.getHttpServletRequest().getAttribute(
						"odata4j.service.conf");
		return config;
	}

	/**
	 * Same precedence as function imports: request config first, then the first config with a
	 * definition for this entity type and operation, else SystemException P132S362.
	 */
	private InstanceMethodDefinition geCrudMethodDefinition(
			Class<?> entityType, OperationType type) {
		ODataServiceConfig currentConfig = this.getODataServiceConfig();
		if (currentConfig != null) {
			return currentConfig.findCrudMethodDefinition(
					entityType, type);
		}
		for (ODataServiceConfig config : this.oDataServiceConfigFactory
				.getODataServiceConfigs()) {
			InstanceMethodDefinition def = config
					.findCrudMethodDefinition(entityType,
							type);
			if (def != null) {
				return def;
			}
		}
		throw new SystemException("P132S362", new Object[]{entityType});
	}

	private Collection<InstanceMethodDefinition> getAOPMethodDefinition(
			ODataAOPType type) {
		ODataServiceConfig currentConfig = this.getODataServiceConfig();
		// Without a request config the first config from the factory is used, so AOP definitions
		// in later configs are not seen here.
		if (currentConfig == null) {
			// TODO we just used the first ODataServiceConfig
			currentConfig = this.oDataServiceConfigFactory
					.getODataServiceConfigs().iterator().next();
		}
		if (currentConfig != null) {
			return currentConfig.findAopMethodDefinitionByType(type);
		}
		throw new SystemException("P132S363", new Object[]{type});
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

}
