/*
 * Configures the CometD server once, at the moment the CometD servlet stores it as a servlet
 * context attribute. Only the add event does anything: a server that arrives by replacing the
 * attribute is not configured, and removal needs no cleanup.
 */
package com.sap.businessone.sld.notification;

import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;

import org.cometd.bayeux.server.BayeuxServer;

/**
 * Sets up the notification server when the CometD servlet publishes it in the servlet context:
 * handshakes need a logged-on session (SldSecurityPolicy), and subscriptions may carry a condition
 * (ConditionalSubscriptionExtension).
 */
public class NotificationInitializer implements ServletContextAttributeListener {

	@Override
	public void attributeAdded(ServletContextAttributeEvent event) {
		// Other context attributes pass through untouched, and the cast relies on the value under
		// this name being a BayeuxServer.
		if (BayeuxServer.ATTRIBUTE.equals(event.getName())) {
			BayeuxServer bayeux = (BayeuxServer) event.getValue();
			// Each added server gets its own new policy and extension instance.
			bayeux.setSecurityPolicy(new SldSecurityPolicy());
			bayeux.addExtension(new ConditionalSubscriptionExtension());
		}
	}

	@Override
	public void attributeRemoved(ServletContextAttributeEvent event) {
	}

	@Override
	public void attributeReplaced(ServletContextAttributeEvent event) {
	}
}
