/*
 * Maps a response class to a writer: the format is settled once per call, then a chain of
 * isAssignableFrom tests on the target class picks either a JSON writer, given the JSONP callback,
 * or an XML writer. Most XML writers expect a JAX-RS UriInfo, so they are wrapped in
 * JaxRsFormatWriter, which adapts the framework's UriInfo through JaxRsUriInfo and
 * SpringUriBuilder. Those adapters provide the path and URI getters, query parameter replacement
 * and build, and throw UnsupportedOperationException for everything else. An exception is written
 * by turning it into an ErrorMessage and handing that to the error writer of the same format.
 */
package com.sap.businessone.odata4j.format;

import com.sap.businessone.odata4j.config.ErrorMessage;
import com.sap.businessone.odata4j.edm.EdmDataServices;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.format.json.JsonCollectionFormatWriter;
import com.sap.businessone.odata4j.format.json.JsonComplexObjectFormatWriter;
import com.sap.businessone.odata4j.format.json.JsonEntryFormatWriter;
import com.sap.businessone.odata4j.format.json.JsonExceptionFormatWriter;
import com.sap.businessone.odata4j.format.json.JsonFeedFormatWriter;
import com.sap.businessone.odata4j.format.json.JsonPropertyFormatWriter;
import com.sap.businessone.odata4j.format.json.JsonServiceDocumentFormatWriter;
import com.sap.businessone.odata4j.format.json.JsonSingleLinkFormatWriter;
import com.sap.businessone.odata4j.format.json.JsonSingleLinksFormatWriter;
import com.sap.businessone.odata4j.format.xml.AtomCollectionFormatWriter;
import com.sap.businessone.odata4j.format.xml.AtomEntryFormatWriter;
import com.sap.businessone.odata4j.format.xml.AtomFeedFormatWriter;
import com.sap.businessone.odata4j.format.xml.AtomServiceDocumentFormatWriter;
import com.sap.businessone.odata4j.format.xml.AtomSingleLinkFormatWriter;
import com.sap.businessone.odata4j.format.xml.AtomSingleLinksFormatWriter;
import com.sap.businessone.odata4j.format.xml.XmlComplexObjectFormatWriter;
import com.sap.businessone.odata4j.format.xml.XmlExceptionFormatWriter;
import com.sap.businessone.odata4j.format.xml.XmlPropertyFormatWriter;
import com.sap.businessone.odata4j.producer.CollectionResponse;
import com.sap.businessone.odata4j.producer.ComplexObjectResponse;
import com.sap.businessone.odata4j.producer.EntitiesResponse;
import com.sap.businessone.odata4j.producer.EntityResponse;
import com.sap.businessone.odata4j.producer.PropertyResponse;
import com.sap.odataframework.web.http.UriInfo;

import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriBuilderException;

import org.springframework.http.MediaType;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Chooses the writer for a response. The format is $format ("json" or "atom") if given, else JSON
 * when the Accept header names application/json, else Atom/XML. JSON is written by the
 * framework's own writers; Atom by odata4j's, which take the request URI in the JAX-RS form.
 */
public class FormatWriterFactory {

	private FormatWriterFactory() {
	}

