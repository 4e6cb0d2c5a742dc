/*
 * Answers the GetValidValues web method by looking up, in the shared SldConfigs instance, the
 * allowed values configured for one property of a resource type.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.ODataContext;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.sld.config.SldConfigs;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class EntityHelperService {

	@ODataContext
	private ODataService oDataService;
	

	@WebMethod(name = "GetValidValues", parameters = {"ResourceType", "PropertyName"})
	public Set<String> getValidValues(String resourceType, String propertyName)
	{
		SldConfigs config = SldConfigs.getInstance();

		Map<String, Set< String > > validValues = config.getValidValues(resourceType);
		
		// The property name is uncapitalized before lookup, so OrderStatus is looked up as
		// orderStatus; a name with no entry yields null.
		return validValues.get(StringUtils.uncapitalize(propertyName));
	}
}
