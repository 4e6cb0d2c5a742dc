/*
 * Holds the current values of one installer parameter as a list of strings, together with optional
 * defaults, an optional whitelist of valid values and case-insensitive replacements. Incoming
 * values are trimmed, stripped of blanks, mapped through the replacements and checked against the
 * whitelist before they replace the current list. Setup must follow an order: defaults and valid
 * values are accepted only while no actual value is held, otherwise an IllegalStateException is
 * raised. Read access returns copies or unmodifiable views, so callers cannot change the stored
 * lists through them.
 */
package com.sap.businessone.installer.configuration.parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class ParameterData {

	private final List<String> data;
	private final List<String> defaultData;
	private final List<String> validValues;
	private final Map<String, String> replacements;

	public ParameterData(Collection<String> values) {
		data = new ArrayList<>();
		defaultData = new ArrayList<>();
		validValues = new ArrayList<>();
		replacements = new HashMap<>();
		set(values);
	}

	public ParameterData(String... values) {
		this(Arrays.asList(values));
	}

	public ParameterData() {
		this(new ArrayList<>());
	}

	/**
	 * Copies every list and the replacement map, so later changes to either instance do not show
	 * up in the other.
	 */
	public ParameterData(ParameterData other) {
		data = new ArrayList<>(other.data);
		defaultData = new ArrayList<>(other.defaultData);
		validValues = new ArrayList<>(other.validValues);
		replacements = new HashMap<>(other.replacements);
	}

	/**
	 * The new list is fully built before data is cleared, so an invalid value throws
	 * IllegalArgumentException and leaves the previous values in place. Example: after
	 * setReplacement("old", "NEW"), set(" Old ", "") trims to "Old" and "", drops the empty entry,
	 * looks up "OLD" and stores "NEW", which is then checked against the valid values.
	 */
	public void set(Collection<String> values) {
		Function<String, String> legacyReplacement = (str) -> replacements.getOrDefault(str.toUpperCase(), str);
		Consumer<String> validityCheck = (str) -> {
			if (!isValid(str)) {
				throw new IllegalArgumentException(str);
			}
		};
		List<String> correctValues = values.stream()
				.map(String::trim)
				.filter((x) -> !x.isEmpty())
				.map(legacyReplacement)
				.peek(validityCheck)
				.collect(Collectors.toList());
		data.clear();
		data.addAll(correctValues);
	}

	public void set(String... values) {
		set(Arrays.asList(values));
	}

	/**
	 * Defaults can be given once, and only before any actual value; they are stored as given,
	 * without trimming, replacement or validity check.
	 */
	public void defaultValue(Collection<String> values) {
		if (!data.isEmpty()) {
			throw new IllegalStateException("Default values must be set before actual values!");
		} else if (!defaultData.isEmpty()) {
			throw new IllegalStateException("Default value shouldn't be modified!");
		}
		defaultData.addAll(values);
	}

	public void defaultValue(String... values) {
		defaultValue(Arrays.asList(values));
	}

	public List<String> defaultValue() {
		return Collections.unmodifiableList(defaultData);
	}

	public List<String> validValues() {
		return Collections.unmodifiableList(validValues);
	}

	/**
	 * Blank entries are skipped and duplicates are kept; calls may repeat as long as no actual
	 * value is set yet.
	 */
	public void addValidValues(Collection<String> values) {
		if (!data.isEmpty()) {
			throw new IllegalStateException("Valid values must be added before actual values!");
		}
		values.stream()
				.map(String::trim)
				.filter((x) -> !x.isEmpty())
				.forEach((x) -> validValues.add(x));
	}

	/**
	 * An empty string always passes, and with no valid values defined every value passes;
	 * otherwise only exact, case-sensitive matches count.
	 */
	public boolean isValid(String value) {
		return (value != null && value.isEmpty())
				|| validValues.isEmpty()
				|| validValues.contains(value);
	}

	/**
	 * The key is upper-cased here and the looked-up value is upper-cased in set, which makes the
	 * match case-insensitive, while newValue is stored unchanged.
	 */
	public void setReplacement(String oldValue, String newValue) {
		replacements.put(oldValue.toUpperCase(), newValue);
	}

	public List<String> asList() {
		return new ArrayList<>(data);
	}

	public String asString(String separator) {
		return String.join(separator, data);
	}

	public String asString() {
		return asString(",");
	}

	/**
	 * Returns the fallback only when no value is held; otherwise the values joined by commas.
	 */
	public String asStringOr(String value) {
		return data.isEmpty() ? value : asString();
	}

	@Override
	public String toString() {
		return data.toString();
	}

}
