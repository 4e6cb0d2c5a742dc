/*
 * Masks sensitive text before it is logged or shown. One sanitizer replaces every input with a
 * fixed mask, and the other replaces only known values; a single static switch turns masking off
 * for all instances at once.
 */
package com.sap.businessone.installer.machine.access.shell;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

public abstract class SecuritySanitizer {

	/**
	 * Static and read on every process call, so changing it affects sanitizers already created.
	 */
	private static boolean enabled = true;

	public static void setEnabled(boolean value) {
		SecuritySanitizer.enabled = value;
	}

	public abstract String process(String input);

	public static SecuritySanitizer forValues(Collection<String> sensitiveValues) {
		Objects.requireNonNull(sensitiveValues);
		return new ValueSecuritySanitizer(sensitiveValues);
	}

	public static SecuritySanitizer forValues(String... sensitiveValues) {
		return forValues(Arrays.asList(sensitiveValues));
	}

	public static SecuritySanitizer forAllValues() {
		return new TotalSecuritySanitizer();
	}

	private static final class TotalSecuritySanitizer extends SecuritySanitizer {

		@Override
		public String process(String input) {
			return enabled ? "XXXXXXXXXX" : input;
		}

	}

	private static final class ValueSecuritySanitizer extends SecuritySanitizer {

		private final Set<String> sensitiveValues;

		ValueSecuritySanitizer(Collection<String> values) {
			// Values are trimmed, blanks dropped and copied into a new set, so later changes to
			// the source collection are not seen.
			this.sensitiveValues = values.stream().map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
		}

		@Override
		public String process(String input) {
			if (input != null && !input.isEmpty() && !this.sensitiveValues.isEmpty() && enabled) {
				// reverse sort possible sensitive values by string length so that the
				// replacement happens from the longest string to the shortest string
				BinaryOperator<String> reduce = (result, value) -> result.replace(value, "XXXXXXXXXX");
				// The contains filter tests the original input. With values pass and password, the
				// input password1 first becomes XXXXXXXXXX1, and pass then replaces nothing there.
				return this.sensitiveValues.stream().sorted((a, b) -> b.length() - a.length()).filter(s -> input.contains(s)).reduce(input, reduce);
			}
			return input;
		}
	}

}
