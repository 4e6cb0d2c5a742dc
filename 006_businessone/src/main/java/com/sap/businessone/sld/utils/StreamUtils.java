/*
 * Closes a resource without letting a close failure escape, so a close in a finally block cannot
 * replace an exception that is already on its way out.
 */
package com.sap.businessone.sld.utils;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamUtils {

	private static final Logger logger = LoggerFactory.getLogger(StreamUtils.class);

	/**
	 * Closes the stream if it is not null; a failure to close is logged, not thrown.
	 */
	public static void close(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			logger.warn(LogUtils.getCurMethod() + "closing stream failed::", e);
		}
	}
}
