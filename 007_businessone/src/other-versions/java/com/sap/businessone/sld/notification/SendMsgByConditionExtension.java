/*
 * Per-session outgoing filter that applies the condition a client gave when subscribing. On each
 * send, it looks up the session's ConditionalChannels by the message's exact channel. Only
 * resource channels with a stored condition are tested; every other message is delivered
 * unchanged.
 */
package com.sap.businessone.sld.notification;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerMessage.Mutable;
import org.cometd.bayeux.server.ServerSession;

public class SendMsgByConditionExtension implements ServerSession.Extension {

	public SendMsgByConditionExtension(){
	}

	@Override
	public boolean rcv(ServerSession session, Mutable message) {
		return true;
	}

	@Override
	public boolean rcvMeta(ServerSession session, Mutable message) {
		return true;
	}

	@Override
	public ServerMessage send(ServerSession session, ServerMessage message) {
		ConditionalChannels conditionalChannels=(ConditionalChannels)session.getAttribute(ConditionalSubscriptionExtension.ATT_CONDITIONAL_CHANNELS);
		if(conditionalChannels==null){
			return message;
		}else{
			String channel=message.getChannel();
			// The lookup is by exact channel, so a condition stored for "/resources/Items" is not
			// applied to messages on "/resources/Items(A1)".
			ConditionalChannel condition=conditionalChannels.get(channel);
			if(condition!=null){
				Resource resource=Resource.resolveChannel(channel);
				if(resource!=null){ //sld special resource notification
					if(checkCondition(message,condition)){
						return message;
					}else{
						return null;
					}
				}else{
					return message;
				}
			}else{
				return message;
			}
		}
	}


	/**
	 * Supports a single $filter made of three space-separated tokens: property, operator, value.
	 * Only "eq" can match. For example, "CardName eq Foo" passes if any data entry named CardName
	 * has "Foo" as its new or old value. A missing or empty filter passes everything; any other
	 * token count blocks the message.
	 */
	private boolean checkCondition(ServerMessage message,ConditionalChannel condition){
		try{
			Map<String,String> map=condition.getConditionAsMap();
			String filter=map.get("$filter");
			if(filter==null||filter.isEmpty()){
				return true;
			}
			
			String[] values=filter.split(" ");
			if(values.length==3){
				String propName=values[0];
				String op=values[1];
				String value=values[2];
				// Reads the "data" list built by ResourceChangeNotificationService.covertToMap.
				Map<String,Object> msgData=(Map<String,Object>)message.getDataAsMap();
				List<Map<String,Object>> properies= (List<Map<String,Object>>)msgData.get("data") ;
				for(Map<String,Object> propertiesMap:properies){
					String name=(String)propertiesMap.get("propertyName");
					if(propName.equals(name)){
						String newValue=(String)propertiesMap.get("propertyNewValue");
						String oldValue=(String)propertiesMap.get("propertyOldValue");
						if("eq".equals(op)){
							if(value.equals(newValue)||value.equals(oldValue)){
								return true;
							}
						}
					}
				}
				
				return false;
			}else{
				return false;
			}
		}catch(UnsupportedEncodingException e){
			// An UnsupportedEncodingException from getConditionAsMap blocks the message.
			return false;
		}
	}
	
	@Override
	public boolean sendMeta(ServerSession session, Mutable message) {
		return true;
	}

}
