/*
 * Reads and writes SInfo name/value rows through the entity manager bound to the current
 * JPASession. addOrUpdateSInfo looks rows up by id, while getSystemSetting looks them up by name
 * and takes the first match. The typed getters both go through getSystemSetting and turn a missing
 * row into a default value.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.model.SInfo;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

public class SInfoHelper
{    
	
	/**
	 * Updates the first row found for id in place, or creates a new one. No transaction is begun
	 * here, so one must already be active on the current entity manager. The flush forces the
	 * write now instead of at commit, so a constraint failure surfaces inside this call.
	 */
	public static void addOrUpdateSInfo(int id, String name, String value)
	{
		EntityManager em=JPASession.currentEntityManager();
		TypedQuery<SInfo> query = em.createQuery("select s from SInfo s where s.id = ?1", SInfo.class);
		 query.setParameter(1, id);
		List<SInfo> sInfos=query.getResultList();
		if(sInfos.size()>0){
			SInfo sInfo=sInfos.get(0);
			sInfo.setName(name);
			sInfo.setValue(value);
			em.persist(sInfo);
			em.flush();
		}else{
			SInfo sInfo=new SInfo();
			sInfo.setId(id);
			sInfo.setName(name);
			sInfo.setValue(value);
			em.persist(sInfo);
			em.flush();
		}
	}

    /**
     * Returns the value of the first row whose name matches, or an empty string when none does, so
     * callers cannot tell a missing setting from one stored as empty.
     */
    public static String getSystemSetting(String name){
    	EntityManager em=JPASession.currentEntityManager();
    	TypedQuery<SInfo> query = em.createQuery("select s from SInfo s where s.name = ?1", SInfo.class);
		 query.setParameter(1, name);
		List<SInfo> sInfos=query.getResultList();
		if(sInfos.size()>0){
			SInfo sInfo=sInfos.get(0);
			return sInfo.getValue();
		}
		return "";
	}

    /**
     * parseBoolean gives true only for "true" in any case; anything else, including the empty
     * string for a missing row, gives false.
     */
    public static Boolean getSystemSettingAsBoolean(String name){
        String v = getSystemSetting(name);
        Boolean ret;
        try{
        	ret = Boolean.parseBoolean(v);
        }catch(NumberFormatException e){
        	ret = false;
        }
        return ret;
    }

    /**
     * A missing setting arrives as "", which fails to parse, so absent and non-numeric values both
     * give 0; for example "42" gives 42 and "abc" gives 0.
     */
    public static Integer getSystemSettingAsInt(String name){
        String v = getSystemSetting(name);
        Integer ret;
        try{
        	ret = Integer.parseInt(v);
        }catch(NumberFormatException e){
        	ret = 0;
        }
        return ret;
    }
    
   
}
