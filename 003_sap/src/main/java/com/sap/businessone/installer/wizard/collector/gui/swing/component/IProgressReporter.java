/*
 * Receives a task's progress: maximum, current value, status text, start and finish.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.component;

public interface IProgressReporter {

	void setMaximum(int maximum);

	void setValue(int value);

	void report(String text);

	void onStart();

	void onFinish();
}
