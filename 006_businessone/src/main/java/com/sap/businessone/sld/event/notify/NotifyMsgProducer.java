package com.sap.businessone.sld.event.notify;

/**
 * Outbound message channel: reports its connection state and sends messages to topics.
 */
public interface NotifyMsgProducer {

	boolean isConnected();
	
	boolean sendMessage(String metaData, String topic);
}
