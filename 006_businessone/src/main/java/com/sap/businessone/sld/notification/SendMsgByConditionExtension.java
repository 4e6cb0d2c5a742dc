/*
 * Filters outgoing CometD messages per recipient. When the recipient holds a conditional channel
 * for the message's channel and Resource.resolveChannel recognises that channel, the message is
 * delivered only if its data satisfies the condition's $filter; otherwise it passes through
 * unchanged. Incoming and meta messages are never altered or dropped.
 */
package com.sap.businessone.sld.notification;

import com.sap.businessone.sld.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SendMsgByConditionExtension, the received messages will be sent out by the condition
 * 
 *
 */
public class SendMsgByConditionExtension implements ServerSession.Extension {

    private static final Logger logger = LoggerFactory.getLogger(SendMsgByConditionExtension.class);

    @Override
    public boolean rcv(ServerSession from, ServerMessage.Mutable message) {
        // Returning true lets every incoming message continue unchanged.
        return true;
    }

    @Override
    public boolean rcvMeta(ServerSession from, ServerMessage.Mutable message) {
        return true;
    }

    @Override
    public ServerMessage send(ServerSession to, ServerMessage message) {
        ConditionalChannels conditionalChannels = (ConditionalChannels) to
                .getAttribute("att_conditional_channels");
        // Sessions without conditional channels receive every message.
        if (conditionalChannels == null) {
            return message;
        }

        String channel = message.getChannel();
        ConditionalChannel condition = conditionalChannels.get(channel);
        // A message is filtered only when a condition exists for its exact channel and
        // resolveChannel returns non-null; every other case falls through and the message is sent.
        if (condition != null) {
            if (Resource.resolveChannel(channel) != null) {
                if (checkCondition(message, condition)) {
                    return message;
                } else {
                    // Returning null from send drops the message for this recipient only.
                    return null;
                }
            }
        }
        return message;
    }

    private boolean checkCondition(ServerMessage message, ConditionalChannel condition) {
        try {
            Map<String, String> map = condition.getConditionAsMap();
            // A missing or empty $filter means no restriction, so the message is accepted.
            String filter = map.get("$filter");
            if (filter != null && !filter.isEmpty()) {
                // The filter must be exactly three space-separated tokens, e.g. "status eq active"
                // gives propName status, op eq and value active; any other token count rejects the
                // message.
                String[] values = filter.split(" ");
                if (values.length == 3) {
                    String propName = values[0];
                    String op = values[1];
                    String value = values[2];
                    Map<String, Object> msgData = message.getDataAsMap();
                    // The message data is expected to hold a "data" list of maps with
                    // propertyName, propertyNewValue and propertyOldValue keys; if the list is
                    // absent, the loop throws.
                    List<Map<String, Object>> properties = (List<Map<String, Object>>) msgData
                            .get("data");
                    for (Map<String, Object> propertiesMap : properties) {
                        String name = (String) propertiesMap.get("propertyName");
                        if (propName.equals(name)) {
                            String newValue = (String) propertiesMap.get("propertyNewValue");
                            String oldValue = (String) propertiesMap.get("propertyOldValue");
                            // Only the eq operator can match, and a match on either the new or the
                            // old value accepts the message, so with "status eq active" a change
                            // from active to inactive still passes.
                            if ("eq".equals(op) && (value.equals(newValue) || value.equals(oldValue))) {
                                return true;
                            }
                        }
                    }
                }
            } else {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            // A decoding failure is logged and the message is rejected.
            logger.error(LogUtils.getCurMethod() + "get condition failed::", e);
        }
        return false;
    }

    @Override
    public boolean sendMeta(ServerSession to, ServerMessage.Mutable message) {
        return true;
    }

}
