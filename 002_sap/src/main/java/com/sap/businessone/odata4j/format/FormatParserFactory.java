/*
 * Picks a parser in two steps: the content type settles JSON or XML, then the target class settles
 * which kind of body is parsed. Both unknown cases throw before any parser is made. JSON parsers
 * take the whole Settings, while the Atom ones take only the fields they need.
 */
package com.sap.businessone.odata4j.format;

import com.sap.businessone.odata4j.exceptions.UnsupportedMediaTypeException;
import com.sap.businessone.odata4j.format.json.JsonEntryFormatParser;
import com.sap.businessone.odata4j.format.json.JsonParametersParser;
import com.sap.businessone.odata4j.format.json.JsonSingleLinkFormatParser;
import com.sap.businessone.odata4j.format.xml.AtomCustomizedParametersParser;
import com.sap.businessone.odata4j.format.xml.AtomEntryFormatParser;
import com.sap.businessone.odata4j.format.xml.AtomSingleLinkFormatParser;

import java.util.Map;

import org.springframework.http.MediaType;

/**
 * Chooses the parser for a request body by its content type: JSON, or Atom/XML. Bodies are
 * entities (Entry), links (SingleLink) and function import parameters (Map); the settings name
 * the entity set or function import.
 */
public class FormatParserFactory {

	private FormatParserFactory() {
	}

	@SuppressWarnings("unchecked")
	public static <T> FormatParser<T> getParser(Class<T> targetType, MediaType contentType, Settings settings) {
		boolean json;
		if (contentType.isCompatibleWith(MediaType.APPLICATION_JSON)) {
			json = true;
		} else if (contentType.isCompatibleWith(MediaType.APPLICATION_ATOM_XML)
				|| contentType.isCompatibleWith(MediaType.APPLICATION_XML)) {
			json = false;
		} else {
			throw new UnsupportedMediaTypeException("Unknown content type " + contentType);
		}

		FormatParser<?> parser;
		// isAssignableFrom lets subclasses and implementations of Entry, SingleLink or Map match;
		// the order of the tests matters only for a class that is more than one of them.
		if (Entry.class.isAssignableFrom(targetType)) {
			parser = json ? new JsonEntryFormatParser(settings)
					: new AtomEntryFormatParser(settings.metadata, settings.entitySetName, settings.entityKey,
							settings.fcMapping);
		} else if (SingleLink.class.isAssignableFrom(targetType)) {
			// The Atom link parser needs no settings.
			parser = json ? new JsonSingleLinkFormatParser(settings) : new AtomSingleLinkFormatParser();
		} else if (Map.class.isAssignableFrom(targetType)) {
			parser = json ? new JsonParametersParser(settings)
					: new AtomCustomizedParametersParser(settings.metadata, settings.entitySetName);
		} else {
			throw new IllegalArgumentException("Unable to locate format parser for " + targetType.getName()
					+ " and content type " + contentType);
		}
		// The branch taken above matched targetType, which makes this unchecked cast hold.
		return (FormatParser<T>) parser;
	}
}
