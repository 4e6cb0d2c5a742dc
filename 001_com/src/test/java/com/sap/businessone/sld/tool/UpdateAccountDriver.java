/*
 * Automates the UpdateAccount Swing form in a child JVM. It starts the form, finds its fields and
 * buttons by walking the component tree, fills them, clicks update, answers the dialogs and prints
 * what they showed. Polling runs on the main thread while field edits and clicks go to the event
 * dispatch thread. Each dialog is waited out of view before the next is looked for, since waitFor
 * returns the first showing window of a type.
 */
package com.sap.businessone.sld.tool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Plays the user of the UpdateAccount form in its own JVM (args: username, password, confirmation):
 * fills the fields, clicks "update", answers "Yes" to the confirmation and prints the message of the
 * dialog that follows, then the username field's text.
 */
public class UpdateAccountDriver {

	public static void main(String[] args) throws Exception {
		UpdateAccount.main(new String[0]);
		UpdateAccount form = (UpdateAccount) waitFor(UpdateAccount.class);
		List<JTextField> fields = new ArrayList<>();
		// Tree order gives username, password, confirmation. JPasswordField extends JTextField, so
		// both kinds are collected.
		collect(form.getContentPane(), JTextField.class, fields);
		List<JButton> buttons = new ArrayList<>();
		collect(form.getContentPane(), JButton.class, buttons);
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText(args[0]);
			((JPasswordField) fields.get(1)).setText(args[1]);
			((JPasswordField) fields.get(2)).setText(args[2]);
		});
		JButton update = buttons.get(0);
		// A MOUSE_CLICKED event reaches the button's mouse listeners. invokeLater keeps the main
		// thread free when the handler opens a modal dialog.
		SwingUtilities.invokeLater(() -> update.dispatchEvent(
				new MouseEvent(update, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));

		// The confirmation appears only for matching, non-empty passwords, as the mismatch case in
		// UpdateAccountTest shows.
		if (args[1].equals(args[2]) && !args[1].isEmpty()) {
			click(waitFor(JDialog.class), "Yes");
		}
		JDialog message = (JDialog) waitFor(JDialog.class);
		List<JOptionPane> panes = new ArrayList<>();
		collect(message.getContentPane(), JOptionPane.class, panes);
		System.out.println(panes.get(0).getMessage());
		click(message, "OK");
		waitGone(message);
		SwingUtilities.invokeAndWait(() -> System.out.println("username field: " + fields.get(0).getText()));
		// Ends the JVM explicitly, since the form's open window would keep it running.
		System.exit(0);
	}

	/** The first showing window of that type that is not yet closed (waits up to 30 s). */
	private static Window waitFor(Class<? extends Window> type) throws InterruptedException {
		// 300 polls of 100 ms make up the 30 s limit.
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows()) {
				// isShowing skips windows that getWindows still lists after they were disposed.
				if (type.isInstance(window) && window.isShowing()) {
					return window;
				}
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("No " + type.getSimpleName() + " shown");
	}

	private static void waitGone(Window window) throws InterruptedException {
		while (window.isShowing()) {
			Thread.sleep(100);
		}
	}

	private static void click(Window dialog, String text) throws Exception {
		List<JButton> buttons = new ArrayList<>();
		collect(dialog, JButton.class, buttons);
		for (JButton button : buttons) {
			if (text.equals(button.getText())) {
				// doClick runs on the event thread. Waiting until the dialog is gone keeps the
				// next waitFor from finding it again.
				SwingUtilities.invokeLater(button::doClick);
				waitGone(dialog);
				return;
			}
		}
		throw new IllegalStateException("No button " + text);
	}

	/**
	 * Walks depth first in component order, parents before children, which is what makes index 0
	 * the first field or button.
	 */
	private static <T> void collect(Container container, Class<T> type, List<T> found) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				collect((Container) component, type, found);
			}
		}
	}
}
