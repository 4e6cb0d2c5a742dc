package com.sap.businessone.installer.wizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Test helper, run in its own JVM on an X display: starts the wizard through InstallWizard.main,
 * then performs the actions of the first argument, separated by ";": "next" presses the Next
 * button, "tick=TEXT" selects the check box or radio button labelled TEXT, "field" prints the text
 * of the step's first text field as "FIELD: text". It prints each step
 * title as "SCREEN: title" and each message box as "DIALOG: title: message" (the message box is
 * then closed), and exits.
 */
public final class SwingWizardWalker {

	public static void main(final String[] args) throws Exception {
		final String[] actions = args[0].split(";");
		InstallWizard.main(java.util.Arrays.copyOfRange(args, 1, args.length));

		String title = waitForTitle(null);
		System.out.println("SCREEN: " + title);
		for (final String action : actions) {
			final JFrame frame = wizardFrame();
			if (action.startsWith("tick=")) {
				SwingUtilities.invokeAndWait(() -> findButton(frame, action.substring(5)).setSelected(true));
			} else if (action.equals("field")) {
				final AtomicReference<String> text = new AtomicReference<>();
				SwingUtilities.invokeAndWait(() -> text.set(find(frame.getContentPane(), JTextField.class).getText()));
				System.out.println("FIELD: " + text.get());
			} else {
				SwingUtilities.invokeLater(() -> findButton(frame, "Next >").doClick());
				title = waitForTitle(title);
				System.out.println("SCREEN: " + title);
			}
		}
		System.exit(0);
	}

	/**
	 * Waits until the step title differs from the previous one, or until a message box was shown
	 * (and closed) while the step stayed.
	 */
	private static String waitForTitle(final String previous) throws Exception {
		boolean dialogClosed = false;
		for (int i = 0; i < 600; i++) {
			Thread.sleep(100);
			final JFrame frame = wizardFrame();
			if (frame != null && frame.isShowing()) {
				final AtomicReference<String> title = new AtomicReference<>();
				SwingUtilities.invokeAndWait(() -> title.set(stepTitle(frame)));
				if (title.get() != null && (dialogClosed || !title.get().equals(previous))) {
					return title.get();
				}
			}
			dialogClosed |= closeDialogs();
		}
		throw new IllegalStateException("The wizard did not move on from " + previous);
	}

	private static boolean closeDialogs() throws Exception {
		boolean closed = false;
		for (final Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) {
				final JOptionPane pane = find((JDialog) window, JOptionPane.class);
				System.out.println("DIALOG: " + ((JDialog) window).getTitle() + ": " + (pane == null ? "" : pane.getMessage()));
				SwingUtilities.invokeAndWait(window::dispose);
				closed = true;
			}
		}
		return closed;
	}

	private static JFrame wizardFrame() {
		for (final Window window : Window.getWindows()) {
			if (window instanceof JFrame && window.isShowing()) {
				return (JFrame) window;
			}
		}
		return null;
	}

	/**
	 * The step title is the right-aligned label placed directly on the frame's content pane; it
	 * reads "Wizard Step Title" until the first step is shown.
	 */
	private static String stepTitle(final JFrame frame) {
		for (final Component c : frame.getContentPane().getComponents()) {
			if (c instanceof JLabel && ((JLabel) c).getHorizontalAlignment() == SwingConstants.RIGHT
					&& !"Wizard Step Title".equals(((JLabel) c).getText())) {
				return ((JLabel) c).getText();
			}
		}
		return null;
	}

	private static AbstractButton findButton(final Container root, final String text) {
		for (final AbstractButton button : all(root, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new IllegalStateException("No button " + text);
	}

	private static <T> T find(final Container root, final Class<T> type) {
		final List<T> found = all(root, type);
		return found.isEmpty() ? null : found.get(0);
	}

	private static <T> List<T> all(final Container root, final Class<T> type) {
		final List<T> result = new ArrayList<>();
		for (final Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				result.add(type.cast(c));
			}
			if (c instanceof Container) {
				result.addAll(all((Container) c, type));
			}
		}
		return result;
	}
}
