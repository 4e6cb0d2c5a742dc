/*
 * Converts the text of one JSON value into a named OProperty whose Java value matches the given
 * EDM simple type. For the boolean, numeric, GUID and binary types, a null value gives a property
 * with a null value. The date and time types and BYTE pass the text, null included, to their own
 * parsers.
 */
package com.sap.businessone.odata4j.format.json;

import com.sap.businessone.odata4j.core.Guid;
import com.sap.businessone.odata4j.core.OProperties;
import com.sap.businessone.odata4j.core.OProperty;
import com.sap.businessone.odata4j.core.UnsignedByte;
import com.sap.businessone.odata4j.edm.EdmSimpleType;
import com.sap.businessone.odata4j.internal.InternalUtil;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;

import java.math.BigDecimal;

public class JsonTypeConverter {

  /**
   * The form the JSON readers call, with the kind of JSON token the value came in; the value is
   * read by its EDM type alone.
   */
  public static OProperty<?> parse(String name, EdmSimpleType<?> type, String value,
      JsonStreamReaderFactory.JsonStreamTokenizer.JsonTokenType valueTokenType) {
    return parse(name, type, value);
  }

  public static OProperty<?> parse(String name, EdmSimpleType<?> type, String value) {
    if (EdmSimpleType.GUID.equals(type)) {
      // Drops the first five characters and the last one before parsing, so a value shorter than
      // six characters throws StringIndexOutOfBoundsException.
      Guid uValue = (value == null) ? null : Guid.fromString((value.substring(5, value.length() - 1)));
      return OProperties.guid(name, uValue);
    } else if (EdmSimpleType.BOOLEAN.equals(type)) {
      // Only "true", in any case, gives true; any other text, "1" included, gives false.
      Boolean bValue = (value == null) ? null :  Boolean.parseBoolean(value);
      return OProperties.boolean_(name, bValue);
    } else if (EdmSimpleType.BYTE.equals(type)) {
      return OProperties.byte_(name, UnsignedByte.parseUnsignedByte(value));
    } else if (EdmSimpleType.INT16.equals(type)) {
      // The integer types throw NumberFormatException on text such as "12.0" or on a value outside
      // their range.
      Short sValue = (value == null) ? null :  Short.parseShort(value);
      return OProperties.int16(name, sValue);
    } else if (EdmSimpleType.INT32.equals(type)) {
      Integer iValue = (value == null) ? null :  Integer.parseInt(value);
      return OProperties.int32(name, iValue);
    } else if (EdmSimpleType.INT64.equals(type)) {
      Long lValue = (value == null) ? null :  Long.parseLong(value);
      return OProperties.int64(name, lValue);
    } else if (EdmSimpleType.SINGLE.equals(type)) {
      Float fValue = (value == null) ? null :  Float.parseFloat(value);
      return OProperties.single(name, fValue);
    } else if (EdmSimpleType.DOUBLE.equals(type)) {
      Double dValue = (value == null) ? null :  Double.parseDouble(value);
      return OProperties.double_(name, dValue);
    } else if (EdmSimpleType.DECIMAL.equals(type)) {
      // new BigDecimal keeps the scale as written, so "1.50" stays 1.50 and is not reduced to 1.5.
      BigDecimal dValue = (value == null) ? null :  new BigDecimal(value);
      return OProperties.decimal(name, dValue);
    }  else if (EdmSimpleType.BINARY.equals(type)) {
      byte[] bValue = (value == null) ? null :  new Base64().decode(value);
      return OProperties.binary(name, bValue);
    } else if (EdmSimpleType.DATETIME.equals(type)) {
      return OProperties.datetime(name, InternalUtil.parseDateTimeFromJson(value));
    } else if (EdmSimpleType.DATETIMEOFFSET.equals(type)) {
      return OProperties.datetimeOffset(name, InternalUtil.parseDateTimeOffsetFromJson(value));
    } else if (EdmSimpleType.TIME.equals(type)) {
      return OProperties.time(name, InternalUtil.parseTime(value));
    } else if (EdmSimpleType.STRING.equals(type) || type == null) {
      return OProperties.string(name, value);
    } else {
      // Any other EDM simple type is rejected, and the message is "type:" followed by the type.
      throw new UnsupportedOperationException("type:" + type);
    }
  }

}
