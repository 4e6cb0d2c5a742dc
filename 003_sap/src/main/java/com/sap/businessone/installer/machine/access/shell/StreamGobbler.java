/*
 * Reads a process stream line by line on its own thread, storing non-blank lines and logging each
 * one at FINEST after masking it with the sanitizer. Callers start the thread, wait for it to end,
 * then read getData; the list is written only inside run.
 */
package com.sap.businessone.installer.machine.access.shell;

import com.sap.businessone.installer.utils.logging.LoggerFactory;
import com.sap.businessone.installer.utils.logging.LoggingContext;
import com.sap.businessone.installer.utils.logging.WizardLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

public final class StreamGobbler extends Thread {

	private static final WizardLogger LOGGER = LoggerFactory.getLogger(StreamGobbler.class);

	private final LoggingContext loggingContext;

	private final String name;

	private final InputStream stream;

	/**
	 * Not final; setSanitizer changes masking for later log lines only.
	 */
	private SecuritySanitizer sanitizer;

	private final List<String> data;

	public StreamGobbler(LoggingContext context, String label, InputStream stream, SecuritySanitizer sanitizer) {
		this.loggingContext = Objects.requireNonNull(context);
		this.name = Objects.requireNonNull(label);
		this.stream = Objects.requireNonNull(stream);
		this.sanitizer = Objects.requireNonNull(sanitizer);
		this.data = new ArrayList<>();
	}

	public StreamGobbler(LoggingContext context, String label, InputStream stream) {
		// An empty value list makes process return lines unchanged, so nothing is masked until
		// setSanitizer is called.
		this(context, label, stream, SecuritySanitizer.forValues());
	}

	public List<String> getData() {
		return new ArrayList<>(this.data);
	}

	public void clearData() {
		this.data.clear();
	}

	public void setSanitizer(SecuritySanitizer sanitizer) {
		this.sanitizer = sanitizer;
	}

	@Override
	public void run() {
		// Try-with-resources closes the stream at end of input or on error. An IOException is only
		// logged, so data keeps the lines read so far.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(this.stream))) {
			readLines(reader);
		} catch (IOException ex) {
			LOGGER.log(this.loggingContext, Level.FINEST, "Problem occured while processing input stream!", ex);
		}
	}

	private void readLines(BufferedReader reader) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			// Whitespace-only lines are skipped. Stored lines keep their spacing and are not
			// masked; only the logged copy is.
			if (!line.trim().isEmpty()) {
				this.data.add(line);
				LOGGER.log(this.loggingContext, Level.FINEST, String.format("[%s] %s", this.name, this.sanitizer.process(line)));
			}
		}
	}

}
