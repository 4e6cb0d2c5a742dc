/*
 * Prepares settings and function-import lookup for function calls, keeping the inherited payload
 * and query helpers.
 */
package com.sap.odataframework.core.command.context.builder;

import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.format.Settings;
import com.sap.odataframework.core.enums.ODataVersion;
import com.sap.odataframework.web.http.UriInfo;

public class FunctionContextBuilder extends AbstractContextBuilder{

    public Settings getSettings(ODataVersion version, EdmDataServices metadata, String resourceName, UriInfo uriInfo) {
        // Passes the UriInfo into Settings and fixes every other optional argument to null or
        // false.
        return new Settings(version, metadata, resourceName, null, null, false, null, uriInfo);
    }

    /**
     * Delegates the lookup by name to the metadata without checking the result.
     */
    public EdmFunctionImport getEdmFunctionImport(EdmDataServices edmDataServices, String functionName) {
        return edmDataServices.findEdmFunctionImport(functionName);
    }
}
