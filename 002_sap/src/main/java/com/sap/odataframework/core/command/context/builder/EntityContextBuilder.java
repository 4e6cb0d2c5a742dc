/*
 * Reads an entity from a request body and prepares the parser settings an entity request needs, on
 * top of the payload and query helpers it inherits.
 */
package com.sap.odataframework.core.command.context.builder;

import com.sap.businessone.odata4j.core.OEntity;
import com.sap.businessone.odata4j.core.OEntityKey;
import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.format.Entry;
import com.sap.businessone.odata4j.format.FormatParser;
import com.sap.businessone.odata4j.format.FormatParserFactory;
import com.sap.businessone.odata4j.format.Settings;
import com.sap.odataframework.core.enums.ODataVersion;

import java.io.StringReader;

import org.springframework.http.MediaType;

public class EntityContextBuilder extends AbstractContextBuilder {

    /**
     * The payload must be non-null, since StringReader rejects null. The parser is picked by entry
     * type, media type and settings, and only the parsed entry's entity is returned.
     */
    public OEntity getOEntity(final String payload, MediaType type, final Settings settings) {
        final FormatParser<Entry> parser = FormatParserFactory.getParser(Entry.class, type,
                settings);
        final Entry entry = parser.parse(new StringReader(payload));
        return entry.getEntity();
    }

    public Settings getSettings(ODataVersion version, EdmDataServices metadata, String resourceName, OEntityKey entityKey) {
        // The last two Settings arguments are always null and false here; only version, metadata,
        // resource name and key vary.
        return new Settings(version, metadata, resourceName, entityKey, null, false);
    }
}