	@SuppressWarnings("unchecked")
	public static <T> FormatWriter<T> getFormatWriter(Class<T> targetType, List<MediaType> acceptTypes, String format,
			String callback) {
		// An explicit format overrides the Accept header: format "atom" together with Accept
		// application/json still gives Atom, and any parsed format other than JSON gives XML.
		boolean json = format != null ? FormatType.parse(format) == FormatType.JSON : acceptsJson(acceptTypes);
		FormatWriter<?> writer;
		if (EdmDataServices.class.isAssignableFrom(targetType)) {
			// The Atom writer is made even when JSON is chosen; its method reference is what the
			// wrapper calls when it writes.
			AtomServiceDocumentFormatWriter atom = new AtomServiceDocumentFormatWriter();
			writer = json ? new JsonServiceDocumentFormatWriter(callback)
					: new JaxRsFormatWriter<EdmDataServices>(atom, atom::write);
		} else if (EntitiesResponse.class.isAssignableFrom(targetType)) {
			AtomFeedFormatWriter atom = new AtomFeedFormatWriter();
			writer = json ? new JsonFeedFormatWriter(callback) : new JaxRsFormatWriter<EntitiesResponse>(atom, atom::write);
		} else if (EntityResponse.class.isAssignableFrom(targetType)) {
			AtomEntryFormatWriter atom = new AtomEntryFormatWriter();
			writer = json ? new JsonEntryFormatWriter(callback) : new JaxRsFormatWriter<EntityResponse>(atom, atom::write);
		} else if (PropertyResponse.class.isAssignableFrom(targetType)) {
			XmlPropertyFormatWriter atom = new XmlPropertyFormatWriter();
			writer = json ? new JsonPropertyFormatWriter(callback) : new JaxRsFormatWriter<PropertyResponse>(atom, atom::write);
		} else if (ComplexObjectResponse.class.isAssignableFrom(targetType)) {
			// The XML complex object writer is used unwrapped, unlike the Atom writers of the
			// other branches.
			writer = json ? new JsonComplexObjectFormatWriter(callback) : new XmlComplexObjectFormatWriter();
		} else if (CollectionResponse.class.isAssignableFrom(targetType)) {
			AtomCollectionFormatWriter atom = new AtomCollectionFormatWriter();
			writer = json ? new JsonCollectionFormatWriter(callback)
					: new JaxRsFormatWriter<CollectionResponse<?>>(atom, atom::write);
		} else if (SingleLinks.class.isAssignableFrom(targetType)) {
			AtomSingleLinksFormatWriter atom = new AtomSingleLinksFormatWriter();
			writer = json ? new JsonSingleLinksFormatWriter(callback) : new JaxRsFormatWriter<SingleLinks>(atom, atom::write);
		} else if (SingleLink.class.isAssignableFrom(targetType)) {
			AtomSingleLinkFormatWriter atom = new AtomSingleLinkFormatWriter();
			writer = json ? new JsonSingleLinkFormatWriter(callback) : new JaxRsFormatWriter<SingleLink>(atom, atom::write);
		} else if (ErrorMessage.class.isAssignableFrom(targetType)) {
			// Both error writers are used unwrapped.
			writer = json ? new JsonExceptionFormatWriter(callback) : new XmlExceptionFormatWriter();
		} else if (ODataServiceException.class.isAssignableFrom(targetType)) {
			// The recursive call settles the same format and callback and returns the ErrorMessage
			// writer, so an exception is written like any other error in the chosen format.
			writer = new ExceptionWriter(getFormatWriter(ErrorMessage.class, acceptTypes, format, callback));
		} else {
			// The message names the chosen format, although the target class alone leads to this
			// branch.
			throw new IllegalArgumentException("Unable to locate format writer for " + targetType.getName()
					+ (json ? " and JSON" : " and Atom"));
		}
		return (FormatWriter<T>) writer;
	}

