/*
 * Extracts the resource type from a notification channel under "/resources". Both the type channel
 * and the instance channel map to the same type for permission and condition checks.
 */
package com.sap.businessone.sld.notification;

public class Resource {
	private final static String RESOURCE_CHANNEL="/resources";
	private String resourceType=null;
	private String operation=null;
	private String resourceId=null;
	
	private Resource(){}
	
	
	public String getResourceType(){
		return resourceType;
	}
	
	public String getOperation(){
		return operation;
	}
	
	public String getResourceId(){
		return resourceId;
	}
	
	/**
	 * For example, "/resources/Items(A1)" leaves "/Items(A1)", which splits into "" and
	 * "Items(A1)"; the text before '(' gives type "Items". Bare "/resources" or a channel not
	 * under it returns null. Only resourceType is filled in.
	 */
	public static Resource resolveChannel(String channel){
		if(channel!=null&&channel.startsWith(RESOURCE_CHANNEL)){
			String resourceType=null;
			String childChannel=channel.substring(RESOURCE_CHANNEL.length());
			String[] strs=childChannel.split("/");
			if(strs.length>1){
				resourceType=strs[1];
				int idStart=resourceType.indexOf('(');
				if(idStart>=0){
					resourceType=resourceType.substring(0,idStart);
				}
			}else{
				return null; //channel format error
			}
			Resource resource=new Resource();
			resource.resourceType=resourceType;
			return resource;
		}
		
		return null;
	}
}
