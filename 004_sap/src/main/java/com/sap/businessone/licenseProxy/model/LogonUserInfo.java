/*
 * Holds one logged-on user's id, locale, optional Principal and the SBOUserInfo entries added for
 * that user. An id of "-1", even with surrounding spaces, or a null id marks the user as not a
 * domain account. setLocale parses a "language-country" or "language_country" code into the stored
 * Locale.
 */
package com.sap.businessone.licenseProxy.model;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LogonUserInfo {
	public static final String DOMAIN_DEFAULT_USER_ID="-1";
	
	private String id;
	private Locale local;
	/**
	 * Holds only non-null entries. getSBOUserList returns this same list, so changes a caller
	 * makes to it show up here.
	 */
	private List<SBOUserInfo> sboUserList=new ArrayList<SBOUserInfo>();
	
	private Principal innerUserObj;
	

	/**
	 * @return whether the id is a domain account rather than the default id
	 */
	public boolean isLoginAsDomainAccount(){
		if(this.id==null){return false;}
		if(this.id.trim().equals(DOMAIN_DEFAULT_USER_ID)){return false;}
		return true;
	}
	
	public LogonUserInfo(String id) {
		this.id = id;
	}

	public Principal getInnerUserObject() {
		return innerUserObj;
	}

	public void setInnerUserObject(Principal innerUserObj) {
		this.innerUserObj = innerUserObj;
	}
	
	/**
	 * @param sboUser ignored when null
	 */
	public void addSBOUserInfo(SBOUserInfo sboUser){
		if(sboUser==null){return;}
		this.sboUserList.add(sboUser);
	}
	
	public List<SBOUserInfo> getSBOUserList(){
		return sboUserList;
	}

	public String getId() {
		return id;
	}
	
	public Locale getLocale() {
		return local;
	}

	public void setLocale(String languageCountryCode) {
		this.local = getLocale(languageCountryCode);
	}
	/**
	 * Tries "-" first, then "_": "de-DE" and "en_US" each give a two-part Locale. Null, "en" or
	 * "a-b-c" give the JVM default locale instead.
	 */
	private Locale getLocale(String languageCountryCode) {
		if(languageCountryCode==null){return Locale.getDefault();}
		String[] parts=languageCountryCode.split("-");
		if(parts.length!=2){
			parts =languageCountryCode.split("_");
		}
		if(parts.length==2){
			return new Locale(parts[0], parts[1]);
		}
		return Locale.getDefault();
	}

	@Override
	public String toString() {
		return "LogonUserInfo [id=" + id + ", local=" + local + "]";
	}
	
}
