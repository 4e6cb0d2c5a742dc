/*
 * Reads a single-link body and resolves its URI into the id of the target entity, using the
 * request's base URI.
 */
package com.sap.odataframework.core.command.context.builder;

import com.sap.businessone.odata4j.core.OEntityId;
import com.sap.businessone.odata4j.core.OEntityIds;
import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.format.FormatParser;
import com.sap.businessone.odata4j.format.FormatParserFactory;
import com.sap.businessone.odata4j.format.SingleLink;
import com.sap.odataframework.web.http.UriInfo;

import java.io.StringReader;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.MediaType;

public class LinkContextBuilder extends EntityContextBuilder {

    /**
     * The parser is requested with null settings; the payload must be non-null because
     * StringReader rejects null.
     */
    public OEntityId getTargetEntity(final EdmDataServices metadata, MediaType mediaType, UriInfo uriInfo, final String payload) {
        FormatParser<SingleLink> parser = FormatParserFactory.getParser(SingleLink.class, mediaType, null);
        SingleLink link = parser.parse(new StringReader(payload));
        String uri = link.getUri();
        // A URI starting with "$" is rewritten to wrap whatever follows its last "$" in
        // parentheses, e.g. "$1" becomes "$(1)" and "$a$2" becomes "$(2)".
        if (uri.startsWith("$")) {
            uri = "$(" + StringUtils.substringAfterLast(uri, "$") + ")";
        }
        // Both absolute and relative forms are resolved against the request's base URI.
        return OEntityIds.parse(uriInfo.getBaseUri().toString(), uri);
    }

}
