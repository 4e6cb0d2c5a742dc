/*
 * Sends every body byte into an in-memory buffer until flushWrapper runs. The stream and the
 * writer are each created once, and both lead into that buffer. flushWrapper flushes the writer,
 * passes the whole buffer through wrap, sets the content length from the result and writes it to
 * the wrapped response. The caller must call flushWrapper after the chain returns, or the client
 * gets no body.
 */
package com.sap.businessone.sld.web.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Holds back the body the chain writes, so that a subclass can rewrite it in wrap() before
 * flushWrapper() sends it to the client.
 */
public abstract class SecurityConfigResponseWrapper extends HttpServletResponseWrapper {

	/**
	 * Holds the whole body in memory; nothing reaches the wrapped response before flushWrapper.
	 */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private ServletOutputStream outputStream;
	private PrintWriter writer;

	public SecurityConfigResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	/**
	 * Returns the body to send in place of the body the chain wrote.
	 */
	public abstract byte[] wrap(byte[] content) throws UnsupportedEncodingException;

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (outputStream == null) {
			outputStream = new ServletOutputStream() {
				@Override
				public void write(int b) throws IOException {
					// Bytes go only to the buffer. isReady is always true, so a non-blocking
					// writer never has to wait.
					buffer.write(b);
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setWriteListener(WriteListener writeListener) {
				}
			};
		}
		return outputStream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			// Built on getOutputStream, so text and bytes share one buffer. The wrapped response's
			// character encoding turns characters into bytes, so it must be set before the first
			// getWriter call.
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
		}
		return writer;
	}

	/**
	 * The length is set from the rewritten body in flushWrapper.
	 */
	@Override
	public void setContentLength(int len) {
	}

	@Override
	public void setContentLengthLong(long len) {
	}

	@Override
	public void flushBuffer() throws IOException {
		// Only pushes the writer's pending characters into the buffer. The real response is not
		// flushed here, so a flush from the chain cannot commit it early.
		if (writer != null) {
			writer.flush();
		}
	}

	@Override
	public void resetBuffer() {
		// Drops what has been buffered so far and keeps headers and status.
		buffer.reset();
	}

	@Override
	public void reset() {
		// super.reset clears the wrapped response's headers and status, and the buffer is emptied
		// too. The existing stream and writer objects are kept and go on writing into the emptied
		// buffer.
		super.reset();
		buffer.reset();
	}

	public void flushWrapper() throws IOException {
		flushBuffer();
		// flushBuffer must come first, or characters still held inside the PrintWriter would be
		// missing from the content handed to wrap.
		byte[] content = wrap(buffer.toByteArray());
		HttpServletResponse response = (HttpServletResponse) getResponse();
		// The length is that of the rewritten body; any length the chain set was swallowed by the
		// overrides above.
		response.setContentLength(content.length);
		response.getOutputStream().write(content);
		response.flushBuffer();
	}
}
