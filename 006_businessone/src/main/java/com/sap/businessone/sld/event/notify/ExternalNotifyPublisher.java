/*
 * Handler that forwards landscape change events to external message services. It is registered for
 * every creation, update and deletion type except the storage ones, and not for
 * Perf_Method_Invocation or External_URL_Setup. invoke fetches the producer list and, with no
 * producers, only logs. Otherwise it converts the event once, using the converter chosen for its
 * type, and submits one send per producer to ExecutionManager, using the event type's name as the
 * topic.
 */
package com.sap.businessone.sld.event.notify;

import com.sap.businessone.sld.event.Event;
import com.sap.businessone.sld.event.EventHandler;
import com.sap.businessone.sld.event.EventType;
import com.sap.businessone.sld.event.annotation.EventConsumer;
import com.sap.businessone.sld.event.notify.converter.MessageConverter;
import com.sap.businessone.sld.event.notify.converter.MessageConverterFactory;
import com.sap.businessone.sld.utils.ExecutionManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventConsumer(type = { EventType.DBInst_Creation, EventType.DBInst_Update, EventType.DBInst_Deletion,
		EventType.CommonDB_Creation, EventType.CommonDB_Update, EventType.CommonDB_Deletion,
		EventType.SUnit_Creation, EventType.SUnit_Update, EventType.SUnit_Deletion, EventType.ServiceProvider_Creation,
		EventType.ServiceProvider_Update, EventType.ServiceProvider_Deletion, EventType.Tenant_Creation,
		EventType.Tenant_Update, EventType.Tenant_Deletion, EventType.CompanyDB_Credential_Creation,
		EventType.CompanyDB_Credential_Update, EventType.CompanyDB_Credential_Deletion, EventType.Reseller_Creation,
		EventType.Reseller_Update, EventType.Reseller_Deletion, EventType.Customer_Creation,
		EventType.Customer_Update, EventType.Customer_Deletion, EventType.DomainUserBinding_Creation,
		EventType.DomainUserBinding_Update, EventType.DomainUserBinding_Deletion, EventType.B1UserBinding_Creation,
		EventType.B1UserBinding_Update, EventType.B1UserBinding_Deletion, EventType.TrialRequest_Creation,
		EventType.TrialRequest_Deletion, EventType.TrialRequest_Update })
public class ExternalNotifyPublisher implements EventHandler {

	private static final Logger logger = LoggerFactory.getLogger(ExternalNotifyPublisher.class);

	// Filled when the class is first initialized, with one producer per ServiceProvider name found
	// under the notify package; a later class with the same name replaces an earlier one.
	private static Map<String, NotifyMsgProducer> producerInstances = new ConcurrentHashMap<>();

	static {
		MessageServiceHelper.populateMsgProducerImpl(producerInstances,
				"com.sap.businessone.sld.event.notify");
	}

	@Override
	public void invoke(Event event) {
		Collection<NotifyMsgProducer> producers = getProducers();
		if (producers == null || producers.isEmpty()) {
			logger.info("No external message service configured;skip outside publishing");
		} else {
			MessageConverter writer = MessageConverterFactory.getMessageConverter(event.getType());
			// The message string is built once and shared by all sends, so a converter failure
			// here stops publishing to every producer.
			String notifyData = writer.toMessage(event);
			if (logger.isDebugEnabled()) {
				logger.debug("notification outside: " + notifyData);
			}
			producers.stream().forEach((msgProducer) -> {
				ExecutionManager.getInstance().submit(() -> {
					msgProducer.sendMessage(notifyData, event.getType().name());
				});
			});

		}
	}

	private synchronized List<NotifyMsgProducer> getProducers() {

		return Collections.emptyList();
	}

}
