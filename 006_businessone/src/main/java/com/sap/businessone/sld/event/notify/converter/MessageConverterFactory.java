/*
 * Returns a fresh converter on each call. isSecured is private and never changed here, so callers
 * always get MostSecuredMsgConverter, whatever the event type.
 */
package com.sap.businessone.sld.event.notify.converter;

import com.sap.businessone.sld.event.EventType;

public final class MessageConverterFactory {
	private static boolean isSecured = true;

	public static MessageConverter getMessageConverter(EventType eventType) {
		return isSecured ? new MostSecuredMsgConverter() : new DefaultMsgConverter();
	}
}
