/*
 * Wizard page that runs the installation scenario's actions each time it is shown and displays
 * their progress in a bar and a read-only log. A private reporter is passed to processActions. It
 * forwards value and maximum to the bar and messages to the log, and sends start and finish to the
 * subclass hooks. isRollback, supplied by the subclass, tells processActions which direction to
 * run.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.panel;

import com.sap.businessone.installer.wizard.InstallWizard;
import com.sap.businessone.installer.wizard.collector.gui.swing.component.IProgressReporter;

import javax.swing.GroupLayout;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.text.DefaultCaret;

public abstract class ActionProgressPanel extends AbstractWizardPanel
{
	private static final long serialVersionUID = 1L;
	private final JTextArea txtrInfo;
	private final JProgressBar progressBar;
	/**
	 * One reporter serves the whole life of the panel, so every run writes to the same bar and
	 * log.
	 */
	private final IProgressReporter progressReporter;
	
	public ActionProgressPanel(final InstallWizard wizard)
	{
		super(wizard);
		
		progressBar = new JProgressBar();
		// Paints the completion percentage on the bar.
		progressBar.setStringPainted(true);
		progressReporter = new SwingProgressReporter();
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setAutoscrolls(true);
		// Bar on top at a fixed height of 22; the log fills the rest and both stretch
		// horizontally.
		GroupLayout layoutOfMainPanel = new GroupLayout(this);
		layoutOfMainPanel.setHorizontalGroup(
		layoutOfMainPanel.createParallelGroup(GroupLayout.Alignment.TRAILING)
			.addGroup(layoutOfMainPanel.createSequentialGroup()
				.addContainerGap()
				.addGroup(layoutOfMainPanel.createParallelGroup(GroupLayout.Alignment.TRAILING)
					.addComponent(scrollPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 576, Short.MAX_VALUE)
					.addComponent(progressBar, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 576, Short.MAX_VALUE))
				.addContainerGap())
		);
		layoutOfMainPanel.setVerticalGroup(
		layoutOfMainPanel.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layoutOfMainPanel.createSequentialGroup()
				.addContainerGap()
				.addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE)
				.addContainerGap())
		);
		
		txtrInfo = new JTextArea();
		txtrInfo.setLineWrap(true);
		txtrInfo.setWrapStyleWord(true);
		txtrInfo.setEditable(false);
		DefaultCaret caret = (DefaultCaret)txtrInfo.getCaret();
		// ALWAYS_UPDATE moves the caret to the end on every append, even from outside the event
		// thread, so the scroll pane keeps following the newest text.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		
		scrollPane.setViewportView(txtrInfo);
		setLayout(layoutOfMainPanel);
	}
	
	@Override
	protected final void onDisplay(final InstallWizard.WizardPurpose purpose)
	{
		// Final and run on every showing, so coming back to this page runs the actions again.
		wizard.getInstallationScenario().processActions(progressReporter, isRollback());
	}
	
	protected abstract boolean isRollback();
	
	protected abstract void onProgressStart();
	
	protected abstract void onProgressFinish();
	
	private class SwingProgressReporter implements IProgressReporter
	{
		@Override
		public void setValue(int value)
		{
			progressBar.setValue(value);
		}
		
		@Override
		public void setMaximum(int maximum)
		{
			progressBar.setMaximum(maximum);
		}
		
		@Override
		public void report(String message)
		{
			// append adds no line break, so each message must carry its own.
			txtrInfo.append(message);
		}
		
		@Override
		public void onStart()
		{
			// Run lifecycle goes to the subclass, which decides what the page does at start and at
			// finish.
			onProgressStart();
		}
		
		@Override
		public void onFinish()
		{
			onProgressFinish();
		}
	}
}
