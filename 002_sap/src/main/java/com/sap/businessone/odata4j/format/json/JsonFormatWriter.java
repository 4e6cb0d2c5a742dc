/*
 * Base writer for OData verbose JSON. write opens an optional JSONP callback and an outer object,
 * optionally names the "d" member, lets the subclass's writeContent fill in the content, then
 * closes both in reverse order. Subclasses build their content from the shared helpers:
 * writeOEntity for entities and their navigation links, writeResults for entity arrays, writeValue
 * for typed values, plus writeComplexObject and writeCollection. Those helpers recurse into one
 * another for expanded links, complex properties and collections. All of them write through one
 * JsonWriter and place separators themselves, so the order of calls fixes the JSON layout.
 */
package com.sap.businessone.odata4j.format.json;

import com.sap.businessone.odata4j.core.OCollection;
import com.sap.businessone.odata4j.core.OComplexObject;
import com.sap.businessone.odata4j.core.OEntity;
import com.sap.businessone.odata4j.core.OLink;
import com.sap.businessone.odata4j.core.OObject;
import com.sap.businessone.odata4j.core.OProperty;
import com.sap.businessone.odata4j.core.OSimpleObject;
import com.sap.businessone.odata4j.edm.EdmCollectionType;
import com.sap.businessone.odata4j.edm.EdmSimpleType;
import com.sap.businessone.odata4j.edm.EdmType;
import com.sap.businessone.odata4j.format.FormatWriter;
import com.sap.businessone.odata4j.internal.InternalUtil;
import com.sap.odataframework.web.http.UriInfo;

import java.io.Writer;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Base of the JSON writers (OData verbose JSON): the answer is an object, {"d": content}, or with
 * the header switched off the content's members directly; with a JSONP callback it is wrapped in
 * callback(...).
 */
public abstract class JsonFormatWriter<T> implements FormatWriter<T> {

	private final String jsonpCallback;
	/**
	 * The "d" name is written unless setHasHeader(false) is called before write.
	 */
	private boolean hasHeader = true;

	public JsonFormatWriter(String jsonpCallback) {
		this.jsonpCallback = jsonpCallback;
	}

	/**
	 * With the header, writeContent writes the value of "d"; without it, members of the outer
	 * object.
	 */
	public void setHasHeader(boolean hasHeader) {
		this.hasHeader = hasHeader;
	}

	protected abstract void writeContent(UriInfo uriInfo, JsonWriter jw, T target);

	@Override
	public String getContentType() {
		// The content type follows the callback: a JSONP answer is script, not JSON.
		return jsonpCallback == null ? "application/json;charset=utf-8" : "text/javascript;charset=utf-8";
	}

	@Override
	public void write(UriInfo uriInfo, Writer w, T target) {
		JsonWriter jw = new JsonWriter(w);
		if (jsonpCallback != null) {
			jw.startCallback(jsonpCallback);
		}
		// The outer object is opened whether or not the header is used; writeContent always writes
		// inside it.
		jw.startObject();
		if (hasHeader) {
			jw.writeName("d");
		}
		writeContent(uriInfo, jw, target);
		// Closed in the reverse order of opening: the object first, then the callback.
		jw.endObject();
		if (jsonpCallback != null) {
			jw.endCallback();
		}
	}

	/**
	 * The service root, ending in "/"; empty without a request URI.
	 */
	protected String baseUri(UriInfo uriInfo) {
		// Without a request URI, metadata and deferred URIs fall back to bare relative ids.
		return uriInfo == null ? "" : uriInfo.getBaseUri().toString();
	}

	/**
	 * {"__metadata":{"uri":..,"type":..}, properties..., navigation properties...}: a navigation
	 * property is {"__deferred":{"uri":..}}, or, expanded, the related entity (null if none) or
	 * {"results":[entities]}.
	 */
	protected void writeOEntity(UriInfo uriInfo, JsonWriter jw, OEntity entity) {
		String baseUri = baseUri(uriInfo);
		jw.startObject();
		jw.writeName("__metadata");
		jw.startObject();
		jw.writeName("uri");
		jw.writeString(baseUri + InternalUtil.getEntityRelId(entity));
		jw.writeSeparator();
		jw.writeName("type");
		jw.writeString(entity.getEntityType().getFullyQualifiedTypeName());
		jw.endObject();
		// __metadata is always written first, so every property and link needs a leading
		// separator.
		for (OProperty<?> property : entity.getProperties()) {
			jw.writeSeparator();
			writeProperty(jw, property);
		}
		for (OLink link : entity.getLinks()) {
			jw.writeSeparator();
			jw.writeName(link.getTitle());
			// A link not expanded only points to its href; an expanded one embeds its data.
			if (!link.isInline()) {
				jw.startObject();
				jw.writeName("__deferred");
				jw.startObject();
				jw.writeName("uri");
				jw.writeString(baseUri + link.getHref());
				jw.endObject();
				jw.endObject();
			} else if (link.isCollection()) {
				jw.startObject();
				// An expanded to-many link becomes an object with a "results" array, written
				// recursively.
				writeResults(uriInfo, jw, link.getRelatedEntities());
				jw.endObject();
			} else if (link.getRelatedEntity() == null) {
				// An expanded to-one link with no related entity is written as JSON null.
				jw.writeNull();
			} else {
				// Recursion: the related entity gets its own __metadata and links.
				writeOEntity(uriInfo, jw, link.getRelatedEntity());
			}
		}
		jw.endObject();
	}

