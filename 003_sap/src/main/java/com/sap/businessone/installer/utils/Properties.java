/*
 * Holds string key-value settings in a mutable map and offers typed reads over them. Writes go
 * through set, whose boolean and int overloads store the String.valueOf text and return this for
 * chaining. Typed reads fall back to a caller default, or to "", false or 0, when a key is absent.
 */
package com.sap.businessone.installer.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public final class Properties
{

	/**
	 * Arguments are read as alternating key and value, and a repeated key keeps its last value, so
	 * of("a","1","a","2") yields a=2.
	 */
	public static Properties of(final String ... keyValuePairs)
	{
		if (keyValuePairs.length % 2 == 1)
		{
			throw new IllegalArgumentException("Uneven number of values");
		}
		final Properties result = new Properties();
		for (int i = 0; i < keyValuePairs.length; i += 2)
		{
			result.set(keyValuePairs[i], keyValuePairs[i + 1]);
		}
		return result;
	}

	private final Map<String, String> data;

	public Properties()
	{
		data = new HashMap<>();
	}

	public Map<String, String> getData()
	{
		// Returns a copy, so changes the caller makes to it do not reach this object.
		return new HashMap<>(data);
	}

	public Properties set(final String key, final String value)
	{
		data.put(key, value);
		return this;
	}

	public Properties set(final String key, final boolean value)
	{
		return set(key, String.valueOf(value));
	}

	public Properties set(final String key, final int value)
	{
		return set(key, String.valueOf(value));
	}

	public Properties remove(final String key)
	{
		data.remove(key);
		return this;
	}

	public String get(final String key)
	{
		return data.get(key);
	}

	public String getOrDefault(final String key, final String alternate)
	{
		return data.getOrDefault(key, alternate);
	}

	public String asString(final String key)
	{
		return asString(key, "");
	}

	public String asString(final String key, final String alternate)
	{
		return getOrDefault(key, alternate);
	}

	public boolean asBoolean(final String key)
	{
		return asBoolean(key, false);
	}

	public boolean asBoolean(final String key, final boolean alternate)
	{
		// A missing key parses the alternate's text, and any stored value other than "true" in any
		// letter case yields false.
		final String value = getOrDefault(key, String.valueOf(alternate));
		return Boolean.parseBoolean(value);
	}

	public int asInteger(final String key)
	{
		return asInteger(key, 0);
	}

	public int asInteger(final String key, final int alternate)
	{
		final String value = getOrDefault(key, String.valueOf(alternate));
		// A stored value that is not numeric makes parseInt throw NumberFormatException.
		return Integer.parseInt(value);
	}

	public boolean isNullOrEmpty(final String key)
	{
		// A missing key counts as empty.
		return getOrDefault(key, "").isEmpty();
	}

	public String joinToString(final BiFunction<String, String, String> transform, final String delimiter)
	{
		// Entries come out in HashMap iteration order, which is unspecified.
		return data.entrySet()
			.stream()
			.map(e -> transform.apply(e.getKey(), e.getValue()))
			.collect(Collectors.joining(delimiter));
	}

	@Override
	public int hashCode()
	{
		return data.hashCode();
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (!(obj instanceof Properties))
		{
			return false;
		}
		final Properties other = (Properties) obj;
		return data.equals(other.data);
	}

	@Override
	public String toString()
	{
		return data.toString();
	}

}
