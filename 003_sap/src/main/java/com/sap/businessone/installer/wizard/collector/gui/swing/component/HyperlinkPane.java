/*
 * Shows a short block of styled HTML in a read-only editor pane and turns chosen substrings into
 * clickable links. The plain text is kept in content. Each setHyperlink call records a
 * substring-to-anchor replacement and re-renders through setText, which wraps the text in a styled
 * div and substitutes every recorded substring. A click goes from onHyperlinkEvent to
 * onHyperlinkClick, which runs a registered Runnable for action links and otherwise opens the URL
 * through the machine's filesystem accessor.
 */
package com.sap.businessone.installer.wizard.collector.gui.swing.component;

import com.sap.businessone.installer.machine.Machine;
import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.utils.logging.WizardLogger;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

public class HyperlinkPane extends JEditorPane {

	private static final long serialVersionUID = 1L;
	private static final WizardLogger LOGGER = LoggerFactory.getLogger(HyperlinkPane.class);

	/**
	 * Unwrapped text from the last setText call. getText returns it, so callers never see the
	 * generated HTML, and each setHyperlink call re-renders from it.
	 */
	private String content;
	private final Map<String, String> textToUrlMap;
	private final Map<String, Runnable> linkActionMap;
	private final Machine machine;

	/**
	 * CLASS CONSTRUCTOR
	 *
	 * Creates a new pane with hyperlink support.
	 */
	public HyperlinkPane(Machine machine) {
		super();

		this.machine = machine;

		content = "";
		textToUrlMap = new HashMap<>();
		linkActionMap = new HashMap<>();

		this.setContentType("text/html");
		this.setEditable(false);

		this.addHyperlinkListener(this::onHyperlinkEvent);
	}

	@Override
	public final void setText(String text) {
		content = text;

		String htmlText = String.format("<div style=\"font-family:dialog;font-size:9px;font-weight:normal;line-height:15px\">%s</div>", text);
		for (String key : textToUrlMap.keySet()) {
			htmlText = htmlText.replace(key, textToUrlMap.get(key));
		}

		super.setText("<html><body>" + htmlText + "</body></html>");
	}

	@Override
	public final String getText() {
		return content;
	}

	/**
	 * Creates a hyperlink from a given substring.
	 */
	public final void setHyperlink(String text, String href) {
		textToUrlMap.put(text, String.format("<a href=\"%s\">%s</a>", href, text));
		setText(content);
	}

	/**
	 * Creates a hyperlink from a given substring with an assigned action.
	 */
	public final void setHyperlink(String text, Runnable action) {
		textToUrlMap.put(text, String.format("<a href=\"file://action?%d\">%s</a>", text.hashCode(), text));
		linkActionMap.put(String.valueOf(text.hashCode()), action);
		setText(content);
	}

	/**
	 * Creates a hyperlink in whole.
	 */
	public final void setHyperlink(String href) {
		setHyperlink(content, href);
	}

	/**
	 * Creates a hyperlink in whole with an assigned action.
	 */
	public final void setHyperlink(Runnable action) {
		setHyperlink(content, action);
	}

	private void onHyperlinkEvent(HyperlinkEvent event) {
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			onHyperlinkClick(event.getURL());
		}
	}

	private void onHyperlinkClick(URL url) {
		if (url == null) {
			LOGGER.finer(LoggingContext.DEFAULT, String.format("Clicked on hyperlink without target!"));
			return;
		}

		LOGGER.finer(LoggingContext.DEFAULT, String.format("Clicked on hyperlink [%s]", url));

		// This test comes before the protocol switch because action links also use the file
		// protocol and would otherwise be opened as paths.
		if ("action".equals(url.getHost())) {
			linkActionMap.get(url.getQuery()).run();
		} else switch (url.getProtocol()) {
			case "file":
				machine.accessFilesystem().open(url.getPath());
				break;
			default:
				machine.accessFilesystem().open(url.toString());
				break;
		}
	}
}