	/**
	 * The member "results":[entities] of an object.
	 */
	protected void writeResults(UriInfo uriInfo, JsonWriter jw, List<OEntity> entities) {
		jw.writeName("results");
		jw.startArray();
		// The first flag puts separators between elements only, never before the first or after
		// the last.
		boolean first = true;
		for (OEntity entity : entities) {
			if (!first) {
				jw.writeSeparator();
			}
			first = false;
			writeOEntity(uriInfo, jw, entity);
		}
		jw.endArray();
	}

	protected void writeProperty(JsonWriter jw, OProperty<?> property) {
		jw.writeName(property.getName());
		writeValue(jw, property.getType(), property.getValue());
	}

	/**
	 * Edm.Int64, Edm.Decimal, Edm.Guid and text as JSON strings; other numbers and booleans as
	 * JSON values; date-times as "\/Date(ms)\/"; times as "PThhHmmMssS"; binary as Base64; complex
	 * values as objects; collections as arrays.
	 */
	@SuppressWarnings("unchecked")
	protected void writeValue(JsonWriter jw, EdmType type, Object value) {
		// Null is checked before the type, so a null value of any type, even a collection or
		// complex one, becomes JSON null.
		if (value == null) {
			jw.writeNull();
		} else if (type instanceof EdmCollectionType) {
			writeCollection(jw, (OCollection<? extends OObject>) value);
		} else if (!type.isSimple()) {
			// A complex value is expected to arrive as its list of properties.
			writeComplexObject(jw, type.getFullyQualifiedTypeName(), (List<OProperty<?>>) value);
		} else if (type == EdmSimpleType.BOOLEAN) {
			jw.writeBoolean((Boolean) value);
		} else if (type == EdmSimpleType.INT16 || type == EdmSimpleType.INT32 || type == EdmSimpleType.BYTE
				|| type == EdmSimpleType.SBYTE) {
			jw.writeRaw(value.toString());
		} else if (type == EdmSimpleType.DOUBLE || type == EdmSimpleType.SINGLE) {
			double number = ((Number) value).doubleValue();
			// NaN and Infinity are not valid JSON numbers, so they are quoted, e.g. "NaN".
			if (Double.isNaN(number) || Double.isInfinite(number)) {
				jw.writeString(value.toString());
			} else {
				jw.writeRaw(value.toString());
			}
		} else if (type == EdmSimpleType.DATETIME) {
			// Written raw because the formatter is expected to return the quoted date text itself.
			jw.writeRaw(InternalUtil.formatDateTimeForJson((LocalDateTime) value));
		} else if (type == EdmSimpleType.DATETIMEOFFSET) {
			jw.writeRaw(InternalUtil.formatDateTimeOffsetForJson((DateTime) value));
		} else if (type == EdmSimpleType.TIME) {
			jw.writeRaw(InternalUtil.formatTimeForJson((LocalTime) value));
		} else if (type == EdmSimpleType.BINARY) {
			jw.writeString(Base64.encodeBase64String((byte[]) value));
		} else {
			// Every simple type not matched above, including Int64, Decimal, Guid and String, ends
			// up as a string of its toString.
			jw.writeString(value.toString());
		}
	}

	/**
	 * {"__metadata":{"type":..}, properties...}
	 */
	protected void writeComplexObject(JsonWriter jw, String typeName, List<OProperty<?>> properties) {
		jw.startObject();
		jw.writeName("__metadata");
		jw.startObject();
		jw.writeName("type");
		jw.writeString(typeName);
		jw.endObject();
		for (OProperty<?> property : properties) {
			jw.writeSeparator();
			writeProperty(jw, property);
		}
		jw.endObject();
	}

	/**
	 * [items]: simple values, or complex objects.
	 */
	protected void writeCollection(JsonWriter jw, OCollection<? extends OObject> collection) {
		jw.startArray();
		boolean first = true;
		// Each item's own type decides the shape, so one collection may mix simple and complex
		// items.
		for (OObject item : collection) {
			if (!first) {
				jw.writeSeparator();
			}
			first = false;
			if (item instanceof OComplexObject) {
				writeComplexObject(jw, item.getType().getFullyQualifiedTypeName(), ((OComplexObject) item).getProperties());
			} else {
				// Every item that is not complex is cast to OSimpleObject.
				writeValue(jw, item.getType(), ((OSimpleObject<?>) item).getValue());
			}
		}
		jw.endArray();
	}
}
