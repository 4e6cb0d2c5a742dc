/*
 * Per-session outgoing filter that drops resource change notifications the logged-in user may not
 * read. Messages on channels that Resource.resolveChannel does not recognise pass through. For a
 * resource channel, the user info that SldSecurityPolicy placed on the session at handshake is
 * checked against role permissions for the resource type.
 */
package com.sap.businessone.sld.notification;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.permission.ResourceAccessManager;
import com.sap.odataframework.core.command.context.CommandContext;

import java.util.Map;

import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerMessage.Mutable;
import org.cometd.bayeux.server.ServerSession;

public class ODataAuthorizerExtension implements ServerSession.Extension {

	@Override
	public boolean rcv(ServerSession session, Mutable message) {
		return true;
	}

	@Override
	public boolean rcvMeta(ServerSession session, Mutable message) {
		return true;
	}

	
	/**
	 * Returning null stops delivery of this message to this session only. A session without user
	 * info is also blocked.
	 */
	public ServerMessage send(ServerSession session, ServerMessage message){
		String channel=message.getChannel();
		Resource resource=Resource.resolveChannel(channel);
		if(resource==null){
			return message;
		}
		String resourceType=resource.getResourceType();
		UserInfo userInfo=(UserInfo)session.getAttribute("LOGIN_USER_INFO");
		if(userInfo!=null){
			boolean result=(new ResourcePermissionCheck()).checkPermission(userInfo, resourceType);
			if(result)return message;
		}
		return null; //block msg
	}
	
	@Override
	public boolean sendMeta(ServerSession session, Mutable message) {
		return true;
	}
	
    class ResourcePermissionCheck extends ResourceAccessManager {

		/**
		 * Walks the user's role ids, reading from the inherited entityPermMap (keyed by role id,
		 * then resource type). It grants access as soon as any role's permission string for the
		 * type contains "RA". It returns false when no role does, including when there are no
		 * roles.
		 */
		public boolean checkPermission(UserInfo info, String resourceType){
			Integer[] roleids=info.getRoleId();
			for(int i=0;i<roleids.length;i++){
				Integer roleid=roleids[i];
				Map<String,String> resource2permission=entityPermMap.get(roleid);
				String permission=resource2permission.get(resourceType);
				if(permission.contains("RA")){
					return true;
				}
			}
			return false;
		}
		
		/**
		 * No-op; the notification filter only uses the role-based overload above.
		 */
		@Override
		public void checkPermission(CommandContext context, boolean pre) throws ODataServiceException {
		}
    }

}
