/*
 * Parses "channel?condition" subscription strings and keeps at most one ConditionalChannel per
 * channel name. ConditionalSubscriptionExtension keeps one holder per session, and
 * SendMsgByConditionExtension reads it when delivering messages.
 */
package com.sap.businessone.sld.notification;

import java.util.HashMap;

public class ConditionalChannels {
	private HashMap<String,ConditionalChannel> channel2conditions=new HashMap<String,ConditionalChannel>();
	
	/**
	 * Splits at the first '?'. For example, "/resources/Items?$filter=x" gives channel
	 * "/resources/Items" and condition "$filter=x". Without a '?' it returns null, and callers
	 * then leave the subscription untouched.
	 */
	public static ConditionalChannel parserChannel(String subscription){
		int index=subscription.indexOf("?");
		if(index==-1){
			return null; //analyse error;
		}
		String channel=subscription.substring(0,index);
		String condition=subscription.substring(index+1);

		ConditionalChannel result=new ConditionalChannel();
		result.setChannel(channel);
		result.setCondition(condition);
		return result;
	}	
	
	/**
	 * Keyed by channel only, so adding a second condition for the same channel replaces the first.
	 */
	public void add(ConditionalChannel conditionChannel){
		this.channel2conditions.put(conditionChannel.getChannel(),conditionChannel);
	}
	
	public void remove(ConditionalChannel conditionChannel){
		this.channel2conditions.remove(conditionChannel.getChannel());
	}
	
	public ConditionalChannel get(String channel){
		return this.channel2conditions.get(channel);
	}
}
