/*
 * CometD security policy. A handshake needs a logged-in HTTP session, and a successful one
 * attaches the permission and condition filters to the new session. Only server-side sessions may
 * publish on resource channels, while creating channels and subscribing are always allowed.
 */
package com.sap.businessone.sld.notification;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.SecurityPolicy;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;

public class SldSecurityPolicy implements SecurityPolicy {

	@Override
	public boolean canCreate(BayeuxServer server, ServerSession session, String channelId, ServerMessage message) {
		return true;
	}

	@Override
	public boolean canHandshake(BayeuxServer server, ServerSession session, ServerMessage message) {
		// The server's own (local) sessions, such as those of the notification services, handshake
		// outside any HTTP request.
		if (session.isLocalSession()) {
			return true;
		}
		// Only a Boolean LOGIN_STATUS counts; an absent value or any other type refuses the
		// handshake.
		Object obj=server.getContext().getHttpSessionAttribute("LOGIN_STATUS");  
		if(obj!=null&&obj instanceof Boolean){
			Boolean logined=(Boolean)obj;
			if(logined){
				// User info is copied before the extensions are added because
				// ODataAuthorizerExtension reads it on every send. A false status skips this setup
				// and refuses the handshake.
				session.setAttribute("LOGIN_USER_INFO", server.getContext().getHttpSessionAttribute("LOGIN_USER_INFO"));
				session.addExtension(new ODataAuthorizerExtension());
				session.addExtension(new SendMsgByConditionExtension());
			}
			return logined;
		}
		return false;
	}

	@Override
	public boolean canPublish(BayeuxServer server, ServerSession session, ServerChannel channel, ServerMessage message) {
		// Publishes with no session or from a local session are always allowed. Remote clients are
		// refused on any channel that resolves as a resource channel.
		if(session==null||session.isLocalSession()){
			return true;
		}
		//resource change notifications are only published by the server
		return Resource.resolveChannel(channel.getId())==null;
	}

	@Override
	public boolean canSubscribe(BayeuxServer server, ServerSession session, ServerChannel channel, ServerMessage message) {
		
		return true;
	}   
	
}
