/*
 * Keeps one token record per session ID in a static concurrent map, reached through a lazily
 * created singleton. addToken stamps each record with the id and name of the user that
 * UserInfoHelper returns at call time. Records can be looked up by session or by token value, or
 * removed by session.
 */
package com.sap.businessone.sso.context;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionTokenContainer {
	protected static Map<String, TokenInfo> tokenMap = new ConcurrentHashMap<String, TokenInfo>();
	private static SessionTokenContainer sc =null;
	
	private SessionTokenContainer()
	{
		
	}
	
	public synchronized static SessionTokenContainer getInstance()
	{
		if(sc == null)
		{
			sc = new SessionTokenContainer();
		}
		return sc;	
	}

	public void addToken(String sessionID, String token)
	{
		UserInfo userInfo = UserInfoHelper.getUserInfo();
		TokenInfo ti = new TokenInfo();
		ti.setToken(token);
		ti.setUserID(userInfo.getId());
		ti.setUsername(userInfo.getName());
		// A second token for the same session ID replaces the earlier record.
		tokenMap.put(sessionID, ti);
	}

	public void removeBySessionID(String sessionID)
	{
		tokenMap.remove(sessionID);
	}
	
	public TokenInfo getTokenInfoBySession(String sessionID)
	{
		return tokenMap.get(sessionID);
	}
	
	public TokenInfo getTokenInfo(String token)
	{
		synchronized (tokenMap)
		{
			// Scans every entry and returns the first record whose token matches ignoring case, or
			// null when none does. The cost grows with the number of sessions.
			for (String key : tokenMap.keySet())
			{
				TokenInfo tokenInfo = tokenMap.get(key);
				if (tokenInfo.getToken().equalsIgnoreCase(token))
					return tokenInfo;
			}
		}
		return null;
	}
	
	public class TokenInfo
	{
		Integer userID;
		String username;
		String token;
		
    	public String getToken()
    	{
    		return token;
    	}
    	public void setToken(String token)
    	{
    		this.token = token;
    	}
		public Integer getUserID() {
			return userID;
		}
		public void setUserID(Integer userID) {
			this.userID = userID;
		}
		public String getUsername() {
			return username;
		}
		public void setUsername(String username) {
			this.username = username;
		}
	}
}