	/**
	 * application/json in any Accept entry, parameters such as odata=verbose ignored.
	 */
	private static boolean acceptsJson(List<MediaType> acceptTypes) {
		if (acceptTypes != null) {
			for (MediaType type : acceptTypes) {
				if (MediaType.APPLICATION_JSON.equalsTypeAndSubtype(type)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes an ODataServiceException as the error message of its code, with its arguments put in.
	 */
	private static class ExceptionWriter implements FormatWriter<ODataServiceException> {

		private final FormatWriter<ErrorMessage> errorWriter;

		ExceptionWriter(FormatWriter<ErrorMessage> errorWriter) {
			this.errorWriter = errorWriter;
		}

		@Override
		public void write(UriInfo uriInfo, Writer writer, ODataServiceException e) {
			// An exception with no error code is sent as 500 whatever getHttpStatus says, and its
			// code is then written as the text "null", which is what String.valueOf gives for a
			// null reference.
			int status = e.getErrorCode() == null ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : e.getHttpStatus();
			errorWriter.write(uriInfo, writer, new ErrorMessage(String.valueOf(e.getErrorCode()), status,
					e.getLocalizedMessage()));
		}

		@Override
		public String getContentType() {
			// The content type comes from the wrapped error writer, so it follows the format
			// chosen for this request.
			return errorWriter.getContentType();
		}
	}

	/**
	 * Has the shape of the wrapped writers' write method, so a method reference such as
	 * atom::write fits it.
	 */
	private interface JaxRsWrite<T> {
		void write(javax.ws.rs.core.UriInfo uriInfo, Writer writer, T target);
	}

	/**
	 * An odata4j writer, which takes the request URI as a JAX-RS UriInfo.
	 */
	private static class JaxRsFormatWriter<T> implements FormatWriter<T> {

		/**
		 * Kept only for its content type; the writing itself goes through write.
		 */
		private final FormatWriter<?> writer;
		private final JaxRsWrite<T> write;

		JaxRsFormatWriter(FormatWriter<?> writer, JaxRsWrite<T> write) {
			this.writer = writer;
			this.write = write;
		}

		@Override
		public void write(UriInfo uriInfo, Writer w, T target) {
			// A null UriInfo is passed on as null instead of being wrapped, and a new adapter is
			// made for each write.
			write.write(uriInfo == null ? null : new JaxRsUriInfo(uriInfo), w, target);
		}

		@Override
		public String getContentType() {
			return writer.getContentType();
		}
	}

	/**
	 * The request URI for the odata4j writers: paths and URIs, and a builder of the request URI
	 * that can replace query parameters (the "next" link of a feed).
	 */
	private static class JaxRsUriInfo implements javax.ws.rs.core.UriInfo {

		private final UriInfo uriInfo;

		JaxRsUriInfo(UriInfo uriInfo) {
			this.uriInfo = uriInfo;
		}

		@Override
		public String getPath() {
			return uriInfo.getPath();
		}

		@Override
		public String getPath(boolean decode) {
			// The decode flag is ignored, and the path comes back exactly as getPath() returns it.
			return uriInfo.getPath();
		}

		@Override
		public URI getRequestUri() {
			return uriInfo.getRequestUri();
		}

		@Override
		public UriBuilder getRequestUriBuilder() {
			// A new Spring builder is made on every call, so changes made by one caller never
			// reach the next.
			return new SpringUriBuilder(UriComponentsBuilder.fromUri(uriInfo.getRequestUri()));
		}

		@Override
		public URI getAbsolutePath() {
			return uriInfo.getAbsolutePath();
		}

		@Override
		public UriBuilder getAbsolutePathBuilder() {
			return new SpringUriBuilder(UriComponentsBuilder.fromUri(uriInfo.getAbsolutePath()));
		}

		@Override
		public URI getBaseUri() {
			return uriInfo.getBaseUri();
		}

		@Override
		public UriBuilder getBaseUriBuilder() {
			return new SpringUriBuilder(UriComponentsBuilder.fromUri(uriInfo.getBaseUri()));
		}

		@Override
		public List<PathSegment> getPathSegments() {
			// Path segments, path and query parameters and matched URIs and resources are not
			// adapted, and every such call throws.
			throw new UnsupportedOperationException();
		}

		@Override
		public List<PathSegment> getPathSegments(boolean decode) {
			throw new UnsupportedOperationException();
		}

		@Override
		public MultivaluedMap<String, String> getPathParameters() {
			throw new UnsupportedOperationException();
		}

		@Override
		public MultivaluedMap<String, String> getPathParameters(boolean decode) {
			throw new UnsupportedOperationException();
		}

		@Override
		public MultivaluedMap<String, String> getQueryParameters() {
			throw new UnsupportedOperationException();
		}

		@Override
		public MultivaluedMap<String, String> getQueryParameters(boolean decode) {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<String> getMatchedURIs() {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<String> getMatchedURIs(boolean decode) {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<Object> getMatchedResources() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * A JAX-RS UriBuilder over Spring's; the odata4j writers only replace query parameters and
	 * build.
	 */
	private static class SpringUriBuilder extends UriBuilder {

		private final UriComponentsBuilder builder;

		SpringUriBuilder(UriComponentsBuilder builder) {
			this.builder = builder;
		}

		@Override
		public UriBuilder clone() {
			// cloneBuilder copies the Spring builder, so query changes made on the clone stay
			// apart from the original.
			return new SpringUriBuilder(builder.cloneBuilder());
		}

		@Override
		public UriBuilder replaceQueryParam(String name, Object... values) {
			// Spring replaces all old values of that name with the given ones, and removes the
			// parameter when no values are given; for example, replacing $skiptoken with 20 in
			// ?$top=5&$skiptoken=10 gives ?$top=5&$skiptoken=20.
			builder.replaceQueryParam(name, values);
			return this;
		}

		@Override
		public URI build(Object... values) throws IllegalArgumentException, UriBuilderException {
			// Template values are ignored; the URI is built from the components as they stand.
			org.springframework.web.util.UriComponents components = builder.build();
			try {
				return URI.create(components.toUriString());
			} catch (IllegalArgumentException e) {
				// When the text is not a legal URI, for example because it holds a space,
				// URI.create throws and the components are percent-encoded instead, so the space
				// becomes %20.
				return components.encode().toUri();
			}
		}

		@Override
		public UriBuilder uri(URI uri) {
			// Every method of this builder except clone, replaceQueryParam and build throws
			// UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}

		@Override
		public UriBuilder scheme(String scheme) {
			throw new UnsupportedOperationException();
		}

		@Override
		public UriBuilder schemeSpecificPart(String ssp) {
			throw new UnsupportedOperationException();
		}

		@Override
		public UriBuilder userInfo(String ui) {
			throw new UnsupportedOperationException();
		}

		@Override
		public UriBuilder host(String host) {
			throw new UnsupportedOperationException();
		}

		@Override
		public UriBuilder port(int port) {
			throw new UnsupportedOperationException();
		}

		@Override
		public UriBuilder replacePath(String path) {
			throw new UnsupportedOperationException();
		}

		@Override
		public UriBuilder path(String path) {
			throw new UnsupportedOperationException();
		}

		@Override
		@SuppressWarnings("rawtypes")
		public UriBuilder path(Class resource) {
			throw new UnsupportedOperationException();
		}

		@Override
		@SuppressWarnings("rawtypes")
		public UriBuilder path(Class resource, String method) {
			throw new UnsupportedOperationException();
		}

		@Override
		public UriBuilder path(Method method) {
			throw new UnsupportedOperationException();
		}

		@Override
		public UriBuilder segment(String... segments) {
			throw new UnsupportedOperationException();
		}

		@Override
		public UriBuilder replaceMatrix(String matrix) {
			throw new UnsupportedOperationException();
		}

		@Override
		public UriBuilder matrixParam(String name, Object... values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public UriBuilder replaceMatrixParam(String name, Object... values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public UriBuilder replaceQuery(String query) {
			throw new UnsupportedOperationException();
		}

		@Override
		public UriBuilder queryParam(String name, Object... values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public UriBuilder fragment(String fragment) {
			throw new UnsupportedOperationException();
		}

		@Override
		public URI buildFromMap(Map<String, ? extends Object> values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public URI buildFromEncodedMap(Map<String, ? extends Object> values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public URI buildFromEncoded(Object... values) {
			throw new UnsupportedOperationException();
		}
	}
}
