/*
 * Holds the code, HTTP status and text of a failed request and renders them with Gson as the OData
 * JSON error body. The fields are final, so an instance never changes after construction.
 */
package com.sap.businessone.odata4j.config;

import com.google.gson.JsonObject;

/**
 * The answer to a failed request: the error code, the HTTP status to send and the message text.
 */
public class ErrorMessage {

	private final String errorCode;
	private final int httpStatus;
	private final String message;

	public ErrorMessage(String errorCode, int httpStatus, String message) {
		this.errorCode = errorCode;
		this.httpStatus = httpStatus;
		this.message = message;
	}

	public ErrorMessage(int errorCode, int httpStatus, String message) {
		// The numeric code is stored as its decimal text, so code 16000 comes out as "16000" in
		// the "code" member.
		this(String.valueOf(errorCode), httpStatus, message);
	}

	public String getErrorCode() {
		return errorCode;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The OData JSON error body, {"error":{"code":..,"message":{"lang":"en-US","value":..}}}.
	 */
	@Override
	public String toString() {
		JsonObject text = new JsonObject();
		text.addProperty("lang", "en-US");
		text.addProperty("value", message);
		JsonObject error = new JsonObject();
		error.addProperty("code", errorCode);
		error.add("message", text);
		JsonObject body = new JsonObject();
		body.add("error", error);
		// Because the body is built as Gson objects rather than by joining strings, quotes or line
		// breaks in the message come out escaped in the JSON.
		return body.toString();
	}
}
