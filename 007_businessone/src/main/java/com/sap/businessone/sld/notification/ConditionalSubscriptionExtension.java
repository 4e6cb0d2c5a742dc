/*
 * Intercepts meta subscribe and unsubscribe messages so a client can append a condition after '?'.
 * The condition is recorded in a ConditionalChannels stored on the session under
 * ATT_CONDITIONAL_CHANNELS. The message is then rewritten to name only the plain channel, so the
 * server subscribes the client to that channel. SendMsgByConditionExtension later reads the stored
 * condition to filter what this session receives.
 */
package com.sap.businessone.sld.notification;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ServerMessage.Mutable;
import org.cometd.bayeux.server.ServerSession;

public class ConditionalSubscriptionExtension implements BayeuxServer.Extension {

	/**
	 * Session attribute key shared with SendMsgByConditionExtension, which reads the holder stored
	 * under it on every send.
	 */
	public final static String ATT_CONDITIONAL_CHANNELS="att_conditional_channels";
	public ConditionalSubscriptionExtension(){
	}

	@Override
	public boolean rcv(ServerSession session, Mutable message) {
		return true;
	}

	@Override
	public boolean rcvMeta(ServerSession session, Mutable message) {
		// Every meta message is passed on by returning true; subscribe and unsubscribe are only
		// rewritten, never rejected.
		if(Channel.META_SUBSCRIBE.equals(message.getChannel())){
			processConditionalSubcription(session,message);
		}else if (Channel.META_UNSUBSCRIBE.equals(message.getChannel())){
			processConditionalUnsubscription(session,message);
		}
		return true;
	}
	
	private void processConditionalSubcription(ServerSession session,Mutable msg){
		// A subscription without '?' parses to null and is left unchanged, so ordinary channels
		// subscribe as usual.
		String subscription=(String)msg.get("subscription");
		ConditionalChannel conditionChannel=ConditionalChannels.parserChannel(subscription);
		if(conditionChannel!=null){
			ConditionalChannels conditionalChannels=getConditionalChannels(session);
			// Subscribing again to the same channel replaces the earlier condition for this
			// session.
			conditionalChannels.add(conditionChannel);
			//change raw subscription to dest subscription
			msg.put("subscription", conditionChannel.getChannel());
		}
	}
	
	private void processConditionalUnsubscription(ServerSession session,Mutable msg){
		String subscription=(String)msg.get("subscription");
		ConditionalChannel conditionChannel=ConditionalChannels.parserChannel(subscription);
		if(conditionChannel!=null){
			ConditionalChannels conditionalChannels=getConditionalChannels(session);
			// Removal matches on the channel part only, so the condition text in the unsubscribe
			// need not equal the one used to subscribe.
			conditionalChannels.remove(conditionChannel);
			//change raw subscription to dest subscription
			msg.put("subscription", conditionChannel.getChannel());
		}
	}	
	
	/**
	 * Creates the holder lazily on first use and stores it on the session, so later subscribes and
	 * the send-side filter share the same instance.
	 */
	private ConditionalChannels getConditionalChannels(ServerSession session){
		ConditionalChannels result=(ConditionalChannels)session.getAttribute(ATT_CONDITIONAL_CHANNELS);
		if(result==null){
			result=new ConditionalChannels();
			session.setAttribute(ATT_CONDITIONAL_CHANNELS, result);
		}
		return result;
	}
	
	@Override
	public boolean send(ServerSession from, ServerSession to, Mutable message) {

		return true;
	}

	@Override
	public boolean sendMeta(ServerSession session, Mutable message) {

		return true;
	}

}
