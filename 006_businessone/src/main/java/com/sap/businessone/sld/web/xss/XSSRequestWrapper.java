/*
 * Passes request parameters and headers through stripXSS every time getParameter,
 * getParameterValues, getParameterMap or getHeader reads them. stripXSS deletes every match of a
 * fixed pattern list and repeats the whole list until the text stops changing. That way a removal
 * that leaves a new match behind is caught in the next round.
 */
package com.sap.businessone.sld.web.xss;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Removes script content from request parameters and headers before the application reads them:
 * script elements, "javascript:"/"vbscript:" URLs, eval(...) and expression(...) calls and inline
 * event handlers such as onload=.
 */
public class XSSRequestWrapper extends HttpServletRequestWrapper {

	/**
	 * Order matters: the first pattern removes a whole script element with its body, then the
	 * second removes any lone opening or closing script tag. The last pattern removes a whole tag
	 * that has an on...= attribute, so <img src=x onerror=f()> disappears entirely.
	 */
	private static final Pattern[] PATTERNS = new Pattern[] {
			Pattern.compile("<script[^>]*>.*?</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
			Pattern.compile("</?script[^>]*>", Pattern.CASE_INSENSITIVE),
			Pattern.compile("(javascript|vbscript)\\s*:", Pattern.CASE_INSENSITIVE),
			Pattern.compile("(eval|expression)\\s*\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
			Pattern.compile("<[^>]*\\son[a-z]+\\s*=[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL) };

	public XSSRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	@Override
	public String getParameter(String name) {
		return stripXSS(super.getParameter(name));
	}

	@Override
	public String[] getParameterValues(String name) {
		return stripXSS(super.getParameterValues(name));
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		// A new map is built on every call, so changes to it do not reach the request, and every
		// value is cleaned again each time. Entries keep the order of the wrapped map.
		Map<String, String[]> cleaned = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, String[]> entry : super.getParameterMap().entrySet()) {
			cleaned.put(entry.getKey(), stripXSS(entry.getValue()));
		}
		return cleaned;
	}

	@Override
	public String getHeader(String name) {
		return stripXSS(super.getHeader(name));
	}

	private static String[] stripXSS(String[] values) {
		if (values == null) {
			return null;
		}
		String[] cleaned = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			cleaned[i] = stripXSS(values[i]);
		}
		return cleaned;
	}

	static String stripXSS(String value) {
		if (value == null) {
			return null;
		}
		String cleaned = value;
		String previous;
		// Example: <scr<script>ipt> loses its inner tag in the first round, which leaves <script>.
		// The second round removes that, and the third finds nothing to change.
		do {
			previous = cleaned;
			for (Pattern pattern : PATTERNS) {
				cleaned = pattern.matcher(cleaned).replaceAll("");
			}
		} while (!cleaned.equals(previous));
		return cleaned;
	}
}
