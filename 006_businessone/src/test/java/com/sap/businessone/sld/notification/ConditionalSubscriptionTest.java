/*
 * Drives the two CometD extensions without a server. ConditionalSubscriptionExtension.rcvMeta
 * receives subscribe and unsubscribe meta messages, strips the query from the subscription and
 * records or drops the condition on the session. SendMsgByConditionExtension.send later reads that
 * session state and returns the message unchanged or null to drop it. The session is a map-backed
 * dynamic proxy, so its attribute store is the only state the two extensions share, and each
 * session() call starts empty.
 */
package com.sap.businessone.sld.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.ServerMessageImpl;
import org.junit.jupiter.api.Test;

/**
 * A client subscribes to resource changes with a filter ("/resources/Tenants?$filter=..."); the
 * server keeps the condition on the session and delivers only the changes that match it.
 */
class ConditionalSubscriptionTest {

	/** A CometD session that keeps its attributes in a map. */
	private static ServerSession session() {
		// A new map per call keeps every proxy session independent, which the
		// session-without-conditions case relies on.
		Map<String, Object> attributes = new HashMap<String, Object>();
		// Only getAttribute and setAttribute are answered. Any other call throws
		// UnsupportedOperationException, so the test fails if an extension uses more of the
		// session than its attributes.
		return (ServerSession) Proxy.newProxyInstance(ServerSession.class.getClassLoader(),
				new Class<?>[] { ServerSession.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getAttribute":
						return attributes.get(args[0]);
					case "setAttribute":
						attributes.put((String) args[0], args[1]);
						return null;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	/**
	 * The message mimics a property-change notification: a "data" list of maps that carry the
	 * property name with its new and old values, on the Tenants channel.
	 */
	private static ServerMessage.Mutable statusChange(String newValue, String oldValue) {
		Map<String, Object> property = new HashMap<String, Object>();
		property.put("propertyName", "Status");
		property.put("propertyNewValue", newValue);
		property.put("propertyOldValue", oldValue);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("data", Collections.<Map<String, Object>>singletonList(property));
		ServerMessageImpl message = new ServerMessageImpl();
		message.setChannel("/resources/Tenants");
		message.setData(data);
		return message;
	}

	@Test
	void deliversOnlyChangesMatchingTheSubscribedFilter() {
		ServerSession client = session();
		ServerMessageImpl subscribe = new ServerMessageImpl();
		subscribe.setChannel(Channel.META_SUBSCRIBE);
		// The subscription is URL-encoded here ("%24" and "%20"), while the unsubscribe test uses
		// the plain form, so both spellings are covered.
		subscribe.put("subscription", "/resources/Tenants?%24filter=Status%20eq%20Online");

		new ConditionalSubscriptionExtension().rcvMeta(client, subscribe);
		// rcvMeta rewrites the subscription in place to the bare channel, so the client ends up on
		// the ordinary channel and the query survives only as session state.
		assertEquals("/resources/Tenants", subscribe.get("subscription"));

		SendMsgByConditionExtension filter = new SendMsgByConditionExtension();
		ServerMessage wentOnline = statusChange("Online", "Offline");
		ServerMessage maintenance = statusChange("Maintenance", "Offline");
		// Both changes have the old value Offline, so only the new value decides. "Online" meets
		// "Status eq Online" and the very same instance is returned; "Maintenance" does not and
		// gives null.
		assertSame(wentOnline, filter.send(client, wentOnline));
		assertNull(filter.send(client, maintenance));

		ServerMessage other = statusChange("Maintenance", "Offline");
		((ServerMessage.Mutable) other).setChannel("/resources/Customers");
		// A channel with no recorded condition is passed through even though its data would fail
		// the Tenants filter.
		assertSame(other, filter.send(client, other), "a channel without condition passes");
		assertSame(maintenance, filter.send(session(), maintenance), "a session without conditions gets all");
	}

	@Test
	void unsubscribingDropsTheCondition() {
		ServerSession client = session();
		ServerMessageImpl subscribe = new ServerMessageImpl();
		subscribe.setChannel(Channel.META_SUBSCRIBE);
		subscribe.put("subscription", "/resources/Tenants?$filter=Status eq Online");
		ConditionalSubscriptionExtension subscriptions = new ConditionalSubscriptionExtension();
		subscriptions.rcvMeta(client, subscribe);

		ServerMessageImpl unsubscribe = new ServerMessageImpl();
		unsubscribe.setChannel(Channel.META_UNSUBSCRIBE);
		unsubscribe.put("subscription", "/resources/Tenants?$filter=Status eq Online");
		// Unsubscribing with the same text removes the condition, so a change that was filtered
		// before now passes.
		subscriptions.rcvMeta(client, unsubscribe);

		ServerMessage maintenance = statusChange("Maintenance", "Offline");
		assertSame(maintenance, new SendMsgByConditionExtension().send(client, maintenance));
	}
}
