package com.sap.businessone.sld.config;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The configuration utility for SLD.
 */
public class SldConfigs {
	private static final String VALIDATE_PREFIX = "validateValue.";
	
	/**
	 * Eager singleton: validate.properties is loaded and parsed once, when the class is
	 * initialized.
	 */
	private static SldConfigs configs = new SldConfigs();
	private Properties sldProperties = new Properties(); 
	private Map<String,Map<String, Set<String>>> validateValuesMap = new HashMap<String,Map<String, Set<String>>>();
	
	private SldConfigs() {
        try {
        	sldProperties.load(SldConfigs.class.getResourceAsStream("/META-INF/validate.properties"));
        	initValidateValue();
        	
        } catch (Exception e) {
            // A missing file or a parse error is only printed. The instance keeps whatever was
            // parsed before the failure, possibly nothing.
            e.printStackTrace();
        }
    }

    public static SldConfigs getInstance() {
    	return configs;
    }
    
	/**
	 * Reads every property whose key starts with "validateValue." from
	 * validate.properties and stores it into the local map, keyed by the
	 * rest of the property key.
	 * 
	 * Each value is a list of entries separated by '&'; each entry is
	 * "name,option1|option2|...", stored as name mapped to the set of options.
	 */
	public void initValidateValue(){
		@SuppressWarnings("unchecked")
		Enumeration<String> keys = (Enumeration<String>) sldProperties.propertyNames();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (StringUtils.startsWith(key,VALIDATE_PREFIX)) {
				String value = sldProperties.getProperty(key);
				// Example: "validateValue.Foo=a,x|y&b,z" stores Foo -> {a=[x, y], b=[z]}.
				String[] validateValues = value.split("&");
				Map<String,Set<String>> validateValueMap = new HashMap<>();
				for (String validateValue : validateValues) {
					String[] parts = validateValue.split(",");
					// An entry without a comma throws here and stops all further parsing.
					String[] options = parts[1].split("\\|");
					Set<String> set = new HashSet<>();
					for(String option : options){
						set.add(option);
					}
					// If a name repeats within one value, the later entry replaces the earlier
					// one.
					validateValueMap.put(parts[0], set);
				}
				validateValuesMap.put(key.substring(VALIDATE_PREFIX.length()), validateValueMap);
			}
		}
	}
	
	/**
	 * Returns null for a blank type or for a type with no matching "validateValue." key.
	 */
	public Map<String,Set<String>> getValidValues(String resourceType){
		if(StringUtils.isBlank(resourceType)){
			return null;
		}
		Map<String, Set<String>> validateValueMap = validateValuesMap.get(resourceType);
		return validateValueMap;
	}
}
