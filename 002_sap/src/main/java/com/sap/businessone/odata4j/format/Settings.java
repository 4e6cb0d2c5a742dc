/*
 * Holds, immutably, what a format parser needs to read one payload. Every public constructor
 * funnels into the private one through a chain that fills defaults: isResponse true, parseType and
 * uriInfo null. The constructors taking the framework's version enum turn it into this package's
 * ODataVersion via toVersion first.
 */
package com.sap.businessone.odata4j.format;

import com.sap.businessone.odata4j.core.OEntityKey;
import com.sap.businessone.odata4j.core.ODataVersion;
import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.edm.EdmType;
import com.sap.businessone.odata4j.internal.FeedCustomizationMapping;
import com.sap.odataframework.web.http.UriInfo;

/**
 * What a format parser needs to read a payload: the protocol version, the metadata, the entity
 * set (or function import) addressed, the entity key, and for function parameters the request
 * URI (whose query may carry the parameters).
 */
public class Settings {

	/**
	 * Null when built from a null framework version, because toVersion passes null through.
	 */
	public final ODataVersion version;
	public final EdmDataServices metadata;
	public final String entitySetName;
	public final OEntityKey entityKey;
	public final FeedCustomizationMapping fcMapping;
	/**
	 * True unless a constructor is given false; the five-argument constructor always sets it.
	 */
	public final boolean isResponse;
	/**
	 * Null unless a constructor that takes a parse type is used.
	 */
	public final EdmType parseType;
	/**
	 * Set only by the last public constructor; every other constructor leaves it null.
	 */
	public final UriInfo uriInfo;

	public Settings(ODataVersion version, EdmDataServices metadata, String entitySetName, OEntityKey entityKey,
			FeedCustomizationMapping fcMapping) {
		// Defaults to parsing a response.
		this(version, metadata, entitySetName, entityKey, fcMapping, true);
	}

	public Settings(ODataVersion version, EdmDataServices metadata, String entitySetName, OEntityKey entityKey,
			FeedCustomizationMapping fcMapping, boolean isResponse) {
		// No parse type given.
		this(version, metadata, entitySetName, entityKey, fcMapping, isResponse, null);
	}

	public Settings(ODataVersion version, EdmDataServices metadata, String entitySetName, OEntityKey entityKey,
			FeedCustomizationMapping fcMapping, boolean isResponse, EdmType parseType) {
		// No request URI given, so there are no parameters to read from a query.
		this(version, metadata, entitySetName, entityKey, fcMapping, isResponse, parseType, null);
	}

	/**
	 * The request's DataServiceVersion as the framework reads it.
	 */
	public Settings(com.sap.odataframework.core.enums.ODataVersion version, EdmDataServices metadata,
			String entitySetName, OEntityKey entityKey, FeedCustomizationMapping fcMapping, boolean isResponse) {
		// Converts the framework version first; both parseType and uriInfo stay null.
		this(toVersion(version), metadata, entitySetName, entityKey, fcMapping, isResponse, null, null);
	}

	public Settings(com.sap.odataframework.core.enums.ODataVersion version, EdmDataServices metadata,
			String entitySetName, OEntityKey entityKey, FeedCustomizationMapping fcMapping, boolean isResponse,
			EdmType parseType, UriInfo uriInfo) {
		// The only public path that sets uriInfo.
		this(toVersion(version), metadata, entitySetName, entityKey, fcMapping, isResponse, parseType, uriInfo);
	}

	private Settings(ODataVersion version, EdmDataServices metadata, String entitySetName, OEntityKey entityKey,
			FeedCustomizationMapping fcMapping, boolean isResponse, EdmType parseType, UriInfo uriInfo) {
		this.version = version;
		this.metadata = metadata;
		this.entitySetName = entitySetName;
		this.entityKey = entityKey;
		this.fcMapping = fcMapping;
		this.isResponse = isResponse;
		this.parseType = parseType;
		this.uriInfo = uriInfo;
	}

	/**
	 * The parsers know versions 1 and 2; a version 3 request is read as version 2.
	 */
	private static ODataVersion toVersion(com.sap.odataframework.core.enums.ODataVersion version) {
		// A null version stays null rather than failing.
		if (version == null) {
			return null;
		}
		// Only V1 maps to V1; every other value maps to V2, so framework V3 becomes V2.
		return version == com.sap.odataframework.core.enums.ODataVersion.V1 ? ODataVersion.V1 : ODataVersion.V2;
	}
}
