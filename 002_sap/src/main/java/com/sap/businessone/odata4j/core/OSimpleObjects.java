/*
 * Builds typed OSimpleObject values for EDM simple types, either from a Java value that is already
 * typed (create) or from its text form (parse), and renders values for display. Both factories
 * dispatch on the EdmSimpleType and wrap the result in the private immutable Impl holder, whose
 * toString goes through getValueDisplayString. Any type that no branch matches raises
 * UnsupportedOperationException.
 */
package com.sap.businessone.odata4j.core;

import com.sap.businessone.odata4j.edm.EdmSimpleType;
import com.sap.businessone.odata4j.internal.InternalUtil;
import com.sap.businessone.odata4j.internal.TypeConverter;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Base64;
import com.sap.businessone.odata4j.repack.org.apache.commons.codec.binary.Hex;

import java.math.BigDecimal;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class OSimpleObjects {
	/**
	 * Private, so the class is used only through its static methods.
	 */
	private OSimpleObjects() {

	}

	/**
	 * Casts value to the Java class each type expects, so a mismatch such as an Integer passed
	 * with INT64 fails with ClassCastException, while null casts without error and yields an
	 * object that holds null. DATETIME, TIME and GUID go through TypeConverter instead. The
	 * unchecked cast back to OSimpleObject<T> relies on each branch pairing the compared type with
	 * its own value class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> OSimpleObject<T> create(EdmSimpleType<T> type, Object value) {
		if (type == EdmSimpleType.STRING) {
			String sValue = null;
			if (value != null) {
				// A Character is accepted for STRING and becomes a one-character string, so 'x'
				// gives "x", while any other value that is not a String fails the cast.
				if (value instanceof Character) {
					sValue = ((Character)value).toString();
				} else {
					sValue = (String) value;
				}
			}
			return (OSimpleObject<T>) OSimpleObjects.Impl.create(EdmSimpleType.STRING, sValue);
		} else if (type == EdmSimpleType.BOOLEAN) {
			Boolean bValue = (Boolean) value;
			return (OSimpleObject<T>) OSimpleObjects.Impl.create(EdmSimpleType.BOOLEAN, bValue);
		} else if (type == EdmSimpleType.INT16) {
			Short shortValue = (Short) value;
			return (OSimpleObject<T>) OSimpleObjects.Impl.create(EdmSimpleType.INT16, shortValue);
		} else if (type == EdmSimpleType.INT32) {
			Integer iValue = (Integer) value;
			return (OSimpleObject<T>) OSimpleObjects.Impl.create(EdmSimpleType.INT32, iValue);
		} else if (type == EdmSimpleType.INT64) {
			Long longValue = (Long) value;
			return (OSimpleObject<T>) OSimpleObjects.Impl.create(EdmSimpleType.INT64, longValue);
		} else if (type == EdmSimpleType.BYTE) {
			UnsignedByte bValue = (UnsignedByte) value;
			return (OSimpleObject<T>) OSimpleObjects.Impl.create(EdmSimpleType.BYTE, bValue);
		} else if (type == EdmSimpleType.SBYTE) {
			Byte bValue = (Byte) value;
			return (OSimpleObject<T>) OSimpleObjects.Impl.create(EdmSimpleType.SBYTE, bValue);
		} else if (type == EdmSimpleType.DECIMAL) {
			BigDecimal dValue = (BigDecimal) value;
			return (OSimpleObject<T>) OSimpleObjects.Impl.create(EdmSimpleType.DECIMAL, dValue);
		} else if (type == EdmSimpleType.DATETIME) {
			LocalDateTime ldtValue = TypeConverter.convert(value, LocalDateTime.class);
			return (OSimpleObject<T>) OSimpleObjects.Impl.create(EdmSimpleType.DATETIME, ldtValue);
		} else if (type == EdmSimpleType.TIME) {
			LocalTime ltValue = TypeConverter.convert(value, LocalTime.class);
			return (OSimpleObject<T>) OSimpleObjects.Impl.create(EdmSimpleType.TIME, ltValue);
		} else if (type == EdmSimpleType.BINARY) {
			byte[] bValue = (byte[]) value;
			return (OSimpleObject<T>) OSimpleObjects.Impl.create(EdmSimpleType.BINARY, bValue);
		} else if (type == EdmSimpleType.DOUBLE) {
			Double dValue = (Double) value;
			return (OSimpleObject<T>) OSimpleObjects.Impl.create(EdmSimpleType.DOUBLE, dValue);
		} else if (type == EdmSimpleType.SINGLE) {
			Float fValue = (Float) value;
			return (OSimpleObject<T>) OSimpleObjects.Impl.create(EdmSimpleType.SINGLE, fValue);
		} else if (type == EdmSimpleType.GUID) {
			Guid gValue = TypeConverter.convert(value, Guid.class);
			return (OSimpleObject<T>) OSimpleObjects.Impl.create(EdmSimpleType.GUID, gValue);
		} else if (type == EdmSimpleType.DATETIMEOFFSET) {
			DateTime dtValue = (DateTime) value;
			return (OSimpleObject<T>) OSimpleObjects.Impl.create(EdmSimpleType.DATETIMEOFFSET, dtValue);
		} else
			throw new UnsupportedOperationException("Implement " + type);
	}

	/**
	 * Turns the literal text of a value into the Java value for type. A null string is checked
	 * first, so it gives a null-valued object even for types that no branch handles. Numeric
	 * branches use the standard parsers, so "12a" for INT32 throws NumberFormatException and
	 * "40000" for INT16 is rejected as out of range. DECIMAL keeps the scale of the text, so
	 * "1.50" stays 1.50, and BINARY expects Base64 text.
	 */
	@SuppressWarnings("unchecked")
	public static <V> OSimpleObject<V> parse(EdmSimpleType<V> type, String value) {

		if (value == null)
			return OSimpleObjects.Impl.create(type, null);

		if (EdmSimpleType.GUID.equals(type))
			return (OSimpleObject<V>) OSimpleObjects.Impl.create(EdmSimpleType.GUID, Guid.fromString(value));
		else if (EdmSimpleType.BOOLEAN.equals(type))
			return (OSimpleObject<V>) OSimpleObjects.Impl.create(EdmSimpleType.BOOLEAN, Boole.fromString(value).toBoolean());
		else if (EdmSimpleType.BYTE.equals(type))
			return (OSimpleObject<V>) OSimpleObjects.Impl.create(EdmSimpleType.BYTE, UnsignedByte.parseUnsignedByte(value));
		else if (EdmSimpleType.SBYTE.equals(type))
			return (OSimpleObject<V>) OSimpleObjects.Impl.create(EdmSimpleType.SBYTE, Byte.parseByte(value));
		else if (EdmSimpleType.INT16.equals(type))
			return (OSimpleObject<V>) OSimpleObjects.Impl.create(EdmSimpleType.INT16, Short.parseShort(value));
		else if (EdmSimpleType.INT32.equals(type))
			return (OSimpleObject<V>) OSimpleObjects.Impl.create(EdmSimpleType.INT32, Integer.parseInt(value));
		else if (EdmSimpleType.INT64.equals(type))
			return (OSimpleObject<V>) OSimpleObjects.Impl.create(EdmSimpleType.INT64, Long.parseLong(value));
		else if (EdmSimpleType.SINGLE.equals(type))
			return (OSimpleObject<V>) OSimpleObjects.Impl.create(EdmSimpleType.SINGLE, Float.parseFloat(value));
		else if (EdmSimpleType.DOUBLE.equals(type))
			return (OSimpleObject<V>) OSimpleObjects.Impl.create(EdmSimpleType.DOUBLE, Double.parseDouble(value));
		else if (EdmSimpleType.DECIMAL.equals(type))
			return (OSimpleObject<V>) OSimpleObjects.Impl.create(EdmSimpleType.DECIMAL, new BigDecimal(value));
		else if (EdmSimpleType.BINARY.equals(type))
			return (OSimpleObject<V>) OSimpleObjects.Impl.create(EdmSimpleType.BINARY, new Base64().decode(value));
		else if (EdmSimpleType.DATETIME.equals(type))
			return (OSimpleObject<V>) OSimpleObjects.Impl.create(EdmSimpleType.DATETIME, InternalUtil.parseDateTimeFromXml(value));
		else if (EdmSimpleType.DATETIMEOFFSET.equals(type))
			return (OSimpleObject<V>) OSimpleObjects.Impl.create(EdmSimpleType.DATETIMEOFFSET, InternalUtil.parseDateTimeOffsetFromXml(value));
		else if (EdmSimpleType.TIME.equals(type))
			return (OSimpleObject<V>) OSimpleObjects.Impl.create(EdmSimpleType.TIME, InternalUtil.parseTime(value));
		else if (EdmSimpleType.STRING.equals(type))
			return (OSimpleObject<V>) OSimpleObjects.Impl.create(EdmSimpleType.STRING, value);
		else
			throw new UnsupportedOperationException("type:" + type);
	}

	/**
	 * Byte arrays, whose own toString shows no contents, are shown as lowercase hex with a 0x
	 * prefix, so {0x0A, 0xFF} becomes "0x0aff". Null becomes the text "null", and other values use
	 * their own toString.
	 */
	public static String getValueDisplayString(Object value) {
		if (value instanceof byte[])
			value = "0x" + Hex.encodeHexString((byte[]) value);
		return value == null ? "null" : value.toString();
	}

	/**
	 * Immutable pair of a type and its value, where both fields are final and are set only through
	 * create.
	 */
	private static class Impl<V> implements OSimpleObject<V> {

		private final EdmSimpleType<V> type;
		private final V value;

		private Impl(EdmSimpleType<V> type, V value) {
			this.type = type;
			this.value = value;
		}

		/**
		 * The static factory lets V be inferred from the arguments at each call site.
		 */
		private static <V> Impl<V> create(EdmSimpleType<V> type, V value) {
			return new Impl<V>(type, value);
		}

		public V getValue() {
			return value;
		}

		public EdmSimpleType<V> getType() {
			return type;
		}

		@Override
		public String toString() {
			// Delegates so that byte arrays print as hex rather than as an array reference.
			return getValueDisplayString(value);
		}

	}
}
