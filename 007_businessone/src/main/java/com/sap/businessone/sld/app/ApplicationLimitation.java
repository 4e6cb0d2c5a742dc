/*
 * Holds one application's name, token, a limited flag and its resource permissions, keyed by
 * resource name. The object is filled only through the nested Builder, which writes straight into
 * the instance it wraps. build returns that same instance, so any builder call made after build
 * still changes it.
 */
package com.sap.businessone.sld.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Define the resource permissions of the application
 */
public class ApplicationLimitation {

	private String name;
	private String token;
	/**
	 * Starts true, so an application stays limited unless setLimited(false) is called.
	 */
	private boolean limited = true;

	private Map<String, ResourcePermission> resources = new HashMap<String, ResourcePermission>();

	public String getName() {
		return name;
	}

	public String getToken() {
		return token;
	}

	public ResourcePermission getResourcePermission(String name) {
		return resources.get(name);
	}
	
	public boolean containsResourcePermission(String name){
		return resources.containsKey(name);
	}

	public boolean isLimited() {
		return limited;
	}
	
	public static Builder newBuilder(){
		return new Builder( new ApplicationLimitation() );
	}
	
	public static class Builder{
		private ApplicationLimitation applim;
		
		public Builder(ApplicationLimitation applim){
			this.applim = applim;
		}
		
		public void setName(String name){
			applim.name = name;
		}
		public void setToken(String token){
			applim.token = token;
		}
		public void setLimited(boolean limited){
			applim.limited = limited;
		}
		public void addResourcePermission( ResourcePermission rp ){
			// Keyed by rp.getName(), so a second permission with the same name replaces the first.
			// A null rp throws NullPointerException here.
			applim.resources.put(rp.getName(), rp);
		}
		public ApplicationLimitation build(){
			return applim;
		}
	}

}
