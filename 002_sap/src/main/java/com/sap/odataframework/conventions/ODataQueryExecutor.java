/*
 * Declares one query step: given a service configuration, parsed query options and ordered key
 * values, it returns the matching objects as a list, with a boolean forSingle flag passed
 * alongside.
 */
package com.sap.odataframework.conventions;

import com.sap.businessone.odata4j.producer.QueryInfo;
import com.sap.odataframework.config.ODataServiceConfig;

import java.util.LinkedHashMap;
import java.util.List;

public interface ODataQueryExecutor {

    List<Object> execute(ODataServiceConfig opt, QueryInfo queryInfo,
            LinkedHashMap<String, String> keyValues, boolean forSingle);

}
