/*
 * Supplies builders with two parsing helpers. One turns a request body into an attribute map
 * through a format parser chosen by media type and settings. The other turns raw query option
 * strings into a QueryInfo.
 */
package com.sap.odataframework.core.command.context.builder;

import com.sap.businessone.odata4j.format.FormatParser;
import com.sap.businessone.odata4j.format.FormatParserFactory;
import com.sap.businessone.odata4j.format.Settings;
import com.sap.businessone.odata4j.producer.QueryInfo;
import com.sap.businessone.odata4j.producer.resources.OptionsQueryParser;
import com.sap.odataframework.web.resource.definition.QueryParametersDefinition;

import java.io.StringReader;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.MediaType;

public abstract class AbstractContextBuilder implements ContextBuilder {

    /**
     * A null or empty payload leaves the reader null, and null is what the chosen parser receives;
     * how that parser handles it decides the result.
     */
    @Override
    public Map<String, Object> getPayloadAttribute(MediaType mediaType,
            Settings settings, final String payload) {
        @SuppressWarnings("rawtypes")
        final FormatParser<Map> parser = FormatParserFactory.getParser(Map.class,
                mediaType, settings);
        StringReader reader = null;
        if (!StringUtils.isEmpty(payload)) {
            reader = new StringReader(payload);
        }
        return parser.parse(reader);
    }

    /**
     * Each option string is parsed on its own by OptionsQueryParser and passed by position. The
     * order must match the QueryInfo constructor: inline count, top, skip, filter, order by, skip
     * token, custom options, expand and select. Custom options are read from the whole UriInfo
     * rather than from a single string.
     */
    public QueryInfo getQueryInfoFromUriInfo(QueryParametersDefinition queryParams) {
        final QueryInfo query = new QueryInfo(
                OptionsQueryParser.parseInlineCount(queryParams.getInlineCount()),
                OptionsQueryParser.parseTop(queryParams.getTop()),
                OptionsQueryParser.parseSkip(queryParams.getSkip()),
                OptionsQueryParser.parseFilter(queryParams.getFilter()),
                OptionsQueryParser.parseOrderBy(queryParams.getOrderBy()),
                OptionsQueryParser.parseSkipToken(queryParams.getSkipToken()),
                OptionsQueryParser.parseCustomOptions(queryParams.getUriInfo()),
                OptionsQueryParser.parseExpand(queryParams.getExpand()),
                OptionsQueryParser.parseSelect(queryParams.getSelect()));
        return query;
    }

}
