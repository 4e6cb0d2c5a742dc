/*
 * Finds and instantiates NotifyMsgProducer classes marked with ServiceProvider by scanning a
 * package. getMessageProducer returns a fresh instance for one provider name, while
 * populateMsgProducerImpl fills a caller's map with an instance of every provider it finds.
 */
package com.sap.businessone.sld.event.notify;

import com.sap.businessone.sld.event.notify.serviceProvider.ServiceProvider;
import com.sap.businessone.sld.utils.ClassHelper;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MessageServiceHelper {

	private static final Logger logger = LoggerFactory.getLogger(MessageServiceHelper.class);

	private static final String DEF_PACKAGE = "com.sap.businessone.sld.event.notify";

	public static NotifyMsgProducer getMessageProducer(String spName) {
		return findMsgProducerImpl(DEF_PACKAGE, spName);
	}

	/**
	 * Names match ignoring case, so "Mq" finds a provider named "MQ". If creating a matching class
	 * fails, the scan continues, and when no instance is returned a RuntimeException is thrown.
	 */
	private static NotifyMsgProducer findMsgProducerImpl(String packageName, String spName) {

		Set<Class<?>> classList = ClassHelper
				.getClassesInstances(packageName);
		if (classList != null) {
			for (Class<?> cls : classList) {
				try {
					ServiceProvider sp = cls.getAnnotation(ServiceProvider.class);
					if (sp == null || (!spName.equalsIgnoreCase(sp.name()))) {
						continue;
					}

					NotifyMsgProducer spProducer = (NotifyMsgProducer) cls.newInstance();
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("Service Provider: %s, Impl: %s", spName, cls.getName()));
					}

					return spProducer;

				} catch (Exception e) {
					logger.error("Error on initializing service providers for external notification", e);
				}
			}
		}

		String errorMsg = String.format("Can't find service provider by name %s under package %s",
				spName, packageName);
		logger.error(errorMsg);
		throw new RuntimeException(errorMsg);
	}

	/**
	 * Keys are provider names exactly as written in the annotation. Classes that fail to
	 * instantiate are logged and left out, and the map keeps whatever entries were already added.
	 */
	static void populateMsgProducerImpl(Map<String, NotifyMsgProducer> producerInstances,
			String packageName) {

		Set<Class<?>> classList = ClassHelper
				.getClassesInstances(packageName);
		if (classList != null) {
			for (Class<?> cls : classList) {
				try {
					ServiceProvider sp = cls.getAnnotation(ServiceProvider.class);
					if (sp == null) {
						continue;
					}
					String spName = sp.name();
					NotifyMsgProducer spProducer = (NotifyMsgProducer) cls.newInstance();

					producerInstances.put(spName, spProducer);

					if (logger.isDebugEnabled()) {
						logger.debug(String.format("Service Provider: %s, Impl: %s", spName, cls.getName()));
					}
				} catch (Exception e) {
					logger.error("Error on initializing service providers for external notification", e);
				}
			}
		}

	}
}
