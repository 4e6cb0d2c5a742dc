/*
 * Sends lifecycle import and export configuration requests over CometD. For a component type and
 * id it searches the connected Bayeux sessions for one whose conditional subscription on the
 * target channel names that same id and type, then delivers to it a message built from those
 * values plus any extra data. The Bayeux server and service session are injected by the CometD
 * annotation processing, so sending works only on an instance the framework has set up. A static
 * field keeps the most recently constructed object for access from elsewhere.
 */
package com.sap.businessone.sld.notification;

import com.sap.businessone.sld.components.config.Component;
import com.sap.businessone.sld.components.config.ConfigurationManager;
import com.sap.businessone.sld.components.config.ConfigurationType;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ConfigurableServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.java.annotation.Configure;
import org.cometd.java.annotation.Listener;
import org.cometd.java.annotation.Service;
import org.cometd.java.annotation.Session;

@Service("lifecycle")
public class LifecycleEventNotification implements ConfigurationManager {

    /**
     * A target session must hold a conditional subscription on one of these channels for
     * findTargetSession to match it.
     */
    public static final String CHANNEL_IMPORT_CONFIG = "/lifecycle/importconfig";
    public static final String CHANNEL_EXPORT_CONFIG = "/lifecycle/exportconfig";
    /**
     * These keys serve both as keys in the outgoing message data and as keys looked up in a
     * session's condition map.
     */
    public static final String ATT_COMPONENT_ID = "ComponentID";
    public static final String ATT_COMPONENT_TYPE = "ComponentType";
    public static final String ATT_CONFIGURATION_TYPE = "ConfigurationType";

    @Inject
    private BayeuxServer _bayeux;
    @Session
    private ServerSession _session;
    private static LifecycleEventNotification instance;

    /**
     * Returns the most recently constructed object, or builds one if none exists; an object built
     * here was not set up by the framework, so its injected fields stay unset.
     */
    public static LifecycleEventNotification getInstance() {
        if (instance == null) {
            instance = new LifecycleEventNotification();
        }
        return instance;
    }

    public LifecycleEventNotification() {
        super();
        // Every construction overwrites the static instance, so getInstance returns whichever
        // object was built last.
        instance = this;
    }

    @Configure("/service/test")
    protected void configurePrivateChat(ConfigurableServerChannel channel) {
        // Marks the /service/test channel persistent so it is kept even when it has no
        // subscribers.
        channel.setPersistent(true);
    }

    @Listener("/service/test")
    protected void privateChat(ServerSession client, ServerMessage message) {
        // Any message on /service/test triggers one import request for id 1 and one export request
        // for id 2, both for IntegrationComponent with ServiceUnitConfig and no extra data; the
        // boolean results are ignored.
        this.importConfig(Component.IntegrationComponent, 1,
                ConfigurationType.ServiceUnitConfig, null);
        this.exportConfig(Component.IntegrationComponent, 2,
                ConfigurationType.ServiceUnitConfig, null);
    }

    @Override
    public boolean exportConfig(Component component, Integer id, ConfigurationType type,
            Map<String, String> data) {

        return this.sendMessage(CHANNEL_EXPORT_CONFIG, component, id, type, data);
    }

    @Override
    public boolean importConfig(Component component, Integer id, ConfigurationType type,
            Map<String, String> data) {

        return this.sendMessage(CHANNEL_IMPORT_CONFIG, component, id, type, data);
    }

    private boolean sendMessage(String channel, Component component, Integer id, ConfigurationType type,
            Map<String, String> data) {

        // Returns false without sending when no session has a matching condition; only the first
        // matching session found receives the message.
        ServerSession targetSession = findTargetSession(component, id, channel);
        if (targetSession != null) {
            Map<String, String> map = buildMessageData(component, id, type, data);
            // forward
            ServerMessage.Mutable forward = _bayeux.newMessage();
            forward.setChannel(channel);
            forward.setData(map);

            // Delivers to that one session alone, not to every subscriber of the channel, with the
            // service session as sender.
            targetSession.deliver(_session, forward);
            return true;
        }
        return false;
    }

    private Map<String, String> buildMessageData(Component component, Integer id, ConfigurationType type,
            Map<String, String> data) {

        Map<String, String> result = new HashMap<String, String>();
        // Fixed entries are put first, so same-named keys in data overwrite them; for example, id
        // 1 with data {ComponentID: 9} sends ComponentID 9.
        result.put("metaVersion", "0100");
        // id must be non-null because toString is called on it.
        result.put(ATT_COMPONENT_ID, id.toString());
        result.put(ATT_COMPONENT_TYPE, component.toString());
        result.put(ATT_CONFIGURATION_TYPE, type.toString());
        if (data != null) {
            result.putAll(data);
        }

        return result;
    }

    private ServerSession findTargetSession(Component component, Integer id, String channel) {
        // Conditional channels are read from each session's att_conditional_channels attribute;
        // sessions without it are skipped.
        for (ServerSession session : this._bayeux.getSessions()) {
            ConditionalChannels condChannels = (ConditionalChannels) session
                    .getAttribute("att_conditional_channels");
            if (condChannels != null) {
                ConditionalChannel condChannel = condChannels.get(channel);
                if (condChannel != null) {
                    Map<String, String> condMap = null;
                    try {
                        condMap = condChannel.getConditionAsMap();
                    } catch (UnsupportedEncodingException e) {
                    }
                    if (condMap != null) {
                        String componentId = condMap.get(ATT_COMPONENT_ID);
                        String componentType = condMap.get(ATT_COMPONENT_TYPE);
                        // Both values are compared as strings, so id 1 matches a condition value
                        // of "1" but not "01".
                        if (id.toString().equals(componentId) && component.toString().equals(componentType)) {
                            return session;
                        }
                    }
                }
            }
        }

        return null;
    }

}
