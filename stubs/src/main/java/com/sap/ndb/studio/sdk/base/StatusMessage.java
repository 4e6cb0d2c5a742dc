/* Stand-in for the database modelling SDK (model renew only): plain, in-memory, written from its callers in 004_sap. */
package com.sap.ndb.studio.sdk.base;

/** Result of one SDK operation. */
public class StatusMessage implements IStatusMessage {
	private final StatusType status;
	private final String message;

	public StatusMessage(StatusType status, String message) {
		this.status = status;
		this.message = message;
	}

	public static IStatusMessage ok() {
		return new StatusMessage(StatusType.OK, "");
	}

	public static IStatusMessage error(String message) {
		return new StatusMessage(StatusType.ERROR, message);
	}

	@Override
	public StatusType getStatus() {
		return status;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
