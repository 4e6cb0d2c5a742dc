/*
 * TaskOperation subclass whose execute override has an empty body.
 */
package com.sap.businessone.sld.taskframework.core;

public class TaskDBOperation extends TaskOperation{

	@Override
	public void execute() {
	}	
}
