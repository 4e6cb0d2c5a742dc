/*
 * Parses check results printed by shell commands. create(ReturnValue) scans output lines and then
 * error lines, unmarshals each line holding a wizard-check XML element into the private
 * WizardCheck holder, and wraps it. The getters read its raw string attributes on each call: they
 * map the status to Status, pick the message text, and format the arguments into it.
 */
package com.sap.businessone.installer.machine.access.shell;

import com.sap.businessone.installer.utils.InstallerUtils;
import com.sap.businessone.installer.utils.translation.Translation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

public final class CheckResult {

	public enum Status {
		UNKNOWN, SUCCESS, INFO, WARNING, ERROR;
	}

	private final WizardCheck data;

	private CheckResult(WizardCheck data) {
		this.data = data;
	}

	public static List<CheckResult> create(ReturnValue value) {
		List<String> lines = new ArrayList<>();
		lines.addAll(value.getOutputLines());
		lines.addAll(value.getErrorLines());
		// Output lines come before error lines, so results keep that order. Lines that yield no
		// result are dropped silently.
		return lines.stream().map(CheckResult::create).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
	}

	public static Optional<CheckResult> create(String text) {
		WizardCheck entry = null;
		// Lines without the text wizard-check are never parsed. A null from unmarshal also becomes
		// an empty Optional.
		if (text.contains("wizard-check")) {
			entry = InstallerUtils.unmarshal(WizardCheck.class, text);
		}
		return Optional.ofNullable(entry).map(CheckResult::new);
	}

	private static boolean isNotEmpty(String str) {
		return str != null && !str.isEmpty();
	}

	private static boolean isNumber(String str) {
		return str != null && str.matches("\\d+");
	}

	public Status getStatus() {
		try {
			// Matching is exact and case-sensitive: an absent status throws NullPointerException
			// and a value like warning throws IllegalArgumentException, and both give UNKNOWN.
			return Status.valueOf(this.data.status);
		} catch (NullPointerException | IllegalArgumentException ex) {
			return Status.UNKNOWN;
		}
	}

	public boolean hasStatus(Status... options) {
		return Arrays.asList(options).contains(getStatus());
	}

	public String getDetails() {
		return this.data.details == null ? "" : this.data.details.trim();
	}

	public String getMessageId() {
		return this.data.messageId;
	}

	public String getMessage() {
		String message = getMessageText();
		if (isNotEmpty(this.data.arguments)) {
			String delimiter = isNotEmpty(this.data.delimiter) ? this.data.delimiter : ",";
			// split treats the delimiter as a regular expression; for example, arguments db1,30015
			// with message Host %s port %s give Host db1 port 30015.
			Object[] args = this.data.arguments.split(delimiter);
			message = String.format(message, args);
		}
		return message;
	}

	/**
	 * Priority runs from the literal message, to a translation of message-id, to the key sap.note
	 * plus the note number. That key falls back to sap.note.default when it has no entry, and with
	 * none of these the result is empty.
	 */
	private String getMessageText() {
		if (isNotEmpty(this.data.message)) {
			return this.data.message;
		} else if (isNotEmpty(this.data.messageId)) {
			return Translation.getString(this.data.messageId);
		} else if (isNotEmpty(getSapNote())) {
			try {
				return Translation.getString("sap.note." + getSapNote());
			} catch (MissingResourceException ex) {
				return Translation.getString("sap.note.default");
			}
		} else {
			return "";
		}
	}

	public String getSapNote() {
		// Only an all-digit value counts: 2184 is returned, while 12a, blank or absent give an
		// empty string, which also skips the note branch above.
		return isNumber(this.data.sapNote) ? this.data.sapNote.trim() : "";
	}

	public boolean isSilent() {
		return Boolean.parseBoolean(this.data.silent);
	}

	/**
	 * XmlAccessType.NONE binds only the annotated fields, each holding an attribute as a raw
	 * string.
	 */
	@XmlRootElement(name = "wizard-check")
	@XmlAccessorType(XmlAccessType.NONE)
	private static final class WizardCheck {

		@XmlAttribute
		private String status;

		@XmlAttribute
		private String message;

		@XmlAttribute(name = "message-id")
		private String messageId;

		@XmlAttribute
		private String silent;

		@XmlAttribute
		private String arguments;

		@XmlAttribute
		private String delimiter;

		@XmlAttribute(name = "sap-note")
		private String sapNote;

		@XmlAttribute
		private String details;

	}

}
