/*
 * Four-field holder returned for one operation. Values are stored as given, so nothing here keeps
 * OperationProgress within 0 to 100 or checks OperationStatus against a fixed set.
 */
package com.sap.businessone.sld.complextype;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;

/**
 * Status and progress (0-100) of an asynchronous operation (a task), as GetAsyncOperationProperties returns it.
 */
public class AsyncOperationPropertiesParam {

	/**
	 * The boxed Integer fields stay null when not set, which lets a client tell a missing id or
	 * progress from 0.
	 */
	@DataServiceColumn(name = "OperationID")
	private Integer operationID;

	@DataServiceColumn(name = "OperationName")
	private String operationName;

	@DataServiceColumn(name = "OperationStatus")
	private String operationStatus;

	@DataServiceColumn(name = "OperationProgress")
	private Integer operationProgress;

	public Integer getOperationID() {
		return operationID;
	}

	public void setOperationID(Integer operationID) {
		this.operationID = operationID;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public String getOperationStatus() {
		return operationStatus;
	}

	public void setOperationStatus(String operationStatus) {
		this.operationStatus = operationStatus;
	}

	public Integer getOperationProgress() {
		return operationProgress;
	}

	public void setOperationProgress(Integer operationProgress) {
		this.operationProgress = operationProgress;
	}
}
