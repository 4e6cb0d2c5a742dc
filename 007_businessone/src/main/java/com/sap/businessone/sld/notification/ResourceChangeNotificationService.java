/*
 * Broadcasts each change log entry handled by ChangeLogAgent to CometD clients. The constructor
 * registers an inner processor with the agent and starts it. Each processed ChangeLog is turned
 * into a map payload and published through the service's local session on a type channel and an
 * instance channel. Per-session extensions then filter that payload by user permission and
 * subscription condition.
 */
package com.sap.businessone.sld.notification;

import com.sap.businessone.sld.changelog.ChangeLogAgent;
import com.sap.businessone.sld.changelog.IProcessor;
import com.sap.businessone.sld.model.ChangeLog;
import com.sap.businessone.sld.model.ChangeLogDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.java.annotation.Service;
import org.cometd.java.annotation.Session;

@Service("resources")
public class ResourceChangeNotificationService {
    private @Inject BayeuxServer _bayeux;
    /**
     * Injected by CometD's annotation support. This is the service's own local server session,
     * which SldSecurityPolicy lets publish on resource channels.
     */
    private @Session ServerSession _session;
    
	public ResourceChangeNotificationService() {
		ChangeLogAgent.getInstance().addProcessor(new ResourceChangeNotificationProcessor(this));
		ChangeLogAgent.getInstance().start();
	}
	
	
	public void broadcastResourceChange(ChangeLog log){
		String resourceType=log.getResourceType();
		
		// For type "Items" and id "A1", this publishes to "/resources/Items" and
		// "/resources/Items(A1)". Resource.resolveChannel maps both back to "Items", so the same
		// permission check applies to each.
		String channel="/resources/"+resourceType;
		String instanceChannel=channel+"("+log.getResourceId()+")";
		
	    // The same map instance is published on both channels.
	    Map<String, Object> map=covertToMap(log);
	    _session.getLocalSession().getChannel(channel).publish(map);
	    _session.getLocalSession().getChannel(instanceChannel).publish(map);
	    
	}
	
	
	/**
	 * Builds the published payload. The "data" list of propertyName, propertyNewValue and
	 * propertyOldValue maps is what SendMsgByConditionExtension matches filters against.
	 * metaVersion is a fixed string.
	 */
	private Map<String, Object> covertToMap(ChangeLog changeLog){
		Map<String,Object> result=new HashMap<String,Object>();
		result.put("metaVersion", "0100");
		result.put("logId", changeLog.getId());
		result.put("resourceType", changeLog.getResourceType());
		result.put("resourceId", changeLog.getResourceId());
		result.put("operation", changeLog.getOperation());
		result.put("timeStamp", changeLog.getTimeStamp());
		result.put("user", changeLog.getUser());
		result.put("userName", changeLog.getUserName());
		List<Map<String,Object>> detailData=new ArrayList<Map<String,Object>>();
		List<ChangeLogDetail> details=changeLog.getChangeLogDetails();
		for(ChangeLogDetail detail:details){
			Map<String,Object> detailDataMap=new HashMap<String,Object>();
			detailDataMap.put("propertyName", detail.getPropertyName());
			detailDataMap.put("propertyNewValue", detail.getPropertyNewValue());
			detailDataMap.put("propertyOldValue", detail.getPropertyOldValue());
			detailData.add(detailDataMap);
		}
		result.put("data", detailData);
		return result;
	}
	
	class ResourceChangeNotificationProcessor implements IProcessor{
		
		ResourceChangeNotificationService service=null;
		
		public ResourceChangeNotificationProcessor(ResourceChangeNotificationService service){
			this.service=service;
		}
		
		/**
		 * Broadcasts, then returns the same log unchanged.
		 */
		@Override
		public ChangeLog process(ChangeLog changeLog) {
			service.broadcastResourceChange(changeLog);
			return changeLog;
		}

	}
}
