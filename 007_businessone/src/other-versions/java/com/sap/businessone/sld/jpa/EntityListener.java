/*
 * JPA callback that checks an entity before insert and before update against the allowed values
 * SldConfigs lists for its simple class name. Each listed property is read through its getter. A
 * non-empty value outside its allowed set aborts the write with service error 509.
 */
package com.sap.businessone.sld.jpa;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.config.SldConfigs;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Set;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.apache.commons.beanutils.PropertyUtils;

public class EntityListener {
	
	@PrePersist
	public void prePersistent(Object entity) {
		vaildate(entity);
	}
	
	@PreUpdate
	public void preUpdate(Object entity) {
		vaildate(entity);
	}

	public void vaildate(Object entity) {
		String simpleName = entity.getClass().getSimpleName();
		SldConfigs.getInstance();
		Map<String, Set<String>> propvalues = SldConfigs.getInstance().getValidValues(simpleName);
		if(propvalues!=null){
			for(String key :  propvalues.keySet()){
				try {
					// Null or empty values pass. Properties that can't be read through a getter
					// are printed and skipped, so they never block the write.
					String value = (String) PropertyUtils.getProperty(entity, key);
					if(value!=null && !value.equals("") && propvalues.containsKey(key)){
						Set<String> values = propvalues.get(key);
						if(!values.contains(value)){
							throw new ODataServiceException(509);
						}
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
