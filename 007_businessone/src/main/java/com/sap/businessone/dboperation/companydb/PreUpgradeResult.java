/*
 * Holds one pre-upgrade check run: its time in epoch milliseconds, its company and target
 * versions, and its check details, sorted by result code into error, warning and success lists.
 * Callers create Detail objects through an enclosing PreUpgradeResult and pass them to add, which
 * files each one by its code. toString renders JSON-like text that lists errors first, then
 * warnings, then successes.
 */
package com.sap.businessone.dboperation.companydb;

import com.google.gson.Gson;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PreUpgradeResult {

	/**
	 * Indexed by a Detail's result code 0, 1 or 2; calling toString on a Detail with any other
	 * code throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] TypeStr = { "Success", "Warning", "Error" };
	private static final String SAPNoteURL = "https://service.sap.com/sap/support/notes/";
	/**
	 * Used only to turn a Detail's description into a quoted, escaped JSON string.
	 */
	private static final Gson Gson = new Gson();

	private long time;
	private String version;
	private String targetVersion;

	public class Detail {

		private int testID;
		private String testDesc;
		private int result;
		private String note;
		private String sapNoteUrl;

		public Detail(int testID, String testDesc, int result, String note,
				String sapNoteUrl) {
			this.testID = testID;
			this.testDesc = testDesc;
			this.result = result;
			this.note = note;

			// With no URL given, one is built by adding the note to the prefix; for example, note
			// 123 gives the prefix followed by 123.
			if (sapNoteUrl == null) {
				this.sapNoteUrl = SAPNoteURL + note;
			} else {
				this.sapNoteUrl = sapNoteUrl;
			}
		}

		public int getTestID() {
			return testID;
		}

		public String getTestDesc() {
			return testDesc;
		}

		public int getResult() {
			return result;
		}

		public String getNote() {
			return note;
		}

		public String getSapNoteUrl() {
			return sapNoteUrl;
		}

		@Override
		public String toString() {
			return "{CheckID:\"" + testID + "\", Type:\"" + TypeStr[result]
					+ "\", Description:" + Gson.toJson(testDesc)
					+ ", SAPNote:\"" + note + "\", SAPNoteURL:\"" + sapNoteUrl
					+ "\"}";
		}

	}

	private List<Detail> errors = new ArrayList<Detail>();
	private List<Detail> warnings = new ArrayList<Detail>();
	private List<Detail> successes = new ArrayList<Detail>();

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTargetVersion() {
		return targetVersion;
	}

	public void setTargetVersion(String targetVersion) {
		this.targetVersion = targetVersion;
	}

	public List<Detail> getErrors() {
		return errors;
	}

	/**
	 * A code outside 0 to 2 is dropped silently, so that detail appears in no list and is missing
	 * from toString.
	 */
	public void add(Detail detail) {
		switch (detail.result) {
		case 0:
			successes.add(detail);
			break;
		case 1:
			warnings.add(detail);
			break;
		case 2:
			errors.add(detail);
			break;
		default:
			break;
		}
	}

	public List<Detail> getWarnings() {
		return warnings;
	}

	public List<Detail> getSuccesses() {
		return successes;
	}

	@Override
	public String toString() {
		boolean hasDetail = false;

		StringBuilder sb = new StringBuilder();

		sb.append("LastPreUpgradeTime:\"")
				.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(new Date(time))).append("\",Result:");

		sb.append("[");
		for (Detail error : errors) {
			hasDetail = true;
			sb.append(error).append(",");
		}

		for (Detail warning : warnings) {
			hasDetail = true;
			sb.append(warning).append(",");
		}
		for (Detail success : successes) {
			hasDetail = true;
			sb.append(success).append(",");
		}

		// When details exist, the last character is a trailing comma, and it is overwritten by the
		// closing bracket; for example, two details give [a,b] rather than [a,b,], while none give
		// [].
		if (hasDetail) {
			sb.setCharAt(sb.length() - 1, ']');
		} else {
			sb.append("]");
		}
		sb.append(",TargetVersion:\"").append(targetVersion).append("\"");
		return sb.toString();
	}

}
